// A named box of an animation cell, relative to the sprite origin.
public final class Bounds {
    int x;
    int y;
    int width;
    int height;
    int offsetY;
    int halfWidth;

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // offsetY starts equal to y. halfWidth rounds down, so a width of 75 gives 37.
        offsetY = y;
        halfWidth = width >> 1;
    }
}
