package billiards;

import javax.microedition.lcdui.Graphics;

import unnamed.Main;

/**
 * The darts match (action 3), and the popup box the menus share with it. Two players count down
 * from 501, three darts a turn; a turn that would go below zero is bust, reaching zero exactly
 * wins the leg. Player 0 is the user, player 1 the computer or, in a two-player quick match, a
 * second user with the same keys. state: 3 play, 2 the pause popup, 4 the result.
 */
public class DartsGame {
    /** Set by Main.changeState: 0 for a tournament match, -1 otherwise. */
    public static int matchType;
    /** Set by Main.changeState: false only for a two-player quick match. */
    public static boolean cpuOpponent;
    /** Set by Main.changeState: true for a tournament match. */
    public static boolean tournamentMatch;
    /** 3 while a match is in play. */
    public static int state;
    /** 0 for a tournament (its three opponents' texts are loaded), 1 for one opponent, playerB. */
    public static int opponentKind;
    /** Per mode (FlowController.selectedMode, bonus modes 10 to 13); entry 0 is the mode's title text. */
    public static short[][] modeTitleTexts = {{364}, {365}, {366}, {367}, {368}, {369}, {370}, {371}, {372}, {373},
            {374}, {375}, {376}, {377}};
    public static int gameMode;
    /** The opponents of each tournament's three rounds, rising in skill. */
    public static byte[][] tournamentOpponents = {{0, 1, 2}, {1, 2, 3}, {2, 3, 4}, {3, 4, 5}, {5, 6, 7}, {6, 7, 8}};
    /** The tournament played. */
    public static int tournamentIndex;
    /** The opponent's character. */
    public static int playerB;
    /** Title text of the next drawPopup. */
    static int pendingText;
    /** Room for the popup's title row above its list. */
    static int popupOffsetY = 24;
    /** Score that GameScreen mode 0 submits. */
    static int submittedScore;

    /** Segment numbers clockwise from the top. */
    static final byte[] NUMBERS = {20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5};
    /** Where the board frame's pivot, the bull, is drawn. */
    static final int boardX = 120;
    static final int boardY = 133;
    /** The board frame reaches this far left of its pivot: the outer edge of the double ring. */
    static final int boardRadius = SpriteCache.spriteDefs[20][5];
    /** Characters of the two players. */
    static int[] slots = new int[2];
    static int[] remaining = new int[2];
    static int[] legsWon = new int[2];
    static int legCount;
    static int legsPlayed;
    static int legStarter;
    /** The player whose turn it is. */
    static int current;
    static int turnStart;
    /** Darts thrown this turn, where they landed and what they scored. */
    static int dartCount;
    static int[] dartX = new int[3];
    static int[] dartY = new int[3];
    static int[] dartScore = new int[3];
    static boolean bust;
    /** Counts the frames a finished turn stays shown; 0 while the turn goes on. */
    static int turnTimer;
    static int cpuTimer;
    static int bannerTimer;
    static int aimX;
    static int aimY;
    static int targetX;
    static int targetY;
    /** Started from the career hub: the result is written back there. */
    static boolean career;
    /** The user's points (turns not bust), darts and darts off the board in this match. */
    static int points;
    static int darts;
    static int misses;
    static int popupCount;
    static int resultTimer;
    static boolean leaving;
    static GameScreen scoreScreen;

    public static void setupRound() {
        career = Main.previousAction == 2;
        gameMode = FlowController.selectedMode;
        opponentKind = tournamentMatch ? 0 : 1;
        legCount = 1;
        if (!career) {
            slots[0] = FlowController.selectedSlot;
            playerB = FlowController.secondSlot;
            legCount = FlowController.selectedCount;
        } else {
            slots[0] = GameMenuScreen.selectedLevel;
            if (tournamentMatch) {
                tournamentIndex = GameMenuScreen.visibleLevels[GameMenuScreen.visibleCursor];
                // levelProgress % 100 is the round within the tournament (0 to 2); 100 marks the
                // tournament as won.
                playerB = tournamentOpponents[tournamentIndex][GameMenuScreen.levelProgress[tournamentIndex] % 100];
            } else if (gameMode >= 10) {
                playerB = GameMenuScreen.bonusOpponent;
            } else {
                // A pub match is played against the character with the stars the pub list shows.
                playerB = 9;
                // Counting down leaves the lowest matching character. If none matches, playerB
                // stays 9.
                for (int k = FlowController.slotCount - 2; k >= 0; --k) {
                    if (FlowController.characterData[k][4] == GameMenuScreen.listItems[GameMenuScreen.cursorRow][0] + 1) {
                        playerB = k;
                    }
                }
            }
            // As for the bonus offer: nobody plays against their own character.
            if (playerB == slots[0]) {
                playerB = 9;
            }
        }
        slots[1] = playerB;
        Main.loadScreenTexts((byte) 3);
        Main.setFrameRate(20);
        SpriteCache.beginLoad(new short[]{1, 23, 3, 4, 5, 6, 8, 22, 27, 35, 42});
        SpriteCache.commitLoad();
        legsWon[0] = legsWon[1] = 0;
        legsPlayed = 0;
        legStarter = 0;
        points = darts = misses = 0;
        bannerTimer = 0;
        leaving = false;
        scoreScreen = null;
        // Aiming starts on the bull.
        aimX = boardX;
        aimY = boardY;
        startLeg();
        requestScreen(3);
        MusicPlayer.stopPlayback();
        MusicPlayer.requestTrack((byte) 1, true, 0);
    }

    static void startLeg() {
        remaining[0] = remaining[1] = 501;
        // The starting player alternates from leg to leg through legStarter.
        current = legStarter;
        startTurn();
    }

    static void startTurn() {
        // The score at the start of the turn is kept so that a bust can put it back.
        turnStart = remaining[current];
        dartCount = 0;
        bust = false;
        turnTimer = 0;
        cpuTimer = 0;
    }

    /** What a dart scores dx, dy pixels from the bull. */
    static int scoreAt(int dx, int dy) {
        // in millimetres of a standard board, whose double ring ends 170 mm from the bull
        double mm = Math.sqrt(dx * dx + dy * dy) * 170 / boardRadius;
        if (mm > 170) {
            return 0;
        }
        // These are the bull's radii of a standard board: 6.35 mm for the inner bull and 15.9 mm
        // for the outer bull.
        if (mm <= 6.35) {
            return 50;
        }
        if (mm <= 15.9) {
            return 25;
        }
        // the segment whose middle points closest to the dart
        int best = 0;
        double most = -1e9;
        for (int k = 0; k < 20; ++k) {
            // This projects the dart onto segment k's direction, 18k degrees clockwise from the
            // top. The cosine is subtracted because screen y grows downward.
            double along = dx * Math.sin(Math.PI * k / 10) - dy * Math.cos(Math.PI * k / 10);
            if (along > most) {
                most = along;
                best = k;
            }
        }
        // The double ring runs from 162 to 170 mm and the treble ring from 99 to 107 mm.
        if (mm > 162) {
            return NUMBERS[best] * 2;
        }
        if (mm > 99 && mm <= 107) {
            return NUMBERS[best] * 3;
        }
        return NUMBERS[best];
    }

    /** Puts targetX, targetY on the middle of a bed: times 1 the outer single, 2 double, 3 treble; 25 the bull. */
    static void aimAt(int number, int times) {
        int k = 0;
        // 25 is not in the table, so k stops at 19. That does not matter, because the bull is
        // aimed at with mm 0.
        while (k < 19 && NUMBERS[k] != number) {
            ++k;
        }
        // Each value is the middle of its ring: double 162 to 170, treble 99 to 107, outer single
        // 107 to 162.
        int mm = number == 25 ? 0 : times == 2 ? 166 : times == 3 ? 103 : 134;
        targetX = boardX + (int) (Math.sin(Math.PI * k / 10) * mm * boardRadius / 170);
        targetY = boardY - (int) (Math.cos(Math.PI * k / 10) * mm * boardRadius / 170);
    }

    /** The current player's dart lands at x, y. */
    static void throwDart(int x, int y) {
        int value = scoreAt(x - boardX, y - boardY);
        dartX[dartCount] = x;
        dartY[dartCount] = y;
        dartScore[dartCount] = value;
        ++dartCount;
        // Only the user's darts count toward the career statistics.
        if (current == 0) {
            ++darts;
            if (value == 0) {
                ++misses;
            }
        }
        // Going below zero undoes the whole turn. Reaching exactly zero with any dart ends the
        // leg; no double is needed.
        if (remaining[current] - value < 0) {
            bust = true;
            remaining[current] = turnStart;
        } else {
            remaining[current] -= value;
        }
        // A turn ends on a bust, a checkout or the third dart. turnTimer then keeps it shown for
        // 30 frames.
        if (bust || remaining[current] == 0 || dartCount == 3) {
            turnTimer = 1;
            // Only three treble 20s score 180 in one turn, and they start the banner and its
            // jingle.
            if (turnStart - remaining[current] == 180) {
                bannerTimer = 1;
                MusicPlayer.stopPlayback();
                MusicPlayer.requestTrack((byte) 2, false, 0);
            }
        }
    }

    /** The computer picks a bed it can score without going below zero; its aim scatters by its stars. */
    static void cpuAim() {
        int left = remaining[1];
        // Each branch picks a bed that cannot go below zero. Below 60, left / 3 is at most 19, and
        // the single 20 is used only when left is over 20.
        if (left >= 60) {
            aimAt(20, 3);
        } else if (left == 50) {
            aimAt(25, 2);
        } else if (left <= 20) {
            aimAt(left, 1);
        } else if (left <= 40 && left % 2 == 0) {
            aimAt(left / 2, 2);
        } else if (left % 3 == 0) {
            aimAt(left / 3, 3);
        } else {
            aimAt(20, 1);
        }
        // Random.nextInt() % spread can be negative, so the scatter is ±(spread − 1) pixels. For
        // example, 5 stars give ±6 and 7 stars give none.
        int spread = (7 - FlowController.characterData[slots[1]][4]) * 3 + 1;
        targetX += GameCanvas.random.nextInt() % spread;
        targetY += GameCanvas.random.nextInt() % spread;
    }

    /** After a finished turn has been shown: the next turn, the next leg or the result. */
    static void endTurn() {
        if (current == 0) {
            // A bust turn adds nothing, because remaining was put back to turnStart.
            points += turnStart - remaining[0];
        }
        if (remaining[current] != 0) {
            current ^= 1;
            startTurn();
            return;
        }
        ++legsWon[current];
        ++legsPlayed;
        // A majority of legCount ends the match early. For example, 2 wins out of 3 legs;
        // otherwise it ends once every leg is played.
        if (legsWon[current] * 2 > legCount || legsPlayed == legCount) {
            finishMatch();
            return;
        }
        legStarter ^= 1;
        startLeg();
    }

    static void finishMatch() {
        state = 4;
        resultTimer = 0;
        GameCanvas.leftSoftKey = 1;
        GameCanvas.rightSoftKey = 0;
        MusicPlayer.stopPlayback();
        MusicPlayer.requestTrack((byte) 4, false, 0);
        if (!career) {
            return;
        }
        int result = legsWon[0] - legsWon[1];
        if (result > 0) {
            ++GameMenuScreen.winCount;
        } else if (result < 0) {
            ++GameMenuScreen.lossCount;
        } else {
            ++GameMenuScreen.drawCount;
        }
        // The count is kept within 127 because it is stored as a byte.
        GameMenuScreen.missCount = (byte) Math.min(127, GameMenuScreen.missCount + misses);
        GameMenuScreen.dartsThrown += darts;
        GameMenuScreen.score += points;
        // Each new rank opens one more wallpaper row in the shop.
        while (GameMenuScreen.difficulty < 4 && GameMenuScreen.score >= GameMenuScreen.scoreThresholds[GameMenuScreen.difficulty]) {
            ++GameMenuScreen.difficulty;
            ++GameMenuScreen.bonusRows;
        }
        if (tournamentMatch) {
            int progress = GameMenuScreen.levelProgress[tournamentIndex];
            if (points > GameMenuScreen.levelScores[tournamentIndex]) {
                GameMenuScreen.levelScores[tournamentIndex] = (short) points;
            }
            if (result <= 0) {
                // A lost round starts the tournament again.
                progress -= progress % 100;
            } else if (progress % 100 < 2) {
                ++progress;
            } else {
                if (progress < 100) {
                    // A tournament won the first time opens a wallpaper row and the next game
                    // mode; the last one the ending and the ninth character.
                    ++GameMenuScreen.bonusRows;
                    for (int k = 0; k < 10; ++k) {
                        if (GameMenuScreen.levelUnlocked[k] != 1) {
                            GameMenuScreen.levelUnlocked[k] = 1;
                            ++GameMenuScreen.unlockCount;
                            GameMenuScreen.pendingUnlock = true;
                            break;
                        }
                    }
                    if (tournamentIndex == GameMenuScreen.levelCount - 1) {
                        FlowController.showEnding = true;
                        FlowController.extraPortraitUnlocked = true;
                    }
                }
                // 100 means won, with the round back at 0 for replays.
                progress = 100;
            }
            GameMenuScreen.levelProgress[tournamentIndex] = (byte) progress;
        }
        Main.saveSettings(0);
        Main.saveSettings(1);
        if (Main.onlineEnabled) {
            submittedScore = GameMenuScreen.score;
            scoreScreen = new GameScreen(0);
        }
    }

    public static void updateLogic() {
        if (state == 2) {
            updatePopup();
            return;
        }
        if (state == 4) {
            ++resultTimer;
            if (Main.keyPressed(4, true)) {
                leaving = true;
            }
            // The online submit gets its answer, or 30 s, before the match is left.
            if (leaving && (scoreScreen == null || GameScreen.lastEvent > 0 || GameScreen.lastEvent == 0 && GameScreen.state == 0 || resultTimer > 600)) {
                if (scoreScreen != null) {
                    // The screen's state is set before shutdown.
                    GameScreen.state = -1;
                    scoreScreen.shutdown();
                    scoreScreen = null;
                }
                Main.changeState(Main.previousAction, 0, false, false, 0);
            }
            return;
        }
        // The banner lasts 40 frames, then the looping match music comes back.
        if (bannerTimer > 0 && ++bannerTimer > 40) {
            bannerTimer = 0;
            MusicPlayer.requestTrack((byte) 1, true, 0);
        }
        if (Main.keyPressed(5, true)) {
            requestScreen(2);
            return;
        }
        // Read every frame, so a press made while the other player throws is not kept for later.
        boolean fire = Main.keyPressed(6, true);
        if (turnTimer > 0) {
            // A finished turn stays shown for 30 frames before the next one starts.
            if (++turnTimer > 30) {
                endTurn();
            }
        } else if (current == 1 && cpuOpponent) {
            // The computer aims on its first frame and throws after 12 more.
            if (++cpuTimer == 1) {
                cpuAim();
            } else if (cpuTimer > 12) {
                cpuTimer = 0;
                throwDart(targetX, targetY);
            }
        } else {
            // keys 7 to 10 are 7, 9, 1 and 3: the diagonals
            if (aimKey(0, 9, 10)) {
                aimY -= 2;
            }
            if (aimKey(1, 7, 8)) {
                aimY += 2;
            }
            if (aimKey(2, 7, 9)) {
                aimX -= 2;
            }
            if (aimKey(3, 8, 10)) {
                aimX += 2;
            }
            // The reticle is kept within 0 to 239 across and 30 to 240 down.
            aimX = Math.max(0, Math.min(239, aimX));
            aimY = Math.max(30, Math.min(240, aimY));
            if (fire) {
                throwDart(aimX, aimY);
            }
        }
    }

    /** Pressed since the last frame (the press is taken), or held. */
    static boolean aimKey(int key, int diagonal1, int diagonal2) {
        return Main.keyPressed(key, true) || Main.keyPressed(diagonal1, true) || Main.keyPressed(diagonal2, true)
                || Main.keyPressed(key, false) || Main.keyPressed(diagonal1, false) || Main.keyPressed(diagonal2, false);
    }

    /** The pause popup's rows as the hub's options: resume, volume, vibration, quit. */
    static void updatePopup() {
        if (Main.keyPressed(5, true)) {
            requestScreen(3);
            return;
        }
        ReelWheel.handleInput();
        if (ReelWheel.stopped) {
            if (ReelWheel.selected == 0) {
                requestScreen(3);
            } else if (ReelWheel.selected == popupCount - 1) {
                MusicPlayer.stopPlayback();
                Main.changeState(Main.previousAction, 0, false, false, 0);
            }
        } else if (ReelWheel.moved) {
            if (ReelWheel.selected == 1) {
                MusicPlayer.musicEnabled = ReelWheel.positions[1] != 0;
                MusicPlayer.volumeIndex = ReelWheel.positions[1];
                MusicPlayer.stopPlayback();
                MusicPlayer.requestTrack((byte) 1, true, 0);
            } else if (ReelWheel.selected == popupCount - 2 && GameCanvas.vibrationSupported) {
                // Position 0 means vibration is on.
                GameCanvas.vibrationEnabled = ReelWheel.positions[popupCount - 2] != 1;
                if (GameCanvas.vibrationEnabled) {
                    GameCanvas.vibrate(150);
                }
            }
        }
    }

    /** 2 opens the pause popup, 3 goes back to play. */
    public static void requestScreen(int screen) {
        GameCanvas.leftSoftKey = 0;
        GameCanvas.rightSoftKey = 5;
        if (screen == 2) {
            // The vibration row exists only where vibration is supported. Quit is always the last
            // row, so popupCount − 1 finds it either way.
            popupCount = GameCanvas.vibrationSupported ? 4 : 3;
            short[][] list = new short[popupCount][];
            list[0] = GameMenuScreen.optionKeys[0];
            list[1] = GameMenuScreen.optionKeys[1];
            if (GameCanvas.vibrationSupported) {
                list[2] = GameMenuScreen.optionKeys[2];
            }
            list[popupCount - 1] = GameMenuScreen.optionKeys[3];
            // The list is centred on y 160, then moved down popupOffsetY to leave room for the
            // title row.
            ReelWheel.setupList(list, 120, 160 - popupCount * 24 / 2 + popupOffsetY, 24, 0, popupCount, 8, 65535, 1, 0, 0, 0, true);
            ReelWheel.setPosition(1, MusicPlayer.volumeIndex);
            if (GameCanvas.vibrationSupported) {
                ReelWheel.setPosition(2, GameCanvas.vibrationEnabled ? 0 : 1);
            }
            GameCanvas.leftSoftKey = 1;
            GameCanvas.rightSoftKey = 2;
        }
        state = screen;
    }

    static void paint(Graphics g) {
        SpriteCache.drawSprite(15, 0, 0, 0, 0);
        FlowController.drawBackdrop(g, 0, 0, 240, FlowController.headerHeight);
        SpriteCache.drawText(g, 0, Main.texts[modeTitleTexts[gameMode][0]], 120, FlowController.headerHeight / 2, 3);
        SpriteCache.drawSprite(20, boardX, boardY, 0, 0);
        if (tournamentMatch && state != 4) {
            SpriteCache.drawText(g, 1, Main.texts[303 + GameMenuScreen.levelProgress[tournamentIndex] % 100], 4, 40, 6);
        }
        for (int k = 0; k < dartCount; ++k) {
            SpriteCache.drawSprite(25, dartX[k], dartY[k], 0, 0);
        }
        if (state == 3 && turnTimer == 0) {
            if (current == 1 && cpuOpponent) {
                SpriteCache.drawSprite(133, targetX, targetY, 0, 0);
            } else {
                // The user's reticle blinks, switching every 4 frames.
                SpriteCache.drawSprite(Main.frameCounter % 8 < 4 ? 132 : 133, aimX, aimY, 0, 0);
            }
        }
        // the turn: each dart's score and the total, struck through when bust
        int total = 0;
        for (int k = 0; k < dartCount; ++k) {
            total += dartScore[k];
            SpriteCache.drawText(g, 1, String.valueOf(dartScore[k]), 40 + 50 * k, 250, 3);
        }
        if (dartCount > 0) {
            SpriteCache.drawText(g, 0, String.valueOf(total), 200, 250, 3);
        }
        if (bust) {
            g.setColor(15610624);
            g.fillRect(180, 249, 40, 3);
        }
        for (int p = 0; p < 2; ++p) {
            int x = 120 * p;
            SpriteCache.tileImage(g, 0, x, 262, 120, 58);
            if (p == current) {
                g.setColor(15610624);
                g.fillRect(x, 262, 120, 2);
            }
            SpriteCache.drawText(g, 1, playerName(p), x + 60, 272, 3);
            SpriteCache.drawText(g, 0, String.valueOf(remaining[p]), x + 60, 292, 3);
            for (int k = 0; k < legsWon[p]; ++k) {
                SpriteCache.drawSprite(13, x + 12 + 18 * k, 318, 0, 0);
            }
        }
        if (bannerTimer > 0) {
            // One more banner sprite shows every 2 frames, up to 5.
            for (int k = 0; k < 5 && k < bannerTimer / 2; ++k) {
                SpriteCache.drawSprite(134 + k, 120, boardY, 0, 0);
            }
        }
        if (state == 2) {
            pendingText = 220;
            drawPopup(g);
        } else if (state == 4) {
            // the result: legs won under each player, the cup over the winner, the points the
            // career got
            SpriteCache.drawTiledBackground(g, 0, 0, 240, 320, 0);
            FlowController.drawFramedPanel(g, 0, 50, 240, 220, 0, 1, 15610624);
            for (int p = 0; p < 2; ++p) {
                // A drawn match shows no cup.
                if (legsWon[p] > legsWon[1 - p]) {
                    SpriteCache.drawSprite(67, 60 + 120 * p, 185, 0, 0);
                }
                SpriteCache.drawText(g, 0, String.valueOf(legsWon[p]), 60 + 120 * p, 202, 3);
                SpriteCache.drawText(g, 1, playerName(p), 60 + 120 * p, 224, 3);
            }
            if (career) {
                SpriteCache.drawText(g, 0, "+" + points, 120, 250, 3);
            }
        }
    }

    /** The user's name in the career, else the character's nickname. */
    static String playerName(int p) {
        if (p == 0 && career) {
            return FlowController.playerName;
        }
        return Main.texts[FlowController.slotTextIds[slots[p]][1]];
    }

    /** While the MIDlet is paused only the right soft key is taken: it goes on with the game. */
    static void handleInput() {
        if (Main.paused && Main.keyPressed(5, true)) {
            Main.paused = false;
            MusicPlayer.requestTrack((byte) 1, true, 500);
        }
    }

    /**
     * Darkens the screen and draws a box holding the pendingText title and, one row below it, the
     * ReelWheel list the caller set up.
     */
    static void drawPopup(Graphics g) {
        // The box starts two rows above the list, for the title and a gap, and is count + 2 rows
        // tall.
        int top = ReelWheel.baseY - ReelWheel.rowHeight * 2;
        SpriteCache.drawTiledBackground(g, 0, 0, 240, 320, 0);
        FlowController.drawFramedPanel(g, 0, top, 240, ReelWheel.rowHeight * (ReelWheel.count + 2), 0, 1, 15610624);
        SpriteCache.drawText(g, 0, Main.texts[pendingText], 120, top + ReelWheel.rowHeight, 3);
        ReelWheel.draw(g, -1);
    }
}
