import java.io.DataInputStream;
import java.io.IOException;

public final class Keyframes {
    private int interpolation;
    private int[] values;
    private int[] times;
    private int[] modes;
    private int endTime;
    private static final int[] EMPTY = new int[0];

    public Keyframes(int interpolation, int endTime) {
        this.interpolation = interpolation;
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
            int time = stream.readInt();
            times[i] = time;
            modes[i] = stream.read();
            int value = -1;
            if (interpolation != 0 && interpolation != 3 && interpolation != 4) {
                if (interpolation == 1 || interpolation == 2) {
                    if (compact) {
                        value = stream.readByte();
                    } else {
                        value = stream.readShort();
                    }
                } else if (interpolation == 5) {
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
            return interpolation == 0 ? -8355712 : (interpolation != 3 && interpolation != 4 ? 0 : 1024);
        } else {
            int target = position;

            // last key whose time is not after the target
            int key;
            for (key = times.length; --key >= 0 && target < times[key]; ) {
            }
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
                    position = endTime - times[key];
                } else {
                    position = times[next] - times[key];
                }

                if (modes[key] == 0) {
                    return interpolation == 0 ? ImageCache.blendColor(values[key], values[next], elapsed, position) : ImageCache.lerp(values[key], values[next], elapsed, position);
                } else {
                    return -1;
                }
            }
        }
    }

    public final int count() {
        return times.length;
    }
}
