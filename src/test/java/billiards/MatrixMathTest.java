package billiards;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatrixMathTest {
    /**
     * 1.0 in 16.16 fixed point.
     */
    private static final int ONE = 65536;

    // Overhead camera as PoolGame.setCamera builds it: rows screen left, screen up, view
    // direction, eye 300 above the cloth; near 240, far 400, scale 3.0, aspect 0.75
    private static void overhead(int viewY) {
        int[] eye = {0, 0, 300 * ONE};
        int[][] view = new int[4][4];
        int[][] projection = new int[4][4];
        // The arguments are eye, screen-left axis (-x), screen-up axis (+y) and view direction
        // (-z), looking straight down from 300.
        MatrixMath.setView(view, eye, new int[] {-ONE, 0, 0}, new int[] {0, ONE, 0}, new int[] {0, 0, -ONE});
        // 49152 / 65536 = 0.75, the aspect.
        MatrixMath.setProjection(projection, 240 * ONE, 400 * ONE, 3 * ONE, 49152);
        MatrixMath.combine(view, projection, eye);
        // A 240x320 viewport with its top at viewY, so the centre is (120, 160 + viewY).
        MatrixMath.setViewport(0, viewY, 240, 320);
    }

    @Test
    public void tablePointsLandOnTheirPixels() {
        overhead(0);
        int[] out = new int[4];
        MatrixMath.project(out, new int[] {0, 0, 0});
        // The table origin lies straight below the eye and projects to the viewport's centre.
        assertEquals(120 * ONE, out[0]);
        assertEquals(160 * ONE, out[1]);
        // depth 400 * (300 - 240) / (300 * 160) = 0.5
        assertEquals(ONE / 2, out[2], 2);
        // 3.0 / 0.75 * 120 / 300 = 1.6 pixels a unit across, 3.0 * 160 / 300 = 1.6 down: +x is to
        // the right, +y (the rack end) up the screen
        MatrixMath.project(out, new int[] {10 * ONE, 20 * ONE, 0});
        // 10 units * 1.6 = 16 pixels right of 120, and 20 * 1.6 = 32 pixels up from 160; the
        // tolerance of 16 is in 16.16 units.
        assertEquals(136 * ONE, out[0], 16);
        assertEquals(128 * ONE, out[1], 16);
        // the overhead scroll moves the picture by the viewport's y
        overhead(40);
        MatrixMath.project(out, new int[] {10 * ONE, 20 * ONE, 0});
        // The same point, 40 pixels lower: 128 + 40 = 168.
        assertEquals(168 * ONE, out[1], 16);
    }

    @Test
    public void segmentsAreCutAtTheNearPlane() {
        overhead(0);
        int[][] out = new int[2][4];
        // 70 above the cloth is nearer than the near plane (240 from the eye at 300)
        int[] high = {0, 0, 70 * ONE};
        int[] alsoHigh = {10 * ONE, 0, 80 * ONE};
        // 300 - 70 = 230 from the eye, less than the near depth of 240.
        assertEquals(true, MatrixMath.camera.depth(high) < MatrixMath.nearDepth);
        // Both ends are nearer than the near plane, so no points come out.
        assertEquals(0, MatrixMath.projectSegment(out, high, alsoHigh));
        // behind the eye, too
        assertEquals(0, MatrixMath.projectSegment(out, new int[] {0, 0, 310 * ONE}, high));
        // from the cloth up through the near plane: the upper end is cut where it crosses
        int[] low = {10 * ONE, 0, 0};
        int[] upper = {10 * ONE, 0, 100 * ONE};
        // One end is nearer than the near plane, so two points come out, the near one moved onto
        // the plane.
        assertEquals(2, MatrixMath.projectSegment(out, low, upper));
        assertEquals(136 * ONE, out[0][0], 16);
        // at depth 240, x = 120 + 4.0 * 120 * 10 / 240
        assertEquals(140 * ONE, out[1][0], 16);
        // A point on the near plane gets depth 0; the cloth at 300 gets 0.5, as above.
        assertEquals(0, out[1][2], 16);
    }
}
