package billiards;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AgentTest {
    private static int directPotOutput(int ballX, int ballY) {
        Pose pose = new Pose();
        int[][] balls = {{0, 20 << 16, 81920}, {ballX << 16, ballY << 16, 81920}};
        pose.applyPoses(balls, 3, 3);
        Agent shot = new Agent();
        shot.state = 0;
        shot.targetIndex = 1;
        shot.pathIndex = 0;
        shot.score = 50 << 16;
        shot.updateOutput(pose);
        return shot.output;
    }

    @Test
    public void directPotIsHarderWithTheBallFartherFromThePocket() {
        // Same cue-to-ball distance (28.3) both times; pocket 0 is the (-x, +y) corner.
        assertTrue(directPotOutput(-20, 0) > directPotOutput(-20, 40));
    }
}
