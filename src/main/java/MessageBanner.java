/*
 * Shows a banner: an animation tiled across the screen opens it, a text line is then either
 * centered for a fixed time or scrolled leftward, and the animation played backward closes it.
 * phase holds the state: -3 hidden, -1 opening, -2 closing, and 0 or more counts milliseconds of
 * text display, advanced by update and read by draw.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBanner {
    private AnimationPlayer animation;
    private int centerY;
    private String text;
    private int textWidth;
    private boolean centered;
    private BitmapFont font;
    int phase;
    int holdTime;

    public MessageBanner(int y) {
        animation = ResourceTable.findResource(0x00020186);
        centerY = y;
        font = GameScreen.defaultFont;
        phase = -3;
    }

    public final void draw(Graphics gfx) {
        if (phase == -3) {
            return;
        }
        int screenWidth = Device.getWidth();
        MathUtil.drawRepeated(gfx, animation, 0, centerY, screenWidth);
        if (phase < 0) {
            return;
        }
        if (centered) {
            font.drawText(gfx, text, screenWidth / 2, centerY - (font.getHeight() >> 1), 17);
            return;
        }
        // Scrolls 45 pixels per second from the right edge; at phase 2000 the text starts 90
        // pixels left of it.
        int textX = screenWidth - ((45 * phase) / 1000);
        font.drawText(gfx, text, textX, centerY - (font.getHeight() >> 1), 20);
        // The cycle ends once the text's right edge passes the left screen edge.
        if ((textX + textWidth) < 0) {
            finish();
        }
    }

    /**
     * Reversed is set before setSequence so the one-pass playback starts from the last frame.
     */
    public final void dismiss() {
        animation.setReversed(true);
        animation.setSequence(0, 1, false);
        phase = -2;
    }

    /**
     * A zero holdTime closes the banner; otherwise the text cycle restarts from phase 0.
     */
    private void finish() {
        if (holdTime == 0) {
            dismiss();
        } else {
            phase = 0;
        }
    }

    public final void update(int dt) {
        if (phase == -3) {
            return;
        }
        if (phase < 0) {
            animation.advance(dt);
            // A finished opening shows the text; a finished closing hides the banner.
            if (animation.isFinished()) {
                if (phase == -1) {
                    phase = 0;
                } else {
                    phase = -3;
                }
            }
        } else {
            phase += dt;
            if (centered && phase >= 4000) {
                finish();
            }
        }
    }

    public final void show(int resId, int holdMs) {
        phase = -1;
        animation.setReversed(false);
        animation.setSequence(0, 1, false);
        text = Device.getText(resId);
        textWidth = font.measureWidth(text);
        // Text narrower than 95% of the screen is centered, e.g. under 228 pixels on a 240-pixel
        // screen; wider text scrolls.
        if (textWidth < (95 * Device.getWidth()) / 100) {
            centered = true;
        } else {
            centered = false;
        }
        holdTime = holdMs;
    }
}
