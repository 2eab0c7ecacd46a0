import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {

    private static int topMargin = 29;
    private static int boardWidth = Device.getScreenWidth() - 64;
    private static int rowHeight = Device.getScreenHeight() / 18;

    private AnimationPlayer icons[];
    private AnimationPlayer sprites[];
    private int progress;
    private int textIds[];
    private int timers[];
    private String texts[];
    private ListMenu panel;
    private int extraOffset;
    private boolean reversing;
    private boolean flipped;
    private boolean active;
    private boolean hasText;
    private int panelHeight;

    public final void init() {
        this.sprites = new AnimationPlayer[GameData.extraIds.length];
        for (int index = GameData.extraIds.length - 1; index >= 0; index--) {
            this.sprites[index] = ResourceTable.findResource(GameData.extraIds[index]);
        }
        this.icons = new AnimationPlayer[10];
        this.icons[0] = ResourceTable.findResource(131445);
        this.icons[1] = ResourceTable.findResource(131438);
        this.icons[2] = ResourceTable.findResource(131439);
        this.icons[3] = ResourceTable.findResource(131443);
        this.icons[4] = ResourceTable.findResource(131442);
        this.icons[5] = ResourceTable.findResource(131441);
        this.icons[6] = ResourceTable.findResource(131444);
        this.icons[7] = ResourceTable.findResource(131440);
        this.icons[8] = ResourceTable.findResource(131447);
        this.icons[9] = ResourceTable.findResource(131446);
        this.texts = new String[10];
        this.textIds = new int[10];
        this.timers = new int[10];
        for (byte b = 0; b < this.texts.length; b++) {
            this.texts[b] = null;
            this.textIds[b] = -1;
            this.timers[b] = 0;
        }
    }

    public final boolean isEmpty() {
        return this.texts[0] == null;
    }

    public final boolean isActive() {
        return this.active && this.panel != null;
    }

    public final boolean isIdle() {
        return !isActive() && isEmpty();
    }

    public final void addText(String str, int i) {
        for (byte b = 0; b < this.texts.length; b++) {
            if (this.texts[b] == null) {
                if (str == null) {
                    this.hasText = false;
                    str = "";
                } else {
                    this.hasText = true;
                }
                this.texts[b] = str;
                this.textIds[b] = i;
                this.timers[b] = 0;
                if (b == 0) {
                    if (GameData.modeIds[this.textIds[0]] == 1) {
                        this.flipped = true;
                        return;
                    } else {
                        this.flipped = false;
                        return;
                    }
                }
                return;
            }
        }
    }

    public final void reset() {
        this.panel = null;
        for (byte b = 0; b < this.texts.length; b++) {
            this.texts[b] = null;
            this.textIds[b] = -1;
            this.timers[b] = 0;
        }
    }

    public final void pointerPressed(int keyCode, int keyState) {
        if (isActive()) {
            this.panel.handleKey(keyCode, keyState);
        }
    }

    public final void pointerEvent(int x, int y, int action) {
        if (isActive()) {
            if (action == 0) {
                int screenWidth = Device.getScreenWidth();
                int screenHeight = Device.getScreenHeight() + GameData.flags[this.textIds[0]];
                int anchorW = (((-this.sprites[this.textIds[0]].getAnchorW()) + (((300 - this.progress) * this.sprites[this.textIds[0]].getAnchorW()) / 300))) - this.sprites[this.textIds[0]].getAnchorX();
                if (this.flipped) {
                    anchorW = (((this.progress * this.sprites[this.textIds[0]].getAnchorW()) / 300) + screenWidth) - this.sprites[this.textIds[0]].getAnchorX();
                }
                // A tap on the speaker sprite skips to the next message
                if (MathUtil.isInRect(x, y, anchorW, screenHeight - this.sprites[this.textIds[0]].getAnchorY(), this.sprites[this.textIds[0]].getAnchorW(), this.sprites[this.textIds[0]].getAnchorH())) {
                    advance();
                    return;
                }
            }
            this.panel.handlePointer(x, y, action);
        }
    }

    public final void keyPressed(int keyCode, int gameAction) {
        if (keyCode == 15 || (gameAction & 16) != 0) {
            advance();
        } else if (keyCode == 14) {
            clearQueue();
        }
    }

    public final void updateHud() {
        Device.refresh();
        if (this.textIds[1] != -1) {
            Device.sendEvent(14, 3);
        }
        if (this.timers != null) {
            if (this.texts == null) {
                return;
            }
            if ((this.progress > 0 || this.timers[0] > 0 || this.texts[0].equals("")) ) {
                return;
            }
            Device.sendEvent(15, 1);
            return;
        }
    }

    public final void clearQueue() {
        for (byte b = 1; b < this.texts.length; b++) {
            this.texts[b] = null;
            this.textIds[b] = -1;
            this.timers[b] = 0;
        }
        advance();
    }

    private void advance() {
        if (this.timers[0] == 0 && this.progress == 0) {
            if (this.textIds[0] != this.textIds[1]) {
                this.progress = 1;
                this.reversing = false;
            } else {
                for (byte b = 1; b < this.texts.length; b++) {
                    moveEntry(b, b - 1);
                }
                rebuildPanel();
            }
            GameScreen.needsRedraw = true;
        }
        updateHud();
    }

    private void moveEntry(int from, int to) {
        this.texts[to] = this.texts[from];
        this.textIds[to] = this.textIds[from];
        this.timers[to] = this.timers[from];
        this.texts[from] = null;
        this.textIds[from] = -1;
        this.timers[from] = 0;
    }

    public final int update(int i) {
        if (isActive()) {
            this.panel.update(i);
            if (this.progress > 0) {
                int max = Math.max(i + (i * ((this.progress * 100) / 300 - 80)) / 100, 1);
                if (this.reversing) {
                    this.progress -= max;
                    if (this.progress <= 0) {
                        updateHud();
                        this.progress = 0;
                    }
                } else {
                    this.progress += max;
                    if (this.progress > 300) {
                        this.active = false;
                        this.progress = 300;
                        this.texts[0] = null;
                        this.textIds[0] = -1;
                        byte b = 1;
                        while (true) {
                            if (b >= this.texts.length) {
                                break;
                            } else if (this.texts[b] == null) {
                                break;
                            } else {
                                moveEntry(b, b - 1);
                                b = (byte) (b + 1);
                            }
                        }
                        if (this.textIds[0] == -1) {
                            this.panel = null;
                            return 2;
                        } else if (GameData.modeIds[this.textIds[0]] == 1) {
                            this.flipped = true;
                        } else {
                            this.flipped = false;
                        }
                    }
                }
            } else if (this.timers[0] > 0) {
                this.timers[0] -= i;
                if (this.timers[0] <= 0) {
                    this.timers[0] = 0;
                    advance();
                }
            }
        } else if (!isEmpty()) {
            this.progress = 300;
            this.reversing = true;
            rebuildPanel();
        }
        return -1;
    }

    private void rebuildPanel() {
        if (this.panel == null) {
            this.panel = new ListMenu();
        }
        if (!this.texts[0].equals("")) {
            this.hasText = true;
        } else {
            this.hasText = false;
        }
        this.panel.initialize(1, 1, 1);
        this.panel.setFonts(Difficulty.smallFont, Difficulty.mediumFont, Difficulty.largeFont);
        this.panel.applyStyle(2);
        this.panel.setItem(0, 1, this.texts[0], (Image[]) null, -1);
        this.extraOffset = 0;
        this.panelHeight = Device.getScreenHeight() - this.sprites[this.textIds[0]].getAnchorY();
        if (this.panelHeight < (Difficulty.smallFont.getHeight() << 2)) {
            this.extraOffset = (Difficulty.smallFont.getHeight() << 2) - this.panelHeight;
            this.panelHeight = Difficulty.smallFont.getHeight() << 2;
        }
        this.panel.layout(DialogBox.boardWidth, this.panelHeight, false);
        this.panelHeight -= (DialogBox.rowHeight << 1);
        if (this.panelHeight < Difficulty.smallFont.getHeight()) {
            this.panelHeight = Difficulty.smallFont.getHeight();
        }
        this.panel.reset();
        Device.refresh();
        updateHud();
        this.active = true;
    }

    public final void paint(Graphics graphics) {
        if (this.panel == null) {
            return;
        }
        if (!isEmpty()) {
            int screenWidth = Device.getScreenWidth();
            int screenHeight = Device.getScreenHeight();
            GameScreen.drawBar(0, 300 - this.progress, 900, graphics);
            if (this.progress == 0 && this.hasText) {
                graphics.setColor(16777215);
                graphics.fillRect(32, DialogBox.topMargin, DialogBox.boardWidth, this.panelHeight);
                graphics.setClip(0, 0, 32 + DialogBox.boardWidth, DialogBox.topMargin + this.panelHeight + this.icons[4].getAnchorH());
                for (int x = 32; x < 32 + DialogBox.boardWidth; x += this.icons[1].getAnchorW()) {
                    this.icons[1].draw(graphics, x, DialogBox.topMargin);
                    this.icons[4].draw(graphics, x, DialogBox.topMargin + this.panelHeight);
                }
                graphics.setClip(0, 0, 32 + DialogBox.boardWidth + this.icons[7].getAnchorW(), DialogBox.topMargin + this.panelHeight);
                for (int y = DialogBox.topMargin; y < DialogBox.topMargin + this.panelHeight; y += this.icons[6].getAnchorH()) {
                    this.icons[6].draw(graphics, 32, y);
                    this.icons[7].draw(graphics, 32 + DialogBox.boardWidth, y);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.icons[0].draw(graphics, 32, DialogBox.topMargin);
                this.icons[2].draw(graphics, 32 + DialogBox.boardWidth, DialogBox.topMargin);
                this.icons[3].draw(graphics, 32, DialogBox.topMargin + this.panelHeight);
                this.icons[5].draw(graphics, 32 + DialogBox.boardWidth, DialogBox.topMargin + this.panelHeight);
                if (this.flipped) {
                    this.icons[8].draw(graphics, 32 + (DialogBox.boardWidth / 2), DialogBox.topMargin + this.panelHeight + this.icons[4].getAnchorH());
                } else {
                    this.icons[9].draw(graphics, 32 + (DialogBox.boardWidth / 2), DialogBox.topMargin + this.panelHeight + this.icons[4].getAnchorH());
                }
                this.panel.paint(graphics, 32, DialogBox.topMargin - DialogBox.rowHeight);
            }
            int anchorW = (((-this.sprites[this.textIds[0]].getAnchorW()) + (((300 - this.progress) * this.sprites[this.textIds[0]].getAnchorW()) / 300)));
            if (this.flipped) {
                anchorW = (((this.progress * this.sprites[this.textIds[0]].getAnchorW()) / 300) + screenWidth);
            }
            this.sprites[this.textIds[0]].draw(graphics, anchorW, screenHeight + GameData.flags[this.textIds[0]] + this.extraOffset);
        }
    }
}
