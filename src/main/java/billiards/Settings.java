/*
 * Runs the game's front-end menus as a Scene subclass. It builds every menu, text page and label
 * in init, handles selected items in onAction and numbered dialog answers in handleAction, and
 * records each choice in shared static fields (mode, menuChoice, Playfield.mode,
 * PoolGame.optionIndex, GameState.aiLevel) that startMatch, applyDifficulty and continueSavedGame
 * read later. activateScreen refills dynamic pages whenever a screen comes up and sets
 * screenFlags, which paintHud uses for the soft-key labels and keyPressed uses to let any key
 * dismiss a screen. Each frame, updateEffects and updateIdle advance a blink timer and scroll
 * boards, and render draws the menu state or the title prompt. init has to run before
 * setMenuStrings or any screen is shown, and persistent settings go through writeRecordStore and
 * readRecordStore in one fixed order.
 */
package billiards;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Settings extends Scene
{
    /**
     * The single GameState created in init; onAction calls its startLevel after a level or bonus
     * item has set GameState.selectedLevel.
     */
    public static GameState gameState = null;
    /**
     * Set by the constructor to the most recently created Settings.
     */
    public static Settings instance;
    
    
    public static int version = 0;
    /**
     * Game kind chosen in the menus and read by startMatch, applyDifficulty, continueSavedGame and
     * activateScreen: 0 for quick match and multiplayer, 1 for career and pro tour, 2 for
     * survival, 4 for replay playback; applyDifficulty also tests for 3.
     */
    public static int mode = 0;
    /**
     * Save slot and title index for the chosen entry, using the mapping described in onAction;
     * activateScreen sets it back to -1 whenever the main menu becomes current.
     */
    public static int menuChoice = -1;
    /**
     * Not written by writeRecordStore; it changes only through the settings toggle and the answers
     * to the sound question (actions 17 and 18).
     */
    public static boolean soundEnabled = false;
    public static boolean musicEnabled = true;
    public static boolean optionFlag = true;
    
    
    public static int maxScore = 50;
    // Percent of the opponent level's aim accuracy the computer plays with (Playfield.playAiShot)
    public static int aiAccuracy = 100;
    public static Levels levels;
    public static CampaignScreen campaignScreen;
    public static Menu mainMenu = new Menu();
    
    
    
    public Settings()
    {
        instance = this;
    }
    
    
    /* Sections */
    
    public static Menu recordsMenu = new Menu();
    private static Menu settingsMenu = new Menu();
    
    public static Menu infoMenu = new Menu();
    public static Menu savedGameMenu = new Menu();
    
    public static Menu newGameMenu = new Menu();
    public static Menu gameTypeMenu = new Menu();
    public static Menu survivalMenu = new Menu();
    public static Menu savedReplaysMenu = new Menu();
    public static Menu replayMenu = new Menu();
    public static Menu highScoresMenu = new Menu();
    
    /**
     * highScoresPage stacks the title text above scoreColumns, and scoreColumns holds the rank,
     * score and name texts; buildHighScores fills all of them.
     */
    public static ItemGroup highScoresPage = new ItemGroup(2);
    public static ItemGroup scoreColumns = new ItemGroup(1);
    public static ItemGroup footerBar = new ItemGroup(1);
    private static Dialog hiscoreText = new Dialog();
    private static Dialog numbersText = new Dialog();
    private static Dialog namesText = new Dialog();
    private static Dialog scoreText = new Dialog();
    
    public static Menu langMenu = new Menu(); // Language select Menu
    private static ClipView langHeaderItem = new ClipView(false);
    /**
     * Sized in init from Localizer.languageCount, like langSelectItems.
     */
    private static ClipView[] langItems;
    private static Menu langSelectMenu = new Menu();
    private static ClipView langSelectItem = new ClipView(Settings.langSelectMenu);
    private static ClipView langSelectHeaderItem = new ClipView(false);
    private static ClipView[] langSelectItems;
    
    private static Board helpPage = new Board();
    private static Board rulesPage = new Board();
    private static Board scoringPage = new Board();
    private static Board aboutPage = new Board();
    public static Board aboutScroller = new Board();
    public static Dialog creditsScroller = new Dialog();
    
    public static SpriteSheet barImage;
    public static SpriteSheet stickImage;
    public static SpriteSheet titleImage;
    public static SpriteSheet leftArrow;
    public static SpriteSheet rightArrow;
    
    private static ClipView spareItemA = new ClipView(false);
    public static ClipView playItem = new ClipView(true);
    private static ClipView settingsItem = new ClipView(settingsMenu);
    private static ClipView infoItem = new ClipView(infoMenu);
    private static ClipView quitItem = new ClipView(true);
    private static ClipView moreGamesItem = new ClipView(true);
    public static ClipView gameModeHeaderItem = new ClipView(false);
    public static ClipView quickMatchItem = new ClipView(true);
    public static ClipView careerItem = new ClipView(true);
    public static ClipView proTourItem = new ClipView(true);
    public static ClipView survivalItem = new ClipView(true);
    public static ClipView multiplayerItem = new ClipView(true);
    public static ClipView gameTypeHeaderItem = new ClipView(false);
    public static ClipView ukEightBallItem = new ClipView(true);
    public static ClipView usEightBallItem = new ClipView(true);
    public static ClipView nineBallItem = new ClipView(true);
    public static ClipView straightPoolItem = new ClipView(true);
    public static ClipView killerItem = new ClipView(true);
    public static ClipView spareItemT = new ClipView(true);
    public static ClipView spareItemU = new ClipView(true);
    public static ClipView survivalHeaderItem = new ClipView(false);
    public static ClipView timeChallengeItem = new ClipView(true);
    public static ClipView trickShotsItem = new ClipView(true);
    public static Menu levelSelectMenu = new Menu();
    public static ClipView levelHeaderItem = new ClipView(false);
    /**
     * Seven career entries and four bonus entries, created in init and relabelled by setLevelMenu
     * and setBonusMenu each time their menu opens.
     */
    public static ClipView levelItems[] = new ClipView[7];
    public static Menu bonusMenu = new Menu();
    public static ClipView bonusHeaderItem = new ClipView(false);
    public static ClipView[] bonusItems = new ClipView[4];
    public static ClipView savedGameHeaderItem = new ClipView(false);
    public static ClipView savedGameContinueItem = new ClipView(true);
    public static ClipView savedGameNewItem = new ClipView(true);
    public static ClipView recordsItem = new ClipView(recordsMenu);
    public static ClipView recordsHeaderItem = new ClipView(false);
    public static ClipView highScoresItem = new ClipView(highScoresMenu);
    public static ClipView savedReplaysItem = new ClipView(savedReplaysMenu);
    public static ClipView replaysItem = new ClipView(replayMenu);
    public static ClipView savedReplaysHeaderItem = new ClipView(false);
    public static ClipView replaysHeaderItem = new ClipView(false);
    /**
     * Saved replay slots map to replay indices 0..4 and hiscore replay slots to 5..9 in
     * playReplay.
     */
    public static ClipView savedReplaySlots[] = new ClipView[5];
    public static ClipView replaySlots[] = new ClipView[5];
    public static ClipView spareSlotItem = new ClipView(true);
    public static ClipView highScoresHeaderItem = new ClipView(false);
    public static ClipView[] highScoreCategoryItems = new ClipView[2];
    
    private static ClipView settingsHeaderItem = new ClipView(false);
    private static ClipView volumeItem = new ClipView(true);
    private static ClipView soundToggleItem = new ClipView(true);
    private static Label soundLabel;
    private static IconItem soundIcon;
    private static ClipView infoHeaderItem = new ClipView(false);
    private static ClipView infoHelpItem = new ClipView(helpPage);
    private static ClipView infoRulesItem = new ClipView(rulesPage);
    private static ClipView infoScoringItem = new ClipView(scoringPage);
    private static ClipView infoCreditsItem = new ClipView(creditsScroller);
    private static ClipView infoAboutItem = new ClipView(aboutPage);
    private static IconItem leftArrowIcon;
    private static IconItem rightArrowIcon;
    
    public static ImageCache menuImages;
    public static ImageCache barImages;
    /**
     * Y of the soft-key bar, centred inside the bottom frame strip by init.
     */
    public static short barOffset;
    /**
     * Top margin and height of the content area, computed once in init from the main menu and
     * copied to almost every other screen.
     */
    public static short titleMargin;
    public static short contentHeight;
    public static int levelKey;
    
    
    
    /**
     * Index 1 is the progress value that unlocks content: career level i needs at least i, and pro
     * tour and the first bonus level need 7. raiseMax only ever increases an entry, and the record
     * store methods save and load both entries.
     */
    public static int playerScores[] = {1,0};
    public static boolean ignoreNextTitleKey = false;
    
    /**
     * Slot picked in the paused save list; it keeps its last value between saves and is -1 before
     * the first pick.
     */
    private static int saveSlot = -1;
    /**
     * Blink timer shared by updateEffects and updateIdle; render shows the title prompt while it
     * is above 500.
     */
    private static int elapsedTime = 0;
    
    private int unusedCount = 0;
    public static int counter = 0;
    
    
    /**
     * Restarts channel 0 with SoundManager.soundId, stopping it first so the track begins again;
     * it does nothing with sound off or while GameApp.gameState is 2.
     */
    public static void restartMusic()
    {
        if (soundEnabled && GameApp.gameState != 2)
        {
            SoundManager.handleStop(0);
            SoundManager.playSound(0, SoundManager.soundId, true, 0);
        }
    }
    
    /**
     * Starts a match from the current selections. Career mode (1) keeps the match state and plays
     * GameState.getLevel(); every other mode resets the match, clears the career flag and starts
     * at level 0. The campaign flag survives only in modes 1 and 2.
     */
    public void startMatch()
    {
        int level = 0;
        
        if (mode != 1)
        {
            GameState.resetMatch();
            PoolGame.careerMatch = false;
        }
        else
        {
            level = GameState.getLevel();
        }
        
        if (mode != 1 && mode != 2)
        {
            PoolGame.campaignMatch = false;
        }
        
        // applyDifficulty must run before PoolGame.startLevel, because in mode 3 it rewrites
        // PoolGame.optionIndex, which is the value startLevel receives.
        applyDifficulty();
        GameApp.matchScreen.startGame(level);
        PoolGame.startLevel(PoolGame.optionIndex);
        GameApp.setState(2);
    }
    
    /**
     * Sets AI strength and shot setup for the current mode; modes 1 and 4 change nothing here. In
     * mode 0 against the computer, the opponent's rank picks the AI level in bands: below 3 gives
     * 0, 3..6 gives 1, 7..10 gives 2, 11 and above gives 3. For example, rank 5 gives aiLevel 1.
     */
    void applyDifficulty()
    {
        if (mode == 0)
        {
            // Set on every mode-0 call, so a target set for another mode does not carry into a
            // quick match or a multiplayer game.
            Playfield.targetScore = 20;
            
            // computerPlayers 0 (the multiplayer entry) always uses AI level 2.
            if (Playfield.computerPlayers == 0)
            {
                GameState.aiLevel = 2;
            }
            else
            {
                int rank = Levels.getRank(Playfield.level);
                
                if (rank < 3)
                    GameState.aiLevel = 0;
                else if (rank < 7)
                    GameState.aiLevel = 1;
                else if (rank < 11)
                    GameState.aiLevel = 2;
                else
                    GameState.aiLevel = 3;
            }
        }
        
        if (mode == 3)
        {
            // Mode 3 forces shot setup 1, whatever game type was chosen earlier.
            PoolGame.optionIndex = 1;
        }
        
        if (mode == 2)
        {
            // Playfield.mode 2 (time challenge item) gives AI level 3, and mode 3 (trick shots item)
            // gives AI level 0.
            if (Playfield.mode == 2)
                GameState.aiLevel = 3;
            else
                GameState.aiLevel = 0;
        }
    }
    
    /**
     * Called from the title key in keyPressed and from action 5. It ends any pause, rebuilds the
     * stack with only the main menu and restarts channel-0 sound when sound is on and a sound is
     * loaded.
     */
    public void onStackEmpty()
    {
        Scene.gamePaused = false;
        
        super.resetToScreen(mainMenu);
        
        setFillColor(0xff272841);
        
        if (soundEnabled && SoundManager.loadedIndex != 0)
        {
            SoundManager.playSound(0, 0, true, 0);
        }
    }
    
    /**
     * Raises playerScores[player] to value when value is higher and reports whether it changed.
     * Starting from {1,0}, raiseMax(1, 3) stores 3 and returns true, and a later raiseMax(1, 2)
     * returns false.
     */
    public static boolean raiseMax(int player, int value)
    {
        if (playerScores[player] < value)
        {
            playerScores[player] = value;
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Called whenever a screen becomes the current screen.
     */
    public void activateScreen(Screen screen)
    {
        Label titleLabel;
        String title;
        
        // The saved-game title names the mode of the save with the same strings as the new-game
        // items (36 pro tour, 35 career, 34 quick match, 38 multiplayer, 37 survival); a
        // menuChoice outside 0..4 shows "UNKNOWN".
        if (screen == savedGameMenu)
        {
            titleLabel = (Label) savedGameHeaderItem.content;
            title = "UNKNOWN";
            
            switch (menuChoice)
            {
                case 0:
                    title = new StringBuffer().append("").append(Localizer.getString(36)).append("").toString();
                    break;
                case 1:
                    title = new StringBuffer().append("").append(Localizer.getString(35)).append("").toString();
                    break;
                case 2:
                    title = new StringBuffer().append("").append(Localizer.getString(34)).append("").toString();
                    break;
                case 3:
                    title = new StringBuffer().append("").append(Localizer.getString(38)).append("").toString();
                    break;
                case 4:
                    title = new StringBuffer().append("").append(Localizer.getString(37)).append("").toString();
                    break;

            }
            titleLabel.setText(title);
        }

        // The selection restarts from the top each time a menu opens: the index is cleared to -1
        // and selectNext moves forward from there. In paintHud, screenFlags bit 1 shows the right
        // soft-key label and bit 2 the left one; the main and language menus get only bit 2.
        if ((screen instanceof Menu))
        {
            Menu menu = (Menu) screen;
            
            menu.selectedIndex = -1;
            menu.selectNext();
            
            if (menu == langMenu)
            {
                screenFlags = 2;
            }
            else if (menu == mainMenu)
            {
                screenFlags = 2;
            }
            else
            {
                screenFlags = 3;
            }
        }
       
        
        // The checks below run in sequence, so a later match overrides an earlier one. The four
        // text pages are Boards but always end with flags 1, and the credits, a Dialog, end with 0
        // while paused.
        if ((screen instanceof Board) || (screen instanceof Dialog))
        {
            screenFlags = (Scene.gamePaused ? 2 : 1);
        }
        
        if (screen == aboutPage || screen == helpPage || screen == scoringPage || screen == rulesPage)
        {
            screenFlags = 1;
        }
        
        if (screen == creditsScroller)
        {
            // The credits text is rebuilt on every activation, so the paused-only line in
            // setCreditsScroller follows the current pause state.
            screenFlags = (Scene.gamePaused ? 0 : 1);
            setCreditsScroller();
        }
        
        if (screen == aboutPage)
            setAboutPage();

        if (screen == helpPage)
            setHelpPage();

        if (screen == rulesPage)
            setRulesPage();

        if (screen == scoringPage)
            setScoringPage();

        if (screen == highScoresPage)
            screenFlags = 1;
        
        // A modal dialog always gets the left label; the right label appears only when it has a
        // secondary action.
        if (screen == modalDialog)
            screenFlags = 2 | (secondaryAction == -1 ? 0 : 1);
        
        if (screen == campaignScreen)
            screenFlags = 3;
        
        // The opponent list shows both labels, except in career mode, where only the left one
        // shows.
        if (screen == levels)
            screenFlags = 2 | (mode != 1 ? 1 : 0);
        
        if (screen == savedReplaysMenu)
            setSavedReplayList();
            
        if (screen == replayMenu)
            setReplayList();
        
        // The level info page is rebuilt for the current GameState level and shows only the left
        // label; keyPressed leaves it on fire or the left soft key.
        if (screen == aboutScroller)
        {
            setLevelInfoPage();
            screenFlags = 2;
        }

        if (screen == levelSelectMenu)
            setLevelMenu();
        
        if (screen == bonusMenu)
            setBonusMenu();
        
        // The killer game type is offered only for multiplayer (menuChoice 3).
        if (screen == gameTypeMenu)
            killerItem.hidden = menuChoice != 3;
        
        if (screen == mainMenu)
            menuChoice = -1;
        
        // Channel-0 menu sound is restarted on every activation while sound is on and a sound is
        // loaded.
        if (soundEnabled && SoundManager.loadedIndex != 0)
        {
            SoundManager.playSound(0, 0, true, 0);
        }
    }
    
    public static void releaseResources()
    {
    }
    
    /**
     * Key handling depends on GameApp.gameState. In state 0 (the title), a key loads the menu
     * background and enters state 1 with the main menu. In state 1 (the menus), the key goes to
     * the base Scene first and then meets the extra rules below. Keys are ignored unless the
     * application is running, the scene is ready and nothing is paused, and any exception is
     * printed rather than passed on.
     */
    public void keyPressed(int key)
    {
        try
        {
            if (!Application.running || !ready || Application.paused)
            {
                return;
            }
            
            super.keyPressed(key);
            
            if (GameApp.gameState == 0)
            {
                // Actions 17 and 18 set ignoreNextTitleKey after the sound question and return to
                // the title screen. This check lets the key that answered the dialog pass without
                // also leaving the title.
                if (ignoreNextTitleKey)
                {
                    ignoreNextTitleKey = false;
                    return;
                }
                
                background = null;
                loadBackground("/menu_bg.png");
                GameApp.prepareMenu();
                // State 1 is set before onStackEmpty, so render starts drawing menus as soon as
                // the main menu is in place.
                GameApp.gameState = 1;
                onStackEmpty();
            }
            else if (GameApp.gameState == 1)
            {
                // any key leaves a screen that asks for it
                if ((screenFlags & 4) != 0 && Scene.currentScreen != campaignScreen && BaseCanvas.keyState != 0)
                {
                    onCancel();
                }
                
                // Only fire and the left soft key leave the level info page. The text is cleared
                // before switching to state 3.
                if (Scene.currentScreen == aboutScroller && (BaseCanvas.keyState & (BaseCanvas.KEY_FIRE | BaseCanvas.KEY_LEFT_SOFT_ALT)) != 0)
                {
                    aboutScroller.text.clear();
                    GameApp.setState(3);
                }
                
                if (Scene.currentScreen == settingsMenu)
                {
                    if (settingsMenu.getSelected() == volumeItem)
                    {
                        // left / right step the volume, kept within 0..100
                        if ((BaseCanvas.keyState & BaseCanvas.KEY_LEFT) != 0)
                        {
                            // At volume 5, left gives -5, which is clamped to 0; at 95, right
                            // gives 105, which is clamped to 100.
                            int volume = SoundManager.volume;
                            SoundManager.setVolume(0, volume - 10 < 0 ? 0 : volume - 10 > 100 ? 100 : volume - 10);
                        }
                        
                        if ((BaseCanvas.keyState & BaseCanvas.KEY_RIGHT) != 0)
                        {
                            int volume = SoundManager.volume;
                            SoundManager.setVolume(0, volume + 10 < 0 ? 0 : volume + 10 > 100 ? 100 : volume + 10);
                        }
                    }
                    
                    // Left or right: either direction toggles sound in the same way
                    // as selecting the item.
                    if (settingsMenu.getSelected() == soundToggleItem && (BaseCanvas.keyState & (BaseCanvas.KEY_LEFT | BaseCanvas.KEY_RIGHT)) != 0)
                    {
                        onAction(settingsMenu, soundToggleItem);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * While the paused save list is open, going back resumes the match through action 20 instead
     * of popping a screen; in every other case the base pop runs.
     */
    public boolean popScreen()
    {
        if (Scene.gamePaused && Scene.currentScreen == savedReplaysMenu)
        {
            handleAction(20);
            return true;
        }
        
        return super.popScreen();
    }
    
    /**
     * Handles a selected item on the given screen. Each block tests one screen, and a block can
     * move on through onUpdate, showDialog or startMatch. Most blocks only set the shared fields
     * that startMatch, continueSavedGame and applyDifficulty read later.
     */
    public void onAction(Screen screen, ClipView item)
    {
        int langindex;

        // Changing the language
        if (screen == langMenu)
        {
            System.out.println("+++++++++++++++++Changing Language");

            for (int i = 0; i < Localizer.languageCount; i++)
            {
                if (item == langItems[i])
                {
                    // After a language change, all labels are rebuilt, the menu background is
                    // reloaded and the sound question is shown; its answers, actions 17 and 18,
                    // return to the title.
                    Localizer.setLanguage(i);
                    setMenuStrings();
                    background = null;
                    loadBackground("/menu_bg.png");
                    GameApp.prepareMenu();
                    showDialog(new StringBuffer().append("").append(Localizer.getString(126)).append("").toString(), 17,
                            18, true);
                }
            }
        }
        // The language block has no return, so control also reaches this guard. Other screens are
        // handled only when Scene.state is 1 or GameApp.gameState is not 1.
        if (Scene.state != 1 && GameApp.gameState == 1)
        {
            return;
        }
        
        // The values given to menuChoice below act as the save slot, as the saved-game menu
        // title in activateScreen, and as the return menu in action 4. All three places use the
        // same mapping: 0 pro tour, 1 career, 2 quick match, 3 multiplayer, 4 survival.
        if (screen == mainMenu)
        {
            if (item == playItem)
            {
                onUpdate(newGameMenu);
            }
            
            
            if (item == quitItem)
            {
                showDialog(new StringBuffer().append("").append(Localizer.getString(125)).append("").toString(), 2,
                        3, false);
            }
            else if (item == moreGamesItem)
            {
                // The exit dialog appears only when the more-games link is enabled and opening it
                // succeeds; a negative language index falls back to the first message.
                if (BaseCanvas.moreGamesEnabled && BaseCanvas.openMoreGames())
                {
                    langindex = Localizer.languageIndex;
                    if (langindex < 0)
                        langindex = 0;
                    showDialog(BaseCanvas.exitMessages[langindex], 2, 3, false);
                }
            }
        }
        
        if (screen == newGameMenu)
        {
            if (item == quickMatchItem)
            {
                // With computerPlayers 1, the game type menu later opens the opponent list instead
                // of starting the match at once.
                Playfield.computerPlayers = 1;
                mode = 0;
                menuChoice = 2;
                
                // If a saved game exists for this choice, the saved-game menu is offered first, so
                // the player can continue it or delete it.
                if (GameApp.hasSavedGame(menuChoice))
                {
                    onUpdate(savedGameMenu);
                }
                else
                {
                    onUpdate(gameTypeMenu);
                    
                }
            }
            if (item == multiplayerItem)
            {
                Playfield.computerPlayers = 0;
                mode = 0;
                menuChoice = 3;
                
                Playfield.level = 0;
                if (GameApp.hasSavedGame(menuChoice))
                {
                    onUpdate(savedGameMenu);
                }
                else
                {
                    onUpdate(gameTypeMenu);
                }
            }
            if (item == careerItem)
            {
                mode = 1;
                menuChoice = 1;
                
                if (GameApp.hasSavedGame(menuChoice))
                {
                    onUpdate(savedGameMenu);
                }
                else
                {
                    // Without a save, the career state starts fresh before the level list opens.
                    GameState.resetCareer();
                    onUpdate(levelSelectMenu);
                }
            }
            
            if (item == proTourItem)
            {
                // Pro tour needs progress 7, the same value that unlocks the first bonus level in
                // setBonusMenu; below that, only a message dialog with no actions (-1, -1)
                // appears.
                if (playerScores[1] >= 7)
                {
                    mode = 1;
                    menuChoice = 0;
                    
                    if (GameApp.hasSavedGame(menuChoice))
                    {
                        onUpdate(savedGameMenu);
                    }
                    else
                    {
                        GameState.resetCareer();
                        onUpdate(bonusMenu);
                    }
                }
                else
                {
                    showDialog(new StringBuffer().append("").append(Localizer.getString(40)).append("").toString(), -1, -1, false);
                }
            }
            
            if (item == survivalItem)
            {
                mode = 2;
                menuChoice = 4;
                
                if (GameApp.hasSavedGame(menuChoice))
                {
                    onUpdate(savedGameMenu);
                }
                else
                {
                    onUpdate(survivalMenu);
                }
            }
        }
        if (screen == gameTypeMenu)
        {
            if (item == ukEightBallItem)
            {
                Playfield.mode = 0;
                PoolGame.optionIndex = 0;
            }
            else if (item == usEightBallItem)
            {
                Playfield.mode = 0;
                PoolGame.optionIndex = 1;
            }
            else if (item == nineBallItem)
            {
                Playfield.mode = 0;
                PoolGame.optionIndex = 2;
            }
            else if (item == straightPoolItem)
            {
                Playfield.mode = 0;
                PoolGame.optionIndex = 3;
            }
            else if (item == killerItem)
            {
                Playfield.mode = 0;
                PoolGame.optionIndex = 4;
            }
            
            // With computerPlayers 1, the level list is shown first. Otherwise the match starts
            // straight away with the chosen shot setup.
            if (Playfield.computerPlayers == 1)
            {
                onUpdate(levels);
            }
            else
            {
                startMatch();
            }
        }
        
        if (screen == survivalMenu)
        {
            if (item == timeChallengeItem)
            {
                Playfield.computerPlayers = 1;
                mode = 2;
                Playfield.mode = 2;
                PoolGame.optionIndex = 1;
            }
            
            if (item == trickShotsItem)
            {
                Playfield.computerPlayers = 1;
                mode = 2;
                Playfield.mode = 3;
                PoolGame.optionIndex = 1;
            }
            
            // Both survival items reset the campaign and go to the campaign screen. Selecting
            // the title item does the same with the previous Playfield.mode.
            CampaignScreen.startSequence();
            onUpdate(campaignScreen);
        }
        
        if (screen == savedGameMenu)
        {
            if (item == savedGameContinueItem)
            {
                // Continuing restores the save for the current menuChoice and resumes where it was
                // left.
                continueSavedGame();
            }
            else if (item == savedGameNewItem)
            {
                // Starting a new game over an existing save asks first; action 4 deletes the save
                // and returns to the matching list.
                showDialog(new StringBuffer().append("").append(Localizer.getString(124)).append("").toString(),
                        4, 3, true);
            }
        }
        
        int i;
        
        if (screen == levelSelectMenu)
        {
            for (i = 0; i < 7; i++)
            {
                if (item == levelItems[i])
                {
                    // Locked entries are ignored. GameState.selectedLevel is 0..6 for career
                    // levels and 7..10 for the bonus entries below, which matches the range of
                    // getLevelName.
                    if (!levelItems[i].locked)
                    {
                        GameState.selectedLevel = i;
                        gameState.startLevel();
                    }
                }
            }
        }
        
        if (screen == bonusMenu)
        {
            for (i = 0; i < 4; i++)
            {
                if (item == bonusItems[i])
                {
                    if (!bonusItems[i].locked)
                    {
                        GameState.selectedLevel = 7 + i;
                        gameState.startLevel();
                    }
                }
            }
        }
        
        if (screen == savedReplaysMenu)
        {
            for (i = 0; i < 5; i++)
            {
                if (item == savedReplaySlots[i])
                {
                    Label label = (Label) savedReplaySlots[i].content;
                    String emptyText = new StringBuffer().append("").append(Localizer.getString(71)).append("").toString();
                    // A slot counts as empty when its text starts with string 71, compared without
                    // case. This is the same text that setSavedReplayList writes for empty slots.
                    boolean empty = label.text.regionMatches(true, 0, emptyText, 0, emptyText.length());
                    
                    // While paused, this list saves the current replay: an empty slot is written
                    // at once, and a used slot asks to overwrite, with action 21 saving. When not
                    // paused, a used slot is played and an empty slot does nothing.
                    if (Scene.gamePaused)
                    {
                        saveSlot = i;
                        
                        if (empty)
                        {
                            saveReplayToSlot();
                        }
                        else
                        {
                            showDialog(new StringBuffer().append("").append(Localizer.getString(130)).append("").append(label.text).append("").append(Localizer.getString(131)).append("").toString(), 21, 22, true);
                        }
                    }
                    else if (!empty)
                    {
                        playReplay(i, label.text);
                    }
                }
            }
        }
        
        if (screen == replayMenu)
        {
            for (i = 0; i < 5; i++)
            {
                if (item == replaySlots[i])
                {
                    Label label = (Label) replaySlots[i].content;
                    String emptyText = new StringBuffer().append("").append(Localizer.getString(71)).append("").toString();
                    boolean empty = label.text.regionMatches(true, 0, emptyText, 0, emptyText.length());
                    
                    if (!empty)
                    {
                        // Hiscore replays use indices 5..9, after the saved slots 0..4, so both
                        // lists share one index range in GameApp.loadReplay.
                        playReplay(5+i, label.text);
                    }
                }
            }
        }
        
        if (screen == highScoresMenu)
        {
            for (i = 0; i < 2; i++)
            {
                if (item == highScoreCategoryItems[i])
                {
                    buildHighScores(i);
                    onUpdate(highScoresPage);
                }
            }
        }
        
        if (screen == settingsMenu)
        {
            if (item == soundToggleItem)
            {
                soundEnabled = !soundEnabled;
                
                // Icon frame 0 means on and 1 means off; the same rule is used in setMenuStrings,
                // readRecordStore and actions 17 and 18.
                soundIcon.frame = (soundEnabled ? 0 : 1);
                
                SoundManager.setEnabled(soundEnabled);
                
                SoundManager.playSound(0, 0, true, 0);
            }
        }
        
        // Unlike the first-run language menu, choosing a language from settings rebuilds the
        // labels and goes back one screen, with no sound question.
        if (screen == langSelectMenu)
        {
            for (i = 0; i < Localizer.languageCount; i++)
            {
                if (item == langSelectItems[i])
                {
                    Localizer.setLanguage(i);
                    setMenuStrings();
                    onCancel();
                }
            }
        }
        
    }

    /**
     * Restores the save for menuChoice and picks the next screen from what was loaded. Career
     * saves reset the career state first. A loaded venue goes to state 2 when its first actor
     * state is 4 and to state 3 otherwise. A campaign in progress resumes play, or shows the
     * campaign screen once its field is finished. With neither, the bonus list opens for pro tour
     * (menuChoice 0) and the level list for career. Other modes resume play only while PoolGame
     * reports a game in progress, after reapplying difficulty.
     */
    private void continueSavedGame()
    {
        if (mode == 1)
            GameState.resetCareer();
        
        GameApp.loadSavedGame(menuChoice);
        
        if (mode == 1)
        {
            if (VenueScreen.active)
            {
                if (VenueScreen.actorStates[0] == 4)
                    GameApp.setState(2);
                else
                    GameApp.setState(3);
            }
            else if (CampaignScreen.inProgress)
            {
                if (Playfield.finished)
                    onUpdate(campaignScreen);
                else
                    GameApp.setState(2);
            }
            else
            {
                if (menuChoice == 0)
                    onUpdate(bonusMenu);
                else
                    onUpdate(levelSelectMenu);
            }
        }
        else if (PoolGame.isPlaying())
        {
            if (Playfield.mode == 3)
                PoolGame.showShotInfo();
            
            applyDifficulty();
            
            GameApp.setState(2);
        }
    }
    
    /**
     * Scrolls a board whose text is taller than its bounds while up or down is held. The rate is a
     * 16.16 value, 0x800000 scaled first by BaseCanvas.scaleY and then by Application.timeStep, so
     * the speed follows screen scale and frame time. With scaleY 0x10000, the first product is
     * 8388608 * 65536 >> 16 = 8388608. The scroller offset mirrors the text's scroll offset with
     * the opposite sign.
     */
    private void updateScroll(Board board)
    {
        if (board.text.contentBounds.height > board.bounds.height)
        {
            // 16.16 fixed-point scroll speed, scaled to the screen and the frame time
            int iScrollRate = ((0x800000 ^ BaseCanvas.scaleY) & 0x8000000) != 0 ? 
                -(int) (-8388608L * BaseCanvas.scaleY >> 16) :
                (int) (8388608L * BaseCanvas.scaleY >> 16);
            iScrollRate = ((Application.timeStep ^ iScrollRate) & 0x8000000) != 0 ? 
                -(int) ((long) -Application.timeStep * iScrollRate >> 16) :
                (int) ((long) Application.timeStep * iScrollRate >> 16);
            
            // Up scrolls by a positive amount and down by the same amount negated.
            if ((BaseCanvas.keyState & BaseCanvas.KEY_UP) != 0)
            {
                board.text.scroll(iScrollRate);
            }
            else if ((BaseCanvas.keyState & BaseCanvas.KEY_DOWN) != 0)
            {
                board.text.scroll(-iScrollRate);
            }
            
            board.scroller.setOffset(-board.text.scrollOffset);
        }
    }
    

    
    /**
     * Per-frame effects: advances the blink timer, scrolls the current board or the campaign board
     * under key control, and scrolls the credits on its own.
     */
    public void updateEffects()
    {
        super.updateEffects();

        elapsedTime += Application.frameTime;

        if (elapsedTime > 1000)
        {
            // Subtracting keeps the remainder instead of zeroing it: 980 + 40 = 1020 becomes 20.
            elapsedTime -= 1000;
        }

        if (Scene.currentScreen instanceof Board)
        {
            updateScroll((Board) Scene.currentScreen);
        }
        
        if (Scene.currentScreen == campaignScreen)
        {
            updateScroll(CampaignScreen.board);
        }

        if (Scene.currentScreen == creditsScroller)
        {
            int iScrollRate;
            Dialog credits = (Dialog) Scene.currentScreen;
            // The credits use a quarter of the board rate (0x200000 against 0x800000) and need no
            // key held.
            iScrollRate = ((0x200000 ^ BaseCanvas.scaleY) & 0x8000000) != 0 ? 
                -(int) (-2097152L * BaseCanvas.scaleY >> 16) :
                (int) (2097152L * BaseCanvas.scaleY >> 16);
            iScrollRate = ((Application.timeStep ^ iScrollRate) & 0x8000000) != 0 ? 
                -(int) ((long) -Application.timeStep * iScrollRate >> 16) :
                (int) ((long) Application.timeStep * iScrollRate >> 16);

            // the credits close themselves once they have scrolled past the end
            if (!credits.scroll(-iScrollRate))
            {
                onCancel();
                // Credits opened from a paused game therefore end with the game unpaused.
                Scene.gamePaused = false;
            }
        }
    }
    
    /**
     * Runs dialog answers and other numbered actions after the base Scene has handled them.
     */
    public void handleAction(int action)
    {
        super.handleAction(action);
        
        switch (action)
        {
            // Actions 17 and 18 answer the sound question shown after the first-run language
            // choice. They turn sound on or off, update the toggle icon, and send the app back to
            // the title with no current screen; only 17 also clears pending input.
            case 17:
            {
                soundEnabled = true;
                
                Application.resetInput();

                soundIcon.frame = (soundEnabled ? 0 : 1);
                
                SoundManager.setEnabled(soundEnabled);
                
                GameApp.gameState = 0;
                
                Scene.currentScreen = null;
                
                showTitle();
                
                ignoreNextTitleKey = true;
                
                break;
            }
            case 18:
            {
                soundEnabled = false;
                
                soundIcon.frame = (soundEnabled ? 0 : 1);
                
                SoundManager.setEnabled(soundEnabled);
                
                GameApp.gameState = 0;
                
                Scene.currentScreen = null;
                
                showTitle();
                
                ignoreNextTitleKey = true;
                
                break;
            }
            case 19:
            {
                // Action 19 switches the app to the opponent list.
                GameApp.setState(levels);
                break;
            }
            // Action 20 ends the pause and returns to play. It follows both replay-save result
            // dialogs and going back from the paused save list.
            case 20:
            {
                Scene.gamePaused = false;
                GameApp.setState(2);
                break;
            }
            case 21:
            {
                saveReplayToSlot();
                break;
            }
            case 12:
            {
                releaseResources();
                GameApp.prepareMenu();
                break;
            }
            // Action 2 quits; it answers both the quit dialog and the more-games dialog.
            case 2:
            {
                releaseResources();
                Application.exit();
                break;
            
            }
            // Action 4 resets the match and career, deletes the save for menuChoice, pops one
            // screen and then shows returnMenu, so the player starts fresh in the same mode.
            case 4:
            {
                Menu returnMenu = null;
                
                // menuChoice selects which list to return to after the save is deleted. Any value
                // outside 0..4 leaves returnMenu as null.
                switch (menuChoice)
                {
                    case 0:
                        returnMenu = bonusMenu;
                        break;
                    case 1:
                        returnMenu = levelSelectMenu;
                        break;

                    case 2:
                        returnMenu = gameTypeMenu;
                        break;

                    case 3:
                        returnMenu = gameTypeMenu;
                        break;

                    case 4:
                        returnMenu = survivalMenu;
                        break;

                }
                resetGame();

                GameState.resetCareer();
                
                GameApp.deleteSavedGame(menuChoice);
                
                releaseResources();

                popScreen();
                
                nextScreen = returnMenu;
                
                showPendingScreen();
                break;
            }
            case 10:
            {
                onCancel();
                break;
            }
            // Action 5 goes back to the main menu and action 11 starts a match with the current
            // selections.
            case 5:
            {
                onStackEmpty();
                break;
            }
            case 11:
            {
                startMatch();
                break;
            }
        }
    }
    
    /**
     * Starts the item slide animations for a scene state and sets timer 1 for when they end. In
     * state 0 items slide in from top to bottom, each starting 75 after the last and lasting 250.
     * With 6 items, the last one starts at 375 and the timer is 250 + 5 * 75 = 625. Main menu
     * items use slide style 17 and other menus 16; screens that are not menus get the timer at 0.
     */
    public void setState(int state)
    {
        super.setState(state);
        
        switch (state)
        {
            case 0:
            {
                if ((Scene.currentScreen instanceof Menu))
                {
                    Menu menu = (Menu) Scene.currentScreen;
                    
                    menu.layout();

                    int i;
                    
                    // stagger the item slides
                    for (i = 0; i < menu.items.size(); i++)
                    {
                        ClipView option = (ClipView) menu.items.elementAt(i);
                        if (menu == mainMenu)
                            Scene.slideInSprite(option, 17, i * 75, 250);
                        else
                            Scene.slideInSprite(option, 16, i * 75, 250);
                    }

                    Scene.addTimer(1, 250 + (i - 1) * 75);
                }
                else
                {
                    if (Scene.currentScreen == highScoresPage)
                    {
                        Scene.addTimer(1, 0);
                    }
                    else
                    {
                        Scene.addTimer(1, 0);
                    }
                }
                break;
            }
            // State 2 slides every item except the selected one, starting farthest from the
            // selection and ending next to it. With 6 items and selection 2, position = max(2, 4)
            // = 4. Item 5 (distance 3) starts at 75, items 0 and 4 (distance 2) at 150, items 1
            // and 3 at 225, and the timer is 250 + 4 * 75 = 550.
            case 2:
            {
                if ((Scene.currentScreen instanceof Menu))
                {
                    Menu menu = (Menu) Scene.currentScreen;
                    
                    menu.layout();
                    int position = (menu.selectedIndex > (menu.items.size() - menu.selectedIndex)) ? menu.selectedIndex : (menu.items.size() - menu.selectedIndex);
                    
                    for (int i = 0; i < menu.items.size(); i++)
                    {
                        ClipView option = (ClipView) menu.items.elementAt(i);
                        if (menu.selectedIndex == i)
                            continue;
                        Scene.slideInSprite(option, 33, (position - ((menu.selectedIndex - i < 0) ? -(menu.selectedIndex - i) : (menu.selectedIndex - i))) * 75, 250);
                    }

                    Scene.addTimer(1, 250 + position * 75);
                }
                else
                {
                    Scene.addTimer(1, 0);
                }
                break;
            }
            // State 3 reverses the order of state 0: the last item starts at 0 and the first at (n
            // - 1) * 75, which the timer matches.
            case 3:
            {
                if ((Scene.currentScreen instanceof Menu))
                {
                    Menu menu = (Menu) Scene.currentScreen;
                    
                    menu.layout();

                    int i;
                    
                    for (i = 0; i < menu.items.size(); i++)
                    {
                        ClipView sprite = (ClipView) menu.items.elementAt(i);
                        Scene.slideInSprite(sprite, 32, (menu.items.size() - i - 1) * 75, 250);
                    }

                    Scene.addTimer(1, 250 + (i - 1) * 75);
                }
                else
                {
                    if (Scene.currentScreen == highScoresPage)
                    {
                        Scene.addTimer(1, 0);
                    }
                    else
                    {
                        Scene.addTimer(1, 0);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * When idle, advances the blink timer while a background exists; without a background, it asks
     * GameApp to prepare the menu.
     */
    public void updateIdle()
    {
        if (background != null)
        {
            elapsedTime += Application.frameTime;

            if (elapsedTime > 1000)
            {
                elapsedTime -= 1000;
            }

        }
        else
        {
            GameApp.prepareMenu();
        }
    }
    
    /**
     * Draws nothing until the scene is ready, or while the app is paused. In menu state 1, once
     * the bar sheet is loaded, it draws the background image or a fill, the title art, the menu
     * bars, the base scene and then the HUD. In title state 0, it draws the scene and the blinking
     * prompt.
     */
    public void render(Graphics graphics)
    {
        if (!ready || Application.paused)
        {
            return;
        }

        if (GameApp.gameState == 1 && barImage != null)
        {
            if (background != null)
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            else
            {
                graphics.setColor(fillColor);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
            
            if ((Scene.currentScreen != null && Scene.currentScreen instanceof Menu) ||
                (Scene.currentScreen == aboutPage) ||
                (Scene.currentScreen == helpPage) ||
                (Scene.currentScreen == highScoresPage) ||
                (Scene.currentScreen == aboutScroller) ||
                (Scene.currentScreen == rulesPage) ||
                (Scene.currentScreen == scoringPage) ||
                (Scene.currentScreen == creditsScroller))
            {
                // The language menu sits higher (init places it at half the title height) and is
                // drawn without the title art.
                if (Scene.currentScreen != langMenu)
                    titleImage.drawFrame(graphics, 0, 0, 2);
                
                if ((Scene.currentScreen instanceof Menu))
                    paintMenu(graphics, (Menu) Scene.currentScreen);
            }
            
            super.render(graphics);
            paintHud(graphics);
        }
        else if (GameApp.gameState == 0)
        {
            super.render(graphics);
            // blinking prompt on the title screen
            if (elapsedTime > 500)
            {
                // The prompt (string 25) is centred horizontally at scaled y 200; since
                // elapsedTime wraps at 1000, it shows during the part of each cycle above 500.
                short textwidth = Scene.textFont.stringWidth(new StringBuffer().append("").append(Localizer.getString(25)).append("").toString());
                Scene.textFont.drawString(graphics, new StringBuffer().append("").append(Localizer.getString(25)).append("").toString(), (BaseCanvas.screenWidth - textwidth) / 2, BaseCanvas.toScreenY(200), BaseCanvas.clipRect);
            }
        }
    }
    
    /**
     * Draws decoration beneath the menu labels: a header bar for a first item that cannot be
     * selected, plain bars on the in-game menu, options and venue screens, separator lines between
     * selectable neighbours, and finally the selection bar (frame 1).
     */
    public void paintMenu(Graphics g, Menu menu)
    {
        
        Vector items = menu.items;
        int halfLineWidth = BaseCanvas.toScreenX(16);
        
        for (int i = 0; i < items.size(); i++)
        {
            ClipView item = (ClipView) items.elementAt(i);
            
            if (item.hidden)
            {
                continue;
            }
            if (i == 0 && !item.selectable)
            {
                // Each bar is centred on its item at y - (barHeight - itemHeight) / 2, so a
                // 30-high bar on an item at y 100 with height 20 is drawn at 95.
                barImage.drawFrame(g, 3, 0, item.bounds.y - (barImage.getFrameHeight(0) - item.bounds.height) / 2);
            }
            else if (menu == PoolGame.menuScreen || menu == PoolGame.optionsScreen)
            {
                barImage.drawFrame(g, 0, 0, item.bounds.y - (barImage.getFrameHeight(0) - item.bounds.height) / 2);
            }
            else if (menu == VenueScreen.menuScreen)
            {
                barImage.drawFrame(g, 0, 0, item.bounds.y - (barImage.getFrameHeight(0) - item.bounds.height) / 2);
            }
            
            // separator line between two selectable items
            if (item.selectable && i < items.size() - 1 )
            {
                ClipView nextItem = (ClipView) items.elementAt(i + 1);
                
                if (nextItem.selectable && !nextItem.hidden)
                {
                    // The line sits midway between this item's bottom and the next item's top, 2 *
                    // halfLineWidth wide around the item's centre, drawn as a white one-pixel line
                    // with a black one just below.
                    int lineY = (item.bounds.y + item.bounds.height + nextItem.bounds.y) >> 1;
                    
                    // The clip is widened once after sprite drawing has flagged it, so the lines
                    // are drawn under a full-screen clip rather than the last clip that was set.
                    if (SpriteSheet.clipDirty)
                    {
                        g.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
                        SpriteSheet.clipDirty = false;
                    }
                    
                    int lineLeft = item.bounds.x + (item.bounds.width >> 1) - halfLineWidth;
                    int lineRight = item.bounds.x + (item.bounds.width >> 1) + halfLineWidth;
                    g.setColor(0xffffff);
                    g.drawLine(lineLeft, lineY + 1, lineRight, lineY + 1);
                    g.setColor(0);
                    g.drawLine(lineLeft, lineY + 2, lineRight, lineY + 2);
                }
            }
        }
        
        // The selection bar is drawn after all the other bars, so it lies on top.
        for (int i = 0; i < items.size(); i++)
        {
            ClipView selected = (ClipView) items.elementAt(menu.selectedIndex);
            barImage.drawFrame(g, 1, 0, selected.bounds.y - (barImage.getFrameHeight(0) - selected.bounds.height) / 2);
        }
    }
    
    
    /**
     * Draws the soft-key bar: the bar frame, localized left and right labels chosen by screen and
     * screenFlags, and a centred stick icon. topy is the top of the bottom frame strip.
     */
    public void paintHud(Graphics graphics)
    {
        int stickFrame = -1;
        int topy = BaseCanvas.screenHeight - Scene.frameImages.getFrameHeight(0);
        
        if (Scene.currentScreen != null && (Scene.currentScreen instanceof Menu))
        {
            
            Menu menu = (Menu) Scene.currentScreen;
            
            // stickFrame picks the stick frame drawn in the soft-key bar: 0 on the volume item, 2
            // on other menu items, and 3 on a board that can scroll.
            if (menu == settingsMenu)
            {
                if (menu.getSelected() == volumeItem)
                    stickFrame = 0;
                
                if (menu.getSelected() == soundToggleItem)
                    stickFrame = 2;
            }
            else
            {
                stickFrame = 2;
            }
        }
        
        // A board that can scroll, including the campaign board, shows stick frame 3 and overrides
        // the menu choice above.
        if (Scene.currentScreen != null && ((Scene.currentScreen instanceof Board) || Scene.currentScreen == campaignScreen))
        {
            Board board;
            if (Scene.currentScreen == campaignScreen)
                board = CampaignScreen.board;
            else
                board = (Board) Scene.currentScreen;
            if (board.text.contentBounds.height > board.bounds.height)
            {
                stickFrame = 3;
            }
        }
        
        // The modal dialog, the campaign screen, the level info page and the paused save list have
        // their own label sets; every other screen falls to the last branch, which reads the
        // screenFlags bits.
        if (Scene.currentScreen == modalDialog)
        {
            barImage.drawFrame(graphics, 3, 0, barOffset);
            
            if (Scene.secondaryAction == -1)
                drawLabelBar(graphics, 0, new StringBuffer().append("").append(Localizer.getString(132)).append("").toString(), topy, 0, 0);
            else
            {
                drawLabelBar(graphics, 0, new StringBuffer().append("").append(Localizer.getString(135)).append("").toString(), topy, 0, 0);
                drawLabelBar(graphics, 1, new StringBuffer().append("").append(Localizer.getString(136)).append("").toString(), topy, 0, 1);
            }
        }
        else if (Scene.currentScreen == campaignScreen)
        {
            barImage.drawFrame(graphics, 3, 0, barOffset);
            // On the campaign screen, screenFlags of exactly 4 shows the same two labels as a
            // dialog with a secondary action (135 and 136).
            if (screenFlags == 4)
            {
                drawLabelBar(graphics, 0, new StringBuffer().append("").append(Localizer.getString(135)).append("").toString(), topy, 0, 0);
                drawLabelBar(graphics, 1, new StringBuffer().append("").append(Localizer.getString(136)).append("").toString(), topy, 0, 1);
            }
            else
            {
                if ((screenFlags & 2) != 0)
                    drawLabelBar(graphics, 0, new StringBuffer().append("").append(Localizer.getString(132)).append("").toString(), topy, 0, 0);
                
                if ((screenFlags & 1) != 0)
                    drawLabelBar(graphics, 1, new StringBuffer().append("").append(Localizer.getString(133)).append("").toString(), topy, 0, 2);
            }
        }
        else if (Scene.currentScreen == aboutScroller)
        {
            barImage.drawFrame(graphics, 3, 0, barOffset);
            drawLabelBar
                    (
                    graphics,
                    0,
                    new StringBuffer().append("").append(Localizer.getString(132)).append("").toString(),
                    topy,
                    0,
                    0
                    );
        }
        else if (Scene.gamePaused && Scene.currentScreen == savedReplaysMenu)
        {
            barImage.drawFrame(graphics, 3, 0, barOffset);
            
            drawLabelBar(graphics, 0, new StringBuffer().append("").append(Localizer.getString(132)).append("").toString(), topy, 0, 0);
            drawLabelBar(graphics, 1, new StringBuffer().append("").append(Localizer.getString(137)).append("").toString(), topy, 0, 2);
        }
        else
        {
            if ((screenFlags & 3) != 0)
                barImage.drawFrame(graphics, 3, 0, barOffset);
            
            if ((screenFlags & 1) != 0)
                drawLabelBar(graphics, 1, new StringBuffer().append("").append(Localizer.getString(133)).append("").toString(), topy, 0, 2);
            
            // The left label is skipped while the stick shows frame 0 or 3, that is on the volume
            // item or a scrollable board; it reads 132 while paused and 134 otherwise.
            if ((screenFlags & 2) != 0 && (stickFrame == -1 || stickFrame == 2))
            {
                if (Scene.gamePaused)
                {
                    drawLabelBar(graphics, 0, new StringBuffer().append("").append(Localizer.getString(132)).append("").toString(), topy, 0, 0);
                }
                else
                {
                    drawLabelBar(graphics, 0, new StringBuffer().append("").append(Localizer.getString(134)).append("").toString(), topy, 0, 0);
                }
            }
        }
        
        if (stickFrame != -1 && stickImage != null)
        {
            // The stick frame is centred horizontally on the screen and vertically within the bar
            // at barOffset.
            stickImage.drawFrame(graphics, stickFrame, (BaseCanvas.screenWidth - stickImage.getFrameWidth(stickFrame)) / 2, barOffset + (barImage.getFrameHeight(0) - stickImage.getFrameHeight(stickFrame)) / 2);
        }
    }
    
    /**
     * Writes the saved settings in a fixed order: each playerScores entry, then optionFlag, volume
     * and musicEnabled. readRecordStore must read them back in the same order. On an error, the
     * exception is printed and the rest of the write is skipped.
     */
    public void writeRecordStore(DataOutputStream out)
    {
        try
        {
            for (int i = 0; i < playerScores.length; i++)
            {
                out.writeInt(playerScores[i]);
            }
            out.writeBoolean(optionFlag);
            
            out.writeInt(SoundManager.volume);
            
            out.writeBoolean(musicEnabled);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads the fields in the order they were written. If the stream ends early, fields read
     * before the error keep their new values and the rest stay as they were. The icon is refreshed
     * from soundEnabled, which is not in the stream, and the volume is applied only after every
     * field is read.
     */
    public void readRecordStore(DataInputStream in) throws IOException
    {
        try
        {
            for (int i = 0; i < playerScores.length; i++)
            {
                playerScores[i] = in.readInt();
            }
            optionFlag = in.readBoolean();

            int volume = in.readInt();

            musicEnabled = in.readBoolean();
            
            // soundIcon is null until setMenuStrings has run.
            if (soundIcon != null)
                soundIcon.frame = (soundEnabled ? 0 : 1);
            
            SoundManager.setVolume(0, volume);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /* Screen Methods */

    public void setMenuStrings()
    {
        // Every label is rebuilt from Localizer strings, so this runs from init and after each
        // language change. New Label objects replace the old ones, and soundLabel and soundIcon
        // are recreated too. The saved-game header set here is replaced by activateScreen with the
        // mode title.
        savedGameHeaderItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(28)).append("").toString());
        savedGameContinueItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(28)).append("").toString());
        savedGameNewItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(27)).append("").toString());
        playItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(26)).append("").toString());
        recordsItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(29)).append("").toString());
        settingsItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(30)).append("").toString());
        infoItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(31)).append("").toString());

        if (BaseCanvas.moreGamesEnabled)
        {
            int langindex = Localizer.languageIndex;
            
            if (langindex < 0)
                langindex = 0;
            
            moreGamesItem.content = new Label(dialogFont, BaseCanvas.moreGamesLabels[langindex]);
        }

        quitItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(32)).append("").toString());
        gameModeHeaderItem.content = new Label(titleFont, new StringBuffer().append("").append(Localizer.getString(33)).append("").toString());
        quickMatchItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(34)).append("").toString());
        careerItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(35)).append("").toString());
        proTourItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(36)).append("").toString());
        survivalItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(37)).append("").toString());
        multiplayerItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(38)).append("").toString());
        gameTypeHeaderItem.content = new Label(titleFont, new StringBuffer().append("").append(Localizer.getString(41)).append("").toString());
        ukEightBallItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(42)).append("").toString());
        usEightBallItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(43)).append("").toString());
        nineBallItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(44)).append("").toString());
        straightPoolItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(45)).append("").toString());
        killerItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(46)).append("").toString());
        survivalHeaderItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(47)).append("").toString());
        timeChallengeItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(48)).append("").toString());
        trickShotsItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(49)).append("").toString());
        levelHeaderItem.content = new Label(titleFont, new StringBuffer().append("").append(Localizer.getString(50)).append("").toString());
        bonusHeaderItem.content = new Label(titleFont, new StringBuffer().append("").append(Localizer.getString(51)).append("").toString());
        
        Font2 font = dialogFont;
        
        highScoresItem.content = new Label(font, new StringBuffer().append("").append(Localizer.getString(68)).append("").toString());
        recordsHeaderItem.content = new Label(titleFont, new StringBuffer().append("").append(Localizer.getString(66)).append("").toString());
        savedReplaysItem.content = new Label(font, new StringBuffer().append("").append(Localizer.getString(67)).append("").toString());
        replaysItem.content = new Label(font, new StringBuffer().append("").append(Localizer.getString(19)).append("").toString());
        savedReplaysHeaderItem.content = new Label(font, new StringBuffer().append("").append(Localizer.getString(69)).append("").toString());
        replaysHeaderItem.content = new Label(font, new StringBuffer().append("").append(Localizer.getString(19)).append("").toString());
        
        for (int t = 0; t < 5; t++)
        {
            savedReplaySlots[t].content = new Label(font, new StringBuffer().append("").append(Localizer.getString(71)).append("").toString());
            // Replay slot labels here are placeholders. setReplayList rewrites them from the
            // hiscore table each time the replay menu opens.
            replaySlots[t].content = new Label(font, new StringBuffer().append("").append(t).append(".REPLAY").toString());
        }
        
        highScoresHeaderItem.content = new Label(titleFont, new StringBuffer().append("").append(Localizer.getString(78)).append("").toString());
        
        for (int t = 0; t < 2; t++)
        {
            highScoreCategoryItems[t].content = new Label(dialogFont, getCategoryLabel(t));
        }
        
        for (int t = 0; t < Localizer.languageCount; t++)
        {
            langSelectItems[t].content = new Label(dialogFont, Localizer.languageNames[t]);
        }
        
        langSelectHeaderItem.content = new Label(titleFont, new StringBuffer().append("").append(Localizer.getString(86)).append("").toString());
        
        for (int t = 0; t < Localizer.languageCount; t++)
        {
            langItems[t].content = new Label(dialogFont, Localizer.languageNames[t]);
        }
        
        langHeaderItem.content = new Label(titleFont, new StringBuffer().append("").append(Localizer.getString(86)).append("").toString());
        langSelectItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(86)).append("").toString());
        
        settingsHeaderItem.content = new Label(titleFont, new StringBuffer().append("").append(Localizer.getString(30)).append("").toString());
        // The volume row places left arrow, label and right arrow side by side. Each add gets the
        // centre x of its part, and the box width is the sum of the three widths. With 10-wide
        // arrows and a 60-wide label, the centres are 5, 40 and 75 and the width is 80.
        Label volumeLabel = new Label(dialogFont, new StringBuffer().append(" ").append(Localizer.getString(84)).append(" ").toString());
        AlignBox volumeBox = new AlignBox(1);
        volumeBox.add(leftArrowIcon, leftArrowIcon.bounds.width / 2);
        volumeBox.add(volumeLabel, leftArrowIcon.bounds.width + volumeLabel.bounds.width / 2);
        volumeBox.add(rightArrowIcon, (leftArrowIcon.bounds.width + volumeLabel.bounds.width + rightArrowIcon.bounds.width / 2));
        volumeBox.bounds.width = (short) (leftArrowIcon.bounds.width + volumeLabel.bounds.width + rightArrowIcon.bounds.width);
        volumeBox.bounds.height = volumeLabel.bounds.height;
        volumeBox.layout();
        volumeItem.content = volumeBox;
        // The sound row puts the label before the icon and takes the taller of the two as its
        // height; the icon frame follows soundEnabled.
        soundLabel = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(85)).append(" ").toString());
        soundIcon = new IconItem(iconImages, soundEnabled ? 0 : 1);
        AlignBox soundBox = new AlignBox(1);
        soundBox.add(soundLabel, soundLabel.bounds.width / 2);
        soundBox.add(soundIcon, (soundLabel.bounds.width + soundIcon.bounds.width / 2));
        soundBox.bounds.width = (short) (soundLabel.bounds.width + soundIcon.bounds.width);
        soundBox.bounds.height = (short) ((soundLabel.bounds.height > soundIcon.bounds.height) ? soundLabel.bounds.height : soundIcon.bounds.height);
        soundBox.layout();
        soundToggleItem.content = soundBox;
        infoHeaderItem.content = new Label(titleFont, new StringBuffer().append("").append(Localizer.getString(31)).append("").toString());
        infoHelpItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(87)).append("").toString());
        infoAboutItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(91)).append("").toString());
        
        helpPage.text.align = 1;
        aboutScroller.text.align = 1;
        rulesPage.text.align = 1;
        scoringPage.text.align = 1;
        
        infoRulesItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(88)).append("").toString());
        infoScoringItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(89)).append("").toString());
        infoCreditsItem.content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(90)).append("").toString());

        creditsScroller.align = 1;
        aboutPage.text.align = 1;
        
    }
    
    /**
     * Refills the about page from strings 105..108, adding "V" and the MIDlet-Version application
     * property after string 106.
     */
    public void setAboutPage()
    {
        aboutPage.text.clear();
        aboutPage.text.append(titleFont, new StringBuffer().append("").append(Localizer.getString(105)).append("").toString());
        aboutPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(106)).append("V").append(Application.midlet.getAppProperty("MIDlet-Version")).append("\n\n\n").toString());
        aboutPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(107)).append("").toString());
        aboutPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(108)).append("").toString());
    }
    
    /**
     * Refills the help page from strings 92, 93, 95 and 96. activateScreen calls this and the
     * other page builders, so the text follows the current language.
     */
    public void setHelpPage()
    {
        helpPage.text.clear();
        helpPage.text.append(titleFont, new StringBuffer().append("").append(Localizer.getString(92)).append("").toString());
        helpPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(93)).append(" \n\n").toString());
        helpPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(95)).append(" \n\n").toString());
        helpPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(96)).append(" \n\n").toString());
    }
    
    /**
     * Refills the rules page from strings 100..104.
     */
    public void setRulesPage()
    {
        rulesPage.text.clear();
        rulesPage.text.append(titleFont, new StringBuffer().append("").append(Localizer.getString(100)).append("").toString());
        rulesPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(101)).append("").toString());
        rulesPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(102)).append("").toString());
        rulesPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(103)).append("").toString());
        rulesPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(104)).append("").toString());
    }
    
    /**
     * Refills the scoring page from strings 109..115.
     */
    public void setScoringPage()
    {
        scoringPage.text.clear();
        scoringPage.text.append(titleFont, new StringBuffer().append("").append(Localizer.getString(109)).append("").toString());
        scoringPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(110)).append("").toString());
        scoringPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(111)).append("").toString());
        scoringPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(112)).append("").toString());
        scoringPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(113)).append("").toString());
        scoringPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(114)).append("").toString());
        scoringPage.text.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(115)).append(" \n\n").toString());
    }
    
    /**
     * Builds the credits text. The runs of blank lines at both ends add scroll distance before the
     * first line and after the last, and string 123 is included only while paused.
     */
    public void setCreditsScroller()
    {
        creditsScroller.clear();
        creditsScroller.append(titleFont, "\n\n\n\n\n\n\n\n\n\n\n");
        creditsScroller.append(dialogFont, "***\n\n");
        creditsScroller.append(titleFont, new StringBuffer().append("").append(Localizer.getString(116)).append("").toString());
        creditsScroller.append(dialogFont, "\n\n***\n\n\n");
        creditsScroller.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(117)).append("").toString());
        creditsScroller.append(dialogFont, "\n\n\n***\n\n\n\n");
        
        if (Scene.gamePaused)
        {
            creditsScroller.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(123)).append("\n\n").toString());
        }
        
        creditsScroller.append(titleFont, new StringBuffer().append("").append(Localizer.getString(90)).append("\n\n\n\n").toString());
        creditsScroller.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(118)).append("\n\n").toString());
        creditsScroller.append(titleFont, "ALEX MORGAN\nSAM TURNER\n\n\n\n");
        creditsScroller.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(119)).append("\n\n").toString());
        creditsScroller.append(titleFont, "JO BLAKE\n\n\n\n");
        creditsScroller.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(120)).append("\n\n").toString());
        creditsScroller.append(titleFont, "RAVI KENT\n\n\n\n");
        creditsScroller.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(121)).append("\n\n").toString());
        creditsScroller.append(titleFont, "SAM TURNER\n\n\n\n");
        creditsScroller.append(dialogFont, new StringBuffer().append("").append(Localizer.getString(122)).append("\n\n").toString());
        creditsScroller.append(titleFont, "OWEN PARRY\nDAN 'DASH' DALE\n");
        creditsScroller.append(dialogFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
        
    }
    
    /**
     * Descriptions exist only for career levels 0..6 (strings 463..469); bonus levels 7..10 and
     * any other value get an empty string.
     */
    public static String getLevelDescription(int i)
    {
        switch (i)
        {
            case 0:
                return new StringBuffer().append("").append(Localizer.getString(463)).append("").toString();
            case 1:
                return new StringBuffer().append("").append(Localizer.getString(464)).append("").toString();
            case 2:
                return new StringBuffer().append("").append(Localizer.getString(465)).append("").toString();
            case 3:
                return new StringBuffer().append("").append(Localizer.getString(466)).append("").toString();
            case 4:
                return new StringBuffer().append("").append(Localizer.getString(467)).append("").toString();
            case 5:
                return new StringBuffer().append("").append(Localizer.getString(468)).append("").toString();
            case 6:
                return new StringBuffer().append("").append(Localizer.getString(469)).append("").toString();
            default:
                return "";
        }
    }
    
    /**
     * Fills the level info page with the name and description of GameState.getLevel(), each
     * wrapped in line breaks, and lays it out at once.
     */
    public void setLevelInfoPage()
    {
        aboutScroller.text.clear();
        aboutScroller.text.append(titleFont, new StringBuffer().append("\n").append(getLevelName(GameState.getLevel())).append("\n").toString());
        aboutScroller.text.append(dialogFont, new StringBuffer().append("\n").append(getLevelDescription(GameState.getLevel())).append("\n").toString());
        aboutScroller.text.layout();
    }
    
    /**
     * Fills the five save slots from GameApp.loadReplayNames; the header shows string 70 while
     * paused (saving) and 69 otherwise.
     */
    public void setSavedReplayList()
    {
        String[] list = GameApp.loadReplayNames();
        
        for (int i = 0; i < 5; i++)
        {
            Label label = (Label) savedReplaySlots[i].content;
            
            // A name starting with "EMPTY" (compared without case), or a missing entry, shows the
            // localized empty text. onAction tests for that text.
            if (list != null && i < list.length && !list[i].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length()))
            {
                label.setText(list[i]);
            }
            else
            {
                label.setText(new StringBuffer().append("").append(Localizer.getString(71)).append("").toString());
            }
        }
        Label label = (Label) savedReplaysHeaderItem.content;
        
        if (Scene.gamePaused)
        {
            label.setText(new StringBuffer().append("").append(Localizer.getString(70)).append("").toString());
        }
        else
        {
            label.setText(new StringBuffer().append("").append(Localizer.getString(69)).append("").toString());
        }
    }
    
    /**
     * Lists the top five of hiscore category 2 as string 72, the name, " : " and the score;
     * playReplay later cuts this text at the first colon. Rows with no positive score show the
     * empty text.
     */
    public void setReplayList()
    {
        for (int i = 0; i < 5; i++)
        {
            Label label = (Label) replaySlots[i].content;
            int score = GameApp.hiscoreTable.getScore(2, i);
            
            if (score > 0)
            {
                label.setText(new StringBuffer().append("").append(Localizer.getString(72)).append(" ").append(GameApp.hiscoreTable.getName(2, i)).append(" : ").append(score).toString());
            }
            else
            {
                label.setText(new StringBuffer().append("").append(Localizer.getString(71)).append("").toString());
            }
        }
    }
    
    /**
     * Category 0 uses string 76; any other value gets 77.
     */
    public static String getCategoryLabel(int i)
    {
        if (i == 0)
        {
            return new StringBuffer().append("").append(Localizer.getString(76)).append("").toString();
        }
        else
        {
            return new StringBuffer().append("").append(Localizer.getString(77)).append("").toString();
        }
    }
    
    /**
     * Names for levels 0..10 are strings 52..62, the index plus 52; any other value gives an empty
     * string.
     */
    public static String getLevelName(int i)
    {
        switch (i)
        {
            case 0:
                return new StringBuffer().append("").append(Localizer.getString(52)).append("").toString();
            case 1:
                return new StringBuffer().append("").append(Localizer.getString(53)).append("").toString();
            case 2:
                return new StringBuffer().append("").append(Localizer.getString(54)).append("").toString();
            case 3:
                return new StringBuffer().append("").append(Localizer.getString(55)).append("").toString();
            case 4:
                return new StringBuffer().append("").append(Localizer.getString(56)).append("").toString();
            case 5:
                return new StringBuffer().append("").append(Localizer.getString(57)).append("").toString();
            case 6:
                return new StringBuffer().append("").append(Localizer.getString(58)).append("").toString();
            case 7:
                return new StringBuffer().append("").append(Localizer.getString(59)).append("").toString();
            case 8:
                return new StringBuffer().append("").append(Localizer.getString(60)).append("").toString();
            case 9:
                return new StringBuffer().append("").append(Localizer.getString(61)).append("").toString();
            case 10:
                return new StringBuffer().append("").append(Localizer.getString(62)).append("").toString();
            default:
                return "";
        }
    }
    
    public static String formatNumber(int score)
    {
        String buffer = "";
        // The score is split into groups of thousands. For 1234567 this gives ones=567,
        // thousands=234 and millions=1, which formats as "1,234,567".
        int ones = score % 1000;
        int thousands = (score / 1000) % 1000;
        int millions = (score / 1000000);
        // The lowest group is zero-padded only when a higher group exists, and the thousands group
        // only when millions exist. So 5 gives "5" and 12005 gives "12,005".
        buffer = new StringBuffer().append("").append((thousands + millions > 0) ? Application.padNumber(ones, 3, '0') : new StringBuffer().append("").append(ones).toString()).toString();
        
        if (thousands + millions > 0)
            buffer = new StringBuffer().append("").append((millions > 0) ? Application.padNumber(thousands, 3, '0') : new StringBuffer().append("").append(thousands).toString()).append(",").append(buffer).toString();
        
        if (millions > 0)
            buffer = new StringBuffer().append("").append(millions).append(",").append(buffer).toString();
        
        return buffer;
    }
    
    /**
     * Shortens large scores, each with a trailing space. 2,345,678 gives "2.3M ", and 2,050,000
     * gives "2M " because a thousands group of 50 adds no decimal. 150,000 gives "150K ". 100,000
     * has a thousands group of exactly 100, so it falls through to formatNumber as "100,000".
     */
    public static String formatScore(int score)
    {
        String buffer = "";
        int thousands = (score / 1000) % 1000;
        int millions = (score / 1000000);
        
        if (millions > 0)
            buffer = new StringBuffer().append("").append(millions).append((thousands > 99) ? new StringBuffer().append(".").append(thousands / 100).toString() : "").append("M ").toString();
        else if (thousands > 100)
            buffer = new StringBuffer().append("").append(thousands).append("K ").toString();
        else
            buffer = formatNumber(score);
        
        return buffer;
    }
    
    /**
     * Rebuilds the hiscore page for one category. Line spacing is 1.5 times the font height (12
     * gives 18), and the column widths are measured from sample strings for a two-digit rank, a
     * six-character score and an eleven-letter name. Five rows are read for the rank, "$" score
     * and name columns, and each text is laid out before the page.
     */
    public void buildHighScores(int category)
    {
        String names = "";
        String scores = "";
        
        int space = dialogFont.getHeight() * 3 / 2;
        scoreText.lineSpacing = space;
        namesText.lineSpacing = space;
        numbersText.lineSpacing = space;
        
        scoreColumns.setColumnWidth(0, dialogFont.stringWidth("88"));
        scoreColumns.setColumnWidth(1, dialogFont.stringWidth("888888"));
        scoreColumns.setColumnWidth(2, dialogFont.stringWidth("ABCDEFGHIJK"));
        numbersText.clear();
        namesText.clear();
        scoreText.clear();

        hiscoreText.clear();
        hiscoreText.append(titleFont, new StringBuffer().append("\n").append(getCategoryLabel(category)).append("\n").append(Localizer.getString(78)).append("").toString());
        hiscoreText.layout();

        footerBar.layout();
        
        // The table always shows 5 rows for the chosen category, and each score is prefixed with
        // "$".
        for (int i = 0; i < 5; i++)
        {
            names = new StringBuffer().append(names).append(GameApp.hiscoreTable.getName(category, i)).append("\n").toString();
            scores = new StringBuffer().append(scores).append("$").append(formatScore(GameApp.hiscoreTable.getScore(category, i))).append("\n").toString();
        }
        
        numbersText.append(dialogFont, "1\n2\n3\n4\n5");
        scoreText.append(dialogFont, scores);
        namesText.append(dialogFont, names);
        
        numbersText.layout();
        namesText.layout();
        scoreText.layout();
        highScoresPage.layout();
    }
    
    /**
     * Switches to the title screen: it yields a frame, clears input, releases images before
     * loading the title image, sets fill -1 and flags 4, and marks the scene ready.
     */
    public void showTitle()
    {
        Application.yieldFrame();
        Application.resetInput();
        background = null;
        Application.releaseImages();
        loadBackground("/title.png");
        setFillColor(-1);
        // screenFlags 4 on the title screen means any key moves on, as handled in keyPressed.
        screenFlags = 4;
        ready = true;
    }
    
    /**
     * Frees the menu images only while ready, clearing ready first; loadMenu acts only while not
     * ready, so repeated calls of either one do nothing.
     */
    public void unloadMenu()
    {
        if (ready)
        {
            ready = false;
            Application.collectGarbage();
            
            if (Scene.currentScreen != null)
            {
                Scene.currentScreen.release();
            }
            
            titleImage.clearFrames();
            Application.collectGarbage();
        }
    }
    
    /**
     * Reloads the background if it is missing, then the menu sheets and the bar frames, collecting
     * garbage before and after.
     */
    public void loadMenu()
    {
        if (!ready)
        {
            Application.collectGarbage();
            
            if (background == null)
            {
                loadBackground("/menu_bg.png");
            }
            
            menuImages.load();
            
            if (barImage != null)
            {
                barImage.loadFrames();
            }
            
            Application.collectGarbage();
            ready = true;
        }
    }
    
    /**
     * Releases resources, sets PoolGame phase 1 and resets the match; action 4 calls it before
     * deleting a save.
     */
    public static void resetGame()
    {
        releaseResources();
        PoolGame.setPhase(1);
        GameState.resetMatch();
    }
    
    /**
     * Plays replay index 0..9 in replay mode 4: it sets up a level-0 game, loads the replay, and
     * sets the status text to the slot text cut before the first ':' and without a leading "VS ".
     * For example, "VS ACE : 120" gives "ACE ". Only a successful load switches to state 2 and
     * restarts from the beginning.
     */
    public void playReplay(int index, String slotText)
    {
        mode = 4;
        Playfield.mode = 0;
        
        GameApp.matchScreen.startGame(0);
        
        PoolGame.startLevel(0);
        
        boolean loaded = GameApp.loadReplay(index);
        
        int sep = slotText.indexOf(":");
        
        if (sep == -1)
            sep = slotText.length();
        
        int start = 0;
        
        if (slotText.startsWith("VS"))
            start = 3;
        
        PoolGame.setStatusText(slotText.substring(start, sep));
        
        if (loaded)
        {
            GameApp.setState(2);
            PoolGame.restartFromBeginning();
        }
    }
    
    /**
     * Names the current replay and writes it to saveSlot. Mode 0 uses the level name and turn
     * score, prefixed with string 72 when player 0 is current and at least 4 has elapsed. Trick
     * shots (mode 3) use string 73 and other modes string 74, each followed by
     * PoolGame.optionIndex. Both result dialogs lead to action 20, which resumes play.
     */
    public void saveReplayToSlot()
    {
        // saveSlot was set when the slot was chosen in the save list.
        int slot = saveSlot;
        String replayName;
        
        if (Playfield.mode == 0)
        {
            replayName = new StringBuffer().append(Levels.names[Playfield.level]).append(" : ").append(Playfield.turnScore).toString();
            
            if (Playfield.currentPlayer == 0 && PoolGame.gameState.elapsed >= 4)
            {
                replayName = new StringBuffer().append("").append(Localizer.getString(72)).append(" ").append(replayName).toString();
            }
        }
        else if (Playfield.mode == 3)
        {
            replayName = new StringBuffer().append("").append(Localizer.getString(73)).append(" ").append(PoolGame.optionIndex).toString();
        }
        else
            replayName = new StringBuffer().append("").append(Localizer.getString(74)).append(" ").append(PoolGame.optionIndex).toString();
        
        int code = GameApp.saveReplay(replayName, slot);
        
        if (code == 1)
        {
            showDialog(new StringBuffer().append("").append(Localizer.getString(127)).append("").toString(), 20, -1, true);
        }
        else
        {
            showDialog(new StringBuffer().append("").append(Localizer.getString(128)).append("").append(replayName).append("").append(Localizer.getString(129)).append("").toString(), 20, -1, true);
        }
    }
    
    /**
     * Locks career levels above the progress in playerScores[1]. With progress 2, levels 0..2 show
     * their names, while 3..6 show string 6 and ignore selection.
     */
    public void setLevelMenu()
    {
        for (int i = 0; i < 7; i++)
        {
            if (playerScores[1] < i)
            {
                levelItems[i].locked = true;
                levelItems[i].content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(6)).append("").toString());
            }
            else
            {
                levelItems[i].locked = false;
                levelItems[i].content = new Label(dialogFont, getLevelName(i));
            }
        }
    }
    
    /**
     * Bonus entry i needs progress i + 7. With progress 8, bonus entries 0 and 1 are open and 2
     * and 3 are locked.
     */
    public void setBonusMenu()
    {
        for (int i = 0; i < 4; i++)
        {
            if (playerScores[1] < i + 7)
            {
                bonusItems[i].locked = true;
                bonusItems[i].content = new Label(dialogFont, new StringBuffer().append("").append(Localizer.getString(6)).append("").toString());
            }
            else
            {
                bonusItems[i].locked = false;
                bonusItems[i].content = new Label(dialogFont, getLevelName(i + 7));
            }
        }
    }
    
    /**
     * Builds everything the menus need, in an order that later steps rely on. Fonts come first,
     * then image sheets and arrow icons (the volume row measures the icons), then layout values
     * and game objects. The item arrays are created before setMenuStrings labels them, and the
     * menus are assembled last.
     */
    public void init()
    {
        ImageCache smallFont = new ImageCache("/display-small.is.anim", false, true, true);
        dialogFont = new Font2(smallFont, "display-small");
        ImageCache gameFont = new ImageCache("/gamefont.is.anim", false, true, true);
        // When the game font sheet is missing, titleFont is the same object as dialogFont, so the
        // spacing set just below applies to both.
        if (gameFont.getSheet("gamefont") != null)
        {
            titleFont = new Font2(gameFont, "gamefont");
            titleFont.offsetX = 0;
            titleFont.offsetY = 0;
        }
        else
        {
            titleFont = dialogFont;
        }
        titleFont.spacing = 0;
        dialogFont.spacing = 0;
        // textFont is built from dialogFont with spacing -2, which sets characters closer
        // together.
        textFont = new Font2(dialogFont);
        textFont.spacing = -2;

        barImages = new ImageCache("/menubars.is.anim", false, true, false);

        barImage = barImages.getSheet("bar");

        menuImages = new ImageCache("/menu.is.anim", false, true, false);
        titleImage = menuImages.getSheet("menu-title");
        frameImages = menuImages.getSheet("button");
        iconImages = menuImages.getSheet("button-icon");
        stickImage = menuImages.getSheet("stick");
        leftArrow = menuImages.getSheet("left-tri");
        rightArrow = menuImages.getSheet("right-tri");
        leftArrowIcon = new IconItem(leftArrow, 0);
        rightArrowIcon = new IconItem(rightArrow, 0);

        // The two logo images are loaded one after another, with a frame yielded before each.
        Application.yieldFrame();
        loadBackground("/plr1logo.png");
        Application.yieldFrame();
        loadBackground("/slglogo.png");
        
        // The content area starts 2 below the title art and reaches 4 into the bottom frame strip.
        // On a 320-high screen with a 60-high title and a 40-high strip, y is 62 and height is 320
        // - 62 - 40 + 4 = 222.
        padding = frameImages.getFrameHeight(0);
        mainMenu.bounds.y =(short)(titleImage.getFrameHeight(0) + 2);
        mainMenu.bounds.height =(short)(BaseCanvas.screenHeight - mainMenu.bounds.y - padding + 4);
        titleMargin = mainMenu.bounds.y;
        contentHeight = mainMenu.bounds.height;

        scoringPage.bounds.y = rulesPage.bounds.y = helpPage.bounds.y = aboutPage.bounds.y = settingsMenu.bounds.y = 
            infoMenu.bounds.y = titleMargin;
        
        scoringPage.bounds.height = rulesPage.bounds.height = helpPage.bounds.height = aboutPage.bounds.height = settingsMenu.bounds.height = infoMenu.bounds.height = contentHeight;

        gameTypeMenu.bounds.y =  newGameMenu.bounds.y = savedGameMenu.bounds.y = titleMargin;
        
        gameTypeMenu.bounds.height =  newGameMenu.bounds.height = savedGameMenu.bounds.height = contentHeight;

        recordsMenu.bounds.y =  savedReplaysMenu.bounds.y = replayMenu.bounds.y = titleMargin;
        
        recordsMenu.bounds.height =  savedReplaysMenu.bounds.height = replayMenu.bounds.height = contentHeight;
        aboutScroller.bounds.y = titleMargin;
        aboutScroller.bounds.height = contentHeight;

        highScoresPage.bounds.y = highScoresMenu.bounds.y = titleMargin;
        highScoresPage.bounds.height = highScoresMenu.bounds.height = contentHeight;
        langMenu.bounds.y = (short) ((titleImage.getFrameHeight(0) >> 1) + 2);
        langMenu.bounds.height = contentHeight;
        langSelectMenu.bounds.y = titleMargin;
        langSelectMenu.bounds.height = contentHeight;
        survivalMenu.bounds.y = titleMargin;
        survivalMenu.bounds.height = contentHeight;
        levelSelectMenu.bounds.y = titleMargin;
        levelSelectMenu.bounds.height = contentHeight;
        bonusMenu.bounds.y = titleMargin;
        bonusMenu.bounds.height = contentHeight;
        creditsScroller.bounds.y = titleMargin;
        creditsScroller.bounds.height = contentHeight;
        // Centres the bar inside the bottom strip: for a 320-high screen, a 40-high strip and a
        // 30-high bar, the offset is 320 - 40 + (40 - 30) / 2 = 285.
        barOffset =(short)(BaseCanvas.screenHeight - frameImages.getFrameHeight(0) +(frameImages.getFrameHeight(0) -
                barImage.getFrameHeight(0))/ 2);
        
        gameState = new GameState();
        levels = new Levels();
        
        // If the CampaignScreen constructor fails, the exception is printed and campaignScreen
        // stays null.
        try
        {
            campaignScreen = new CampaignScreen();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
            
        for (int i = 0; i < 5; i++)
        {
            savedReplaySlots[i] = new ClipView(true);
            replaySlots[i] = new ClipView(true);
        }
        
        // Both language arrays are sized from Localizer.languageCount, so the language list has to
        // be known before init runs.
        langSelectItems = new ClipView[Localizer.languageCount];
        for (int i = 0; i < Localizer.languageCount; i++)
        {
            langSelectItems[i] = new ClipView(true);
        }
        
        langItems = new ClipView[Localizer.languageCount];
        for (int i = 0; i < Localizer.languageCount; i++)
        {
            langItems[i] = new ClipView(true);
        }
        
        for (int i = 0; i < 2; i++)
        {
            highScoreCategoryItems[i] = new ClipView(true);
        }
        
        for (int i = 0; i < 7; i++)
        {
            levelItems[i] = new ClipView(true);
        }
        
        for (int i = 0; i < 4; i++)
        {
            bonusItems[i] = new ClipView(true);
        }
        
        // The placeholder text is replaced by buildHighScores before the page is shown.
        hiscoreText.align = 3;
        hiscoreText.lineSpacing = titleFont.getHeight();
        hiscoreText.append(titleFont, "HISCORES\nDUMMY");
        hiscoreText.layout();
        
        // The title area is four title-font lines tall, and the columns take the rest of the
        // height down to the bottom strip.
        highScoresPage.add(hiscoreText, titleFont.getHeight() * 4);
        highScoresPage.add(scoreColumns, BaseCanvas.screenHeight - padding + 4 - titleFont.getHeight() * 4);
        
        namesText.align = scoreText.align = hiscoreText.align = numbersText.align = 3;
        
        levelKey = 0;
        
        // The starting column widths are half, a quarter and a quarter of the screen;
        // buildHighScores resets them from its sample strings.
        scoreColumns.add(numbersText, BaseCanvas.screenWidth / 2);
        scoreColumns.add(scoreText, BaseCanvas.screenWidth / 4);
        scoreColumns.add(namesText, BaseCanvas.screenWidth / 4);

        setMenuStrings();
        mainMenu.add(playItem);
        mainMenu.add(recordsItem);
        mainMenu.add(settingsItem);
        mainMenu.add(infoItem);
        // The about item sits directly in the main menu and not in the info menu; more games is
        // added only when enabled.
        mainMenu.add(infoAboutItem);
        
        if (BaseCanvas.moreGamesEnabled)
        {
            mainMenu.add(moreGamesItem);
        }
        
        mainMenu.add(quitItem);

        newGameMenu.add(gameModeHeaderItem);
        newGameMenu.add(quickMatchItem);
        newGameMenu.add(careerItem);
        newGameMenu.add(proTourItem);
        newGameMenu.add(survivalItem);
        newGameMenu.add(multiplayerItem);

        savedGameMenu.add(savedGameHeaderItem);
        savedGameMenu.add(savedGameContinueItem);
        savedGameMenu.add(savedGameNewItem);
        gameTypeMenu.add(gameTypeHeaderItem);
        // The items appear as US eight-ball, nine ball, UK eight-ball, straight pool, killer,
        // which is not the order of the optionIndex values 1, 2, 0, 3, 4 they set.
        gameTypeMenu.add(usEightBallItem);
        gameTypeMenu.add(nineBallItem);
        gameTypeMenu.add(ukEightBallItem);
        gameTypeMenu.add(straightPoolItem);
        gameTypeMenu.add(killerItem);
        survivalMenu.add(survivalHeaderItem);
        survivalMenu.add(timeChallengeItem);
        survivalMenu.add(trickShotsItem);
        levelSelectMenu.add(levelHeaderItem);

        for (int i = 0; i < 7; i++)
        {
            levelSelectMenu.add(levelItems[i]);
        }

        bonusMenu.add(bonusHeaderItem);
        for (int i = 0; i < 4; i++)
        {
            bonusMenu.add(bonusItems[i]);
        }
        recordsMenu.add(recordsHeaderItem);
        recordsMenu.add(highScoresItem);
        recordsMenu.add(replaysItem);
        recordsMenu.add(savedReplaysItem);
        
        savedReplaysMenu.add(savedReplaysHeaderItem);
        replayMenu.add(replaysHeaderItem);
        
        for (int i = 0; i < 5; i++)
        {
            savedReplaysMenu.add(savedReplaySlots[i]);
            replayMenu.add(replaySlots[i]);
        }
        highScoresMenu.add(highScoresHeaderItem);
        
        for (int i = 0; i < 2; i++)
        {
            highScoresMenu.add(highScoreCategoryItems[i]);
        }
        settingsMenu.add(settingsHeaderItem);
        settingsMenu.add(soundToggleItem);
        settingsMenu.add(volumeItem);
        
        langMenu.add(langHeaderItem);
        for (int i = 0; i < Localizer.languageCount; i++)
        {
            langMenu.add(langItems[i]);
        }
        
        // The language select entry comes after the sound toggle and volume rows in the settings
        // menu.
        settingsMenu.add(langSelectItem);
        
        langSelectMenu.add(langSelectHeaderItem);
        for (int i = 0; i < Localizer.languageCount; i++)
        {
            langSelectMenu.add(langSelectItems[i]);
        }
        
        infoMenu.add(infoHeaderItem);
        infoMenu.add(infoHelpItem);
        infoMenu.add(infoRulesItem);
        infoMenu.add(infoScoringItem);
        infoMenu.add(infoCreditsItem);
    }
}
