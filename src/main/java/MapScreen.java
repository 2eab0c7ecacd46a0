/*
 * Campaign map screen that scrolls a large background toward the selected one of five districts
 * and takes keys and taps to move the selection or enter a district. setState must run its events
 * in order 0, 1, 2, 3: 0 builds the dialog, banner and tap polygons, 1 loads sprites, 2 reads node
 * positions from the loaded map sprite, and 3 queues one-time story events. onKey and onPointer
 * only record input. update consumes it, moves the camera and returns a code to the caller, and
 * render draws the result. While an intro sequence exists, input, update and render all go to it
 * instead of the map.
 */
import javax.microedition.lcdui.Graphics;

// Campaign level select map with scrollable background and node icons.
public final class MapScreen {

    /**
     * Text ids for the district names, indexed like selectedIndex.
     */
    public static final int[] districtNameIds = { 107, 108, 109, 110, 111 };
    /**
     * Static, so the chosen district survives between screen instances. It must stay within 0..4
     * because it indexes five-entry tables.
     */
    public static int selectedIndex;

    /**
     * Amount just gained at the selected node. updateLabels subtracts it from the shown count once
     * and then clears it.
     */
    private static int pendingGain;
    private AnimationPlayer mapSprite, badgeSprite;
    private AnimationPlayer[] nodeSprites, arrowSprites, headerSprites;
    public static AnimationPlayer[] iconSprites;

    private int[] nodeCoords;
    /**
     * Five tap polygons, one per district, each with four x/y corners in map pixels scaled by 128.
     */
    private int[][][] nodeRegions;

    /**
     * Camera position in map pixels scaled by 128, drawn at -(camera >> 7). lastSelected holds the
     * index the camera last settled on, or -1 to force a move.
     */
    private int cameraX, cameraY, lastSelected;

    private DialogBox dialog;
    private MessageBanner statusBar;
    private IntroScreen intro;

    private String countLabel;
    public static String districtName;

    /**
     * Bit masks set by onKey: 4 moves the selection up, 8 moves it down, 16 selects, and 1 and 2
     * are consumed without effect. digitKeys holds one bit per keyCode 48..57.
     */
    private int heldKeys, pressedKeys, releasedKeys, digitKeys;
    private int pendingKey = -1;
    private boolean needsRefresh, atNode;
    private boolean touchPending;
    private int touchX, touchY;

    /**
     * The count bar takes 60 percent of the screen width, for example 144 pixels on a 240-pixel
     * screen.
     */
    private int barWidth = Device.getWidth() * 60 / 100;
    /**
     * Countdowns in dt units that show the pressed arrow sprite for 300 units after an up or down
     * key.
     */
    private int downArrowTimer, upArrowTimer;

    /**
     * Returns true for indices 0 to 4 and false for any other value, including negatives.
     */
    public static boolean isNodeUnlocked(int node) {
        switch (node) {
        case 0: return true;
        case 1: return true;
        case 2: return true;
        case 3: return true;
        case 4: return true;
        default: return false;
        }
    }

    /**
     * Event 2 reads mapSprite, so event 1 must have run first, and event 3 needs the dialog and
     * banner created by event 0.
     */
    public final void setState(int event) {
        switch (event) {
        case 0:
            // lastSelected = -1 makes the next update move the camera and rebuild the labels even
            // when the selection is unchanged.
            downArrowTimer = upArrowTimer = 0;
            needsRefresh = true;
            lastSelected = -1;
            districtName = Device.getText(districtNameIds[selectedIndex]);

            dialog = new DialogBox();
            dialog.init();
            dialog.reset();

            statusBar = new MessageBanner(Device.getHeight() * 80 / 100);

            // Corners are listed in map pixels. Neighbouring districts share edges: the last two
            // corners of one row reappear as the first two of the next.
            nodeRegions = new int[5][4][2];
            nodeRegions[0][0][0] = -214; nodeRegions[0][0][1] = -109;
            nodeRegions[0][1][0] = -177; nodeRegions[0][1][1] = -119;
            nodeRegions[0][2][0] = -56;  nodeRegions[0][2][1] = -64;
            nodeRegions[0][3][0] = -192; nodeRegions[0][3][1] = -42;

            nodeRegions[1][0][0] = -192; nodeRegions[1][0][1] = -42;
            nodeRegions[1][1][0] = -56;  nodeRegions[1][1][1] = -64;
            nodeRegions[1][2][0] = 3;    nodeRegions[1][2][1] = -7;
            nodeRegions[1][3][0] = -168; nodeRegions[1][3][1] = 34;

            nodeRegions[2][0][0] = -168; nodeRegions[2][0][1] = 34;
            nodeRegions[2][1][0] = 3;    nodeRegions[2][1][1] = -7;
            nodeRegions[2][2][0] = 16;   nodeRegions[2][2][1] = 40;
            nodeRegions[2][3][0] = -145; nodeRegions[2][3][1] = 91;

            nodeRegions[3][0][0] = -145; nodeRegions[3][0][1] = 91;
            nodeRegions[3][1][0] = 16;   nodeRegions[3][1][1] = 40;
            nodeRegions[3][2][0] = 160;  nodeRegions[3][2][1] = 101;
            nodeRegions[3][3][0] = -23;  nodeRegions[3][3][1] = 169;

            nodeRegions[4][0][0] = -23;  nodeRegions[4][0][1] = 169;
            nodeRegions[4][1][0] = 160;  nodeRegions[4][1][1] = 101;
            nodeRegions[4][2][0] = 172;  nodeRegions[4][2][1] = 153;
            nodeRegions[4][3][0] = 121;  nodeRegions[4][3][1] = 245;

            // Scales every corner by 128 so the polygons match the touch coordinates built in
            // update, for example -214 becomes -27392.
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 4; c++) {
                    nodeRegions[r][c][0] <<= 7;
                    nodeRegions[r][c][1] <<= 7;
                }
            }
            break;
        case 1:
            mapSprite = ResourceTable.findResource(131116);
            nodeSprites = new AnimationPlayer[11];
            nodeSprites[0] = ResourceTable.findResource(131114);
            nodeSprites[1] = ResourceTable.findResource(131117);
            nodeSprites[2] = ResourceTable.findResource(131118);
            nodeSprites[3] = ResourceTable.findResource(131119);
            nodeSprites[4] = ResourceTable.findResource(131115);
            nodeSprites[5] = ResourceTable.findResource(131203);
            nodeSprites[6] = ResourceTable.findResource(131204);
            nodeSprites[7] = ResourceTable.findResource(131202);
            nodeSprites[8] = ResourceTable.findResource(131205);
            nodeSprites[9] = ResourceTable.findResource(131206);
            nodeSprites[10] = ResourceTable.findResource(131113);

            arrowSprites = new AnimationPlayer[4];
            arrowSprites[0] = ResourceTable.findResource(131078);
            arrowSprites[1] = ResourceTable.findResource(131080);
            arrowSprites[2] = ResourceTable.findResource(131081);
            arrowSprites[3] = ResourceTable.findResource(131083);

            headerSprites = new AnimationPlayer[3];
            // The middle tile goes in slot 0 and the left and right caps in slots 1 and 2,
            // matching how render uses them.
            headerSprites[1] = ResourceTable.findResource(131458);
            headerSprites[0] = ResourceTable.findResource(131459);
            headerSprites[2] = ResourceTable.findResource(131460);

            iconSprites = new AnimationPlayer[13];
            iconSprites[0] = ResourceTable.findResource(131472);
            iconSprites[1] = ResourceTable.findResource(131473);
            iconSprites[2] = ResourceTable.findResource(131474);
            iconSprites[3] = ResourceTable.findResource(131475);
            iconSprites[4] = ResourceTable.findResource(131476);
            iconSprites[5] = ResourceTable.findResource(131477);
            iconSprites[6] = ResourceTable.findResource(131478);
            iconSprites[7] = ResourceTable.findResource(131479);
            iconSprites[8] = ResourceTable.findResource(131480);
            iconSprites[9] = ResourceTable.findResource(131481);
            iconSprites[10] = ResourceTable.findResource(131482);
            iconSprites[11] = ResourceTable.findResource(131483);
            iconSprites[12] = ResourceTable.findResource(131484);
            break;
        case 2:
            // Four ints per node (x, y, width, height), taken from bounds 0..4 of the map sprite;
            // update reads x at index*4 and y at index*4+1.
            nodeCoords = new int[20];
            for (int i = 0, s = 0; i < nodeCoords.length; i += 4, s++) {
                nodeCoords[i] = mapSprite.getBounds(s).x;
                nodeCoords[i + 1] = mapSprite.getBounds(s).y;
                nodeCoords[i + 2] = mapSprite.getBounds(s).width;
                nodeCoords[i + 3] = mapSprite.getBounds(s).height;
            }
            break;
        case 3:
            // Picks the first district with no clears and plays its story event. runEvents returns
            // true only the first time, so the selection jumps to that district only once. Once
            // all five are cleared and the last district is selected, event 26 starts the closing
            // intro.
            if (GameScreen.clearCounts[0] == 0) {
                if (runEvents(25)) startIntro(true);
            } else if (GameScreen.clearCounts[1] == 0) {
                if (runEvents(20)) selectedIndex = 1;
            } else if (GameScreen.clearCounts[2] == 0) {
                if (runEvents(21)) selectedIndex = 2;
            } else if (GameScreen.clearCounts[3] == 0) {
                if (runEvents(22)) selectedIndex = 3;
            } else if (GameScreen.clearCounts[4] == 0) {
                if (runEvents(23)) selectedIndex = 4;
            } else if (selectedIndex == 4 && GameScreen.clearCounts[4] >= 1) {
                if (runEvents(26)) startIntro(false);
            }
            // Forces the count label and badge to be rebuilt for the possibly changed selection.
            updateLabels(true);
            needsRefresh = true;
            GameScreen.refreshRequested = true;
            break;
        }
    }

    public final void onKey(int keyCode, int type) {
        if (intro != null) {
            if (intro.dialog.isActive()) {
                intro.dialog.handleKey(keyCode, type);
            }
            intro.menu.handleKey(keyCode, type);
            // Type 0 is a press and type 1 a release; type 3 carries a command code that update
            // reads from pendingKey.
            if (type == 0 || type == 1) {
                int act = Device.getKeyAction(keyCode);
                int mask = 0;
                switch (act) {
                case 50: mask = 4; break;
                case 52: mask = 1; break;
                case 53: mask = 16; break;
                case 54: mask = 2; break;
                case 56: mask = 8; break;
                }
                if (type == 0) {
                    intro.heldKeys |= mask;
                    // keyCode 53 sets bit 5, for example.
                    if (keyCode >= 48 && keyCode <= 57) intro.digitKeys |= 1 << (keyCode - 48);
                } else {
                    intro.heldKeys &= ~mask;
                    if (keyCode >= 48 && keyCode <= 57) intro.digitKeys &= ~(1 << (keyCode - 48));
                }
            } else if (type == 3) {
                intro.pendingKey = keyCode;
            }
            return;
        }
        // A banner showing its hold state is dismissed by the key mapped to action 53, and the key
        // is still processed below.
        if (statusBar.phase >= 0 && statusBar.holdTime == 1
                && Device.getKeyAction(keyCode) == 53) {
            statusBar.dismiss();
        }
        if (dialog.isActive()) dialog.handleKey(keyCode, type);

        if (type == 0 || type == 1) {
            int act = Device.getKeyAction(keyCode);
            int mask = 0;
            switch (act) {
            case 50: mask = 4; break;
            case 52: mask = 1; break;
            case 53: mask = 16; break;
            case 54: mask = 2; break;
            case 56: mask = 8; break;
            }
            if (type == 0) {
                heldKeys |= mask;
                pressedKeys |= mask;
                if (keyCode >= 48 && keyCode <= 57) digitKeys |= 1 << (keyCode - 48);
                // During the tutorial, key 48 sets every node with state -1 to state 0.
                if (GameScreen.tutorialActive && keyCode == 48) {
                    for (byte i = 0; i < GameScreen.nodeStates.length; i++) {
                        if (GameScreen.nodeStates[i] == -1) {
                            GameScreen.nodeStates[i] = 0;
                        }
                    }
                }
            } else {
                heldKeys &= ~mask;
                // releasedKeys is collected here but nothing in this class reads it; clearKeys
                // resets it.
                releasedKeys |= mask;
                if (keyCode >= 48 && keyCode <= 57) digitKeys &= ~(1 << (keyCode - 48));
            }
        } else if (type == 3) {
            pendingKey = keyCode;
        }
    }

    /**
     * While the intro runs, an open dialog takes taps first; otherwise any press above the bottom
     * of the screen marks the intro as tapped.
     */
    public final void onPointer(int x, int y, int type) {
        if (intro != null) {
            if (intro.dialog.isActive()) {
                intro.dialog.handlePointer(x, y, type);
                return;
            }
            if (y < Device.getHeight() && type == 0) {
                intro.tapped = true;
            }
            intro.menu.handlePointer(x, y, type);
            return;
        }
        if (statusBar.phase >= 0 && statusBar.holdTime == 1 && type == 0) {
            statusBar.dismiss();
        }
        if (dialog.isActive()) {
            dialog.handlePointer(x, y, type);
            return;
        }
        // Only presses above the bottom 1 percent are kept, for example below y = 316 on a
        // 320-pixel screen. Only the last press before the next update is used.
        if (type == 0 && y < Device.getHeight() * 99 / 100) {
            touchPending = true;
            touchX = x;
            touchY = y;
        }
    }

    /**
     * Returns -1 to stay on the map, -2 to enter the selected district and 7 when command 13 is
     * received. Always returns -1 while an intro is running.
     */
    public final int update(int dt) {
        if (needsRefresh) {
            Device.clearSoftKeys();
            // The enter soft key is offered only when the selected node's state is not negative.
            // Command 13 is always offered.
            if (GameScreen.nodeStates[selectedIndex] >= 0) {
                Device.setSoftKey(0, 0);
            }
            Device.setSoftKey(13, 0);
            needsRefresh = false;
        }
        if (upArrowTimer > 0) upArrowTimer = Math.max(0, upArrowTimer - dt);
        if (downArrowTimer > 0) downArrowTimer = Math.max(0, downArrowTimer - dt);

        // Intro branch: dialog input is delivered first, then the dialog timing, then select or
        // skip, and the map logic below is skipped for this frame.
        if (intro != null) {
            if (intro.softKeysPending) {
                Device.clearSoftKeys();
                Device.setSoftKey(15, 0);
                if (intro.script != GameData.endingScript) {
                    Device.setSoftKey(14, 0);
                }
                intro.softKeysPending = false;
            }
            if (intro.dialog.isActive()) {
                intro.dialog.keyPressed(intro.pendingKey, intro.heldKeys);
                intro.reset();
            }
            int result;
            // -2 once the intro has run out of script
            step: {
                // A dialog update result of 2 moves the intro on. If advance returns false, the
                // script has ended.
                if (intro.dialog != null && intro.dialog.update(dt) == 2) {
                    intro.softKeysPending = true;
                    if (!intro.advance()) {
                        intro.finish();
                        result = -2;
                        break step;
                    }
                }
                // Select means key mask 16 held, a tap, or command 15; all advance the script.
                // Command 14 skips the whole intro. Both set introSkipped.
                boolean select = (intro.heldKeys & 0x10) != 0 || intro.tapped;
                if (intro.pendingKey != -1 || select) {
                    if (intro.pendingKey != 15 && !select) {
                        if (intro.pendingKey == 14) {
                            GameScreen.introSkipped = true;
                            intro.finish();
                            result = -2;
                            break step;
                        }
                    } else {
                        GameScreen.introSkipped = true;
                        if (!intro.advance()) {
                            intro.finish();
                            result = -2;
                            break step;
                        }
                    }
                    intro.softKeysPending = true;
                }
                // Input is cleared every frame whether or not it was used, so a held select
                // advances only once per press.
                intro.reset();
                intro.tapped = false;
                if (intro.player != null) {
                    intro.player.advance(dt);
                }
                intro.menu.update(dt);
                result = -1;
            }
            // When the intro ends, the map takes control again and plays event 0 once if node 0
            // has state 0.
            if (result == -2) {
                intro = null;
                needsRefresh = true;
                if (GameScreen.nodeStates[0] == 0) {
                    if (runEvents(0)) selectedIndex = 0;
                }
            }
            return -1;
        }

        if (dialog.isActive()) {
            dialog.keyPressed(pendingKey, heldKeys);
            clearKeys();
        }

        // Tap handling: the up and down arrow hit boxes are tested first, then the district
        // polygons.
        if (touchPending && isNodeUnlocked(selectedIndex)) {
            needsRefresh = true;
            int drawX = -(cameraX >> 7);
            int drawY = -(cameraY >> 7);
            int arrowW = arrowSprites[2].getAnchorW();
            int arrowH = arrowSprites[2].getAnchorH();
            // The arrow box is centred horizontally, and its vertical anchor follows the selected
            // node's y in screen space. The up box is shifted up by a fifth of the screen height
            // and the down box down by the same amount, matching where render draws the arrows.
            int arrowAx = (Device.getWidth() >> 1) - (arrowW >> 1);
            int arrowAy = drawY + mapSprite.getBounds(selectedIndex).y - arrowSprites[2].getAnchorY();

            if (selectedIndex > 0 && MathUtil.isInRect(touchX, touchY, arrowAx, arrowAy - (Device.getHeight() / 5), arrowW, arrowH)
                    && isNodeUnlocked(selectedIndex - 1)) {
                selectedIndex--;
            } else if (selectedIndex < 4 && MathUtil.isInRect(touchX, touchY, arrowAx, arrowAy + (Device.getHeight() / 5), arrowW, arrowH)
                    && isNodeUnlocked(selectedIndex + 1)) {
                selectedIndex++;
            } else {
                // Converts the tap to map coordinates scaled by 128. With drawX = -20 a tap at x =
                // 100 gives 120 << 7 = 15360.
                int tx = (touchX - drawX) << 7;
                int ty = (touchY - drawY) << 7;
                for (int i = 0; i < 5; i++) {
                    if (MathUtil.isInPolygon(tx, ty, nodeRegions[i]) && isNodeUnlocked(i)) {
                        // A first tap on a district selects it; a second tap on the already
                        // selected district sets atNode, which enters it below.
                        if (selectedIndex != i) {
                            selectedIndex = i;
                        } else {
                            atNode = true;
                        }
                        break;
                    }
                }
            }
        }
        touchPending = false;

        // Soft key commands
        if (pendingKey != -1) {
            // Commands are handled before and instead of direction keys; commands other than 13
            // and 0 are ignored and stay pending.
            if (pendingKey == 13) {
                clearKeys();
                Device.clearSoftKeys();
                return 7;
            }
            if (pendingKey == 0) {
                clearKeys();
                // Entering needs a node state of at least 0; otherwise the command is consumed and
                // the screen stays.
                if (GameScreen.nodeStates[selectedIndex] >= 0) {
                    GameBoard.selectedUnit = 0;
                    Device.clearSoftKeys();
                    if (!GameScreen.unlockedFlags[0]) GameScreen.unlockedFlags[0] = true;
                    GameScreen.refreshRequested = true;
                    return -2;
                }
                return -1;
            }
        } else {
            // Directional / select input
            if ((heldKeys & 0x10) != 0 || atNode || (pressedKeys & 0x10) != 0) {
                // Select by key or by a second tap enters the district under the same state check
                // as command 0.
                clearKeys();
                touchPending = atNode = false;
                if (GameScreen.nodeStates[selectedIndex] >= 0) {
                    if (!GameScreen.unlockedFlags[0]) {
                        GameScreen.unlockedFlags[0] = true;
                    }
                    GameScreen.refreshRequested = true;
                    return -2;
                }
                return -1;
            }
            // Up and down move one step only if the neighbour is unlocked; the arrow timer still
            // starts when the move is blocked.
            if ((heldKeys & 0x4) != 0 || (pressedKeys & 0x4) != 0) {
                if (selectedIndex > 0 && isNodeUnlocked(selectedIndex - 1)) selectedIndex--;
                clearKeys();
                needsRefresh = true;
                upArrowTimer = 300;
            } else if ((heldKeys & 0x8) != 0 || (pressedKeys & 0x8) != 0) {
                if (selectedIndex < 4 && isNodeUnlocked(selectedIndex + 1)) selectedIndex++;
                clearKeys();
                needsRefresh = true;
                downArrowTimer = 300;
            } else if ((heldKeys & 0x2) != 0 || (pressedKeys & 0x2) != 0) {
                clearKeys();
            } else if ((heldKeys & 0x1) != 0 || (pressedKeys & 0x1) != 0) {
                clearKeys();
            }
        }

        // Smooth camera to selected
        if (lastSelected != selectedIndex) {
            // Runs every frame until the camera settles, so the labels are rebuilt during the
            // whole scroll.
            updateLabels(true);
            // Target x puts the node's left edge at the screen centre. The clamps keep the map's
            // left edge from moving right of x = 0 and its right edge from moving left of the
            // screen's right side.
            int targetX = nodeCoords[selectedIndex << 2] - (Device.getWidth() >> 1);
            if (-targetX - mapSprite.getAnchorX() > 0) {
                targetX = -mapSprite.getAnchorX();
            } else if (-targetX + (mapSprite.getAnchorW() - mapSprite.getAnchorX()) < Device.getWidth()) {
                targetX = -(Device.getWidth() - (mapSprite.getAnchorW() - mapSprite.getAnchorX()));
            }
            // Moves 50 scaled units per dt toward the target and snaps when it would pass it; dt =
            // 20 gives 1000 units, about 7.8 pixels.
            targetX <<= 7;
            if (targetX < cameraX) {
                cameraX -= dt * 50;
                if (targetX >= cameraX) cameraX = targetX;
            } else if (targetX > cameraX) {
                cameraX += dt * 50;
                if (targetX <= cameraX) cameraX = targetX;
            }

            int targetY = nodeCoords[(selectedIndex << 2) + 1] - (Device.getHeight() >> 1);
            if (-targetY - mapSprite.getAnchorY() > 0) {
                targetY = -mapSprite.getAnchorY();
            } else if (-targetY + (mapSprite.getAnchorH() - mapSprite.getAnchorY()) < Device.getHeight()) {
                targetY = -(Device.getHeight() - (mapSprite.getAnchorH() - mapSprite.getAnchorY()));
            }
            targetY <<= 7;
            if (targetY < cameraY) {
                cameraY -= dt * 50;
                if (targetY >= cameraY) cameraY = targetY;
            } else if (targetY > cameraY) {
                cameraY += dt * 50;
                if (targetY <= cameraY) cameraY = targetY;
            }

            // lastSelected changes only after both axes arrive, so the name and arrows update only
            // when the scroll is done.
            if (targetX == cameraX && targetY == cameraY) {
                lastSelected = selectedIndex;
                districtName = Device.getText(districtNameIds[selectedIndex]);
            }
        }

        // Only the selected node's highlight and the marker sprite are animated; the other node
        // sprites are not advanced.
        if (selectedIndex >= 0 && selectedIndex < 5 && isNodeUnlocked(selectedIndex)) {
            nodeSprites[0 + selectedIndex].advance(dt);
        }
        nodeSprites[10].advance(dt);
        updateLabels(false);
        if (dialog != null) {
            if (dialog.update(dt) == 2) needsRefresh = true;
        }
        // The banner timer runs only while the dialog is idle, so story text and banner lines do
        // not count down at the same time.
        if (statusBar != null && dialog != null && dialog.isIdle()) {
            statusBar.update(dt);
        }
        return -1;
    }

    /**
     * Script 1 is the opening and script 2 the closing sequence. If start fails, intro stays null
     * and the map keeps running.
     */
    private void startIntro(boolean opening) {
        if (opening) {
            intro = new IntroScreen(dialog);
            if (!intro.start((byte) 1)) intro = null;
        } else if (!opening) {
            intro = new IntroScreen(dialog);
            if (!intro.start((byte) 2)) intro = null;
        }
    }

    private boolean runEvents(int idx) {
        return runEvents(idx, statusBar, dialog, 0);
    }

    // Story event idx, once per save: status lines (type 2) on the banner, the others in the dialog box.
    static boolean runEvents(int idx, MessageBanner statusBar, DialogBox dialog, int holdMs) {
        // Each storyEvents row holds pairs (type, text id). The flag is set after all pairs are
        // queued, so a repeat call returns false and shows nothing.
        if (!GameScreen.unlockedFlags[idx]) {
            for (int i = 0; i < GameData.storyEvents[idx].length; i += 2) {
                if (GameData.storyEvents[idx][i] == 2) {
                    statusBar.show(GameData.storyEvents[idx][i + 1], holdMs);
                } else {
                    dialog.addText(Device.getText(GameData.storyEvents[idx][i + 1]), GameData.storyEvents[idx][i]);
                }
            }
            GameScreen.unlockedFlags[idx] = true;
            return true;
        }
        return false;
    }

    public static void setPendingGain(int gain) { pendingGain = gain; }

    private void updateLabels(boolean forceRefresh) {
        // No label or badge for a node with a negative state unless a gain is pending.
        if (GameScreen.nodeStates[selectedIndex] < 0 && pendingGain == 0) {
            countLabel = null;
            badgeSprite = null;
            return;
        }
        // Without a pending gain and without forceRefresh, the previous label is kept.
        if (pendingGain > 0 || forceRefresh) {
            // Shows the count before the gain, floored at 0. State 3 with a gain of 5 shows 0, and
            // the gain is then cleared so the next refresh shows the full count.
            int diff = GameScreen.nodeStates[selectedIndex] - pendingGain;
            pendingGain = 0;
            if (diff < 0) diff = 0;
            countLabel = Device.format(Device.getText(104),
                    new String[] { "" + diff });
            // A badge appears only when the node's count has reached the length of its link list
            // and the matching entry five places later is positive. Values 1 to 3 pick iconSprites
            // 10 to 12.
            if (GameScreen.nodeLinks[selectedIndex] != null
                    && GameScreen.nodeCounts[selectedIndex] >= GameScreen.nodeLinks[selectedIndex].length
                    && GameScreen.nodeStates[selectedIndex + 5] > 0) {
                badgeSprite = iconSprites[10 + GameScreen.nodeStates[selectedIndex + 5] - 1];
                badgeSprite.setFrameIndex(1);
                // Seeks to the end so the badge is shown in its final state, not animating in.
                badgeSprite.seek(badgeSprite.getTotalTime());
            } else {
                badgeSprite = null;
            }
        }
    }

    /**
     * Clears only the one-frame inputs; digitKeys and touch state are left alone.
     */
    private void clearKeys() { pendingKey = -1; heldKeys = pressedKeys = releasedKeys = 0; }

    /**
     * Draws, back to front, the map, the node overlays, the header, the count bar, the arrows, the
     * banner and the dialog.
     */
    public final void render(Graphics g) {
        if (intro != null) {
            if (intro.player != null) {
                intro.player.draw(g, Device.getWidth() >> 1, Device.getHeight() >> 1);
                intro.dialog.paint(g);
                if (!intro.dialog.isActive()) {
                    intro.menu.paintDefault(g);
                }
            }
            return;
        }
        // Same conversion as update: camera units are pixels times 128, and the map moves opposite
        // to the camera.
        int mapX = -(cameraX >> 7);
        int mapY = -(cameraY >> 7);

        mapSprite.draw(g, mapX, mapY);

        // Every node with a state of at least 0 gets its cleared overlay from sprites 5 to 9; the
        // selected one also gets its highlight from sprites 0 to 4.
        for (byte i = 0; i < 5; i++) {
            if (GameScreen.nodeStates[i] >= 0 && isNodeUnlocked(i)) {
                nodeSprites[i + 5].draw(g, mapX, mapY);
            }
        }

        if (GameScreen.nodeStates[selectedIndex] >= 0 && isNodeUnlocked(selectedIndex)) {
            nodeSprites[0 + selectedIndex].draw(g, mapX, mapY);
        }
        // A node in state -1 gets the marker sprite at its map position instead.
        if (GameScreen.nodeStates[selectedIndex] == -1) {
            nodeSprites[10].draw(g, mapX + mapSprite.getBounds(selectedIndex).x, mapY + mapSprite.getBounds(selectedIndex).y);
        }

        // Header banner - tiled
        int headerY = Device.getHeight() >> 7;
        // The header is sized to the district name. The middle tile repeats across that width
        // under a clip so the last tile does not overhang, and the caps are drawn just outside
        // both ends.
        int headerW = SharedUi.font.measureWidth(districtName);
        int headerX = (Device.getWidth() >> 1) - (headerW >> 1);
        g.setClip(headerX, 0, headerW, Device.getHeight() >> 2);
        for (int x = 0; x < headerW; x += headerSprites[0].getAnchorW()) {
            headerSprites[0].renderFrame(headerX + x, headerY);
        }
        g.setClip(0, 0, Device.getWidth(), Device.getHeight());
        headerSprites[1].renderFrame(headerX, headerY);
        headerSprites[2].renderFrame(headerX + headerW, headerY);

        int textY = headerY + (headerSprites[0].getAnchorH() >> 2);
        // Anchor 17 is horizontal centre plus top in the MIDP Graphics constants.
        SharedUi.font.drawText(g, districtName, Device.getWidth() >> 1, textY, 17);

        // Count label bar - tiled
        int barY = headerY + (headerSprites[0].getAnchorH() + (headerSprites[0].getAnchorH() >> 2));
        // The bar frame is built from tiles: top edge, bottom edge, left and right edges, then
        // four corners. The top edge stops short by the top-right corner's anchor x so the corner
        // fits.
        if (countLabel != null) {
            int barH = GameScreen.font.getHeight() >> 1;
            int barW = barWidth;
            int barX = (Device.getWidth() >> 1) - (barWidth >> 1);
            g.setClip(barX, 0, barW - iconSprites[9].getAnchorX(), Device.getHeight());
            for (int x = 0; x < barW - iconSprites[9].getAnchorX(); x += iconSprites[7].getAnchorW()) {
                iconSprites[7].renderFrame(barX + x, barY);
            }
            g.setClip(barX, 0, barW, Device.getHeight());
            for (int x = 0; x < barW; x += iconSprites[2].getAnchorW()) {
                iconSprites[2].renderFrame(barX + x, barY + barH);
            }
            g.setClip(0, barY, Device.getWidth(), barH);
            for (int y = 0; y < barH; y += iconSprites[5].getAnchorH()) {
                iconSprites[5].renderFrame(barX, barY + y);
                iconSprites[6].renderFrame(barX + barW, barY + y);
            }
            g.setClip(0, 0, Device.getWidth(), Device.getHeight());

            iconSprites[8].renderFrame(barX, barY);
            iconSprites[9].renderFrame(barX + barW, barY);
            iconSprites[3].renderFrame(barX, barY + barH);
            iconSprites[4].renderFrame(barX + barW, barY + barH);

            // Fills the bar area plus one pixel on every side with white before the text is drawn.
            g.setColor(0xFFFFFF);
            g.fillRect(barX - 1, barY - 1, barW + 2, barH + 2);

            // Anchor 20 is left plus top; the badge, if any, sits at the right end, one bar height
            // in from the edge.
            GameScreen.font.drawText(g, countLabel, barX, barY - (barH >> 1) - 1, 20);
            if (badgeSprite != null) {
                badgeSprite.renderFrame(barX + barW - barH, barY + (barH >> 1));
            }
        }

        // Navigation arrows positioned at the selected node's position
        int screenH = Device.getHeight();
        int screenW = Device.getWidth();
        int ctrY = -(cameraY >> 7);
        // Arrows appear only when the camera has settled on the selection and the neighbour in
        // that direction is unlocked. The pressed sprite shows while its timer runs.
        if (isNodeUnlocked(selectedIndex) && lastSelected == selectedIndex) {
            if (selectedIndex > 0 && isNodeUnlocked(selectedIndex - 1)) {
                int arrowCtrY = ctrY + mapSprite.getBounds(selectedIndex).y - (screenH / 5);
                if (upArrowTimer == 0) {
                    arrowSprites[0].draw(g, screenW >> 1, arrowCtrY);
                } else {
                    arrowSprites[1].draw(g, screenW >> 1, arrowCtrY);
                }
            }
            if (selectedIndex < 4 && isNodeUnlocked(selectedIndex + 1)) {
                int arrowCtrY = ctrY + mapSprite.getBounds(selectedIndex).y + (screenH / 5);
                if (downArrowTimer == 0) {
                    arrowSprites[2].draw(g, screenW >> 1, arrowCtrY);
                } else {
                    arrowSprites[3].draw(g, screenW >> 1, arrowCtrY);
                }
            }
        }

        // Banner and dialog are drawn last so they cover the map and labels.
        statusBar.draw(g);
        dialog.paint(g);
    }
}
