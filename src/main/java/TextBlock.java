/*
 * Draws a banner as wide as the text but no wider than width, centred on x. paint clips to the
 * banner while tiling the middle piece at its anchor width, then restores a full-screen clip. The
 * end pieces go at both banner edges, and the text a quarter of the banner height down, centred
 * when it fits, scrolling otherwise.
 */
import javax.microedition.lcdui.Graphics;

// A title banner: left piece, middle piece tiled under the text, right piece;
// centred on x; text wider than width scrolls on the BitmapFont clock
final class TextBlock {
    AnimationPlayer middle;
    private AnimationPlayer left;
    private AnimationPlayer right;
    private String text;
    private int x;
    private int y;
    private int width;

    TextBlock(String text, int x, int y, int anchor, int width) {
        this.text = text;
        left = ResourceTable.findResource(131458);
        middle = ResourceTable.findResource(131459);
        right = ResourceTable.findResource(131460);
        if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER moves y up by half the middle piece's anchor height, so the banner's centre
            // lies on y.
            y -= middle.getAnchorH() >> 1;
        }
        this.x = x;
        this.y = y;
        this.width = width;
    }

    void paint(Graphics g) {
        BitmapFont font = SharedUi.font;
        int textW = font.measureWidth(text);
        int bannerW = textW > width ? width : textW;
        int bannerX = x - (bannerW >> 1);
        int bannerH = middle.getAnchorH();
        int screenW = Device.getWidth();
        int screenH = Device.getHeight();
        g.setClip(bannerX, y, bannerW, bannerH);
        for (int i = 0; i < bannerW; i += middle.getAnchorW()) {
            middle.draw(g, bannerX + i, y);
        }
        g.setClip(0, 0, screenW, screenH);
        left.draw(g, bannerX, y);
        right.draw(g, bannerX + bannerW, y);
        int textY = y + (bannerH >> 2);
        if (textW > width) {
            // Two copies span pixels apart scroll together with a width/4 gap: textW 200 and width
            // 120 give span 230, and shift runs 0..229 on clock >> 5.
            int span = textW + (width >> 2);
            int shift = (BitmapFont.clock >> 5) % span;
            g.setClip(bannerX, y, bannerW, bannerH);
            font.drawText(g, text, bannerX - shift, textY, Graphics.TOP | Graphics.LEFT);
            font.drawText(g, text, bannerX - shift + span, textY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenW, screenH);
        } else {
            font.drawText(g, text, x, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
