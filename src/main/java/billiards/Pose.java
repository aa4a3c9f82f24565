package billiards;

/**
 * The AI's copy of the table: ball positions, the balls on it, and the line and pocket questions
 * the planner asks of them. Pockets are aimed at TrackGeometry.anchorPoints; balls are 2.5 wide.
 */
class Pose {
    /**
     * Sixteen balls; index 0 is the cue ball, which isBetween compares against.
     */
    int[][] positions = new int[16][3];
    /**
     * Bit b is set while ball b is on the table.
     */
    int ballMask;

    private int[] dir = new int[2];
    private int[] point = new int[2];

    // Cue positions up to 60 degrees either side of straight behind the ball count as playable
    private static final int WINDOW = 2796203;

    private static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    void applyPoses(int[][] src, int changedMask, int tableMask) {
        // Only balls in changedMask are copied, and only its low 16 bits count; the others keep
        // their old positions.
        for (int i = -1; (i = FixedMath.nextBit(changedMask & 0xFFFF, i)) != -1; ) {
            positions[i][0] = src[i][0];
            positions[i][1] = src[i][1];
            positions[i][2] = src[i][2];
        }
        ballMask = tableMask;
    }

    void setPositions(int[][] src) {
        applyPoses(src, 0xFFFF, ballMask);
    }

    void setMask(int mask) {
        ballMask = mask;
    }

    int ballMaskFor(int mask) {
        return mask & ballMask;
    }

    /**
     * Nearest ball (other than ignore, and ahead of from) whose centre comes within 2.5 of the
     * path of a ball from "from" to "to", or -1 when the path is clear.
     */
    int firstBlocker(int[] from, int[] to, int ignore) {
        dir[0] = to[0] - from[0];
        dir[1] = to[1] - from[1];
        int length = VectorMath.normalize(dir, dir);
        int found = -1;
        int nearest = Integer.MAX_VALUE;
        for (int b = -1; (b = FixedMath.nextBit(ballMask, b)) != -1; ) {
            int dx = positions[b][0] - from[0];
            int dy = positions[b][1] - from[1];
            int along = mul(dx, dir[0]) + mul(dy, dir[1]);
            int across = mul(dy, dir[0]) - mul(dx, dir[1]);
            // 163840 is 2.5 in 16.16. Balls behind the start, no nearer than the best so far, or
            // more than a ball width to the side are skipped.
            if (b == ignore || along <= 0 || along >= nearest || across <= -163840 || across >= 163840) {
                continue;
            }
            // A ball beside the segment blocks; a ball past the target blocks only if its centre
            // is within 2.5 of the end point.
            if (along <= length || FixedMath.sqrt(mul(along - length, along - length) + mul(across, across)) < 163840) {
                nearest = along;
                found = b;
            }
        }
        // dir is shared scratch, so this call overwrites what any other Pose method left in it.
        return found;
    }

    /**
     * Bit p set for each pocket p that ball has a clear path to.
     */
    int clearPocketMaskOf(int ball) {
        int mask = 0;
        for (int p = 0; p < 6; p++) {
            if (firstBlocker(positions[ball], TrackGeometry.anchorPoints[p], ball) == -1) {
                mask |= 1 << p;
            }
        }
        return mask;
    }

    /**
     * The point k * 2.5 behind ball on the line from pocket through it; k = 1 is where the cue
     * ball must touch it to send it into the pocket.
     */
    void computePoint(int[] out, int ball, int pocket, int k) {
        dir[0] = positions[ball][0] - TrackGeometry.anchorPoints[pocket][0];
        dir[1] = positions[ball][1] - TrackGeometry.anchorPoints[pocket][1];
        VectorMath.normalize(dir, dir);
        // k = 2 gives the point 5.0 behind the ball.
        out[0] = positions[ball][0] + mul(dir[0], 163840 * k);
        out[1] = positions[ball][1] + mul(dir[1], 163840 * k);
    }

    /**
     * Turns pt, where ball i must arrive to send ball j on, into the point where the cue ball
     * must touch ball i.
     */
    void movePoint(int[] pt, int j, int i) {
        dir[0] = positions[i][0] - pt[0];
        dir[1] = positions[i][1] - pt[1];
        VectorMath.normalize(dir, dir);
        pt[0] = positions[i][0] + mul(dir[0], 163840);
        pt[1] = positions[i][1] + mul(dir[1], 163840);
    }

    /**
     * The nearest pocket ball has a clear path to, else the nearest pocket.
     */
    int bestPocketOf(int ball) {
        int pockets = clearPocketMaskOf(ball);
        if (pockets == 0) {
            // 63 sets all six pocket bits, so a pocket is always returned, even when every path is
            // blocked.
            pockets = 63;
        }
        int best = -1;
        int nearest = Integer.MAX_VALUE;
        for (int p = -1; (p = FixedMath.nextBit(pockets, p)) != -1; ) {
            int dx = TrackGeometry.anchorPoints[p][0] - positions[ball][0];
            int dy = TrackGeometry.anchorPoints[p][1] - positions[ball][1];
            // Squared distance is enough to compare.
            int distance = mul(dx, dx) + mul(dy, dy);
            if (distance < nearest) {
                nearest = distance;
                best = p;
            }
        }
        return best;
    }

    /**
     * Ball can go into pocket when struck by a cue ball from "from": its path to the pocket is
     * clear and the cut is under 90 degrees.
     */
    boolean isClearPath(int[] from, int ball, int pocket) {
        if (firstBlocker(positions[ball], TrackGeometry.anchorPoints[pocket], ball) != -1) {
            return false;
        }
        computePoint(point, ball, pocket, 1);
        // The dot product is positive only when the cue ball's travel toward the contact point has
        // some component toward the pocket, so a cut of exactly 90 degrees fails.
        return mul(point[0] - from[0], TrackGeometry.anchorPoints[pocket][0] - positions[ball][0])
                + mul(point[1] - from[1], TrackGeometry.anchorPoints[pocket][1] - positions[ball][1]) > 0;
    }

    /**
     * Lowest angle (TrackGeometry.angleOf) from ball's contact point for pocket at which the cue
     * ball can be left to play it.
     */
    int lowAngleOf(int ball, int pocket) {
        return straightBack(ball, pocket) - WINDOW;
    }

    /**
     * Highest such angle.
     */
    int highAngleOf(int ball, int pocket) {
        return straightBack(ball, pocket) + WINDOW;
    }

    /**
     * Writes dir, like the other helpers.
     */
    private int straightBack(int ball, int pocket) {
        dir[0] = positions[ball][0] - TrackGeometry.anchorPoints[pocket][0];
        dir[1] = positions[ball][1] - TrackGeometry.anchorPoints[pocket][1];
        return TrackGeometry.angleOf(dir);
    }

    /**
     * Angle lies from low up to high, going round past a full turn if need be.
     */
    boolean isPlayable(int angle, int low, int high) {
        // Masking to 24 bits makes the differences wrap a full turn. With low 2^24 - 100, high 100
        // and angle 50, 150 <= 200, so the angle is playable.
        return (angle - low & 0xFFFFFF) <= (high - low & 0xFFFFFF);
    }

    /**
     * Ball lies between the cue ball and cushion edge (0 left, 1 top, 2 right, 3 bottom), so the
     * cue ball can drive it into that cushion.
     */
    boolean isBetween(int edge, int ball) {
        // Table y grows toward the top cushion, so edge 1 tests for the larger y.
        switch (edge) {
            case 0:
                return positions[ball][0] < positions[0][0];
            case 1:
                return positions[ball][1] > positions[0][1];
            case 2:
                return positions[ball][0] > positions[0][0];
            default:
                return positions[ball][1] < positions[0][1];
        }
    }
}
