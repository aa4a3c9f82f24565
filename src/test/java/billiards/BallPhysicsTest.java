/*
 * Drives BallPhysics and TrackGeometry step by step with hand-set 16.16 vectors. The tests cover a
 * struck ball slowing to rest, checked against the distance travelDistance predicts, a ball
 * bounced off the top cushion, and a head-on hit followed by backspin.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BallPhysicsTest {
    /**
     * One 50 ms frame in 16.16 seconds: 50 * 65536 / 1000 = 3276.8, cut to 3276, the same value
     * Application's timeStep gives.
     */
    private static final int STEP = 3276;

    /**
     * Rest means below 16 raw units (16 / 65536) in both velocity components and in the spin's
     * second component.
     */
    private static boolean resting(int[] velocity, int[] spin) {
        return Math.abs(velocity[0]) < 16 && Math.abs(velocity[1]) < 16 && Math.abs(spin[1]) < 16;
    }

    @Test
    public void struckBallSlidesThenRollsToAStopWherePreviewSays() {
        int speed = 100 << 16;
        int[] velocity = {0, speed, 0};
        int[] spin = {0, 0};
        int[] heading = {0, 65536};
        boolean rolling = false;
        boolean rolled = false;
        int travelled = 0;
        int steps = 0;
        while (!resting(velocity, spin)) {
            rolling = BallPhysics.applyFriction(STEP, velocity, spin, heading, rolling);
            rolled |= rolling;
            assertTrue(velocity[1] < speed);
            speed = velocity[1];
            travelled += (int) ((long) velocity[1] * STEP >> 16);
            // Fails instead of looping forever if the ball never comes to rest.
            assertTrue(++steps < 1000);
        }
        assertTrue(rolled);
        assertEquals(0, velocity[0]);
        int preview = BallPhysics.travelDistance(100 << 16, 0);
        // The summed steps must land within 2% (preview / 50) of the predicted distance.
        assertEquals(preview, travelled, preview / 50);
    }

    @Test
    public void ballIntoTheTopCushionComesBackReflectedAndSlower() {
        TrackGeometry.initArcSegments();
        int[] pos = {0, 40 << 16};
        int[] prev = new int[2];
        int[] tangent = new int[2];
        // Speed in is about 60.8, the root of 10² + 60². Each step moves the ball about 3.0 up and
        // 0.5 across until the cushion turns y back.
        int[] velocity = {10 << 16, 60 << 16, 0};
        int in = VectorMath.length(velocity);
        for (int i = 0; i < 40 && velocity[1] > 0; i++) {
            prev[0] = pos[0];
            prev[1] = pos[1];
            pos[0] += (int) ((long) velocity[0] * STEP >> 16);
            pos[1] += (int) ((long) velocity[1] * STEP >> 16);
            if (TrackGeometry.bounceCushion(pos, tangent, prev, pos)) {
                BallPhysics.bounceSide(0, velocity, tangent);
            }
        }
        assertTrue(velocity[1] < 0);
        assertTrue(velocity[0] > 0);
        assertTrue(pos[1] <= 2939377);
        assertTrue(VectorMath.length(velocity) < in);
    }

    @Test
    public void headOnHitPassesTheMotionOnAndBackSpinDrawsBack() {
        int[] cue = {0, 80 << 16, 0};
        int[] ball = {0, 0, 0};
        int[] spin = {0, -(40 << 16)};
        int[] heading = {0, 65536};
        // The cue ball is at (0, 0) and the object ball 2.5 above it, so the line of centres runs
        // along y.
        BallPhysics.collide(cue, ball, new int[] {0, 0}, new int[] {0, 163840}, spin[1]);
        assertEquals(0, cue[1], 2);
        assertEquals(80 << 16, ball[1], 2);

        // Moving apart, they no longer exchange anything
        BallPhysics.collide(cue, ball, new int[] {0, 0}, new int[] {0, 163840}, spin[1]);
        assertEquals(80 << 16, ball[1], 2);

        // Twenty steps make one second; in that time the backspin must turn the cue ball back past
        // -5.0.
        for (int i = 0; i < 20; i++) {
            BallPhysics.applyFriction(STEP, cue, spin, heading, false);
        }
        assertTrue(cue[1] < -(5 << 16));
    }
}
