package billiards;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public class PoolGame extends GameScreen2 implements Listener {
    public static Playfield gameState;
    public static boolean hasLoaded = false;
    public static boolean ballsMoving = false;
    public static int currentShot = 0;
    public static int aimStep2 = 1;
    public static int ballSize = 64;
    public static int aimOffsetY = 0;
    public static int frame = 0;
    public static int ballSpinStrength = 32768;
    public static ImageCache hud;
    private static SpriteSheet[] ballSprites = new SpriteSheet[9];
    private static SpriteSheet[] ballShadows;
    public static Font2 font;
    public static Font2 largeFont = null;
    public static final String[] ballColorNames = new String[]{"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
    public static final String[][] optionNames = new String[][]{{"8BallUK", "8BallUS", "9Ball", "Straight", "Killer"}, {""}, {"0", "1", "2", "3", "4", "5", "6", "7"}, {"impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield", "middle_pocket_9ball"}, {""}, {""}};
    public static ClipView menuLayer = new ClipView(false);
    public static ClipView listLayer = new ClipView(true);
    public static ClipView infoLayer = new ClipView(true);
    public static ClipView dialogLayer = new ClipView(true);
    private static boolean highlightOn = false;
    public static int selectedIndex = -1;
    public static int selectedBall = -1;
    public static int aimMode2 = 1;
    public static boolean aimLocked = false;
    public static final int[] mirrorSignsC = new int[]{-65536, -65536, 65536};
    private static int labelMaxWidth = 2 * screenWidth / 5;
    private static int swingTimer = 0;
    private static int swingOffset = labelMaxWidth < 0 ? -(-labelMaxWidth << 16) : labelMaxWidth << 16;
    private static int lastSwingBall = -1;
    public static String[] labelTexts = new String[2];
    public static String scoreText = "";
    public static int[] labelWidths = new int[2];
    public static int scoreTextWidth;
    private static Rect2 scoreRect = new Rect2(0, 0, 0, 0);
    public static int[] ballStart = new int[2];
    public static int[] ballEnd = new int[2];
    public static int[] ballEndAlt = new int[2];
    public static int[] cueOrigin = new int[2];
    public static int[] cueEnd = new int[2];
    public static int[] ghostEndAlt = new int[2];
    private static int[] cueAimPos = new int[2];
    private static int[] cueAimVel = new int[2];
    private static int cueBallIndex = -1;
    public static boolean aimAdjusted = false;
    public static final int[] pocketRadii = new int[]{786432, 1179648, 1572864, 2097152};
    public static final int[] pocketLimits = new int[]{1572864, 1966080, 2359296, 2752512};
    public static int[] aimAngles = new int[3];
    public static boolean showLabelA = true;
    public static boolean bottomTextFade = true;
    private static int fadeLevel = 65536;

    /**
     * Puts the marker fully off-screen again, with an offset equal to labelMaxWidth in 16.16, and
     * forgets the last ball so the next draw restarts the timer.
     */
    public static void resetAnimation() {
        swingTimer = 0;
        swingOffset = labelMaxWidth < 0 ? -(-labelMaxWidth << 16) : labelMaxWidth << 16;
        lastSwingBall = -1;
    }

    public void drawBallMarker(Graphics graphics) {
        if (!aimLocked && (gameState.phase < 5 || gameState.phase == 10) && selectedBall != 5) {
            int mask = gameState.allowsMode();
            // The shot counts as constrained when, during phases 1 to 3, the previewed first-hit
            // ball is not in the allowed mask. The label then resets its swing and may show "!".
            boolean constrained = gameState.phase >= 1 && gameState.phase <= 3 && cueBallIndex != -1 && (mask & 1 << cueBallIndex) == 0;
            int ballNumber = FixedMath.findBit(mask, -1);
            if (!constrained) {
                selectedIndex = cueBallIndex;
            }

            if (Playfield.mode != 0 || currentShot == 3 || currentShot == 4) {
                return;
            }

            // Uses the same frame, 4/7 of the frame width, for every sprite and shadow below. It
            // is also the ballShadows index.
            int spriteFrame = ballSprites[0].frameWidth * 4 / 7;
            short arrowWidth = Scene.textFont.stringWidth(new StringBuffer().append("").append(Localizer.getString(215)).append(" ").toString());
            // For shot type 2, two balls are drawn side by side, so 2.2 ball widths are reserved
            // instead of one.
            labelMaxWidth = currentShot == 2 ? arrowWidth + ballSprites[0].getWidth2(spriteFrame) * 22 / 10 : arrowWidth + ballSprites[0].getWidth2(spriteFrame);
            String label = "";
            if (Playfield.scratchFlag) {
                label = new StringBuffer().append("").append(Localizer.getString(212)).append("").toString();
            } else if (ballNumber != -1) {
                if (currentShot != 0 && currentShot != 1) {
                    if (currentShot == 2) {
                        label = new StringBuffer().append(ballNumber).append(" ").append("").append(Localizer.getString(199)).append("").toString();
                    } else {
                        label = new StringBuffer().append("").append(Localizer.getString(200)).append("").toString();
                    }
                } else if (Playfield.pendingFoul) {
                    label = new StringBuffer().append("").append(Localizer.getString(1)).append("").toString();
                } else if (currentShot == 0) {
                    label = ballColorName(Playfield.filterMask(ballNumber, currentShot));
                } else if (Playfield.isPast8(ballNumber)) {
                    label = new StringBuffer().append("").append(Localizer.getString(209)).append("").toString();
                } else {
                    label = new StringBuffer().append("").append(Localizer.getString(208)).append("").toString();
                }
            }

            short textWidth = Scene.textFont.stringWidth(label);
            if (textWidth > labelMaxWidth) {
                labelMaxWidth = textWidth;
            }

            if (aimMode2 == 0) {
                if (ballNumber != lastSwingBall || constrained) {
                    swingTimer = 0;
                    lastSwingBall = ballNumber;
                }

                // swingTimer and swingOffset are 16.16 values, so 131072 is two seconds' worth of
                // deltaTime. After that, the label slides off at labelMaxWidth pixels per half
                // second, and before that it slides back in.
                swingTimer += Application.deltaTime;
                if (swingTimer > 131072 && swingOffset < labelMaxWidth << 16) {
                    swingOffset += labelMaxWidth * Application.deltaTime * 2;
                }

                if (swingTimer < 131072 && swingOffset > 0) {
                    swingOffset -= labelMaxWidth * Application.deltaTime * 2;
                }

                // Clamped to between 0 and labelMaxWidth pixels, since labelMaxWidth can change
                // between frames.
                swingOffset = swingOffset < 0 ? 0 : (swingOffset > labelMaxWidth << 16 ? labelMaxWidth << 16 : swingOffset);
            }

            int swing = swingOffset < 0 ? -(-swingOffset >> 16) : swingOffset >> 16;
            int secondBall = -1;
            if (currentShot == 2) {
                secondBall = FixedMath.findBit(Playfield.ballMask, ballNumber);
            }
            short fontHeight = font.getHeight();
            int arrowX = screenWidth - ballSprites[0].getWidth2(spriteFrame);
            if (secondBall != -1) {
                arrowX = screenWidth - ballSprites[0].getWidth2(spriteFrame) * 22 / 10;
            }
            int secondX = screenWidth - ballSprites[0].getWidth2(spriteFrame);
            int ballSlot = -1;
            if (ballNumber != -1) {
                ballSlot = Playfield.filterMask(ballNumber, currentShot);
                ballSprites[ballSlot].drawFrame(graphics, spriteFrame, swing + arrowX, 0);
                if (Playfield.isPast8(ballNumber)) {
                    ballShadows[spriteFrame].drawFrame(graphics, 0, swing + arrowX, 0);
                }
                if (secondBall != -1) {
                    int secondSlot = Playfield.filterMask(secondBall, currentShot);
                    ballSprites[secondSlot].drawFrame(graphics, spriteFrame, swing + secondX, 0);
                    if (Playfield.isPast8(secondBall)) {
                        ballShadows[spriteFrame].drawFrame(graphics, 0, swing + secondX, 0);
                    }
                }
            }

            Scene.textFont.drawString(graphics, new StringBuffer().append("").append(Localizer.getString(215)).append("").toString(), swing + arrowX - arrowWidth, 0, clipRect);
            short textWidth2 = Scene.textFont.stringWidth(label);
            Scene.textFont.drawString(graphics, label, swing + screenWidth - textWidth2, fontHeight, clipRect);
            if (highlightOn) {
                short warnWidth;
                if (ballNumber == -1) {
                    warnWidth = Scene.textFont.stringWidth("?");
                    Scene.textFont.drawString(graphics, "?", swing + arrowX + (ballSprites[0].getWidth2(spriteFrame) >> 1) - (warnWidth >> 1), 0, clipRect);
                } else if (constrained) {
                    warnWidth = font.stringWidth("!");
                    font.drawString(graphics, "!", swing + arrowX + (ballSprites[0].getWidth2(spriteFrame) >> 1) - (warnWidth >> 1), 0, clipRect);
                }
            }
        }

    }

    public static void updateLabels() {
        if (Playfield.levelIndex == 0) {
            labelTexts[0] = getPlayerName(Playfield.advanceSide);
        } else {
            labelTexts[0] = new StringBuffer().append("").append(Localizer.getString(249)).append("").toString();
        }

        if (MenuScreen.mode == 2) {
            labelTexts[1] = "";
        } else if (Playfield.levelIndex == 1) {
            if (MenuScreen.mode == 4) {
                labelTexts[1] = new StringBuffer().append("").append(Localizer.getString(251)).append("").toString();
            } else {
                labelTexts[1] = Levels.levelNames[Playfield.level];
            }
        } else if (Playfield.levelIndex == 0 && MenuScreen.counter == 0) {
            if (Playfield.mode == 1) {
                labelTexts[1] = "PRACTICE";
            } else {
                int player = 1;
                // In shot type 4 the opponent's name comes from ballCount() instead of a fixed
                // player 1.
                if (currentShot == 4) {
                    player = Playfield.ballCount();
                }
                labelTexts[1] = getPlayerName(player);
            }
        }

        labelWidths[0] = Scene.textFont.stringWidth(labelTexts[0]);
        labelWidths[1] = Scene.textFont.stringWidth(labelTexts[1]);
    }

    public static void setStatusText(String msg) {
        labelTexts[0] = new StringBuffer().append("").append(Localizer.getString(249)).append("").toString();
        labelWidths[0] = Scene.textFont.stringWidth(labelTexts[0]);
        labelTexts[1] = msg;
        labelWidths[1] = Scene.textFont.stringWidth(labelTexts[1]);
    }

    public static void updateScoreText() {
        int leftScore = Playfield.scores[0];
        int rightScore = Playfield.scores[1];
        boolean leftActive = Playfield.advanceSide == 0;
        if (currentShot == 4) {
            // For shot type 4 the active side's score is always shown on the left, against the
            // score at index ballCount().
            leftScore = Playfield.scores[Playfield.advanceSide];
            rightScore = Playfield.scores[Playfield.ballCount()];
            leftActive = true;
        }

        if (leftActive) {
            scoreText = new StringBuffer().append(">").append(leftScore).append(" - ").append(rightScore).toString();
        } else {
            scoreText = new StringBuffer().append("").append(leftScore).append(" - ").append(rightScore).append("<").toString();
        }

        scoreTextWidth = Scene.textFont.stringWidth(scoreText);
    }

    public void drawScore(Graphics graphics) {
        int sY = screenHeight - Scene.frameImages.getFrameHeight(0) + (Scene.frameImages.getFrameHeight(0) - Scene.dialogFont.getHeight()) / 2;
        // Centres using the previous frame's score width, because the rectangle's width is only
        // updated on the next line.
        int scoreX = screenWidth - scoreRect.width >> 1;
        int scoreWidth = 0;
        short lineHeight = Scene.textFont.getHeight();
        scoreRect.width = (short) scoreTextWidth;
        scoreRect.height = lineHeight;
        scoreRect.x = (short) scoreX;
        scoreRect.y = (short) sY;
        scoreWidth += scoreRect.width;
        Scene.textFont.drawString(graphics, scoreText, scoreRect.x, scoreRect.y, scoreRect);
        int fade = showLabelA ? fadeLevel : 65536;
        // The left label is clipped to fadeLevel times its width, with fadeLevel in 16.16 where
        // 65536 is full width. The division rounds toward zero for negatives.
        scoreRect.width = (short) (fade * labelWidths[0] < 0 ? -(-(fade * labelWidths[0]) >> 16) : fade * labelWidths[0] >> 16);
        scoreRect.height = lineHeight;
        scoreRect.x = (short) (scoreX - scoreRect.width - toScreenX(2));
        scoreRect.y = (short) sY;
        Scene.textFont.drawString(graphics, labelTexts[0], scoreRect.x, scoreRect.y, scoreRect);
        fade = bottomTextFade ? fadeLevel : 65536;
        scoreRect.width = (short) labelWidths[1];
        scoreRect.height = lineHeight;
        scoreRect.x = (short) (scoreWidth + toScreenX(2) + scoreX);
        scoreRect.y = (short) sY;
        // The right label is moved left by the faded part of its width, so it slides in as
        // fadeLevel rises to 65536.
        Scene.textFont.drawString(graphics, labelTexts[1], scoreRect.x - ((65536 - fade) * scoreRect.width < 0 ? -(-((65536 - fade) * scoreRect.width) >> 16) : (65536 - fade) * scoreRect.width >> 16), scoreRect.y, scoreRect);
    }

    public final void paint(Graphics graphics) {
        paintTexts(graphics);
        Scene.dialogFont.getHeight();
        if (Playfield.mode != 1) {
            drawScore(graphics);
        }

        this.drawState(graphics);
    }

    /**
     * Previews the current shot by running the physics on the live Playfield, recording guide-line
     * end points for the cue ball and the first ball it hits, and then putting the cue ball back.
     * Position and velocity must be saved before prepareShot and restored afterwards, in that
     * order.
     */
    public static void updateAim() {
        // The aim direction is built from ballSize<<8 as the angle. Adding 4194304 offsets the
        // second component's angle by a fixed amount, so the pair forms an x/y direction.
        aimAngles[0] = -FixedMath.sin(ballSize << 8);
        aimAngles[1] = FixedMath.sin((ballSize << 8) + 4194304);
        cueAimPos[0] = Playfield.positions[0][0];
        cueAimPos[1] = Playfield.positions[0][1];
        cueAimVel[0] = Playfield.velocities[0][0];
        cueAimVel[1] = Playfield.velocities[0][1];
        gameState.clearAll();
        // While any of the low four key bits is held, only one step is simulated and all end
        // points fall back to the start points, so no long path is drawn while aiming moves.
        boolean keyPressed = (keyState & 15) != 0;
        if (!keyPressed) {
            aimAdjusted = true;
        }

        gameState.prepareShot(aimAngles, ballSpinStrength, aimOffsetY, frame);
        int hitIndex = gameState.applyShot(0, keyPressed);
        int shotResult = -1;
        ballStart[0] = Playfield.positions[0][0];
        ballStart[1] = Playfield.positions[0][1];
        if (!keyPressed) {
            // A modeIndex of -1 falls back to index 0 so the pocketRadii and pocketLimits lookups
            // stay in range. Any other value must be 0 to 3.
            int mode = GameOptions.modeIndex == -1 ? 0 : GameOptions.modeIndex;
            int pocketRadius = pocketRadii[mode];

            // applyShot returns -3 while the simulation is still stepping, so the loop runs until
            // the path ends with a hit index, -1, or another result.
            do {
                shotResult = gameState.applyShot(0, false);
            } while (shotResult == -3);

            ballEnd[0] = Playfield.positions[0][0] - ballStart[0];
            ballEnd[1] = Playfield.positions[0][1] - ballStart[1];
            int dir;
            int dist;


            int reach;
            // When the simulated cue ball stops within pocketRadius, the real path is short enough
            // to draw in full, plus a second segment from its end. Otherwise the direction is kept
            // and cut down to pocketRadius.
            if (MatrixOps.length(ballEnd) <= pocketRadius) {
                // If the first step found no hit but the full run did, that later result becomes
                // the ball whose path is drawn below.
                if (shotResult != -1 && hitIndex == -1) {
                    hitIndex = shotResult;
                }
                ballEnd[0] = Playfield.positions[0][0];
                ballEnd[1] = Playfield.positions[0][1];
                do {
                    shotResult = gameState.applyShot(0, true);
                } while (shotResult == -3);
                ballEndAlt[0] = Playfield.positions[0][0] - ballEnd[0];
                ballEndAlt[1] = Playfield.positions[0][1] - ballEnd[1];
                // If the second simulated run moved less than half the radius, the real end point
                // is used as is, because normalizing a very short vector gives an unreliable
                // direction.
                if(MatrixOps.length(ballEndAlt) < pocketRadius/2) {
                    ballEndAlt[0] = Playfield.positions[0][0];
                    ballEndAlt[1] = Playfield.positions[0][1];
                } else {
                    MatrixOps.normalize(ballEndAlt, ballEndAlt);
                    // Same fixed-point scaling as the main guide, with half the pocket radius, so
                    // the second guide segment starts at ballEnd and is half as long as the first.
                    ballEndAlt[0] = ballEnd[0] + (((ballEndAlt[0] ^ pocketRadius / 2) & 0x8000000) != 0 ? -(int) ((long) -ballEndAlt[0] * (pocketRadius / 2) >> 16) : (int) ((long) ballEndAlt[0] * (pocketRadius / 2) >> 16));
                    ballEndAlt[1] = ballEnd[1] + (((ballEndAlt[1] ^ pocketRadius / 2) & 0x8000000) != 0 ? -(int) ((long) -ballEndAlt[1] * (pocketRadius / 2) >> 16) : (int) ((long) ballEndAlt[1] * (pocketRadius / 2) >> 16));
                }

            } else {
                MatrixOps.normalize(ballEnd, ballEnd);
                // scale the unit direction by the 16.16 fixed-point length
                ballEnd[0] = ballStart[0] + (((ballEnd[0] ^ pocketRadius) & 0x8000000) != 0 ? -(int) ((long) -ballEnd[0] * pocketRadius >> 16) : (int) ((long) ballEnd[0] * pocketRadius >> 16));
                ballEnd[1] = ballStart[1] + (((ballEnd[1] ^ pocketRadius) & 0x8000000) != 0 ? -(int) ((long) -ballEnd[1] * pocketRadius >> 16) : (int) ((long) ballEnd[1] * pocketRadius >> 16));
                ballEndAlt[0] = ballEnd[0];
                ballEndAlt[1] = ballEnd[1];
            }

            if (hitIndex > 0) {
                cueOrigin[0] = Playfield.positions[hitIndex][0];
                cueOrigin[1] = Playfield.positions[hitIndex][1];
                // Distance from the cue ball's saved position to the hit ball, in 16.16. Each
                // squared term is taken in long and shifted back to 16.16 before the root.
                dist = FixedMath.sqrt((int) ((long) (cueAimPos[0] - cueOrigin[0]) * (cueAimPos[0] - cueOrigin[0]) >> 16) + (int) ((long) (cueAimPos[1] - cueOrigin[1]) * (cueAimPos[1] - cueOrigin[1]) >> 16));
                // The guide for the hit ball gets shorter the farther it is from the cue ball. It
                // is clamped to between 6.0 (393216) and 30.0 (1966080). For example, with mode 0
                // and a distance of 10.0, 24.0-10.0 gives 14.0.
                dir = pocketLimits[mode] - dist;
                if (dir < 393216) {
                    dir = 393216;
                } else if (dir > 1966080) {
                    dir = 1966080;
                }

                reach = dir;

                do {
                    shotResult = gameState.applyShot(hitIndex, false);
                } while (shotResult == -3);

                cueEnd[0] = Playfield.positions[hitIndex][0] - cueOrigin[0];
                cueEnd[1] = Playfield.positions[hitIndex][1] - cueOrigin[1];
                if (MatrixOps.length(cueEnd) <= reach) {
                    cueEnd[0] = Playfield.positions[hitIndex][0];
                    cueEnd[1] = Playfield.positions[hitIndex][1];
                    do {
                        shotResult = gameState.applyShot(hitIndex, true);
                    } while (shotResult == -3);
                    ghostEndAlt[0] = Playfield.positions[hitIndex][0] - cueEnd[0];
                    ghostEndAlt[1] = Playfield.positions[hitIndex][1] - cueEnd[1];
                    if(MatrixOps.length(ghostEndAlt) < reach/2) {
                        ghostEndAlt[0] = Playfield.positions[hitIndex][0];
                        ghostEndAlt[1] = Playfield.positions[hitIndex][1];
                    } else {
                        MatrixOps.normalize(ghostEndAlt, ghostEndAlt);
                        ghostEndAlt[0] = cueEnd[0] + (((ghostEndAlt[0] ^ dir / 2) & 0x8000000) != 0 ? -(int) ((long) -ghostEndAlt[0] * (dir / 2) >> 16) : (int) ((long) ghostEndAlt[0] * (dir / 2) >> 16));
                        ghostEndAlt[1] = cueEnd[1] + (((ghostEndAlt[1] ^ dir / 2) & 0x8000000) != 0 ? -(int) ((long) -ghostEndAlt[1] * (dir / 2) >> 16) : (int) ((long) ghostEndAlt[1] * (dir / 2) >> 16));
                    }
                } else {
                    MatrixOps.normalize(cueEnd, cueEnd);
                    cueEnd[0] = cueOrigin[0] + (((cueEnd[0] ^ reach) & 0x8000000) != 0 ? -(int) ((long) -cueEnd[0] * reach >> 16) : (int) ((long) cueEnd[0] * reach >> 16));
                    cueEnd[1] = cueOrigin[1] + (((cueEnd[1] ^ reach) & 0x8000000) != 0 ? -(int) ((long) -cueEnd[1] * reach >> 16) : (int) ((long) cueEnd[1] * reach >> 16));
                    ghostEndAlt[0] = cueEnd[0];
                    ghostEndAlt[1] = cueEnd[1];
                }


                // The hit ball's simulated move is undone here, since clearAll below is only
                // followed by a restore of ball 0.
                Playfield.positions[hitIndex][0] = cueOrigin[0];
                Playfield.positions[hitIndex][1] = cueOrigin[1];
            }
        } else {
            if (hitIndex > 0) {
                cueOrigin[0] = Playfield.positions[hitIndex][0];
                cueOrigin[1] = Playfield.positions[hitIndex][1];
                cueEnd[0] = Playfield.positions[hitIndex][0];
                cueEnd[1] = Playfield.positions[hitIndex][1];
                ghostEndAlt[0] = Playfield.positions[hitIndex][0];
                ghostEndAlt[1] = Playfield.positions[hitIndex][1];
            }

            ballEnd[0] = ballStart[0];
            ballEnd[1] = ballStart[1];
            ballEndAlt[0] = ballStart[0];
            ballEndAlt[1] = ballStart[1];
        }

        // Everything the preview simulation changed for the cue ball is rolled back, so aiming
        // never moves a real ball.
        gameState.clearAll();
        Playfield.positions[0][0] = cueAimPos[0];
        Playfield.positions[0][1] = cueAimPos[1];
        Playfield.velocities[0][0] = cueAimVel[0];
        Playfield.velocities[0][1] = cueAimVel[1];
        // Stores the hit index so drawBallMarker can check it against the allowed-ball mask on the
        // next frame.
        cueBallIndex = hitIndex;
    }
}
