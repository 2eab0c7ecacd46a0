public final class SineTable {
    private static int[] table;

    // Fixed-point sine: the high byte of the angle indexes a 256-step turn, the low byte interpolates;
    // the result is scaled by 32768.
    public static final int sin(int angle) {
        if (table == null) {
            table = new int[256];
            int value = 0;
            int step = 32768;
            int k;
            // Rotation recurrence for the first quarter turn, where 804 ≈ 2π/256 × 32768.
            // Mirroring and negation fill the rest of the table.
            for (k = 0; k < 64; k++) {
                table[k] = value;
                step -= value * 804 >> 15;
                value += step * 804 >> 15;
            }
            table[k++] = 32768;
            for (; k <= 128; k++) {
                table[k] = table[64 - (k - 64)];
            }
            for (; k < 256; k++) {
                table[k] = -table[k - 128];
            }
        }
        int frac = angle & 0xff;
        int index = angle >> 8;
        return table[index + 1 & 0xff] * frac + table[index & 0xff] * (256 - frac) >> 8;
    }

    public static final int cos(int angle) {
        // 16384 is a quarter turn (64 steps of 256), so cos leads sin by 90 degrees.
        return sin(angle + 16384);
    }
}
