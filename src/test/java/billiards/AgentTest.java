/*
 * Checks the shot agent and the route planner on small hand-built tables of 16.16 ball positions,
 * each row holding x, y and a third value of 81920 (1.25). The first test compares the difficulty
 * updateDifficulty gives for two direct pots. The second reads the planner's private candidate
 * array back by reflection after sorting 40 shots. The third runs one in-cell search step and
 * checks what it leaves in the shot.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class AgentTest {
    /**
     * Puts the cue ball at (0, 20) and target ball 1 at (ballX, ballY), sets up the agent to aim
     * at ball 1 along path 0 with score 50.0, and returns the difficulty it computes from that
     * pose.
     */
    private static int directPotOutput(int ballX, int ballY) {
        Pose pose = new Pose();
        int[][] balls = {{0, 20 << 16, 81920}, {ballX << 16, ballY << 16, 81920}};
        pose.applyPoses(balls, 3, 3);
        Agent shot = new Agent();
        shot.state = 0;
        shot.targetIndex = 1;
        shot.pathIndex = 0;
        shot.score = 50 << 16;
        shot.updateDifficulty(pose);
        return shot.difficulty;
    }

    @Test
    public void directPotIsHarderWithTheBallFartherFromThePocket() {
        // Same cue-to-ball distance (28.3) both times; pocket 0 is the (-x, +y) corner.
        assertTrue(directPotOutput(-20, 0) > directPotOutput(-20, 40));
    }

    /**
     * Invokes the first declared method with that name, private ones included. An overloaded name
     * gets whichever one getDeclaredMethods lists first, and an exception thrown inside it comes
     * back wrapped in InvocationTargetException.
     */
    private static Object call(RoutePlanner planner, String name, Object... args) throws Exception {
        for (Method m : RoutePlanner.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(planner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void plannerSortsMoreThan32CandidatesHighestFirst() throws Exception {
        Pose pose = new Pose();
        pose.applyPoses(new int[][] {{0, 0, 81920}, {0, 20 << 16, 81920}}, 3, 3);
        RoutePlanner planner = new RoutePlanner();
        planner.attach(pose, null);
        for (int i = 0; i < 40; i++) {
            Agent shot = new Agent();
            shot.state = 3;
            shot.targetIndex = 1;
            // Since 7 and 40 share no factor, i * 7 % 40 hits each of 0..39 exactly once (0, 7,
            // 14, ..., 35, 2, 9, ...), so no two candidates tie and the strict > check below can
            // hold.
            shot.restCost = (i * 7 % 40) << 16;                              // priorities in a shuffled order
            planner.addCandidate(shot);
        }
        call(planner, "sortCandidatesByScore");
        java.lang.reflect.Field field = RoutePlanner.class.getDeclaredField("sortedCandidates");
        field.setAccessible(true);
        Agent[] sorted = (Agent[]) field.get(planner);
        assertEquals(40, sorted.length);
        for (int i = 1; i < sorted.length; i++) {
            assertTrue(sorted[i - 1].priority > sorted[i].priority);
        }
    }

    @Test
    public void cellSearchKeepsAFirstTrialThatLandsInTheCell() throws Exception {
        FixedMath.init();
        TrackGeometry.initArcSegments();
        Playfield table = new Playfield();
        Playfield.mode = 0;
        Playfield.ballsOnTable = 3;
        int[][] balls = {{0, -20 << 16, 81920}, {0, 0, 81920}};
        for (int b = 0; b < 2; b++) {
            System.arraycopy(balls[b], 0, Playfield.positions[b], 0, 3);
        }
        table.pose.applyPoses(Playfield.positions, 3, 3);
        Agent shot = new Agent();
        shot.state = 3;
        shot.targetIndex = 1;
        shot.aimPoint[0] = 0;                                                  // straight at ball 1
        shot.aimPoint[1] = -163840;
        shot.power = 32768;                                                     // half power, the first trial
        Playfield.planner.searchInCellStep(shot, 0);
        // The cell the cue ball stops in is the one asked for
        int cell = (int) ((1687384L + shot.restPos[0]) / 1572864) + 3 * (int) ((3170942L + shot.restPos[1]) / 1572864);
        assertEquals(true, call(Playfield.planner, "searchInCell", shot, cell));
        // The search leaves power one third above the first trial: 32768 + 21845 is 0.5 + 1/3 in
        // 16.16.
        assertEquals(32768 + 21845, shot.power);
        assertNotEquals(RoutePlanner.maxRange - 655360, shot.restCost);
    }
}
