/*
 * Checks Pose's blocking queries on four hand-placed balls. With no mask set, ball 2 blocks the
 * cue ball's path to the contact point for sending ball 1 into pocket 0, and that pocket is not
 * clear. After setMask(3), both the path and the pocket are clear.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PoseTest {
    private static int[] at(int x, int y) {
        // Shifts whole units left by 16, so at(0, 30) gives y = 1966080; the third value is the
        // same for every ball.
        return new int[] {x << 16, y << 16, 81920};
    }

    @Test
    public void pathAndPocketQueriesSeeABlockingBall() {
        Pose pose = new Pose();
        // Cue ball, ball 1 to pot into pocket 0, ball 2 across the cue ball's path, ball 3 on the
        // way from ball 1 to pocket 0
        int[][] balls = {at(0, 0), at(0, 30), at(1, 15), at(-11, 38)};
        pose.applyPoses(balls, 15, 15);
        int[] contact = new int[2];
        pose.computePoint(contact, 1, 0, 1);

        assertEquals(2, pose.firstBlocker(pose.positions[0], contact, 1));
        assertEquals(0, pose.clearPocketMaskOf(1) & 1);
        assertTrue((pose.clearPocketMaskOf(1) & 2) != 0);
        assertFalse(pose.isClearPath(pose.positions[0], 1, 0));

        pose.setMask(3);
        assertEquals(-1, pose.firstBlocker(pose.positions[0], contact, 1));
        assertEquals(1, pose.clearPocketMaskOf(1) & 1);
        assertTrue(pose.isClearPath(pose.positions[0], 1, 0));
        assertEquals(163840, VectorMath.length(new int[] {contact[0] - pose.positions[1][0],
                contact[1] - pose.positions[1][1]}), 2);
    }
}
