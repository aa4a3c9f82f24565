/*
 * Walks the pool game's shell through one emulator harness with keys, checking menus, info pages,
 * the more-games request, settings, saved matches, pause and resume, record round trips and
 * quitting. go presses a key and waits until the caller's condition holds and the screen accepts
 * keys again, then confirms it still holds two frames later. choose steps the on-screen menu down
 * to an item with go and fires it, and settings reads Settings' private statics by reflection.
 * Later tests depend on state left by earlier ones: test c leaves volume 30 and language 1, and
 * test g reads both back after a fresh boot.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pool MIDlet's settings, info pages, more-games link, saved games, pause and resume and quit,
 * each walked with the keys from the main menu through Application's loop. One boot is shared, so
 * the jobs run in name order and each ends on the main menu; the last one quits and boots again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PoolShellTest {
    /**
     * Given to the MIDlet as the URL-MoreGames property at boot; test b passes when the harness's
     * last recorded request equals this string.
     */
    static final String MORE_GAMES = "http://127.0.0.1:9/more";
    /**
     * Shared by tests a to f; test g quits this instance and boots a second harness of its own.
     */
    static EmulatorHarness h;

    @BeforeClass
    public static void bootToTheMainMenu() throws Exception {
        HashMap<String, String> properties = new HashMap<String, String>();
        // The property map is handed to the harness, so the game reads this value as an
        // application property rather than from code.
        properties.put("URL-MoreGames", MORE_GAMES);
        h = new EmulatorHarness("com.dorbeno.j2me.game.GameApp", properties);
        // Waits for the initialized flag as well as the language menu, so the first key press
        // lands on a ready application.
        assertTrue(EmulatorHarness.waitFor(() -> Scene.currentScreen == Settings.langMenu && GameApp.instance.initialized, 30000));
        h.press(EmulatorHarness.FIRE, 120);                                                   // English
        assertTrue(EmulatorHarness.waitFor(() -> Scene.currentScreen == Scene.modalDialog, 10000));  // "sound on?"
        // Answers yes, so sound starts enabled; test c relies on this, since its first toggle
        // expects Settings.soundEnabled to become false.
        h.press(EmulatorHarness.SOFT_LEFT, 120);                                              // yes
        assertTrue(EmulatorHarness.waitFor(() -> GameApp.gameState == 0, 10000));              // title
        go(EmulatorHarness.FIRE, () -> Scene.currentScreen == Settings.mainMenu);            // any key
    }

    /**
     * Presses key and waits until done holds and the screen takes keys again (no slide or fade
     * running), still so after two more frames: the game thread has finished what the key began.
     */
    static void go(int key, Callable<Boolean> done) throws Exception {
        h.press(key, 120);
        // In the menus (game state 1) a screen has settled when Scene.state is 1; in a match
        // (state 2) when no transition runs; any other game state needs only done.
        Callable<Boolean> settled = () -> done.call() && (GameApp.gameState == 1 ? Scene.state == 1
                : GameApp.gameState != 2 || PoolGame.transitionMode == 0);
        assertTrue("key " + key, EmulatorHarness.waitFor(settled, 15000));
        // Snapshotting the frame counter and requiring at least two further frames means a
        // condition that holds only briefly during the key's handling does not pass.
        int frame = BaseCanvas.frameCount;
        assertTrue("key " + key, EmulatorHarness.waitFor(() -> BaseCanvas.frameCount > frame + 1 && settled.call(), 15000));
    }

    /** Moves the selection of the menu on screen to item, then runs it; done is where it leads. */
    static void choose(Object item, Callable<Boolean> done) throws Exception {
        Menu menu = (Menu) Scene.currentScreen;
        // Each step waits for the selection to move, so a DOWN that does not move it fails in go;
        // the bound fails after as many presses as the menu has items.
        for (int i = 0; menu.getSelected() != item; i++) {
            assertTrue("not in the menu", i < menu.items.size());
            ClipView was = menu.getSelected();
            go(EmulatorHarness.DOWN, () -> menu.getSelected() != was);
        }
        go(EmulatorHarness.FIRE, done);
    }

    /** A private static of Settings (its menus, pages and items). */
    static Object settings(String name) throws Exception {
        // setAccessible lets the private field be read, and the null receiver works because the
        // field is static.
        Field f = Settings.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** How many pixels of the screen have colour rgb. */
    static int pixels(int rgb) {
        java.awt.image.BufferedImage s = h.screen();
        int n = 0;
        for (int y = 0; y < s.getHeight(); y++) {
            for (int x = 0; x < s.getWidth(); x++) {
                // Alpha is masked off and the 24-bit colour must match exactly, so blended edge
                // pixels are not counted.
                if ((s.getRGB(x, y) & 0xffffff) == rgb) n++;
            }
        }
        return n;
    }

    @Test
    public void a_infoPagesAndCreditsThatCloseThemselves() throws Exception {
        choose(settings("infoItem"), () -> Scene.currentScreen == Settings.infoMenu);
        String[] pages = {"helpPage", "rulesPage", "scoringPage"};
        String[] titles = {Localizer.getString(92), Localizer.getString(100), Localizer.getString(109)};
        for (int i = 0; i < pages.length; i++) {
            Board page = (Board) settings(pages[i]);
            // Assumes the info menu lists the three pages as items 1 to 3 in the order of pages;
            // its first item is not one of them.
            choose(Settings.infoMenu.items.elementAt(i + 1), () -> Scene.currentScreen == page);
            assertTrue(PoolSteps.text(page.text).startsWith(titles[i]));
            assertTrue(page.text.contentBounds.height > 0);
            go(EmulatorHarness.SOFT_RIGHT, () -> Scene.currentScreen == Settings.infoMenu);
        }
        choose(settings("infoCreditsItem"), () -> Scene.currentScreen == Settings.creditsScroller);
        assertTrue(PoolSteps.text(Settings.creditsScroller).contains(Localizer.getString(90)));
        // no key: they scroll up (here skipped to their last line, a full run takes half a minute) and close
        assertTrue(EmulatorHarness.waitFor(() -> Settings.creditsScroller.scrollOffset < -20, 10000));
        // The content height is shifted into 16.16 fixed point and negated, moving the scroller
        // straight to its end so it closes itself.
        Settings.creditsScroller.scroll(-Settings.creditsScroller.contentBounds.height << 16);
        assertTrue(EmulatorHarness.waitFor(() -> Scene.currentScreen == Settings.infoMenu && Scene.state == 1, 10000));
        go(EmulatorHarness.SOFT_RIGHT, () -> Scene.currentScreen == Settings.mainMenu);

        Board about = (Board) settings("aboutPage");
        choose(settings("infoAboutItem"), () -> Scene.currentScreen == about);
        assertTrue(PoolSteps.text(about.text), PoolSteps.text(about.text).contains("V1.0.0"));                   // MIDlet-Version
        h.saveScreen(new File("target/pool-about.png"));
        go(EmulatorHarness.SOFT_RIGHT, () -> Scene.currentScreen == Settings.mainMenu);
    }

    @Test
    public void b_moreGamesOpensTheJadUrl() throws Exception {
        ClipView more = (ClipView) settings("moreGamesItem");
        assertTrue(Settings.mainMenu.items.contains(more));
        // Label index 0 matches the current language 0; after test c switches to language 1 the
        // same item shows label 1.
        assertEquals(BaseCanvas.moreGamesLabels[0], PoolSteps.label(more));
        choose(more, () -> MORE_GAMES.equals(EmulatorHarness.lastRequest));
        assertSame(Settings.mainMenu, Scene.currentScreen);      // the platform opened it without leaving
    }

    @Test
    public void c_settingsSoundVolumeAndLanguage() throws Exception {
        Menu menu = (Menu) settings("settingsMenu");
        choose(settings("settingsItem"), () -> Scene.currentScreen == menu);
        IconItem icon = (IconItem) settings("soundIcon");
        // A FIRE on the toggle turns sound off and the icon shows frame 1; the selection stays on
        // the toggle, so the next FIRE turns it back on with frame 0.
        choose(settings("soundToggleItem"), () -> !Settings.soundEnabled);
        assertFalse(SoundManager.enabled);
        assertEquals(1, icon.frame);
        go(EmulatorHarness.FIRE, () -> Settings.soundEnabled);
        assertTrue(SoundManager.enabled);
        assertEquals(0, ((IconItem) settings("soundIcon")).frame);

        ClipView volume = (ClipView) settings("volumeItem");
        go(EmulatorHarness.DOWN, () -> menu.getSelected() == volume);
        assertEquals(100, SoundManager.volume);
        // The condition is always true, so go only waits for the screen to settle; the assertion
        // after it checks that RIGHT at 100 changed nothing.
        go(EmulatorHarness.RIGHT, () -> true);
        assertEquals(100, SoundManager.volume);                   // the top
        // Each LEFT lowers the volume by 10, from 100 through 90 down to 0, and one more LEFT at 0
        // leaves it there.
        for (int v = 90; v >= 0; v -= 10) {
            final int expected = v;
            go(EmulatorHarness.LEFT, () -> SoundManager.volume == expected);
        }
        go(EmulatorHarness.LEFT, () -> true);
        assertEquals(0, SoundManager.volume);                     // the bottom
        // Three RIGHT presses leave the volume at 30, the value test g expects to read back after
        // the restart.
        for (int v = 10; v <= 30; v += 10) {
            final int expected = v;
            go(EmulatorHarness.RIGHT, () -> SoundManager.volume == expected);
        }

        Menu languages = (Menu) settings("langSelectMenu");
        choose(settings("langSelectItem"), () -> Scene.currentScreen == languages);
        ClipView[] items = (ClipView[]) settings("langSelectItems");
        // Leaves the language at index 1, which test g also expects after the restart; the main
        // menu labels then come from that language.
        choose(items[1], () -> Scene.currentScreen == menu);       // Español
        assertEquals(1, Localizer.languageIndex);
        go(EmulatorHarness.SOFT_RIGHT, () -> Scene.currentScreen == Settings.mainMenu);
        assertEquals(BaseCanvas.moreGamesLabels[1], PoolSteps.label((ClipView) settings("moreGamesItem")));
        assertEquals(Localizer.getString(26), PoolSteps.label(Settings.playItem));
    }

    /** Starts a quick match from the main menu: the rule set and the opponent are the first ones. */
    static void startQuickMatch() throws Exception {
        // Must be called with the new-game menu on screen, since choose casts the current screen
        // to a Menu; each FIRE after it takes whatever is selected first.
        choose(Settings.quickMatchItem, () -> Scene.currentScreen == Settings.gameTypeMenu);
        go(EmulatorHarness.FIRE, () -> Scene.currentScreen == Settings.levels);
        go(EmulatorHarness.FIRE, () -> GameApp.gameState == 2 && PoolGame.isPlaying());
    }

    /** From a match under way: the match's menu, its last item (quit), back on the main menu. */
    static void leaveMatch() throws Exception {
        go(EmulatorHarness.FIRE, () -> PoolGame.gameState.state != 0);                  // past the heading
        go(EmulatorHarness.SOFT_RIGHT, () -> PoolGame.menuOpen);
        // The same key can open the options screen instead; this confirms the match's own menu is
        // the one shown.
        assertSame(PoolGame.menuScreen, PoolGame.menu);
        // Unbounded loop: if the selection stops moving, go's timeout ends the test.
        while (PoolGame.menu.getSelected() != PoolGame.exitOption) {
            ClipView was = PoolGame.menu.getSelected();
            go(EmulatorHarness.DOWN, () -> PoolGame.menu.getSelected() != was);
        }
        go(EmulatorHarness.FIRE, () -> GameApp.gameState == 1 && Scene.currentScreen == Settings.mainMenu);
    }

    @Test
    public void d_leavingAMatchSavesItToContinueOrStartAfresh() throws Exception {
        choose(Settings.playItem, () -> Scene.currentScreen == Settings.newGameMenu);     // play
        startQuickMatch();
        // A score of 1 marks the saved match so that continuing it can be told apart from a new
        // one.
        PoolGame.scores[0] = 1;                                    // a frame won
        int opponent = Playfield.level;
        leaveMatch();
        assertTrue(GameApp.hasSavedGame(2));

        // Cleared after saving, so reading 1 after continue proves the score came from the saved
        // game.
        PoolGame.scores[0] = 0;
        choose(Settings.playItem, () -> Scene.currentScreen == Settings.newGameMenu);
        choose(Settings.quickMatchItem, () -> Scene.currentScreen == Settings.savedGameMenu);     // "saved game found"
        assertEquals(Localizer.getString(34), PoolSteps.label(Settings.savedGameHeaderItem));
        choose(Settings.savedGameContinueItem, () -> GameApp.gameState == 2);              // continue
        assertEquals(1, PoolGame.scores[0]);
        assertEquals(opponent, Playfield.level);
        assertTrue(PoolGame.isPlaying());
        leaveMatch();

        choose(Settings.playItem, () -> Scene.currentScreen == Settings.newGameMenu);
        choose(Settings.quickMatchItem, () -> Scene.currentScreen == Settings.savedGameMenu);
        choose(Settings.savedGameNewItem, () -> Scene.currentScreen == Scene.modalDialog);  // new game: asks first
        assertEquals(Localizer.getString(124), PoolSteps.text(Scene.modalDialog));
        // SOFT_LEFT confirms the new game, which discards the saved slot before the rule set menu
        // appears.
        go(EmulatorHarness.SOFT_LEFT, () -> Scene.currentScreen == Settings.gameTypeMenu);
        assertFalse(GameApp.hasSavedGame(2));
        go(EmulatorHarness.FIRE, () -> Scene.currentScreen == Settings.levels);
        go(EmulatorHarness.FIRE, () -> GameApp.gameState == 2 && PoolGame.isPlaying());
        // A fresh match starts from 0, unlike the continued one.
        assertEquals(0, PoolGame.scores[0]);
        leaveMatch();
    }

    @Test
    public void e_pauseAndResumeShowTheOverlayUntilFive() throws Exception {
        // the menu's music (back on after the match of the job before)
        assertTrue(EmulatorHarness.waitFor(() -> SoundManager.player != null && SoundManager.loadedIndex == 0, 5000));
        h.hide();
        assertTrue(Application.paused);
        assertTrue(SoundManager.player == null);
        h.show();
        assertFalse(Application.paused);
        // The paused overlay is detected by counting its background colour, which must cover more
        // than 2000 pixels.
        assertTrue(EmulatorHarness.waitFor(() -> pixels(BaseCanvas.GAME_EXIT_BG_COFFEE) > 2000, 5000));   // the box
        h.saveScreen(new File("target/pool-paused.png"));
        // FIRE is pressed with plain press, since it must leave the overlay open; two frames later
        // the dialog is still shown.
        h.press(EmulatorHarness.FIRE, 120);
        int frame = BaseCanvas.frameCount;
        assertTrue(EmulatorHarness.waitFor(() -> BaseCanvas.frameCount > frame + 2, 5000));
        assertTrue(BaseCanvas.exitDialogOpen);                     // only 5 closes it
        // The char '5' is passed as a key code; only this key closes the overlay, after which the
        // menu music is loaded again.
        go('5', () -> !BaseCanvas.exitDialogOpen);
        assertTrue(EmulatorHarness.waitFor(() -> SoundManager.player != null && SoundManager.loadedIndex == 0, 5000));
        // DOWN then UP proves the main menu takes keys again and leaves the selection on play for
        // the next test.
        go(EmulatorHarness.DOWN, () -> Settings.mainMenu.getSelected() == Settings.recordsItem);
        go(EmulatorHarness.UP, () -> Settings.mainMenu.getSelected() == Settings.playItem);
    }

    @Test
    public void f_optionsAndSavedGameRecordsReadBackWhatWasWritten() throws Exception {
        int[] scores = Settings.playerScores.clone();
        int volume = SoundManager.volume;
        Settings.playerScores[0] = 5;
        Settings.playerScores[1] = 7;
        Settings.optionFlag = false;
        SoundManager.setVolume(0, 40);
        Settings.musicEnabled = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Values are changed after writing and before reading, so each assertion shows
        // readRecordStore restored what writeRecordStore wrote.
        GameApp.mainScreen.writeRecordStore(new DataOutputStream(bytes));
        Settings.playerScores[0] = Settings.playerScores[1] = 0;
        Settings.optionFlag = Settings.musicEnabled = true;
        SoundManager.setVolume(0, 100);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        GameApp.mainScreen.readRecordStore(in);
        // Zero bytes left means the read consumed exactly what the write produced, no more and no
        // less.
        assertEquals(0, in.available());
        assertEquals(5, Settings.playerScores[0]);
        assertEquals(7, Settings.playerScores[1]);
        assertFalse(Settings.optionFlag);
        assertEquals(40, SoundManager.volume);
        assertFalse(Settings.musicEnabled);
        // Restores the scores, flags and the volume from test c, so the restart in test g still
        // finds 30.
        System.arraycopy(scores, 0, Settings.playerScores, 0, 2);
        Settings.optionFlag = Settings.musicEnabled = true;
        SoundManager.setVolume(0, volume);

        // the quick-match slot: the mode, then the match; a career slot: the mode, then the career
        PoolGame.gameState.finished = false;
        PoolGame.scores[1] = 2;
        // Mode 0 is a quick match, so the slot holds the mode then the match; mode 3 is set before
        // loading to prove the mode is read back.
        Settings.mode = 0;
        bytes = new ByteArrayOutputStream();
        GameApp.saveState(new DataOutputStream(bytes));
        PoolGame.scores[1] = 0;
        Settings.mode = 3;
        in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        GameApp.loadState(in);
        assertEquals(0, in.available());
        assertEquals(0, Settings.mode);
        assertEquals(2, PoolGame.scores[1]);

        // The career slot is written in mode 1; resetCareer clears level and money before loading,
        // so 3 and 1200 must come from the bytes.
        GameState.level = 3;
        GameState.money = 1200;
        VenueScreen.active = false;
        CampaignScreen.inProgress = false;
        Settings.mode = 1;
        bytes = new ByteArrayOutputStream();
        GameApp.saveState(new DataOutputStream(bytes));
        GameState.resetCareer();
        in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        GameApp.loadState(in);
        assertEquals(0, in.available());
        assertEquals(1, Settings.mode);
        assertEquals(3, GameState.level);
        assertEquals(1200, GameState.money);
        // Resets the career and marks the match finished with mode 0, so nothing from this test
        // remains.
        GameState.resetCareer();
        PoolGame.gameState.finished = true;
        Settings.mode = 0;
    }

    @Test
    public void g_quitAsksThenExitsAndARestartReadsTheOptionsBack() throws Exception {
        ClipView quit = (ClipView) settings("quitItem");
        choose(quit, () -> Scene.currentScreen == Scene.modalDialog);
        assertEquals(Localizer.getString(125), PoolSteps.text(Scene.modalDialog));
        // SOFT_RIGHT answers no: the dialog closes to the main menu and the application keeps
        // running.
        go(EmulatorHarness.SOFT_RIGHT, () -> Scene.currentScreen == Settings.mainMenu);      // no
        assertTrue(Application.running);
        choose(quit, () -> Scene.currentScreen == Scene.modalDialog);
        // Plain press rather than go, since after yes the application stops and no screen settles.
        h.press(EmulatorHarness.SOFT_LEFT, 120);                                              // yes
        assertTrue(EmulatorHarness.waitFor(() -> !Application.running, 10000));

        // The running MIDlet's class differs from the test's GameApp class, so the new instance's
        // statics are read by class and field name through again.get.
        EmulatorHarness again = new EmulatorHarness("com.dorbeno.j2me.game.GameApp", new HashMap<String, String>(), true);
        assertTrue(EmulatorHarness.waitFor(() -> again.current() != null
                && org.microemu.MIDletBridge.getCurrentMIDlet().getClass() != GameApp.class
                && again.get("billiards.Scene", "currentScreen") == again.get("billiards.Settings", "langMenu"), 30000));
        // Volume 30 and language 1 are the values test c set, read back by the fresh boot.
        assertEquals(30, again.get("billiards.SoundManager", "volume"));
        assertEquals(1, again.get("billiards.Localizer", "languageIndex"));
        again.stop();
    }
}
