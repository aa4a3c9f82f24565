/*
 * Runs the rules and ball physics of a pool table. Per-ball data sit in static arrays indexed by
 * ball number, and sets of balls are 16-bit masks where bit n is ball n. A shot goes through
 * applyShot and startShot, which snapshots the legal and target masks. Then update waits
 * phaseLength and drives runPhysics, which ticks simulate until nothing moves and calls
 * finishShot. finishShot scores the shot through computeResult and accumulate, then ends the turn
 * or awards the round, and the next enterState(0) reads shotResult before clearing it. Rules
 * branch on PoolGame.optionIndex and mode, and playAiShot feeds a RoutePlanner candidate into
 * applyShot.
 */
package billiards;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// All coordinates, speeds and spins are 16.16 fixed-point values.
class Playfield {
    /**
     * Static and assigned in the constructor, so randomRange and every static helper that draws
     * from it need a Playfield to have been built first. Each new instance replaces it.
     */
    public static Rng rng;
    public Pose pose;
    public static RoutePlanner planner;
    /**
     * Current phase number set by enterState, and -1 until the first call. update runs physics
     * only in states 4 and 6.
     */
    public int state = -1;
    public int prevState = -1;
    /**
     * Time since the last enterState, advanced by Application.timeStep in update. Physics starts
     * once it passes phaseLength.
     */
    public int elapsed;
    public int stateParam;
    /**
     * Per ball: x, y and height. A height of exactly 81920 marks a ball on the cloth, and every
     * collision, friction and pocket test checks for it. dropIntoPocket lowers it, and simulate
     * pockets the ball once it falls below -393216.
     */
    public static int[][] positions = new int[16][3];
    /**
     * Velocity per ball in x, y and height. simulate treats a component strictly between -16 and
     * 16 raw units as stopped.
     */
    public static int[][] velocities = new int[16][3];
    /**
     * Index 0 is the side spin and index 1 the spin that stepBall compares with
     * BallPhysics.naturalSpin. startShot fills both for ball 0.
     */
    public static int[][] spins = new int[16][2];
    /**
     * Heading kept per ball for friction and stepBall. simulate zeroes it once the ball is at
     * rest.
     */
    public static int[][] directions = new int[16][2];
    /**
     * Bit j of contacts[i] is set by collideBalls when i and j collide, and cleared again by
     * pruneContacts. While it is set, findCollision ignores that pair, so touching balls are not
     * collided twice.
     */
    public static int[] contacts = new int[16];
    /**
     * Bit j of touching[i] means the balls overlapped when the shot started, as computed by
     * updateTouching. resolveCluster clears bits as it passes momentum on.
     */
    public static int[] touching = new int[16];
    /**
     * Ball slots in use: 16, or 10 for rack layout 2. Every per-ball loop stops here.
     */
    public static int ballCount = 16;
    /**
     * Bit n is set while ball n is on the table. Ball 0 is the ball startShot drives.
     */
    public static int ballsOnTable = 0;
    public static int lastHitBall = 0;
    /**
     * Balls whose last friction step reported rolling. collideBalls clears the pair's bits and a
     * cushion bounce sets the ball's bit.
     */
    public static int rollingMask = 0;
    /**
     * Rebuilt on every simulate tick. runPhysics ends the shot when it reaches 0.
     */
    public static int movingMask = 0;
    /**
     * Collects every ball that moved during the shot so finishShot updates only those poses.
     */
    public static int changedMask = 0;
    /**
     * Balls that reached a cushion after ball 0's first contact, plus object balls dropped into a
     * pocket. isLegalBreak and rule 6 read it.
     */
    public static int cushionMask = 0;
    /**
     * 0, 1 or 2 computer sides. With 1, only player 1 is the computer (see updateAiTurn).
     */
    public static int computerPlayers = 1;
    public static int mode = 0;
    public static int level = 1;
    public static int currentPlayer = 0;
    /**
     * Called ball, or -1 when nothing is called. It pairs with calledPocket, and computeResult and
     * accumulate compare calledPocket with targetBallPocket, which pocketBall fills when this ball
     * drops.
     */
    public static int targetBall = -1;
    public static int calledPocket = -1;
    public static int targetBallPocket = -1;
    /**
     * Delay, in elapsed time, before physics starts for a shot. startShot sets it from power.
     */
    public static int phaseLength = 65536;
    public static int playerCount = 2;
    public static boolean aiTurn = false;
    public static boolean finished = true;
    public static boolean forfeited = false;
    public static int lastResult = -1;
    /**
     * setupPlayers fills all eight entries, but only entries 0 and 1 are saved and restored.
     */
    public static int[] scores = new int[8];
    public static int shotCount = 0;
    public static int turnScore = 0;
    /**
     * Balls pocketed during the current shot, cleared by startShot.
     */
    public static int pocketedMask = 0;
    /**
     * Captured by startShot before any ball moves, so the rules judge the table as it stood at the
     * strike.
     */
    public static int targetMaskAtShot = 0;
    public static int legalMaskAtShot = 0;
    public static int allowedMask = 0;
    /**
     * Ball whose pocketing settles the frame: 8, 9, or 0 when setupPocketRules names none. Every
     * use first checks that it is above 0.
     */
    public static int eightBall = 0;
    public static int targetScore = 20;
    /**
     * Outcome of finishShot: 1 for an allowed ball pocketed, 0 for nothing, 2 for an option 4
     * success, and negative codes for fouls and frame ends. enterState(0) reads it and then resets
     * it.
     */
    public static int shotResult = 0;
    /**
     * 0 when the shot was clean, otherwise the code computeResult chose.
     */
    public static int foulReason = 0;
    public static int firstHitBall = 0;
    public static int firstPocket = -1;
    /**
     * Last ball in the chain of contacts started by ball 0. It moves on each time the chain ball
     * strikes another ball.
     */
    public static int chainBall = 0;
    /**
     * True when player 0 owns balls 1 to 7 (mask 0xfe) and player 1 owns 9 to 15. Only meaningful
     * once openTable is false.
     */
    public static boolean firstPlayerLow = false;
    public static boolean openTable = false;
    public static boolean turnEnded = false;
    /**
     * While set, computeResult skips the no-contact, wrong-first-ball and wrong-pocket fouls.
     * finishShot clears it after one shot.
     */
    public static boolean freeShot = false;
    public static boolean wasHit = false;
    public static boolean ballInHand = false;
    public static boolean wallHit = false;
    /**
     * Visits left before endTurn(false) hands over. A -2 result sets it to 2 so the next player
     * gets an extra visit.
     */
    public static int turnsLeft = 0;
    public static boolean enabled = true;
    public static int totalTicks = 0;
    /**
     * Used in modes 3 and 4. At 0, finishShot records the resulting table as the snapshot.
     * enterState(0) sets 1, a matched attempt sets 2, and a judged attempt sets 3.
     */
    public static int challengeState = 0;
    /**
     * Table, first contact and first pocket recorded from the snapshot shot, and in mode 4 also
     * ball 0's resting point in snapshotPos.
     */
    public static int snapshotMask = 0;
    public static int snapshotFirstHit = 0;
    public static int snapshotPocket = -1;
    public static int attemptsLeft = 0;
    public static int[] snapshotPos = new int[2];
    /**
     * Largest distance ball 0 may end from snapshotPos in mode 4. 0 turns the check off.
     */
    public static int aimTolerance = 0;
    public static int timeLeft = 0;
    /**
     * Rows of ball numbers from the apex row outward, one layout per PoolGame.optionIndex. Layout
     * 2 holds nine object balls for a 10-slot game, and layouts 3 and 4 are identical.
     */
    private static int[][][] rackLayouts = {{{1}, {2, 10}, {9, 8, 4}, {5, 14, 3, 11}, {15, 7, 12, 13, 6}},
            {{1}, {2, 11}, {12, 8, 3}, {7, 10, 4, 13}, {15, 14, 5, 9, 6}}, {{1}, {3, 2}, {5, 9, 4}, {7, 6}, {8}},
            {{1}, {2, 9}, {10, 8, 3}, {5, 12, 4, 11}, {15, 14, 7, 13, 6}},
            {{1}, {2, 9}, {10, 8, 3}, {5, 12, 4, 11}, {15, 14, 7, 13, 6}}};
    /**
     * Where ball 0 stood when the shot was struck.
     */
    public static int[] shotOrigin = new int[3];
    /**
     * Sound id that update plays once physics starts, then resets to -1.
     */
    public static int strikeSound = -1;
    /**
     * Starts at 1, so startFrame gives the first break to player 0. endTurn records whoever held
     * the break, and the next frame goes to the other player.
     */
    public int breakingPlayer = 1;
    /**
     * True until the first turn of a frame ends. isBreakShot needs it.
     */
    public static boolean breakPending = true;
    public static boolean tableMatches = false;
    public static boolean contactMatches = false;
    /**
     * Scratch vectors shared by all methods below. Each call overwrites them, so these methods
     * must not be interleaved.
     */
    private static int[] aimDir = new int[2];
    private static int[] aimPos = new int[2];
    private static int[] tmpA = new int[2];
    private static int[] tmpB = new int[2];
    private static int[] tmpC = new int[2];
    private static int[] tmpD = new int[2];
    private static int[] hitPoint = new int[2];
    private static int[] toBall = new int[2];
    private static int[] closestPoint = new int[2];
    private static int[] perpendicular = new int[2];
    /**
     * Sum of the step and impact costs stepBall reports. clearAll resets it.
     */
    public int travelTime = 0;
    /**
     * Stuck tracker kept across stepBall calls: the last ball stepped, its start point and how
     * many calls it barely moved.
     */
    private static int stuckBall = -1;
    private static int[] stuckPos = new int[2];
    private static int stuckFrames = 0;
    private static int[] nextPos = new int[2];
    private static int[] cushionPoint = new int[2];
    private static int[] velDir = new int[2];
    private static int[] velNext = new int[2];
    private static int[] tmpQ = new int[3];
    private static int[] separation = new int[2];
    public static int lastPocket = -1;
    private static int[] previousPos = new int[2];
    public static int[] cushionTangent = new int[2];
    private static int[] toPocket = new int[2];
    private static int frameCount = 0;
    private static int[] pathDir = new int[2];
    private static int[] pathHit = new int[2];
    private static int[] neighbourDir = new int[2];
    private static int[] splitVelocity = new int[3];
    private static int[] splitResult = new int[3];
    private static int[] velocityDelta = new int[2];
    private static int[] moveDir = new int[2];
    int ballRadius = 8388608;
    private static int timeAccumulator = 0;
    /**
     * Four lines given as a point and a direction: y = 3170942 and y = -3170942 running along x,
     * and x = -1687384 and x = 1687384 running along y. These are the outer limits used by
     * isOutOfBounds, and predictPocket casts rays against them.
     */
    public static final int[][][] walls = {{{-1687384, 3170942, 0}, {65536, 0, 0}},
            {{-1687384, -3170942, 0}, {65536, 0, 0}}, {{-1687384, -3170942, 0}, {0, 65536, 0}},
            {{1687384, -3170942, 0}, {0, 65536, 0}}};
    private static int[] probeVelocity = new int[3];
    private static int[] probeEnd = new int[3];
    private static int[] probeHit = new int[3];
    private static int[] probeCandidate = new int[3];

    /**
     * Builds the random source, pose store and planner, seeds the random source from the clock,
     * and links the planner to this instance's pose.
     */
    public Playfield() {
        rng = new Rng();
        pose = new Pose();
        planner = new RoutePlanner();
        rng.seed((int) System.currentTimeMillis());
        planner.attach(pose, this);
    }

    /**
     * A break only exists in mode 0 while breakPending holds: either before any shot, or in state
     * 6 once finishShot has already counted the shot, so shotCount is 1.
     */
    public boolean isBreakShot() {
        if (mode == 0 && breakPending && shotCount == 0) {
            return true;
        }
        if (mode == 0 && breakPending && state == 6 && shotCount == 1) {
            return true;
        }
        return false;
    }

    /**
     * Reads the search range and skill from Levels.levelTable. Lower skill gets more angle steps:
     * skill 25 gives 6, skill 50 gives 4 and skill 80 gives 2, passed with skill / 10 (5 for skill
     * 50).
     */
    public static void setLevel(int newLevel) {
        level = newLevel;
        int searchRange = Levels.levelTable[level][2];
        int safetyRadius = 15;
        int skill = Levels.levelTable[level][1];
        int angleSteps = 2;
        if (skill < 30) {
            angleSteps = 6;
        } else if (skill < 70) {
            angleSteps = 4;
        }
        RoutePlanner.setTuning(searchRange, safetyRadius, angleSteps, skill / 10);
    }

    /**
     * Folds the raw value into the inclusive range, so randomRange(10, 30) yields one of 21
     * values.
     */
    public static final int randomRange(int min, int max) {
        return Math.abs(rng.nextValue()) % (max - min + 1) + min;
    }

    /**
     * Flips currentPlayer around the targetMask call and restores it, so the shared static is back
     * to its old value on return.
     */
    public int opponentTargetMask() {
        currentPlayer = 1 - currentPlayer;
        int mask = targetMask();
        currentPlayer = 1 - currentPlayer;
        return mask;
    }

    public int targetMask() {
        return filterTargets(ballsOnTable);
    }

    /**
     * Modes other than 0 and 1 allow every candidate. Otherwise the option picks an allowed set,
     * and only candidates inside it survive the final AND.
     */
    public int filterTargets(int candidates) {
        if (mode != 0 && mode != 1) {
            return candidates;
        }
        int allowed = 0;
        switch (PoolGame.optionIndex) {
            case 0:
            case 1:
                {
                    // Player 0 owns balls 1 to 7 when firstPlayerLow is set, and player 1 owns
                    // them when it is clear.
                    boolean ownsLow = currentPlayer == 0 && firstPlayerLow || currentPlayer == 1 && !firstPlayerLow;
                    if (openTable) {
                        // 65278 is 0xfefe, every ball except 0 and 8.
                        allowed = 65278;
                        break;
                    }
                    if (ownsLow) {
                        // Once the player's own group is gone from the candidates, only ball 8
                        // (mask 256) is allowed.
                        if ((candidates & 0xfe) == 0) {
                            allowed = 256;
                            break;
                        }
                        allowed = 254;
                        break;
                    }
                    if ((candidates & 0xfe00) == 0) {
                        allowed = 256;
                        break;
                    }
                    allowed = 65024;
                    break;
                }
            case 2:
                {
                    // Only the lowest object ball among the candidates is allowed. If there is
                    // none, the mask stays 0.
                    int lowest = FixedMath.nextBit(candidates, 0);
                    if (lowest != -1) {
                        allowed = 1 << lowest;
                    }
                    break;
                }
            case 3:
            case 4:
                // 65534 is 0xfffe, every ball but 0.
                allowed = 65534;
                break;
            default:
                break;
        }
        return allowed & candidates;
    }

    /**
     * Balls that may be pocketed without a foul. Options 0 and 1 use the player's target group,
     * and the other known options allow every object ball still on the table.
     */
    public int legalMask() {
        int mask = 0;
        switch (PoolGame.optionIndex) {
            case 0:
            case 1:
                mask = targetMask();
                break;
            case 2:
                mask = 65534;
                break;
            case 3:
            case 4:
                mask = 65534;
                break;
            default:
                break;
        }
        return mask & ballsOnTable;
    }

    /**
     * Sets which pockets count toward a success (allowedMask) and which ball settles the frame.
     * Options 3 and 4 leave eightBall at 0, so finishShot never treats a ball as deciding the
     * frame there.
     */
    public void setupPocketRules() {
        allowedMask = 0;
        eightBall = 0;
        switch (PoolGame.optionIndex) {
            case 0:
            case 1:
                allowedMask = targetMaskAtShot;
                eightBall = 8;
                break;
            case 2:
                allowedMask = 65534;
                eightBall = 9;
                break;
            case 3:
            case 4:
                allowedMask = 65534;
                break;
            default:
                break;
        }
        allowedMask &= ballsOnTable;
    }

    /**
     * Ball in hand is only granted in modes 0 and 4.
     */
    public static boolean allowsBallInHand() {
        if (mode != 0 && mode != 4) {
            return false;
        }
        return true;
    }

    public static boolean isSpecialMode() {
        if (PoolGame.optionIndex != 0 && PoolGame.optionIndex != 4) {
            return true;
        }
        return false;
    }

    /**
     * A free shot after a foul is given only in mode 0 under option 0, and leads to result -2 in
     * resultForFoul.
     */
    public static boolean grantsFreeShot() {
        if (mode != 0) {
            return false;
        }
        return PoolGame.optionIndex == 0;
    }

    public static boolean hasBallGroups() {
        return PoolGame.optionIndex == 0 || PoolGame.optionIndex == 1;
    }

    /**
     * Outside mode 0 no rule applies. In mode 0 every rule holds except rule 6, which holds only
     * under options other than 0 and 4.
     */
    public static boolean isRuleActive(int rule) {
        if (mode != 0) {
            return false;
        }
        switch (rule) {
            case 6:
                return PoolGame.optionIndex != 0 && PoolGame.optionIndex != 4;
            default:
                return true;
        }
    }

    /**
     * Passing -1 asks whether a call is needed before any ball is chosen. Under option 0 that is
     * only when ball 8 is legal, and option 3 always needs a call.
     */
    public boolean requiresCall(int ball) {
        if (mode != 0) {
            return false;
        }
        if (PoolGame.optionIndex == 0 && ball == 8) {
            return true;
        }
        if (PoolGame.optionIndex == 0 && ball == -1) {
            if ((legalMask() & 0x100) != 0) {
                return true;
            }
            return false;
        }
        if (PoolGame.optionIndex == 3) {
            return true;
        }
        return false;
    }

    public static boolean isPast8(int ball) {
        if (PoolGame.optionIndex == 0) {
            return false;
        }
        if (ball > 8) {
            return true;
        }
        return false;
    }

    public static boolean isStandardGame() {
        if (PoolGame.optionIndex == 0) {
            return true;
        }
        return false;
    }

    public static boolean isSurvivalGame() {
        if (PoolGame.optionIndex == 4) {
            return true;
        }
        return false;
    }

    /**
     * Style 0 gives 0 for ball 0, 8 for ball 8, 1 for balls 1 to 7 and 3 for balls 9 to 15. Any
     * other style maps 9 to 15 onto 1 to 7, so ball 12 gives 4.
     */
    public static int ballGroup(int ball, int style) {
        if (ball == 0) {
            return 0;
        }
        if (style == 0) {
            if (ball == 8) {
                return 8;
            }
            if (ball < 8) {
                return 1;
            }
            return 3;
        }
        if (ball <= 8) {
            return ball;
        }
        return ball - 8;
    }

    /**
     * A computer break is always legal. Otherwise the break needs a pocketed legal ball or enough
     * object balls in cushionMask, which also holds object balls that dropped.
     */
    static boolean isLegalBreak(int pocketedCount) {
        if (aiTurn) {
            return true;
        }
        int cushionBalls = FixedMath.bitCount(cushionMask);
        // Ball 0 is left out of the count of object balls that reached a cushion.
        int objectCushions = (cushionMask & 1) != 0 ? cushionBalls - 1 : cushionBalls;
        boolean cueOffTable = (ballsOnTable & 1) == 0;
        switch (PoolGame.optionIndex) {
            case 0:
            case 1:
            case 2:
                // Example: no legal ball pocketed and three object balls at cushions gives false,
                // which computeResult turns into foul 5.
                return pocketedCount > 0 || objectCushions >= 4;
            case 3:
                // Option 3 accepts a break with nothing pocketed if ball 0 reached a cushion or
                // left the table and at least two object balls did too.
                if (pocketedCount == 0 && ((cushionMask & 1) != 0 || cueOffTable) && objectCushions >= 2) {
                    return true;
                }
                // Option 3 also accepts a break where the called ball went into the called pocket.
                if (calledPocket != -1 && calledPocket == targetBallPocket) {
                    return true;
                }
                break;
            case 4:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Scans from the highest player number down and returns -1 when nobody has points.
     */
    public static int lastActivePlayer() {
        for (int player = playerCount - 1; player >= 0; player--) {
            if (scores[player] > 0) {
                return player;
            }
        }
        return -1;
    }

    public static int nextPlayer() {
        if (PoolGame.optionIndex == 4) {
            return nextActivePlayer();
        }
        return 1 - currentPlayer;
    }

    /**
     * Skips players without points. Example: three players, scores {2, 0, 1} and currentPlayer 0
     * gives 2. If nobody else has points, the loop comes back to currentPlayer.
     */
    public static int nextActivePlayer() {
        int player = currentPlayer;
        do {
            player = (player + 1) % playerCount;
        } while (player != currentPlayer && scores[player] <= 0);
        return player;
    }

    // Returns the only player with points left, or -1 if there are several.
    public static int soleActivePlayer() {
        int active = 0;
        int found = -1;
        for (int player = 0; player < playerCount; player++) {
            if (scores[player] > 0) {
                found = player;
                // Stops as soon as a second player with points appears.
                if (++active > 1) {
                    return -1;
                }
            }
        }
        return found;
    }

    /**
     * Tests the fouls in priority order and keeps only the first that matches: 5 failed break, 2
     * ball 0 pocketed, 1 nothing hit, 4 wrong first ball, 3 a non-legal ball pocketed, 8 called
     * pocket missed, 6 no cushion. A foul that also dropped eightBall then becomes 7.
     */
    void computeResult() {
        foulReason = 0;
        int pocketedLegal = pocketedMask & legalMaskAtShot;
        // Object balls pocketed that were not legal when the shot began. The 0xfffe mask keeps
        // ball 0 out.
        int pocketedOther = pocketedMask & ~pocketedLegal & 0xfffe;
        // Option 1 ignores wrong-group pockets unless ball 8 went down.
        if (PoolGame.optionIndex == 1 && (pocketedMask & 0x100) == 0) {
            pocketedOther = 0;
        }
        if (mode == 0 && isBreakShot() && !isLegalBreak(pocketedLegal)) {
            foulReason = 5;
        } else if ((pocketedMask & 1) != 0) {
            foulReason = 2;
        } else if (mode == 0 && !freeShot && firstHitBall == 0) {
            foulReason = 1;
        } else if (!freeShot && (targetMaskAtShot & 1 << firstHitBall) == 0) {
            foulReason = 4;
        } else if (!freeShot && pocketedOther > 0) {
            foulReason = 3;
        } else if ((pocketedOther & 1 << eightBall) != 0) {
            foulReason = 3;
        } else if (pocketedLegal > 0 && targetBall != -1 && calledPocket != targetBallPocket) {
            foulReason = 8;
        } else if (isRuleActive(6) && cushionMask == 0) {
            foulReason = 6;
        }
        if (foulReason != 0 && eightBall > 0 && (pocketedMask & 1 << eightBall) != 0) {
            foulReason = 7;
        }
    }

    /**
     * Maps the foul to a shotResult code: ordinary fouls give -2 when a free shot is granted and
     * -1 otherwise, a failed break gives -7, foul 7 gives -4, and foul 8 or any other code gives
     * -3.
     */
    int resultForFoul() {
        switch (foulReason) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                return grantsFreeShot() ? -2 : -1;
            case 5:
                return -7;
            case 7:
                return -4;
            case 8:
                return -3;
            default:
                return -3;
        }
    }

    /**
     * Scores one point per legal ball pocketed on a clean shot, so two legal balls add 2 to the
     * player's score and to turnScore. Option 3 scores only when the called pocket matched, and
     * option 4 never scores here.
     */
    void accumulate() {
        int pocketedLegal = pocketedMask & legalMaskAtShot;
        int points = foulReason == 0 ? FixedMath.bitCount(pocketedLegal) : 0;
        switch (PoolGame.optionIndex) {
            case 3:
                if (targetBallPocket == calledPocket) {
                    scores[currentPlayer] += points;
                    turnScore += points;
                }
                break;
            case 4:
                break;
            default:
                scores[currentPlayer] += points;
                turnScore += points;
                break;
        }
    }

    /**
     * Puts ball 0 back on the table at its fixed spot, at the resting height 81920 that the
     * on-cloth tests compare against.
     */
    public void placeCueBall() {
        ballsOnTable |= 1;
        positions[0][0] = 0;
        positions[0][1] = -1585471;
        positions[0][2] = 81920;
    }

    /**
     * Type 4 starts every player on 3 points, which finishShot then removes one at a time under
     * option 4. All other types start on 0.
     */
    public void setupPlayers(int type, int players) {
        playerCount = players;
        int startScore = 0;
        if (type == 4) {
            startScore = 3;
        }
        for (int player = 0; player < 8; player++) {
            scores[player] = startScore;
        }
        PoolGame.updateScoreText();
    }

    /**
     * Clears the table, places ball 0, lays out each row of the chosen layout and stops every
     * ball. The slot count must be set before the rows are placed, since the zeroing loop stops at
     * ballCount.
     */
    public void rackBalls(int layout) {
        ballsOnTable = 0;
        placeCueBall();
        // Each expression of the form ((a ^ b) & 0x8000000) != 0 ? ... : ... is a 16.16 multiply
        // of a and b done in a long and shifted down 16 bits; the two branches differ only in
        // which way the last bit rounds. Here the row spacing is the 163840 ball diameter times
        // FixedMath.parse("0.886").
        int spacing = ((0x28000 ^ FixedMath.parse("0.886")) & 0x8000000) != 0
                ? -(int) (-163840L * FixedMath.parse("0.886") >> 16)
                : (int) (163840L * FixedMath.parse("0.886") >> 16);
        ballCount = 16;
        if (layout == 2) {
            ballCount = 10;
        } else {
            ballCount = 16;
        }
        // The apex row sits two spacings before 1585471, the mirror of ball 0's spot at -1585471,
        // and each later row is one spacing further on.
        int topRowY = 1585471 - spacing * 2;
        int[][] rows = rackLayouts[layout];
        for (int row = 0; row < rows.length; row++) {
            placeRow(rows[row], topRowY + spacing * row);
        }
        for (int ball = 0; ball < ballCount; ball++) {
            velocities[ball][2] = 0;
            velocities[ball][1] = 0;
            velocities[ball][0] = 0;
            spins[ball][1] = 0;
            spins[ball][0] = 0;
        }
        shotCount = 0;
        if (mode == 0) {
            // In mode 0 all sixteen poses (mask 65535) are refreshed from the new positions.
            pose.applyPoses(positions, 65535, ballsOnTable);
        }
    }

    /**
     * Box test for the rack area: x within three spacings of the centre line, and y from the apex
     * row to three spacings beyond it.
     */
    public boolean isInPlace(int ball) {
        int spacing = ((0x28000 ^ FixedMath.parse("0.886")) & 0x8000000) != 0
                ? -(int) (-163840L * FixedMath.parse("0.886") >> 16)
                : (int) (163840L * FixedMath.parse("0.886") >> 16);
        int topRowY = 1585471 - spacing * 2;
        return positions[ball][0] >= -spacing * 3 && positions[ball][0] <= spacing * 3
                && positions[ball][1] >= topRowY && positions[ball][1] <= topRowY + 3 * spacing;
    }

    /**
     * Re-racks the balls not on the table around those still in play. Ball 0 is moved to its spot
     * if it lies in the rack area, and the lowest object ball found there moves to the centre if
     * ball 0 was moved, or otherwise to ball 0's spot. Rows after the apex of layout 3 are then
     * filled by scatterRow.
     */
    public void rerack() {
        int firstBall = FixedMath.nextBit(ballsOnTable, 0);
        boolean cuePlaced = false;
        if (isInPlace(0)) {
            placeCueBall();
            cuePlaced = true;
        }
        if (firstBall != -1 && isInPlace(firstBall)) {
            if (cuePlaced) {
                positions[firstBall][1] = 0;
                positions[firstBall][0] = 0;
            } else {
                positions[firstBall][0] = 0;
                positions[firstBall][1] = -1585471;
            }
        }
        int spacing = ((0x28000 ^ FixedMath.parse("0.886")) & 0x8000000) != 0
                ? -(int) (-163840L * FixedMath.parse("0.886") >> 16)
                : (int) (163840L * FixedMath.parse("0.886") >> 16);
        int topRowY = 1585471 - spacing * 2;
        int[][] rows = rackLayouts[3];
        for (int row = 1; row < rows.length; row++) {
            scatterRow(rows[row], topRowY + spacing * row);
        }
        for (int ball = 0; ball < ballCount; ball++) {
            velocities[ball][2] = 0;
            velocities[ball][1] = 0;
            velocities[ball][0] = 0;
            spins[ball][1] = 0;
            spins[ball][0] = 0;
        }
        if (mode == 0) {
            pose.applyPoses(positions, 65535, ballsOnTable);
        }
    }

    /**
     * Centres the row on x = 0 with one diameter between slots. A 5-ball row gets x = -327680,
     * -163840, 0, 163840 and 327680.
     */
    private void placeRow(int[] balls, int y) {
        for (int slot = 0; slot < balls.length; slot++) {
            int ball = balls[slot];
            positions[ball][0] = -163840 * (balls.length - 1) / 2 + 163840 * slot;
            positions[ball][1] = y;
            positions[ball][2] = 81920;
            ballsOnTable |= 1 << ball;
        }
    }

    /**
     * Each slot takes a ball that is not on the table, chosen at random from either end of the
     * free mask by nextBit or prevBit. Marking it on the table stops it being picked again.
     */
    private void scatterRow(int[] balls, int y) {
        for (int slot = 0; slot < balls.length; slot++) {
            int freeBalls = ~ballsOnTable & 0xfffe;
            int ball = randomRange(0, 100) < 50 ? FixedMath.nextBit(freeBalls, -1) : FixedMath.prevBit(freeBalls, -1);
            positions[ball][0] = -163840 * (balls.length - 1) / 2 + 163840 * slot;
            positions[ball][1] = y;
            positions[ball][2] = 81920;
            ballsOnTable |= 1 << ball;
        }
    }

    /**
     * Records the pocket zone of the called ball and of the first ball to drop, then takes the
     * ball off the table. It relies on positions still holding the ball's last point.
     */
    public void pocketBall(int ball) {
        pocketedMask |= 1 << ball;
        int pocket = TrackGeometry.pocketZoneOf(positions[ball]);
        if (ball == targetBall) {
            targetBallPocket = pocket;
        }
        if (firstPocket == -1) {
            firstPocket = pocket;
        }
        ballsOnTable &= ~(1 << ball);
    }

    /**
     * Turns the angle into a direction from two FixedMath.sin calls, the second offset by 4194304,
     * and strikes ball 0 along it.
     */
    public void shootAtAngle(int angle, int power, int spinX, int spinY) {
        directions[0][0] = -FixedMath.sin(angle);
        directions[0][1] = FixedMath.sin(angle + 4194304);
        applyShot(directions[0], power, spinX, spinY);
    }

    /**
     * Plays sound 1 for power above half (32768) and sound 3 otherwise. It also stores the aim,
     * power and spin in PoolGame, where writeShot saves them, before the shot starts.
     */
    public void applyShot(int[] direction, int power, int spinX, int spinY) {
        strikeSound = power > 32768 ? 1 : 3;
        PoolGame.aimAngles[0] = direction[0];
        PoolGame.aimAngles[1] = direction[1];
        PoolGame.shotPower = power;
        PoolGame.spinX = spinX;
        PoolGame.spinY = spinY;
        PoolGame.recordSnapshot();
        ballInHand = false;
        startShot(direction, power, spinX, spinY);
    }

    /**
     * Resets scores, flags and the rack for a new frame. The other player from the last recorded
     * breaker starts, and a game without computer sides always starts with player 0.
     */
    public void startFrame() {
        scores[0] = 0;
        scores[1] = 0;
        turnScore = 0;
        shotCount = 0;
        currentPlayer = 1 - breakingPlayer;
        if (computerPlayers == 0) {
            currentPlayer = 0;
        }
        updateAiTurn();
        firstPlayerLow = false;
        openTable = hasBallGroups();
        targetBall = -1;
        calledPocket = -1;
        shotResult = 0;
        foulReason = 0;
        breakPending = true;
        finished = false;
        forfeited = false;
        freeShot = false;
        lastResult = -1;
        if (mode == 0) {
            ballInHand = true;
        } else {
            ballInHand = false;
        }
        // Modes 2, 3 and 4 keep whatever layout is already on the table.
        if (mode != 3 && mode != 4 && mode != 2) {
            rackBalls(PoolGame.optionIndex);
        }
        if (mode == 1) {
            enterState(9);
        } else {
            enterState(0);
        }
        PoolGame.clearStats(0);
        // The break sound plays only when the frame opens with a break.
        if (SoundManager.enabled && isBreakShot()) {
            SoundManager.playSound(1, 8, false, 3);
        }
    }

    /**
     * A forced call always ends the turn. Otherwise turnsLeft counts down, so from 2 a non-forced
     * call leaves it at 1 and the player shoots again. The breaker is recorded only on the first
     * turn of a frame.
     */
    public void endTurn(boolean force) {
        if (force || --turnsLeft <= 0) {
            turnEnded = true;
            if (breakPending) {
                breakingPlayer = currentPlayer;
                breakPending = false;
            }
            turnsLeft = 1;
        }
    }

    /**
     * Called once all balls stop. It judges the shot, updates scores and stats, picks the next
     * phase and decides whether the turn or round ends. Mode 5 skips all scoring and a finished
     * game only moves to phase 12.
     */
    public void finishShot() {
        if (mode == 5) {
            enterState(5);
            return;
        }
        if (finished) {
            if (state != 12 && state != 16) {
                PoolGame.setPhase(12);
            }
            return;
        }
        PoolGame.setPhase(5);
        computeResult();
        accumulate();
        shotResult = 0;
        // Clean shots count toward player 0's stats, but not in state 6, which reruns a shot that
        // was already counted.
        if (foulReason == 0) {
            int pocketedLegal = pocketedMask & legalMaskAtShot;
            if (state != 6 && currentPlayer == 0 && pocketedLegal > 0) {
                PoolGame.addStat(0, 1, 1);
                if (isBreakShot()) {
                    PoolGame.maxStat(0, 5, FixedMath.bitCount(pocketedMask));
                }
            }
            // Dropping eightBall cleanly gives -5, and otherwise any allowed ball gives 1.
            if (eightBall > 0 && (pocketedMask & 1 << eightBall) != 0) {
                shotResult = -5;
            } else if ((pocketedMask & allowedMask) != 0) {
                shotResult = 1;
            }
            // Reaching targetScore under option 3 also gives -5.
            if (PoolGame.optionIndex == 3 && scores[currentPlayer] >= targetScore) {
                shotResult = -5;
            }
        } else {
            shotResult = resultForFoul();
        }
        // Under option 4 a clean pot gives 2, and anything else costs a point. The game ends with
        // -5 once only one player has points left, or the turn passes with -6.
        if (PoolGame.optionIndex == 4) {
            if (foulReason == 0 && shotResult != 0) {
                shotResult = 2;
            } else {
                scores[currentPlayer]--;
                if (soleActivePlayer() != -1) {
                    shotResult = -5;
                } else {
                    shotResult = -6;
                }
            }
        }
        PoolGame.updateScoreText();
        // shotCount is raised after the rules ran, which is why isBreakShot looks for 1 in state
        // 6.
        shotCount++;
        if (state != 6 && currentPlayer == 0) {
            PoolGame.addStat(0, 0, 1);
        }
        // Only the balls in changedMask get their poses refreshed, and the mask is cleared for the
        // next shot.
        if (mode == 0) {
            pose.applyPoses(positions, changedMask, ballsOnTable);
        }
        changedMask = 0;
        if (mode == 0) {
            switch (shotResult) {
                case -6:
                case 2:
                    endTurn(true);
                    break;
                // -5 passes the current player's side to awardRound and -4 passes the other side.
                case -5:
                    lastResult = currentPlayer == 1 ? 1 : 0;
                    PoolGame.awardRound(lastResult);
                    break;
                case -4:
                    lastResult = currentPlayer == 0 ? 1 : 0;
                    PoolGame.awardRound(lastResult);
                    break;
                case -3:
                    endTurn(true);
                    break;
                case -2:
                    endTurn(true);
                    // After endTurn the opponent is given two visits, consumed by endTurn(false)
                    // or by the reduction at the end of this method.
                    turnsLeft = 2;
                    break;
                case -1:
                    endTurn(true);
                    break;
                case 0:
                    endTurn(false);
                    break;
                case 1:
                    // The first allowed pot on an open table assigns groups. The shooter takes the
                    // group with more balls in this shot, and ties go to balls 1 to 7.
                    if (openTable && hasBallGroups()) {
                        openTable = false;
                        // Example: player 1 pots balls 3 and 11, a 1 to 1 tie, so moreLow is true,
                        // firstPlayerLow ends false, and player 1 owns balls 1 to 7.
                        boolean moreLow = FixedMath.bitCount(0xfe & pocketedMask) >= FixedMath.bitCount(0xfe00 & pocketedMask);
                        if (currentPlayer == 0 && moreLow) {
                            firstPlayerLow = true;
                        } else if (currentPlayer == 1 && !moreLow) {
                            firstPlayerLow = true;
                        } else {
                            firstPlayerLow = false;
                        }
                        // Builds the group message from localized strings only when no other
                        // message is queued. The prefix depends on the shooter and the suffix on
                        // the group and option.
                        if (!PoolGame.hasMessage()) {
                            PoolGame.finished = true;
                            if (currentPlayer == 0) {
                                PoolGame.message = Localizer.getString(207) + " ";
                            } else {
                                PoolGame.message = Localizer.getString(206) + " ";
                            }
                            if (currentPlayer == 0 && firstPlayerLow || currentPlayer == 1 && !firstPlayerLow) {
                                PoolGame.message = PoolGame.message
                                        + (PoolGame.optionIndex == 0 ? Localizer.getString(210) : Localizer.getString(208));
                            }
                            if (currentPlayer == 0 && !firstPlayerLow || currentPlayer == 1 && firstPlayerLow) {
                                PoolGame.message = PoolGame.message
                                        + (PoolGame.optionIndex == 0 ? Localizer.getString(211) : Localizer.getString(209));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // The player shoots again. A message about eightBall or a run of pots may be queued,
            // and the phase goes to the message display or straight back to phase 0.
            if (!turnEnded && !finished) {
                if (!PoolGame.hasMessage()) {
                    int targets = targetMask();
                    if (eightBall > 0 && (targets & 1 << eightBall) != 0) {
                        PoolGame.setOptionMessage(currentPlayer == 0 ? 5 : 4);
                    } else if (turnScore > 1 && randomRange(0, 2) == 0) {
                        PoolGame.setOptionMessage(currentPlayer == 0 ? 1 : 0);
                    }
                }
                if (Settings.mode != 4) {
                    if (PoolGame.hasMessage()) {
                        PoolGame.messageIndex = 0;
                        PoolGame.setPhase(15);
                    } else {
                        PoolGame.setPhase(0);
                    }
                }
            }
            // The turn passes. A warning is queued if eightBall is now a target, and the message
            // display starts at index 5 or the phase goes to 5.
            if (turnEnded && !finished) {
                int targets = targetMask();
                if (eightBall > 0 && (targets & 1 << eightBall) != 0) {
                    PoolGame.setOptionMessage(currentPlayer == 0 ? 3 : 2);
                }
                if (PoolGame.hasMessage()) {
                    PoolGame.messageIndex = 5;
                    PoolGame.setPhase(15);
                } else {
                    PoolGame.setPhase(5);
                }
            }
            // A failed break always moves to phase 5, even after the message handling above.
            if (shotResult == -7) {
                PoolGame.setPhase(5);
            }
            // Player 0's best run is recorded only when their turn really ends outside state 6.
            if (turnEnded && !finished && currentPlayer == 0 && state != 6) {
                PoolGame.maxStat(0, 4, turnScore);
                PoolGame.setMaxRecordedFrame(turnScore);
            }
        } else if (mode == 2) {
            if (ballsOnTable != 1 && timeLeft != 0) {
                PoolGame.setPhase(0);
            } else if (ballsOnTable == 1) {
                PoolGame.awardRound(0);
            } else {
                PoolGame.awardRound(1);
            }
        } else if (mode == 3 || mode == 4) {
            // The first shot in modes 3 and 4 only records the resulting table as the snapshot.
            // Later shots outside state 6 use up an attempt and are compared with it.
            if (challengeState == 0) {
                if (snapshotMask == 0) {
                    snapshotMask = ballsOnTable;
                    snapshotFirstHit = firstHitBall;
                    snapshotPocket = firstPocket;
                    if (mode == 4) {
                        snapshotPos[0] = positions[0][0];
                        snapshotPos[1] = positions[0][1];
                    }
                    shotCount = 0;
                }
            } else if (state != 6) {
                challengeState = 3;
                attemptsLeft--;
                if (matchesSnapshot()) {
                    challengeState = 2;
                    PoolGame.awardRound(0);
                } else if (attemptsLeft == 0) {
                    PoolGame.awardRound(1);
                }
                endTurn(true);
            }
        }
        // A turn that goes on without endTurn uses up the extra visit from a -2 result.
        if (!turnEnded && turnsLeft == 2) {
            turnsLeft = 1;
        }
        freeShot = false;
        PoolGame.updateScoreText();
    }

    /**
     * Sets both match flags for display, then needs the same balls on the table, the same first
     * contact and first pocket (unless enabled is false), and no pocketed ball 0. In mode 4 ball 0
     * must also end within aimTolerance of snapshotPos.
     */
    public boolean matchesSnapshot() {
        tableMatches = snapshotMask == ballsOnTable;
        contactMatches = enabled ? snapshotFirstHit == firstHitBall && snapshotPocket == firstPocket : true;
        if (tableMatches && contactMatches && foulReason != 2) {
            if (mode == 4 && aimTolerance > 0) {
                // Example: ball 0 resting 1.0 unit (65536) from snapshotPos with aimTolerance
                // 98304 (1.5) matches.
                return FixedMath.sqrt((int) ((long) (snapshotPos[0] - positions[0][0]) * (snapshotPos[0] - positions[0][0]) >> 16)
                        + (int) ((long) (snapshotPos[1] - positions[0][1]) * (snapshotPos[1] - positions[0][1]) >> 16)) < aimTolerance;
            }
            return true;
        }
        return false;
    }

    /**
     * Under option 4 the current player drops to zero points and finishShot settles the result.
     * Otherwise the round goes to the other side and lastResult is set to 4 when player 0
     * conceded, or 5 when player 1 did.
     */
    public void concede(int player) {
        if (PoolGame.optionIndex == 4) {
            scores[currentPlayer] = 0;
            forfeited = true;
            finishShot();
        } else {
            // The frame goes to the other side first, so the result shown names the concession.
            PoolGame.awardRound(player == 0 ? 1 : 0);
            if (player == 0) {
                lastResult = 4;
            } else {
                lastResult = 5;
            }
            if (mode == 0) {}
        }
    }

    /**
     * Under option 4 the turn passes to the next player with points, which needs at least one
     * player with points to exist. Outside mode 0 control always returns to player 0. Every switch
     * resets the turn counters.
     */
    public void switchPlayer() {
        if (mode == 0) {
            if (PoolGame.optionIndex != 4) {
                currentPlayer = 1 - currentPlayer;
                updateAiTurn();
            } else {
                do {
                    currentPlayer = (currentPlayer + 1) % playerCount;
                } while (scores[currentPlayer] <= 0);
                updateAiTurn();
            }
        } else {
            currentPlayer = 0;
        }
        turnEnded = false;
        shotCount = 0;
        turnScore = 0;
    }

    /**
     * The computer plays every turn when computerPlayers is 2, player 1's turns when it is 1, and
     * never outside mode 0.
     */
    public void updateAiTurn() {
        if (mode == 0) {
            aiTurn = computerPlayers == 2 || computerPlayers == 1 && currentPlayer == 1;
        } else {
            aiTurn = false;
        }
    }

    /**
     * Switches to newState and runs its setup. When state 0 chooses a follow-up, the nested
     * enterState runs only after PoolGame.enterPhase has seen state 0, so both phases are reported
     * in order.
     */
    public void enterState(int newState) {
        // Drops a held fire key so it does not act in the new state.
        BaseCanvas.keyState &= ~BaseCanvas.KEY_FIRE;
        prevState = state;
        state = newState;
        elapsed = 0;
        int nextState = -1;
        switch (state) {
            case 0:
                {
                    boolean cueReplaced = false;
                    // A ball 0 that left the table is put back on its spot, and cueReplaced later
                    // grants ball in hand.
                    if ((ballsOnTable & 1) == 0) {
                        placeCueBall();
                        cueReplaced = true;
                    }
                    int remaining = FixedMath.bitCount(ballsOnTable);
                    // In mode 0 a fresh rack with ball in hand follows a failed break (-7), or
                    // option 4 with at most one ball left. This reads shotResult before it is
                    // cleared below.
                    if (mode == 0 && (PoolGame.optionIndex == 4 && remaining <= 1 || shotResult == -7)) {
                        rackBalls(PoolGame.optionIndex);
                        breakPending = true;
                        shotCount = 0;
                        ballInHand = true;
                    } else if (PoolGame.optionIndex == 3 && remaining <= 2) {
                        rerack();
                    }
                    stateParam = 0;
                    lastHitBall = 0;
                    firstHitBall = 0;
                    firstPocket = -1;
                    chainBall = 0;
                    // A finished turn only switches the player here. A continuing human turn
                    // without ball in hand moves straight to aiming.
                    if (turnEnded) {
                        switchPlayer();
                    } else {
                        updateAiTurn();
                        if (!aiTurn && !ballInHand) {
                            if (PoolGame.autoAim) {
                                nextState = 1;
                            } else {
                                // Setting state first makes the nested call record 1 as prevState
                                // before entering state 8.
                                state = 1;
                                nextState = 8;
                            }
                        }
                    }
                    // This runs after the follow-up state was chosen, so granting ball in hand
                    // here does not undo an aiming state already picked.
                    if ((shotResult == -1 || cueReplaced) && allowsBallInHand()) {
                        ballInHand = true;
                    }
                    if (shotResult == -2) {
                        freeShot = true;
                    }
                    // Cleared last because the checks above read the previous shot's result.
                    foulReason = 0;
                    shotResult = 0;
                    if (mode != 3 && mode != 4) {
                        break;
                    }
                    // Modes 3 and 4 mark the challenge as running.
                    challengeState = 1;
                    break;
                }
            case 1:
                stateParam = 65536;
                stateParam = 0;
                break;
            case 2:
                stateParam = 0;
                break;
            case 4:
                stateParam = 0;
                break;
            case 5:
                stateParam = 0;
                break;
            default:
                break;
        }
        PoolGame.enterPhase(newState);
        if (nextState != -1) {
            enterState(nextState);
        }
    }

    /**
     * Advances elapsed, runs the mode 2 countdown and drives physics in states 4 and 6.
     */
    public void update() {
        elapsed += Application.timeStep;
        // The clock runs only while object balls remain and outside states 5, 6, 11 and 12. It
        // stops at 0, and finishShot is called when it hits 0 outside state 4.
        if (mode == 2 && state != 5 && state != 6 && state != 11 && state != 12 && ballsOnTable != 1) {
            timeLeft = timeLeft - Application.frameTime > 0 ? timeLeft - Application.frameTime : 0;
            if (timeLeft == 0 && state != 4) {
                finishShot();
            }
        }
        switch (state) {
            case 4:
            case 6:
                // After the pre-shot delay the pending strike sound plays once, then physics steps
                // while anything moves.
                if (elapsed > phaseLength) {
                    if (strikeSound >= 0) {
                        SoundManager.playSound(1, strikeSound, false, 3);
                        strikeSound = -1;
                    }
                    if (movingMask != 0) {
                        runPhysics();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws an error of 10 to 30 with a random sign, multiplies it by scale and divides by 100.
     * Example: 20 with scale 40960 (0.625) gives 8192, which is 0.125.
     */
    private static int randomError(int scale, int skill) {
        int error = randomRange(10, 30) << 16;
        if (randomRange(0, 1) == 0) {
            error = -error;
        }
        return (int) (((long) (((error ^ scale) & 0x8000000) != 0 ? -(int) ((long) -error * scale >> 16)
                : (int) ((long) error * scale >> 16)) << 16) / 6553600L);
    }

    /**
     * Plans and plays the computer's shot. It saves the table first, takes the planner's best
     * candidate, makes a call if the rules need one, may move ball 0 for ball in hand, then adds
     * random error based on level and difficulty before striking.
     */
    public void playAiShot() {
        if (randomRange(0, 1) == 0) {
            SoundManager.playSound(1, 4, false, 3);
        }
        foulReason = 0;
        shotResult = 0;
        PoolGame.savedState = saveState();
        planner.planMotion(ballsOnTable);
        if (planner.hasCandidates()) {
            Agent shot = planner.bestCandidate();
            // Safety shots never call a ball, even when the rules would ask for one.
            if (requiresCall(shot.targetIndex) && !shot.isSafety()) {
                targetBall = shot.targetIndex;
                calledPocket = shot.pathIndex;
            } else {
                targetBall = -1;
                calledPocket = -1;
            }
            aimPos[0] = shot.aimPoint[0];
            aimPos[1] = shot.aimPoint[1];
            // Flag 2 moves ball 0 to the candidate's position in both the physics arrays and the
            // pose store.
            if (shot.hasFlag(2)) {
                positions[0][0] = shot.cuePos[0];
                positions[0][1] = shot.cuePos[1];
                pose.positions[0][0] = shot.cuePos[0];
                pose.positions[0][1] = shot.cuePos[1];
            }
            // Accuracy comes from the level table and is scaled down by Settings.aiAccuracy below
            // 100. So 80 at 50 percent gives 40.
            int accuracy = Levels.levelTable[level][0];
            if (Settings.aiAccuracy < 100) {
                accuracy = accuracy * Settings.aiAccuracy / 100;
            }
            // Shots at eightBall keep full accuracy only with the level's chance. With keepChance
            // 70, draws of 70 to 100 halve it.
            if (shot.targetIndex == eightBall) {
                int keepChance = Levels.levelTable[level][4];
                if (randomRange(0, 100) >= keepChance) {
                    accuracy >>= 1;
                }
            }
            int powerError = 0;
            int spinError = 0;
            shot.updateDifficulty(pose);
            // Example: accuracy 60 and difficulty 40 give 60 - 40 + 45 = 65, clamped to between 10
            // and 99.
            int chance = accuracy - (shot.difficulty < 0 ? -(-shot.difficulty >> 16) : shot.difficulty >> 16) + accuracy * 3 / 4;
            int clampedChance = chance < 10 ? 10 : chance > 99 ? 99 : chance;
            // A missed draw, or any break except under option 3, shifts the aim point by 0.0625 to
            // 0.1875 units on each axis and adds power and spin error.
            if (randomRange(0, 100) > clampedChance || isBreakShot() && PoolGame.optionIndex != 3) {
                int errorX = randomError(40960, accuracy);
                int errorY = randomError(40960, accuracy);
                aimPos[0] += errorX;
                aimPos[1] += errorY;
                // Power error is made non-negative, so it only adds power: about 0.033 to 0.1 of
                // full power before the clamp.
                powerError = randomError(21845, Levels.levelTable[level][0] << 16);
                if (powerError < 0) {
                    powerError = -powerError;
                }
                spinError = randomError(21845, Levels.levelTable[level][1] << 16);
            }
            aimDir[0] = aimPos[0] - positions[0][0];
            aimDir[1] = aimPos[1] - positions[0][1];
            VectorMath.normalize(aimDir, aimDir);
            // Final power is clamped to between 0 and 65536.
            int power = shot.power + powerError < 0 ? 0 : shot.power + powerError > 65536 ? 65536 : shot.power + powerError;
            applyShot(aimDir, power, shot.spinX + spinError, shot.spinY + spinError);
        } else {
            // With no candidate the computer strikes at angle 0 with half power.
            shootAtAngle(0, 32768, 0, 0);
        }
        BaseCanvas.resetInput();
        Application.lastTickTime = System.currentTimeMillis();
        PoolGame.setPhase(4);
    }

    /**
     * Turns power and spin into ball 0's velocity and spin, resets every per-shot tracker, and
     * captures the target and legal masks before anything moves.
     */
    public void startShot(int[] direction, int power, int spinX, int spinY) {
        // Speed is power times 150, so half power (32768) gives 75.0.
        int speed = ((power ^ 0x960000) & 0x8000000) != 0 ? -(int) (-power * 9830400L >> 16) : (int) (power * 9830400L >> 16);
        // Both spins scale with power, so a soft shot carries little spin.
        int sideSpin = ((spinX ^ power) & 0x8000000) != 0 ? -(int) ((long) -spinX * power >> 16) : (int) ((long) spinX * power >> 16);
        int topSpin = ((spinY ^ power) & 0x8000000) != 0 ? -(int) ((long) -spinY * power >> 16) : (int) ((long) spinY * power >> 16);
        directions[0][0] = velocities[0][0] = direction[0];
        directions[0][1] = velocities[0][1] = direction[1];
        velocities[0][2] = 0;
        velocities[0][0] = ((velocities[0][0] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -velocities[0][0] * speed >> 16)
                : (int) ((long) velocities[0][0] * speed >> 16);
        velocities[0][1] = ((velocities[0][1] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -velocities[0][1] * speed >> 16)
                : (int) ((long) velocities[0][1] * speed >> 16);
        // Side spin is stored negated and both spins are multiplied by 100.
        spins[0][0] = ((-sideSpin ^ 0x640000) & 0x8000000) != 0 ? -(int) (-(-sideSpin) * 6553600L >> 16)
                : (int) (-sideSpin * 6553600L >> 16);
        spins[0][1] = ((topSpin ^ 0x640000) & 0x8000000) != 0 ? -(int) (-topSpin * 6553600L >> 16)
                : (int) (topSpin * 6553600L >> 16);
        shotOrigin[0] = positions[0][0];
        shotOrigin[1] = positions[0][1];
        firstHitBall = 0;
        firstPocket = -1;
        chainBall = 0;
        timeAccumulator = 0;
        shotResult = 0;
        foulReason = 0;
        totalTicks = 0;
        // Only ball 0 starts moving. Other balls join movingMask as they are struck.
        movingMask = 1;
        rollingMask = 0;
        changedMask = 1;
        cushionMask = 0;
        // Harder shots start physics sooner: power 65536 waits 32768, while power 0 waits 98304 of
        // elapsed.
        phaseLength = 65536 - power + 32768;
        pocketedMask = 0;
        // These masks must be taken here, before the rules change with the first pot, because
        // computeResult and accumulate judge the shot against them.
        targetMaskAtShot = targetMask();
        legalMaskAtShot = legalMask();
        targetBallPocket = -1;
        setupPocketRules();
        // Records which balls touch at the strike, for resolveCluster.
        updateTouching();
    }

    /**
     * Returns the object ball in mask whose centre is nearest to "from" among those ahead of it
     * and on the line, or -1. The contact point goes to hitOut. Ball 0 is never tested, and
     * centres 256 units or more away are never chosen.
     */
    public static int findFirstBallOnPath(int[][] balls, int[] from, int[] dir, int[] hitOut, int mask) {
        int nearest = 16777216;
        int found = -1;
        for (int ball = 1; ball < ballCount; ball++) {
            if ((mask & 1 << ball) != 0) {
                int[] pos = balls[ball];
                toBall[0] = pos[0] - from[0];
                toBall[1] = pos[1] - from[1];
                VectorMath.normalize(toBall, toBall);
                // The dot product of dir with the unit vector to the ball must be positive, so
                // balls behind the start are skipped before the line test.
                if ((((toBall[0] ^ dir[0]) & 0x8000000) != 0 ? -(int) ((long) -toBall[0] * dir[0] >> 16)
                        : (int) ((long) toBall[0] * dir[0] >> 16)) + (((toBall[1] ^ dir[1]) & 0x8000000) != 0
                        ? -(int) ((long) -toBall[1] * dir[1] >> 16) : (int) ((long) toBall[1] * dir[1] >> 16)) > 0
                        && intersectBall(hitPoint, from, dir, pos)) {
                    int distance = FixedMath.sqrt((int) ((long) (from[0] - pos[0]) * (from[0] - pos[0]) >> 16)
                            + (int) ((long) (from[1] - pos[1]) * (from[1] - pos[1]) >> 16));
                    if (distance < nearest) {
                        nearest = distance;
                        found = ball;
                        hitOut[0] = hitPoint[0];
                        hitOut[1] = hitPoint[1];
                    }
                }
            }
        }
        return found;
    }

    /**
     * Finds the point on the ray from "from" along dir closest to the ball centre. The line
     * hits when that point is within 163840 (2.5, one ball diameter) of the centre, and reflectOffCircle
     * then gives the contact point for two radius-1.25 balls. A ball whose closest point lies
     * behind the start is no hit.
     */
    public static boolean intersectBall(int[] hitOut, int[] from, int[] dir, int[] ball) {
        perpendicular[0] = -dir[1];
        perpendicular[1] = dir[0];
        if (TrackGeometry.intersectRayLine(closestPoint, from, dir, ball, perpendicular)
                && FixedMath.sqrt((int) ((long) (ball[0] - closestPoint[0]) * (ball[0] - closestPoint[0]) >> 16)
                + (int) ((long) (ball[1] - closestPoint[1]) * (ball[1] - closestPoint[1]) >> 16)) < 163840) {
            TrackGeometry.reflectOffCircle(hitOut, from, closestPoint, ball, 81920, 81920);
            return true;
        }
        return false;
    }

    /**
     * Stops every ball, clears contacts and headings, and puts every ball back at resting height.
     * x and y positions stay.
     */
    public void clearAll() {
        travelTime = 0;
        stuckBall = -1;
        stuckPos[0] = 0;
        stuckPos[1] = 0;
        stuckFrames = 0;
        for (int ball = 0; ball < 16; ball++) {
            contacts[ball] = 0;
            spins[ball][0] = 0;
            spins[ball][1] = 0;
            velocities[ball][0] = 0;
            velocities[ball][1] = 0;
            velocities[ball][2] = 0;
            directions[ball][0] = 0;
            directions[ball][1] = 0;
            positions[ball][2] = 81920;
        }
    }

    // Moves one ball a step; returns the ball it hit, -1 on a cushion, -2 or -3 otherwise.
    public int stepBall(int ball, boolean preview) {
        // Results: a ball index for a ball hit, -1 for a cushion, -3 for a sliding step that
        // should be repeated, and -2 for a ball off the table, stuck, stopped or done with a
        // rolling step.
        if (isOutOfBounds(ball)) {
            return -2;
        }
        // A ball whose start lies within 1 unit of the previous call's start (squared sum at most
        // 65536) on more than 20 calls in a row is given up as stuck.
        if (ball != stuckBall) {
            stuckBall = ball;
            stuckFrames = 0;
        } else if ((int) ((long) (stuckPos[0] - positions[ball][0]) * (stuckPos[0] - positions[ball][0]) >> 16)
                + (int) ((long) (stuckPos[1] - positions[ball][1]) * (stuckPos[1] - positions[ball][1]) >> 16) <= 65536) {
            stuckFrames++;
            if (stuckFrames > 20) {
                return -2;
            }
        } else {
            stuckFrames = 0;
        }
        stuckPos[0] = positions[ball][0];
        stuckPos[1] = positions[ball][1];
        int[] pos = positions[ball];
        int[] spin = spins[ball];
        int[] velocity = velocities[ball];
        // speed is the velocity's length and velDir its unit direction.
        int speed = VectorMath.normalize(velDir, velocity);
        int alignment = (((directions[ball][0] ^ velDir[0]) & 0x8000000) != 0 ? -(int) ((long) -directions[ball][0] * velDir[0] >> 16)
                : (int) ((long) directions[ball][0] * velDir[0] >> 16)) + (((directions[ball][1] ^ velDir[1]) & 0x8000000) != 0
                ? -(int) ((long) -directions[ball][1] * velDir[1] >> 16) : (int) ((long) directions[ball][1] * velDir[1] >> 16));
        // A dot product of at least 64880 (about 0.99) means the ball already moves along its
        // heading. Its velocity is cut to 0.95 before any impact or collision uses it.
        if ((alignment < 0 ? -alignment : alignment) >= 64880) {
            velocity[0] = ((velocity[0] ^ 0xf333) & 0x8000000) != 0 ? -(int) (-velocity[0] * 62259L >> 16)
                    : (int) (velocity[0] * 62259L >> 16);
            velocity[1] = ((velocity[1] ^ 0xf333) & 0x8000000) != 0 ? -(int) (-velocity[1] * 62259L >> 16)
                    : (int) (velocity[1] * 62259L >> 16);
        }
        if (speed == 0) {
            return -2;
        }
        // BallPhysics supplies the step length and its time cost from speed and spin. The sliding
        // branch below can shorten both.
        int step = BallPhysics.travelDistance(speed, spin[1]);
        int cost = BallPhysics.distanceCost(speed, spin[1]);
        int result = -2;
        // The sliding branch covers at most 8192 (0.125) of time and returns -3 so the caller
        // steps again.
        if ((alignment < 0 ? -alignment : alignment) < 64880) {
            int slide = BallPhysics.maxSlideTime(speed, spin[1]);
            cost = 8192 < slide ? 8192 : slide;
            result = -3;
            // Spin above the natural value pushes the ball forward along its heading and spin
            // below it pulls it back, by 48 times the step time: 6.0 for a full 8192 step.
            int curve = ((0x300000 ^ cost) & 0x8000000) != 0 ? -(int) (-3145728L * cost >> 16) : (int) (3145728L * cost >> 16);
            int spinDiff = spin[1] - BallPhysics.naturalSpin(speed);
            int spinSign = spinDiff > 0 ? 1 : spinDiff < 0 ? -1 : 0;
            int push = curve * spinSign;
            velocity[0] += ((directions[ball][0] ^ push) & 0x8000000) != 0 ? -(int) ((long) -directions[ball][0] * push >> 16)
                    : (int) ((long) directions[ball][0] * push >> 16);
            velocity[1] += ((directions[ball][1] ^ push) & 0x8000000) != 0 ? -(int) ((long) -directions[ball][1] * push >> 16)
                    : (int) ((long) directions[ball][1] * push >> 16);
            int newSpeed = VectorMath.normalize(velNext, velocity);
            // The step is capped at the step time times the average of the old and new speeds.
            step = step < (int) ((long) cost * ((speed + newSpeed) / 2) >> 16) ? step : (int) ((long) cost * ((speed + newSpeed) / 2) >> 16);
            spin[1] = BallPhysics.decaySpin(spin[1], speed, cost, BallPhysics.SLIDE);
            spin[0] = BallPhysics.decaySide(spin[0], cost, BallPhysics.SIDE);
            // If the push reversed the velocity, the spin changes sign too.
            if ((((velDir[0] ^ velNext[0]) & 0x8000000) != 0 ? -(int) ((long) -velDir[0] * velNext[0] >> 16)
                    : (int) ((long) velDir[0] * velNext[0] >> 16)) + (((velDir[1] ^ velNext[1]) & 0x8000000) != 0
                    ? -(int) ((long) -velDir[1] * velNext[1] >> 16) : (int) ((long) velDir[1] * velNext[1] >> 16)) < 0) {
                spin[1] = -spin[1];
            } else {
                int natural = BallPhysics.naturalSpin(newSpeed);
                // Once the spin crosses the natural value, it snaps to that value and the heading
                // follows the velocity, so the next call takes the rolling branch.
                if (spinSign != (spin[1] - natural > 0 ? 1 : spin[1] - natural < 0 ? -1 : 0)) {
                    VectorMath.normalize(directions[ball], velocity);
                    spin[1] = natural;
                }
            }
            velDir[0] = velNext[0];
            velDir[1] = velNext[1];
        }
        nextPos[0] = pos[0]
                + (((velDir[0] ^ step) & 0x8000000) != 0 ? -(int) ((long) -velDir[0] * step >> 16) : (int) ((long) velDir[0] * step >> 16));
        nextPos[1] = pos[1]
                + (((velDir[1] ^ step) & 0x8000000) != 0 ? -(int) ((long) -velDir[1] * step >> 16) : (int) ((long) velDir[1] * step >> 16));
        // findCollision may pull nextPos back to the contact point with the nearest ball. Ball 0
        // is passed as the ball to skip.
        int hit = findCollision(pos, nextPos, 0);
        if (hit != -1) {
            int dx = pos[0] - nextPos[0];
            int dy = pos[1] - nextPos[1];
            if ((dx < 0 ? -dx : dx) < step && (dy < 0 ? -dy : dy) < step) {
                int distance = FixedMath.sqrt((int) ((long) (pos[0] - nextPos[0]) * (pos[0] - nextPos[0]) >> 16)
                        + (int) ((long) (pos[1] - nextPos[1]) * (pos[1] - nextPos[1]) >> 16));
                // When the contact point is past the inner cushion limits and the cushion lies
                // closer along the path, the cushion is handled instead.
                if ((nextPos[0] < -1455755 || nextPos[0] > 1455755 || nextPos[1] < -2939313 || nextPos[1] > 2939313)
                        && TrackGeometry.cushionHit(cushionPoint, pos, velDir) != -1
                        && FixedMath.sqrt((int) ((long) (pos[0] - cushionPoint[0]) * (pos[0] - cushionPoint[0]) >> 16)
                        + (int) ((long) (pos[1] - cushionPoint[1]) * (pos[1] - cushionPoint[1]) >> 16)) < distance) {
                    hit = -1;
                }
                // Outside preview mode the hit is applied: cost added, velocities exchanged, and
                // the struck ball's heading set from its new velocity.
                if (distance < step && hit != -1) {
                    pos[0] = nextPos[0];
                    pos[1] = nextPos[1];
                    if (!preview) {
                        travelTime += BallPhysics.impactCost(velocity, spin, directions[ball], distance);
                        collideBalls(ball, hit);
                        VectorMath.normalize(directions[hit], velocities[hit]);
                    }
                    return hit;
                }
            }
        }
        // cushionHit overwrites nextPos with the cushion contact along the path, and -1 means no
        // cushion.
        if (hit == -1 && TrackGeometry.cushionHit(nextPos, pos, velDir) != -1) {
            int dx = pos[0] - nextPos[0];
            int dy = pos[1] - nextPos[1];
            if ((dx < 0 ? -dx : dx) < step && (dy < 0 ? -dy : dy) < step) {
                int distance = FixedMath.sqrt((int) ((long) (pos[0] - nextPos[0]) * (pos[0] - nextPos[0]) >> 16)
                        + (int) ((long) (pos[1] - nextPos[1]) * (pos[1] - nextPos[1]) >> 16));
                if (distance < step) {
                    // cushionPoint, 299290 past the contact, is where the ball is left if it ends
                    // off the table.
                    cushionPoint[0] = pos[0] + (((velDir[0] ^ (distance + 299290)) & 0x8000000) != 0
                            ? -(int) ((long) -velDir[0] * (distance + 299290) >> 16) : (int) ((long) velDir[0] * (distance + 299290) >> 16));
                    cushionPoint[1] = pos[1] + (((velDir[1] ^ (distance + 299290)) & 0x8000000) != 0
                            ? -(int) ((long) -velDir[1] * (distance + 299290) >> 16) : (int) ((long) velDir[1] * (distance + 299290) >> 16));
                    // nextPos reaches 0.25 past the contact, or the full step if that is longer.
                    // Meanwhile pos stops 0.25 short of it, so bounceCushion sees a crossing.
                    nextPos[0] = pos[0] + (((velDir[0] ^ (distance + 16384 > step ? distance + 16384 : step)) & 0x8000000) != 0
                            ? -(int) ((long) -velDir[0] * (distance + 16384 > step ? distance + 16384 : step) >> 16)
                            : (int) ((long) velDir[0] * (distance + 16384 > step ? distance + 16384 : step) >> 16));
                    nextPos[1] = pos[1] + (((velDir[1] ^ (distance + 16384 > step ? distance + 16384 : step)) & 0x8000000) != 0
                            ? -(int) ((long) -velDir[1] * (distance + 16384 > step ? distance + 16384 : step) >> 16)
                            : (int) ((long) velDir[1] * (distance + 16384 > step ? distance + 16384 : step) >> 16));
                    pos[0] += ((velDir[0] ^ (distance - 16384)) & 0x8000000) != 0 ? -(int) ((long) -velDir[0] * (distance - 16384) >> 16)
                            : (int) ((long) velDir[0] * (distance - 16384) >> 16);
                    pos[1] += ((velDir[1] ^ (distance - 16384)) & 0x8000000) != 0 ? -(int) ((long) -velDir[1] * (distance - 16384) >> 16)
                            : (int) ((long) velDir[1] * (distance - 16384) >> 16);
                    // When bounceCushion reports a bounce, the cost, side spin and heading change
                    // only outside preview. Otherwise the ball stops at nextPos, and if that is
                    // off the table it is placed at cushionPoint and -2 is returned.
                    if (TrackGeometry.bounceCushion(pos, cushionTangent, pos, nextPos)) {
                        if (!preview) {
                            travelTime += BallPhysics.impactCost(velocity, spin, directions[ball], distance);
                            spin[0] = BallPhysics.bounceSide(spin[0], velocity, cushionTangent);
                            VectorMath.normalize(directions[ball], velocity);
                        }
                    } else {
                        pos[0] = nextPos[0];
                        pos[1] = nextPos[1];
                        velocity[0] = 0;
                        velocity[1] = 0;
                        if (isOutOfBounds(ball)) {
                            pos[0] = cushionPoint[0];
                            pos[1] = cushionPoint[1];
                            return -2;
                        }
                    }
                    return -1;
                }
            }
        }
        // No ball or cushion stopped it, so the ball travels the whole step.
        pos[0] += ((velDir[0] ^ step) & 0x8000000) != 0 ? -(int) ((long) -velDir[0] * step >> 16) : (int) ((long) velDir[0] * step >> 16);
        pos[1] += ((velDir[1] ^ step) & 0x8000000) != 0 ? -(int) ((long) -velDir[1] * step >> 16) : (int) ((long) velDir[1] * step >> 16);
        // A rolling step always ends with the ball stopped, so one call covers its whole run.
        if (result == -2) {
            velocity[0] = 0;
            velocity[1] = 0;
        }
        travelTime += cost;
        return result;
    }

    /**
     * Starts a ball's fall: horizontal motion stops, it sinks at 48.0 per unit time, and it drops
     * just below resting height, so the on-cloth tests ignore it from here on. Object balls are
     * added to cushionMask, which isLegalBreak counts.
     */
    private static void dropIntoPocket(int ball) {
        velocities[ball][0] = 0;
        velocities[ball][1] = 0;
        velocities[ball][2] = -3145728;
        positions[ball][2] = 77824;
        if (ball > 0) {
            cushionMask |= 1 << ball;
        }
        if (randomRange(0, 1) == 0) {
            SoundManager.playSound(1, 2, false, 3);
        } else {
            SoundManager.playSound(1, 6, false, 3);
        }
    }

    /**
     * Returns the lowest-numbered ball in includeMask and not in excludeMask whose centre lies
     * within 172032 (2.625, one diameter plus 0.125) of point, or -1. A box test runs before the
     * square root.
     */
    public static int firstOverlap(int[][] balls, int[] point, int includeMask, int excludeMask) {
        for (int ball = 0; ball < ballCount; ball++) {
            if ((includeMask & 1 << ball) != 0 && (excludeMask & 1 << ball) == 0) {
                int[] pos = positions[ball];
                int dx = point[0] - pos[0];
                int absDx = dx < 0 ? -dx : dx;
                int dy = point[1] - pos[1];
                if (absDx < 172032 && (dy < 0 ? -dy : dy) < 172032 && FixedMath.sqrt((int) ((long) (point[0] - pos[0])
                        * (point[0] - pos[0]) >> 16) + (int) ((long) (point[1] - pos[1]) * (point[1] - pos[1]) >> 16))
                        < 172032) {
                    return ball;
                }
            }
        }
        return -1;
    }

    /**
     * Same 2.625 test between two points. Two balls placed exactly one diameter apart count as
     * touching.
     */
    public boolean overlaps(int[] first, int[] second) {
        int dx = first[0] - second[0];
        int absDx = dx < 0 ? -dx : dx;
        int dy = first[1] - second[1];
        if (absDx < 172032 && (dy < 0 ? -dy : dy) < 172032 && FixedMath.sqrt((int) ((long) (first[0] - second[0]) * (first[0] - second[0]) >> 16)
                + (int) ((long) (first[1] - second[1]) * (first[1] - second[1]) >> 16)) < 172032) {
            return true;
        }
        return false;
    }

    /**
     * Builds the symmetric touching masks for every pair of on-table balls. It runs once per shot
     * in startShot.
     */
    public void updateTouching() {
        for (int ball = 0; ball < ballCount; ball++) {
            touching[ball] = 0;
            if ((ballsOnTable & 1 << ball) != 0) {
                int[] pos = positions[ball];
                for (int other = 0; other < ballCount; other++) {
                    if ((ballsOnTable & 1 << other) != 0 && ball != other && overlaps(pos, positions[other])) {
                        touching[ball] |= 1 << other;
                    }
                }
            }
        }
    }

    // Pushes a point away from all balls on the table except the ignored one.
    public void pushClear(int[] point, int ignoredBall) {
        int attempts = 100;
        boolean moved;
        do {
            moved = false;
            for (int ball = 0; ball < ballCount; ball++) {
                if ((ballsOnTable & 1 << ball) != 0 && ignoredBall != ball) {
                    separation[0] = point[0] - positions[ball][0];
                    separation[1] = point[1] - positions[ball][1];
                    // A point sitting almost on a ball's centre gets a random offset of up to 1.0
                    // per axis, so it has a direction to move.
                    if (separation[0] > -16 && separation[0] < 16 && separation[1] > -16 && separation[1] < 16) {
                        separation[0] = randomRange(-65536, 65536);
                        separation[1] = randomRange(-65536, 65536);
                    }
                    if ((separation[0] < 0 ? -separation[0] : separation[0]) < 163840 && (separation[1] < 0 ? -separation[1] : separation[1]) < 163840) {
                        int distance = VectorMath.normalize(separation, separation);
                        if (distance < 163840) {
                            // A point closer than 2.5 to a ball is pushed out to 3.0 from it, so
                            // at 2.0 it moves 1.0 outward. Passes repeat until nothing moves or
                            // 100 passes are done.
                            int overlap = distance - 196608;
                            point[0] += ((separation[0] ^ -overlap) & 0x8000000) != 0 ? -(int) ((long) -separation[0] * -overlap >> 16)
                                    : (int) ((long) separation[0] * -overlap >> 16);
                            point[1] += ((separation[1] ^ -overlap) & 0x8000000) != 0 ? -(int) ((long) -separation[1] * -overlap >> 16)
                                    : (int) ((long) separation[1] * -overlap >> 16);
                            moved = true;
                        }
                    }
                }
            }
        } while (moved && --attempts > 0);
    }

    /**
     * Pulls apart pairs that both list each other in contacts and sit closer than 161792 (just
     * under one diameter). Each ball moves half the gap, so at 2.3 apart each moves 0.1.
     * bounceCushion then keeps each ball inside the cushions.
     */
    public void separateBalls() {
        for (int ball = 0; ball < ballCount; ball++) {
            if ((ballsOnTable & 1 << ball) != 0) {
                int[] pos = positions[ball];
                for (int other = 0; other < ballCount; other++) {
                    if ((ballsOnTable & 1 << other) != 0 && ball != other && (contacts[ball] & 1 << other) != 0 && (contacts[other] & 1 << ball) != 0) {
                        int[] otherPos = positions[other];
                        int dx = pos[0] - otherPos[0];
                        int absDx = dx < 0 ? -dx : dx;
                        int dy = pos[1] - otherPos[1];
                        if (absDx < 161792 && (dy < 0 ? -dy : dy) < 161792) {
                            separation[0] = pos[0] - otherPos[0];
                            separation[1] = pos[1] - otherPos[1];
                            int distance = VectorMath.normalize(separation, separation);
                            if (distance < 161792) {
                                int half = (distance - 163840) / 2;
                                previousPos[0] = pos[0];
                                previousPos[1] = pos[1];
                                pos[0] += ((separation[0] ^ -half) & 0x8000000) != 0 ? -(int) ((long) -separation[0] * -half >> 16)
                                        : (int) ((long) separation[0] * -half >> 16);
                                pos[1] += ((separation[1] ^ -half) & 0x8000000) != 0 ? -(int) ((long) -separation[1] * -half >> 16)
                                        : (int) ((long) separation[1] * -half >> 16);
                                TrackGeometry.bounceCushion(pos, cushionTangent, previousPos, pos);
                                previousPos[0] = otherPos[0];
                                previousPos[1] = otherPos[1];
                                otherPos[0] += ((separation[0] ^ half) & 0x8000000) != 0 ? -(int) ((long) -separation[0] * half >> 16)
                                        : (int) ((long) separation[0] * half >> 16);
                                otherPos[1] += ((separation[1] ^ half) & 0x8000000) != 0 ? -(int) ((long) -separation[1] * half >> 16)
                                        : (int) ((long) separation[1] * half >> 16);
                                TrackGeometry.bounceCushion(otherPos, cushionTangent, previousPos, otherPos);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps a contact bit while the two balls stay within 3.0 of each other and are not both at
     * rest. Bits for balls off the table or for the ball itself are dropped at once.
     */
    public void pruneContacts(int ball) {
        boolean resting = velocities[ball][0] > -16 && velocities[ball][0] < 16 && velocities[ball][1] > -16 && velocities[ball][1] < 16;
        int[] pos = positions[ball];
        for (int other = 0; other < ballCount; other++) {
            if ((contacts[ball] & 1 << other) != 0) {
                if ((ballsOnTable & 1 << other) != 0 && ball != other) {
                    int[] otherPos = positions[other];
                    int dx = pos[0] - otherPos[0];
                    int absDx = dx < 0 ? -dx : dx;
                    int dy = pos[1] - otherPos[1];
                    if (absDx <= 196608 && (dy < 0 ? -dy : dy) <= 196608) {
                        if (resting && velocities[other][0] > -16 && velocities[other][0] < 16 && velocities[other][1] > -16 && velocities[other][1] < 16) {
                            contacts[ball] &= ~(1 << other);
                        }
                    } else {
                        separation[0] = pos[0] - otherPos[0];
                        separation[1] = pos[1] - otherPos[1];
                        if (VectorMath.normalize(separation, separation) > 196608) {
                            contacts[ball] &= ~(1 << other);
                        }
                    }
                } else {
                    contacts[ball] &= ~(1 << other);
                }
            }
        }
    }

    /**
     * Inside the inner limits a ball is always on the table, and beyond the outer limits it is
     * always off. Between the two it is off only inside a pocket circle.
     */
    public boolean isOutOfBounds(int ball) {
        int[] pos = positions[ball];
        if ((pos[0] < 0 ? -pos[0] : pos[0]) > 1455819 || (pos[1] < 0 ? -pos[1] : pos[1]) > 2939377) {
            if ((pos[0] < 0 ? -pos[0] : pos[0]) > 1687384 || (pos[1] < 0 ? -pos[1] : pos[1]) > 3170942) {
                return true;
            }
            for (int pocket = 0; pocket < 6; pocket++) {
                toPocket[0] = TrackGeometry.pocketCircles[pocket][0] - pos[0];
                toPocket[1] = TrackGeometry.pocketCircles[pocket][1] - pos[1];
                int radius = TrackGeometry.pocketCircles[pocket][2];
                if (VectorMath.normalize(toPocket, toPocket) < radius) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the nearest pocket centre, checking a box before the square root. It then pulls the
     * ball until its centre is at most radius - 1.25 from that centre. Example: radius 3.0 and
     * distance 2.5 pull it 0.75, to 1.75.
     */
    public void returnToTable(int ball) {
        int[] pos = positions[ball];
        int nearest = 16777216;
        int nearestPocket = -1;
        for (int pocket = 0; pocket < 6; pocket++) {
            toPocket[0] = TrackGeometry.pocketCircles[pocket][0] - pos[0];
            toPocket[1] = TrackGeometry.pocketCircles[pocket][1] - pos[1];
            int radius = TrackGeometry.pocketCircles[pocket][2];
            int absX = toPocket[0] < 0 ? -toPocket[0] : toPocket[0];
            int absY = toPocket[1] < 0 ? -toPocket[1] : toPocket[1];
            if (absX < nearest && absY < nearest) {
                int distance = VectorMath.normalize(toPocket, toPocket);
                if (distance < nearest) {
                    nearest = distance;
                    nearestPocket = pocket;
                }
            }
        }
        // Only reached when no pocket is nearer than 256 units. The ball is then clamped to the
        // outer limits.
        if (nearestPocket == -1) {
            pos[0] = pos[0] < -1687384 ? -1687384 : pos[0] > 1687384 ? 1687384 : pos[0];
            pos[1] = pos[1] < -3170942 ? -3170942 : pos[1] > 3170942 ? 3170942 : pos[1];
        } else {
            int radius = TrackGeometry.pocketCircles[nearestPocket][2];
            toPocket[0] = TrackGeometry.pocketCircles[nearestPocket][0] - pos[0];
            toPocket[1] = TrackGeometry.pocketCircles[nearestPocket][1] - pos[1];
            int distance = VectorMath.normalize(toPocket, toPocket);
            if (distance > radius - 81920) {
                int pull = distance - radius + 81920;
                pos[0] += ((toPocket[0] ^ pull) & 0x8000000) != 0 ? -(int) ((long) -toPocket[0] * pull >> 16)
                        : (int) ((long) toPocket[0] * pull >> 16);
                pos[1] += ((toPocket[1] ^ pull) & 0x8000000) != 0 ? -(int) ((long) -toPocket[1] * pull >> 16)
                        : (int) ((long) toPocket[1] * pull >> 16);
            }
        }
    }

    /**
     * Inside the outer limits, a ball on the cloth over a pocket circle drops once its centre is
     * deeper than radius - 1.25. Otherwise it is drawn toward the pocket, and a falling ball stops
     * moving sideways. Past the outer limits a resting-height ball drops and is pulled into the
     * nearest pocket.
     */
    public void checkPockets(int ball, int dt) {
        int[] pos = positions[ball];
        int[] velocity = velocities[ball];
        if ((pos[0] < 0 ? -pos[0] : pos[0]) <= 1687384 && (pos[1] < 0 ? -pos[1] : pos[1]) <= 3170942) {
            for (int pocket = 0; pocket < 6; pocket++) {
                toPocket[0] = TrackGeometry.pocketCircles[pocket][0] - pos[0];
                toPocket[1] = TrackGeometry.pocketCircles[pocket][1] - pos[1];
                int radius = TrackGeometry.pocketCircles[pocket][2];
                int absX = toPocket[0] < 0 ? -toPocket[0] : toPocket[0];
                int absY = toPocket[1] < 0 ? -toPocket[1] : toPocket[1];
                if (absX < radius && absY < radius) {
                    int distance = VectorMath.normalize(toPocket, toPocket);
                    if (distance < radius) {
                        lastPocket = pocket;
                        if (positions[ball][2] == 81920) {
                            if (distance < radius - 81920) {
                                dropIntoPocket(ball);
                            } else {
                                // The pull toward the pocket is 48 times dt: about 2.4 for the
                                // 3276 tick runPhysics uses.
                                int pull = ((0x300000 ^ dt) & 0x8000000) != 0 ? -(int) (-3145728L * dt >> 16)
                                        : (int) (3145728L * dt >> 16);
                                velocity[0] += ((toPocket[0] ^ pull) & 0x8000000) != 0 ? -(int) ((long) -toPocket[0] * pull >> 16)
                                        : (int) ((long) toPocket[0] * pull >> 16);
                                velocity[1] += ((toPocket[1] ^ pull) & 0x8000000) != 0 ? -(int) ((long) -toPocket[1] * pull >> 16)
                                        : (int) ((long) toPocket[1] * pull >> 16);
                            }
                        } else {
                            velocity[0] = 0;
                            velocity[1] = 0;
                        }
                    }
                }
            }
            return;
        }
        if (pos[2] == 81920) {
            dropIntoPocket(ball);
            returnToTable(ball);
        } else {
            velocities[ball][0] = 0;
            velocities[ball][1] = 0;
        }
    }

    // Advances all balls by dt; returns true if a ball or cushion was hit.
    public boolean simulate(int dt) {
        // Advances every on-table ball by dt. Each tick integrates motion, pockets fallen balls,
        // handles the first ball contact and then cushions, checks pockets, and prunes contacts,
        // after which overlapping contacted pairs are separated.
        movingMask = 0;
        boolean collided = false;
        boolean cushionHit = false;
        boolean hadFirstHit = firstHitBall != 0;
        frameCount++;
        for (int ball = 0; ball < ballCount; ball++) {
            if ((ballsOnTable & 1 << ball) != 0) {
                int[] pos = positions[ball];
                int[] velocity = velocities[ball];
                int[] spin = spins[ball];
                // A ball with every velocity component and its spin under 16 raw units is at rest.
                // It stays out of movingMask and loses its side spin and heading.
                if (velocity[0] > -16 && velocity[0] < 16 && velocity[1] > -16 && velocity[1] < 16 && velocity[2] > -16 && velocity[2] < 16
                        && spin[1] > -16 && spin[1] < 16) {
                    spin[0] = 0;
                    directions[ball][0] = 0;
                    directions[ball][1] = 0;
                } else {
                    movingMask |= 1 << ball;
                    if (pos[2] == 81920) {
                        // Friction applies only on the cloth, and its result keeps the rolling bit
                        // that it reads on the next tick.
                        if (BallPhysics.applyFriction(dt, velocity, spin, directions[ball], (rollingMask & 1 << ball) != 0)) {
                            rollingMask |= 1 << ball;
                        } else {
                            rollingMask &= ~(1 << ball);
                        }
                    }
                    previousPos[0] = pos[0];
                    previousPos[1] = pos[1];
                    pos[0] += ((velocity[0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -velocity[0] * dt >> 16)
                            : (int) ((long) velocity[0] * dt >> 16);
                    pos[1] += ((velocity[1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -velocity[1] * dt >> 16)
                            : (int) ((long) velocity[1] * dt >> 16);
                    pos[2] += ((velocity[2] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -velocity[2] * dt >> 16)
                            : (int) ((long) velocity[2] * dt >> 16);
                    // Below -393216 the ball is taken off the table and stops moving.
                    if (pos[2] < -393216) {
                        pocketBall(ball);
                        velocity[2] = 0;
                        velocity[1] = 0;
                        velocity[0] = 0;
                        movingMask &= ~(1 << ball);
                    } else {
                        if (positions[ball][2] == 81920) {
                            int hit = findCollision(previousPos, pos, ball);
                            if (hit != -1) {
                                collided = true;
                                collideBalls(ball, hit);
                                lastHitBall = hit;
                                // The first ball ball 0 strikes becomes firstHitBall and starts
                                // the chain. Later hits by the chain ball move the chain on, and
                                // both ask PoolGame to retarget.
                                if (ball == 0 && firstHitBall == 0) {
                                    firstHitBall = hit;
                                    chainBall = hit;
                                    movingMask |= 1 << firstHitBall;
                                    PoolGame.requestRetarget();
                                } else if (ball == chainBall) {
                                    chainBall = hit;
                                    PoolGame.requestRetarget();
                                }
                            }
                        }
                        if (((pos[0] < 0 ? -pos[0] : pos[0]) >= 1455819 || (pos[1] < 0 ? -pos[1] : pos[1]) >= 2939377)
                                && TrackGeometry.bounceCushion(pos, cushionTangent, previousPos, pos)) {
                            // Cushions count toward cushionMask only after ball 0 has struck
                            // something.
                            if (firstHitBall > 0) {
                                cushionMask |= 1 << ball;
                            }
                            spin[0] = BallPhysics.bounceSide(spin[0], velocity, cushionTangent);
                            rollingMask |= 1 << ball;
                            cushionHit = true;
                        }
                        if ((pos[0] < 0 ? -pos[0] : pos[0]) >= 1455819 || (pos[1] < 0 ? -pos[1] : pos[1]) >= 2939377) {
                            checkPockets(ball, dt);
                        }
                    }
                }
                if (contacts[ball] != 0) {
                    pruneContacts(ball);
                }
            }
        }
        changedMask |= movingMask;
        // Separation runs after every ball has moved, so it works on this tick's final positions.
        separateBalls();
        if (collided) {
            // The first contact of a break gets its own sound, and other collisions pick one of
            // two sounds at random.
            if (!hadFirstHit && firstHitBall != 0 && isBreakShot()) {
                SoundManager.playSound(1, 5, false, 3);
            } else if (randomRange(0, 1) == 0) {
                SoundManager.playSound(1, 0, false, 2);
            } else {
                SoundManager.playSound(1, 7, false, 2);
            }
        }
        return collided || cushionHit;
    }

    // Finds the nearest resting ball on the path from-to and moves "to" onto the contact point.
    public int findCollision(int[] from, int[] to, int self) {
        // Only balls on the cloth count, excluding self and any ball still in contact with self. A
        // box padded by one diameter filters balls before the line test.
        int found = -1;
        boolean needDirection = true;
        int minX = (from[0] < to[0] ? from[0] : to[0]) - 163840;
        int minY = (from[1] < to[1] ? from[1] : to[1]) - 163840;
        int maxX = (from[0] > to[0] ? from[0] : to[0]) + 163840;
        int maxY = (from[1] > to[1] ? from[1] : to[1]) + 163840;
        int nearest;
        // Paths spanning less than 128 units are compared against their own squared length, so
        // only contacts before "to" are taken. This keeps the 16.16 squared sum below 2^31. Longer
        // paths accept any hit.
        if (maxX - minX < 8388608 && maxY - minY < 8388608) {
            nearest = (int) ((long) (from[0] - to[0]) * (from[0] - to[0]) >> 16)
                    + (int) ((long) (from[1] - to[1]) * (from[1] - to[1]) >> 16);
        } else {
            nearest = Integer.MAX_VALUE;
        }
        for (int ball = 0; ball < ballCount; ball++) {
            int[] other = positions[ball];
            if (ball != self && (ballsOnTable & 1 << ball) != 0 && other[2] == 81920 && (contacts[ball] & 1 << self) == 0 && other[0] > minX
                    && other[0] < maxX && other[1] > minY && other[1] < maxY) {
                if (needDirection) {
                    // The path direction is normalized once, and only if some ball passes the box
                    // test.
                    pathDir[0] = to[0] - from[0];
                    pathDir[1] = to[1] - from[1];
                    VectorMath.normalize(pathDir, pathDir);
                    needDirection = false;
                }
                if (intersectBall(pathHit, from, pathDir, other)) {
                    int distance = (int) ((long) (from[0] - pathHit[0]) * (from[0] - pathHit[0]) >> 16)
                            + (int) ((long) (from[1] - pathHit[1]) * (from[1] - pathHit[1]) >> 16);
                    if (distance < nearest) {
                        nearest = distance;
                        found = ball;
                        to[0] = pathHit[0];
                        to[1] = pathHit[1];
                    }
                }
            }
        }
        return found;
    }

    // Passes the struck ball's momentum on to the balls it is touching.
    public void resolveCluster(int striker, int struck) {
        // Clears the striker/struck pair. Then each neighbour of the struck ball that still
        // overlaps it and lies ahead of its motion (dot product above 0) gets a share of the
        // struck ball's velocity. Neighbours that no longer overlap lose their touching bits.
        touching[struck] &= ~(1 << striker);
        touching[striker] &= ~(1 << struck);
        int count = 0;
        int dotSum = 0;
        int hitMask = 0;
        VectorMath.normalize(moveDir, velocities[struck]);
        for (int ball = 0; ball < ballCount; ball++) {
            if ((touching[struck] & 1 << ball) != 0 && struck != striker) {
                if (overlaps(positions[ball], positions[struck])) {
                    neighbourDir[0] = positions[ball][0] - positions[struck][0];
                    neighbourDir[1] = positions[ball][1] - positions[struck][1];
                    VectorMath.normalize(neighbourDir, neighbourDir);
                    int dot = (((moveDir[0] ^ neighbourDir[0]) & 0x8000000) != 0 ? -(int) ((long) -moveDir[0] * neighbourDir[0] >> 16)
                            : (int) ((long) moveDir[0] * neighbourDir[0] >> 16)) + (((moveDir[1] ^ neighbourDir[1]) & 0x8000000) != 0
                            ? -(int) ((long) -moveDir[1] * neighbourDir[1] >> 16) : (int) ((long) moveDir[1] * neighbourDir[1] >> 16));
                    if (dot > 0) {
                        dotSum += dot;
                        count++;
                        hitMask |= 1 << ball;
                    }
                } else {
                    touching[struck] &= ~(1 << ball);
                    touching[ball] &= ~(1 << struck);
                }
            }
        }
        if (count > 0) {
            // A single neighbour takes a full collision with the struck ball.
            if (count == 1) {
                for (int ball = 0; ball < ballCount; ball++) {
                    if ((hitMask & 1 << ball) != 0) {
                        BallPhysics.collide(velocities[struck], velocities[ball], positions[struck], positions[ball], spins[struck][1]);
                        touching[struck] &= ~(1 << ball);
                        touching[ball] &= ~(1 << struck);
                    }
                }
            } else {
                // share is 1 / dotSum in 16.16. Each neighbour collides with a copy of the
                // velocity scaled by share, and the change in that copy is added to the struck
                // ball. Example: dot products 0.5 and 0.5 give share 1.0.
                int share = (int) (4294967296L / dotSum);
                splitVelocity[0] = ((velocities[struck][0] ^ share) & 0x8000000) != 0 ? -(int) ((long) -velocities[struck][0] * share >> 16)
                        : (int) ((long) velocities[struck][0] * share >> 16);
                splitVelocity[1] = ((velocities[struck][1] ^ share) & 0x8000000) != 0 ? -(int) ((long) -velocities[struck][1] * share >> 16)
                        : (int) ((long) velocities[struck][1] * share >> 16);
                for (int ball = 0; ball < ballCount; ball++) {
                    if ((hitMask & 1 << ball) != 0) {
                        splitResult[0] = splitVelocity[0];
                        splitResult[1] = splitVelocity[1];
                        splitResult[2] = splitVelocity[2];
                        BallPhysics.collide(splitResult, velocities[ball], positions[struck], positions[ball], spins[struck][1]);
                        velocityDelta[0] = splitResult[0] - splitVelocity[0];
                        velocityDelta[1] = splitResult[1] - splitVelocity[1];
                        velocities[struck][0] = velocities[struck][0] + velocityDelta[0];
                        velocities[struck][1] = velocities[struck][1] + velocityDelta[1];
                        touching[struck] &= ~(1 << ball);
                        touching[ball] &= ~(1 << struck);
                    }
                }
            }
        }
    }

    /**
     * Exchanges velocities through BallPhysics.collide, cuts the striker's velocity to 0.95
     * (62259/65536), passes momentum through any touching cluster, and transfers spin. It then
     * marks both balls as in contact so findCollision skips the pair until pruneContacts clears
     * it.
     */
    public void collideBalls(int striker, int struck) {
        BallPhysics.collide(velocities[striker], velocities[struck], positions[striker], positions[struck], spins[striker][1]);
        velocities[striker][0] = ((velocities[striker][0] ^ 0xf333) & 0x8000000) != 0 ? -(int) (-velocities[striker][0] * 62259L >> 16)
                : (int) (velocities[striker][0] * 62259L >> 16);
        velocities[striker][1] = ((velocities[striker][1] ^ 0xf333) & 0x8000000) != 0 ? -(int) (-velocities[striker][1] * 62259L >> 16)
                : (int) (velocities[striker][1] * 62259L >> 16);
        velocities[striker][2] = ((velocities[striker][2] ^ 0xf333) & 0x8000000) != 0 ? -(int) (-velocities[striker][2] * 62259L >> 16)
                : (int) (velocities[striker][2] * 62259L >> 16);
        if (touching[struck] != 0) {
            // An exception in the cluster step is printed and the collision still finishes.
            try {
                resolveCluster(striker, struck);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BallPhysics.transferSpin(spins[striker], spins[struck]);
        contacts[striker] |= 1 << struck;
        contacts[struck] |= 1 << striker;
        rollingMask &= ~(1 << struck | 1 << striker);
    }

    /**
     * Runs simulate in fixed 3276 ticks, about 1/20 of a unit. At most 6553 of time is added per
     * call, so one call runs no more than two ticks: 10000 of timeStep gives two ticks and leaves
     * 1 behind.
     */
    public void runPhysics() {
        int delta = Application.timeStep;
        timeAccumulator += delta < 6553 ? delta : 6553;
        while (timeAccumulator > 3276) {
            totalTicks += 3276;
            boolean hit = simulate(3276);
            GameApp.instance.tick(3276);
            timeAccumulator -= 3276;
            if (hit) {
                PoolGame.dirty = true;
            }
        }
        // When nothing moves, the balls are cleared and the shot is judged. In state 6 finishShot
        // runs only in mode 5 or when PoolGame has no next frame to play.
        if (movingMask == 0) {
            clearAll();
            if (state == 6) {
                if (mode == 5 || !PoolGame.playNextFrame()) {
                    finishShot();
                }
            } else {
                finishShot();
            }
        }
    }

    /**
     * Scores a moving ball for focusBall: its speed over 150, times 3, so a full-power speed
     * scores 3.0. Being the chain ball adds 5.0, and heading into a pocket within 5.0 of time adds
     * 6.0.
     */
    private int interestScore(int ball) {
        int speed = (int) (((long) VectorMath.length(velocities[ball]) << 16) / 9830400L);
        int score = ((speed ^ 0x30000) & 0x8000000) != 0 ? -(int) (-speed * 196608L >> 16) : (int) (speed * 196608L >> 16);
        if (ball == chainBall) {
            score += 327680;
        }
        if (predictPocket(ball, 327680) != -1) {
            score += 393216;
        }
        return score;
    }

    // Picks the moving ball that is most worth following.
    public int focusBall() {
        // Returns 0 when nothing moves. On equal scores the lower-numbered ball is kept.
        if (movingMask == 0) {
            return 0;
        }
        int moving = movingMask;
        int bestScore = -65536;
        int bestBall = 0;
        int ball = -1;
        while ((ball = FixedMath.nextBit(moving, ball)) != -1) {
            int score = interestScore(ball);
            if (score > bestScore) {
                bestScore = score;
                bestBall = ball;
            }
        }
        return bestBall;
    }

    // Returns the pocket the ball is heading into within the given time, or -1.
    public static int predictPocket(int ball, int time) {
        // Casts a ray from the ball along its velocity against the four walls and takes the
        // nearest crossing within the distance covered in time, measured by the larger axis gap.
        // The crossing counts as that pocket when it lies within 12.0 of the centre of the pocket
        // zone it falls in.
        probeVelocity[0] = velocities[ball][0];
        probeVelocity[1] = velocities[ball][1];
        probeVelocity[2] = 0;
        int[] pos = positions[ball];
        probeEnd[0] = pos[0] + (((probeVelocity[0] ^ time) & 0x8000000) != 0 ? -(int) ((long) -probeVelocity[0] * time >> 16)
                : (int) ((long) probeVelocity[0] * time >> 16));
        probeEnd[1] = pos[1] + (((probeVelocity[1] ^ time) & 0x8000000) != 0 ? -(int) ((long) -probeVelocity[1] * time >> 16)
                : (int) ((long) probeVelocity[1] * time >> 16));
        probeEnd[2] = pos[2] + (((probeVelocity[2] ^ time) & 0x8000000) != 0 ? -(int) ((long) -probeVelocity[2] * time >> 16)
                : (int) ((long) probeVelocity[2] * time >> 16));
        int speed = VectorMath.normalize(probeVelocity, probeVelocity);
        int reach = ((speed ^ time) & 0x8000000) != 0 ? -(int) ((long) -speed * time >> 16) : (int) ((long) speed * time >> 16);
        boolean found = false;
        int nearest = reach;
        for (int wall = 0; wall < 4; wall++) {
            if (TrackGeometry.intersectRayLine(probeCandidate, pos, probeVelocity, walls[wall][0], walls[wall][1])) {
                int gap = (pos[0] - probeCandidate[0] < 0 ? -(pos[0] - probeCandidate[0]) : pos[0] - probeCandidate[0])
                        > (pos[1] - probeCandidate[1] < 0 ? -(pos[1] - probeCandidate[1]) : pos[1] - probeCandidate[1])
                        ? pos[0] - probeCandidate[0] < 0 ? -(pos[0] - probeCandidate[0]) : pos[0] - probeCandidate[0]
                        : pos[1] - probeCandidate[1] < 0 ? -(pos[1] - probeCandidate[1]) : pos[1] - probeCandidate[1];
                if (gap < nearest) {
                    nearest = gap;
                    probeHit[0] = probeCandidate[0];
                    probeHit[1] = probeCandidate[1];
                    found = true;
                }
            }
        }
        if (found) {
            int maxDistance = 786432;
            int pocket = TrackGeometry.pocketZoneOf(probeHit);
            if (FixedMath.sqrt((int) ((long) (TrackGeometry.pocketCenters[pocket][0] - probeHit[0]) * (TrackGeometry.pocketCenters[pocket][0] - probeHit[0]) >> 16)
                    + (int) ((long) (TrackGeometry.pocketCenters[pocket][1] - probeHit[1]) * (TrackGeometry.pocketCenters[pocket][1] - probeHit[1]) >> 16)) < maxDistance) {
                return pocket;
            }
        }
        return -1;
    }

    /**
     * Used only as the starting capacity of the save buffer, which grows if more is written. With
     * 16 balls it gives 176 bytes.
     */
    public int stateSize() {
        return (2 + 2 * ballCount + 5 + 5) * 4;
    }

    /**
     * Writes balls, then turn, then shot, the order readState expects. Heights, velocities and
     * spins are not saved.
     */
    public byte[] saveState() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(stateSize());
        DataOutputStream output = new DataOutputStream(stream);
        writeBalls(output);
        writeTurn(output);
        writeShot(output);
        return stream.toByteArray();
    }

    /**
     * Restores a saveState buffer and marks the display dirty.
     */
    public void loadState(byte[] data) {
        readState(new DataInputStream(new ByteArrayInputStream(data)));
        PoolGame.dirty = true;
    }

    public void readState(DataInputStream stream) {
        readBalls(stream);
        readTurn(stream);
        readShot(stream);
    }

    /**
     * clearAll runs first, so restored balls are at rest and at resting height. If the data ends
     * early, readInt throws, the exception is printed, and the positions read so far are kept
     * without a pose update.
     */
    public void readBalls(DataInputStream stream) {
        try {
            clearAll();
            ballCount = stream.readInt();
            ballsOnTable = stream.readInt();
            for (int ball = 0; ball < ballCount; ball++) {
                positions[ball][0] = stream.readInt();
                positions[ball][1] = stream.readInt();
            }
            pose.applyPoses(positions, 65535, ballsOnTable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the turn, scores for players 0 and 1, the called ball, the rule option and the flag
     * bits 1, 2, 0x10, 0x20 and 0x40 that writeTurn sets.
     */
    public void readTurn(DataInputStream stream) {
        try {
            currentPlayer = stream.readInt();
            scores[0] = stream.readInt();
            scores[1] = stream.readInt();
            targetBall = stream.readInt();
            PoolGame.optionIndex = stream.readInt();
            int flags = stream.readInt();
            firstPlayerLow = (flags & 1) != 0;
            openTable = (flags & 2) != 0;
            freeShot = (flags & 0x10) != 0;
            ballInHand = (flags & 0x20) != 0;
            breakPending = (flags & 0x40) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        PoolGame.updateScoreText();
    }

    public void writeTurn(DataOutputStream stream) {
        try {
            stream.writeInt(currentPlayer);
            stream.writeInt(scores[0]);
            stream.writeInt(scores[1]);
            stream.writeInt(targetBall);
            stream.writeInt(PoolGame.optionIndex);
            // Bit 1 holds firstPlayerLow, 2 openTable, 0x10 freeShot, 0x20 ballInHand and 0x40
            // breakPending. readTurn decodes the same bits.
            int flags = 0;
            if (firstPlayerLow) {
                flags |= 1;
            }
            if (openTable) {
                flags |= 2;
            }
            if (freeShot) {
                flags |= 0x10;
            }
            if (ballInHand) {
                flags |= 0x20;
            }
            if (breakPending) {
                flags |= 0x40;
            }
            stream.writeInt(flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the slot count and table mask, then x and y for every slot, including balls no longer
     * on the table.
     */
    public void writeBalls(DataOutputStream stream) {
        try {
            stream.writeInt(ballCount);
            stream.writeInt(ballsOnTable);
            for (int ball = 0; ball < ballCount; ball++) {
                stream.writeInt(positions[ball][0]);
                stream.writeInt(positions[ball][1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the five shot values in the order writeShot writes them: aim x and y, side spin, top
     * spin, power.
     */
    public void readShot(DataInputStream stream) {
        try {
            PoolGame.aimAngles[0] = stream.readInt();
            PoolGame.aimAngles[1] = stream.readInt();
            PoolGame.spinX = stream.readInt();
            PoolGame.spinY = stream.readInt();
            PoolGame.shotPower = stream.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeShot(DataOutputStream stream) {
        try {
            stream.writeInt(PoolGame.aimAngles[0]);
            stream.writeInt(PoolGame.aimAngles[1]);
            stream.writeInt(PoolGame.spinX);
            stream.writeInt(PoolGame.spinY);
            stream.writeInt(PoolGame.shotPower);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
