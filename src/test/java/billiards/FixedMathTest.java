/*
 * Checks FixedMath's fixed-point helpers, where 65536 stands for 1.0 and a full turn of angle is
 * 16777216 units: sine and cosine at quarter turns, arcsine, arccosine, square root, decimal
 * parsing and bit scans.
 */
package billiards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {
    /**
     * A quarter of the 16777216-unit turn.
     */
    private static final int QUARTER = 4194304;

    @Test
    public void sineAndCosineAtQuarterTurns() {
        FixedMath.init();
        int[] sines = {0, 65536, 0, -65536};
        for (int i = 0; i < 4; i++) {
            assertEquals(sines[i], FixedMath.sin(i * QUARTER));
            assertEquals(sines[(i + 1) % 4], FixedMath.sin(i * QUARTER + QUARTER));
        }
        // Any int wraps to the turn: the planner passes 20316160, past a full turn
        assertEquals(FixedMath.sin(20316160 - 16777216), FixedMath.sin(20316160));
        // Half a quarter turn: 0.7071 × 65536 ≈ 46341, with 1 allowed either way.
        assertEquals(46341, FixedMath.sin(QUARTER / 2), 1);
    }

    @Test
    public void inversesAndRoots() {
        assertEquals(QUARTER, FixedMath.asin(65536));
        assertEquals(-QUARTER, FixedMath.asin(-65536));
        assertEquals(0, FixedMath.asin(0));
        // asin(0.5) is a third of a quarter turn; the third argument is the allowed error in angle
        // units.
        assertEquals(QUARTER / 3, FixedMath.asin(32768), 8);
        assertEquals(0, FixedMath.acos(65536));
        assertEquals(2 * QUARTER, FixedMath.acos(-65536));
        assertEquals(QUARTER * 2 / 3, FixedMath.acos(32768), 8);

        assertEquals(131072, FixedMath.sqrt(262144));
        assertEquals(92681, FixedMath.sqrt(131072));
        assertEquals(173 << 16, FixedMath.sqrt(29929 << 16));
        assertEquals(0, FixedMath.sqrt(-65536));
    }

    @Test
    public void parseAndBitScans() {
        // 0.886 × 65536 = 58064.896, so the expected 58065 is the nearest value, not the truncated
        // one.
        assertEquals(58065, FixedMath.parse("0.886"));
        assertEquals(81920, FixedMath.parse("1.25"));
        assertEquals(-163840, FixedMath.parse("-2.5"));
        assertEquals(196608, FixedMath.parse("3"));

        // 0x8014 has bits 2, 4 and 15 set; a start of −1 scans from the low end for nextBit and
        // from the top for prevBit.
        assertEquals(2, FixedMath.nextBit(0x8014, -1));
        assertEquals(4, FixedMath.nextBit(0x8014, 2));
        assertEquals(15, FixedMath.prevBit(0x8014, -1));
        assertEquals(2, FixedMath.prevBit(0x8014, 4));
        assertEquals(-1, FixedMath.nextBit(0x8014, 15));
        assertEquals(15, FixedMath.bitCount(0xFFFE));
        assertEquals("00101", FixedMath.toBitString(5, 5));
    }
}
