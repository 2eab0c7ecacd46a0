/*
 * Runs a four-level selection screen for the map entry at MapScreen.selectedIndex, whose behaviour
 * is chosen by the mode passed to start (8, 9, 15 or 22). handleKey and handlePointer only record
 * input into fields, and update consumes it each frame. update then runs a small state machine: 0
 * picks a level in a scrolling row, 1 picks one of three items for that level, 2 plays a progress
 * animation, and 3 ends the screen. Moving between states is deferred through nextState and a
 * millisecond countdown, and paint uses the same countdown to animate each change. update returns
 * -1 while the screen stays open, or 2 or 3 when it closes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen {
    private GameBoard board;
    /**
     * Screen mode from start; compared against 8, 9, 15 and 22 to pick the tip, title, soft keys
     * and what confirming a level does.
     */
    private byte mode;
    /**
     * Current state: 0 level row, 1 item list, 2 progress animation, 3 closing. It changes only in
     * update, once nextState differs and the countdown has run out.
     */
    private byte state;
    private byte nextState;
    /**
     * Full length of the running transition, kept so paint can turn countdown into a fraction of
     * the way done.
     */
    private int stateDuration;
    /**
     * Time left before state becomes nextState; it also gates input, because taps and keys are
     * handled only while it is zero or below.
     */
    private int countdown;
    /**
     * Item bits in levelFlags, indexed by item row; paint and the state-0 summary test the same
     * bits 2, 4 and 8.
     */
    private static final byte[] bitMasks = {2, 4, 8};
    /**
     * Three entries per level, indexed by item + level * 3, so levels 0 to 3 use indices 0 to 11.
     */
    private static final int[] itemIds = {2, 3, 5, 8, 9, 11, 20, 21, 23, 14, 15, 17};
    /**
     * Text indices for Device.getText: 0 to 3 are titles by mode, 4 and 5 summary formats, 6 to 8
     * status lines, 9 plus level the button label, 13 and 16 the row labels, 19 and 22 the item
     * descriptions, 25 the activation title.
     */
    private static final int[] textIds = {198, 199, 200, 201, 203, 205, 206, 207, 208, 209, 210, 212, 211, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 204, 202};
    private String title;
    private int selectedLevel;
    private int selectedItem;
    private int lastItem;
    private int lastLevel;
    private ListMenu infoPanel;
    private String nameText;
    private String detailText;
    private ListMenu buttonPanel;
    /**
     * Bit masks built by handleKey from key actions (1, 2, 4, 8, 16); update acts on the first set
     * bit it finds and then clears them all.
     */
    private int heldKeys;
    private int pressedKeys;
    private int releasedKeys;
    /**
     * One bit per digit key '0' to '9', set on press and cleared on release.
     */
    private int digitKeys;
    /**
     * Last command code from handleKey; -1 means none is waiting, and resetKeys puts it back to
     * -1.
     */
    private int pendingKey = -1;
    /**
     * Layout positions worked out once from the screen size; for example, on a 320-pixel-high
     * screen rowY is 112 and bottomY is 224.
     */
    private static final int titleY = Device.getHeight() >> 6;
    private static final int rowY = Device.getHeight() * 35 / 100;
    private static final int marginX = Device.getWidth() >> 6;
    private static final int bottomY = Device.getHeight() * 70 / 100;
    private static final int panelY = Device.getHeight() * 55 / 100;
    private static final int itemY = Device.getHeight() * 18 / 100;
    private static final int lowerY = Device.getHeight() * 50 / 100;
    private static final int itemWidth = Device.getWidth() >> 1;
    /**
     * X centre of the first slot when all four slots are centred on screen, worked out in start
     * from slotWidth.
     */
    private int scrollBase;
    // horizontal scroll of the level row, in 1/128 pixel units
    private int scrollOffset;
    private AnimationPlayer lockIcon;
    private AnimationPlayer progressBar;
    /**
     * Per-item countdowns for the effect played over an item row after it is claimed; paint seeks
     * the effect sprite to each one.
     */
    private short[] itemTimers;
    /**
     * Set by a pointer press and cleared on every input pass, so each press is hit-tested at most
     * once.
     */
    private boolean inputPending;
    private int pointerX;
    private int pointerY;
    /**
     * Set when a tap lands on the slot or row that is already selected, or outside the panel in
     * state 2; update turns it into a confirm.
     */
    private boolean tapConfirmed;
    /**
     * Shared across instances; paint draws nothing while it is false, and start sets it back to
     * true.
     */
    private static boolean active = true;
    /**
     * When set, the back command closes the tip and leaves the screen at once instead of going
     * through the state checks.
     */
    public static boolean paused;

    public StageScreen(GameBoard board) {
        this.board = board;
    }

    /**
     * Resets selection, scrolling and the state machine, builds both panels and sets the soft
     * keys. Setting lastLevel to -1 makes the first update fill the summary texts.
     */
    public final void start(int newMode) {
        active = true;
        this.mode = (byte) newMode;
        this.state = 0;
        this.nextState = this.state;
        this.selectedItem = 0;
        this.lastLevel = -1;
        this.lastItem = -1;
        this.scrollOffset = 0;
        // Index of the title text: mode 9 uses 1, 15 uses 2, 22 uses 3, and 8 and any other mode
        // use 0.
        int item = 0;
        this.selectedLevel = 0;
        if (this.mode == 9) {
            this.board.showTip(12);
            item = 1;
        } else if (this.mode == 8) {
            this.board.showTip(9);
            item = 0;
            // Only mode 8 starts on the profile's active level; every other mode starts on level
            // 0.
            this.selectedLevel = Profile.getInstance().getActiveLevel();
        } else if (this.mode == 15) {
            item = 2;
        } else if (this.mode == 22) {
            item = 3;
        }
        this.itemTimers = new short[3];
        this.title = Device.getText(textIds[item]);
        // For example, a 240-pixel screen with 50-pixel slots gives (240 - 200) / 2 + 25 = 45, so
        // the slots are centred at 45, 95, 145 and 195.
        this.scrollBase = ((Device.getWidth() - (board.slotWidth * 4)) >> 1) + (board.slotWidth >> 1);
        this.buttonPanel = new ListMenu();
        this.buttonPanel.initialize(1, 1, 1);
        this.buttonPanel.setFonts(GameScreen.titleFont, SharedUi.smallFont, SharedUi.smallFont);
        this.buttonPanel.setItem(0, 1, Device.getText(textIds[9 + this.selectedLevel]), (Image[]) null, -1);
        this.buttonPanel.applyStyle(2);
        this.buttonPanel.setBounds(marginX, bottomY, Device.getWidth() - (marginX << 1), Device.getHeight() - bottomY);
        this.infoPanel = new ListMenu();
        this.infoPanel.initialize(1, 2, 1);
        this.infoPanel.setFonts(GameScreen.bodyFont, GameScreen.bodyFont, GameScreen.bodyFont);
        // Both rows start empty; update fills them once lastLevel no longer matches selectedLevel.
        this.infoPanel.setItem(0, 1, "", (Image[]) null, -1);
        this.infoPanel.setItem(1, 1, "", (Image[]) null, -1);
        this.infoPanel.applyStyle(2);
        this.infoPanel.layout(Device.getWidth() - (marginX << 1), 70, false);
        this.lockIcon = ResourceTable.findResource(131315);
        refreshView();
    }

    /**
     * Event type 0 is a press and 1 a release; both update the direction masks. Type 3 stores a
     * command code for update to handle.
     */
    public final void handleKey(int keyCode, int eventType) {
        if (eventType == 0 || eventType == 1) {
            int mask;
            // Maps key actions to the masks that update tests: 52 gives 1, 54 gives 2, 50 gives 4,
            // 56 gives 8 and 53 gives 16. Any other action gives 0.
            switch (Device.getKeyAction(keyCode)) {
                case 50:
                    mask = 4;
                    break;
                case 52:
                    mask = 1;
                    break;
                case 53:
                    mask = 16;
                    break;
                case 54:
                    mask = 2;
                    break;
                case 56:
                    mask = 8;
                    break;
                default:
                    mask = 0;
                    break;
            }
            if (eventType == 0) {
                this.heldKeys |= mask;
                this.pressedKeys |= mask;
                // Key codes 48 to 57 are the characters '0' to '9', so keyCode - 48 selects that
                // digit's bit.
                if (keyCode < 48 || keyCode > 57) {
                    return;
                }
                this.digitKeys |= 1 << (keyCode - 48);
            } else {
                // XOR with -1 is bitwise NOT, so only this key's bit is removed from heldKeys.
                this.heldKeys &= mask ^ -1;
                this.releasedKeys |= mask;
                if (keyCode < 48 || keyCode > 57) {
                    return;
                }
                this.digitKeys &= (1 << (keyCode - 48)) ^ -1;
            }
        } else if (eventType == 3) {
            this.pendingKey = keyCode;
        }
    }

    /**
     * Records where the pointer is and marks a press for update to hit-test. Pointer events are
     * ignored while a transition countdown is running.
     */
    public final void handlePointer(int screenX, int screenY, int pressState) {
        if (this.countdown <= 0) {
            if (pressState == 0) {
                this.inputPending = true;
            }
            this.pointerX = screenX;
            this.pointerY = screenY;
        }
    }

    /**
     * Runs one frame: finishes any pending state change, handles a tap, a command or a direction
     * key, acts on a confirm, does per-state upkeep, then ages the item timers and scrolls the
     * level row. Returns -1 to stay, or 2 or 3 once the screen has closed.
     */
    public final int update(int dt) {
        // A pending change waits while the board is locked or a tip is shown, so the countdown
        // does not run behind them.
        if (this.nextState != this.state && !this.board.isLocked() && !this.board.hasTip()) {
            if (this.countdown > 0) {
                this.countdown -= dt;
                if (this.nextState == 2 || this.nextState == 3) {
                    // Transitions into states 2 and 3 play the shared effect sprite in step with
                    // the countdown.
                    this.board.effectSprites[2].advance(dt);
                }
            }
            // A change requested with no countdown, such as through setState, happens on the first
            // update where the gate allows it.
            if (this.countdown <= 0) {
                GameScreen.needsRepaint = true;
                this.state = this.nextState;
                if (this.state == 0) {
                    // Each state moves the button panel to its own top edge: bottomY for the level
                    // row, lowerY for the item list and panelY for the progress view.
                    this.buttonPanel.setBounds(marginX, bottomY, Device.getWidth() - (marginX << 1), Device.getHeight() - bottomY);
                    this.lastLevel = -1;
                } else if (this.state == 1) {
                    this.board.showTip(13);
                    this.buttonPanel.setBounds(marginX, lowerY, Device.getWidth() - (marginX << 1), Device.getHeight() - lowerY);
                    this.lastItem = -1;
                } else if (this.state == 2) {
                    this.buttonPanel.setBounds(marginX, panelY, Device.getWidth() - (marginX << 1), Device.getHeight() - panelY);
                    this.buttonPanel.setItemLabel(0, Device.getText(textIds[9 + this.selectedLevel]));
                }
                refreshView();
            }
        }
        boolean confirmed = false;
        if (this.countdown <= 0) {
            if (this.inputPending && this.pendingKey == -1 && this.countdown <= 0) {
                switch (this.state) {
                    case 0: {
                        // Slot positions here use the same formula as paint, so a tap is tested
                        // against what was drawn.
                        int startX = (this.scrollOffset >> 7) + this.scrollBase;
                        int slotY = rowY;
                        int labelOffset = this.board.hudSprites[5].getAnchorH() - (this.board.hudSprites[5].getAnchorH() >> 3);
                        // Taps on the arrows beside the level name return a step of -1 or +1,
                        // which wraps within levels 0 to 3.
                        int step = GameBoard.moveSelection(this.pointerX, this.pointerY, this.board.levelNames[this.selectedLevel], Device.getWidth() >> 1, slotY + labelOffset, 0, true);
                        if (step != 0) {
                            this.selectedLevel += step;
                            if (this.selectedLevel < 0) {
                                this.selectedLevel = 3;
                            }
                            if (this.selectedLevel >= 4) {
                                this.selectedLevel = 0;
                            }
                            refreshView();
                            break;
                        }
                        // A tap on another slot selects it, and a tap on the slot already selected
                        // confirms it.
                        for (int s = 0; s < 4; s++) {
                            int slotX = startX + s * this.board.slotWidth;
                            if (this.board.touchZone(this.pointerX, this.pointerY, slotX, slotY)) {
                                if (this.selectedLevel != s) {
                                    this.selectedLevel = s;
                                } else {
                                    this.tapConfirmed = true;
                                }
                                refreshView();
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Rows start at itemY and are 1.5 title-font heights apart; with a
                        // 16-pixel font they begin at itemY, itemY + 24 and itemY + 48, each 16
                        // high and half the screen wide.
                        int buttonX = this.scrollBase + this.board.hudSprites[5].getAnchorW();
                        int rowStep = GameScreen.titleFont.getHeight() + (GameScreen.titleFont.getHeight() >> 1);
                        int width = itemWidth;
                        int height = GameScreen.titleFont.getHeight();
                        for (int row = 0; row < 3; row++) {
                            int rowTop = itemY + row * rowStep;
                            if (MathUtil.isInRect(this.pointerX, this.pointerY, buttonX, rowTop, width, height)) {
                                if (this.selectedItem != row) {
                                    this.selectedItem = row;
                                } else {
                                    this.tapConfirmed = true;
                                }
                                refreshView();
                                break;
                            }
                        }
                        break;
                    }
                    case 2:
                        if (this.buttonPanel != null) {
                            // In the progress view, any tap outside the button panel confirms.
                            if (!MathUtil.isInRect(this.pointerX, this.pointerY, this.buttonPanel.drawX, this.buttonPanel.drawY, this.buttonPanel.width, this.buttonPanel.height)) {
                                this.tapConfirmed = true;
                                refreshView();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            confirmed = this.tapConfirmed;
            this.tapConfirmed = false;
            this.inputPending = false;
            // Commands are checked before direction keys, so a stored command blocks key handling
            // for this frame.
            if (this.pendingKey != -1) {
                // Command 5 is back. Outside state 1 it drops both panels and returns 3 at once.
                if (this.pendingKey == 5) {
                    int result;
                    if (paused) {
                        this.board.closeTip();
                        paused = false;
                        active = false;
                        resetKeys();
                        Device.clearSoftKeys();
                        this.buttonPanel = null;
                        this.infoPanel = null;
                        result = 3;
                    } else {
                        if (this.board.hasTip()) {
                            this.board.closeTip();
                        } else {
                            active = false;
                        }
                        resetKeys();
                        // In the item list, back does not close the screen. It slides back to the
                        // level row over the stateDuration set when state 1 was entered, and keeps
                        // active true so painting goes on.
                        if (this.state == 1) {
                            this.countdown = this.stateDuration;
                            this.nextState = 0;
                            active = true;
                            result = -1;
                        } else {
                            Device.clearSoftKeys();
                            this.buttonPanel = null;
                            this.infoPanel = null;
                            result = 3;
                        }
                    }
                    if (result != -1) {
                        return 3;
                    }
                } else if (this.pendingKey == 10) {
                    resetKeys();
                    if (this.mode == 15) {
                        GameScreen.starCounts[MapScreen.selectedIndex << 1] = 0;
                        Device.clearSoftKeys();
                        this.buttonPanel = null;
                        this.infoPanel = null;
                        return 2;
                    }
                } else if (this.pendingKey == 27) {
                    resetKeys();
                    confirmed = true;
                } else if (this.pendingKey == 0 || this.pendingKey == 40 || this.pendingKey == 1) {
                    resetKeys();
                    confirmed = true;
                }
            } else if ((this.heldKeys & 16) != 0 || (this.pressedKeys & 16) != 0) {
                confirmed = true;
                resetKeys();
                this.pressedKeys &= ~16;
            } else if ((this.heldKeys & 4) != 0 || (this.pressedKeys & 4) != 0) {
                // Masks 4 and 8 step the item selection, wrapping within 0 to 2, and only in the
                // item list.
                if (this.state == 1) {
                    this.selectedItem--;
                    if (this.selectedItem < 0) {
                        this.selectedItem = 2;
                    }
                    refreshView();
                }
                resetKeys();
            } else if ((this.heldKeys & 8) != 0 || (this.pressedKeys & 8) != 0) {
                if (this.state == 1) {
                    this.selectedItem++;
                    if (this.selectedItem >= 3) {
                        this.selectedItem = 0;
                    }
                    refreshView();
                }
                resetKeys();
            } else if ((this.heldKeys & 2) != 0 || (this.pressedKeys & 2) != 0) {
                if (this.state == 0) {
                    this.selectedLevel++;
                    if (this.selectedLevel >= 4) {
                        this.selectedLevel = 0;
                    }
                    // Masks 2 and 1 step the level, wrapping within 0 to 3, and only in the level
                    // row; the arrow timers let the board highlight the matching arrow for 300 ms.
                    GameBoard.rightArrowTimer = 300;
                }
                resetKeys();
            } else if ((this.heldKeys & 1) != 0 || (this.pressedKeys & 1) != 0) {
                if (this.state == 0) {
                    this.selectedLevel--;
                    if (this.selectedLevel < 0) {
                        this.selectedLevel = 3;
                    }
                    GameBoard.leftArrowTimer = 300;
                }
                resetKeys();
            }
        }
        // What a confirm does depends on the state and the mode; here it only sets nextState and a
        // countdown, and update acts on them in later frames.
        if (confirmed) {
            this.board.skipTutorial();
            if (this.state == 0) {
                // Mode 22 opens the progress view only for a cleared level other than level 0,
                // over 1000 ms; the animation is picked by level (1, 2, or any other).
                if (this.mode == 22) {
                    if (this.selectedLevel != 0 && Profile.getInstance().isLevelCleared(MapScreen.selectedIndex, this.selectedLevel)) {
                        this.nextState = 2;
                        this.countdown = 1000;
                        if (this.selectedLevel == 1) {
                            this.stateDuration = this.countdown;
                            this.progressBar = ResourceTable.findResource(131402);
                        } else if (this.selectedLevel == 2) {
                            this.stateDuration = this.countdown;
                            this.progressBar = ResourceTable.findResource(131403);
                        } else {
                            this.stateDuration = this.countdown;
                            this.progressBar = ResourceTable.findResource(131399);
                        }
                        this.board.effectSprites[2].setFrameIndex(0);
                    }
                } else if (this.mode != 9 && this.mode != 15) {
                    // Mode 8 activates a level that is available but not yet cleared. It drops the
                    // info panel and moves to the progress view over the effect sprite's full
                    // length.
                    if (this.mode == 8) {
                        if (!Profile.getInstance().isLevelCleared(MapScreen.selectedIndex, this.selectedLevel)) {
                            Profile.getInstance();
                            if (Profile.isLevelAvailable(MapScreen.selectedIndex, this.selectedLevel)) {
                                Profile.getInstance().activateLevel(this.selectedLevel);
                                this.infoPanel = null;
                                this.countdown = 0;
                                this.countdown = this.board.effectSprites[2].getTotalTime();
                                this.board.effectSprites[2].setFrameIndex(0);
                                this.title = Device.getText(textIds[25]);
                                if (this.selectedLevel == 1) {
                                    this.stateDuration = this.countdown;
                                    this.progressBar = ResourceTable.findResource(131402);
                                    this.nextState = 2;
                                } else if (this.selectedLevel == 2) {
                                    this.stateDuration = this.countdown;
                                    this.progressBar = ResourceTable.findResource(131403);
                                    this.nextState = 2;
                                } else {
                                    this.stateDuration = this.countdown;
                                    this.progressBar = ResourceTable.findResource(131399);
                                    this.nextState = 2;
                                }
                            }
                        }
                        // If the board becomes locked, the screen goes straight to closing; the
                        // change then waits in the transition gate until the lock clears.
                        if (this.board.isLocked()) {
                            this.buttonPanel = null;
                            this.nextState = 3;
                        }
                    }
                } else if (Profile.getInstance().isLevelCleared(MapScreen.selectedIndex, this.selectedLevel)) {
                    this.stateDuration = 250 * (this.selectedLevel + 1);
                    this.countdown = this.stateDuration;
                    this.nextState = 1;
                }
            } else if (this.state == 1) {
                // An item can be claimed once per level; a claim whose bit is already set in
                // levelFlags does nothing.
                if ((GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel] & bitMasks[this.selectedItem]) == 0) {
                    GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel] |= bitMasks[this.selectedItem];
                    // For example, level 2, item 1 uses itemIds[1 + 6], which is 21.
                    Profile.getInstance().addItem(MapScreen.selectedIndex, itemIds[this.selectedItem + this.selectedLevel * bitMasks.length]);
                    this.board.effectSprites[2].setFrameIndex(0);
                    GameScreen.starCounts[MapScreen.selectedIndex << 1]--;
                    this.itemTimers[this.selectedItem] = (short) this.board.effectSprites[2].getTotalTime();
                    // Each claim uses one entry in starCounts. When none are left, or feature 14
                    // is off, the screen closes after the effect has played.
                    if (GameScreen.starCounts[MapScreen.selectedIndex << 1] <= 0 || !GameBoard.isFeatureEnabled((byte) 14)) {
                        this.countdown = this.board.effectSprites[2].getTotalTime();
                        this.nextState = 3;
                    }
                    refreshView();
                }
            } else if (this.state == 2) {
                // In mode 22, confirming the progress view returns to the level row over 1000 ms;
                // in other modes it shows a tip and then closes.
                if (this.mode == 22) {
                    this.board.effectSprites[2].setFrameIndex(0);
                    this.nextState = 0;
                    this.countdown = 1000;
                    this.stateDuration = this.countdown;
                } else {
                    this.board.showTip(10);
                    this.nextState = 3;
                }
            }
        }
        switch (this.state) {
            case 0:
                // The summary is rebuilt only when the level changes, and lastLevel records the
                // level it was built for.
                if (this.lastLevel != this.selectedLevel) {
                    this.buttonPanel.setItemLabel(0, "");
                    Profile.getInstance();
                    if (Profile.isLevelAvailable(MapScreen.selectedIndex, this.selectedLevel)) {
                        if (Profile.getInstance().isLevelCleared(MapScreen.selectedIndex, this.selectedLevel)) {
                            this.buttonPanel.setItemLabel(0, Device.getText(textIds[9 + this.selectedLevel]));
                            // A cleared level shows its tower goal as the first line and the
                            // number of claimed items out of 3 as the second.
                            String str = Device.format(Device.getText(textIds[4]), new String[]{new StringBuffer().append("").append(GameData.towerGoals[this.selectedLevel]).toString()});
                            int count = 0;
                            this.infoPanel.setItemLabel(0, str);
                            this.nameText = str;
                            // Checks the same bits 8, 4 and 2 as bitMasks, so the count matches
                            // the lock icons drawn in the item list.
                            if ((GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel] & 8) != 0) {
                                count++;
                            }
                            if ((GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel] & 4) != 0) {
                                count++;
                            }
                            if ((GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel] & 2) != 0) {
                                count++;
                            }
                            str = Device.format(Device.getText(textIds[5]), new String[]{new StringBuffer().append("").append(count).toString(), "3"});
                            this.infoPanel.setItemLabel(1, str);
                            this.detailText = str;
                        } else {
                            this.infoPanel.setItemLabel(0, Device.getText(textIds[6]));
                            this.infoPanel.setItemLabel(1, Device.getText(textIds[7]));
                            this.nameText = Device.getText(textIds[6]);
                            this.detailText = Device.getText(textIds[7]);
                        }
                    } else {
                        this.infoPanel.setItemLabel(0, Device.getText(textIds[8]));
                        this.infoPanel.setItemLabel(1, "");
                        this.nameText = Device.getText(textIds[8]);
                        this.detailText = "";
                    }
                    this.lastLevel = this.selectedLevel;
                    refreshView();
                }
                if (this.infoPanel != null) {
                    this.infoPanel.update(dt);
                }
                break;
            case 1:
                if (this.lastItem != this.selectedItem) {
                    this.lastItem = this.selectedItem;
                    // Level 2 has its own set of item descriptions starting at text index 22; the
                    // other levels share the set at 19.
                    if (this.selectedLevel == 2) {
                        this.buttonPanel.setItemLabel(0, Device.getText(textIds[22 + this.selectedItem]));
                        break;
                    }
                    this.buttonPanel.setItemLabel(0, Device.getText(textIds[19 + this.selectedItem]));
                }
                break;
            case 2:
                this.progressBar.advance(dt);
                break;
            // Closing drops the panels and animation. In mode 15 any stars left for this map are
            // zeroed, and 2 is returned on every update from now on.
            case 3:
                this.buttonPanel = null;
                this.infoPanel = null;
                if (this.mode == 15 && GameScreen.starCounts[MapScreen.selectedIndex << 1] > 0) {
                    GameScreen.starCounts[MapScreen.selectedIndex << 1] = 0;
                }
                this.progressBar = null;
                return 2;
            default:
                break;
        }
        // The button panel is marked paused before it is updated every frame.
        if (this.buttonPanel != null) {
            this.buttonPanel.paused = true;
            this.buttonPanel.update(dt);
        }
        // Item timers count down to 0 and stop there, ending each claimed item's effect.
        for (byte item = 0; item < this.itemTimers.length; item++) {
            if (this.itemTimers[item] > 0) {
                this.itemTimers[item] -= dt;
                if (this.itemTimers[item] < 0) {
                    this.itemTimers[item] = 0;
                }
            }
        }
        // If the selected slot's centre goes past either edge margin set by scrollBase, the row
        // scrolls 50/128 pixel per unit of dt until that slot is back at the edge.
        int unitX = ((this.scrollOffset >> 7) + this.scrollBase) + (this.board.slotWidth * this.selectedLevel);
        if (unitX > Device.getWidth() - this.scrollBase) {
            this.scrollOffset -= dt * 50;
            // Subtraction binds tighter than the shift, so this is the offset that puts the slot
            // exactly at width - scrollBase; with scrollBase 45 and 50-pixel slots, level 3 gives
            // (240 - 90 - 150) << 7 = 0.
            int minOffset = (Device.getWidth() - (this.scrollBase << 1)) - (this.board.slotWidth * this.selectedLevel) << 7;
            if (this.scrollOffset < minOffset) {
                this.scrollOffset = minOffset;
            }
        } else if (unitX < this.scrollBase) {
            this.scrollOffset += dt * 50;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
        }
        return -1;
    }

    /**
     * Counts how many of the four levels the profile reports as cleared for the current map entry,
     * giving a value from 0 to 4.
     */
    public static int countUnlocked() {
        byte count = 0;
        for (byte level = 0; level < 4; level++) {
            if (Profile.getInstance().isLevelCleared(MapScreen.selectedIndex, level)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rebuilds the soft keys for the current mode, state and level; the codes set here are the
     * commands update handles. Nothing changes while the board is locked.
     */
    private void refreshView() {
        if (this.board.isLocked()) {
            return;
        }
        Device.clearSoftKeys();
        // Mode 22 never shows a confirm in the level row unless the level is above 0 and cleared.
        if (this.mode == 22) {
            if (this.state == 2) {
                Device.setSoftKey(1, 0);
                return;
            }
            if (this.selectedLevel > 0 && Profile.getInstance().isLevelCleared(MapScreen.selectedIndex, this.selectedLevel)) {
                Device.setSoftKey(27, 0);
            }
            Device.setSoftKey(5, 0);
        } else if (this.state == 0) {
            // Mode 15 always offers command 10, and offers confirm 0 only when feature 14 is on
            // and the level is both available and cleared.
            if (this.mode == 15) {
                if (GameBoard.isFeatureEnabled((byte) 14)) {
                    Profile.getInstance();
                    if (Profile.isLevelAvailable(MapScreen.selectedIndex, this.selectedLevel) && Profile.getInstance().isLevelCleared(MapScreen.selectedIndex, this.selectedLevel)) {
                        Device.setSoftKey(0, 0);
                    }
                }
                Device.setSoftKey(10, 0);
                return;
            }
            Profile.getInstance();
            if (!Profile.isLevelAvailable(MapScreen.selectedIndex, this.selectedLevel)) {
                Device.setSoftKey(5, 0);
            } else if (Profile.getInstance().isLevelCleared(MapScreen.selectedIndex, this.selectedLevel)) {
                if (this.mode == 9) {
                    Device.setSoftKey(0, 0);
                }
                Device.setSoftKey(5, 0);
            } else if (this.mode == 8) {
                Device.setSoftKey(40, 0);
                Device.setSoftKey(5, 0);
            } else if (this.mode == 9 || this.mode == 15) {
                Device.setSoftKey(5, 0);
            }
        } else if (this.state == 1) {
            // Confirm is offered only for an item not yet claimed, and back only when no
            // transition is running.
            if ((GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel] & bitMasks[this.selectedItem]) == 0) {
                Device.setSoftKey(0, 0);
            }
            if (this.countdown <= 0) {
                Device.setSoftKey(5, 0);
            }
        } else if (this.state == 2) {
            Device.setSoftKey(1, 0);
        }
    }

    /**
     * Drops the stored command and all direction masks; digitKeys is kept.
     */
    private void resetKeys() {
        this.pendingKey = -1;
        this.heldKeys = 0;
        this.pressedKeys = 0;
        this.releasedKeys = 0;
    }

    /**
     * Draws the backdrop and title, then the view for the current state. While a countdown runs
     * toward a given nextState, it draws that transition instead of the normal view.
     */
    public final void paint(Graphics g) {
        if (!active) {
            return;
        }
        this.board.paintBackdrop(g);
        this.board.paintTitle(g, titleY, this.title);
        if (this.state == 0) {
            if (this.countdown > 0 && this.nextState == 1) {
                // The selected unit slides from its slot toward scrollBase as countdown falls; for
                // level 2, 50-pixel slots, 750 ms and 375 ms left, it is 2 * 50 * 375 / 750 = 50
                // pixels to the right.
                int moveOff = this.selectedLevel * this.board.slotWidth * this.countdown / this.stateDuration;
                this.board.drawUnit(0 + this.selectedLevel, GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel], this.scrollBase + moveOff, rowY, false, true, true);
                return;
            }
            // Before the progress view, only the selected unit is drawn, with the effect sprite
            // over it.
            if (this.countdown > 0 && this.nextState == 2) {
                int startX = (this.scrollOffset >> 7) + this.scrollBase + this.selectedLevel * this.board.slotWidth;
                this.board.drawUnit(0 + this.selectedLevel, GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel], startX, rowY, false, true, true);
                this.board.effectSprites[2].renderFrame(startX, rowY);
                return;
            }
            int slotY = rowY;
            // The level name sits seven eighths of the slot sprite's anchor height below the row,
            // and the text lines follow three quarters of that further down.
            int labelOffset = this.board.hudSprites[5].getAnchorH() - (this.board.hudSprites[5].getAnchorH() >> 3);
            int startX = (this.scrollOffset >> 7) + this.scrollBase;
            for (int i = 0; i < 4; i++) {
                this.board.drawUnit(i, GameScreen.levelFlags[MapScreen.selectedIndex][i], startX + i * this.board.slotWidth, slotY, false, true, i == this.selectedLevel);
            }
            if (this.nextState == 3) {
                this.board.effectSprites[2].renderFrame(startX + this.selectedLevel * this.board.slotWidth, slotY);
            }
            int y = slotY + labelOffset;
            GameBoard.paintButton(g, this.board.levelNames[this.selectedLevel], Device.getWidth() >> 1, y, 0, true, true, false);
            y += labelOffset - (labelOffset >> 2);
            GameScreen.bodyFont.drawText(g, this.nameText, Device.getWidth() >> 1, y, 17);
            y += GameScreen.bodyFont.getHeight();
            GameScreen.bodyFont.drawTextWrapped(g, this.detailText, Device.getWidth() >> 1, y, 17, Device.getWidth() - 16);
            y += GameScreen.bodyFont.getHeight();
            // The panel goes straight under the text when that fits above bottomY, and otherwise
            // at its own bounds.
            if (this.buttonPanel != null) {
                if (y < bottomY) {
                    this.buttonPanel.paint(g, marginX, y);
                    return;
                }
                this.buttonPanel.paintDefault(g);
            }
        } else if (this.state == 1) {
            int rowStep = GameScreen.titleFont.getHeight() + (GameScreen.titleFont.getHeight() >> 1);
            if (this.countdown > 0 && this.nextState == 0) {
                // The reverse of the slide into the item list: the offset grows from 0 back to the
                // slot's place in the row.
                int moveOff = this.selectedLevel * this.board.slotWidth * (this.stateDuration - this.countdown) / this.stateDuration;
                this.board.drawUnit(0 + this.selectedLevel, GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel], this.scrollBase + moveOff, rowY, false, true, true);
                return;
            }
            // The selected item's bit is added only to this copy, so the unit shows what the claim
            // would give without changing levelFlags.
            byte flags = GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel];
            if ((GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel] & bitMasks[this.selectedItem]) == 0) {
                flags |= bitMasks[this.selectedItem];
            }
            this.board.drawUnit(0 + this.selectedLevel, flags, this.scrollBase, rowY, false, true, true);
            int x = this.scrollBase + this.board.hudSprites[5].getAnchorW();
            for (int row = 0; row < 3; row++) {
                int btnY = itemY + row * rowStep;
                if (this.selectedLevel == 2) {
                    GameBoard.paintButton(g, Device.getText(textIds[row + 16]), x, btnY, itemWidth, false, false, row == this.selectedItem);
                } else {
                    GameBoard.paintButton(g, Device.getText(textIds[row + 13]), x, btnY, itemWidth, false, false, row == this.selectedItem);
                }
                // Rows already claimed for this level get the lock icon.
                if ((GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel] & bitMasks[row]) != 0) {
                    this.lockIcon.renderFrame(x, btnY);
                }
            }
            if (this.buttonPanel != null) {
                this.buttonPanel.paintDefault(g);
            }
            // Each running item timer sets the effect's frame, so every claimed row plays its own
            // effect independently.
            for (byte item = 0; item < this.itemTimers.length; item++) {
                if (this.itemTimers[item] > 0) {
                    this.board.effectSprites[2].seek(this.itemTimers[item]);
                    this.board.effectSprites[2].renderFrame(this.scrollBase + this.board.hudSprites[5].getAnchorW() + (this.lockIcon.getAnchorW() >> 1), itemY + item * rowStep + (GameScreen.titleFont.getHeight() >> 1));
                }
            }
        } else if (this.state == 2) {
            if (this.countdown > 0 && this.stateDuration > 0 && this.nextState == 0) {
                // On the return to the level row, the unit drops from -rowY to rowY; with rowY 112
                // and half of 1000 ms left, y is 112 and the unit is drawn at 0.
                int y = (rowY << 1) * this.countdown / this.stateDuration;
                int iconX = (this.scrollOffset >> 7) + this.scrollBase + this.selectedLevel * this.board.slotWidth;
                this.board.drawUnit(0 + this.selectedLevel, GameScreen.levelFlags[MapScreen.selectedIndex][this.selectedLevel], iconX, rowY - y, false, true, true);
                return;
            }
            // The progress animation is drawn centred across the screen at the level-row height.
            this.progressBar.renderFrame(Device.getWidth() >> 1, rowY);
            if (this.buttonPanel != null) {
                this.buttonPanel.paintDefault(g);
            }
        }
    }

    /**
     * Only requests the change; update switches state once any countdown has run out and the board
     * is neither locked nor showing a tip.
     */
    public final void setState(byte state) {
        this.nextState = state;
    }
}
