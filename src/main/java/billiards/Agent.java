/*
 * Holds one candidate shot: power, spin, positions, ball and pocket indices, a state code and flag
 * bits, with measures in 16.16 fixed point. updateScore builds a score from power, spin, bumped
 * balls, cue travel and flags, scaled so a raw sum of 120.0 maps to 100.0. updateDifficulty and
 * updatePriority both read that score, so updateScore has to run before them for a current value.
 * Difficulty scales the score by a geometric factor chosen by state and maps it into stateRanges.
 * Priority blends focus proximity, target repetition and rest cost, then discounts by the score.
 * copy gives a duplicate that shares no arrays.
 */
package billiards;

public class Agent {
    /**
     * Difficulty range per state in whole units, indexed by state; zero rows belong to states
     * whose difficulty is always 0.
     */
    public static final int[][] stateRanges = {{10, 50}, {20, 60}, {0, 0}, {0, 0}, {0, 0}, {60, 80}, {0, 0}, {70, 100}};
    /**
     * Shot strength and vertical spin in 16.16; updateScore adds ten times each, taking spin by
     * magnitude.
     */
    int power, spinY;
    int spinX;
    int[] restPos = new int[2];
    int[] aimPoint = new int[2];
    int[] cuePos = new int[2];
    int cueTravel;
    /**
     * Bit set of bumped balls; updateScore adds 5.0 when any bit is set and 5.0 more when bitCount
     * exceeds one.
     */
    int bumpedMask;
    short targetIndex, partnerIndex, pathIndex;
    /**
     * -1 means no focus ball, so updatePriority skips its proximity term.
     */
    short focusIndex = -1;
    short focusPocket, otherIndex;

    int flags = 0;

    int score;
    int difficulty;
    int state;
    int priority;

    /**
     * 100.0 in 16.16; in states 3 and 4 updatePriority adds 100.0 minus this, so the default
     * contributes nothing.
     */
    int restCost = 6553600;


    /**
     * Copies every field; the arrays are new, so the copy never shares one of them with the
     * original.
     */
    protected Agent copy() {
        Agent agent = new Agent();
        agent.power = this.power;
        agent.spinY = this.spinY;
        agent.spinX = this.spinX;
        agent.restPos[0] = this.restPos[0];
        agent.restPos[1] = this.restPos[1];
        agent.cuePos[0] = this.cuePos[0];
        agent.cuePos[1] = this.cuePos[1];
        agent.aimPoint[0] = this.aimPoint[0];
        agent.aimPoint[1] = this.aimPoint[1];
        agent.targetIndex = this.targetIndex;
        agent.partnerIndex = this.partnerIndex;
        agent.focusIndex = this.focusIndex;
        agent.focusPocket = this.focusPocket;
        agent.pathIndex = this.pathIndex;
        agent.priority = this.priority;
        agent.state = this.state;
        agent.score = this.score;
        agent.difficulty = this.difficulty;
        agent.cueTravel = this.cueTravel;
        agent.bumpedMask = this.bumpedMask;
        agent.flags = this.flags;
        agent.otherIndex = this.otherIndex;
        agent.restCost = this.restCost;
        return agent;
    }

    boolean isSafety() {
        return 3 == this.state || 4 == this.state;
    }

    /**
     * Score in 16.16: 10*power + 10*|top spin|, 5.0 for any ball bumped and 5.0 more for two or
     * more, up to 50.0 by the cue ball's travel, 30.0 and 10.0 for flags 0 and 1.
     */
    public void updateScore(Pose field) {
        this.score = 0;
        // States 3, 4 and 6 keep a score of 0, which also gives them difficulty 0 and a priority
        // ratio of 1.0.
        if (3 == this.state || 4 == this.state || 6 == this.state) return;

        this.score += fixedMul(655360, this.power);

        this.score += fixedMul(655360, Math.abs(this.spinY));

        if (0 != this.bumpedMask) {
            this.score += 327680;
            if (1 < FixedMath.bitCount(this.bumpedMask)) {
                this.score += 327680;
            }
        }

        // Travel as a fraction of 12683768, then weighted by 50.0: travel of exactly 12683768 adds
        // 50.0, half of it adds 25.0.
        int weightRatio = (int) (((long) this.cueTravel << 16) / 12683768L);
        this.score += fixedMul(weightRatio, 3276800);
        if (hasFlag(0)) {
            this.score += 1966080;
        }
        if (hasFlag(1)) {
            this.score += 655360;
        }
        // Divides the sum by 120.0 and multiplies by 100, so a sum of 60.0 becomes 50.0 and 120.0
        // becomes 100.0.
        this.score = (int) (((long) this.score << 16) / 7864320L);
        this.score *= 100;
    }


    /**
     * Reads score, so updateScore must run first; the state picks a 0..1 factor from table
     * geometry, and score times factor, taken as a fraction of 100.0, is mapped into the state's
     * row of stateRanges.
     */
    void updateDifficulty(Pose field) {
        if (3 == this.state || 4 == this.state || 6 == this.state) {
            this.difficulty = 0;
            return;
        }
        // States without a case, such as 2, keep factor 1.0; state 2's range row is zero, so its
        // result is 0 anyway.
        int factor = 65536;
        switch (this.state) {
            case 0:
                // Distance from ball 0 to the target, found by summing squared 16.16 coordinate
                // differences and taking FixedMath.sqrt.
                int dist = FixedMath.sqrt((int) ((long) (field.positions[0][0] - field.positions[this.targetIndex][0]) * (field.positions[0][0] - field.positions[this.targetIndex][0]) >> 16) + (int) ((long) (field.positions[0][1] - field.positions[this.targetIndex][1]) * (field.positions[0][1] - field.positions[this.targetIndex][1]) >> 16));
                if (0 > dist) {
                    // Distances are clamped before being turned into the 0..1 factor.
                    dist = 0;
                } else if (3374769 < dist) {
                    dist = 3374769;
                }
                int min = dist;

                dist = FixedMath.sqrt((int) ((long) (field.positions[this.targetIndex][0] - TrackGeometry.pocketCenters[this.pathIndex][0]) * (field.positions[this.targetIndex][0] - TrackGeometry.pocketCenters[this.pathIndex][0]) >> 16) + (int) ((long) (field.positions[this.targetIndex][1] - TrackGeometry.pocketCenters[this.pathIndex][1]) * (field.positions[this.targetIndex][1] - TrackGeometry.pocketCenters[this.pathIndex][1]) >> 16));
                if (0 > dist) {
                    dist = 0;
                } else if (5505024 < dist) {
                    dist = 5505024;
                }
                // The two caps, 3374769 and 5505024, add up to 8879793, so the factor reaches 1.0
                // only when both distances sit at their caps.
                factor = (int) (((long) (min + dist) << 16) / 8879793L);
                break;
            case 1:
                dist = TrackGeometry.deflectionAngle(field.positions[this.targetIndex], TrackGeometry.pocketCenters[this.pathIndex], field.positions[0]);
                if (0 > dist) {
                    dist = 0;
                } else if (4194304 < dist) {
                    dist = 4194304;
                }
                // Deflection angle capped at 64.0 becomes a 0..1 factor; 32.0 gives 0.5.
                factor = (int) (((long) dist << 16) / 4194304L);
                break;
            case 5:
                dist = FixedMath.sqrt((int) ((long) (field.positions[this.partnerIndex][0] - field.positions[this.targetIndex][0]) * (field.positions[this.partnerIndex][0] - field.positions[this.targetIndex][0]) >> 16) + (int) ((long) (field.positions[this.partnerIndex][1] - field.positions[this.targetIndex][1]) * (field.positions[this.partnerIndex][1] - field.positions[this.targetIndex][1]) >> 16));
                if (0 > dist) {
                    dist = 0;
                } else if (786432 < dist) {
                    dist = 786432;
                }
                // Target-to-partner distance over a cap of 12.0; a distance of 6.0 gives 0.5.
                factor = (int) (((long) dist << 16) / 786432L);
                break;
            case 7:
                dist = FixedMath.sqrt((int) ((long) (field.positions[this.targetIndex][0] - TrackGeometry.pocketCenters[this.pathIndex][0]) * (field.positions[this.targetIndex][0] - TrackGeometry.pocketCenters[this.pathIndex][0]) >> 16) + (int) ((long) (field.positions[this.targetIndex][1] - TrackGeometry.pocketCenters[this.pathIndex][1]) * (field.positions[this.targetIndex][1] - TrackGeometry.pocketCenters[this.pathIndex][1]) >> 16));
                if (0 > dist) {
                    dist = 0;
                } else if (5505024 < dist) {
                    dist = 5505024;
                }
                factor = (int) (((long) dist << 16) / 5505024L);
                break;
        }
        this.difficulty = 0;
        this.difficulty = fixedMul(this.score, factor);
        // The difficulty is mapped into the state's range: with state 0 (10..50) and
        // difficulty/100 = 0.5 the result is 10 + 40*0.5 = 30.0.
        int rangeLow = stateRanges[this.state][0] << 16;
        int rangeWidth = (stateRanges[this.state][1] << 16) - rangeLow;
        // Divides by 100.0, so a score of 100.0 with factor 1.0 lands on the top of the range.
        this.difficulty = (int) (((long) this.difficulty << 16) / 6553600L);
        this.difficulty = rangeLow + fixedMul(rangeWidth, this.difficulty);
    }

    /**
     * Adds a focus proximity term, 10.0 for repeating lastTarget and either the rest-cost term or
     * a fixed 30.0, then scales the total by (100.0 - score)/100.0.
     */
    void updatePriority(Pose field, int previousTarget, int lastTarget) {
        this.priority = 0;
        if (-1 != this.focusIndex) {
            int dist = FixedMath.sqrt((int) ((long) (this.cuePos[0] - field.positions[this.focusIndex][0]) * (this.cuePos[0] - field.positions[this.focusIndex][0]) >> 16) + (int) ((long) (this.cuePos[1] - field.positions[this.focusIndex][1]) * (this.cuePos[1] - field.positions[this.focusIndex][1]) >> 16));

            // close is 1.0 when the cue position lies on the focus ball and 0 at 48.0 units away;
            // it goes negative beyond that.
            int close = (int) (((long) (3145728 - dist) << 16) / 3145728L);
            // Weighted by 50.0: a cue position 24.0 units from the focus ball adds 25.0.
            this.priority += fixedMul(3276800, close);
        }
        if (-1 != lastTarget && this.targetIndex == lastTarget) {
            this.priority += 655360;
        }
        // For states 3 and 4 a lower rest cost raises priority, with the cost first clamped to at
        // least 0.
        if (3 == this.state || 4 == this.state) {
            this.restCost = 0 > this.restCost ? 0 : this.restCost;
            this.priority += 6553600 - this.restCost;
        } else {
            this.priority += 1966080;
        }
        // Higher scores lower priority: a score of 25.0 gives ratio 0.75, and 100.0 gives 0.
        int ratio = (int) (((long) (6553600 - this.score) << 16) / 6553600L);
        this.priority = fixedMul(this.priority, ratio);
    }

    boolean hasFlag(int bit) {
        return (this.flags & 1 << bit) != 0;
    }

    void setFlag(int bit) {
        this.flags |= 1 << bit;
    }

    /** Multiplies two 16.16 fixed point values. */
    private static int fixedMul(int a, int b) {
        // When the signs differ the product is formed from positive operands and negated, so the
        // shift rounds toward zero: raw -1 times 0.5 gives 0, not -1.
        return ((a ^ b) & 0x80000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }
}
