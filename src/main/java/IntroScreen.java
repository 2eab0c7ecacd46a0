import javax.microedition.lcdui.Image;

public final class IntroScreen {
    private byte kind;
    int frame;
    int count;
    int lastItem = -1;
    int[] script;
    private int pos;
    DialogBox canvas;
    ListMenu menu;
    AnimationPlayer player;
    boolean paused;
    boolean started;

    public IntroScreen(DialogBox dialog) {
        this.canvas = dialog;
    }

    public final boolean start(byte kind) {
        this.kind = kind;
        pos = 0;
        if (this.kind == 1) {
            player = new AnimationPlayer(ImageCache.loadAnimation(131423));
            script = GameData.dialogIds;
        } else {
            player = new AnimationPlayer(ImageCache.loadAnimation(131421));
            script = GameData.menuIds;
        }
        if (player != null) {
            menu = new ListMenu();
            menu.initialize(1, 1, 1);
            menu.setFonts(GameScreen.menuFont, GameScreen.menuFont, GameScreen.menuFont);
            menu.setItem(0, 1, "", (Image[]) null, -1);
            menu.applyStyle(2);
            int x = (Device.getWidth() >> 1) + player.getFrame(1).x;
            int y = (Device.getHeight() >> 1) + player.getFrame(1).y;
            menu.setPointer(x, y, player.getFrame(1).width, player.getFrame(1).height);
            advance();
            started = true;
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
        } else if (canvas != null) {
            int j;
            for (j = this.pos; j < script.length && script[j] == script[this.pos]; j += 2) {
                canvas.addText(Device.getText(script[j + 1]), script[j]);
            }
            this.pos = j;
        }
        return true;
    }

    final void finish() {
        GameScreen.fullRedraw = true;
        Device.commit();
        player = null;
        menu.release();
        menu = null;
    }

    final void reset() {
        lastItem = -1;
        frame = 0;
    }
}
