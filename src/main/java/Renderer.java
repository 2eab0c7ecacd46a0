/*
 * Draws ImageBuffer sources either straight onto the screen's Graphics or into a target buffer's
 * ARGB pixel array, applying a colour tint, a horizontal offset, a fixed-point scale (1024 = 1.0),
 * a rotation and a translate. drawImage uses a fast drawRegion path only for a source without a
 * pixel array drawn on screen with neutral state. Otherwise it maps each destination pixel of the
 * transformed bounding box back to a source pixel and tints it through modulate, then either wraps
 * the result in an RGB image for the screen or hands it to blend. beginPass and endPass save and
 * restore all draw state plus the target on one shared stack, so they must be called in matching
 * pairs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The renderer: draw state (colour, offset, scale, rotation, translate) and the target,
// either the screen Graphics or an off-screen ImageBuffer. Off-screen drawing goes to the buffer's ARGB pixels array,
// because a mutable MIDP image cannot be cleared to transparent.
public final class Renderer {
    /**
     * Tint at which modulate returns pixels unchanged; reset restores it, and drawImage's fast
     * path requires it.
     */
    private static final int NEUTRAL = -8355712;
    // flip bits (1 = mirror left-right, 2 = mirror top-bottom) as MIDP transforms
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

    /**
     * Screen target, used whenever image is null.
     */
    private Graphics graphics;
    /**
     * Off-screen target; while non-null, drawImage sends its output through blend into this
     * buffer's pixels instead of the screen.
     */
    private ImageBuffer image;
    private int color = NEUTRAL;
    /**
     * Added to translateX only, so it shifts drawing horizontally.
     */
    private int offsetX;
    /**
     * Scales in 1/1024 units: 1024 draws at natural size, 2048 at double.
     */
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int rotation;
    private int translateX;
    private int translateY;
    /**
     * Holds two entries per beginPass: the int[] of draw state, then the target image, which may
     * be null.
     */
    private Vector stack = new Vector();

    public final void setGraphics(Graphics g) {
        graphics = g;
        // Dropping any off-screen target makes later drawImage calls paint on g.
        image = null;
    }

    public final int getColor() {
        return color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public final int getScaleX() {
        return scaleX;
    }

    public final int getScaleY() {
        return scaleY;
    }

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public final int getRotation() {
        return rotation;
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final int getRepeatX() {
        return 0;
    }

    public final int getRepeatY() {
        return 0;
    }

    public final void beginPass() {
        // Order matters: endPass reads the image from the top entry and the state array from the
        // one just below it.
        stack.addElement(new int[] { color, offsetX, scaleX, scaleY, rotation, translateX, translateY });
        stack.addElement(image);
    }

    public final void endPass() {
        // Must follow a matching beginPass; with fewer than two entries the elementAt calls throw.
        int top = stack.size() - 1;
        image = (ImageBuffer) stack.elementAt(top);
        int[] saved = (int[]) stack.elementAt(top - 1);
        // Truncates both popped entries at once.
        stack.setSize(top - 1);
        color = saved[0];
        offsetX = saved[1];
        scaleX = saved[2];
        scaleY = saved[3];
        rotation = saved[4];
        translateX = saved[5];
        translateY = saved[6];
    }

    public final int saveState() {
        return 0;
    }

    public final void reset() {
        color = NEUTRAL;
        offsetX = 0;
        scaleX = 1024;
        scaleY = 1024;
        rotation = 0;
        translateX = 0;
        translateY = 0;
    }

    public final void setState(int state) {
    }

    // Clears w x h of the buffer's pixels to transparent.
    public final void clearPixels(ImageBuffer buffer, int w, int h) {
        int stride = buffer.image.getWidth();
        int size = stride * buffer.image.getHeight();
        // A missing or wrongly sized array is replaced, and a new Java int array is already all
        // zero, so no clearing loop is needed.
        if (buffer.pixels == null || buffer.pixels.length != size) {
            buffer.pixels = new int[size];
            return;
        }
        for (int y = 0; y < h; y++) {
            // Rows start stride apart, the image's full width, while only the first w pixels of
            // each row are zeroed.
            int p = y * stride;
            for (int x = 0; x < w; x++) {
                buffer.pixels[p++] = 0;
            }
        }
    }

    public final void setImage(ImageBuffer buffer) {
        image = buffer;
    }

    public final void setTranslate(int x, int y) {
        translateX = x;
        translateY = y;
    }

    public final int getTranslateX() {
        return translateX;
    }

    public final int getTranslateY() {
        return translateY;
    }

    public final boolean isCached(ImageBuffer buffer) {
        return false;
    }

    public final void setFlushing(boolean flushing) {
    }

    // Draws the source with its top-left at translate + (x, y); scale and rotation turn about the translate origin.
    public final void drawImage(ImageBuffer source, int x, int y, int transform, int anchor) {
        if (source == null) {
            return;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        // Screen-space origin of the drawing.
        int ox = translateX + offsetX;
        int oy = translateY;
        int[] src = source.pixels;
        int stride = w;
        if (src != null) {
            stride = source.image.getWidth();
        } else if (image == null && color == NEUTRAL && scaleX == 1024 && scaleY == 1024 && rotation == 0) {
            graphics.drawRegion(source.image, 0, 0, w, h, TRANSFORMS[transform & 3], ox + x, oy + y, anchor);
            return;
        } else {
            // Otherwise the image's pixels are read into a tightly packed array, so the stride
            // stays w.
            src = new int[w * h];
            source.readPixels(src, 0, w, 0, 0, w, h);
        }
        // A zero or negative scale draws nothing; a zero scale would also divide by zero in the u
        // and v steps below.
        if (scaleX <= 0 || scaleY <= 0) {
            return;
        }
        int sin = SineTable.sin(rotation);
        int cos = SineTable.cos(rotation);
        // bounding box of the scaled, rotated source, relative to the origin
        int x0 = x * scaleX >> 10;
        int y0 = y * scaleY >> 10;
        int x1 = (x + w) * scaleX >> 10;
        int y1 = (y + h) * scaleY >> 10;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // i walks the four corners: bit 0 picks the x edge, bit 1 the y edge.
        for (int i = 0; i < 4; i++) {
            int px = (i & 1) == 0 ? x0 : x1;
            int py = (i & 2) == 0 ? y0 : y1;
            int rx = (px * cos - py * sin) >> 15;
            int ry = (px * sin + py * cos) >> 15;
            minX = Math.min(minX, rx);
            minY = Math.min(minY, ry);
            maxX = Math.max(maxX, rx);
            maxY = Math.max(maxY, ry);
        }
        int bw = maxX - minX;
        int bh = maxY - minY;
        // A box that collapses to zero width or height draws nothing.
        if (bw <= 0 || bh <= 0) {
            return;
        }
        // Pixels that map outside the source stay 0, fully transparent, in this fresh array.
        int[] out = new int[bw * bh];
        int p = 0;
        for (int dy = minY; dy < maxY; dy++) {
            for (int dx = minX; dx < maxX; dx++) {
                // the pixel centre back to the unrotated, unscaled source, in 1/1024 px
                int pu = ((((dx << 1) + 1) * cos + ((dy << 1) + 1) * sin) >> 6) - x * scaleX;
                int pv = ((((dy << 1) + 1) * cos - ((dx << 1) + 1) * sin) >> 6) - y * scaleY;
                // Example with cos 32768, sin 0, scale 1024 and x 0: dx 3 gives (7 * 32768) >> 6 =
                // 3584, and 3584 / 1024 = 3, so the centre 3.5 samples source column 3.
                int u = pu / scaleX;
                int v = pv / scaleY;
                // The signs of pu and pv are tested separately because integer division rounds
                // toward zero, which would pull a position just left of the source into column 0.
                if (pu >= 0 && u < w && pv >= 0 && v < h) {
                    // Flips are applied after the bounds test, so they mirror within the source.
                    if ((transform & 1) != 0) {
                        u = w - 1 - u;
                    }
                    if ((transform & 2) != 0) {
                        v = h - 1 - v;
                    }
                    // stride is the row width of whichever array src came from.
                    out[p] = modulate(src[v * stride + u]);
                }
                p++;
            }
        }
        if (image == null) {
            // The RGB image is created with alpha processing on, so transparent pixels leave the
            // screen beneath visible.
            graphics.drawImage(Image.createRGBImage(out, bw, bh, true), ox + minX, oy + minY, anchor);
        } else {
            blend(out, bw, bh, ox + minX, oy + minY);
        }
    }

    // colour channels scale by c / 128 (0x80 is neutral), alpha by a / 255
    private int modulate(int argb) {
        if (color == NEUTRAL) {
            return argb;
        }
        // Alpha uses (ca + 1) >> 8, so a tint alpha of 255 keeps alpha whole: a * 256 >> 8 = a.
        int a = ((argb >>> 24) * ((color >>> 24) + 1)) >> 8;
        // Example: channel 200 with tint 255 gives 51000 >> 7 = 398, clamped to 255; tint 128
        // leaves 200 unchanged.
        int r = Math.min(255, (((argb >> 16) & 0xFF) * ((color >> 16) & 0xFF)) >> 7);
        int g = Math.min(255, (((argb >> 8) & 0xFF) * ((color >> 8) & 0xFF)) >> 7);
        int b = Math.min(255, ((argb & 0xFF) * (color & 0xFF)) >> 7);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // source-over into the target buffer's pixels
    private void blend(int[] out, int w, int h, int x, int y) {
        // Reads image.pixels, which clearPixels allocates to the image's full size.
        int[] dest = image.pixels;
        int stride = image.image.getWidth();
        int rows = image.image.getHeight();
        for (int j = 0; j < h; j++) {
            int ty = y + j;
            // Rows and columns outside the target are skipped, so output may overlap its edges.
            if (ty < 0 || ty >= rows) {
                continue;
            }
            for (int i = 0; i < w; i++) {
                int tx = x + i;
                int s = out[j * w + i];
                int a = s >>> 24;
                if (tx < 0 || tx >= stride || a == 0) {
                    continue;
                }
                int d = dest[ty * stride + tx];
                // Opaque sources overwrite; partial ones combine without premultiplying: a 128
                // over an opaque pixel gives da = 255 * 127 / 255 = 127 and oa = 255, with colours
                // weighted 128 to 127.
                if (a < 255) {
                    int da = ((d >>> 24) * (255 - a)) / 255;
                    // oa is at least a, which is above 0 here, so the divisions never divide by
                    // zero.
                    int oa = a + da;
                    int r = ((((s >> 16) & 0xFF) * a) + (((d >> 16) & 0xFF) * da)) / oa;
                    int g = ((((s >> 8) & 0xFF) * a) + (((d >> 8) & 0xFF) * da)) / oa;
                    int b = (((s & 0xFF) * a) + ((d & 0xFF) * da)) / oa;
                    s = (oa << 24) | (r << 16) | (g << 8) | b;
                }
                dest[ty * stride + tx] = s;
            }
        }
    }
}
