/*
 * Plays a scripted cutscene. start picks an animation and a text script, lays a one-item menu over
 * the animation, and shows the first step. Each later advance call consumes the next step until
 * the script runs out. finish then drops the player and menu and asks for a full redraw.
 */
import javax.microedition.lcdui.Image;

public final class IntroScreen {
    private byte kind;
    int heldKeys;
    int digitKeys;
    int pendingKey = -1;
    int[] script;
    private int pos;
    DialogBox dialog;
    ListMenu menu;
    AnimationPlayer player;
    boolean tapped;
    boolean softKeysPending;

    public IntroScreen(DialogBox dialog) {
        this.dialog = dialog;
    }

    /**
     * Kind 1 picks the intro animation and script, and any other kind picks the ending ones. pos
     * restarts at 0, so the same object can be started again.
     */
    public final boolean start(byte kind) {
        this.kind = kind;
        pos = 0;
        if (this.kind == 1) {
            player = new AnimationPlayer(ImageCache.loadAnimation(131423));
            script = GameData.introScript;
        } else {
            player = new AnimationPlayer(ImageCache.loadAnimation(131421));
            script = GameData.endingScript;
        }
        if (player != null) {
            menu = new ListMenu();
            menu.initialize(1, 1, 1);
            menu.setFonts(GameScreen.menuFont, GameScreen.menuFont, GameScreen.menuFont);
            menu.setItem(0, 1, "", (Image[]) null, -1);
            menu.applyStyle(2);
            // Player bounds are offsets from the screen centre, so a rectangle at x -40 on a
            // 240-wide screen puts the menu at x 80.
            int x = (Device.getWidth() >> 1) + player.getBounds(1).x;
            int y = (Device.getHeight() >> 1) + player.getBounds(1).y;
            menu.setBounds(x, y, player.getBounds(1).width, player.getBounds(1).height);
            advance();
            softKeysPending = true;
            return true;
        }
        return false;
    }

    // Script entries are pairs: (-1, text) sets the menu label, otherwise (slot, text) goes to the canvas.
    final boolean advance() {
        if (this.pos >= script.length) {
            return false;
        }
        if (script[this.pos] == -1) {
            menu.setItemLabel(0, Device.getText(script[this.pos + 1]));
            this.pos += 2;
        } else if (dialog != null) {
            int j;
            // Consecutive entries with the same slot go out in one call. For [3,a,3,b,-1,c], the
            // first call adds a and b to slot 3 and leaves pos at 4, and the next call sets the
            // label to c.
            for (j = this.pos; j < script.length && script[j] == script[this.pos]; j += 2) {
                dialog.addText(Device.getText(script[j + 1]), script[j]);
            }
            this.pos = j;
        }
        return true;
    }

    final void finish() {
        GameScreen.fullRedraw = true;
        Device.collectGarbage();
        player = null;
        // menu is only created in start, so finish must follow a start that returned true.
        menu.release();
        menu = null;
    }

    final void reset() {
        pendingKey = -1;
        heldKeys = 0;
    }
}
