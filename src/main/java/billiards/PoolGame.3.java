package billiards;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.util.Vector;

public class PoolGame extends GameScreen2 implements Listener  {
    public static Playfield gameState;
    public static boolean hasLoaded = false;
    public static int currentShot = 0;
    public static int aimStep2 = 1;
    public static int aimOffsetY = 0;
    public static int frame = 0;
    public static int ballSpinStrength = 0x8000;
    public static Panel hud;
    public static boolean finished2 = false;
    public static boolean isFinished = false;
    public static Font2 font = null;
    public static Font2 largeFont = null;
    public final static String[] ballColorNames = {"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
    public final static int[] maxIndexPerMode = {5, 0, 8, 8, 0, 0};
    public final static String[] modeNames = {"", "practice", "time", "trick", "talent", "venue"};
    public final static String[][] optionNames = {{"8BallUK", "8BallUS", "9Ball", "Straight", "Killer"}, {""}, {"0", "1", "2", "3", "4", "5", "6", "7"}, {"impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield", "middle_pocket_9ball"}, {""}, {""}};
    public final static int[] ballWeights = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    public final static int[] timeLimits = {120000, 120000, 120000, 120000, 115000, 100000, 145000, 120000};
    public final static int[] bonusPoints = new int[0];
    public static int[][] playerStats = new int[3][6];
    public static int[][] bestScores = new int[2][3];
    public static int[][] bestScores2 = new int[2][3];
    public static String message = new String();
    private static int[] scratchVector = new int[4];
    public static boolean resetPending = false;
    public static Dialog dialog = new Dialog();
    public static int ballNumber = 0;
    public static int activeBall = 0;
    public static int selectedIndex = -1;
    public static int messageIndex = -1;
    public static String message2;
    private static int[] scratchVec = new int[3];
    public static byte[] savedState;
    public static int frameCount2 = 0;
    public static byte[] latestReplay;
    public static byte[] pendingReplay;
    public static Vector replayFrames = new Vector();
    public static Vector bestLog = new Vector();
    public static int startTime = 0;
    private static int idleTimer = 0;
    private static boolean forceRetry = false;
    private static final int[][] pocketIndices = {{7, 6}, {9, 10}, {4, 5}, {12, 11}, {2, 3}, {14, 13}};
    public static int cameraY = 0;
    public static int cameraHeightScale = 0;
    public static int viewHeight = 0;
    public static int[][][] ballPositions = new int[15][4][3];
    private static int activeCamera = -1;
    private static int[] aimPoint2 = new int[2];
    private static int[] tmpVec2 = new int[3];
    private static int cueBallIndex = -1;
    public static boolean aimAdjusted = false;
    public static int[] aimAngles = new int[3];
    private static int[] cameraTarget = new int[3];
    private static int[][] projectedPoints = new int[2][4];
    public static boolean dirty = true;

    private boolean isBallVisible(int ballIndex) {
        int[] point = scratchVector;
        Projection.project(point, gameState.positions[ballIndex]);
        // Shifting the magnitude and restoring the sign truncates the 16.16 value towards zero
        // instead of flooring negatives.
        int px = point[0] < 0 ? -(-point[0] >> 16) : point[0] >> 16;
        int py = point[1] < 0 ? -(-point[1] >> 16) : point[1] >> 16;
        // A 32 pixel margin is required on the left and right, but none at the top or bottom.
        return px > 32 && px < GameScreen2.screenWidth - 32 && py > 0 && py < GameScreen2.screenHeight;
    }

    // Compares the normalized direction from the entry point to the ball with the entry's direction (16.16 fixed point).
    private boolean isWithinCushionRange(int ball, int point) {
        int[] diff = scratchVec;
        diff[0] = gameState.positions[point][0] - ballPositions[ball][3][0];
        diff = scratchVec;
        diff[1] = gameState.positions[point][1] - ballPositions[ball][3][1];
        diff = scratchVec;
        diff[2] = gameState.positions[point][2] - ballPositions[ball][3][2];
        VectorMath.normalize(scratchVec, scratchVec);
        // The three sign-tested products form a 16.16 dot product of the unit direction with the
        // entry direction; acos of it is subtracted from 4194304 and the result compared with
        // 1572864, so only directions close enough to the entry direction pass.
        return 4194304 - FixedMath.acos((((scratchVec[0] ^ ballPositions[ball][2][0]) & 0x8000000) != 0 ? -(int)((long)(-scratchVec[0]) * (long)ballPositions[ball][2][0] >> 16) : (int)((long)scratchVec[0] * (long)ballPositions[ball][2][0] >> 16))
                + (((scratchVec[1] ^ ballPositions[ball][2][1]) & 0x8000000) != 0 ? -(int)((long)(-scratchVec[1]) * (long)ballPositions[ball][2][1] >> 16) : (int)((long)scratchVec[1] * (long)ballPositions[ball][2][1] >> 16))
                + (((scratchVec[2] ^ ballPositions[ball][2][2]) & 0x8000000) != 0 ? -(int)((long)(-scratchVec[2]) * (long)ballPositions[ball][2][2] >> 16) : (int)((long)scratchVec[2] * (long)ballPositions[ball][2][2] >> 16))) < 1572864;
    }

    private int getQuadrantDirection(int ball) {
        int[] pos = gameState.positions[ball];
        int[] vel = gameState.velocities[ball];
        // The larger velocity axis picks the pocket family: mostly x motion chooses among the
        // pockets sorted by x side and y band, otherwise only the y sign decides.
        if ((vel[0] < 0 ? -vel[0] : vel[0]) > (vel[1] < 0 ? -vel[1] : vel[1])) {
            if (pos[0] < 0) {
                if (pos[1] < -3170942) {
                    return 14;
                } else if (pos[1] < 0) {
                    return 11;
                } else {
                    return pos[1] < 3170942 ? 12 : 10;
                }
            } else if (pos[1] < -3170942) {
                return 3;
            } else if (pos[1] < 0) {
                return 5;
            } else {
                return pos[1] < 3170942 ? 4 : 7;
            }
        } else {
            return pos[1] < 0 ? 1 : 8;
        }
    }

    private int findBestPocket(int ball, int group) {
        int length = pocketIndices[group].length;
        int bestCount = 0;
        int bestPocket = -1;

        for(int i = 0; i < length; ++i) {
            int pocket = pocketIndices[group][i];
            // Each pocket scores one point per check that passes, for the given ball and for ball
            // 0, so the score is 0, 1 or 2.
            int score = 0 + (this.isWithinCushionRange(pocket, ball) ? 1 : 0) + (this.isWithinCushionRange(pocket, 0) ? 1 : 0);
            // Strictly greater keeps the earliest pocket on ties; if no pocket scores, 0 is
            // returned.
            if (score > bestCount) {
                bestPocket = pocket;
                bestCount = score;
            }
        }

        if (bestPocket == -1) {
            return 0;
        } else {
            return bestPocket;
        }
    }

    private int chooseTargetPocket(int ball) {
        // A result of -1 means no pocket group applies, so a direction from position and velocity
        // is used instead.
        int group = gameState.isSpecialMode(ball, 327680);
        if (group != -1) {
            return this.findBestPocket(ball, group);
        } else {
            return this.getQuadrantDirection(ball);
        }
    }

    public static void copyVector(Vector from, Vector to) {
        if (from == null || to == null) return;

        to.removeAllElements();

        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    public static void setMaxRecordedFrame(int maxFrame) {
        // This method updates the maximum recorded frame count and copies replayFrames to bestLog if the new frame count is greater.
        if (maxFrame > frameCount2) {
            frameCount2 = maxFrame;
            copyVector(replayFrames, bestLog);
        }
    }

    public static void recordSnapshot() {
        // A shot tick of zero starts a new recording, dropping frames from the previous shot.
        if(gameState.shotTicks == 0) {
            replayFrames.removeAllElements();
        }

        latestReplay = gameState.saveState();
        replayFrames.addElement(latestReplay);
    }

    // Layout: frame count byte, then per frame a length byte followed by the frame bytes.
    public static byte[] serializeFrames() {
        int total = 0;

        for(int i = 0; i < replayFrames.size(); ++i) {
            byte[] next = (byte[])replayFrames.elementAt(i);
            // Each frame costs one length byte plus its data; one more byte holds the count.
            total += next.length + 1;
        }

        byte[] out = new byte[total + 1];
        // The count and each length are stored in a single byte, so more than 255 frames or a
        // frame over 255 bytes will not read back as written.
        out[0] = (byte)replayFrames.size();
        int pos = 1;

        for(int j = 0; j < replayFrames.size(); ++j) {
            byte[] frameBytes = (byte[])replayFrames.elementAt(j);
            out[pos] = (byte)frameBytes.length;
            ++pos;
            System.arraycopy(frameBytes, 0, out, pos, frameBytes.length);
            pos += frameBytes.length;
        }

        return out;
    }

    public static void loadFrames(DataInputStream stream) {
        replayFrames.removeAllElements();
        int consumed = 0;

        try {
            // Count and lengths are masked to 0..255 to match how serializeFrames writes them.
            int count = stream.readByte() & 255;
            ++consumed;

            for(int i = 0; i < count; ++i) {
                int len = stream.readByte() & 255;
                ++consumed;
                byte[] bs = new byte[len];
                stream.readFully(bs, 0, len);
                consumed += len;
                replayFrames.addElement(bs);
            }
        } catch (Exception e) {
        }

    }

    public static void rewindPlayback() {
        // In mode 3 the level's starting state is the restore point; elsewhere the current state
        // is saved first.
        if(gameState.mode == 3) {
            pendingReplay = savedState;
        } else {
            pendingReplay = gameState.saveState();
        }

        gameState.shotTicks = 0;
        playNextFrame();
    }

    public static void seekToEnd() {
        if(gameState.mode == 3) {
            pendingReplay = savedState;
        } else {
            pendingReplay = gameState.saveState();
        }

        // Jumps to the last recorded frame; an empty recording gives -1.
        gameState.shotTicks = replayFrames.size() - 1;
        playNextFrame();
    }

    public static boolean playNextFrame() {
        // Returns false once every recorded frame has been played, which ends playback.
        if(gameState.shotTicks < replayFrames.size()) {
            gameState.loadState((byte[])replayFrames.elementAt(gameState.shotTicks));
            gameState.setState(6);
            gameState.lastSpeedClass = ballSpinStrength > 32768 ? 1 : 3;
            // On the first frame in menu mode 4, the turn score is reset and startTime takes the
            // score of the side to move.
            if(gameState.shotTicks == 0 && MenuScreen.mode == 4) {
                gameState.turnScore = 0;
                startTime = gameState.scores[gameState.advanceSide];
            }

            gameState.applyShot(aimAngles, ballSpinStrength, aimOffsetY, frame);
            // Advanced after applying the shot, so the next call plays the following frame.
            ++gameState.shotTicks;
            return true;
        } else {
            return false;
        }
    }

    public static void restoreLastState() {
        // Modes 3 and 4 only restore once replayWait is non-zero; other modes always restore.
        if(gameState.mode != 3 && gameState.mode != 4 || gameState.replayWait != 0) {
            if(pendingReplay != null) {
                if(gameState.finished) {
                    showMessage(12);
                } else {
                    gameState.setState(5);
                }

                gameState.loadState(pendingReplay);
            }

            if(MenuScreen.mode == 4) {
                checkRoundEnd();
            }
        }

    }

    public static void restartFromBeginning() {
        gameState.turnScore = 0;
        playFrameAt(0);
    }

    public static void playFrameAt(int index) {
        resetPending = false;
        activeCamera = -1;
        gameState.shotTicks = index;
        playNextFrame();
    }

    public static String getReplayPath(int mode, int index) {
        return "/" + modeNames[mode] + "_" + optionNames[mode][index] + ".replay";
    }

    public static String getLevelTitle(int index) {
        // The index is clamped to 0..max-1 for the current mode, so out-of-range requests fall
        // back to an end entry.
        int safeIndex = index < 0 ? 0 : (index > maxIndexPerMode[gameState.mode] - 1 ? maxIndexPerMode[gameState.mode] - 1 : index);
        return titleFor(gameState.mode, safeIndex).toUpperCase();
    }

    public static String getLevelDescription(int index) {
        int safeIndex = index < 0 ? 0 : (index > maxIndexPerMode[gameState.mode] - 1 ? maxIndexPerMode[gameState.mode] - 1 : index);
        return descriptionFor(gameState.mode, safeIndex).toUpperCase();
    }

    public static int getMaxIndex(int index) {
        return maxIndexPerMode[index];
    }

    public static void startLevel(int shot) {
        message2 = "";
        currentShot = shot;
        // Modes 2, 3 and 4 load their level replay from a path built from the mode and option
        // names.
        if(gameState.mode != 3 && gameState.mode != 4) {
            if(gameState.mode == 2) {
                GameApp.loadReplay(getReplayPath(gameState.mode, shot));
            }
        } else {
            GameApp.loadReplay(getReplayPath(gameState.mode, shot));
        }

        if(gameState.mode == 0) {
            gameState.setupGame(currentShot, 2);
            gameState.setGameType(currentShot);
            if(currentShot == 4) {
                gameState.setState(17);
            }
        }

        if(gameState.mode == 3 || gameState.mode == 4) {
            // The first recorded frame is kept as the starting state so rewinds in mode 3 return
            // to it.
            savedState = (byte[])replayFrames.elementAt(0);

            gameState.loadState(savedState);
            if(!gameState.enabled) {
                gameState.advanceSide = 0;
                gameState.snapshotMask = ballWeights[shot];
                gameState.snapshotActive = 0;
            } else {
                gameState.advanceSide = 1;
                gameState.snapshotMask = 0;
            }

            // replayWait is 1 only when the state is not enabled.
            gameState.replayWait = gameState.enabled?0:1;
            if(gameState.mode == 4 || MenuScreen.mode != 1) {
                gameState.aimTimer = 5;
            }

            if(gameState.mode == 4) {
                gameState.aimTolerance = bonusPoints[shot];
            }

            currentShot = shot;
        }

        if(gameState.mode == 2) {
            gameState.loadState((byte[])replayFrames.elementAt(0));
            gameState.advanceSide = 0;
            gameState.idleTicks = timeLimits[shot];
            resetBallParams();
        }

        // Modes 2, 3 and 4 show the level title and description and wait in state 11; the others
        // only clear stats.
        if(gameState.mode != 3 && gameState.mode != 4 && gameState.mode != 2) {
            clearStats(1);
        } else {
            dialog.clear();
            dialog.addText(font, getLevelTitle(shot));
            dialog.addText(Scene.textFont, "\n\n" + getLevelDescription(shot));
            dialog.show();
            gameState.setState(11);
            clearStats(1);
        }

    }

    public static boolean isResultState() {
        return gameState.state == 1 || gameState.state == 2 || gameState.state == 3 || gameState.state == 8 || gameState.state == 10;
    }

    public static void showResultMessage() {
        if(isResultState()) {
            dialog.clear();
            switch(gameState.state) {
                case 1:
                    dialog.addText(Scene.dialogFont, "" + Localizer.getString(235) + "");
                    break;
                case 2:
                    dialog.addText(Scene.dialogFont, "" + Localizer.getString(236) + "");
                    break;
                case 3:
                    dialog.addText(Scene.dialogFont, "" + Localizer.getString(237) + "");
                    break;
                case 8:
                    if(ballNumber == 0) {
                        dialog.addText(Scene.dialogFont, "" + Localizer.getString(238) + "" + Localizer.getString(239) + "");
                    } else {
                        dialog.addText(Scene.dialogFont, "" + Localizer.getString(240) + "");
                    }
                    break;
                case 10:
                    dialog.addText(Scene.dialogFont, "" + Localizer.getString(241) + "");
            }

            dialog.show();
        }
    }

    public static void handleLevelEnd() {
        if(gameState.mode == 3 || gameState.mode == 4) {
            if(gameState.enabled) {
                // playFrameAt does not change currentShot, but it is saved and put back around the
                // replay restart.
                int savedShot = currentShot;
                playFrameAt(0);
                currentShot = savedShot;
            } else {

                setOptionMessage(6);
                if (hasMessage()) {

                    messageIndex = 1;
                    showMessage(15);
                } else {
                    showMessage(1);
                }
            }
        }

        if(gameState.mode == 2) {
            showMessage(1);
        }

        dialog.clear();
    }

    static void startTimer() {
        // Together with forceRetry this sets up a retry after 2000 time units.
        idleTimer = 2000;
        forceRetry = true;
    }

    // Scrolls the view vertically towards the projected target, at a speed scaled by the frame time.
    public void updateCamera(int[] target) {
        cameraTarget[0] = target[0];
        cameraTarget[1] = target[1];
        // The camera aims at a fixed height of 81920 (1.25 in 16.16) over the target's x and y.
        cameraTarget[2] = 81920;
        // Projecting with the unshifted viewport measures the target relative to the full screen,
        // not the current scroll.
        Projection.setViewport(0, 0, screenWidth, screenHeight);
        Projection.project(projectedPoints[0], cameraTarget);
        int targetY = (projectedPoints[0][1] < 0 ? -(-projectedPoints[0][1] >> 16) : projectedPoints[0][1] >> 16) - viewHeight / 2;
        // The projected offset from the view centre is scaled to four times cameraHeightScale
        // across viewHeight and inverted; viewHeight must not be zero.
        int normalizedTarget = -4 * cameraHeightScale * targetY / viewHeight;
        // Clamped to plus or minus cameraHeightScale, then shifted by half the gap between screen
        // and view height.
        int clampedTarget = normalizedTarget < -cameraHeightScale ? -cameraHeightScale : (normalizedTarget > cameraHeightScale ? cameraHeightScale : normalizedTarget);
        clampedTarget -= (screenHeight - viewHeight) / 2;
        if(clampedTarget != cameraY) {
            // The step is three times the remaining distance, but never less than 75 before
            // frame-time scaling, so small gaps still close quickly.
            int diff = (cameraY - clampedTarget < 0 ? -(cameraY - clampedTarget) : cameraY - clampedTarget) * 3;
            int absDiff = 75 > diff ? 75 : diff;
            // absDiff is turned into 16.16, multiplied by Application.frameTime as a 16.16
            // product, then shifted back to whole pixels, so the step grows with longer frames.
            absDiff = (((absDiff < 0 ? -(-absDiff << 16) : absDiff << 16) ^ Application.frameTime) & 0x8000000) != 0 ? -(int)((long)(-(absDiff < 0 ? -(-absDiff << 16) : absDiff << 16)) * (long)Application.frameTime >> 16) : (int)((long)(absDiff < 0 ? -(-absDiff << 16) : absDiff << 16) * (long)Application.frameTime >> 16);
            absDiff = absDiff < 0 ? -(-absDiff >> 16) : absDiff >> 16;

            // Moving one pixel per pass means cameraY stops exactly on clampedTarget and never
            // overshoots it, even when the scaled step exceeds the remaining gap.
            for(int n = 0; n < absDiff; ++n) {
                if(clampedTarget < cameraY) {
                    --cameraY;
                } else if(clampedTarget > cameraY) {
                    ++cameraY;
                }
            }
        }

        Projection.setViewport(0, cameraY, screenWidth, screenHeight);
        dirty = true;
    }

    public void updateTarget() {
        if(ballNumber == 0) {
            try {
                if(gameState.mode == 1) {
                    updateCamera(gameState.positions[activeBall]);
                } else if(gameState.state == 13) {
                    updateCamera(gameState.positions[gameState.targetBall]);
                } else if(gameState.state == 14) {
                    updateCamera(TrackGeometry.anchorPoints[gameState.hitBall]);
                } else if(gameState.state < 4) {
                    if(aimAdjusted) {
                        computeAim(aimPoint2, tmpVec2);
                        if(cueBallIndex > 0) {
                            // The aim point's y is held within 1687384 of the cue ball's y so the
                            // camera does not drift far from it.
                            aimPoint2[1] = aimPoint2[1] < gameState.positions[cueBallIndex][1] - 1687384 ? gameState.positions[cueBallIndex][1] - 1687384 : (aimPoint2[1] > gameState.positions[cueBallIndex][1] + 1687384 ? gameState.positions[cueBallIndex][1] + 1687384 : aimPoint2[1]);
                        }

                        updateCamera(aimPoint2);
                    }
                } else if(gameState.state != 8) {
                    int target = gameState.getTrackedBall();
                    updateCamera(gameState.positions[target]);
                }
            } catch (Exception e) {
                cameraY = 0;
                dirty = true;
                e.printStackTrace();
            }
        }

    }

}
