package billiards;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public class PoolGame extends GameScreen2 implements Listener
{
    public static Playfield gameState;
    public static boolean hasLoaded = false;
    public static boolean ballsMoving = false;
    public static int currentShot = 0;
    public static int[] scores = new int[2];
    public static int aimStep2 = 1;
    public static Panel ballAnim;
    public static Panel hud;
    public static boolean finished2 = false;
    public static boolean isFinished = false;
    private static SpriteSheet ballSpinSprite;
    public static Font2 font;
    public static Font2 largeFont = null;
    public static final String[][] optionNames = { { "8BallUK", "8BallUS", "9Ball", "Straight", "Killer" }, { "" },
            { "0", "1", "2", "3", "4", "5", "6", "7" },
            { "impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield",
            "middle_pocket_9ball" }, { "" }, { "" } };
    public static Dialog dialog = new Dialog();
    private static boolean highlightOn = false;
    public static boolean available = true;
    public static int aimMode = 0;
    public static int activeBall = 0;
    public static int selectedIndex = -1;
    public static int messageIndex = -1;
    public static String message2;
    public static int aimMode2 = 1;
    public static int timer = 0;
    public static int animOffset = 0;
    private int cellSize;
    private static int animTime = 0;
    private int bottomY;

    /**
     * Draws the per-stage overlay for the current game stage, then the frame, the HUD and the
     * optional dialog on top. Timing thresholds compare gameState.elapsed in 16.16 fixed point, so
     * 65536 is one unit, 32768 is half and 327680 is five.
     */
    private void drawState(Graphics graphics)
    {
        int MARGIN = screenHeight / 8;
        int lh = font.getLineHeight();
        // The bottom prompt row sits one margin plus one line height above the screen bottom. For
        // example, a height of 320 with a line height of 16 gives 320 - 40 - 16 = 264.
        bottomY = screenHeight - MARGIN - lh;
        switch (gameState.stage)
        {
            case 0:
            {
                if (!Playfield.doubleTurn)
                {
                    drawCentered(graphics, font, "" + Localizer.getString(264) + "", MARGIN);
                }
                int idx = 0;
                if (Playfield.levelIndex == 1)
                {
                    // In level mode the second sprite frame is used only when advanceSide is
                    // non-zero. Otherwise frame 0 is shown.
                    idx = Playfield.advanceSide == 0 ? 0 : 1;
                }
                // Centres the sprite horizontally. Subtraction binds tighter than the shift, so
                // this is (screenWidth - width) / 2.
                int x = screenWidth - Levels.sprites.getWidth2(0) >> 1;
                int y = MARGIN + (lh * 3);
                SpriteRenderer.drawSprite(graphics, Levels.sprites, idx, x, y, null);
                if (Playfield.levelIndex == 1)
                {
                    drawCentered(graphics, Resources.dialogFont, Levels.levelNames[idx == 1 ? Playfield.level : 0], y + Levels.sprites.getHeight2(0) + 4);
                }
                else
                {
                    drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(265) + " " + (Playfield.advanceSide + 1), y + Levels.sprites.getHeight2(0) + 4);
                }
                idx = 8;
                if (Playfield.waitingRest)
                {
                    drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(266) + "", MARGIN + (lh * idx));
                }
                else if (Playfield.scratchFlag)
                {
                    drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(212) + "", MARGIN + (lh * idx));
                }
                else if (Playfield.wasHit)
                {
                    drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(267) + "", MARGIN + (lh * idx));
                }
                // Below the 8192 timer threshold the prompt is hidden unless aimMode2 is 0 or 2.
                // Even then, string 214 appears only for aimMode2 0.
                if ((timer > 8192) || (aimMode2 == 0) || (aimMode2 == 2))
                {
                    if (Playfield.doubleTurn)
                    {
                        drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(213) + "", bottomY);
                    }
                    else if (aimMode2 == 0)
                    {
                        drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                    }
                }
                break;
            }
            case 1:
                drawPowerGauge(graphics);
                break;
            case 2:
                drawAimGrid(graphics);
                break;
            case 3:
                drawAimGrid(graphics);
                drawPowerMeter(graphics);
                break;
            case 5:
            {
                int idx = 2;
                if (MenuScreen.mode == 4)
                {
                    if (aimMode2 == 0)
                    {
                        drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                    }
                }
                else if (Playfield.mode == 0)
                {
                    if (Playfield.hintCount != 0)
                    {
                        // When hints are shown they take the upper rows, so the result text below
                        // starts at row 5 instead of row 2.
                        drawMessages(graphics, MARGIN, lh, idx);
                        idx = 5;
                    }
                    String levelName;
                    if (Playfield.levelIndex == 0)
                    {
                        int player = Playfield.isOutOfBounds();
                        levelName = "" + Localizer.getString(265) + " " + (player + 1);
                    }
                    else
                    {
                        levelName = (Playfield.advanceSide == 0) ? Levels.levelNames[Playfield.level] : Levels.levelNames[0];
                    }
                    String str1 = "";
                    String str2 = "";
                    String str3 = "";
                    switch (Playfield.shotResult)
                    {
                        case -6:
                            // For -6, a positive score shows only string 298. The break inside the
                            // if skips the player/number lines.
                            if (Playfield.scores[Playfield.advanceSide] > 0)
                            {
                                str1 = "" + Localizer.getString(298) + "";
                                break;
                            }
                            str1 = "" + Localizer.getString(265) + " " + (Playfield.advanceSide + 1);
                            str2 = "" + Localizer.getString(18) + "";
                            break;
                        case -5:
                        case -4:
                            str1 = "" + Localizer.getString(498) + "";
                            break;
                        case -3:
                            str1 = "" + Localizer.getString(294) + "";
                            break;
                        case -2:
                            str1 = levelName + " " + "" + Localizer.getString(295) + "";
                            str2 = "" + Localizer.getString(297) + "";
                            break;
                        case -1:
                            str1 = levelName + " " + "" + Localizer.getString(295) + "";
                            str2 = "" + Localizer.getString(296) + "";
                            break;
                        case 0:
                            if (Playfield.turnScore == 0)
                            {
                                str1 = "" + Localizer.getString(288) + "";
                                str2 = "" + Localizer.getString(289) + "";
                            }
                            else if (Playfield.turnScore == 1)
                            {
                                str1 = "1 " + Localizer.getString(290) + "";
                                str2 = "" + Localizer.getString(291) + "";
                            }
                            else
                            {
                                str1 = "" + Playfield.turnScore + " " + "" + Localizer.getString(292) + "";
                                str2 = "" + Localizer.getString(293) + "";
                            }
                            str3 = "" + Localizer.getString(294) + "";
                            break;
                        case 2:
                            str1 = "" + Localizer.getString(290) + "";
                            str2 = "" + Localizer.getString(291) + "";
                            str3 = "" + Localizer.getString(294) + "";
                            break;
                        default:
                            break;
                    }
                    // Lines appear one after another as elapsed passes 0.5, 1 and 1.5 units. With
                    // aimMode2 2 all of them show at once.
                    if ((aimMode2 == 2) || (gameState.elapsed > 32768))
                    {
                        drawCentered(graphics, font, str1, MARGIN + (lh * (idx + 1)));
                    }
                    if ((aimMode2 == 2) || (gameState.elapsed > 65536))
                    {
                        drawCentered(graphics, font, str2, MARGIN + (lh * (idx + 2)));
                    }
                    if ((aimMode2 == 2) || (gameState.elapsed > 98304))
                    {
                        drawCentered(graphics, font, str3, MARGIN + (lh * (idx + 4)));
                    }
                    // The prompt at 1.25 units is shown only in aimMode2 0. String 213 is used
                    // while the same player continues a double turn that is not finished or ended.
                    if ((aimMode2 == 0) && (gameState.elapsed > 81920))
                    {
                        if ((Playfield.mode == 0) && Playfield.doubleTurn && !Playfield.finished && !Playfield.turnEnded && (MenuScreen.mode != 4))
                        {
                            drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(213) + "", bottomY);
                        }
                        else
                        {
                            drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                        }
                    }
                }
                // The replay/attempt block below runs only in mode 3, or in mode 4 while not
                // finished. Every other mode stops here.
                if ((Playfield.mode != 3) && ((Playfield.mode != 4) || Playfield.finished))
                {
                    break;
                }
                if (gameState.elapsed > 32768)
                {
                    if (Playfield.replayWait == 0)
                    {
                        drawCentered(graphics, font, "" + Localizer.getString(299) + "", MARGIN
                                + (lh * 2));
                        drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(300) + "", MARGIN
                                + (lh * 4));
                        drawCentered(graphics, Resources.dialogFont, "" + Playfield.aimTimer, MARGIN
                                + (lh * 5));
                        drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(305) + "", MARGIN
                                + (lh * 6));
                    }
                    else
                    {
                        drawCentered(graphics, font, "" + Localizer.getString(303) + "", MARGIN
                                + (lh * 2));
                        drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(304) + "", MARGIN
                                + (lh * 4));
                        drawCentered(graphics, Resources.dialogFont, "" + Playfield.aimTimer, MARGIN
                                + (lh * 5));
                        if (Playfield.aimTimer == 1)
                        {
                            drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(302) + "", MARGIN
                                    + (lh * 6));
                        }
                        else
                        {
                            drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(301) + "", MARGIN
                                    + (lh * 6));
                        }
                        if (!Playfield.slotReady)
                        {
                            drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(306) + "", MARGIN
                                    + (lh * 7));
                            drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(307) + "", MARGIN
                                    + (lh * 8));
                        }
                        else if (!Playfield.slotMatch)
                        {
                            drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(308) + "", MARGIN
                                    + (lh * 7));
                            drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(309) + "", MARGIN
                                    + (lh * 8));
                        }
                    }
                }
                if (gameState.elapsed > 65536)
                {
                    drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                }
                break;
            }
            case 8:
            {
                // Alternates between bright and dimmed yellow depending on highlightOn.
                int color = highlightOn ? 0xFFFF00 : 0xBFBF00;
                if ((aimMode == 0) || (aimMode == 1))
                {
                    // Slides the down arrow from the screen bottom toward the bar as animOffset
                    // advances.
                    int y = interpolate(animOffset, screenHeight, MenuScreen.barOffset - cellSize);
                    drawTriangle(graphics, (screenWidth / 2) - (cellSize / 2), y, (screenWidth / 2)
                            + (cellSize / 2), y, (screenWidth / 2), y + cellSize, color);
                }
                if ((aimMode == 1) || (aimMode == 2))
                {
                    int y = interpolate(animOffset, -cellSize, 0);
                    drawTriangle(graphics, (screenWidth / 2) - (cellSize / 2), y + cellSize, (screenWidth / 2)
                            + (cellSize / 2), y + cellSize, (screenWidth / 2), y, color);
                }
                // Modes 0 and 1 draw the top and bottom arrows. Only modes 1 and 2 add the left
                // and right arrows below.
                if ((aimMode != 1) && (aimMode != 2))
                {
                    break;
                }
                int left = interpolate(animOffset, -cellSize, 0);
                int right = interpolate(animOffset, screenWidth + cellSize, screenWidth);
                drawTriangle(graphics, left + cellSize, (screenHeight / 2) - (cellSize / 2), left + cellSize,
                        (screenHeight / 2) + (cellSize / 2), left, (screenHeight / 2), color);
                drawTriangle(graphics, right - cellSize, (screenHeight / 2) - (cellSize / 2), right - cellSize,
                        (screenHeight / 2) + (cellSize / 2), right, (screenHeight / 2), color);
                break;
            }
            case 9:
                // The ring is centred on the active ball's pocket. activeBall must be a valid
                // pocketCoords index. The radii 81920 and 163840 are 1.25 and 2.5 in 16.16 fixed
                // point.
                drawCircle(graphics, Playfield.pocketCoords[activeBall][0], Playfield.pocketCoords[activeBall][1],
                        81920, 163840, 0xFF00);
                break;
            case 10:
                drawCircle(graphics, Playfield.pocketCoords[activeBall][0], Playfield.pocketCoords[activeBall][1],
                        81920, 122880, 0xFF00);
                break;
            case 11:
                // The dialog stays hidden for the first half unit unless aimMode2 is 2.
                if ((aimMode2 != 2) && (gameState.elapsed <= 32768))
                {
                    break;
                }
                dialog.draw(graphics);
                if (gameState.elapsed > 65536)
                {
                    drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                }
                break;
            case 12:
            {
                int idx = 1;
                if (Playfield.mode == 0)
                {
                    if (currentShot != 4)
                    {
                        boolean twoPlayers = Playfield.levelIndex == 0;
                        String str1;
                        switch (Playfield.lastResult)
                        {
                            case 0:
                                str1 = twoPlayers ? "" + Localizer.getString(316) + "" : "" + Localizer.getString(310) + "";
                                break;
                            case 1:
                                str1 = twoPlayers ? "" + Localizer.getString(317) + "" : "" + Localizer.getString(311) + "";
                                break;
                            case 4:
                                // Result codes 4 and 5 name player 1 or player 2 in two-player
                                // games. In single-player games, code 5 shows the current level
                                // name instead.
                                str1 = twoPlayers ? "" + Localizer.getString(265) + " " + 1 : "" + Localizer.getString(314) + "";
                                break;
                            case 5:
                                str1 = twoPlayers ? "" + Localizer.getString(265) + " " + 2 : Levels.levelNames[Playfield.level];
                                break;
                            default:
                                // Any result code other than 0, 1, 4 or 5 falls through to this
                                // literal text.
                                str1 = "ERROR!";
                                break;
                        }
                        if ((aimMode2 == 2) || (gameState.elapsed > 32768))
                        {
                            drawCentered(graphics, font, str1, MARGIN + (lh * idx));
                        }
                    }
                    else if ((aimMode2 == 2) || (gameState.elapsed > 32768))
                    {
                        int leader = Playfield.getLeadingPlayer();
                        drawCentered(graphics, font, "" + Localizer.getString(265) + " " + (leader + 1), MARGIN + (lh * idx));
                        drawCentered(graphics, font, "" + Localizer.getString(17) + "", MARGIN + (lh * (idx + 1)));
                    }
                    if (Playfield.hintCount != 0)
                    {
                        drawMessages(graphics, MARGIN, lh, 6);
                    }
                }
                int scoreRow = 2;
                if ((Playfield.mode == 0) && (currentShot != 4))
                {
                    if ((aimMode2 != 2) && (gameState.elapsed > 21845))
                    {
                    }
                    if ((aimMode2 == 2) || (gameState.elapsed > 32768))
                    {
                        // In shot mode 3 the totals come from Playfield. Otherwise they come from
                        // this class's own scores and aimStep2.
                        int sps = (currentShot == 3) ? Playfield.maxShots : aimStep2;
                        int s1 = (currentShot == 3) ? Playfield.scores[0] : scores[0];
                        int s2 = (currentShot == 3) ? Playfield.scores[1] : scores[1];
                        drawCentered(graphics, font, "" + s1 + " (" + sps + ") " + s2, MARGIN
                                + (lh * (scoreRow + 1)));
                        int rX = Levels.sprites.getWidth2(0) >> 1;
                        int fH = Levels.sprites.getHeight2(0) >> 1;
                        // The two badge sprites are centred at 1/8 and 7/8 of the screen width.
                        // For example, a width of 240 gives centres at 30 and 210.
                        int len = screenWidth >> 3;
                        SpriteRenderer.drawSprite(graphics, Levels.sprites, 0, len - rX, MARGIN + (lh * 4) - fH, null);
                        SpriteRenderer.drawSprite(graphics, Levels.sprites, (Playfield.levelIndex == 1)
                                ? 1 : 0, len * 7 - rX, MARGIN + (lh * 4) - fH, null);
                    }
                }
                if (Playfield.mode == 2)
                {
                    if ((aimMode2 == 2) || (gameState.elapsed > 16384))
                    {
                        drawCentered(graphics, font, "" + Localizer.getString(48) + "", MARGIN + lh);
                    }
                    if ((aimMode2 == 2) || (gameState.elapsed > 32768))
                    {
                        if (Playfield.bestBall == 1)
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(318) + "", MARGIN
                                    + (lh * 3));
                            if ((aimMode2 == 2) || (gameState.elapsed > 65536))
                            {
                                // idleTicks is divided by 1000, so it is counted in milliseconds,
                                // consistent with the clock below.
                                drawCentered(graphics, Resources.dialogFont, "" + (Playfield.idleTicks / 1000) + " " + Localizer.getString(3) + "!", MARGIN
                                        + (lh * 5));
                            }
                        }
                        else
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(319) + "", MARGIN
                                    + (lh * 4));
                        }
                    }
                }
                if (Playfield.mode == 3)
                {
                    if (Playfield.replayWait == 2)
                    {
                        if ((aimMode2 == 2) || (gameState.elapsed > 16384))
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(320) + "", MARGIN + (lh * 2));
                        }
                        if ((aimMode2 == 2) || (gameState.elapsed > 32768))
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(321) + "", MARGIN + (lh * 4));
                        }
                    }
                    else
                    {
                        if ((aimMode2 == 2) || (gameState.elapsed > 16384))
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(322) + "", MARGIN + (lh * 2));
                        }
                        if ((aimMode2 == 2) || (gameState.elapsed > 32768))
                        {
                            drawCentered(graphics, font, "" + Localizer.getString(323) + "", MARGIN + (lh * 4));
                        }
                    }
                }
                if (Playfield.mode == 4)
                {
                    if (Playfield.replayWait == 2)
                    {
                        if ((aimMode2 == 2) || (gameState.elapsed > 16384))
                        {
                            drawCentered(graphics, font, "$game.matchsummary.talent.won.line0$", MARGIN
                                    + (lh * 2));
                        }
                        if ((aimMode2 == 2) || (gameState.elapsed > 32768))
                        {
                            drawCentered(graphics, font, "$game.matchsummary.talent.won.line1$", MARGIN
                                    + (lh * 4));
                        }
                    }
                    else
                    {
                        if ((aimMode2 == 2) || (gameState.elapsed > 16384))
                        {
                            drawCentered(graphics, font, "$game.matchsummary.talent.lost.line0$", MARGIN
                                    + (lh * 2));
                        }
                        if ((aimMode2 == 2) || (gameState.elapsed > 32768))
                        {
                            drawCentered(graphics, font, "$game.matchsummary.talent.lost.line1$", MARGIN
                                    + (lh * 4));
                        }
                    }
                }
                // message2 is read only after hasLoaded is set. Outside aimMode2 2 it also needs
                // to be non-empty. A null message2 here would throw.
                if (hasLoaded && ((aimMode2 == 2) || (gameState.elapsed > 65536 && (message2.length() > 0))))
                {
                    drawCentered(graphics, Resources.dialogFont, message2, MARGIN + (lh * 8));
                }
                if (gameState.elapsed > 65536)
                {
                    drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                }
                break;
            }
            case 13:
            {
                // animTime wraps to 0 once it passes one unit, giving a pulse period of about one
                // unit of frameDelta.
                animTime += Application.frameDelta;
                if (animTime > 65536)
                {
                    animTime = 0;
                }
                // pulsing radius in 16.16 fixed point
                int phase = (int) (((long) animTime << 16) / 65536L);
                // The sign test reads bit 27 of 0x14000 ^ phase. phase never exceeds 65536, so
                // that bit is always clear and the radius grows from 81920 linearly. For example,
                // phase 32768 gives 81920 + 40960 = 122880.
                int radius = 81920 + (((0x14000 ^ phase) & 0x8000000) != 0 ? -(int) (-81920L * phase >> 16)
                        : (int) (81920L * phase >> 16));
                if (Playfield.targetPocket != -1)
                {
                    drawCircle(graphics, Playfield.pocketCoords[Playfield.targetPocket][0],
                            Playfield.pocketCoords[Playfield.targetPocket][1], 81920, radius, 0xFF00);
                }
                break;
            }
            case 14:
            {
                animTime += Application.frameDelta;
                if (animTime > 65536)
                {
                    animTime = 0;
                }
                // pulsing radii in 16.16 fixed point
                int phase = (int) (((long) animTime << 16) / 65536L);
                int outerRadius = 81920 + (((0x14000 ^ phase) & 0x8000000) != 0 ? -(int) (-81920L * phase >> 16)
                        : (int) (81920L * phase >> 16));
                // The inner ring grows from 0 by the same step the outer ring adds to its base, so
                // the gap between them stays at 81920.
                int innerRadius = ((0x14000 ^ phase) & 0x8000000) != 0 ? -(int) (-81920L * phase >> 16) : (int) (81920L * phase >> 16);
                if (Playfield.targetSpot != -1)
                {
                    drawCircle(graphics, TableLayout.spotCoords[Playfield.targetSpot][0],
                            TableLayout.spotCoords[Playfield.targetSpot][1], 81920, outerRadius, 0xFF00);
                    drawCircle(graphics, TableLayout.spotCoords[Playfield.targetSpot][0],
                            TableLayout.spotCoords[Playfield.targetSpot][1], 81920, innerRadius, 0xFF00);
                }
                break;
            }
            case 15:
                if (isPopupVisible())
                {
                    drawPopup(graphics);
                }
                // After five units the popup closes and the screen stored in messageIndex opens.
                // closePopup runs first, so the popup does not stay over the new screen.
                if (gameState.elapsed > 327680)
                {
                    closePopup();
                    showScreen(messageIndex);
                }
                break;
            case 16:
            {
                int idx = 1;
                // 10922 is about one sixth of 65536, so each statistic appears about a sixth of a
                // unit after the previous one.
                int step = 10922;
                int top = MARGIN;
                for (int stat = 0; stat < 6; stat++)
                {
                    // Statistics 2 and 3 are skipped, so four entries are drawn in two rows each.
                    if ((stat != 2) && (stat != 3))
                    {
                        int value = getStat(1, stat);
                        boolean percent = false;
                        if (stat == 1)
                        {
                            // shown as a percentage of stat 0
                            value = value > 0 ? value * 100 / getStat(1, 0) : 0;
                            percent = true;
                        }
                        // Skipped statistics keep their time slot, so the delay still grows with
                        // the statistic index.
                        if (gameState.elapsed > stat * step)
                        {
                            drawCentered(graphics, font, getStatName(stat), top + lh * idx++);
                            drawCentered(graphics, font, "" + value + (percent ? "%" : ""), top + lh * idx++);
                        }
                    }
                }
                if (gameState.elapsed > 65536)
                {
                    drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                }
                break;
            }
            case 17:
            {
                int idx = 3;
                drawCentered(graphics, font, "" + Localizer.getString(8) + "", MARGIN + lh * idx++);
                drawCentered(graphics, font, "" + Localizer.getString(9) + "", MARGIN + lh * idx++);
                drawCentered(graphics, font, "" + Playfield.playerCount, MARGIN + lh * idx);
                short textWidth = font.measureWidth("" + Playfield.playerCount);
                int arrowSize = MapL_zero(8);
                // The arrows are placed one text width to either side of the centre, not at the
                // text edges.
                int leftX = screenWidth / 2 - textWidth;
                int rightX = screenWidth / 2 + textWidth;
                int upY = MARGIN + lh * idx + arrowSize + lh / 4;
                drawTriangle(graphics, leftX - arrowSize / 2, upY, leftX + arrowSize / 2, upY, leftX, upY - arrowSize, 0xFFFF00);
                int downY = MARGIN + lh * idx + lh / 4;
                drawTriangle(graphics, rightX - arrowSize / 2, downY, rightX + arrowSize / 2, downY, rightX, downY + arrowSize, 0xFFFF00);
                break;
            }
            case 18:
            {
                int idx = 1;
                int step = 10922;
                for (int player = 0; player < Playfield.playerCount; player++)
                {
                    // Players with a zero score get no row, and later rows move up to fill the
                    // gap.
                    if ((gameState.elapsed > player * step) && (Playfield.scores[player] > 0))
                    {
                        drawCentered(graphics, font, "" + Localizer.getString(265) + " " + (player + 1) + ": "
                                + Playfield.scores[player], MARGIN + lh * idx++);
                    }
                }
                if (gameState.elapsed > 98304)
                {
                    drawCentered(graphics, Resources.dialogFont, "" + Localizer.getString(214) + "", bottomY);
                }
                break;
            }
            default:
                break;
        }
        drawFrame(graphics);
        if ((Playfield.mode == 0) || (Playfield.mode == 2))
        {
            drawHud(graphics);
        }
        // The clock is drawn only in mode 2 and only before the end stages, meaning stage below
        // 11.
        if ((Playfield.mode == 2) && (gameState.stage < 11))
        {
            // Formats idleTicks milliseconds as m:ss. For example, 125000 becomes 2:05.
            int seconds = Playfield.idleTicks / 1000 % 60;
            int minutes = Playfield.idleTicks / 60000;
            String time = "" + minutes + ":" + Application.padNumber(seconds, 2, '0');
            font.drawText(graphics, time, ballSpinSprite.getWidth2(0), 0, textAnchor);
        }
        // The dialog is drawn last so it covers the HUD. It shows only during the first five units
        // and only in aimMode2 0.
        if (MenuScreen.dialogEnabled && canShowDialog() && (aimMode2 == 0) && (gameState.elapsed < 327680) && (dialog != null))
        {
            dialog.draw(graphics);
        }
    }

}
