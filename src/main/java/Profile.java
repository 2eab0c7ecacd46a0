import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Player progress: game stats and the buildings built in each district.
public final class Profile {
    /**
     * Created on the first getInstance call. reset() clears this same object in place instead of
     * replacing it.
     */
    private static Profile instance;

    // 1 checkpoint, 2 tilt, 3 challenge value, 9 roof value, 10 lives, 11 score, 12 coins,
    // 13 offset, 14 anchor, 15..34 floor offsets, 36..40 coins per district
    private int[] stats = new int[41];
    // per district: bit n set = level n has been built
    private byte[] builtLevels = new byte[5];
    /**
     * write stores this as one byte, so only values from -128 to 127 survive a save and load.
     */
    private int activeLevel;

    public static Profile getInstance() {
        if (instance == null) {
            instance = new Profile();
        }
        return instance;
    }

    // Levels are built in order: a level is available once the one before it is built.
    public static boolean isLevelAvailable(int district, int level) {
        // Level 0 is always available. For level 0 the short-circuit never evaluates level - 1.
        return level == 0 || getInstance().isLevelCleared(district, level - 1);
    }

    // A built level can be upgraded and viewed.

    public final boolean isLevelCleared(int district, int level) {
        // The district must be 0..4. Only levels 0..7 fit in the byte. For example, a district
        // with levels 0 and 2 built holds 0b101 = 5.
        return (builtLevels[district] & (1 << level)) != 0;
    }

    public final void markCleared(int district, int level) {
        // The compound assignment narrows the result back to a byte, so bits for level 8 and above
        // are dropped.
        builtLevels[district] |= 1 << level;
    }

    // The level of district MapScreen.selectedIndex chosen to be built next.
    public final void activateLevel(int level) {
        activeLevel = level;
    }

    public final int getActiveLevel() {
        return activeLevel;
    }

    // The bought item is already kept in GameScreen.levelFlags; nothing else reads item ids.
    public final void addItem(int district, int itemId) {
    }

    public final int getStat(int index) {
        return stats[index];
    }

    public final void setStat(int index, int value) {
        stats[index] = value;
    }

    /**
     * Delta i goes to slot i + 15. More than 20 deltas reach slots 35 and above, where the
     * per-district coins live. More than 26 deltas run past the 41 slots.
     */
    public final void saveLevel(int[] deltas, int tilt, int checkpoint, int offset, int anchor) {
        for (int i = 0; i < deltas.length; i++) {
            stats[i + 15] = deltas[i];
        }
        stats[2] = tilt;
        stats[1] = checkpoint;
        stats[13] = offset;
        stats[14] = anchor;
    }

    public final void reset() {
        stats = new int[41];
        builtLevels = new byte[5];
        activeLevel = 0;
    }

    /**
     * Layout: 41 ints (164 bytes), then 5 district bytes, then 1 byte, 170 bytes in all. read must
     * follow the same order.
     */
    public final void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }
        out.write(builtLevels);
        out.writeByte(activeLevel);
    }

    public final void read(DataInputStream in) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }
        // Fills all 5 bytes or throws EOFException. A short record therefore fails instead of
        // leaving bytes half-read.
        in.readFully(builtLevels);
        activeLevel = in.readByte();
    }
}
