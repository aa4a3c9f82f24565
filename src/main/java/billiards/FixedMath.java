package billiards;

/**
 * Integer math for the 16.16 fixed-point values of the pool game (65536 is 1.0). Angles run
 * 16777216 (256.0) to a full turn, so a quarter turn is 4194304.
 */
public class FixedMath {

    // Sine over a quarter turn in 1024 steps, 2.30; filled by init()
    private static int[] sineTable;

    /**
     * Builds the sine table from its Taylor series, worked in 2.30 fixed point.
     */
    public static void init() {
        if (sineTable != null) {
            return;
        }
        // 1025 entries, so a full quarter turn (index 1024) is stored and index 1023 can
        // interpolate to index + 1.
        int[] table = new int[1025];
        for (int i = 0; i <= 1024; i++) {
            // x = i/1024 of a quarter turn in radians; 1686629713 is pi/2 in 2.30
            long x = 1686629713L * i >> 10;
            long sum = x;
            long term = x;
            for (int k = 2; k < 20; k += 2) {
                // Each term is the previous one times -x²/(k(k+1)), the next odd power of the
                // series; nine terms reach x^19.
                term = -((term * x >> 30) * x >> 30) / (k * (k + 1));
                sum += term;
            }
            table[i] = (int) sum;
        }
        sineTable = table;
    }

    /**
     * Sine of any angle, 16.16; sin(angle + 4194304) is the cosine.
     */
    public static int sin(int angle) {
        if (sineTable == null) {
            init();
        }
        // The mask wraps any angle, negative ones included, into one turn.
        angle &= 0xFFFFFF;
        int quadrant = angle >> 22;
        int part = angle & 0x3FFFFF;
        if ((quadrant & 1) != 0) {
            // In odd quadrants the sine falls again, so the part is mirrored.
            part = 0x400000 - part;
        }
        // One table step is 4096 angle units; part & 4095 is the position within it.
        int index = part >> 12;
        long value = sineTable[index];
        if (index < 1024) {
            value += (sineTable[index + 1] - value) * (part & 4095) >> 12;
        }
        // 2.30 to 16.16 drops 14 bits; adding 8192 rounds to nearest.
        int result = (int) (value + 8192 >> 14);
        return quadrant < 2 ? result : -result;
    }

    /**
     * Angle whose sine is x (x clamped to -1.0..1.0), from -4194304 to 4194304.
     */
    public static int asin(int x) {
        if (sineTable == null) {
            init();
        }
        boolean negative = x < 0;
        if (negative) {
            x = -x;
        }
        if (x >= 65536) {
            return negative ? -4194304 : 4194304;
        }
        // Scaled to 2.30 to compare with table entries.
        x <<= 14;
        // The table rises over the quarter turn, so a binary search finds the step holding x.
        int low = 0;
        int high = 1024;
        while (high - low > 1) {
            int mid = (low + high) >> 1;
            if (sineTable[mid] <= x) {
                low = mid;
            } else {
                high = mid;
            }
        }
        // Linear interpolation inside the step gives the low 12 bits of the angle.
        int angle = (low << 12) + (int) (((long) (x - sineTable[low]) << 12) / (sineTable[high] - sineTable[low]));
        return negative ? -angle : angle;
    }

    /**
     * Angle whose cosine is x, from 0 to 8388608.
     */
    public static int acos(int x) {
        return 4194304 - asin(x);
    }

    /**
     * Square root of a 16.16 value; 0 for values not above 0.
     */
    public static int sqrt(int x) {
        // Shifting by 16 first keeps the result in 16.16, e.g. 4.0 (262144) gives root(2^34) =
        // 131072, i.e. 2.0.
        return x <= 0 ? 0 : root((long) x << 16);
    }

    /**
     * Integer square root of a non-negative long.
     */
    static int root(long value) {
        long root = 0;
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /**
     * Lowest set bit of mask above index from (-1 starts at bit 0), or -1.
     */
    public static int nextBit(int mask, int from) {
        for (int i = from + 1; i < 32; i++) {
            if ((mask >>> i & 1) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Highest set bit of mask below index from (-1 starts at bit 31), or -1.
     */
    public static int prevBit(int mask, int from) {
        for (int i = (from < 0 ? 32 : from) - 1; i >= 0; i--) {
            if ((mask >>> i & 1) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static int bitCount(int mask) {
        int count = 0;
        while (mask != 0) {
            // Clears the lowest set bit, so the loop runs once per set bit.
            mask &= mask - 1;
            count++;
        }
        return count;
    }

    /**
     * Decimal text such as "-0.886" as 16.16, rounded to the nearest unit.
     */
    public static int parse(String text) {
        int i = 0;
        // Empty text throws at charAt(0).
        boolean negative = text.charAt(0) == '-';
        if (negative || text.charAt(0) == '+') {
            i++;
        }
        long whole = 0;
        while (i < text.length() && text.charAt(i) != '.') {
            whole = whole * 10 + (text.charAt(i++) - '0');
        }
        long fraction = 0;
        long scale = 1;
        // At most nine fractional digits are read, and later ones are ignored, so fraction << 16
        // stays within a long.
        for (i++; i < text.length() && scale < 1000000000L; i++) {
            fraction = fraction * 10 + (text.charAt(i) - '0');
            scale *= 10;
        }
        // e.g. "-0.5": fraction 5, scale 10, (327680 + 5) / 10 = 32768, then negated.
        int value = (int) ((whole << 16) + ((fraction << 16) + scale / 2) / scale);
        return negative ? -value : value;
    }

    /**
     * The low width bits of value as '0' and '1', highest bit first.
     */
    public static String toBitString(int value, int width) {
        StringBuffer text = new StringBuffer(width);
        for (int i = width - 1; i >= 0; i--) {
            text.append((value >>> i & 1) != 0 ? '1' : '0');
        }
        return text.toString();
    }
}
