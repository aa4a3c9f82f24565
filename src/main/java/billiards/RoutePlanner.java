/*
 * Chooses a shot for the computer player by filling a Vector of Agent candidates and ranking them
 * by priority. planMotion must be called after attach; it runs candidate generators in a fixed
 * order set by the game state and the level's mode value. Each later potting generator runs only
 * while the list is still empty, and when none yields anything it falls back to contact-only
 * safety shots and then to corner aims. Most generators check geometry with worldModel, then
 * search a shot power by stepping the Playfield simulation, which moves balls in
 * playfield.positions and puts the saved poses back before returning. Results are read through
 * bestCandidate or pickRandomCandidate, and most scratch arrays are static, so all instances share
 * them.
 */
package billiards;

import java.util.Vector;

/**
 * Builds candidate shots, scores them, verifies them by simulating the shot,
 * and selects a candidate to hand back to the player.
 */
public class RoutePlanner {

    /**
     * Geometry model queried for clear pockets, blockers and aim points. Its cue ball x and y are
     * moved together with playfield's while placements are tried, so geometry queries and
     * simulations start from the same spot.
     */
    private Pose worldModel;
    /**
     * Source of rules state, random numbers and the step simulation. Every trial shot changes its
     * positions array, and the evaluate and search methods write back the cue and target poses
     * they saved.
     */
    private Playfield playfield;
    /**
     * Snapshot of the candidates in descending priority, rebuilt by sortCandidatesByScore.
     * Candidates appended while refineCandidates or replanWithinCell walk it are not visited by
     * that walk.
     */
    private Agent[] sortedCandidates = null;

    /**
     * Break placements as x,y pairs in 16.16. addSeedCandidate may pick any row, while the
     * optionIndex 3 path in planMotion starts its random pick at index 2, so rows 0 and 1 are
     * reached only through the seed path.
     */
    public static final int[][] kickoffPoints = new int[][] {
            { 0, -1585471 },
            { 0, -2371903 },
            { 1455819, -1585471 },
            { -1455819, -1585471 },
            { 727909, -1585471 },
            { -727909, -1585471 }
    };
    /**
     * Break placements used in place of kickoffPoints whenever playfield.isStandardGame() is true.
     */
    public static final int[][] alternateKickoffPoints = new int[][] {
            { 0, -1585471 },
            { 512579, -1585471 },
            { -512579, -1585471 },
            { 0, -2098050 }
    };
    /**
     * Holds the rotated unit offset in addPivotCandidates before it is scaled to 7.5 and added to
     * the goal ball's position.
     */
    private static int[] vectorScratch = new int[2];
    /**
     * Cue ball x, y and z saved by addPivotCandidates and written back after all of its trial
     * placements; addNeighborCandidates keeps its own local array under the same name.
     */
    private static int[] savedPose = new int[3];
    /**
     * Unit vector from the pocket's anchor point to the goal ball, the unrotated placement
     * direction in addPivotCandidates.
     */
    private static int[] relOffset = new int[2];
    /**
     * Eight placements around a ball, one every eighth of a turn: axis offsets of 7.5 and diagonal
     * offsets of 5.0 on each axis, which puts the diagonal spots about 7.07 away rather than 7.5.
     */
    private static final int[][] neighborOffsets = new int[][] {
        {0, 491520},
        {327680, 327680},
        {491520, 0},
        {327680, -327680},
        {0, -491520},
        {-327680, -327680},
        {-491520, 0},
        {-327680, 327680}
    };
    /**
     * Shared scratch point that addArcCandidates, addRingCandidates, addCornerCandidates and
     * addBranchCandidates all overwrite, so a value held here does not outlast the next such call.
     */
    private static int[] tmpPoint = new int[2];
    /**
     * Shared scratch point for aim and placement spots from worldModel.computePoint; canPot also
     * writes it, so a caller cannot keep a value here across a canPot call.
     */
    private static int[] candidatePoint = new int[2];
    /**
     * Scratch for the side point being assembled in computePivots before it is copied into a slot
     * of the output array.
     */
    private static int[] pivotPoint = new int[2];
    /**
     * Two side contact points written by computePivots; createAnchorCandidate and
     * addRingCandidates read them right after the call, before another computePivots call can
     * replace them.
     */
    private static int[][] pivotPoints = new int[2][2];
    /**
     * Spin for each slot of pivotPoints: -1.0 for the slot chosen by isOrderedPair and +1.0 for
     * the other one.
     */
    private static int[] pivotSpins = new int[2];

    /**
     * Ray direction built by tryStepTo from two sine values; its third component stays 0.
     */
    private static int[] stepDirection = new int[3];
    /**
     * Unit direction reused by nearly every simulation method. crossesWindowEdge and crossesRegion
     * overwrite it in the middle of a simulation loop, so no method may rely on its value across
     * those calls.
     */
    private int[] dirVector = new int[2];

    /**
     * Cue ball pose saved before each simulated shot and written back on every exit of
     * simulatePath, evaluateStart, evaluateLink and searchInCellStep.
     */
    static private int[] poseBackup = new int[3];
    /**
     * Target ball pose saved just before the target is stepped on its own, and written back before
     * the method returns.
     */
    static private int[] targetPoseBackup = new int[3];
    /**
     * Cue ball poses before and after one simulation step; the distance between them is added to
     * cueTravel and the segment between them is tested for crossings.
     */
    static private int[] prevPoseBuf = new int[3];
    static private int[] currPoseBuf = new int[3];
    /**
     * Output point of tryStepTo when a window ray meets the line of the current step.
     */
    static private int[] crossingPoint = new int[3];
    /**
     * Aim point on the focus ball for its focus pocket, handed to simulatePath as contact.
     */
    static private int[] nextContact = new int[2];
    /**
     * Low and high angle bounds for the focus ball and pocket, handed to simulatePath as window.
     */
    static private int[] angleWindow = new int[2];

    //search region bounds
    static private int[] regionMin = new int[2];
    /**
     * Lower (inclusive) and upper (exclusive) corners of the current 24.0 square cell, set by
     * setCellBounds and read by crossesRegion.
     */
    static private int[] regionMax = new int[2];
    /**
     * Centre of the cell last passed to setCellCenter; computeCellCost and searchInCellStep both
     * read it, so searchInCell sets it before searching.
     */
    static private int[] cellCenter = new int[2];

    /**
     * Unit axis directions in 16.16 (65536 is 1.0), passed to intersectRatio as the directions of
     * the four cell edges.
     */
    private static int[] dirUp = new int[] { 0, 65536 };
    private static int[] dirDown = new int[] { 0, -65536 };
    private static int[] dirLeft = new int[] { -65536, 0 };
    private static int[] dirRight = new int[] { 65536, 0 };
    // cost per cell of the 3 x 6 grid
    static private int[] cellCosts = new int[18];
    /**
     * Lowest cell cost seen where a trial's cue ball stopped outside the target circle;
     * searchInCell resets it to Integer.MAX_VALUE before each search, so that value afterwards
     * means no such trial happened.
     */
    static private int bestCost;
    /**
     * Power of the trial that produced bestCost; -1 until one is recorded.
     */
    static private int bestPower;
    //planning tuning and fallback state
    static public int maxRange = 6553600;
    /**
     * 10.0 in 16.16, handed to updatePriority for every candidate added; setTuning replaces it.
     */
    static public int safetyRadius = 655360;
    /**
     * Number of power steps by which the searches move their bounds after a failed trial; larger
     * values test fewer powers.
     */
    static public int searchStep = 2;
    /**
     * How many follow-up balls with a clear pocket refineCandidates examines for each candidate.
     */
    static public int branchBudget = 1;
    /**
     * planMotion sets it only just before generating corner candidates; while it is set,
     * bestCandidate returns a random candidate and the cell replan is skipped.
     */
    static public boolean useFallback = false;
    /**
     * Every candidate produced in the current planMotion call, in insertion order; capacity starts
     * at 3 and grows by 3.
     */
    private Vector candidates = new Vector(3, 3);

    /**
     * Copy of the ball layout whose mask leaves out the current candidate's target, prepared in
     * refineCandidates and read by the final blocker check in simulatePath.
     */
    private Pose obstacleMap = new Pose();
    /**
     * focusIndex of the last state 0 candidate returned by bestCandidate, -1 before any.
     * addCandidate passes it to updatePriority, so it influences ranking on the next planning
     * pass.
     */
    private int lastSourceIndex = -1;

    /**
     * Stores both references as given; planMotion and every simulation method need them set first
     * and change the objects passed here.
     */
    void attach(Pose model, Playfield table) {
        worldModel = model;
        playfield = table;
    }

    // selection sort of the candidates, highest priority first
    private void sortCandidatesByScore() {
        // Selection sort that marks already-picked indices.
        sortedCandidates = new Agent[candidates.size()];
        // selected marks candidates already placed; each of the n outer passes scans all n
        // candidates, so the sort does n squared comparisons.
        boolean[] selected = new boolean[candidates.size()];
        for (int i = 0; i < candidates.size(); ++i) {
            // Each pass takes the highest priority not yet selected. Example: priorities 5, 9, 5
            // at indices 0, 1, 2 give the order 1, 0, 2.
            int bestScore = Integer.MIN_VALUE + 1;
            int bestIndex = -1;
            for (int j = 0; j < candidates.size(); ++j) {
                if (!selected[j]) {
                    Agent candidate = (Agent) candidates.elementAt(j);
                    if (candidate.priority > bestScore) {
                        bestIndex = j;
                        bestScore = candidate.priority;
                    }
                }
            }
            // The chosen index is marked so later passes skip it. Ties keep the earlier index,
            // because the comparison above is strict.
            selected[bestIndex] = true;
            sortedCandidates[i] = (Agent) candidates.elementAt(bestIndex);
        }
        for (int i = 0; i < sortedCandidates.length; ++i) {
            Agent s = sortedCandidates[i];
        }
    }

    /**
     * Rebuilds the candidate list from scratch: earlier candidates are discarded and useFallback
     * is cleared on every call.
     */
    public void planMotion(int goalMask) {
        candidates.removeAllElements();
        useFallback = false;
        // targets is the mask of balls the player may aim at; liveBalls is worldModel's mask for
        // the legal balls and limits the pivot goals and the eight-ball test.
        int targets = playfield.targetMask();
        int liveBalls = worldModel.ballMaskFor(playfield.legalMask());

        // On a break shot one of two paths runs and planMotion returns without the refine or
        // fallback steps.
        if (playfield.isBreakShot()) {
            //start_quest or repos mode
            if (PoolGame.optionIndex == 3) {
                // The cue ball is moved in both playfield and worldModel so the anchor search
                // simulates from the chosen break spot; z is set to 81920 (1.25), the height every
                // placement in this class uses.
                int[][] kicks = playfield.isStandardGame() ? alternateKickoffPoints : kickoffPoints;
                int[] kick = kicks[playfield.randomRange(2, kicks.length - 1)];
                playfield.positions[0][0] = kick[0];
                playfield.positions[0][1] = kick[1];
                worldModel.positions[0][0] = kick[0];
                worldModel.positions[0][1] = kick[1];
                playfield.positions[0][2] = 81920;
                // Anchor candidates only need a clean first contact; replanWithinCell then appends
                // copies whose power is searched to steer the cue ball toward the cheapest cell
                // for the targets.
                addAnchorCandidates(targets, targets);
                replanWithinCell(targets);
            } else {
                // Otherwise a single full-power seed aimed at the nearest target is added.
                addSeedCandidate(targets);
            }
            return;
        }
        //standard multi candidate search
        int mode = Levels.levelTable[playfield.level][3];
        // Pivot placement is tried only while ballInHand is set and isStandardGame() is false.
        // Otherwise, at mode 70 and above with the eight ball still live, reverse candidates aimed
        // at the eight ball are tried first.
        if (playfield.ballInHand && !playfield.isStandardGame()) {
            //try pivot candidates
            addPivotCandidates(targets, liveBalls);
        } else if (mode >= 70 && (liveBalls & (1 << playfield.eightBall)) != 0) {
            // Here the eight ball is the only ball to be potted, with each other target tried as
            // the intermediate ball.
            addReverseCandidates(targets, 1 << playfield.eightBall);
        }
        //try link candidates
        if (!hasCandidates()) {
            // Straight pots checked by tryFreeLink are tried at every mode, but only if the pivot
            // or eight-ball step found nothing. Later generators unlock at mode 40 (shots through
            // another ball), 20 (repositioning arcs) and 60 (reflected branch shots), each still
            // only while the list is empty.
            addLinkCandidates(targets);
        }
        //try back off candidates
        if (mode >= 40 && !hasCandidates()) {
            // Shots through any target into any live ball's best pocket.
            addReverseCandidates(targets, liveBalls);
        }
        if (mode >= 20 && !hasCandidates()) {
            // Repositioning shots that send the cue ball behind a target near an edge.
            addArcCandidates(targets);
        }
        //add branch candidates
        if (mode >= 60 && !hasCandidates()) {
            // Aims at the pot point reflected across the axes cornerOrderAt gives for each pocket.
            addBranchCandidates(targets);
        }

        // At least one potting candidate exists: sort it, then, outside survival games, add
        // follow-up refinements, which go into candidates but not into sortedCandidates.
        if (hasCandidates()) {
            sortCandidatesByScore();
            if (!playfield.isSurvivalGame()) {
                refineCandidates();
            }
        } else {
            // No potting shot was found, so contact-only shots are generated, and the cell replan
            // below scores cells against the opponent's balls.
            int opponentBalls = playfield.opponentTargetMask();
            if (playfield.ballInHand && !playfield.isStandardGame()) {
                // With ball in hand outside the standard game, the cue ball is first placed at
                // spots around each target.
                addNeighborCandidates(targets);
            }
            //try nearby cells
            if (!hasCandidates()) {
                // Anchor shots from the cue ball's current position.
                addAnchorCandidates(targets, opponentBalls);
                // With freeShot set, a second anchor pass uses the opponent's balls as the
                // targets as well.
                if (playfield.freeShot && !hasCandidates()) {
                    addAnchorCandidates(opponentBalls, opponentBalls);
                }
            }
            //try on ring
            if (!hasCandidates()) {
                // Ring shots aim at mirrored side points of each target.
                addRingCandidates(targets, opponentBalls);
            }
            if (!hasCandidates()) {
                // useFallback is set before corners are generated, so even when corners yield
                // candidates bestCandidate picks one at random and the replan below does not run.
                useFallback = true;
                addCornerCandidates(targets, opponentBalls);
            }
            if (!useFallback && hasCandidates()) {

                // Reached when neighbour, anchor or ring candidates exist; steered copies are
                // added for the cell with the lowest computeCellCost for the opponent's balls.
                replanWithinCell(opponentBalls);
            }
        }


    }

    /**
     * Sorts the list, takes the lowest-cost cell of the 3 by 6 grid for balls and, for each
     * candidate in priority order, searches a power on a copy so its cue ball stops in or near
     * that cell. Successful copies are appended with focusIndex 0 while the originals stay, so the
     * list can grow by up to its own length. findBestCell must run before searchInCell because
     * cellCostAt reads the costs it stores.
     */
    private void replanWithinCell(int balls) {
        sortCandidatesByScore();
        int cell = findBestCell(balls);
        // findBestCell leaves the bounds on the last cell it scored, so they are set to the chosen
        // cell here; searchInCell sets them once more.
        setCellBounds(cell);
        //must sorted candidate by priority's order
        for (int i = 0; i < sortedCandidates.length; ++i) {
            // A copy is searched because searchInCell rewrites power, spinY and restCost on the
            // agent it is given.
            Agent res = sortedCandidates[i].copy();
            if (searchInCell(res, cell)) {
                res.focusIndex = 0;
                addCandidate(res);
            }
        }
    }

    /**
     * Adds one break candidate: the cue ball is placed at a random kick point and aimed at the
     * centre of the target nearest the cue ball's current model position, at full power (65536 is
     * 1.0). targets must contain a ball; with an empty mask bestIndex stays -1 and the position
     * lookup throws ArrayIndexOutOfBoundsException.
     */
    private void addSeedCandidate(int targets) {
        int[][] kicks = playfield.isStandardGame() ? alternateKickoffPoints : kickoffPoints;
        int[] kick = kicks[playfield.randomRange(0, kicks.length - 1)];
        int bestIndex = -1;
        int smallest = Integer.MAX_VALUE;
        for (int i = -1; (i = FixedMath.nextBit(targets, i)) != -1; ) {
            // Distance is the root of the summed 16.16 squares, each product taken in long and
            // shifted right 16. Example: a delta of 3.0 (196608) squares to 589824 (9.0), and with
            // a 4.0 delta on the other axis the sum is 1638400 (25.0).
            int dist = FixedMath.sqrt(
                    (int) ((long) (worldModel.positions[i][0] - worldModel.positions[0][0]) * (long) (worldModel.positions[i][0] - worldModel.positions[0][0]) >> 16)
                            + (int) ((long) (worldModel.positions[i][1] - worldModel.positions[0][1]) * (long) (worldModel.positions[i][1] - worldModel.positions[0][1]) >> 16));
            // Strict comparison keeps the lowest index among equally near balls.
            if (dist < smallest) {
                smallest = dist;
                bestIndex = i;
            }
        }
        Agent res = new Agent();
        // state 6 with pathIndex -1 marks a shot with no pocket; setFlag(2) goes with each
        // candidate that carries a cuePos placement, as in addPivotCandidates and
        // addNeighborCandidates.
        res.state = 6;
        res.spinY = 0;
        res.power = 65536;
        //bestpoint
        res.aimPoint[0] = worldModel.positions[bestIndex][0];
        res.aimPoint[1] = worldModel.positions[bestIndex][1];
        //kick point
        res.cuePos[0] = kick[0];
        res.cuePos[1] = kick[1];
        res.setFlag(2);
        res.partnerIndex = (short) bestIndex;
        res.targetIndex = (short) bestIndex;
        res.pathIndex = -1;
        res.focusIndex = -1;
        res.otherIndex = 0;
        addCandidate(res);
    }

    /**
     * For each target ball and each pocket worldModel reports clear for it, canPot must pass
     * first; spin variants 0 to 3 are then tried in order and only the first one tryFreeLink
     * accepts is kept, so each ball and pocket pair adds at most one candidate.
     */
    private void addLinkCandidates(int targets) {
        //use local link for candidates
        for (int i = -1; (i = FixedMath.nextBit(targets, i)) != -1; ) {
            int pockets = worldModel.clearPocketMaskOf(i);
            for (int p = -1; (p = FixedMath.nextBit(pockets, p)) != -1; ) {
                if (!canPot(i, p)) {
                    continue;
                }
                // otherIndex carries the variant, which tryFreeLink turns into spinY through
                // variantSpin.
                for (int m = 0; m < 4; ++m) {
                    Agent res = new Agent();
                    res.state = 0; //normal mode
                    res.spinY = 0; //free mode
                    // Computes the aim point for ball i toward p with mode 1, the same call
                    // canPot used to test blocking.
                    worldModel.computePoint(res.aimPoint, i, p, 1);
                    res.partnerIndex = (short) i;
                    res.targetIndex = (short) i;
                    res.pathIndex = (short) p;
                    res.focusIndex = -1;
                    res.otherIndex = (short) m;
                    if (tryFreeLink(res)) {
                        addCandidate(res);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Picks one goal ball and pocket, places the cue ball at three spots behind the ball and keeps
     * each spot from which tryFreeLink pots it. Among live targets it prefers the fewest clear
     * pockets and, at equal count, the nearest pocket whose mode 3 spot is on the inner table and
     * touches no other ball. The cue ball is put back in both models at the end, also when no goal
     * was found.
     */
    private void addPivotCandidates(int targets, int liveBalls) {
        int goalIndex = -1;
        int anchorIndex = -1;
        int pocketIndex = -1;
        int fewestPockets = 6;
        int nearestDistSq = Integer.MAX_VALUE;
        // spot is written but never read in this method.
        int[] spot = new int[2];
        savedPose[0] = playfield.positions[0][0];
        savedPose[1] = playfield.positions[0][1];
        savedPose[2] = playfield.positions[0][2];
        for (int ball = -1; (ball = FixedMath.nextBit(targets, ball)) != -1; ) {
            if ((liveBalls & (1 << ball)) == 0) {
                continue;
            }
            int pockets = worldModel.clearPocketMaskOf(ball);
            int pocketCount = FixedMath.bitCount(pockets);
            // Example: a ball with 2 clear pockets at squared distance 100 is chosen, a later ball
            // with 1 pocket at 400 replaces it for having fewer pockets, and a third with 1 pocket
            // at 300 replaces that one for being closer.
            if (pocketCount > fewestPockets) {
                continue;
            }
            for (int i = -1; (i = FixedMath.nextBit(pockets, i)) != -1; ) {
                int distSq = (int) ((long) (TrackGeometry.pocketCenters[i][0] - worldModel.positions[ball][0]) * (long) (TrackGeometry.pocketCenters[i][0] - worldModel.positions[ball][0]) >> 16)
                        + (int) ((long) (TrackGeometry.pocketCenters[i][1] - worldModel.positions[ball][1]) * (long) (TrackGeometry.pocketCenters[i][1] - worldModel.positions[ball][1]) >> 16);
                // A pocket is passed over only when neither the pocket count nor the distance
                // improves, so the mode 3 spot is computed just for pockets that could win.
                if (distSq >= nearestDistSq && pocketCount >= fewestPockets) {
                    continue;
                }
                // The spot from computePoint with mode 3 must lie inside the inner bounds and
                // firstOverlap must report no ball except this one on it.
                worldModel.computePoint(candidatePoint, ball, i, 3);
                if (!TrackGeometry.isInsideInnerBounds(candidatePoint)) {
                    continue;
                }

                if (Playfield.firstOverlap(worldModel.positions, candidatePoint, worldModel.ballMask, 1 << ball) != -1) {
                    continue;
                }

                fewestPockets = pocketCount;
                goalIndex = ball;
                pocketIndex = i;
                nearestDistSq = distSq;
                spot[0] = candidatePoint[0];
                spot[1] = candidatePoint[1];
            }

        }
        if (goalIndex != -1) {
            // Three placements: the offset direction rotated one way, unchanged, and rotated the
            // other way.
            for (int n = 0; n < 3; ++n) {
                Agent res = new Agent();
                res.state = 0;
                res.spinY = 0;
                //compute contact infos
                worldModel.computePoint(res.aimPoint, goalIndex, pocketIndex, 1);
                // relOffset runs from the pocket's anchor point toward the ball, so adding it to
                // the ball's position places the cue ball on the far side of the ball from that
                // anchor.
                relOffset[0] = worldModel.positions[goalIndex][0] - TrackGeometry.anchorPoints[pocketIndex][0];
                relOffset[1] = worldModel.positions[goalIndex][1] - TrackGeometry.anchorPoints[pocketIndex][1];
                VectorMath.normalize(relOffset, relOffset);
                if (n == 0) {
                    //rotate the offset one way
                    vectorScratch[0] = (((relOffset[0] ^ FixedMath.sin(4849664)) & 0x8000000) != 0
                            ? -(int) ((long) -relOffset[0] * FixedMath.sin(4849664) >> 16)
                            : (int) ((long) relOffset[0] * FixedMath.sin(4849664) >> 16))
                            - (((relOffset[1] ^ FixedMath.sin(655360)) & 0x8000000) != 0
                            ? -(int) ((long) -relOffset[1] * FixedMath.sin(655360) >> 16)
                            : (int) ((long) relOffset[1] * FixedMath.sin(655360) >> 16));
                    vectorScratch[1] = (((relOffset[0] ^ FixedMath.sin(655360)) & 0x8000000) != 0
                            ? -(int) ((long) -relOffset[0] * FixedMath.sin(655360) >> 16)
                            : (int) ((long) relOffset[0] * FixedMath.sin(655360) >> 16))
                            + (((relOffset[1] ^ FixedMath.sin(4849664)) & 0x8000000) != 0
                            ? -(int) ((long) -relOffset[1] * FixedMath.sin(4849664) >> 16)
                            : (int) ((long) relOffset[1] * FixedMath.sin(4849664) >> 16));
                } else if (n == 1) {
                    vectorScratch[0] = relOffset[0];
                    vectorScratch[1] = relOffset[1];
                } else if (n == 2) {
                    //rotate the offset the other way
                    vectorScratch[0] = (((relOffset[0] ^ FixedMath.sin(20316160)) & 0x8000000) != 0
                            ? -(int) ((long) -relOffset[0] * FixedMath.sin(20316160) >> 16)
                            : (int) ((long) relOffset[0] * FixedMath.sin(20316160) >> 16))
                            - (((relOffset[1] ^ FixedMath.sin(16121856)) & 0x8000000) != 0
                            ? -(int) ((long) -relOffset[1] * FixedMath.sin(16121856) >> 16)
                            : (int) ((long) relOffset[1] * FixedMath.sin(16121856) >> 16));
                    vectorScratch[1] = (((relOffset[0] ^ FixedMath.sin(16121856)) & 0x8000000) != 0
                            ? -(int) ((long) -relOffset[0] * FixedMath.sin(16121856) >> 16)
                            : (int) ((long) relOffset[0] * FixedMath.sin(16121856) >> 16))
                            + (((relOffset[1] ^ FixedMath.sin(20316160)) & 0x8000000) != 0
                            ? -(int) ((long) -relOffset[1] * FixedMath.sin(20316160) >> 16)
                            : (int) ((long) relOffset[1] * FixedMath.sin(20316160) >> 16));
                }
                // The cue ball goes 7.5 (491520) from the goal ball's centre along the chosen
                // direction, the same distance as the axis offsets in neighborOffsets.
                res.cuePos[0] = worldModel.positions[goalIndex][0] + (((vectorScratch[0] ^ 0x78000) & 0x8000000) != 0
                        ? -(int) (-vectorScratch[0] * 491520L >> 16) : (int) (vectorScratch[0] * 491520L >> 16));
                res.cuePos[1] = worldModel.positions[goalIndex][1] + (((vectorScratch[1] ^ 0x78000) & 0x8000000) != 0
                        ? -(int) (-vectorScratch[1] * 491520L >> 16) : (int) (vectorScratch[1] * 491520L >> 16));
                res.setFlag(2);
                res.partnerIndex = (short) goalIndex;
                res.targetIndex = (short) goalIndex;
                res.pathIndex = (short) pocketIndex;
                res.focusIndex = -1;
                res.otherIndex = 0;
                // Both models take the trial placement so tryFreeLink's simulation and
                // worldModel's geometry start from it; z is written only to playfield.
                playfield.positions[0][0] = res.cuePos[0];
                playfield.positions[0][1] = res.cuePos[1];
                worldModel.positions[0][0] = res.cuePos[0];
                worldModel.positions[0][1] = res.cuePos[1];
                playfield.positions[0][2] = 81920;

                // A failed trial leaves the cue ball at its spot; the next iteration overwrites it
                // and the restore below brings back the original.
                if (tryFreeLink(res)) {
                    addCandidate(res);
                }
            }
        }
        //restore the cue ball position
        playfield.positions[0][0] = savedPose[0];
        playfield.positions[0][1] = savedPose[1];
        playfield.positions[0][2] = savedPose[2];
        worldModel.positions[0][0] = savedPose[0];
        worldModel.positions[0][1] = savedPose[1];
    }

    /**
     * Tries cue ball placements around each target ball.
     */
    private void addNeighborCandidates(int targets) {
        // spot is overwritten for every offset and also becomes the candidate's force, the placement
        // spot.
        int[] spot = new int[2];
        // cap counts the whole candidate list, not only this method's additions. It is checked
        // only after an offset passes both checks, so once five candidates exist each later ball
        // still sends one placement through createAnchorCandidate before its loop stops.
        int cap = 5;
        int[] savedPose = new int[3];
        savedPose[0] = playfield.positions[0][0];
        savedPose[1] = playfield.positions[0][1];
        savedPose[2] = playfield.positions[0][2];

        for (int b = -1; (b = FixedMath.nextBit(targets, b)) != -1; ) {
            for (int k = 0; k < neighborOffsets.length; ++k) {
                spot[0] = worldModel.positions[b][0] + neighborOffsets[k][0];
                spot[1] = worldModel.positions[b][1] + neighborOffsets[k][1];
                // Offsets off the inner table, or on top of a ball other than b itself, are
                // skipped.
                if (!TrackGeometry.isInsideInnerBounds(spot)) {
                    continue;
                }
                if (Playfield.firstOverlap(worldModel.positions, spot, worldModel.ballMask, 1 << b) != -1) {
                    continue;
                }
                // The placement is written to both models because createAnchorCandidate reads
                // worldModel's cue position and its simulation reads playfield's.
                playfield.positions[0][0] = spot[0];
                playfield.positions[0][1] = spot[1];
                playfield.positions[0][2] = 81920;
                worldModel.positions[0][0] = spot[0];
                worldModel.positions[0][1] = spot[1];
                Agent res = createAnchorCandidate(b);
                if (res != null) {
                    // The aim and power were found from this spot, so cuePos with flag 2 keeps the
                    // placement with the candidate.
                    res.cuePos[0] = spot[0];
                    res.cuePos[1] = spot[1];
                    res.setFlag(2);
                    addCandidate(res);
                }

                if (candidates.size() >= cap) {
                    break;
                }
            }
        }

        // Puts the cue ball back in both models once every ball has been tried.
        playfield.positions[0][0] = savedPose[0];
        playfield.positions[0][1] = savedPose[1];
        playfield.positions[0][2] = savedPose[2];
        worldModel.positions[0][0] = savedPose[0];
        worldModel.positions[0][1] = savedPose[1];
    }

    /**
     * Repositioning candidates: for each target, each flag TrackGeometry.edgeFlags returns for it
     * with 1572864 (24.0), and each pocket neighbouring that flag, a point 2.5 (163840) behind the
     * ball, on the far side from the pocket point, becomes the cue ball's destination. It needs
     * isBetween for the flag, firstBlocker returning -1 from the ball to the aimPocket anchor and
     * from the cue ball to the point, and tryFreeLink's approval.
     */
    private void addArcCandidates(int targets) {
        for (int i = -1; (i = FixedMath.nextBit(targets, i)) != -1; ) {
            int edges = TrackGeometry.edgeFlags(worldModel.positions[i], 1572864);
            for (int p = -1; (p = FixedMath.nextBit(edges, p)) != -1; ) {
                int[] pockets = TrackGeometry.neighborsOf(p);
                for (int m = 0; m < pockets.length; ++m) {
                    int pocket = pockets[m];
                    int aimPocket = TrackGeometry.sideIndex(pocket, p);
                    if (worldModel.isBetween(p, i) && worldModel.firstBlocker(worldModel.positions[i], TrackGeometry.anchorPoints[aimPocket], 0) == -1) {
                        TrackGeometry.setPocketPoint(tmpPoint, pocket, p);
                        // candidatePoint becomes the unit vector from the pocket point to the
                        // ball; scaled to 2.5 and added to the ball, it lands behind the ball as
                        // seen from that point.
                        candidatePoint[0] = worldModel.positions[i][0] - tmpPoint[0];
                        candidatePoint[1] = worldModel.positions[i][1] - tmpPoint[1];
                        VectorMath.normalize(candidatePoint, candidatePoint);
                        //step a bit away from the ball
                        candidatePoint[0] = worldModel.positions[i][0] + (((candidatePoint[0] ^ 0x28000) & 0x8000000) != 0
                                ? -(int) (-candidatePoint[0] * 163840L >> 16) : (int) (candidatePoint[0] * 163840L >> 16));
                        candidatePoint[1] = worldModel.positions[i][1] + (((candidatePoint[1] ^ 0x28000) & 0x8000000) != 0
                                ? -(int) (-candidatePoint[1] * 163840L >> 16) : (int) (candidatePoint[1] * 163840L >> 16));
                        // firstBlocker returning -1 is taken as a clear line from the cue ball to
                        // the destination.
                        if (worldModel.firstBlocker(worldModel.positions[0], candidatePoint, i) == -1) {
                            Agent res = new Agent();
                            // otherIndex 1 makes tryFreeLink use variant 1 spin, which depends on
                            // power and on the distance to aimPoint.
                            res.state = 1; //reposition mode
                            res.spinY = 0;
                            res.aimPoint[0] = candidatePoint[0]; //dest point
                            res.aimPoint[1] = candidatePoint[1];
                            res.partnerIndex = (short) i;
                            res.targetIndex = (short) i;
                            res.pathIndex = (short) aimPocket;
                            res.focusIndex = -1;
                            res.otherIndex = 1;
                            if (tryFreeLink(res)) {
                                addCandidate(res);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * For each ball j in potBalls, aims ball i from targets at j's aim point. The pairing is skipped
     * when i equals j or when the line is blocked.
     */
    private void addReverseCandidates(int targets, int potBalls) {
        //search for feasible link
        for (int j = -1; (j = FixedMath.nextBit(potBalls, j)) != -1; ) {
            // One pocket per potted ball, from bestPocketOf, is used for every intermediate ball
            // i.
            int pocket = worldModel.bestPocketOf(j);

            for (int i = -1; (i = FixedMath.nextBit(targets, i)) != -1; ) {
                if (i == j) {
                    continue;
                }
                // Recomputed for every i because movePoint shifts candidatePoint in place.
                worldModel.computePoint(candidatePoint, j, pocket, 1);
                if (worldModel.firstBlocker(worldModel.positions[i], candidatePoint, j) != -1) {
                    continue;
                }
                // candidatePoint is shifted in place for this i; it is computed again for each i.
                worldModel.movePoint(candidatePoint, j, i);
                // The cue ball's line to the shifted point must also be clear.
                if (worldModel.firstBlocker(worldModel.positions[0], candidatePoint, i) == -1) {
                    Agent res = new Agent();
                    // partnerIndex i and targetIndex j: evaluateLink requires the cue ball to hit
                    // i first, i's own run to hit j next, and j to finish out of bounds.
                    res.state = 5;
                    res.spinY = 0; //free mode
                    res.aimPoint[0] = candidatePoint[0]; //dest point
                    res.aimPoint[1] = candidatePoint[1];
                    res.partnerIndex = (short) i;
                    res.targetIndex = (short) j;
                    res.pathIndex = (short) pocket;
                    res.focusIndex = -1;
                    res.otherIndex = 1;
                    if (tryFreeLink(res)) {
                        addCandidate(res);
                    }
                }
            }
        }
    }

    /**
     * Same as FixedMath.nextBit; refineCandidates uses it to walk the follow-up mask.
     */
    int nextIndex(int mask, int startIndex) {
        return FixedMath.nextBit(mask, startIndex);
    }

    //local refines
    boolean refineCandidates() {
        // Adds follow-up variants of each sorted candidate: a copy gets another ball as its focus
        // and searchPositionPower looks for a power that leaves the cue ball ready to pot that
        // ball next. Returns true when at least one refinement was added.
        boolean updated = false;

        for (int i = 0; i < sortedCandidates.length; ++i) {
            Agent res = sortedCandidates[i];
            int balls = worldModel.ballMask;
            // obstacleMap is rebuilt for each candidate because simulatePath reads it; its mask
            // holds every model ball except this candidate's target.
            obstacleMap.setPositions(worldModel.positions);
            balls &= ~(1 << res.targetIndex);
            obstacleMap.setMask(balls);
            // Follow-up balls are those on the table other than the target, filtered through
            // playfield.filterTargets.
            int mask = playfield.ballsOnTable;
            mask &= ~(1 << res.targetIndex);
            balls = playfield.filterTargets(mask);

            int index = -1;
            // branchBudget limits how many follow-up balls with non-zero neighbour masks are
            // examined. refinesLeft stops after three accepted refinements.
            int branchesLeft = branchBudget;
            int refinesLeft = 3;
            // refinesLeft is checked only here, between follow-up balls, so the pocket and variant
            // loops for one ball can accept more than three refinements.
            while ((index = nextIndex(balls, index)) != -1 && branchesLeft > 0 && refinesLeft > 0) {
                int pockets = obstacleMap.clearPocketMaskOf(index);
                // A follow-up ball with no clear pocket in obstacleMap does not use up the budget
                // and adds nothing.
                if (pockets != 0) {
                    --branchesLeft;
                }
                for (int p = -1; (p = FixedMath.nextBit(pockets, p)) != -1; ) {
                    // Variants start at the candidate's own otherIndex, so lower variants are not
                    // retried; each copy keeps the original aim and target.
                    for (int m = res.otherIndex; m < 4; ++m) {
                        //refine search
                        Agent refined = res.copy();
                        //one more goal
                        refined.focusIndex = (short) index;
                        refined.focusPocket = (short) p;
                        refined.otherIndex = (short) m;
                        // addCandidate always returns true, so every refinement that searchPositionPower
                        // accepts is kept.
                        if (searchPositionPower(refined) && addCandidate(refined)) {
                            --refinesLeft;
                            updated = true;
                        }

                    }

                }
            }

        }
        return updated;
    }

    public boolean hasCandidates() {
        return !candidates.isEmpty();
    }

    /**
     * Score and priority are computed once, on insertion, against the current worldModel,
     * safetyRadius and lastSourceIndex; entries already in the list are not re-ranked later.
     */
    public boolean addCandidate(Agent response) {

        response.updateScore(worldModel);
        response.updatePriority(worldModel, safetyRadius, lastSourceIndex);
        candidates.addElement(response);
        return true;
    }

    /**
     * Returns null on an empty list, otherwise the entry at an index Playfield.randomRange draws
     * over the whole list.
     */
    public Agent pickRandomCandidate() {
        if (candidates.isEmpty()) {
            return null;
        }
        return (Agent) candidates.elementAt(Playfield.randomRange(0, candidates.size() - 1));
    }

    /**
     * In fallback mode a random candidate is returned and lastSourceIndex is left as it was.
     */
    public Agent bestCandidate() {
        if (useFallback) {
            return pickRandomCandidate();
        }
        // Strict comparison returns the earliest of equal top priorities; an empty list gives
        // null.
        int priority = Integer.MIN_VALUE + 1;
        Agent best = null;
        for (int i = 0; i < candidates.size(); ++i) {
            Agent a = (Agent) candidates.elementAt(i);
            if (a.priority > priority) {
                priority = a.priority;
                best = a;
            }
        }
        // Only a state 0 winner updates lastSourceIndex, which becomes -1 when that winner has no
        // follow-up focus.
        if (best != null && best.state == 0) {
            lastSourceIndex = best.focusIndex;
        }
        return best;
    }

    /**
     * Both checks must pass: worldModel.isClearPath from the cue ball for ball i into pocket p,
     * and a clear line from the cue ball to the mode 1 aim point. candidatePoint is overwritten as
     * a side effect.
     */
    private boolean canPot(int i, int p) {
        //first on the way
        if (!worldModel.isClearPath(worldModel.positions[0], i, p)) {
            return false;
        }
        //compute if blocked
        worldModel.computePoint(candidatePoint, i, p, 1);
        if (worldModel.firstBlocker(worldModel.positions[0], candidatePoint, i) != -1) {
            return false;
        }
        return true;

    }

    /**
     * Per-variant spin value. Variant 1 depends on shot power and the distance from the cue ball
     * to aimPoint. Variants 2 and 3 use a fixed ±49152 (±0.75). Any other variant gives 0.
     */
    private int variantSpin(int[] aimPoint, int power, int variant) {
        int spin = 0;

        switch (variant) {
            case 1: {
                // (power × 150) is combined with the cue-to-point distance and then divided by power. A
                // power of 0 throws ArithmeticException.
                spin = (int) (((long) BallPhysics.stunSpin(((power ^ 0x960000) & 0x8000000) != 0 ? -(int) (-power * 9830400L >> 16)
                        : (int) (power * 9830400L >> 16), FixedMath.sqrt(
                        (int) ((long) (aimPoint[0] - worldModel.positions[0][0]) * (long) (aimPoint[0] - worldModel.positions[0][0]) >> 16)
                        + (int) ((long) (aimPoint[1] - worldModel.positions[0][1]) * (long) (aimPoint[1] - worldModel.positions[0][1]) >> 16)
                )) << 16) / power);
                // Results below -1.0 are replaced by -0.75, the variant 2 value; results above
                // +1.0 are kept unchanged.
                if (spin < -65536) {
                    spin = -49152;
                }
                break;
            }
            case 2: {
                spin = -49152;
                break;
            }
            case 3: {
                spin = 49152;
                break;
            }
        }
        return spin;
    }

    /**
     * True when point lies below-left or above-right of ball. When the y values are equal, x must be
     * larger.
     */
    private boolean isOrderedPair(int[] ball, int[] point) {
        if (point[1] < ball[1]) {
            return point[0] < ball[0];
        }
        return point[0] > ball[0];
    }

    /**
     * Writes the two contact points at the side of the ball. They sit 147456 (2.25 in 16.16) from
     * the ball centre, perpendicular to the line from the point from. The slot depends on which side that
     * point is on; the first point gets spin -1.0 and the other +1.0.
     */
    private void computePivots(int[] from, int ball, int[] spins, int[][] points) {
        //from the point to the ball
        dirVector[0] = worldModel.positions[ball][0] - from[0];
        dirVector[1] = worldModel.positions[ball][1] - from[1];
        VectorMath.normalize(dirVector, dirVector);
        dirVector[0] = ((dirVector[0] ^ 0x24000) & 0x8000000) != 0 ? -(int) (-dirVector[0] * 147456L >> 16) : (int) (dirVector[0] * 147456L >> 16);
        dirVector[1] = ((dirVector[1] ^ 0x24000) & 0x8000000) != 0 ? -(int) (-dirVector[1] * 147456L >> 16) : (int) (dirVector[1] * 147456L >> 16);

        int side = 0;
        // The slot is chosen from which side of the ball the point from lies on, so the same side
        // point always gets the same spin sign for a given relative position.
        if (isOrderedPair(worldModel.positions[ball], from)) {
            side = 0;
        } else {
            side = 1;
        }
        //perpendicular points on both sides of the ball
        pivotPoint[0] = -dirVector[1];
        pivotPoint[1] = dirVector[0];
        pivotPoint[0] = pivotPoint[0] + worldModel.positions[ball][0];
        pivotPoint[1] = pivotPoint[1] + worldModel.positions[ball][1];
        points[side][0] = pivotPoint[0];
        points[side][1] = pivotPoint[1];
        spins[side] = -65536;
        side = 1 - side;
        pivotPoint[0] = dirVector[1];
        pivotPoint[1] = -dirVector[0];
        pivotPoint[0] = pivotPoint[0] + worldModel.positions[ball][0];
        pivotPoint[1] = pivotPoint[1] + worldModel.positions[ball][1];
        points[side][0] = pivotPoint[0];
        points[side][1] = pivotPoint[1];
        spins[side] = 65536;
    }

    /**
     * Tries the two side points in slot order and returns the first with a clear line from the cue
     * ball for which searchSafetyPower finds a power, or null if neither qualifies. pivotPoints
     * and pivotSpins are static and replaced on the next computePivots call.
     */
    private Agent createAnchorCandidate(int i) {
        //contact points
        computePivots(worldModel.positions[0], i, pivotSpins, pivotPoints);
        for (int y = 0; y < 2; ++y) {
            if (worldModel.firstBlocker(worldModel.positions[0], pivotPoints[y], i) != -1) {
                continue;
            }
            //feasible
            Agent res = new Agent();
            res.aimPoint[0] = pivotPoints[y][0];
            res.aimPoint[1] = pivotPoints[y][1];
            // spinX copies the slot's spin, -1.0 or +1.0.
            res.spinX = pivotSpins[y];
            res.targetIndex = (short) i;
            res.pathIndex = -1; //anchor
            res.focusIndex = -1;
            res.state = 3;
            res.otherIndex = 0;
            if (!searchSafetyPower(res)) {
                continue;
            }
            return res;
        }

        return null;
    }

    /**
     * others is not used. Only targets selects the balls.
     */
    private void addAnchorCandidates(int targets, int others) {
        // Adds at most one candidate per target ball, the first side point createAnchorCandidate
        // accepts.
        for (int b = -1; (b = FixedMath.nextBit(targets, b)) != -1; ) {
            Agent res = createAnchorCandidate(b);
            if (res != null) {
                addCandidate(res);
            }
        }
    }

    /**
     * Up to eight candidates per target: both side points, each reflected by reflectAxis modes 0
     * to 3. No line check is made here; searchSafetyPower's simulation must reach the target first
     * and keep the cue ball on the table.
     */
    private void addRingCandidates(int targets, int others) {
        for (int i = -1; (i = FixedMath.nextBit(targets, i)) != -1; ) {
            computePivots(worldModel.positions[0], i, pivotSpins, pivotPoints);
            //mirror reflect
            for (int y = 0; y < 2; ++y) {
                for (int m = 0; m < 4; ++m) {
                    tmpPoint[0] = pivotPoints[y][0];
                    tmpPoint[1] = pivotPoints[y][1];
                    // reflectAxis works in place on tmpPoint, so the side point is copied in again
                    // for each mode.
                    TrackGeometry.reflectAxis(tmpPoint, m);
                    Agent res = new Agent();
                    res.aimPoint[0] = tmpPoint[0];
                    res.aimPoint[1] = tmpPoint[1];
                    res.targetIndex = (short) i;
                    res.partnerIndex = (short) i;
                    res.pathIndex = -1; //anchor
                    res.focusIndex = -1;
                    res.state = 4;
                    res.spinX = 0;
                    if (!searchSafetyPower(res)) {
                        continue;
                    }
                    addCandidate(res);
                }
            }

        }
    }

    /**
     * Corner candidates: each target's position is reflected twice and the result becomes an aim
     * point at fixed power 0.75 (49152) with no simulation, provided it is not on its pocket
     * anchor and the cue ball's line to it is clear.
     */
    private void addCornerCandidates(int targets, int others) {
        for (int i = -1; (i = FixedMath.nextBit(targets, i)) != -1; ) {
            //mirror reflect
            for (int y = 0; y < 4; ++y) {
                // Of the 16 pairs, 8 pass the filter below: y of 0 or 2 with m of 1 or 3, and y of
                // 1 or 3 with m of 0 or 2.
                for (int m = 0; m < 4; ++m) {
                    //one horizontal and one vertical reflection
                    if (!(((y == 0 || y == 2) && (m == 1 || m == 3)) ||
                            ((y == 1 || y == 3) && (m == 0 || m == 2)))) {
                        continue;
                    }
                    tmpPoint[0] = worldModel.positions[i][0];
                    tmpPoint[1] = worldModel.positions[i][1];
                    TrackGeometry.reflectAxis(tmpPoint, y);
                    TrackGeometry.reflectAxis(tmpPoint, m);
                    // pocketZoneOf chooses which anchor point the reflected spot is compared with.
                    int pocket = TrackGeometry.pocketZoneOf(tmpPoint);
                    int distSq = (int) ((long) (tmpPoint[0] - TrackGeometry.anchorPoints[pocket][0]) * (long) (tmpPoint[0] - TrackGeometry.anchorPoints[pocket][0]) >> 16) +
                            (int) ((long) (tmpPoint[1] - TrackGeometry.anchorPoints[pocket][1]) * (long) (tmpPoint[1] - TrackGeometry.anchorPoints[pocket][1]) >> 16);
                    // The squared distance is in 16.16, so 25 is about 0.00038 squared units and
                    // only spots almost exactly on the anchor are dropped.
                    if (distSq <= 25) {
                        continue;
                    }
                    if (worldModel.firstBlocker(worldModel.positions[0], tmpPoint, 0) != -1) {
                        continue;
                    }
                    Agent res = new Agent();
                    res.aimPoint[0] = tmpPoint[0];
                    res.aimPoint[1] = tmpPoint[1];
                    res.targetIndex = (short) i;
                    res.partnerIndex = (short) i;
                    res.pathIndex = -1; //anchor
                    res.focusIndex = -1;
                    // Power is fixed instead of searched, and addCandidate scores the candidate
                    // without any simulated run.
                    res.power = 49152;
                    res.state = 4;
                    res.spinX = 0;
                    addCandidate(res);
                }

            }

        }
    }

    /**
     * Branch shots: for each target, each clear pocket and each axis cornerOrderAt gives for that
     * pocket, the pot aim point is reflected across that axis and kept when tryFreeLink succeeds;
     * tryFreeLink still judges the pot against pocket p.
     */
    private void addBranchCandidates(int targets) {
        for (int i = -1; (i = FixedMath.nextBit(targets, i)) != -1; ) {
            int pockets = worldModel.clearPocketMaskOf(i);
            for (int p = -1; (p = FixedMath.nextBit(pockets, p)) != -1; ) {
                int axes = TrackGeometry.cornerOrderAt(p);
                for (int m = -1; (m = FixedMath.nextBit(axes, m)) != -1; ) {
                    worldModel.computePoint(candidatePoint, i, p, 1);
                    tmpPoint[0] = candidatePoint[0];
                    tmpPoint[1] = candidatePoint[1];
                    TrackGeometry.reflectAxis(tmpPoint, m);
                    Agent res = new Agent();
                    res.aimPoint[0] = tmpPoint[0];
                    res.aimPoint[1] = tmpPoint[1];
                    res.targetIndex = (short) i;
                    res.partnerIndex = (short) i;
                    res.pathIndex = (short) p;
                    res.focusIndex = -1;
                    res.state = 7; //branch mode
                    res.spinX = 0;
                    if (tryFreeLink(res)) {
                        addCandidate(res);
                    }
                }
            }

        }


    }

    /**
     * Tries one step at the given angle and checks that the result lies on the table.
     */
    boolean tryStepTo(int[] origin, int angle, int[] linePoint, int[] lineDir, int[] out) {
        // 4194304 is added to angle to get the second trig component.
        stepDirection[0] = FixedMath.sin(angle);
        stepDirection[1] = FixedMath.sin(angle + 4194304);
        stepDirection[2] = 0;
        // Succeeds only when the ray from origin meets the line through linePoint along lineDir
        // and that meeting point is inside the table.
        if (TrackGeometry.intersectRayLine(out, origin, stepDirection, linePoint, lineDir) && TrackGeometry.isInsideTable(out)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the unit direction of the step from from to to, then tries each of the two window
     * angles as a ray from contact; it returns true on the first that meets the step's line inside
     * the table, with crossing holding that point.
     */
    boolean crossesWindowEdge(int[] from, int[] to, int[] contact, int[] angles, int[] crossing) {
        dirVector[0] = to[0] - from[0];
        dirVector[1] = to[1] - from[1];
        VectorMath.normalize(dirVector, dirVector);
        //try one two steps
        for (int i = 0; i < 2; ++i) {
            if (tryStepTo(contact, angles[i], from, dirVector, crossing)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Simulates the shot and checks where the cue ball ends up.
     */
    public int simulatePath(Agent agent, int[] contact, int[] window) {
        // Returns 3 if the first ball hit is not the target, and 4 if the target stays on the
        // table or the cue ball leaves it. Otherwise it returns 1 when the rest point is playable
        // toward contact, 2 when a crossing 2.0–48.0 from contact was seen, or 0. Poses are always
        // restored before return.
        playfield.clearAll();
        dirVector[0] = agent.aimPoint[0] - playfield.positions[0][0];
        dirVector[1] = agent.aimPoint[1] - playfield.positions[0][1];
        VectorMath.normalize(dirVector, dirVector);
        poseBackup[0] = playfield.positions[0][0];
        poseBackup[1] = playfield.positions[0][1];
        poseBackup[2] = playfield.positions[0][2];
        // Only the cue ball is set moving here; the target is stepped on its own after the first
        // contact.
        playfield.startShot(dirVector, agent.power, agent.spinX, agent.spinY);
        int firstHit = -3;
        // -3 from stepBall keeps the cue ball moving; the first other value is taken as the first
        // ball hit.
        while (firstHit == -3) {
            firstHit = playfield.stepBall(0, false);
        }
        // Any other first result, -2 included, gives 3 with only the cue ball restored.
        if (firstHit != agent.targetIndex) {
            //missed
            playfield.positions[0][0] = poseBackup[0];
            playfield.positions[0][1] = poseBackup[1];
            playfield.positions[0][2] = poseBackup[2];
            playfield.clearAll();
            return 3;
        }
        targetPoseBackup[0] = playfield.positions[agent.targetIndex][0];
        targetPoseBackup[1] = playfield.positions[agent.targetIndex][1];
        targetPoseBackup[2] = playfield.positions[agent.targetIndex][2];
        // The target runs until stepBall returns -2.
        for (int u = playfield.stepBall(agent.targetIndex, false); u != -2; u = playfield.stepBall(agent.targetIndex, false)) {
        }
        // The target must end out of bounds; otherwise both poses are restored and 4 returned.
        if (!playfield.isOutOfBounds(agent.targetIndex)) {
            playfield.positions[agent.targetIndex][0] = targetPoseBackup[0];
            playfield.positions[agent.targetIndex][1] = targetPoseBackup[1];
            playfield.positions[agent.targetIndex][2] = targetPoseBackup[2];
            playfield.positions[0][0] = poseBackup[0];
            playfield.positions[0][1] = poseBackup[1];
            playfield.positions[0][2] = poseBackup[2];
            playfield.clearAll();
            return 4;
        }
        // The cue ball resumes from where the first contact left it.
        prevPoseBuf[0] = playfield.positions[0][0];
        prevPoseBuf[1] = playfield.positions[0][1];
        prevPoseBuf[2] = playfield.positions[0][2];
        int travelled = 0;
        int effects = 0;
        int status = 0;
        int event;
        do {
            event = playfield.stepBall(0, false);
            currPoseBuf[0] = playfield.positions[0][0];
            currPoseBuf[1] = playfield.positions[0][1];
            currPoseBuf[2] = playfield.positions[0][2];
            if (playfield.isOutOfBounds(0)) {
                playfield.positions[agent.targetIndex][0] = targetPoseBackup[0];
                playfield.positions[agent.targetIndex][1] = targetPoseBackup[1];
                playfield.positions[agent.targetIndex][2] = targetPoseBackup[2];
                playfield.positions[0][0] = poseBackup[0];
                playfield.positions[0][1] = poseBackup[1];
                playfield.positions[0][2] = poseBackup[2];
                playfield.clearAll();
                return 4;
            }
            // Flag 0 is set when any step ends within 7.5 of the pocket zone centre; nothing here
            // clears it, so it carries over to later trials on the same agent.
            if (isNearPocket(0, playfield.positions[0])) {
                agent.setFlag(0);
            }

            //travelled distance
            travelled += FixedMath.sqrt(
                    (int) ((long) (currPoseBuf[0] - prevPoseBuf[0]) * (long) (currPoseBuf[0] - prevPoseBuf[0]) >> 16) +
                            (int) ((long) (currPoseBuf[1] - prevPoseBuf[1]) * (long) (currPoseBuf[1] - prevPoseBuf[1]) >> 16));
            // Each event above 0 sets that ball's bit in effects; ball 0 and negative events add
            // nothing.
            if (event > 0) {
                //bumped a ball
                effects |= 1 << event;
                // Flag 1 records that the cue ball struck the focus ball on its way.
                if (event == agent.focusIndex) {
                    agent.setFlag(1);
                }
            }
            // The crossing test runs only while status is 0, so the first qualifying crossing sets
            // status 2 and later steps skip the test.
            if (status == 0 && crossesWindowEdge(prevPoseBuf, currPoseBuf, contact, window, crossingPoint)) {
                int crossDist = FixedMath.sqrt(
                        (int) ((long) (crossingPoint[0] - contact[0]) * (long) (crossingPoint[0] - contact[0]) >> 16) +
                                (int) ((long) (crossingPoint[1] - contact[1]) * (long) (crossingPoint[1] - contact[1]) >> 16));
                if (crossDist < 3145728 && crossDist > 131072) {
                    status = 2;
                }
            }
            prevPoseBuf[0] = currPoseBuf[0];
            prevPoseBuf[1] = currPoseBuf[1];
            prevPoseBuf[2] = currPoseBuf[2];
        } while (event != -2);
        // restPos, cueTravel and bumpedMask are written only when the run gets this far, so
        // outcomes 3 and 4 leave the previous trial's values.
        agent.restPos[0] = playfield.positions[0][0];
        agent.restPos[1] = playfield.positions[0][1];
        agent.cueTravel = travelled;
        agent.bumpedMask = effects;
        dirVector[0] = playfield.positions[0][0] - contact[0];
        dirVector[1] = playfield.positions[0][1] - contact[1];
        int length = VectorMath.normalize(dirVector, dirVector);
        // Angle of the direction from contact to the rest point, tested against the window bounds.
        int angle = TrackGeometry.angleOf(dirVector);
        // Status 1 needs the rest point within 48.0 of contact, a playable angle, and a clear line
        // in the obstacle map.
        if (length < 3145728 && worldModel.isPlayable(angle, window[0], window[1]) && obstacleMap.firstBlocker(agent.restPos, contact, agent.focusIndex) == -1) {
            status = 1;
        }
        // Status 1 here replaces a status 2 from a crossing; both poses are put back before
        // returning.
        playfield.positions[0][0] = poseBackup[0];
        playfield.positions[0][1] = poseBackup[1];
        playfield.positions[0][2] = poseBackup[2];
        playfield.positions[agent.targetIndex][0] = targetPoseBackup[0];
        playfield.positions[agent.targetIndex][1] = targetPoseBackup[1];
        playfield.positions[agent.targetIndex][2] = targetPoseBackup[2];
        playfield.clearAll();
        return status;
    }

    /**
     * Turns an integer step into power as step / 28 in 16.16. For example, 14 gives 32768 (0.5) and
     * 28 gives 65536. The shift in int overflows when step is 32768 or more.
     */
    private int toFixedPoint(int step) {
        // The division truncates: step 5 gives 11702, not 11702.86.
        return (int) (((long) (step << 16) << 16) / 1835008L);
    }

    /**
     * Binary search on the shot power; quite slow.
     */
    private boolean searchPositionPower(Agent agent) {
        // Binary search over power steps low..28. The starting step is the current power times 28,
        // truncated.
        int high = 28;
        // Because toFixedPoint truncates, the round trip can drop a step: power 11702 (step 5)
        // maps back to 4, while 32768 maps back to 14.
        int low = (((0x1c0000 ^ agent.power) & 0x8000000) != 0 ? -(int) (-1835008L * agent.power >> 16) : (int) (1835008L * agent.power >> 16))
                >> 16;
        agent.power = toFixedPoint(low);
        // spinY is computed once from the starting power and kept for every trial.
        agent.spinY = variantSpin(agent.aimPoint, agent.power, agent.otherIndex);

        int trial = low;
        // Window and contact come from focusIndex and focusPocket, which refineCandidates sets on
        // the copy before calling.
        angleWindow[0] = worldModel.lowAngleOf(agent.focusIndex, agent.focusPocket);
        angleWindow[1] = worldModel.highAngleOf(agent.focusIndex, agent.focusPocket);
        worldModel.computePoint(nextContact, agent.focusIndex, agent.focusPocket, 1);
        int outcome;
        do {

            agent.power = toFixedPoint(trial);
            outcome = simulatePath(agent, nextContact, angleWindow);
            // Status 1 ends the search. 0, 3 and 4 raise the lower bound; anything else, such as
            // 2, lowers the upper bound. The second outcome == 4 branch can never run.
            if (outcome == 1) {
                return true;
            }
            if (outcome == 0) {
                low = trial + searchStep;
            } else if (outcome == 3) {
                low = trial + searchStep;
            } else if (outcome == 4) {
                low = trial + searchStep;
            } else if (outcome == 4) {
                high = trial - searchStep;
            } else {
                high = trial - searchStep;
            }
            // Example with searchStep 2 from step 14: outcome 0 makes low 16 and the next trial
            // 22; outcome 2 there makes high 20 and the next trial 18. The loop ends once low
            // reaches high, and the midpoint computed then is not simulated.
            trial = low + (high - low) / 2;
        } while (outcome != 1 && low < high);
        return false;
    }

    /**
     * Simulates a contact-only shot and returns a code: 3 when the cue ball's steps reach -2 with
     * no hit, 7 when the first ball hit is not the target, 10 when the cue ball and then the
     * target run to -2 without stepBall ever returning -1, 4 when the cue ball leaves the table
     * while settling, and 6 otherwise. Each exit restores the cue ball, and the target once it has
     * been stepped; searchSafetyPower accepts only 6.
     */
    int evaluateStart(Agent agent) {
        int idle = 0;
        playfield.clearAll();
        dirVector[0] = agent.aimPoint[0] - playfield.positions[0][0];
        dirVector[1] = agent.aimPoint[1] - playfield.positions[0][1];
        VectorMath.normalize(dirVector, dirVector);
        poseBackup[0] = playfield.positions[0][0];
        poseBackup[1] = playfield.positions[0][1];
        poseBackup[2] = playfield.positions[0][2];
        playfield.startShot(dirVector, agent.power, agent.spinX, agent.spinY);
        int hit;
        // Starting at -1 makes the first step unconditional; -1 and -3 both keep the cue ball
        // stepping.
        for (hit = -1; hit == -1 || hit == -3; hit = playfield.stepBall(0, false)) {
        }
        if (hit == -2) {
            playfield.positions[0][0] = poseBackup[0];
            playfield.positions[0][1] = poseBackup[1];
            playfield.positions[0][2] = poseBackup[2];
            playfield.clearAll();
            return 3;
        }
        if (hit != agent.targetIndex) {
            playfield.positions[0][0] = poseBackup[0];
            playfield.positions[0][1] = poseBackup[1];
            playfield.positions[0][2] = poseBackup[2];
            playfield.clearAll();
            return 7;
        }
        if (idle == 0) {
            targetPoseBackup[0] = playfield.positions[agent.targetIndex][0];
            targetPoseBackup[1] = playfield.positions[agent.targetIndex][1];
            targetPoseBackup[2] = playfield.positions[agent.targetIndex][2];
            // The cue ball keeps stepping until -2 or -1; only if it reached -2 is the target
            // stepped, under the same rule.
            while (hit != -2 && idle == 0) {
                hit = playfield.stepBall(0, false);
                if (hit == -1) {
                    idle = 1;
                }
            }
            int targetHit = 0;
            while (targetHit != -2 && idle == 0) {
                targetHit = playfield.stepBall(agent.targetIndex, false);
                if (targetHit == -1) {
                    idle = 1;
                }
            }
            // The target is restored in both outcomes, while the cue ball is restored here only
            // for code 10.
            playfield.positions[agent.targetIndex][0] = targetPoseBackup[0];
            playfield.positions[agent.targetIndex][1] = targetPoseBackup[1];
            playfield.positions[agent.targetIndex][2] = targetPoseBackup[2];
            if (idle == 0) {
                playfield.positions[0][0] = poseBackup[0];
                playfield.positions[0][1] = poseBackup[1];
                playfield.positions[0][2] = poseBackup[2];
                playfield.clearAll();
                return 10;
            }
        }
        // After a -1 the cue ball continues from where the loops left it, for up to 100 more
        // steps; a result of 8 sets flag 0 and still yields 6.
        int settle = runUntilRest();
        if (settle == 4) {
            playfield.positions[0][0] = poseBackup[0];
            playfield.positions[0][1] = poseBackup[1];
            playfield.positions[0][2] = poseBackup[2];
            playfield.clearAll();
            return 4;
        }
        if (settle == 8) {
            agent.setFlag(0);
        }
        playfield.positions[0][0] = poseBackup[0];
        playfield.positions[0][1] = poseBackup[1];
        playfield.positions[0][2] = poseBackup[2];
        playfield.clearAll();
        return 6;
    }

    /**
     * Simulates a pot through partnerIndex and returns 5 only when the cue ball hits partnerIndex
     * first and stays on the table while settling, the partner's run (if it differs from the
     * target) hits the target next, and the target ends out of bounds. 3 means a wrong or missing
     * first hit and 4 any later failure; restPos records where the cue ball settled.
     */
    int evaluateLink(Agent agent) {
        playfield.clearAll();
        dirVector[0] = agent.aimPoint[0] - playfield.positions[0][0];
        dirVector[1] = agent.aimPoint[1] - playfield.positions[0][1];
        VectorMath.normalize(dirVector, dirVector);
        poseBackup[0] = playfield.positions[0][0];
        poseBackup[1] = playfield.positions[0][1];
        poseBackup[2] = playfield.positions[0][2];
        playfield.startShot(dirVector, agent.power, agent.spinX, agent.spinY);
        int hit;
        for (hit = -1; hit == -1 || hit == -3; hit = playfield.stepBall(0, false)) {
        }
        if (hit != agent.partnerIndex) {
            playfield.positions[0][0] = poseBackup[0];
            playfield.positions[0][1] = poseBackup[1];
            playfield.positions[0][2] = poseBackup[2];
            playfield.clearAll();
            return 3;
        }
        int settle = runUntilRest();
        if (settle == 4) {
            playfield.positions[0][0] = poseBackup[0];
            playfield.positions[0][1] = poseBackup[1];
            playfield.positions[0][2] = poseBackup[2];
            playfield.clearAll();
            return 4;
        }
        if (settle == 8) {
            agent.setFlag(0);
        }
        agent.restPos[0] = playfield.positions[0][0];
        agent.restPos[1] = playfield.positions[0][1];
        playfield.positions[0][0] = poseBackup[0];
        playfield.positions[0][1] = poseBackup[1];
        playfield.positions[0][2] = poseBackup[2];
        // The partner's own run is stepped from its post-contact state and then put back; its
        // first result other than -3 must be the target.
        if (agent.partnerIndex != agent.targetIndex) {
            int[] partnerPose = new int[3];
            partnerPose[0] = playfield.positions[agent.partnerIndex][0];
            partnerPose[1] = playfield.positions[agent.partnerIndex][1];
            partnerPose[2] = playfield.positions[agent.partnerIndex][2];
            int partnerHit;
            for (partnerHit = -3; partnerHit == -3; partnerHit = playfield.stepBall(agent.partnerIndex, false)) {
            }
            playfield.positions[agent.partnerIndex][0] = partnerPose[0];
            playfield.positions[agent.partnerIndex][1] = partnerPose[1];
            playfield.positions[agent.partnerIndex][2] = partnerPose[2];
            if (partnerHit != agent.targetIndex) {
                playfield.clearAll();
                return 4;
            }
        }
        // When partner and target are the same ball, this steps the ball the cue ball struck.
        targetPoseBackup[0] = playfield.positions[agent.targetIndex][0];
        targetPoseBackup[1] = playfield.positions[agent.targetIndex][1];
        targetPoseBackup[2] = playfield.positions[agent.targetIndex][2];
        for (int targetHit = 0; targetHit != -2; targetHit = playfield.stepBall(agent.targetIndex, false)) {
        }
        if (!playfield.isOutOfBounds(agent.targetIndex)) {
            playfield.positions[agent.targetIndex][0] = targetPoseBackup[0];
            playfield.positions[agent.targetIndex][1] = targetPoseBackup[1];
            playfield.positions[agent.targetIndex][2] = targetPoseBackup[2];
            playfield.clearAll();
            return 4;
        }
        playfield.positions[agent.targetIndex][0] = targetPoseBackup[0];
        playfield.positions[agent.targetIndex][1] = targetPoseBackup[1];
        playfield.positions[agent.targetIndex][2] = targetPoseBackup[2];
        playfield.clearAll();
        return 5;
    }

    /**
     * Checks maximum power first, 28 steps or 21 when the cut angle is wide. Then it scans up from
     * step 4 for the lowest power that still pockets the target. Note that low only advances on
     * status 3 or 4.
     */
    private boolean tryFreeLink(Agent agent) {
        // Direction from the pocket centre to the target ball; the absolute difference between its
        // angle and sideAngles for the pocket decides the top power.
        dirVector[0] = worldModel.positions[agent.targetIndex][0] - TrackGeometry.pocketCenters[agent.pathIndex][0];
        dirVector[1] = worldModel.positions[agent.targetIndex][1] - TrackGeometry.pocketCenters[agent.pathIndex][1];
        VectorMath.normalize(dirVector, dirVector);
        int angle = TrackGeometry.angleOf(dirVector);
        int offset = angle - TrackGeometry.sideAngles[agent.pathIndex] < 0
                ? -(angle - TrackGeometry.sideAngles[agent.pathIndex]) : angle - TrackGeometry.sideAngles[agent.pathIndex];
        int high = 28;
        if (offset >= 2097152) {
            high = 21;
        }
        int low = 4;
        agent.power = toFixedPoint(high);
        agent.spinY = variantSpin(agent.aimPoint, agent.power, agent.otherIndex);
        // The top power must pot the ball, or the candidate is dropped at once.
        if (evaluateLink(agent) != 5) {
            return false;
        }
        int outcome;
        // Each pass tests trial = low and, on 3 or 4, raises low by searchStep: with searchStep 2
        // and high 28 the steps are 4, 6, up to 26, and the first that returns 5 keeps its power.
        // If none does, power stays at the last step tried.
        do {
            int trial = low;
            agent.power = toFixedPoint(trial);
            outcome = evaluateLink(agent);
            if (outcome == 5) {
                return true;
            }
            if (outcome == 3) {
                low = trial + searchStep;
            } else if (outcome == 4) {
                low = trial + searchStep;
            } else if (outcome == 4) {
                return false;
            }
        } while (outcome != 1 && low < high);
        return false;
    }

    /**
     * range and radius are given in whole units and shifted into 16.16: setTuning(100, 10, 2, 1)
     * reproduces the defaults 6553600, 655360, 2 and 1. step and budget are stored unchanged.
     */
    public static void setTuning(int range, int radius, int step, int budget) {
        maxRange = range << 16;
        safetyRadius = radius << 16;
        searchStep = step;
        branchBudget = budget;
    }

    /**
     * True within 7.5 on both axes of the centre of the pocket in the ball's quadrant.
     */
    public boolean isNearPocket(int ball, int[] point) {
        // The pocket comes from the zone of ball's position while point is what gets measured;
        // callers pass ball 0 with its own position. Example: a point 5.0 right of and 8.0 below
        // the centre fails, since dy 524288 is not under 491520.
        int pocket = TrackGeometry.pocketZoneOf(playfield.positions[ball]);
        int dx = point[0] - TrackGeometry.pocketCenters[pocket][0] < 0
                ? -(point[0] - TrackGeometry.pocketCenters[pocket][0]) : point[0] - TrackGeometry.pocketCenters[pocket][0];
        int dy = point[1] - TrackGeometry.pocketCenters[pocket][1] < 0
                ? -(point[1] - TrackGeometry.pocketCenters[pocket][1]) : point[1] - TrackGeometry.pocketCenters[pocket][1];
        if (dx < 491520 && dy < 491520) {
            return true;
        }
        return false;
    }

    // steps the cue ball until it stops, at most 100 steps
    public int runUntilRest() {
        int status = 0;
        // Returns 4 as soon as the cue ball is out of bounds, 8 if any step ended near a pocket,
        // and 9 otherwise, whether it stopped with -2 or ran out of steps; callers treat 9 and 8
        // alike except for flag 0.
        int result = 9;
        int stepsLeft = 100;
        while (status != -2) {
            if (stepsLeft-- <= 0) {
                break;
            }
            status = playfield.stepBall(0, false);
            if (playfield.isOutOfBounds(0)) {
                return 4;
            }
            if (isNearPocket(0, playfield.positions[0])) {
                result = 8;
            }
        }
        return result;
    }

    /**
     * Checks step 16 first with no spin, where evaluateStart must return 6. It then scans upward
     * from step 3 by searchStep: 3 and 10 advance, 6 accepts that step, and 4 or 7 rejects the
     * candidate. With searchStep 2 the steps tried are 3, 5, up to 15.
     */
    private boolean searchSafetyPower(Agent res) {
        int high = 16;
        int low = 3;
        res.power = toFixedPoint(high);
        res.spinY = 0;
        if (evaluateStart(res) != 6) {
            return false;
        }
        int outcome;
        do {
            int trial = low;
            res.power = toFixedPoint(trial);
            outcome = evaluateStart(res);
            if (outcome == 6) {
                return true;
            }
            if (outcome == 7) {
                return false;
            }
            if (outcome == 3) {
                low = trial + searchStep;
            } else if (outcome == 10) {
                low = trial + searchStep;
            } else if (outcome == 4) {
                return false;
            }
        } while (outcome != 1 && low < high);
        return false;
    }

    /**
     * True when the step from from to to may touch the current cell. A step with both ends past
     * the same side of the box is rejected at once; otherwise the step direction is intersected
     * with the four edges, starting at regionMin going up and right and at regionMax going down
     * and left, and any rate from 0 up to 1572864 (24.0, the cell side) counts.
     */
    private boolean crossesRegion(int[] from, int[] to) {
        //simple
        if (from[0] < regionMin[0] && to[0] < regionMin[0]) {
            return false;
        } else if (from[0] >= regionMax[0] && to[0] >= regionMax[0]) {
            return false;
        } else if (from[1] < regionMin[1] && to[1] < regionMin[1]) {
            return false;
        } else if (from[1] >= regionMax[1] && to[1] >= regionMax[1]) {
            return false;
        }
        dirVector[0] = to[0] - from[0];
        dirVector[1] = to[1] - from[1];
        VectorMath.normalize(dirVector, dirVector);
        int rate;
        rate = TrackGeometry.intersectRatio(regionMin, dirUp, from, dirVector);
        if (rate >= 0 && rate < 1572864) {
            return true;
        }
        rate = TrackGeometry.intersectRatio(regionMin, dirRight, from, dirVector);
        if (rate >= 0 && rate < 1572864) {
            return true;
        }
        rate = TrackGeometry.intersectRatio(regionMax, dirDown, from, dirVector);
        if (rate >= 0 && rate < 1572864) {
            return true;
        }
        rate = TrackGeometry.intersectRatio(regionMax, dirLeft, from, dirVector);
        if (rate >= 0 && rate < 1572864) {
            return true;
        }
        return false;
    }

    private void setCellCenter(int kx, int ky) {

        // Cells are 24.0 (1572864) square with the grid's lower corner at (-1687384, -3170942),
        // and 786432 (12.0) moves to the centre. Example: kx 1, ky 2 gives the centre (671912,
        // 761218).
        cellCenter[0] = kx * 1572864 - 1687384 + 786432;
        cellCenter[1] = ky * 1572864 - 3170942 + 786432;

    }

    private void setCellCenterFromIndex(int cell) {
        // Cells are numbered kx + 3 * ky, so cell 7 is kx 1, ky 2.
        int kx = cell % 3;
        int ky = cell / 3;
        setCellCenter(kx, ky);
    }

    private void setCellBounds(int cell) {
        //x, 3 cells total
        int kx = cell % 3;
        int ky = cell / 3;
        // Same grid corner as setCellCenter; the upper corner is 24.0 further on both axes.
        regionMin[0] = kx * 1572864 - 1687384;
        regionMin[1] = ky * 1572864 - 3170942;
        regionMax[0] = regionMin[0] + 1572864;
        regionMax[1] = regionMin[1] + 1572864;
    }

    private int cellCostAt(int[] point) {
        // The offset from the grid corner is divided by 24.0 in 16.16 and truncated to a whole
        // cell. Example: (671912, 761218) gives offsets 36.0 and 60.0, so kx 1 and ky 2, cell 7.
        int kx = (int) (((long) (1687384 + point[0]) << 16) / 1572864L) >> 16;
        int ky = (int) (((long) (3170942 + point[1]) << 16) / 1572864L) >> 16;

        // Points beyond the grid take the cost of the nearest edge cell; cellCosts must already
        // have been filled by findBestCell.
        if (kx<0){
            kx=0;
        } else if (kx >= 3){
            kx=2;
        }
        if (ky<0){
            ky=0;
        } else if (ky >= 6){
            ky=5;
        }
        return cellCosts[kx+ky*3];
    }

    /**
     * Cost of a cell for balls, measured from its centre: each ball adds 5.0 times (1 - d /
     * 96.77), d being its distance from the centre, plus 10.0 times (1 - d / 96.0) for each clear
     * pocket isClearPath allows from the centre. Nearer balls and more such pockets raise the
     * cost, and past those distances the terms turn negative. Example: a ball at the centre with
     * two such pockets adds 5.0 + 2 × 10.0 = 25.0.
     */
    private int computeCellCost(int balls, int kx, int ky) {
        int i = -1;
        int cost = 0;
        setCellCenter(kx, ky);
        while ((i = FixedMath.nextBit(balls, i)) != -1) {
            int[] ballPos = worldModel.positions[i];
            int diff = (int) (((long) (6341884 - FixedMath.sqrt(
                    (int) ((long) (ballPos[0] - cellCenter[0]) * (long) (ballPos[0] - cellCenter[0]) >> 16) +
                            (int) ((long) (ballPos[1] - cellCenter[1]) * (long) (ballPos[1] - cellCenter[1]) >> 16)
            )) << 16) / 6341884L);
            cost += ((0x50000 ^ diff) & 0x8000000) != 0 ? -(int) (-327680L * diff >> 16) : (int) (327680L * diff >> 16);
            //for each line
            int pockets = worldModel.clearPocketMaskOf(i);
            for (int p = -1; (p = FixedMath.nextBit(pockets, p)) != -1; ) {
                if (worldModel.isClearPath(cellCenter, i, p)) {
                    int diff2 = (int) (((long) (6291456 - FixedMath.sqrt(
                            (int) ((long) (cellCenter[0] - ballPos[0]) * (long) (cellCenter[0] - ballPos[0]) >> 16) +
                                    (int) ((long) (cellCenter[1] - ballPos[1]) * (long) (cellCenter[1] - ballPos[1]) >> 16))) << 16) / 6291456L);
                    cost += ((0xa0000 ^ diff2) & 0x8000000) != 0 ? -(int) (-655360L * diff2 >> 16) : (int) (655360L * diff2 >> 16);
                }
            }
        }
        return cost;
    }

    /**
     * Scores all 18 cells and stores every cost in cellCosts for cellCostAt. Ties keep the lower
     * index.
     */
    private int findBestCell(int balls) {
        int bestCell = -1;
        int lowest = Integer.MAX_VALUE;
        for (int kx = 0; kx < 3; kx++) {
            for (int ky = 0; ky < 6; ky++) {
                int cell = kx + ky * 3;
                int cost = computeCellCost(balls, kx, ky);
                // setCellBounds runs on every iteration, so when the loop ends the bounds describe
                // cell 17 (kx 2, ky 5) rather than the best cell.
                setCellBounds(cell);
                cellCosts[cell] = cost;
                // Cells are visited column by column, 0, 3, 6, 9, 12, 15, then 1, 4 and so on; on
                // equal costs the cell visited first wins.
                if (cost < lowest) {
                    bestCell = cell;
                    lowest = cost;
                }
            }
        }
        return bestCell;
    }

    /**
     * One trial shot for searchInCell, run like simulatePath but judged against the cell: 3 for a
     * wrong first hit, 4 if the cue ball leaves the table, 1 if it rests within 24.0 of the cell
     * centre, 2 if some step crossed the cell's box but it rests farther away, else 0. The cue
     * ball, and the target once stepped, are put back on every exit.
     */
    public int searchInCellStep(Agent res, int cell) {
        playfield.clearAll();
        dirVector[0] = res.aimPoint[0] - playfield.positions[0][0];
        dirVector[1] = res.aimPoint[1] - playfield.positions[0][1];
        VectorMath.normalize(dirVector, dirVector);
        poseBackup[0] = playfield.positions[0][0];
        poseBackup[1] = playfield.positions[0][1];
        poseBackup[2] = playfield.positions[0][2];
        playfield.startShot(dirVector, res.power, res.spinX, res.spinY);
        int hit;
        for (hit = -1; hit == -1 || hit == -3; hit = playfield.stepBall(0, false)) {
        }
        if (hit != res.targetIndex) {
            playfield.positions[0][0] = poseBackup[0];
            playfield.positions[0][1] = poseBackup[1];
            playfield.positions[0][2] = poseBackup[2];
            playfield.clearAll();
            return 3;
        }
        targetPoseBackup[0] = playfield.positions[res.targetIndex][0];
        targetPoseBackup[1] = playfield.positions[res.targetIndex][1];
        targetPoseBackup[2] = playfield.positions[res.targetIndex][2];
        // The target runs to -2 before the cue ball continues, with no check on where the target
        // ends.
        for (int targetHit = 0; targetHit != -2; targetHit = playfield.stepBall(res.targetIndex, false)) {
        }
        prevPoseBuf[0] = playfield.positions[0][0];
        prevPoseBuf[1] = playfield.positions[0][1];
        prevPoseBuf[2] = playfield.positions[0][2];
        int travelled = 0;
        int effects = 0;
        int status = 0;
        int event;
        do {
            event = playfield.stepBall(0, false);
            currPoseBuf[0] = playfield.positions[0][0];
            currPoseBuf[1] = playfield.positions[0][1];
            currPoseBuf[2] = playfield.positions[0][2];
            if (playfield.isOutOfBounds(0)) {
                playfield.positions[res.targetIndex][0] = targetPoseBackup[0];
                playfield.positions[res.targetIndex][1] = targetPoseBackup[1];
                playfield.positions[res.targetIndex][2] = targetPoseBackup[2];
                playfield.positions[0][0] = poseBackup[0];
                playfield.positions[0][1] = poseBackup[1];
                playfield.positions[0][2] = poseBackup[2];
                playfield.clearAll();
                return 4;
            }
            if (isNearPocket(0, playfield.positions[0])) {
                res.setFlag(0);
            }
            travelled += FixedMath.sqrt(
                    (int) ((long) (currPoseBuf[0] - prevPoseBuf[0]) * (currPoseBuf[0] - prevPoseBuf[0]) >> 16) +
                            (int) ((long) (currPoseBuf[1] - prevPoseBuf[1]) * (currPoseBuf[1] - prevPoseBuf[1]) >> 16));
            if (event > 0) {
                effects |= 1 << event;
            }
            if (status == 0 && crossesRegion(prevPoseBuf, currPoseBuf)) {
                status = 2;
            }
            prevPoseBuf[0] = currPoseBuf[0];
            prevPoseBuf[1] = currPoseBuf[1];
            prevPoseBuf[2] = currPoseBuf[2];
        } while (event != -2);
        res.restPos[0] = playfield.positions[0][0];
        res.restPos[1] = playfield.positions[0][1];
        res.cueTravel = travelled;
        res.bumpedMask = effects;
        int dxSquared = (int) ((long) (playfield.positions[0][0] - cellCenter[0]) * (playfield.positions[0][0] - cellCenter[0]) >> 16);
        // Within 24.0 of the cell centre counts as success. Otherwise the closest cell's cost is
        // tracked in bestCost, with its power in bestPower.
        if (FixedMath.sqrt(dxSquared + (int) ((long) (playfield.positions[0][1] - cellCenter[1]) * (playfield.positions[0][1] - cellCenter[1]) >> 16)) <= 1572864) {
            status = 1;
        } else {
            // Trials that end outside the circle still feed the fallback: the cheapest landing
            // cell's cost and its power are kept in bestCost and bestPower.
            int cost = cellCostAt(playfield.positions[0]);
            if (cost < bestCost) {
                bestCost = cost;
                bestPower = res.power;
            }
        }
        playfield.positions[0][0] = poseBackup[0];
        playfield.positions[0][1] = poseBackup[1];
        playfield.positions[0][2] = poseBackup[2];
        playfield.positions[res.targetIndex][0] = targetPoseBackup[0];
        playfield.positions[res.targetIndex][1] = targetPoseBackup[1];
        playfield.positions[res.targetIndex][2] = targetPoseBackup[2];
        playfield.clearAll();
        return status;
    }

    /**
     * Searches a power so res's cue ball stops in cell, between the step of its current power and
     * step 22, with no spin. Success returns true with restCost from the landing cell; if no trial
     * lands there but some ended outside the 24.0 circle, the power of the cheapest landing cell
     * is used instead. It returns false when every trial gave 3 or 4.
     */
    private boolean searchInCell(Agent res, int cell) {
        setCellBounds(cell);
        setCellCenterFromIndex(cell);
        bestCost = Integer.MAX_VALUE;
        bestPower = -1;
        int high = 22;
        int low = (((0x1c0000 ^ res.power) & 0x8000000) != 0 ? -(int) (-1835008L * res.power >> 16) : (int) (1835008L * res.power >> 16))
                >> 16;
        res.power = toFixedPoint(low);
        res.spinY = 0;
        int trial = low;
        int outcome;
        do {

            res.power = toFixedPoint(trial);
            outcome = searchInCellStep(res, cell);
            if (outcome == 1) {
                // This trial's power is kept, with the cost where its cue ball came to rest.
                bestCost = cellCostAt(res.restPos);
                // With the default maxRange of 100.0 the cap is 90.0 (5898240); negative costs
                // become 0.
                res.restCost = bestCost < 0 ? 0 : bestCost > maxRange - 655360 ? (maxRange - 655360) : bestCost;
                // 21845 (about 0.333 in 16.16) is added to the accepted power.
                res.power += 21845;
                return true;
            }
            // 0 and 3 raise low, 4 lowers high by searchStep, and 2 lowers it by 1. Example with
            // searchStep 2 from step 4 and high 22: outcome 0 gives low 6 and trial 14; outcome 2
            // then gives high 13 and trial 9.
            if (outcome == 0) {
                low = trial + searchStep;
            } else if (outcome == 3) {
                low = trial + searchStep;
            } else if (outcome == 4) {
                high = trial - searchStep;
            } else {
                high = trial - 1;
            }
            trial = low + (high - low) / 2;
        } while (outcome != 1 && low < high);
        // No trial landed in the circle, so the power whose landing cell was cheapest is used,
        // with the same 21845 added and the same clamp.
        if (bestCost < Integer.MAX_VALUE) {
            res.power = bestPower + 21845;
            res.restCost = bestCost < 0 ? 0 : bestCost > maxRange - 655360 ? (maxRange - 655360) : bestCost;
            return true;
        }
        return false;
    }
}
