/*
 * Wraps a MIDP Image with an optional logical size: a nonzero width or height replaces the image's
 * own dimension in getWidth and getHeight, letting an oversized image act as a smaller one. A
 * Graphics context exists only for mutable images, and resize keeps its clip matched to the
 * logical size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {
    Image image;
    Graphics graphics;
    int[] pixels;
    int[][] pixelRows;
    int clipOffset;
    int clipX;
    int width;
    int height;

    public ImageBuffer(Image image) {
        this.image = image;
        if (image.isMutable()) {
            graphics = image.getGraphics();
        }
    }

    public ImageBuffer(int width, int height) {
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
    }

    public ImageBuffer(int resourceId) {
        this(Device.loadImage(resourceId));
    }

    /**
     * Passing 0 for both sizes restores the full image size and clip; a size with one zero side
     * also clips to the full image, since hasClip needs both sides nonzero.
     */
    public final void resize(int flags, int width, int height) {
        clipX = clipOffset = 0;
        this.width = width;
        this.height = height;
        if (image.isMutable()) {
            if (hasClip()) {
                graphics.setClip(0, 0, width, height);
            } else {
                graphics.setClip(0, 0, image.getWidth(), image.getHeight());
            }
        }
    }

    public final boolean hasClip() {
        if (width != 0 && height != 0) {
            return true;
        }
        return false;
    }

    public final int getHeight() {
        if (height != 0) {
            return height;
        }
        return image.getHeight();
    }

    public final void readPixels(int[] dest, int offset, int stride, int offX, int offY, int width, int height) {
        if (hasClip()) {
        }
        image.getRGB(dest, offset, stride, offX, offY, width, height);
    }

    public final int getWidth() {
        if (width != 0) {
            return width;
        }
        return image.getWidth();
    }
}
