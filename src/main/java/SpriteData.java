/*
 * Loads one animation sequence from a binary resource: per-cell durations and start times, the
 * cells that draw each step, an optional anchor box with six keyframe tracks, and flags for
 * looping and timing. Cells may reuse another cell's data by reference, and paintAt maps a time to
 * the cell covering it. release lowers the ImageCache use count that AnimationPlayer raises.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData {
    private int baseX;
    private int baseY;
    private int baseW;
    private int baseH;
    private Frame[] cells;
    private int[] durations;
    private int[] startTimes;
    private int[] refIndices;
    /**
     * Stays Integer.MAX_VALUE when any cell is endless, so paintAt's modulo wrapping effectively
     * never applies to such sequences.
     */
    private int totalTime = Integer.MAX_VALUE;
    private boolean looping;
    /**
     * When set, cells are drawn with the caller's full time instead of the time since the cell
     * began.
     */
    private boolean absoluteTiming;
    private Keyframes[] modifiers;
    private int anchorX;
    private int anchorY;
    private int anchorW;
    private int anchorH;
    private boolean cacheable = true;

    private static final int[] SINGLE_ZERO = new int[1];
    private static final int[] MAX_ARRAY = new int[] { Integer.MAX_VALUE };

    /**
     * Cell array shared by every sequence built with resource id -1, created once with the first
     * such instance as its owner.
     */
    private static Frame[] sharedCells;

    public SpriteData(int resourceId, boolean preload) throws IOException {
        // Id -1 builds a single endless cell without reading any stream.
        if (resourceId == -1) {
            if (sharedCells == null) {
                Frame[] cells = new Frame[1];
                cells[0] = new Frame(true, this);
                sharedCells = cells;
            }
            cells = sharedCells;
            durations = MAX_ARRAY;
            refIndices = SINGLE_ZERO;
            startTimes = SINGLE_ZERO;
            return;
        }
        boolean endless;
        if (!preload) {
            ImageCache.resetQueuePos();
        }
        DataInputStream stream = Device.openStream(resourceId);
        int flags = stream.read();
        // Flag bit 0 clear selects compact one-byte box fields; bit 1 clear selects one-byte
        // durations instead of unsigned 16-bit ones.
        boolean compact = (flags & 0x01) == 0;
        int byteDurations = ((flags & 0x02) == 0) ? 1 : 0;
        int cellCount = stream.read();
        durations = new int[cellCount];
        startTimes = new int[cellCount];
        if (cellCount > 1) {
            refIndices = new int[cellCount];
        }
        cells = new Frame[cellCount];
        looping = stream.read() == 1;
        absoluteTiming = stream.read() == 1;
        if (compact) {
            baseX = stream.readByte();
            baseY = stream.readByte();
            baseW = stream.read();
            baseH = stream.read();
        } else {
            baseX = stream.readShort();
            baseY = stream.readShort();
            baseW = stream.readShort();
            baseH = stream.readShort();
        }
        // One byte is read and discarded here to stay aligned with the stream layout.
        stream.read();
        for (int i = 0; i < cellCount; i++) {
            // A reference byte of 255 means the cell has its own data; any other value names the
            // cell it reuses, resolved after all data is read. Single-cell sequences store no
            // references.
            int ref = stream.read();
            if (cellCount > 1) {
                refIndices[i] = ref;
            }
            if (!isLinked(i)) {
                cells[i] = new Frame(false, this);
            }
        }
        int currentTime = 0;
        endless = false;
        for (int i = 0; i < cellCount; i++) {
            int duration = byteDurations != 0 ? stream.read() : (stream.readShort() & 0xFFFF);
            // A zero duration marks a cell that lasts forever
            if (duration == 0) {
                endless = true;
                duration = Integer.MAX_VALUE;
            }
            durations[i] = duration;
            startTimes[i] = currentTime;
            currentTime += duration;
        }
        // Durations {100, 50} give start times {0, 100} and a total of 150; a zero duration
        // anywhere leaves the total at MAX_VALUE.
        if (!endless) {
            totalTime = startTimes[cellCount - 1] + durations[cellCount - 1];
        }
        // The six tracks exist only when the override flag is set; without it modifiers stays null
        // and hasModifiers returns false.
        boolean hasAnchorOverride = stream.read() == 1;
        anchorX = baseX;
        anchorY = baseY;
        anchorW = baseW;
        anchorH = baseH;
        if (hasAnchorOverride) {
            if (compact) {
                anchorX = stream.readByte();
                anchorY = stream.readByte();
                anchorW = stream.read();
                anchorH = stream.read();
            } else {
                anchorX = stream.readShort();
                anchorY = stream.readShort();
                anchorW = stream.readShort();
                anchorH = stream.readShort();
            }
            // Tracks are read in index order 0 to 5, the order AnimationPlayer uses for color, x,
            // y, scale X, scale Y and offset X.
            modifiers = new Keyframes[6];
            for (int i = 0; i < 6; i++) {
                modifiers[i] = new Keyframes(i, totalTime);
                modifiers[i].read(stream, compact);
            }
        }
        // Cell data follows the header in cell order, and only cells with their own data have any.
        for (int i = 0; i < cellCount; i++) {
            if (!isLinked(i)) {
                cells[i].read(stream, compact, preload);
            }
        }
        stream.close();
        if (cellCount > 1) {
            for (int i = 0; i < cellCount; i++) {
                int ref = refIndices[i];
                if (isLinked(i)) {
                    // The slot takes the very Frame object of the cell it names, so both slots
                    // share it.
                    cells[i] = cells[ref];
                }
            }
        }
    }

    public final int getBaseX() {
        return baseX;
    }

    public final int getBaseY() {
        return baseY;
    }

    public final int getBaseW() {
        return baseW;
    }

    public final int getBaseH() {
        return baseH;
    }

    public final int getAnchorX() {
        return anchorX;
    }

    public final int getAnchorY() {
        return anchorY;
    }

    public final int getAnchorW() {
        return anchorW;
    }

    public final int getAnchorH() {
        return anchorH;
    }

    public final int getCellCount() {
        return cells.length;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final int getTotalTime() {
        return totalTime;
    }

    public final int getStartTime(int index) {
        return startTimes[index];
    }

    public final int getDuration(int index) {
        return durations[index];
    }

    /**
     * modifiers is null when the resource had no tracks, so callers check hasModifiers first.
     */
    public final int getModifierValue(int kind, int time, boolean loop) {
        return modifiers[kind].valueAt(time, loop);
    }

    /**
     * With start times {0, 100} and total 150, time 420 wraps to 120, the backward scan finds cell
     * 1, and it draws with local time 20, or 420 under absolute timing.
     */
    public final void paintAt(int x, int y, int time) {
        int wrapped = time;
        if (wrapped >= totalTime) {
            wrapped %= totalTime;
        }
        int cellIndex = -1;
        int i = durations.length;
        while (--i >= 0) {
            if (wrapped >= startTimes[i]) {
                cellIndex = i;
                break;
            }
        }
        int renderTime = absoluteTiming ? time : wrapped - startTimes[cellIndex];
        cells[cellIndex].draw(x, y, renderTime);
    }

    public final Frame getCell(int index) {
        return cells[index];
    }

    /**
     * Single-cell sequences have no reference table and are never linked.
     */
    public final boolean isLinked(int index) {
        if (cells.length > 1) {
            if (refIndices[index] != 255) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasModifiers() {
        if (modifiers != null) {
            int i = 6;
            while (--i >= 0) {
                if (modifiers[i].count() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every slot is released, so a Frame shared by several linked slots is released once per slot.
     */
    public final void release() {
        int i = cells.length;
        while (--i >= 0) {
            cells[i].release();
        }
        ImageCache.adjustUseCounts(this, -1);
    }

    public final boolean isCacheable() {
        return cacheable;
    }
}
