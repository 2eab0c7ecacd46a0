/*
 * Drives navigation between numbered cells read from one data blob. Cells below menuCount are list
 * menus, the next screenCount cells are screens with command lists, and the rest are branches that
 * choose one of two commands by a controller condition. applyCommand turns a command into
 * targetCell and keeps a back history. beginMove resolves branches, sizes the load work and starts
 * runStateMachine, which steps through unload, timed transition, loading and entry phases.
 * GameScreen decides kinds, costs and conditions and receives the menu and cell callbacks.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuFlow {
    GameScreen controller;
    /**
     * Raw blob; cellOffsets point into it for each screen's and branch's command bytes.
     */
    byte[] data;
    /**
     * Target cell for each command index; -1 means the command moves nowhere.
     */
    private short[] commandTargets;
    short[] cellOffsets;
    /**
     * Resource kind per cell, or -1 for none; kinds index visited and decide what the unload phase
     * frees.
     */
    byte[] cellKinds;
    int currentCell;
    int targetCell;
    ListMenu currentMenu;
    private short[] currentScreenCommands;
    private short[] currentBranchCommands;
    ListMenu[] menus;
    short[][] softKeyCommands;
    private short[][] screenCommands;
    private short[][] branchCommands;
    private int menuCount;
    private int screenStart;
    private int screenCount;
    private int branchStart;
    private int branchCount;
    private boolean moveCommanded;
    /**
     * Set per entered menu or screen by GameScreen.tracksHistory and cleared for branches; a
     * forward command pushes the current cell only while it is set.
     */
    private boolean tracksHistory;
    private short[] history;
    private int historySize;
    int totalSteps;
    int stepsDone;
    int extraCost;
    int baseCost;
    private int imageShare;
    boolean loadingImages;
    short[] menusToBuild;
    /**
     * Selection saved when a menu is left by command and restored on entry unless the move was a
     * forward command.
     */
    byte[] selectedItems;
    /**
     * Indexed by kind; true for kinds entered and not yet unloaded.
     */
    private boolean[] visited;
    boolean waitStarted;
    long waitStartTime;
    /**
     * Shared by loadImages and keyed by Integer resource id; cleared on unload after reload and on
     * every entry.
     */
    static Hashtable imageCache;
    int transitionFlags;
    int elapsed;
    int duration;
    /**
     * Move phase from 0 to 5: 0 is idle, 3 waits while loading, and 1, 2, 4 and 5 can each hold
     * for a duration of 400; setState resets elapsed.
     */
    int state;
    int fromCell;
    int toCell;
    /**
     * Set by reload so the next unload releases every menu and beginMove rebuilds all menus of the
     * target kind.
     */
    private boolean dirty;

    /**
     * Both cells start at -1, then load sets targetCell to the blob's initial cell, so the first
     * beginMove enters it from no cell.
     */
    public MenuFlow(int id, GameScreen screen) {
        currentCell = -1;
        targetCell = -1;
        load(id, screen);
    }

    /**
     * True in phases 1 to 4; phase 5 counts as done although the machine has not yet returned to
     * 0.
     */
    final boolean isMoving() {
        if (state != 0 && state != 5) {
            return true;
        }
        return false;
    }

    /**
     * When idle this only marks dirty; during a move it restarts at phase 1, keeping targetCell or
     * retargeting the current cell.
     */
    final void reload() {
        dirty = true;
        if (targetCell == -1) {
            targetCell = currentCell;
        }
        if (state != 0) {
            state = 1;
            beginMove();
        }
    }

    final boolean isPlaying() {
        if (state >= 2 && state <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Layout: command count in byte 0, byte 1 unread, a big-endian short target per command, then
     * byte counts of kinds, menus, screens and branches, a kind byte and a big-endian offset short
     * per cell, and the initial target cell.
     */
    private void load(int id, GameScreen screen) {
        this.controller = screen;
        this.data = Device.loadData(id);
        int commandCount = data[0] & 0xff;
        int pos = 2;
        commandTargets = new short[commandCount];
        for (int k = 0; k < commandCount; k++) {
            commandTargets[k] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
        }
        visited = new boolean[data[pos++] & 0xff];
        menuCount = data[pos++] & 0xff;
        screenStart = menuCount;
        screenCount = data[pos++] & 0xff;
        branchStart = screenStart + screenCount;
        int branchTotal = data[pos++] & 0xff;
        int cellCount = menuCount + screenCount + branchTotal;
        cellKinds = new byte[cellCount];
        for (int k = 0; k < cellCount; k++) {
            cellKinds[k] = data[pos++];
        }
        cellOffsets = new short[cellCount];
        for (int k = 0; k < cellCount; k++) {
            cellOffsets[k] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
        }
        targetCell = data[pos] & 0xff;
        menus = new ListMenu[menuCount];
        softKeyCommands = new short[menuCount][];
        screenCommands = new short[screenCount][];
        branchCommands = new short[branchTotal][];
        selectedItems = new byte[menuCount];
        int index = menuCount;
        int loaded = 0;
        // Screen command lists are read eagerly here; entry reloads any that are null.
        while (loaded < screenCount) {
            loadScreenCommands(index);
            loaded++;
            index++;
        }
        int built = 0;
        // Each branch holds two command bytes at its offset, the first used when the condition
        // holds. After the screen loop index equals branchStart, so the offset read is
        // cellOffsets[index].
        while (built < branchTotal) {
            int offset = cellOffsets[menuCount + screenCount + (index - branchStart)];
            short[] commands;
            (commands = new short[2])[0] = toUnsigned(data[offset++]);
            commands[1] = toUnsigned(data[offset]);
            branchCommands[index - branchStart] = commands;
            built++;
            index++;
        }
        branchCount = branchTotal;
        history = new short[menuCount + branchTotal + screenCount];
        historySize = 0;
        tracksHistory = false;
    }

    private void setState(int state) {
        elapsed = 0;
        this.state = state;
    }

    private boolean hasMoves() {
        if (totalSteps > 0) {
            return true;
        }
        return false;
    }

    // Advances through the move states until one needs to wait, then stores it.
    final void runStateMachine() {
        // Each pass does the work of phase st, steps to st+1 and decides whether that phase must
        // wait. Example: a first entry with totalSteps 3 passes 1 and 2 without waiting and stops
        // in 3.
        int st = this.state;
        boolean stop;
        do {
            switch (st) {
                case 1:
                    // Unloading only applies when a cell is being left; a first entry skips it.
                    if (this.currentCell != -1) {
                        if (dirty) {
                            dirty = false;
                            int cell = menuCount;
                            while (--cell >= 0) {
                                releaseMenu(cell);
                            }
                            imageCache = null;
                            currentMenu = null;
                        }
                        byte targetKind = cellKinds[targetCell];
                        byte currentKind;
                        if ((currentKind = currentCell != -1 ? cellKinds[currentCell] : -1) != -1) {
                            // Moving to an unrelated kind unloads every other visited kind and
                            // releases its menus, leaving only the target kind loaded.
                            if (currentKind != targetKind && !GameScreen.sharesKind(currentKind, targetKind)) {
                                int kind = visited.length;
                                while (--kind >= 0) {
                                    if (visited[kind] && kind != targetKind) {
                                        controller.unloadKind(kind);
                                        int cell = cellKinds.length;
                                        while (--cell >= 0) {
                                            if (cellKinds[cell] == kind && isMenu(cell)) {
                                                releaseMenu(cell);
                                            }
                                        }
                                        visited[kind] = false;
                                    }
                                }
                            }
                        } else if (isMenu(currentCell)) {
                            releaseMenu(currentCell);
                        }
                        currentMenu = null;
                        currentScreenCommands = null;
                        currentBranchCommands = null;
                        Device.collectGarbage();
                    }
                    break;
                case 4:
                    {
                        byte targetKind;
                        if ((targetKind = cellKinds[targetCell]) != -1) {
                            visited[targetKind] = true;
                        }
                        imageCache = null;
                        controller.setLoading(false);
                        int previous = currentCell;
                        currentCell = targetCell;
                        targetCell = -1;
                        // Entering a cell already on the back stack cuts the stack at its last
                        // occurrence: with [2,7,9] and cell 7 entered, historySize becomes 1.
                        int idx = historySize;
                        while (--idx >= 0) {
                            if (history[idx] == currentCell) {
                                historySize = idx;
                                break;
                            }
                        }
                        int cell = currentCell;
                        if (isMenu(cell)) {
                            currentMenu = menus[cell];
                            if (moveCommanded) {
                                currentMenu.selectItem(0);
                            } else {
                                currentMenu.selectItem(selectedItems[currentCell] & 0xff);
                            }
                            // GameScreen sees event 2 before the menu is reset and event 3 after
                            // it.
                            controller.onMenuEvent(cell, currentMenu, 2);
                            currentMenu.reset();
                            controller.onMenuEvent(cell, currentMenu, 3);
                            tracksHistory = GameScreen.tracksHistory(cell);
                        } else {
                            if ((cell >= screenStart && cell < screenStart + screenCount ? 1 : 0) != 0) {
                                if (screenCommands[cell - screenStart] == null) {
                                    loadScreenCommands(cell);
                                }
                                currentScreenCommands = screenCommands[cell - screenStart];
                                tracksHistory = GameScreen.tracksHistory(cell);
                            } else {
                                selectBranch(cell);
                            }
                        }
                        controller.onCellChanged(previous, currentCell, currentMenu);
                        break;
                    }
                case 5:
                    setState(0);
                    GameMidlet.getInstance().markSkipUpdate();
                    return;
            }
            st++;
            // Phase 3 waits only when there is load work, so a move with totalSteps 0 runs
            // straight on to entry.
            if (st == 3) {
                stop = hasMoves();
            } else {
                skip: {
                    // With no cell change and no load work, no phase except 3 can wait.
                    if (fromCell != toCell || hasMoves()) {
                        transition: {
                            switch (st) {
                                // Phase 1 waits with flags 0, or 2 with load work, only when a
                                // cell is being left.
                                case 1:
                                    if (fromCell != -1) {
                                        transitionFlags = 0;
                                        break transition;
                                    }
                                    break skip;
                                // Phase 2 waits with flags 3 only when leaving a cell with load
                                // work; otherwise the loop runs on.
                                case 2:
                                    if (fromCell != -1 && hasMoves()) {
                                        transitionFlags = 3;
                                        break;
                                    }
                                    stop = false;
                                    continue;
                                // Phase 4 waits with flags 2 only when the stored state is 3, that
                                // is, right after loading.
                                case 4:
                                    break;
                                case 5:
                                    break transition;
                                default:
                                    break skip;
                            }
                            if (st == 4) {
                                if (this.state != 3) {
                                    break skip;
                                }
                                transitionFlags = 2;
                            }
                            duration = 400;
                            stop = duration > 0;
                            continue;
                        }
                        if (st == 5) {
                            transitionFlags = 1;
                        }
                        if (hasMoves()) {
                            transitionFlags |= 2;
                        }
                        duration = 400;
                        stop = duration > 0;
                        continue;
                    }
                }
                stop = false;
            }
        } while (!stop);
        // Entering phase 3 shows loading and zeroes the counters that getProgress reads.
        switch (st) {
            case 3:
                controller.setLoading(true);
                waitStarted = false;
                stepsDone = 0;
                loadingImages = false;
                Device.collectGarbage();
                break;
        }
        setState(st);
    }

    final void beginMove() {
        // fromCell keeps the cell being left while branch resolution temporarily moves
        // currentCell.
        fromCell = currentCell;
        // Follow branching cells until the target is a cell that can be entered.
        while (true) {
            int end = screenStart + screenCount;
            if ((this.targetCell >= end && this.targetCell < end + branchCount ? 1 : 0) == 0) {
                break;
            }
            // currentCell points at the branch so applyCommand records against it; selectBranch
            // has cleared tracksHistory, so nothing is pushed.
            currentCell = this.targetCell;
            selectBranch(this.targetCell);
            if (controller.testCondition(this.targetCell)) {
                applyCommand(currentBranchCommands[0]);
            } else {
                applyCommand(currentBranchCommands[1]);
            }
        }
        currentCell = fromCell;
        toCell = this.targetCell;
        extraCost = 0;
        byte targetKind = cellKinds[targetCell];
        byte currentKind = -1;
        // After reload the current kind counts as -1, so the target kind's cost and menus are
        // charged again.
        if (!dirty && currentCell != -1) {
            currentKind = cellKinds[currentCell];
        }
        // Example: current kind 1 and an unshared target kind 2 add GameScreen's load cost for
        // kind 2, plus one step per kind-2 menu that is unbuilt, or any after reload, and needs
        // sprites.
        if (!(targetKind == -1 || targetKind == currentKind)) {
            if (!GameScreen.sharesKind(targetKind, currentKind)) {
                extraCost = controller.kindLoadCost(targetKind);
            }
            Vector vector = new Vector();
            for (int i = 0; i < cellKinds.length; i++) {
                if (cellKinds[i] == targetKind && isMenu(i) && (menus[i] == null || dirty) && GameScreen.needsSprite(i)) {
                    vector.addElement(new Short((short) i));
                }
            }
            int size = vector.size();
            menusToBuild = new short[size];
            for (int i = 0; i < size; i++) {
                menusToBuild[i] = ((Short) vector.elementAt(i)).shortValue();
            }
        } else {
            int target = targetCell;
            if (isMenu(target) && menus[target] == null) {
                menusToBuild = new short[]{(short) target};
            } else {
                menusToBuild = new short[0];
            }
        }
        baseCost = GameScreen.cellLoadCost(targetCell);
        // Example: extraCost 4, baseCost 2 and three menus to build give totalSteps 9.
        totalSteps = extraCost + baseCost + menusToBuild.length;
        imageShare = 75;
        runStateMachine();
    }

    private boolean isMenu(int cell) {
        if (cell < menuCount) {
            return true;
        }
        return false;
    }

    private void selectBranch(int cell) {
        // Branch cells never record history.
        currentBranchCommands = branchCommands[cell - branchStart];
        tracksHistory = false;
    }

    /**
     * Reads count entries, each a big-endian int id and a type byte, from pos and returns the
     * position after them. If any type is 2 or 3, every id loads as an animation into one player
     * in players[0]. Otherwise images[0] gets one Image per entry: type 0 from Device, type 1 from
     * ImageCache, and other types stay null. When every id is -1 both outputs stay null.
     * imageCache must hold a table whenever an id is present.
     */
    static int loadImages(byte[] data, int pos, int count, Image[][] images, AnimationPlayer[] players) {
        images[0] = null;
        players[0] = null;
        int[] ids = new int[count];
        byte[] types = new byte[count];
        int anyAnimated = 0;
        int anyPresent = 0;
        for (int k = 0; k < count; k++) {
            ids[k] = readInt(data, pos);
            pos += 4;
            // Stays 0 only while every id read so far is -1.
            anyPresent = anyPresent == 0 && ids[k] == -1 ? 0 : 1;
            types[k] = data[pos++];
            anyAnimated = anyAnimated == 0 && types[k] != 2 && types[k] != 3 ? 0 : 1;
        }
        if (anyPresent != 0) {
            if (anyAnimated != 0) {
                SpriteData[] frames = new SpriteData[count];
                for (int k = 0; k < count; k++) {
                    int id = ids[k];
                    Integer key;
                    SpriteData sprite;
                    if ((sprite = (SpriteData) imageCache.get(key = new Integer(id))) == null) {
                        sprite = ImageCache.loadAnimation(id);
                        imageCache.put(key, sprite);
                    }
                    frames[k] = sprite;
                }
                players[0] = new AnimationPlayer(frames, true);
            } else {
                images[0] = new Image[count];
                for (int k = 0; k < count; k++) {
                    int id = ids[k];
                    Integer key;
                    Image image;
                    if ((image = (Image) imageCache.get(key = new Integer(id))) == null) {
                        switch (types[k]) {
                            case 0:
                                image = Device.loadImage(id);
                                break;
                            case 1:
                                image = ImageCache.loadImage(id);
                                break;
                        }
                        // Failed loads are not cached, so a later call tries them again.
                        if (image != null) {
                            imageCache.put(key, image);
                        }
                    }
                    images[0][k] = image;
                }
            }
        }
        return pos;
    }

    private void loadScreenCommands(int cell) {
        // A length byte is followed by that many command bytes, each 255 becoming -1.
        int offset = cellOffsets[menuCount + (cell - screenStart)];
        int length;
        short[] commands = new short[length = data[offset++] & 0xff];
        for (int k = 0; k < length; k++) {
            commands[k] = toUnsigned(data[offset++]);
        }
        screenCommands[cell - screenStart] = commands;
    }

    // Unsigned byte value, with 255 standing for -1.
    static short toUnsigned(byte value) {
        short s;
        if ((s = (short) (value & 0xff)) == 255) {
            return -1;
        }
        return s;
    }

    // Big-endian 32-bit int.
    public static int readInt(byte[] data, int pos) {
        return data[pos++] << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos] & 0xff;
    }

    // -1: nothing, -2: apply the screen's first command, -3: go back in history, >= 0: command index.
    final void applyCommand(int command) {
        short previous = -1;
        // previous is the top of the back stack, or -1 when it is empty.
        if (historySize > 0) {
            previous = history[historySize - 1];
        }
        if (command != -1) {
            if (command == -2) {
                if (currentScreenCommands != null && currentScreenCommands.length > 0) {
                    // -2 reruns the screen's first command; with no screen commands it does
                    // nothing.
                    applyCommand(currentScreenCommands[0]);
                    return;
                }
            } else {
                if (command == -3) {
                    moveCommanded = false;
                    targetCell = previous;
                    historySize--;
                } else {
                    if (command >= 0) {
                        short target;
                        // A command with target -1 still reaches handleCommand but leaves the
                        // target and history alone.
                        if ((target = commandTargets[command]) != -1) {
                            moveCommanded = true;
                            targetCell = target;
                            if (isMenu(currentCell)) {
                                selectedItems[currentCell] = (byte) currentMenu.selectedIndex;
                            }
                            // Going to the cell on top of the stack counts as a back move: with
                            // history [4] and target 4, the stack pops and the saved selection is
                            // restored on entry.
                            if (previous == target) {
                                moveCommanded = false;
                                historySize--;
                            } else if (tracksHistory) {
                                history[historySize++] = (short) currentCell;
                            }
                        }
                        // applyCommand only sets targetCell; the move itself starts in beginMove.
                        controller.handleCommand(command);
                        if (command == 37) {
                            reload();
                        }
                    }
                }
            }
        }
    }

    private void releaseMenu(int cell) {
        if (menus[cell] != null) {
            menus[cell].release();
            menus[cell] = null;
        }
    }

    /**
     * Returns -1 outside phases 2 to 4. In phase 3 the first 25 points cover non-image steps and
     * the last 75 image steps: totalSteps 10 and stepsDone 4 give 10, or 25 + 30 = 55 once
     * loadingImages is set; after waitStarted it is 100.
     */
    public final int getProgress() {
        int progress = -1;
        if (state == 2) {
            return 0;
        }
        if (state == 4) {
            return 100;
        }
        if (state == 3) {
            if (waitStarted) {
                return 100;
            }
            int span = 100 - imageShare;
            if (loadingImages) {
                progress = span + (stepsDone * imageShare / totalSteps);
            } else {
                progress = stepsDone * span / totalSteps;
            }
        }
        return progress;
    }
}
