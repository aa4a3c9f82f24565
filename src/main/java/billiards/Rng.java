package billiards;

import java.util.Random;

/**
 * The game's random numbers.
 */
class Rng {
    private Random random = new Random();

    void seed(int seed) {
        random.setSeed(seed);
    }

    /**
     * A value from 0 to Integer.MAX_VALUE.
     */
    int nextValue() {
        // The unsigned shift clears the sign bit, so the value is never negative.
        return random.nextInt() >>> 1;
    }
}
