/*
 * Static helpers for a 256-unit angle circle, a 48-bit random generator and glyph drawing.
 * initTables must run before sine or cosine, since it seeds the generator and builds the sine
 * table once. drawNumber gets a digit string through a small cache to measure its width, aligns by
 * anchor flags, then draws the sign, digits and an optional suffix from one player's frames.
 */
import javax.microedition.lcdui.Graphics;

public final class MathUtil
{
  private static long seed;
  private static short[] sineTable = null;
  /**
   * Holds magnitudes of 61 or more with their strings, newest at index 0; the initial zero keys
   * never match because such magnitudes skip the cache.
   */
  private static int[] cacheKeys;
  private static String[] cacheValues;
  private static String[] digitStrings;
  private static boolean cacheHit;
  private static int cacheSize = 10;
  private static int plusGlyph = 11;
  private static int minusGlyph = 11;
  private static int sGlyph = 12;
  private static int pGlyph = 13;
  private static int xGlyph = 10;

  public static void initTables() {
    // value and step are rotated together each pass by 25/1024 radian, close to 2*pi/256, so the
    // 256 entries span one turn.
    int value = 0; int step = 1024;

    seed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
    if (sineTable == null) {
      sineTable = new short[256];

      // incremental rotation generates one full sine period in 256 steps
      for (int k = 0; k < 256; k++) {
        sineTable[k] = (short)value;
        // Updating step from the old value and then value from the new step keeps the rotation
        // from spiralling outward.
        step -= value * 25 >> 10;
        value += step * 25 >> 10;
      }
    }
  }

  public static final int sine(int angle)
  {
    // Masking wraps any angle, including negatives: -1 reads entry 255 and 256 reads entry 0.
    return sineTable[(angle & 0xFF)];
  }

  public static final int cosine(int angle)
  {
    return sine(angle + 64);
  }

  public static final int nextRandom()
  {
    seed = (seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
    return (int)(seed >>> 16) & 0xFFFFFF;
  }

  public static final int nextRandomBelow(int bound) {
    seed = (seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
    // For a positive bound the result is 0 to bound-1; a bound of zero throws ArithmeticException.
    return ((int)(seed >>> 16) & 0xFFFFFF) % bound;
  }

  /**
   * Catmull-Rom spline from p1 to p2, with t, t squared and t cubed each scaled by 256: all three
   * at 256 sum to 512*p2, which the halving and shift turn into p2, while all zero returns p1.
   */
  public static int interpolateCubic(int p0, int p1, int p2, int p3, int index, int square, int cube)
  {
    return (((p1 << 1) << 8) + (-p0 + p2) * index + ((p0 << 1) - p1 * 5 + (p2 << 2) - p3) * square + (-p0 + p1 * 3 - p2 * 3 + p3) * cube) / 2 >> 8;
  }

  public static void drawRepeated(Graphics graphics, AnimationPlayer player, int unused, int y, int width)
  {
    int tileWidth = player.getAnchorW();
    // The last tile may overhang the width: width 100 with tile 40 draws at 0, 40, 80 and 120.
    for (int x = 0; x < width + tileWidth; x += tileWidth)
      player.draw(graphics, x, y);
  }

  public static int toFixed(int value)
  {
    return (value << 8) / 20;
  }

  public static int drawNumber(Graphics graphics, AnimationPlayer player, int value, int unused, char suffix, boolean showSign, int x, int y, int flags)
  {
    int totalWidth = 0;

    if (cacheValues == null)
      cacheValues = new String[cacheSize];
    if (cacheKeys == null)
      cacheKeys = new int[cacheSize];
    if (digitStrings == null) {
      digitStrings = new String[61];
      for (int i = 0; i < digitStrings.length; i++)
        digitStrings[i] = Integer.toString(i);
    }
    cacheHit = false;
    int magnitude = Math.abs(value);

    String str = cacheValues[0];
    if (magnitude < digitStrings.length) {
      str = digitStrings[magnitude];
    } else {
      for (int k = 0; k < cacheSize && !cacheHit; k++) {
        if (cacheKeys[k] == magnitude) {
          str = cacheValues[k];
          cacheHit = true;
        }
      }
      if (!cacheHit) {
        str = Integer.toString(magnitude);

        // most recently used string goes to the front of the cache
        for (int k = cacheSize - 1; k > 0; k--) {
          cacheKeys[k] = cacheKeys[(k - 1)];
          cacheValues[k] = cacheValues[(k - 1)];
        }
        cacheKeys[0] = magnitude;
        cacheValues[0] = str;
      }
    }

    // measure the total width before drawing
    for (int i = str.length(); --i >= 0; )
    {
      player.setFrameIndex(str.charAt(i) - '0');
      totalWidth += player.getBounds(0).width;
    }
    if (suffix == 'x') {
      player.setFrameIndex(xGlyph);
      totalWidth += player.getBounds(0).width;
    } else if (suffix == 's') {
      player.setFrameIndex(sGlyph);
      totalWidth += player.getBounds(0).width;
    } else if (suffix == 'p') {
      player.setFrameIndex(pGlyph);
      totalWidth += player.getBounds(0).width;
    }
    if (showSign) {
      if (value >= 0)
        player.setFrameIndex(plusGlyph);
      else
        player.setFrameIndex(minusGlyph);
      totalWidth += player.getBounds(0).width;
    }

    // Flag bits match the Graphics anchors HCENTER 1, VCENTER 2, RIGHT 8 and TOP 16; with RIGHT, x
    // 100 and width 30 start drawing at 70 and return 70.
    int startX = -1;
    if ((flags & 0x1) != 0) {
      x -= (totalWidth >> 1);
    } else if ((flags & 0x8) != 0) {
      x = startX = x - totalWidth;
    }
    if ((flags & 0x10) != 0) {
      y += player.getAnchorH();
    } else if ((flags & 0x2) != 0) {
      y += (player.getAnchorH() >> 1);
    }

    if (showSign) {
      if (value >= 0)
        player.setFrameIndex(plusGlyph);
      else
        player.setFrameIndex(minusGlyph);
      player.draw(graphics, x, y);
      x = x + player.getBounds(0).width; }

    int rest = Math.abs(value);

    // highest power of ten not above the value
    int divisor;
    // For 305 the loop stops at 100, so the digits 3, 0, 5 follow; 0 leaves divisor 1 and draws a
    // single 0.
    for (divisor = 1; divisor * 10 <= rest; divisor *= 10) {
    }

    for (; divisor != 0; divisor /= 10)
    {
      int digit = rest / divisor;
      player.setFrameIndex(digit);
      int digitWidth = player.getBounds(0).width;
      player.draw(graphics, x, y);
      x += digitWidth;
      rest -= digit * divisor;
    }

    if (suffix != ' ') {
      if (suffix == 'x') {
        player.setFrameIndex(xGlyph);
      } else if (suffix == 's') {
        player.setFrameIndex(sGlyph);
      } else if (suffix == 'p') {
        player.setFrameIndex(pGlyph);
      }

      // An unknown suffix leaves the last digit's frame selected, index 9 or less, so nothing
      // extra is drawn.
      if (player.getFrameIndex() > 9)
      {
        player.draw(graphics, x, y);
        x += player.getBounds(0).width;
      }
    }

    if (startX == -1)
    {
      return x;
    }

    return startX;
  }

  public static boolean isInRect(int px, int py, int left, int top, int width, int height)
  {
    return (left <= px) && (px <= left + width) && (top <= py) && (py <= top + height);
  }

  public static boolean isInPolygon(int px, int py, int[][] points)
  {
    int crossings = 0; int x2 = 0; int crossX = 0;

    int x1 = points[0][0];
    int y1 = points[0][1];
    // count edge crossings of a ray from the point; odd means inside
    for (int edge = 1; edge <= 4; edge++) {
      x2 = points[(edge % 4)][0];
      int y2 = points[(edge % 4)][1];
      // The half-open y range stops a shared vertex counting twice, and skipping horizontal edges
      // keeps the division from hitting zero.
      if ((py > Math.min(y1, y2)) && (py <= Math.max(y1, y2)) && (px <= Math.max(x1, x2)) && (y1 != y2))
      {
        crossX = (py - y1) * (x2 - x1) / (y2 - y1) + x1;

        if ((x1 == x2) || (px <= crossX))
          crossings++;
      }
      x1 = x2;
      y1 = y2;
    }
    if (crossings % 2 == 0) {
      return false;
    }
    return true;
  }
}
