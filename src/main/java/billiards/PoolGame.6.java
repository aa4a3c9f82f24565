package billiards;

import javax.microedition.lcdui.Graphics;

/**
 * Pool gameplay screen: aiming, ball lookup and HUD rendering.
 */
public class PoolGame extends GameScreen2 implements Listener {

    public static Playfield gameState;

    public static int currentShot = 0;
    public static int ballSize = 64;
    public static int aimOffsetY = 0;
    public static int frame = 0;
    public static int ballSpinStrength = 32768;

    public static boolean finished2 = false;
    public static boolean isFinished = false;
    
    private static SpriteSheet ballSpinSprite;                    


    private static SpriteSheet[] barSprites = new SpriteSheet[2];



    public static Font2 font;

    public static final String[][] optionNames = {
        {"8BallUK", "8BallUS", "9Ball", "Straight", "Killer"}, // gameMode
        {""},
        {"0", "1", "2", "3", "4", "5", "6", "7"},
        {"impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield", "middle_pocket_9ball"}, // "situation"
        {""},
        {""}};
    
     public static Dialog dialog = new Dialog();

    private static boolean highlightOn = false;

    public static int aimStep = 0;
    public static int ballNumber = 0;
    public static int selectedIndex = -1;
    public int selectedIndex2 = -1;
    public static int selectedBall = -1;

    public static int aimMode2 = 1;
    public static  int animOffset = 0;


    public static int cameraY = 0;
    public static int dragY2 = 0;

    public static int[][][] ballPositions = new int[15][4][3];

    private static int[] aimPoint2 = new int[2];
    private static int[] tmpVec2 = new int[3];
    private static int[] dirVec = new int[2];
    private static int[] deltaVector = new int[3];
    private static int[] posVec = new int[3];
    private final int rowHeight = toScreenY(4);
    private final Rect2 powerBar = new Rect2(toScreenX(6), toScreenY(60), toScreenX(12), rowHeight * 28 + 1);

    private final int menuRowHeight;
    private final Rect2 spinBar;

    private static String hintText = "VIEW";
    private static int hintOffset = 0;

    public static int[] ballStart = new int[2];
    public static int[] cueOrigin = new int[2];
    public static int[] cueEnd = new int[2];
    private static int cueBallIndex = -1;
    public static int[] aimAngles = new int[3];


    /**
     * Builds the unit cue direction into dir and writes the aim point into aim. Both arrays are
     * overwritten, and dir is reused as scratch.
     */
    public static void computeAim(int[] aim, int[] dir) {
        dir[0] = cueEnd[0] - cueOrigin[0];
        dir[1] = cueEnd[1] - cueOrigin[1];
        MatrixOps.scaleVector(dir, dir);
        // fixed-point (16.16) dot product of the direction and the aim angles
        int dot = (((dir[0] ^ aimAngles[0]) & 0x8000000) != 0 ? -(int) ((long) -dir[0] * aimAngles[0] >> 16)
                : (int) ((long) dir[0] * aimAngles[0] >> 16)) + (((dir[1] ^ aimAngles[1]) & 0x8000000) != 0
                ? -(int) ((long) -dir[1] * aimAngles[1] >> 16) : (int) ((long) dir[1] * aimAngles[1] >> 16));

        // The post bounce runs only when a cue ball index is set and the dot product is above
        // 16384, which is 0.25 in 16.16. Otherwise the aim point falls back to ballStart, with dir
        // pointing from the first isInPlace entry.
        if (cueBallIndex != -1 && dot > 16384) {
            TrackGeometry.bounceOffFlatPosts(aim, cueOrigin, dir);
        } else {
            dir[0] = ballStart[0] - gameState.isInPlace[0][0];
            dir[1] = ballStart[1] - gameState.isInPlace[0][1];
            MatrixOps.scaleVector(dir, dir);
            aim[0] = ballStart[0];
            aim[1] = ballStart[1];
        }
    }

    /**
     * Returns the index in [from, to) with the smallest dot product whose offset point lies within
     * the dx and dy bounds of the current aim point. It returns 0 when no index qualifies or when
     * from >= to.
     */
    public static int findClosestPocket(int from, int to) {
        // 65536 is 1.0 in 16.16, so only candidates whose dot product is below 1.0 can win.
        int bestDist = 65536;
        int dx = 16777216;
        int result = 0;
        // computeAim must run first, because the loop reads aimPoint2 and the shared tmpVec2 it
        // fills.
        computeAim(aimPoint2, tmpVec2);

        for (int i = from; i < to; i++) {
            // dirVec is overwritten per index and feeds both the offset point and the later dot
            // product.
            MatrixOps.scaleVector(dirVec, ballPositions[i][2]);

            // Both branches compute the same offset point. Only indices 1 and 8 get the extra
            // horizontal distance check, which skips them when more than 786432 (12.0 in 16.16)
            // away.
            if (i != 1 && i != 8) {
                posVec[0] = ballPositions[i][3][0] + (((dirVec[0] ^ 0xcdfac) & 0x8000000) != 0 ? -(int) (-dirVec[0] * 843692L >> 16)
                        : (int) (dirVec[0] * 843692L >> 16));
                posVec[1] = ballPositions[i][3][1] + (((dirVec[1] ^ 0xcdfac) & 0x8000000) != 0 ? -(int) (-dirVec[1] * 843692L >> 16)
                        : (int) (dirVec[1] * 843692L >> 16));
            } else {
                posVec[0] = ballPositions[i][3][0] + (((dirVec[0] ^ 0xcdfac) & 0x8000000) != 0 ? -(int) (-dirVec[0] * 843692L >> 16)
                        : (int) (dirVec[0] * 843692L >> 16));
                posVec[1] = ballPositions[i][3][1] + (((dirVec[1] ^ 0xcdfac) & 0x8000000) != 0 ? -(int) (-dirVec[1] * 843692L >> 16)
                        : (int) (dirVec[1] * 843692L >> 16));

                dx = aimPoint2[0] - posVec[0];
                if (dx < 0) {
                    dx = -dx;
                }

                if (dx > 786432) {
                    continue;
                }
            }

            // tmpVec2 is reused here after computeAim filled it, so its earlier contents are lost.
            tmpVec2[0] = posVec[0] - cueOrigin[0];
            tmpVec2[1] = posVec[1] - cueOrigin[1];
            MatrixOps.scaleVector(tmpVec2, tmpVec2);
            int dot = (((tmpVec2[0] ^ dirVec[0]) & 0x8000000) != 0 ? -(int) ((long) -tmpVec2[0] * dirVec[0] >> 16)
                    : (int) ((long) tmpVec2[0] * dirVec[0] >> 16)) + (((tmpVec2[1] ^ dirVec[1]) & 0x8000000) != 0
                    ? -(int) ((long) -tmpVec2[1] * dirVec[1] >> 16) : (int) ((long) tmpVec2[1] * dirVec[1] >> 16));

            dx = aimPoint2[0] - posVec[0];
            if (dx < 0) {
                dx = -dx;
            }

            int dy = aimPoint2[1] - posVec[1];
            if (dy < 0) {
                dy = -dy;
            }

            // A strict less-than keeps the first index on ties.
            if (dx < 843692 && dy < 1585471 && dot < bestDist) {
                bestDist = dot;
                result = i;
            }
        }

        return result;
    }

    /**
     * Returns the index in [from, to) whose offset position has the smallest squared distance to
     * point. It returns 0 when the range is empty.
     */
    public static int findClosestBall(int[] point, int from, int to) {
        int best = Integer.MAX_VALUE;
        int index = 0;

        for (int i = from; i < to; i++) {
            MatrixOps.scaleVector(posVec, ballPositions[i][2]);
            // Indices 1 and 8 use a larger offset multiplier than the others.
            if (i != 1 && i != 8) {
                deltaVector[0] = ballPositions[i][3][0] + (((posVec[0] ^ 0x19bf58) & 0x8000000) != 0 ? -(int) (-posVec[0] * 1687384L >> 16)
                        : (int) (posVec[0] * 1687384L >> 16));
                deltaVector[1] = ballPositions[i][3][1] + (((posVec[1] ^ 0x19bf58) & 0x8000000) != 0 ? -(int) (-posVec[1] * 1687384L >> 16)
                        : (int) (posVec[1] * 1687384L >> 16));
            } else {
                deltaVector[0] = ballPositions[i][3][0] + (((posVec[0] ^ 0x269f04) & 0x8000000) != 0 ? -(int) (-posVec[0] * 2531076L >> 16)
                        : (int) (posVec[0] * 2531076L >> 16));
                deltaVector[1] = ballPositions[i][3][1] + (((posVec[1] ^ 0x269f04) & 0x8000000) != 0 ? -(int) (-posVec[1] * 2531076L >> 16)
                        : (int) (posVec[1] * 2531076L >> 16));
            }

            // deltaVector now becomes the difference from point, so its dot product with itself
            // gives the squared distance without a square root.
            deltaVector[0] = point[0] - deltaVector[0];
            deltaVector[1] = point[1] - deltaVector[1];
            int dist = MatrixOps.dotProduct(deltaVector, deltaVector);
            // A strict less-than keeps the first of equally near indices.
            if (dist < best) {
                best = dist;
                index = i;
            }
        }

        return index;
    }

    private void drawBarFrame(Graphics graphics, Rect2 rect)
    {
        // A sprite draw may leave a narrowed clip, so the full clip is restored before plain
        // drawing. This same guard appears before each raw fill.
        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        ColorSetter.setColor(graphics, 0);
        graphics.fillRect(rect.x - 3, rect.y, 3, rect.height);
        graphics.fillRect(rect.x + rect.width, rect.y, 3, rect.height);

        ColorSetter.setColor(graphics, 8618883);
        graphics.drawLine(rect.x - 2, rect.y, rect.x - 2, rect.y + rect.height);
        graphics.drawLine(rect.x + rect.width + 1, rect.y, rect.x + rect.width + 1, rect.y + rect.height);

        // Each cap sprite shows frame 1 while its key bit (1 above the bar, 8 below) is set in
        // keyState.
        barSprites[0].drawFrame(graphics, (keyState & 1) != 0 ? 1 : 0, rect.x - 3, rect.y - barSprites[0].getHeight2(0));
        barSprites[1].drawFrame(graphics, (keyState & 8) != 0 ? 1 : 0, rect.x - 3, rect.y + rect.height);
    }

    private void drawPowerMeter(Graphics graphics)
    {
        // The bar slides in from off the left edge as animOffset goes from 0 to 65536.
        powerBar.x = (short) interpolate(animOffset, -powerBar.width, toScreenX(4));
        powerBar.width = (short) (barSprites[0].getWidth2(0) - 6);
        drawBarFrame(graphics, powerBar);

        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        // This maps the strength to 0..28 lit segments. Integer part of the 16.16 result is taken
        // with truncation toward zero, then clamped.
        int scaledStrength = quantize(ballSpinStrength, 28) * 28 + 64;
        int scaledInt = scaledStrength < 0 ? -(-scaledStrength >> 16) : scaledStrength >> 16;
        int litCount;
        if (scaledInt < 0) {
            litCount = 0;
        } else if (scaledInt > 28) {
            litCount = 28;
        } else {
            litCount = scaledInt;
        }

        for (int i = 0; i < 28; i++) {
            int t = i < 0 ? -(-i << 16) : i << 16;
            // t is i in 16.16, and 1769472 is 27 << 16, so progress = i / 27 in 16.16. For
            // example, i = 27 gives 65536.
            int progress = (int) (((long) t << 16) / 1769472L);
            int fill;
            int border;
            if (i < litCount) {
                // 21845 is about one third of 65536. The first third of the bar blends across one
                // color pair at triple rate, and the rest blends across the next pair at 1.5 rate,
                // so each part spans the whole blend range.
                if (progress < 21845) {
                    fill = ColorSetter.blend(progress * 3, 65280, 16776960);
                    border = ColorSetter.blend(progress * 3, 32512, 8355584);
                } else {
                    fill = ColorSetter.blend((progress - 21845) * 3 / 2, 16776960, 16711680);
                    border = ColorSetter.blend((progress - 21845) * 3 / 2, 8355584, 8323072);
                }
            } else {
                fill = 4144959;
                border = 2039583;
            }

            ColorSetter.setColor(graphics, border);
            // Segment 0 is drawn at the bottom, so the bar fills upward.
            graphics.drawRect(powerBar.x, powerBar.y + (28 - i - 1) * rowHeight, powerBar.width - 1, rowHeight);
            ColorSetter.setColor(graphics, fill);
            graphics.fillRect(powerBar.x + 1, powerBar.y + (28 - i - 1) * rowHeight + 1, powerBar.width - 2, rowHeight - 1);
        }
    }

    private void drawAimGrid(Graphics graphics)
    {
        // The grid is 7 cells across the sprite width and is centred on the sprite.
        int cellSize = ballSpinSprite.getWidth2(0) / 7;
        int originX = ballSpinSprite.getWidth2(0) - cellSize >> 1;
        int originY = ballSpinSprite.getHeight2(0) - cellSize >> 1;
        int offsetX = 0;

        // The grid slides in with animOffset only in these state and mode combinations. Otherwise
        // it stays at x = 0.
        if (gameState.prevState != 8 || aimMode2 != 1) {
            if ((selectedBall == 2 || selectedBall == 3 || aimMode2 != 2) &&
                (gameState.prevState != 1 || gameState.tableType != 2 || aimMode2 != 1) &&
                (gameState.tableType != 3 || selectedBall == 2 || aimMode2 != 2)) {
            } else {
                offsetX = interpolate(animOffset, -ballSpinSprite.getWidth2(0), 0);
            }
        } else {
            offsetX = interpolate(animOffset, -ballSpinSprite.getWidth2(0), 0);

        }

        ballSpinSprite.drawFrame(graphics, 0, offsetX, 0);

        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        // This converts the spin offsets to grid cells and clamps them to -3..3. ty is negated so
        // a positive frame moves up the grid.
        int tx = quantize(aimOffsetY, 3) * 4 < 0 ? -(-(quantize(aimOffsetY, 3) * 4) >> 16) : quantize(aimOffsetY, 3) * 4 >> 16;
        int ty = -quantize(frame, 3) * 4 < 0 ? -(-(-quantize(frame, 3) * 4) >> 16) : -quantize(frame, 3) * 4 >> 16;
        if (tx < -3) {
            tx = -3;
        }
        if (tx > 3) {
            tx = 3;
        }
        if (ty < -3) {
            ty = -3;
        }
        if (ty > 3) {
            ty = 3;
        }

        for (int row = -3; row < 4; row++) {
            // Row r has 7 - 2|r| cells, giving a diamond of 1, 3, 5, 7, 5, 3, 1 cells.
            for (int col = 0; col < 7 - (row < 0 ? -row : row) * 2; col++) {
                int x = originX + col * cellSize - cellSize * (3 - (row < 0 ? -row : row));
                int y = originY + row * cellSize;
                x += offsetX;

                // A cell is highlighted when its column, relative to the row centre, equals tx and
                // its row equals ty.
                int cellColor = (tx == col - (3 - (row < 0 ? -row : row)) && ty == row) ? 65280 : 6250335;
                ColorSetter.setColor(graphics, cellColor);
                graphics.fillRect(x, y, cellSize, cellSize);

                ColorSetter.setColor(graphics, 0);
                graphics.drawRect(x, y, cellSize, cellSize);
            }
        }
    }

    /**
     * This is a linear interpolation with fraction in 16.16, clamped to [0, 65536]. For example,
     * fraction 32768 between -10 and 30 gives 10.
     */
    private int interpolate(int fraction, int startValue, int endValue)
    {
        int clampedFraction;
        if (fraction < 0) {
            clampedFraction = 0;
        } else if (fraction > 65536) {
            clampedFraction = 65536;
        } else {
            clampedFraction = fraction;
        }

        int delta = endValue - startValue;
        return startValue + (((delta ^ clampedFraction) & 0x8000000) != 0 ? -(int) ((long) -delta * clampedFraction >> 16)
                : (int) ((long) delta * clampedFraction >> 16));
    }

    private void drawPowerGauge(Graphics graphics)
    {
        int heightRatio = animOffset;
        if (ballNumber == 0) {
            // When ballNumber is 0, the slide-in is also limited by |cameraY + dragY2| relative to
            // the bar height, so dragging pulls the bar off-screen.
            int a = cameraY + dragY2 < 0 ? -(cameraY + dragY2) : cameraY + dragY2;
            int b = a < 0 ? -(-(cameraY + dragY2 < 0 ? -(cameraY + dragY2) : cameraY + dragY2) << 16) : (cameraY + dragY2 < 0 ? -(cameraY + dragY2) : cameraY + dragY2) << 16;
            int c = b / spinBar.height;
            heightRatio = c < heightRatio ? c : heightRatio;
        }

        spinBar.x = (short) interpolate(heightRatio, -spinBar.width, toScreenX(4));
        spinBar.width = (short) (barSprites[0].getWidth2(0) - 6);
        drawBarFrame(graphics, spinBar);

        if (highlightOn && MenuScreen.optionFlag && aimMode2 == 0 && gameState.progress < 327680) {
            ColorSetter.setColor(graphics, 16776960);
            graphics.drawRect(spinBar.x - toScreenX(3), spinBar.y - toScreenY(8), spinBar.width + toScreenX(6), spinBar.height + toScreenY(16));
        }

        // aimStep 0 lights one of the three segments, and aimStep 2 or more lights all three.
        int stageCount = aimStep + 1;
        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        for (int i = 0; i < 3; i++) {
            int t = i < 0 ? -(-i << 16) : i << 16;
            int progress = (int) (((long) t << 16) / 1769472L);
            int fill;
            int border;
            if (i < stageCount) {
                switch (i) {
                    case 0:
                        fill = 8388352;
                        border = 4161280;
                        break;
                    case 1:
                        fill = 16776960;
                        border = 8355584;
                        break;
                    case 2:
                        fill = 16756480;
                        border = 8347392;
                        break;
                    default:
                        fill = 0;
                        border = 0;
                        break;
                }
            } else {
                fill = 4144959;
                border = 2039583;
            }

            ColorSetter.setColor(graphics, border);
            graphics.drawRect(spinBar.x, spinBar.y + (3 - i - 1) * menuRowHeight, spinBar.width - 1, menuRowHeight);
            ColorSetter.setColor(graphics, fill);
            graphics.fillRect(spinBar.x + 1, spinBar.y + (3 - i - 1) * menuRowHeight + 1, spinBar.width - 2, menuRowHeight - 1);
        }
    }

    public static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        ColorSetter.setColor(graphics, color);
        ColorSetter.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
        ColorSetter.setColor(graphics, 0);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Sets hintText from tableType. An unlisted type clears it to null, which hides the hint. For
     * type 11 with a mode other than 2, 3 or 4, the previous text is kept.
     */
    private static void updateHintText()
    {
        switch (gameState.tableType) {
            case 1:
                hintText = "" + Localizer.getString(254) + "";
                break;
            case 2:
                hintText = "" + Localizer.getString(255) + "";
                break;
            case 3:
                hintText = "" + Localizer.getString(256) + "";
                break;
             case 5:
                hintText = "" + Localizer.getString(257) + "";
                break;
            case 8:
                hintText = "" + Localizer.getString(259) + "";
                break;
            case 9:
                hintText = "" + Localizer.getString(260) + "";
                break;
            case 10:
                hintText = "" + Localizer.getString(261) + "";
                break;
            case 11:

               if (gameState.mode == 3) {
                    hintText = "" + Localizer.getString(49) + "";
                }
                if (gameState.mode == 4) {
                    hintText = "" + Localizer.getString(142) + "";
                }
                if (gameState.mode == 2) {
                    hintText = "" + Localizer.getString(48) + "";
                }
                break;
            case 12:
                hintText = "" + Localizer.getString(258) + "";
                break;
            case 13:
                hintText = "" + Localizer.getString(202) + "";
                break;
            case 14:
                hintText = "" + Localizer.getString(203) + "";
                break;
            case 16:
                hintText = "" + Localizer.getString(263) + "";
                break;
            case 17:
                hintText = "" + Localizer.getString(46) + "";
                break;

            case 18:
                hintText = "" + Localizer.getString(10) + "";
                break;
            default:
                hintText = null;
        }
    }

    private void drawHint(Graphics graphics)
    {
        if (hintText != null) {
            short fontHeight = font.getHeight();
            int heightRatio = animOffset;
            if (gameState.tableType >= 1 && gameState.tableType <= 3) {
                // For types 1 to 3, the hint slides out once progress passes 196608 (3.0 in
                // 16.16). It is fully hidden by 4.0.
                int timeFactor = gameState.progress > 196608 ? 65536 - (gameState.progress - 196608) : 65536;
                int clamped = timeFactor < 0 ? 0 : (timeFactor > 65536 ? 65536 : timeFactor);
                heightRatio = clamped < animOffset ? clamped : animOffset;
            }

            // This slides the hint from above the top edge down to one font height.
            hintOffset = interpolate(heightRatio, -fontHeight, fontHeight);
            drawCentered(graphics, font, hintText, hintOffset);
        }
    }

    private void drawMessages(Graphics graphics, int startY, int lineHeight, int startLine)
    {
        String line1 = "" + Localizer.getString(270) + "" + "!";
        String line2 = "";
        String line3 = "";
        // In this case the first two lines are blanked and only the third, which is empty here,
        // can show.
        if (currentShot == 4 && Playfield.bestBall) {
            line1 = "";
            line2 = "";
        } else {

            switch (Playfield.shotType) {
                case 1:
                    line2 = "" + Localizer.getString(274) + "";
                    break;

                case 2:
                    line2 = "" + Localizer.getString(275) + "";
                    line3 = "" + Localizer.getString(276) + "";
                    break;
                case 3:
                    line2 = "" + Localizer.getString(279) + "";
                    line3 = "" + Localizer.getString(280) + "";
                    break;
                case 4:
                    line2 = "" + Localizer.getString(277) + "";
                    line3 = "" + Localizer.getString(278) + "";
                    break;
                case 5:
                    line1 = "" + Localizer.getString(281) + "";
                    line2 = "" + Localizer.getString(282) + "";
                    break;
                case 6:
                    line2 = "" + Localizer.getString(283) + "";
                    line3 = "" + Localizer.getString(284) + "";
                    break;


                case 7:
                    line2 = "" + Localizer.getString(285) + "" + " " + (PoolGame.currentShot == 2 ? "9" : "8");
                    break;
                case 8:
                    line2 = "" + Localizer.getString(286) + "";
                    line3 = "" + Localizer.getString(287) + "";
                    break;
            }
        }
        // Lines appear in turn as progress passes about 0.25, 0.33 and 0.5 in 16.16. aimMode2 2
        // shows them all at once.
        if (aimMode2 == 2 || gameState.progress > 16384) {
            drawCentered(graphics, font, line1, startY + lineHeight * startLine);
        }
        if (aimMode2 == 2 || gameState.progress > 21845) {
            drawCentered(graphics, font, line2, startY + lineHeight * (startLine + 1));
        }
        if (aimMode2 == 2 || gameState.progress > 32768) {
            // For shotType 5, the dialog replaces the third line.
            if (Playfield.shotType == 5) {
                dialog.draw(graphics);
            } else {
                drawCentered(graphics, font, line3, startY + lineHeight * (startLine + 2));
            }
        }
    }

}
