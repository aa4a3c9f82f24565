package billiards;

/**
 * Vectors of 16.16 values in int arrays.
 */
class VectorMath {

    /**
     * Writes src scaled to length 1.0 into dest (over the components both have; dest may be src)
     * and returns the length; a zero vector gives zeros and 0.
     */
    static int normalize(int[] dest, int[] src) {
        // Components past the shorter array are neither read nor written.
        int n = dest.length < src.length ? dest.length : src.length;
        int len = magnitude(src, n);
        for (int i = 0; i < n; i++) {
            // Shifting by 16 first keeps the quotient in 16.16: 3.0 (196608) over length 5.0
            // (327680) gives 39321, about 0.6.
            dest[i] = len == 0 ? 0 : (int) (((long) src[i] << 16) / len);
        }
        return len;
    }

    static int length(int[] v) {
        return magnitude(v, v.length);
    }

    static int dotProduct(int[] a, int[] b) {
        int sum = 0;
        for (int i = 0; i < a.length; i++) {
            // The product of two 16.16 values is 32.32 in the long, and the shift brings it back
            // to 16.16.
            sum += (int) ((long) a[i] * b[i] >> 16);
        }
        return sum;
    }

    private static int magnitude(int[] v, int n) {
        long sum = 0;
        for (int i = 0; i < n; i++) {
            // Squares of 16.16 values overflow an int, so the sum is kept in a long.
            sum += (long) v[i] * v[i];
        }
        return FixedMath.root(sum);
    }
}
