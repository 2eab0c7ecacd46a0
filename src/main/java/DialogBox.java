/*
 * Shows queued speech messages, each pairing a text with a speaker whose sprite slides in from a
 * screen edge while the text sits in a bordered board above it. Callers run init once, then queue
 * messages with addText. update drives the flow: it starts a slide-in when messages are waiting,
 * slides the speaker out when the next message has a different speaker, and returns 2 once the
 * last message has slid out. advance, reached from keys, taps or an expired timer, either swaps
 * the text in place for the same speaker or starts the slide-out. paint draws the board only while
 * the speaker is fully in.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {

    private static int topMargin = 29;
    /**
     * The board spans from x 32 to 32 pixels short of the right screen edge. These sizes are fixed
     * when the class loads.
     */
    private static int boardWidth = Device.getWidth() - 64;
    private static int rowHeight = Device.getHeight() / 18;

    /**
     * Border pieces as paint uses them: 0, 2, 3 and 5 are corners; 1 and 4 are the tiled top and
     * bottom edges; 6 and 7 are the tiled left and right edges; 8 or 9 is the tail drawn under the
     * board's middle.
     */
    private AnimationPlayer borderSprites[];
    private AnimationPlayer speakerSprites[];
    /**
     * Slide position from 0 (speaker fully in) to 300 (fully out). When reversing is true it falls
     * toward 0, and when false it rises toward 300.
     */
    private int progress;
    /**
     * Queue of up to 10 messages kept as parallel arrays. Slot 0 is the one shown, and a free slot
     * holds null text, speaker -1 and timer 0.
     */
    private int speakers[];
    private int timers[];
    private String texts[];
    private ListMenu panel;
    /**
     * How far the speaker sprite is drawn lower when the board height had to be raised to its
     * minimum.
     */
    private int extraOffset;
    private boolean reversing;
    private boolean flipped;
    private boolean active;
    private boolean hasText;
    private int panelHeight;

    /**
     * Must run before any other method, because it allocates the queue arrays the others index.
     */
    public final void init() {
        this.speakerSprites = new AnimationPlayer[GameData.speakerSpriteIds.length];
        for (int index = GameData.speakerSpriteIds.length - 1; index >= 0; index--) {
            this.speakerSprites[index] = ResourceTable.findResource(GameData.speakerSpriteIds[index]);
        }
        this.borderSprites = new AnimationPlayer[10];
        this.borderSprites[0] = ResourceTable.findResource(131445);
        this.borderSprites[1] = ResourceTable.findResource(131438);
        this.borderSprites[2] = ResourceTable.findResource(131439);
        this.borderSprites[3] = ResourceTable.findResource(131443);
        this.borderSprites[4] = ResourceTable.findResource(131442);
        this.borderSprites[5] = ResourceTable.findResource(131441);
        this.borderSprites[6] = ResourceTable.findResource(131444);
        this.borderSprites[7] = ResourceTable.findResource(131440);
        this.borderSprites[8] = ResourceTable.findResource(131447);
        this.borderSprites[9] = ResourceTable.findResource(131446);
        this.texts = new String[10];
        this.speakers = new int[10];
        this.timers = new int[10];
        for (byte i = 0; i < this.texts.length; i++) {
            this.texts[i] = null;
            this.speakers[i] = -1;
            this.timers[i] = 0;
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

    /**
     * Appends to the first free slot, and the message is dropped when all 10 slots are used. A
     * null text is stored as empty, which shows the speaker without a board. The first message
     * also sets which side the speaker stands on.
     */
    public final void addText(String text, int speaker) {
        for (byte i = 0; i < this.texts.length; i++) {
            if (this.texts[i] == null) {
                if (text == null) {
                    this.hasText = false;
                    text = "";
                } else {
                    this.hasText = true;
                }
                this.texts[i] = text;
                this.speakers[i] = speaker;
                this.timers[i] = 0;
                if (i == 0) {
                    if (GameData.speakerSides[this.speakers[0]] == 1) {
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

    /**
     * Clearing panel makes isActive false, so the next update with a queued message slides a
     * speaker in again.
     */
    public final void reset() {
        this.panel = null;
        for (byte i = 0; i < this.texts.length; i++) {
            this.texts[i] = null;
            this.speakers[i] = -1;
            this.timers[i] = 0;
        }
    }

    public final void handleKey(int keyCode, int type) {
        if (isActive()) {
            this.panel.handleKey(keyCode, type);
        }
    }

    public final void handlePointer(int x, int y, int action) {
        if (isActive()) {
            if (action == 0) {
                int screenWidth = Device.getWidth();
                int speakerY = Device.getHeight() + GameData.speakerOffsetsY[this.speakers[0]];
                // Unflipped, the sprite moves from x 0 at progress 0 to one sprite width off the
                // left edge at 300; for example, width 60 at progress 150 gives -30. Flipped, it
                // moves from the right edge outward. The anchor X and Y are subtracted to get the
                // hit rectangle's corner.
                int speakerX = (((-this.speakerSprites[this.speakers[0]].getAnchorW()) + (((300 - this.progress) * this.speakerSprites[this.speakers[0]].getAnchorW()) / 300))) - this.speakerSprites[this.speakers[0]].getAnchorX();
                if (this.flipped) {
                    speakerX = (((this.progress * this.speakerSprites[this.speakers[0]].getAnchorW()) / 300) + screenWidth) - this.speakerSprites[this.speakers[0]].getAnchorX();
                }
                // A tap on the speaker sprite skips to the next message
                if (MathUtil.isInRect(x, y, speakerX, speakerY - this.speakerSprites[this.speakers[0]].getAnchorY(), this.speakerSprites[this.speakers[0]].getAnchorW(), this.speakerSprites[this.speakers[0]].getAnchorH())) {
                    advance();
                    return;
                }
            }
            this.panel.handlePointer(x, y, action);
        }
    }

    /**
     * Command 15 or key bit 16 moves to the next message, and command 14 skips the rest of the
     * queue.
     */
    public final void keyPressed(int command, int keys) {
        if (command == 15 || (keys & 16) != 0) {
            advance();
        } else if (command == 14) {
            clearQueue();
        }
    }

    /**
     * Soft key 14 is offered only while another message is queued. Soft key 15 is offered only
     * once the speaker is fully in, no timer is pending and the text is not empty.
     */
    public final void updateSoftKeys() {
        Device.clearSoftKeys();
        if (this.speakers[1] != -1) {
            Device.setSoftKey(14, 3);
        }
        if (this.timers != null) {
            if (this.texts == null) {
                return;
            }
            if ((this.progress > 0 || this.timers[0] > 0 || this.texts[0].equals("")) ) {
                return;
            }
            Device.setSoftKey(15, 1);
            return;
        }
    }

    /**
     * Drops every message after the current one. Since speakers[1] becomes -1, advance then slides
     * the current speaker out, which ends the dialogue.
     */
    public final void clearQueue() {
        for (byte i = 1; i < this.texts.length; i++) {
            this.texts[i] = null;
            this.speakers[i] = -1;
            this.timers[i] = 0;
        }
        advance();
    }

    private void advance() {
        // Does nothing while a timer runs or the speaker is still sliding. A different next
        // speaker, including none (-1), starts the slide-out from progress 1. The same speaker
        // keeps the sprite in place, and only the queue shifts and the text is rebuilt.
        if (this.timers[0] == 0 && this.progress == 0) {
            if (this.speakers[0] != this.speakers[1]) {
                this.progress = 1;
                this.reversing = false;
            } else {
                for (byte i = 1; i < this.texts.length; i++) {
                    moveEntry(i, i - 1);
                }
                rebuildPanel();
            }
            GameScreen.needsRedraw = true;
        }
        updateSoftKeys();
    }

    private void moveEntry(int from, int to) {
        this.texts[to] = this.texts[from];
        this.speakers[to] = this.speakers[from];
        this.timers[to] = this.timers[from];
        this.texts[from] = null;
        this.speakers[from] = -1;
        this.timers[from] = 0;
    }

    public final int update(int dt) {
        if (isActive()) {
            this.panel.update(dt);
            if (this.progress > 0) {
                // The step grows with progress, so the motion is slowest near the fully-in
                // position: with dt 50 it is 10 at progress 0, 35 at 150 and 60 at 300. The floor
                // of 1 lets the slide finish even for a tiny dt.
                int step = Math.max(dt + (dt * ((this.progress * 100) / 300 - 80)) / 100, 1);
                if (this.reversing) {
                    this.progress -= step;
                    if (this.progress <= 0) {
                        updateSoftKeys();
                        this.progress = 0;
                    }
                } else {
                    this.progress += step;
                    // Once fully out, the shown message is dropped and the rest shift down one
                    // slot. The speaker of the new slot 0 decides the side it will slide in from.
                    if (this.progress > 300) {
                        this.active = false;
                        this.progress = 300;
                        this.texts[0] = null;
                        this.speakers[0] = -1;
                        byte i = 1;
                        while (true) {
                            if (i >= this.texts.length) {
                                break;
                            } else if (this.texts[i] == null) {
                                break;
                            } else {
                                moveEntry(i, i - 1);
                                i = (byte) (i + 1);
                            }
                        }
                        // Return code 2 tells the caller the queue has run out, and every other
                        // path returns -1.
                        if (this.speakers[0] == -1) {
                            this.panel = null;
                            return 2;
                        } else if (GameData.speakerSides[this.speakers[0]] == 1) {
                            this.flipped = true;
                        } else {
                            this.flipped = false;
                        }
                    }
                }
            } else if (this.timers[0] > 0) {
                // The timer ticks only while the speaker stands still at progress 0.
                this.timers[0] -= dt;
                if (this.timers[0] <= 0) {
                    this.timers[0] = 0;
                    advance();
                }
            }
        } else if (!isEmpty()) {
            // Inactive with messages queued: the slide-in starts from fully out and the text panel
            // is built.
            this.progress = 300;
            this.reversing = true;
            rebuildPanel();
        }
        return -1;
    }

    /**
     * Requires texts[0] to be non-null. The ListMenu is created once and reused.
     */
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
        this.panel.setFonts(SharedUi.smallFont, SharedUi.mediumFont, SharedUi.largeFont);
        this.panel.applyStyle(2);
        this.panel.setItem(0, 1, this.texts[0], (Image[]) null, -1);
        this.extraOffset = 0;
        // The board takes the height above the speaker's anchor, but at least four small-font
        // lines, and the shortfall becomes extraOffset. For example, font height 15 with 45 pixels
        // available gives a 60-pixel board and an extraOffset of 15.
        this.panelHeight = Device.getHeight() - this.speakerSprites[this.speakers[0]].getAnchorY();
        if (this.panelHeight < (SharedUi.smallFont.getHeight() << 2)) {
            this.extraOffset = (SharedUi.smallFont.getHeight() << 2) - this.panelHeight;
            this.panelHeight = SharedUi.smallFont.getHeight() << 2;
        }
        this.panel.layout(DialogBox.boardWidth, this.panelHeight, false);
        // The drawn board is two rows shorter than the laid-out text area, but never shorter than
        // one font line. The text is painted one row above the board's top.
        this.panelHeight -= (DialogBox.rowHeight << 1);
        if (this.panelHeight < SharedUi.smallFont.getHeight()) {
            this.panelHeight = SharedUi.smallFont.getHeight();
        }
        this.panel.reset();
        Device.clearSoftKeys();
        updateSoftKeys();
        this.active = true;
    }

    public final void paint(Graphics graphics) {
        if (this.panel == null) {
            return;
        }
        if (!isEmpty()) {
            int screenWidth = Device.getWidth();
            int screenHeight = Device.getHeight();
            // The bar's second argument grows from 0 as the speaker slides in.
            GameScreen.drawBar(0, 300 - this.progress, 900, graphics);
            // The board is drawn only while the speaker is fully in and the text is not empty.
            if (this.progress == 0 && this.hasText) {
                graphics.setColor(16777215);
                graphics.fillRect(32, DialogBox.topMargin, DialogBox.boardWidth, this.panelHeight);
                // This clip stops the last top and bottom edge tiles at the board's right end.
                graphics.setClip(0, 0, 32 + DialogBox.boardWidth, DialogBox.topMargin + this.panelHeight + this.borderSprites[4].getAnchorH());
                for (int x = 32; x < 32 + DialogBox.boardWidth; x += this.borderSprites[1].getAnchorW()) {
                    this.borderSprites[1].draw(graphics, x, DialogBox.topMargin);
                    this.borderSprites[4].draw(graphics, x, DialogBox.topMargin + this.panelHeight);
                }
                // This clip keeps the side tiles above the bottom edge. The corners are drawn
                // afterwards, unclipped, over the tile ends.
                graphics.setClip(0, 0, 32 + DialogBox.boardWidth + this.borderSprites[7].getAnchorW(), DialogBox.topMargin + this.panelHeight);
                for (int y = DialogBox.topMargin; y < DialogBox.topMargin + this.panelHeight; y += this.borderSprites[6].getAnchorH()) {
                    this.borderSprites[6].draw(graphics, 32, y);
                    this.borderSprites[7].draw(graphics, 32 + DialogBox.boardWidth, y);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.borderSprites[0].draw(graphics, 32, DialogBox.topMargin);
                this.borderSprites[2].draw(graphics, 32 + DialogBox.boardWidth, DialogBox.topMargin);
                this.borderSprites[3].draw(graphics, 32, DialogBox.topMargin + this.panelHeight);
                this.borderSprites[5].draw(graphics, 32 + DialogBox.boardWidth, DialogBox.topMargin + this.panelHeight);
                // The tail sprite under the board's middle depends on the speaker's side.
                if (this.flipped) {
                    this.borderSprites[8].draw(graphics, 32 + (DialogBox.boardWidth / 2), DialogBox.topMargin + this.panelHeight + this.borderSprites[4].getAnchorH());
                } else {
                    this.borderSprites[9].draw(graphics, 32 + (DialogBox.boardWidth / 2), DialogBox.topMargin + this.panelHeight + this.borderSprites[4].getAnchorH());
                }
                this.panel.paint(graphics, 32, DialogBox.topMargin - DialogBox.rowHeight);
            }
            // Same slide as in handlePointer, but without the anchor. extraOffset lowers the
            // sprite when the board was raised to its minimum height.
            int speakerX = (((-this.speakerSprites[this.speakers[0]].getAnchorW()) + (((300 - this.progress) * this.speakerSprites[this.speakers[0]].getAnchorW()) / 300)));
            if (this.flipped) {
                speakerX = (((this.progress * this.speakerSprites[this.speakers[0]].getAnchorW()) / 300) + screenWidth);
            }
            this.speakerSprites[this.speakers[0]].draw(graphics, speakerX, screenHeight + GameData.speakerOffsetsY[this.speakers[0]] + this.extraOffset);
        }
    }
}
