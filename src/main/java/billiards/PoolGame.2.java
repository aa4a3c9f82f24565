package billiards;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class PoolGame extends BaseCanvas implements Scene
{
    public static Playfield gameState;
    public static boolean hasLoaded = false;
    public static boolean ballsMoving = false;
    public static int currentShot = 0;
    public static int gameType = -1;
    public static int scores[] = new int[2];
    public static int aimStep2 = 1;
    public static int ballSize = 64;
    public static int aimOffsetY = 0;
    public static int frame = 0;
    public static int ballSpinStrength = 0x8000;
    public static Panel ballSet;
    public static Panel ballAnim;
    public static Panel shadowAnim;
    public static Panel hud;
    public static Image feltImage;
    public static Image backdropImage;
    public static boolean finished2 = false;
    public static boolean isFinished = false;

    private static Sprite2 bubbleSprite;
    public static Font2 font;
    public static Font2 largeFont = null;
    public static final String ballColorNames[] = {"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
    public static final String optionNames[][] = {{"8BallUK", "8BallUS", "9Ball", "Straight", "Killer"}, {""}, {"0", "1", "2", "3", "4", "5", "6", "7"}, {"impossibledouble", "zigzag", "basic_screw", "bannanaplant", "long_screw", "tight_angle", "minefield", "middle_pocket_9ball"}, {""}, {""}};
    public static final int timeLimits[] = {0x1d4c0, 0x1d4c0, 0x1d4c0, 0x1d4c0, 0x1c138, 0x186a0, 0x235c8, 0x1d4c0};
    public static final int bonusPoints[] = {};
    public static String message = new String();
    public static int playerTurn = 1;
    public static boolean finished = false;
    public static boolean hintShown = true;
    public static Menu menu = null;
    public static Menu menuScreen = new Menu();
    public static ClipView menuFrame = new ClipView(false);
    public static ClipView soundOption = new ClipView(true);
    public static ClipView helpOption = new ClipView(true);
    public static ClipView exitOption = new ClipView(true);
    public static ClipView resumeOption = new ClipView(true);
    public static boolean menuChanged = false;
    public static boolean dialogClosing = false;
    public static boolean pendingClose = false;
    public static Dialog dialog = new Dialog();
    public static Menu optionsScreen = new Menu();
    public static ClipView menuLayer = new ClipView(false);
    public static ClipView listLayer = new ClipView(true);
    public static ClipView infoLayer = new ClipView(true);
    public static ClipView dialogLayer = new ClipView(true);
    public static int aimStep = 0;
    public static int ballNumber = 0;
    public static boolean available = true;
    public static int lastBallNumber = 1;
    public static int aimMode = 0;
    public static int activeBall = 0;
    public static int selectedIndex = -1;
    private static boolean roundWon = false;
    int lastGameType = -1;
    private int cachedImageIndex = -1;
    public static String[] camPaths;
    public static String[] bgPaths;
    public static String[] bgcPaths;

    private static int imageOffset;
    private static int imageHeight;
    public int selectedIndex2 = -1;
    public int feltIndex = -1;
    private static byte[][] camBytes;
    private static byte[][] bgBytes;

    public static int selectedBall = -1;
    public static int aimMode2 = 1;
    public static int timer = 0;
    public static int animOffset = 0;

    private static int keyHoldCountA = 0;
    private static int keyHoldCountB = 0;
    public static byte savedState[];
    public static int frameCount2 = 0;
    public static Vector replayFrames = new Vector();
    public static Vector bestLog = new Vector();
    public static int pauseFrames = 0;
    public static int cameraHeightScale = 0;
    public static int viewHeight = 0;
    public static int dragY2 = 0;
    public static final int cameraTypes[] = {
        0, 1, 3, 2, 4, 
        4, 2, 3, 1, 3, 
        2, 4, 4, 2, 3
    };
    private static int activeCamera = -1;
    public static boolean aimAdjusted = false;
    public static boolean dirty = true;

    public static void setupMenuText()
    {
        menuFrame.content = new Label(font, (new StringBuilder()).append("").append(Strings.getString(217)).append("").toString());
        soundOption.content = new Label(UiAssets.dialogFont, (new StringBuilder()).append("").append(Strings.getString(218)).append("").toString());
        helpOption.content = new Label(UiAssets.dialogFont, (new StringBuilder()).append("").append(Strings.getString(220)).append("").toString());
        resumeOption.content = new Label(UiAssets.dialogFont, (new StringBuilder()).append("").append(Strings.getString(7)).append("").toString());
        exitOption.content = new Label(UiAssets.dialogFont, (new StringBuilder()).append("").append(Strings.getString(221)).append("").toString());
        menuScreen.arrange();
    }

    public void setupOptionText()
    {
        menuLayer.content = new Label(font, (new StringBuilder()).append("").append(Strings.getString(222)).append("").toString());
        listLayer.content = new Label(UiAssets.dialogFont, (new StringBuilder()).append("").append(Strings.getString(223)).append("").toString());
        infoLayer.content = new Label(UiAssets.dialogFont, (new StringBuilder()).append("").append(Strings.getString(224)).append("").toString());
        dialogLayer.content = new Label(UiAssets.dialogFont, (new StringBuilder()).append("").append(Strings.getString(225)).append("").toString());
        optionsScreen.arrange();
    }

    private void layoutMenu()
    {
        setupMenuText();
        menuScreen.bounds.width = (short)screenWidth;
        menuScreen.bounds.x = 0;
        // Vertical centring uses the height from the previous arrange; computeMenuHeight below
        // sets the final height.
        menuScreen.bounds.y = (short)((screenHeight - menuScreen.bounds.height) / 2);
        menuScreen.addItem(menuFrame);
        menuScreen.addItem(soundOption);
        menuScreen.addItem(helpOption);
        menuScreen.addItem(resumeOption);
        menuScreen.addItem(exitOption);
        menuScreen.owner = this;
        computeMenuHeight();
        menuScreen.refresh();
    }

    // Menu height is one line per item that is not hidden.
    public void computeMenuHeight() {
        // Height is rebuilt from zero, so hidden items leave no gap, e.g. 3 visible items give
        // three line heights.
        menuScreen.bounds.height = 0;
        for(int i = 0; i < menuScreen.items.size(); i++)
            if(!((ClipView)menuScreen.items.elementAt(i)).clipped)
                menuScreen.bounds.height += Settings.font.lineHeight(0);

    }

    private void prepareLayout()
    {

    }

    private void layoutOptions()
    {
        setupOptionText();
        optionsScreen.bounds.width = (short)screenWidth;
        optionsScreen.bounds.x = 0;
        // The options screen is always four lines high, one for each of its items, and is centred
        // vertically.
        optionsScreen.bounds.height = (short)(4 * Settings.font.lineHeight(0));
        optionsScreen.bounds.y = (short)((screenHeight - optionsScreen.bounds.height) / 2);
        optionsScreen.addItem(menuLayer);
        optionsScreen.addItem(listLayer);
        optionsScreen.addItem(infoLayer);
        optionsScreen.addItem(dialogLayer);
        optionsScreen.owner = this;
        optionsScreen.refresh();
    }

    public void onUpdate(Screen screen)
    {
        menu = (Menu)screen;
    }

    public void onShow()
    {
        setStatusMessages(-1);
        if(gameState.mode != 1)
        {
            // The sound entry is shown only in a result state, and its label names the setting it
            // would switch to.
            if(isResultState())
            {
                Label label = (Label)soundOption.content;
                if(Settings.soundOn)
                    label.setText((new StringBuilder()).append("").append(Strings.getString(219)).append("").toString());
                else
                    label.setText((new StringBuilder()).append("").append(Strings.getString(218)).append("").toString());
                soundOption.clipped = false;
            } else
            {
                soundOption.clipped = true;
            }
            if(Settings.gameMode == 4)
                helpOption.clipped = true;
            else
                helpOption.clipped = false;
            // Resume is offered only in mode 3 with the playfield enabled and the wall value not
            // equal to 4.
            resumeOption.clipped = gameState.mode != 3 || !gameState.enabled || gameState.applyWall == 4;
            setupMenuText();
            computeMenuHeight();
            menuScreen.refresh();
            onUpdate(menuScreen);
        }
        menuChanged = true;
    }

    public void onHide()
    {
        menuChanged = true;
        setStatusMessages(-1);
        setupOptionText();
        optionsScreen.refresh();
        onUpdate(optionsScreen);
    }

    /**
     * Settles a finished round. Nothing is recorded in game mode 4, and wall value 6 skips every
     * statistic and score.
     */
    public static void awardRound(int winner)
    {
        if(Settings.gameMode == 4)
            return;
        gameState.finished = true;
        gameState.lastResult = winner;
        if(gameState.advanceSide == 0 && gameState.applyWall != 6)
        {
            maxStat(0, 4, gameState.turnScore);
            setMaxRecordedFrame(gameState.turnScore);
        }
        if(gameState.applyWall != 6)
        {
            mergeStats(1, 0);
            addStat(1, 2, 1);
            if(winner == 0)
            {
                scores[0]++;
                addStat(1, 3, 1);
            } else
            {
                scores[1]++;
            }
        }
        // The match ends once either side holds a strict majority of aimStep2 frames, e.g.
        // aimStep2 = 5 needs 5 / 2 + 1 = 3 wins.
        if(hasLoaded && VenueScreen.levelLoaded && (scores[0] >= aimStep2 / 2 + 1 || scores[1] >= aimStep2 / 2 + 1))
            VenueScreen.endGame(winner);
        if(ballsMoving)
            CampaignScreen.finishRound(winner);
        if(gameState.applyWall != 6 && gameState.levelIndex == 1 && gameState.mode == 0)
        {
            int i = GameApp.hiscoreTable.getLowestRank(2);
            int j = GameApp.hiscoreTable.getLowestScore(2);
            // The break only earns a table entry when it beats the lowest stored score and is at
            // least 2.
            if(frameCount2 > j && frameCount2 >= 2)
            {
                // The current replay frames are put aside, the best log is saved in their place,
                // and they are put back afterwards, so the live replay is left as it was.
                Vector vector = new Vector();
                copyVector(replayFrames, vector);
                copyVector(bestLog, replayFrames);
                // The score and name are recorded only when the save does not return 1.
                if(GameApp.saveReplay("BREAK", 5 + i) != 1)
                {
                    GameApp.hiscoreTable.setScore(2, i, frameCount2);
                    GameApp.hiscoreTable.setName(2, i, Levels.levelNames[gameState.level]);
                }
                copyVector(vector, replayFrames);
            }
        }
        requestBallSelect(12);
    }

    public void onAction(Screen screen, ClipView clipview)
    {
        if(screen == menuScreen)
        {
            if(clipview == exitOption)
            {
                // Progress is saved and the game marked finished only when a menu slot is chosen;
                // with -1 it just goes back to the main menu.
                if(Settings.menuChoice != -1)
                {
                    GameApp.saveProgress();
                    gameState.finished = true;
                }
                GameApp.showMainMenu();
            }
            if(clipview == helpOption)
            {
                gameState.finishShot(0);
                menuChanged = false;
            }
            if(clipview == soundOption)
            {
                Settings.soundOn = !Settings.soundOn;
                if(Settings.soundOn)
                {
                    showResultMessage();
                    gameState.canStep = 0;
                }
                menuChanged = false;
            }
            if(clipview == resumeOption)
            {
                showShotInfo();
                menuChanged = false;
            }
        }

        if(screen == optionsScreen)
        {
            if(clipview == listLayer)
            {
                seekToEnd();
                menuChanged = false;
            }
            if(clipview == infoLayer)
            {
                rewindPlayback();
                menuChanged = false;
            }
            if(clipview == dialogLayer)
            {
                UiAssets.paused3 = true;
                GameApp.setState(Settings.stateMenu);
                menuChanged = false;
            }
        }
        // After any action that dismissed the menu, the status messages are rebuilt for the
        // current wall value.
        if(!menuChanged)
            setStatusMessages(gameState.applyWall);
    }

    public static void showShotInfo()
    {
        dialog.reset();
        dialog.addText(font, getLevelTitle(currentShot));
        dialog.addText(UiAssets.textFont, (new StringBuilder()).append("\n\n").append(getLevelDescription(currentShot)).toString());
        dialog.open();
        // The shot index is kept aside because loading and applying the replay can change
        // currentShot; it is restored straight after.
        int i = currentShot;
        GameApp.loadResourceFile(getReplayPath(gameState.mode, currentShot));
        // The first stored replay frame becomes the saved state that the playfield starts from.
        savedState = (byte[])replayFrames.elementAt(0);
        gameState.applyShot(savedState);
        currentShot = i;
        gameState.replayWait = 0;
        gameState.isModeFour(11);
    }

    public static void checkRoundEnd()
    {
        // Acts only while the app is in state 2; any other state leaves the round untouched.
        if(GameApp.gameState != 2)
            return;
        if(Settings.gameMode == 4)
        {
            gameState.finished = true;
            GameApp.setState(1);
            Settings.scene.activateScreen(UiAssets.currentScreen);
            return;
        }

        roundWon = false;
        // Progress is unlocked only after a majority win. Mode 0 unlocks the next slot unless this
        // is the last one, and mode 1 replays the same slot while it is fewer than 4 ahead of
        // player 0's score.
        if(scores[0] >= aimStep2 / 2 + 1)
        {
            int i = Levels.findLevelSlot(gameState.level);
            int j = -1;
            if(Settings.gameMode == 0 && i < Levels.levelIds.length - 1)
                j = i + 1;
            else
            if(Settings.gameMode == 1 && i - Settings.playerScores[0] < 4)
                j = i;
            if(j != -1 && Settings.raiseMax(0, j))
            {
                roundWon = true;
                Levels.selectedLevel = Levels.levelIds[j];
                Levels.selectedIndex = j;
            }
        }
        if(hasLoaded)
        {
            mergeStats(2, 1);
            GameApp.setState(3);
        } else
        if(ballsMoving)
            GameApp.setState(Settings.stateTransition);
        else
        if(Settings.gameMode == 0 || Settings.gameMode == 2)
        {
            // Campaign and mode 2 games delete their save slot before moving on, so a finished
            // game cannot be resumed.
            GameApp.deleteSavedGame(Settings.menuChoice);
            switch(gameState.mode)
            {
            case 0:
                if(roundWon)
                {
                    GameApp.showMainMenu();
                    Settings.scene.showDialog((new StringBuilder()).append("").append(Strings.getString(234)).append("").append(Levels.levelTitles[Levels.selectedLevel]).toString(), 19, -1, true);
                    break;
                }
                if(gameState.levelIndex == 0)
                    GameApp.setState(Settings.stateSelect);
                else
                    GameApp.setState(Settings.stateGame);
                break;

            case 2:
            case 3:
                GameApp.setState(Settings.stateResult);
                break;

            default:
                GameApp.showMainMenu();
                break;
            }
        } else
        {
            GameApp.showMainMenu();
        }
    }

    public void resetState()
    {
        activeCamera = -1;
        cachedImageIndex = -1;
        selectedIndex2 = -1;
        feltIndex = -1;
        try
        {
            restoreState();
            ballSet.load();
            ballAnim.load();
            shadowAnim.load();
            hud.load();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Images are dropped before the panels unload, and any failure is printed rather than passed
     * on, so the rest of the teardown is skipped.
     */
    public void saveState()
    {
        try
        {
            unloadImages();
            ballSet.unload();
            ballAnim.unload();
            shadowAnim.unload();
            hud.unload();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * lastGameType is recorded before loading, because loadImages picks its path list from
     * gameType.
     */
    public void restoreState()
    {
        try
        {
            lastGameType = gameType;
            loadImages();
            selectTable(0);
            computeMenuHeight();
            menuScreen.bounds.y = (short)((screenHeight - menuScreen.bounds.height) / 2);
            menuScreen.refresh();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void releaseImages()
    {
        if(camBytes != null)
        {
            for(int i = 0; i < camBytes.length; i++)
            {
                camBytes[i] = null;
            }
            camBytes = (byte[][])null;
        }
        if(bgBytes != null)
        {
            for(int j = 0; j < bgBytes.length; j++)
                bgBytes[j] = null;

            bgBytes = (byte[][])null;
        }
    }

    public byte[] loadResourceBytes(String s)
    {
        InputStream inputstream = Application.instance.getClass().getResourceAsStream(s);
        if(inputstream == null)
            return null;
        try
        {
            // The buffer is sized from available(), so a stream that reports 0 or less, or that
            // fails, yields null rather than an empty array.
            int i = inputstream.available();
            if(i <= 0)
                return null;
            DataInputStream datainputstream = new DataInputStream(inputstream);
            byte bytes[] = new byte[i];
            datainputstream.readFully(bytes);
            return bytes;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Buffers are freed first so that old and new image data are never held together. Camera
     * images get a ".png" suffix, while background paths are used as given; gameType 7 and above
     * switch to the bgc list.
     */
    public void loadImages()
    {
        releaseImages();
        int i = 0;
        String paths[] = gameType >= 7 ? bgcPaths : bgPaths;
        camBytes = new byte[camPaths.length][];
        bgBytes = new byte[paths.length][];
        for(int j = 0; j < camBytes.length; j++)
        {
            camBytes[j] = loadResourceBytes((new StringBuilder()).append(camPaths[j]).append(".png").toString());
            // A missing resource gives null here and the length access then throws; callers catch
            // it in restoreState.
            i += camBytes[j].length;
        }

        // Slot 0 of the background list has no image.
        for(int k = 1; k < bgBytes.length; k++)
        {
            bgBytes[k] = loadResourceBytes(paths[k]);
            i += bgBytes[k].length;
        }

    }

    /**
     * Index 0 or below has no image and returns null, which selectTable treats as "no felt image".
     */
    public Image createBallImage(int i)
    {
        if(i > 0)
            return Image.createImage(bgBytes[i], 0, bgBytes[i].length);
        else
            return null;
    }

    public Image createTableImage(int i)
    {
        return Image.createImage(camBytes[i], 0, camBytes[i].length);
    }

    /**
     * Does nothing if this table is already cached or the canvas is not ready. Images are rebuilt
     * only when their index changes, so repeat calls stay cheap.
     */
    public void selectTable(int i)
    {
        if(cachedImageIndex == i || !canvasReady)
            return;
        dirty = true;
        int j = 0;
        if(gameType >= 7)
            j = cameraTypes[i];
        else
            j = cameraTypes[i];
        if(feltIndex != j)
            feltImage = null;
        if(selectedIndex2 != cameraTypes[i])
        {
            backdropImage = null;
            backdropImage = createTableImage(cameraTypes[i]);
            selectedIndex2 = cameraTypes[i];
        }
        if(feltIndex != j)
        {
            feltImage = createBallImage(j);
            feltIndex = j;
        }
        if(backdropImage != null)
        {
            imageHeight = backdropImage.getHeight();
            // With no felt image the offset falls back to 0.
            imageOffset = feltImage == null ? 0 : feltImage.getHeight();
        } else
        {
            imageHeight = 0;
        }
        // Only table 0 sets the camera framing. It centres a bar-height view in the image, e.g. an
        // image 200 high with a 40 bar gives a scale of 80.
        if(i == 0)
        {
            viewHeight = Settings.barHeight;
            cameraHeightScale = (imageHeight - viewHeight) / 2;
            dragY2 = (screenHeight - viewHeight) / 2;
        }
        cachedImageIndex = i;
        // Holds rendering for one frame after the images change.
        pauseFrames = 1;
    }

    /**
     * Every cache index goes back to -1 so that the next selectTable call reloads everything.
     */
    public void unloadImages()
    {
        cachedImageIndex = -1;
        selectedIndex2 = -1;
        feltIndex = -1;
        lastGameType = -1;
        feltImage = null;
        backdropImage = null;
        releaseImages();
        Application.freeMemory();
    }

    /**
     * Changing the frame count resets both scores, since the old tallies would no longer fit the
     * new majority.
     */
    public static void setAimStep(int i)
    {
        resetScores();
        aimStep2 = i;
    }

    public static void resetScores()
    {
        scores[0] = 0;
        scores[1] = 0;
    }

    public static void resetBallParams()
    {
        // Each rack gets a ball size chosen at random from the range 60 to 68.
        ballSize = Playfield.randomRange(60, 68);
        aimOffsetY = 0;
        frame = 0;
        ballSpinStrength = 0x8000;
    }

    /**
     * Replay frames and the break count are cleared before the playfield is reset, so a new game
     * never carries over an earlier replay.
     */
    public void startGame(int i)
    {
        gameType = i;
        redraw = true;
        menuChanged = false;
        dialogClosing = false;
        pendingClose = false;
        dirty = true;
        replayFrames.removeAllElements();
        frameCount2 = 0;
        resetBallParams();
        activeCamera = -1;
        ballNumber = 0;
        lastBallNumber = 1;
        aimMode = 0;
        gameState.resetPlay();
        randomizeRotations();
        updateLabels();
        Application.freeMemory();
    }

    public void toggleMusicOption()
    {
        if(Settings.playMode == 0)
            SoundManager.setTrack(0);
        else
            SoundManager.setTrack(0);
    }

    public static boolean isPlaying()
    {
        return !gameState.finished && gameType != -1;
    }

    /**
     * Records a ball selection to play out once the current animation ends. A repeat of the
     * selection already pending, or of the wall value already applied while nothing is pending, is
     * ignored.
     */
    public static void requestBallSelect(int i)
    {
        if(aimMode2 == 2 && selectedBall == i)
            return;
        if(aimMode2 != 2 && gameState.applyWall == i)
        {
            return;
        } else
        {
            selectedBall = i;
            aimMode2 = 2;
            return;
        }
    }

    public void advanceAnimation()
    {
        if(aimMode2 != 0)
        {
            // Timer runs from 0 to 0x4000; the offset is scaled to 16.16 fixed point.
            timer = timer + Application.frameDelta >= 0 ? timer + Application.frameDelta <= 0x4000 ? timer + Application.frameDelta : 0x4000 : 0;
            if(aimMode2 == 1)
                animOffset = ((timer ^ 0x40000) & 0x8000000) == 0 ? (int)(((long)timer * 0x40000L) >> 16) : -(int)(((long)(-timer) * 0x40000L) >> 16);
            else
                animOffset = 0x10000 - (((timer ^ 0x40000) & 0x8000000) == 0 ? (int)((((long)timer * 0x40000L) >> 16)) : -(int)((((long)(-timer) * 0x40000L) >> 16)));
            // When the timer reaches its end, a pending ball selection (mode 2) is handed to the
            // playfield and the timer restarts; any other mode simply stops animating.
            if(timer >= 0x4000)
            {
                timer = 0;
                if(aimMode2 == 2)
                    gameState.isModeFour(selectedBall);
                else
                    aimMode2 = 0;
            }
        } else
        {
            // With no animation active the offset is held at its full value, 0x10000.
            animOffset = 0x10000;
        }
    }

    public static void enterPhase(int i)
    {
        // In state 2 bit 4 (value 16) of the key state is cleared, so a held key does not carry
        // over into the new phase.
        if(GameApp.gameState == 2)
            BaseCanvas.keyState &= -17;
        // Every phase starts a fresh fade-in from an offset of 0.
        timer = 0;
        aimMode2 = 1;
        animOffset = 0;
        switch(i)
        {
        case 0:
            resetAnimation();
            aimOffsetY = 0;
            frame = 0;
            ballSpinStrength = 0x8000;
            aimStep = 2;
            aimAdjusted = false;
            keyHoldCountA = 0;
            keyHoldCountB = 0;
            updateScoreText();
            if(currentShot == 4)
                updateLabels();
            // A fresh turn with a ball available resets the selection to 0; otherwise the
            // selection is taken from the playfield state and limited to 1..14.
            if(available && !gameState.doubleTurn)
            {
                ballNumber = 0;
                aimMode = 0;
            } else
            {
                ballNumber = setStat(gameState.isInPlace[0], 1, 14);
                aimMode = 1;
            }
            break;

        case 1:
            // The ball is reselected only when coming from phase 0.
            if(gameState.prevState == 0)
                if(available && !gameState.doubleTurn)
                    ballNumber = 0;
                else
                    ballNumber = setStat(gameState.isInPlace[0], 1, 14);
            aimAdjusted = false;
            break;

        case 15:
            int levelId;
            // Once the game is finished, or on player 1's turn, the current level's speaker is
            // used; otherwise the named level is looked up.
            if(finished || playerTurn == 1)
                levelId = gameState.level;
            else
                levelId = Levels.indexOfName("FREDDIE");
            int i1 = finished ? 1 : playerTurn;
            drawIntroText(null, Levels.introText, bubbleSprite, i1, levelId, 0, 0);
            showLeftMessage(message, i1, levelId);
            break;

        case 4:
            // Availability is updated only outside a double turn; a turn that starts on ball 0
            // keeps it available.
            if(!gameState.doubleTurn)
                available = ballNumber == 0;
            Settings.soundOn = false;
            break;

        case 5:
            if(gameState.prevState != 6);
            if(Settings.gameMode == 4);
            if(gameState.roundStatus == 5)
            {
                dialog.reset();
                String s = currentShot != 3 ? (new StringBuilder()).append("").append(Strings.getString(4)).append("").toString() : (new StringBuilder()).append("").append(Strings.getString(5)).append("").toString();
                dialog.addText(UiAssets.textFont, (new StringBuilder()).append("\n\n\n").append(s).toString());
                dialog.open();
            }
            break;

        case 10:
            savedState = null;
            // A snapshot of the playfield is taken when entering this phase.
            savedState = gameState.captureState();
            break;

        default:
            break;
        }
        if(Settings.soundOn)
            showResultMessage();
        setStatusMessages(i);
        updateHintText();
    }

}
