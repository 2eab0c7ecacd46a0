import javax.microedition.lcdui.Graphics;

public final class MathUtil
{
  private static long seed;
  private static short[] sineTable = null;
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
    int i = 0; int j = 1024;

    seed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
    if (sineTable == null) {
      sineTable = new short[256];

      // incremental rotation generates one full sine period in 256 steps
      for (int k = 0; k < 256; k++) {
        sineTable[k] = (short)i;
        j -= i * 25 >> 10;
        i += j * 25 >> 10;
      }
    }
  }

  public static final int sine(int angle)
  {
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
    return ((int)(seed >>> 16) & 0xFFFFFF) % bound;
  }

  public static int interpolateCubic(int p0, int p1, int p2, int p3, int index, int square, int cube)
  {
    return (((p1 << 1) << 8) + (-p0 + p2) * index + ((p0 << 1) - p1 * 5 + (p2 << 2) - p3) * square + (-p0 + p1 * 3 - p2 * 3 + p3) * cube) / 2 >> 8;
  }

  public static void drawRepeated(Graphics graphics, AnimationPlayer player, int unused, int y, int width)
  {
    int j = player.getAnchorW();
    for (int i = 0; i < width + j; i += j)
      player.draw(graphics, i, y);
  }

  public static int toFixed(int value)
  {
    return (value << 8) / 20;
  }

  public static int drawNumber(Graphics graphics, AnimationPlayer player, int value, int unused, char suffix, boolean showSign, int x, int y, int flags)
  {
    int i1 = 0;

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
    int j = Math.abs(value);

    String str = cacheValues[0];
    if (j < digitStrings.length) {
      str = digitStrings[j];
    } else {
      for (int k = 0; k < cacheSize && !cacheHit; k++) {
        if (cacheKeys[k] == j) {
          str = cacheValues[k];
          cacheHit = true;
        }
      }
      if (!cacheHit) {
        str = Integer.toString(j);

        // most recently used string goes to the front of the cache
        for (int k = cacheSize - 1; k > 0; k--) {
          cacheKeys[k] = cacheKeys[(k - 1)];
          cacheValues[k] = cacheValues[(k - 1)];
        }
        cacheKeys[0] = j;
        cacheValues[0] = str;
      }
    }

    // measure the total width before drawing
    for (int i = str.length(); --i >= 0; )
    {
      player.setFrameIndex(str.charAt(i) - '0');
      i1 += player.getFrame(0).width;
    }
    if (suffix == 'x') {
      player.setFrameIndex(xGlyph);
      i1 += player.getFrame(0).width;
    } else if (suffix == 's') {
      player.setFrameIndex(sGlyph);
      i1 += player.getFrame(0).width;
    } else if (suffix == 'p') {
      player.setFrameIndex(pGlyph);
      i1 += player.getFrame(0).width;
    }
    if (showSign) {
      if (value >= 0)
        player.setFrameIndex(plusGlyph);
      else
        player.setFrameIndex(minusGlyph);
      i1 += player.getFrame(0).width;
    }

    int startX = -1;
    if ((flags & 0x1) != 0) {
      x -= (i1 >> 1);
    } else if ((flags & 0x8) != 0) {
      x = startX = x - i1;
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
      x = x + player.getFrame(0).width; }

    int rest = Math.abs(value);

    // highest power of ten not above the value
    int divisor;
    for (divisor = 1; divisor * 10 <= rest; divisor *= 10) {
    }

    for (; divisor != 0; divisor /= 10)
    {
      int digit = rest / divisor;
      player.setFrameIndex(digit);
      int i = player.getFrame(0).width;
      player.draw(graphics, x, y);
      x += i;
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

      if (player.getFrameIndex() > 9)
      {
        player.draw(graphics, x, y);
        x += player.getFrame(0).width;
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
    int i = 0; int m = 0; int n = 0;

    int j = points[0][0];
    int k = points[0][1];
    // count edge crossings of a ray from the point; odd means inside
    for (int edge = 1; edge <= 4; edge++) {
      m = points[(edge % 4)][0];
      int i1 = points[(edge % 4)][1];
      if ((py > Math.min(k, i1)) && (py <= Math.max(k, i1)) && (px <= Math.max(j, m)) && (k != i1))
      {
        n = (py - k) * (m - j) / (i1 - k) + j;

        if ((j == m) || (px <= n))
          i++;
      }
      j = m;
      k = i1;
    }
    if (i % 2 == 0) {
      return false;
    }
    return true;
  }
}
