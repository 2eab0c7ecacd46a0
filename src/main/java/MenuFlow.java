import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuFlow {
    GameScreen controller;
    byte[] data;
    private short[] cellTypes;
    short[] cellIndices;
    byte[] cellKinds;
    int currentCell;
    int targetCell;
    ListMenu currentSprite;
    private short[] leftTargets;
    private short[] rightTargets;
    ListMenu[] sprites;
    short[][] tileGrid;
    private short[][] lowTiles;
    private short[][] highTiles;
    private int fixedCount;
    private int lowStart;
    private int lowCount;
    private int highStart;
    private int highCount;
    private boolean moveCommanded;
    private boolean showTarget;
    private short[] history;
    private int historySize;
    int totalSteps;
    int stepsDone;
    int extraCost;
    int baseCost;
    private int stepDelay;
    boolean reversed;
    short[] moveTargets;
    byte[] spriteFrames;
    private boolean[] visited;
    boolean waitStarted;
    long waitStartTime;
    static Hashtable imageCache;
    int flagsA;
    int flagsB;
    int timer;
    int state;
    int prevCell;
    int lastCell;
    private boolean dirty;

    public MenuFlow(int id, GameScreen screen) {
        currentCell = -1;
        targetCell = -1;
        load(id, screen);
    }

    final boolean isMoving() {
        if (state != 0 && state != 5) {
            return true;
        }
        return false;
    }

    final void startMove() {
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

    private void load(int id, GameScreen screen) {
        this.controller = screen;
        byte[] bs = Device.readResource(id);
        this.data = bs;
        int actionCount = bs[0] & 0xff;
        int pos = 2;
        cellTypes = new short[actionCount];
        for (int k = 0; k < actionCount; k++) {
            cellTypes[k] = (short) ((bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff);
        }
        visited = new boolean[bs[pos++] & 0xff];
        fixedCount = bs[pos++] & 0xff;
        lowStart = fixedCount;
        lowCount = bs[pos++] & 0xff;
        highStart = lowStart + lowCount;
        int highTotal = bs[pos++] & 0xff;
        int cellCount = fixedCount + lowCount + highTotal;
        cellKinds = new byte[cellCount];
        for (int k = 0; k < cellCount; k++) {
            cellKinds[k] = bs[pos++];
        }
        cellIndices = new short[cellCount];
        for (int k = 0; k < cellCount; k++) {
            cellIndices[k] = (short) ((bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff);
        }
        targetCell = bs[pos] & 0xff;
        sprites = new ListMenu[fixedCount];
        tileGrid = new short[fixedCount][];
        lowTiles = new short[lowCount][];
        highTiles = new short[highTotal][];
        spriteFrames = new byte[fixedCount];
        int index = fixedCount;
        int loaded = 0;
        while (loaded < lowCount) {
            loadLowTile(index);
            loaded++;
            index++;
        }
        int built = 0;
        while (built < highTotal) {
            int cell = index;
            int offset = cellIndices[fixedCount + lowCount + (cell - highStart)];
            short[] tiles;
            (tiles = new short[2])[0] = toUnsigned(data[offset++]);
            tiles[1] = toUnsigned(data[offset]);
            highTiles[cell - highStart] = tiles;
            built++;
            index++;
        }
        highCount = highTotal;
        history = new short[fixedCount + highTotal + lowCount];
        historySize = 0;
        showTarget = false;
    }

    private void setState(int j) {
        flagsB = 0;
        this.state = j;
    }

    private boolean hasMoves() {
        if (totalSteps > 0) {
            return true;
        }
        return false;
    }

    // Advances through the move states until one needs to wait, then stores it.
    final void runStateMachine() {
        int st = this.state;
        boolean stop;
        do {
            switch (st) {
                case 1:
                    if (this.currentCell != -1) {
                        MenuFlow self = this;
                        if (self.dirty) {
                            self.dirty = false;
                            int cell = self.fixedCount;
                            while (--cell >= 0) {
                                self.releaseSprite(cell);
                            }
                            imageCache = null;
                            self.currentSprite = null;
                        }
                        byte targetKind = self.cellKinds[self.targetCell];
                        byte currentKind;
                        if ((currentKind = self.currentCell != -1 ? self.cellKinds[self.currentCell] : (byte) -1) != -1) {
                            if (currentKind != targetKind && !GameScreen.sharesKind(currentKind, targetKind)) {
                                int kind = self.visited.length;
                                while (--kind >= 0) {
                                    if (self.visited[kind] && kind != targetKind) {
                                        self.controller.unloadKind(kind);
                                        int cell = self.cellKinds.length;
                                        while (--cell >= 0) {
                                            if (self.cellKinds[cell] == kind && self.isFixed(cell)) {
                                                self.releaseSprite(cell);
                                            }
                                        }
                                        self.visited[kind] = false;
                                    }
                                }
                            }
                        } else if (self.isFixed(self.currentCell)) {
                            self.releaseSprite(self.currentCell);
                        }
                        MenuFlow self1 = self;
                        self.currentSprite = null;
                        self1.leftTargets = null;
                        self1.rightTargets = null;
                        Device.commit();
                    }
                    break;
                case 4:
                    {
                        MenuFlow self = this;
                        byte targetKind;
                        if ((targetKind = cellKinds[self.targetCell]) != -1) {
                            self.visited[targetKind] = true;
                        }
                        imageCache = null;
                        self.controller.setLoading(false);
                        int previous = self.currentCell;
                        self.currentCell = self.targetCell;
                        self.targetCell = -1;
                        int idx = self.historySize;
                        while (--idx >= 0) {
                            if (self.history[idx] == self.currentCell) {
                                self.historySize = idx;
                                break;
                            }
                        }
                        int cell = self.currentCell;
                        MenuFlow self1 = self;
                        if (self.isFixed(cell)) {
                            int i = cell;
                            MenuFlow self2 = self1;
                            self1.currentSprite = self1.sprites[i];
                            if (self2.moveCommanded) {
                                self2.currentSprite.selectItem(0);
                            } else {
                                self2.currentSprite.selectItem(self2.spriteFrames[self2.currentCell] & 0xff);
                            }
                            self2.controller.onSpriteEvent(i, self2.currentSprite, 2);
                            self2.currentSprite.reset();
                            self2.controller.onSpriteEvent(i, self2.currentSprite, 3);
                            self2.showTarget = GameScreen.tracksHistory(i);
                        } else {
                            int i = cell;
                            MenuFlow self2 = self1;
                            if ((i >= self2.lowStart && i < self2.lowStart + self2.lowCount ? 1 : 0) != 0) {
                                int lowCell = cell;
                                MenuFlow self3 = self1;
                                if (self1.lowTiles[lowCell - self3.lowStart] == null) {
                                    self3.loadLowTile(lowCell);
                                }
                                self3.leftTargets = self3.lowTiles[lowCell - self3.lowStart];
                                self3.showTarget = GameScreen.tracksHistory(lowCell);
                            } else {
                                self1.selectTile(cell);
                            }
                        }
                        self.controller.onCellChanged(previous, self.currentCell, self.currentSprite);
                        break;
                    }
                case 5:
                    setState(0);
                    GameMidlet.getInstance().initGame();
                    return;
            }
            st++;
            int k = this.prevCell;
            int l = this.lastCell;
            int i = k;
            int next = st;
            MenuFlow self = this;
            if (next == 3) {
                stop = self.hasMoves();
            } else {
                l4: {
                    if (i != l || self.hasMoves()) {
                        l5: {
                            switch (next) {
                                case 1:
                                    if (i != -1) {
                                        self.flagsA = 0;
                                        break l5;
                                    }
                                    break l4;
                                case 2:
                                    if (i != -1 && self.hasMoves()) {
                                        self.flagsA = 3;
                                        break;
                                    }
                                    stop = false;
                                    continue;
                                case 4:
                                    break;
                                case 5:
                                    break l5;
                                default:
                                    break l4;
                            }
                            if (next == 4) {
                                if (self.state != 3) {
                                    break l4;
                                }
                                self.flagsA = 2;
                            }
                            self.timer = 400;
                            stop = self.timer > 0;
                            continue;
                        }
                        if (next == 5) {
                            self.flagsA = 1;
                        }
                        if (self.hasMoves()) {
                            self.flagsA |= 2;
                        }
                        self.timer = 400;
                        stop = self.timer > 0;
                        continue;
                    }
                }
                stop = false;
            }
        } while (!stop);
        switch (st) {
            case 3:
                controller.setLoading(true);
                waitStarted = false;
                stepsDone = 0;
                reversed = false;
                Device.commit();
                break;
        }
        setState(st);
    }

    final void beginMove() {
        prevCell = currentCell;
        // Follow branching cells until the target is a cell that can be entered.
        while (true) {
            int tgt = this.targetCell;
            MenuFlow self = this;
            int end = lowStart + lowCount;
            if ((tgt >= end && tgt < end + self.highCount ? 1 : 0) == 0) {
                break;
            }
            currentCell = this.targetCell;
            selectTile(this.targetCell);
            int tile = this.targetCell;
            MenuFlow self1 = this;
            if (controller.testCondition(tile)) {
                self1.applyCommand(self1.rightTargets[0]);
            } else {
                self1.applyCommand(self1.rightTargets[1]);
            }
        }
        currentCell = prevCell;
        lastCell = this.targetCell;
        MenuFlow self = this;
        extraCost = 0;
        byte targetKind = cellKinds[self.targetCell];
        byte currentKind = -1;
        if (!self.dirty && self.currentCell != -1) {
            currentKind = cellKinds[self.currentCell];
        }
        if (!(targetKind == -1 || targetKind == currentKind)) {
            if (!GameScreen.sharesKind(targetKind, currentKind)) {
                extraCost = controller.kindLoadCost(targetKind);
            }
            Vector vector = new Vector();
            for (int i = 0; i < cellKinds.length; i++) {
                if (cellKinds[i] == targetKind && isFixed(i) && (sprites[i] == null || dirty) && GameScreen.needsSprite(i)) {
                    vector.addElement(new Short((short) i));
                }
            }
            int size = vector.size();
            moveTargets = new short[size];
            for (int i = 0; i < size; i++) {
                moveTargets[i] = ((Short) vector.elementAt(i)).shortValue();
            }
        } else {
            int target = targetCell;
            if (isFixed(target) && sprites[target] == null) {
                moveTargets = new short[]{(short) target};
            } else {
                moveTargets = new short[0];
            }
        }
        baseCost = GameScreen.cellLoadCost(targetCell);
        totalSteps = extraCost + baseCost + moveTargets.length;
        stepDelay = 75;
        runStateMachine();
    }

    private boolean isFixed(int i) {
        if (i < fixedCount) {
            return true;
        }
        return false;
    }

    private void selectTile(int i) {
        rightTargets = highTiles[i - highStart];
        showTarget = false;
    }

    static int loadImages(byte[] bs, int i, int count, Image[][] images, AnimationPlayer[] players) {
        images[0] = null;
        players[0] = null;
        int[] ids = new int[count];
        byte[] types = new byte[count];
        int allAnim = 0;
        int allEmpty = 0;
        for (int k = 0; k < count; k++) {
            ids[k] = readInt(bs, i);
            i += 4;
            allEmpty = allEmpty == 0 && ids[k] == -1 ? 0 : 1;
            types[k] = bs[i++];
            allAnim = allAnim == 0 && types[k] != 2 && types[k] != 3 ? 0 : 1;
        }
        if (allEmpty != 0) {
            if (allAnim != 0) {
                SpriteData[] frames = new SpriteData[count];
                for (int k = 0; k < count; k++) {
                    int id = ids[k];
                    Integer integer;
                    SpriteData sprite;
                    if ((sprite = (SpriteData) imageCache.get(integer = new Integer(id))) == null) {
                        sprite = ImageCache.loadAnimation(id);
                        imageCache.put(integer, sprite);
                    }
                    frames[k] = sprite;
                }
                players[0] = new AnimationPlayer(frames, true);
            } else {
                images[0] = new Image[count];
                for (int k = 0; k < count; k++) {
                    int id = ids[k];
                    Integer integer;
                    Image image;
                    if ((image = (Image) imageCache.get(integer = new Integer(id))) == null) {
                        switch (types[k]) {
                            case 0:
                                image = Device.readImage(id);
                                break;
                            case 1:
                                image = ImageCache.loadImage(id);
                                break;
                        }
                        if (image != null) {
                            imageCache.put(integer, image);
                        }
                    }
                    images[0][k] = image;
                }
            }
        }
        return i;
    }

    private void loadLowTile(int i) {
        byte[] data = this.data;
        int offset = cellIndices[fixedCount + (i - lowStart)];
        int length;
        short[] tiles = new short[length = data[offset++] & 0xff];
        for (int k = 0; k < length; k++) {
            tiles[k] = toUnsigned(data[offset++]);
        }
        lowTiles[i - lowStart] = tiles;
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
    public static int readInt(byte[] bs, int i) {
        return bs[i++] << 24 | (bs[i++] & 0xff) << 16 | (bs[i++] & 0xff) << 8 | bs[i] & 0xff;
    }

    // -1: nothing, -2: follow the first left target, -3: go back in history, >= 0: command index.
    final void applyCommand(int i) {
        short previous = -1;
        if (historySize > 0) {
            previous = history[historySize - 1];
        }
        if (i != -1) {
            if (i == -2) {
                if (leftTargets != null && leftTargets.length > 0) {
                    applyCommand(leftTargets[0]);
                    return;
                }
            } else {
                if (i == -3) {
                    moveCommanded = false;
                    targetCell = previous;
                    historySize--;
                } else {
                    if (i >= 0) {
                        short target;
                        if ((target = cellTypes[i]) != -1) {
                            moveCommanded = true;
                            targetCell = target;
                            if (isFixed(currentCell)) {
                                spriteFrames[currentCell] = (byte) currentSprite.selectedIndex;
                            }
                            if (previous == target) {
                                moveCommanded = false;
                                historySize--;
                            } else if (showTarget) {
                                history[historySize++] = (short) currentCell;
                            }
                        }
                        controller.handleCommand(i);
                        if (i == 37) {
                            startMove();
                        }
                    }
                }
            }
        }
    }

    private void releaseSprite(int i) {
        if (sprites[i] != null) {
            sprites[i].release();
            sprites[i] = null;
        }
    }

    public final int getProgress() {
        int i = -1;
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
            int span = 100 - stepDelay;
            if (reversed) {
                i = span + (stepsDone * stepDelay / totalSteps);
            } else {
                i = stepsDone * span / totalSteps;
            }
        }
        return i;
    }
}
