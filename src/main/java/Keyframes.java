/*
 * Holds one animated track of timed keys. read must be called before valueAt or count, because the
 * arrays stay null until it runs. kind decides how wide each stored value is and what default is
 * returned when there are no keys. Each key's mode chooses between holding its value (1) and
 * blending toward the next key (0). When loop is set, the last key blends back to the first over
 * the time left until endTime.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Keyframes {
    private int kind;
    private int[] values;
    private int[] times;
    private int[] modes;
    private int endTime;
    private static final int[] EMPTY = new int[0];

    public Keyframes(int kind, int endTime) {
        this.kind = kind;
        this.endTime = endTime;
    }

    public final void read(DataInputStream stream, boolean compact) throws IOException {
        int count;
        if ((count = stream.read()) == 0) {
            values = EMPTY;
            times = EMPTY;
            modes = EMPTY;
        } else {
            values = new int[count];
            times = new int[count];
            modes = new int[count];
        }

        for (int i = 0; i < count; ++i) {
            times[i] = stream.readInt();
            modes[i] = stream.read();
            int value = -1;
            // Kinds 0, 3, 4 and 5 read a 4-byte int. Kinds 1 and 2 read a signed byte when compact
            // is set and a short otherwise. Any other kind stores -1.
            if (kind != 0 && kind != 3 && kind != 4) {
                if (kind == 1 || kind == 2) {
                    if (compact) {
                        value = stream.readByte();
                    } else {
                        value = stream.readShort();
                    }
                } else if (kind == 5) {
                    value = stream.readInt();
                }
            } else {
                value = stream.readInt();
            }

            values[i] = value;
        }

    }

    public final int valueAt(int position, boolean loop) {
        if (times.length == 0) {
            // With no keys, kind 0 returns -8355712, kinds 3 and 4 return 1024, and every other
            // kind returns 0.
            return kind == 0 ? -8355712 : (kind != 3 && kind != 4 ? 0 : 1024);
        } else {
            // last key whose time is not after the position
            int key;
            for (key = times.length; --key >= 0 && position < times[key]; ) {
            }
            // A position before the first key returns the first value as it is, without blending.
            if (key < 0) {
                return values[0];
            }

            if (modes[key] == 1) {
                return values[key];
            } else {
                int elapsed = position - times[key];
                int next;
                if ((next = key + 1) == times.length) {
                    if (!loop) {
                        return values[key];
                    }

                    next = 0;
                    // Wraps to the first key using the span up to endTime. With keys at 0 and 100,
                    // endTime 160 and position 130, elapsed is 30 of a span of 60, so the result
                    // lies halfway toward values[0]. elapsed is taken before position is reused to
                    // hold the span.
                    position = endTime - times[key];
                } else {
                    position = times[next] - times[key];
                }

                if (modes[key] == 0) {
                    return kind == 0 ? ImageCache.blendColor(values[key], values[next], elapsed, position) : ImageCache.lerp(values[key], values[next], elapsed, position);
                } else {
                    // Modes other than 0 and 1 return -1.
                    return -1;
                }
            }
        }
    }

    public final int count() {
        return times.length;
    }
}
