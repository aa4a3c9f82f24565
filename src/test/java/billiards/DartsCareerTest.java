/*
 * Drives the darts MIDlet headless through EmulatorHarness, sending key presses and polling the
 * game's static fields to tell when each screen has settled. Before the emulator starts, a score
 * server runs as a child process, and the address it prints is passed to the MIDlet as an
 * application property. All tests share one emulator and one career. NAME_ASCENDING ordering makes
 * each test begin where the previous one stopped, so the career created in a_ is the one the later
 * tests play. The key, until, career, hub and open helpers pace the input and wrap every wait in
 * an assertion.
 */
package billiards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Main;

/**
 * Boots the darts MIDlet headless once, with the stand-in score server of stubs/ running, and walks
 * the career jobs in order through Main's own loop: new game, tutorial, hub options, stats, shop
 * (wallpapers, online top 10 and its failure), reward banner and tournaments, pub, bonus offer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DartsCareerTest {
    /**
     * Child process for the score server; f_ destroys it partway through to make the top 10
     * request fail.
     */
    static Process server;
    /**
     * One harness for the whole class, created in boot and shared by every test.
     */
    static EmulatorHarness h;

    @BeforeClass
    public static void boot() throws Exception {
        // Launches stubs/ScoreServer.java with the java launcher of the running JVM, passing "0"
        // as its only argument; stderr is merged into stdout, so the first line read may come from
        // either stream.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/ScoreServer.java", "0").redirectErrorStream(true).start();
        // Blocks until the server prints a line; if the process ends first, readLine returns null
        // and the substring call below throws.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Map<String, String> props = new HashMap<String, String>();
        props.put("GameLinkEnabled", "true");
        props.put("URL-Scores", "true");
        props.put("Score-Server-URL", line.substring(line.indexOf("http://")));
        // Wallpaper downloads are built on this base, which e_ checks as the prefix of the
        // requested URL.
        props.put("URL-Downloads", "http://wallpapers.test/");
        h = new EmulatorHarness("unnamed.Main", props);
        // The first wait gets 30 s because it covers emulator start-up and loading; every later
        // wait uses the 12 s default.
        until(() -> FlowController.currentState == 1, 30000);
        key(EmulatorHarness.FIRE);                                  // English
        until(() -> FlowController.currentState == 2);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);                                  // volume low
        // Flow state 4 is the main menu wheel, which career() expects to start from.
        until(() -> FlowController.currentState == 4);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * The 300 ms pause lets the previous press take effect before the next one, and each key is
     * held for 100 ms.
     */
    static void key(int code) throws Exception {
        Thread.sleep(300);
        h.press(code, 100);
    }

    static void until(Callable<Boolean> condition) throws Exception {
        until(condition, 12000);
    }

    /**
     * The failure message lists the action, flow state and every hub field the tests poll, so a
     * timed-out wait shows which screen the game was left on.
     */
    static void until(Callable<Boolean> condition, long millis) throws Exception {
        assertTrue("action " + Main.currentAction + " flow " + FlowController.currentState + " hub " + GameMenuScreen.screenState
                + "/" + GameMenuScreen.subState + " item " + GameMenuScreen.selectedItem + " options " + GameMenuScreen.optionsOpen
                + " bonus " + GameMenuScreen.bonusActive + " reward " + GameMenuScreen.rewardActive,
                EmulatorHarness.waitFor(condition, millis));
    }

    /** On the main menu wheel (entry 0, career, is picked at first), opens the career screen. */
    static void career() throws Exception {
        until(() -> FlowController.currentState == 4);
        // Presses DOWN until wheel entry 0 is selected, waiting for each press to change the
        // selection first; after 8 tries FIRE is pressed anyway, and the state-5 wait then fails.
        for (int k = 0; k < 8 && ReelWheel.selected != 0; k++) {
            // A final copy is needed so the lambda can capture the value from before the press.
            final int was = ReelWheel.selected;
            key(EmulatorHarness.DOWN);
            until(() -> ReelWheel.selected != was);
        }
        key(EmulatorHarness.FIRE);
        until(() -> FlowController.currentState == 5);
    }

    /** Waits for the idle hub; a bonus offer that came up meanwhile is declined. */
    static void hub() throws Exception {
        // The hub counts as idle only when action 2 is ready, no location screen is open
        // (screenState -1) and no reward banner is showing.
        until(() -> Main.currentAction == 2 && Main.actionReady && GameMenuScreen.screenState == -1 && !GameMenuScreen.rewardActive);
        // Waits half a second so a bonus offer that is due can come up before bonusActive is
        // checked.
        Thread.sleep(500);
        if (GameMenuScreen.bonusActive) {
            // FIRE steps through the offer's text until its choice (firstBonusIndex) is shown,
            // with at most 4 presses.
            for (int k = 0; k < 4 && GameMenuScreen.currentBonus != GameMenuScreen.firstBonusIndex; k++) {
                key(EmulatorHarness.FIRE);
            }
            // DOWN then FIRE picks the second answer, declining the offer. This leads to
            // thirdBonusIndex, while accepting in i_ leads to secondBonusIndex.
            key(EmulatorHarness.DOWN);
            key(EmulatorHarness.FIRE);
            until(() -> GameMenuScreen.currentBonus == GameMenuScreen.thirdBonusIndex);
            key(EmulatorHarness.FIRE);
            until(() -> !GameMenuScreen.bonusActive);
        }
    }

    /** Moves the hub cursor to a location and opens its screen. */
    static void open(int item) throws Exception {
        hub();
        // Each RIGHT moves the hub cursor one location, with at most 8 tries. The screen that
        // opens is expected to have the same index as the hub item.
        for (int k = 0; k < 8 && GameMenuScreen.selectedItem != item; k++) {
            key(EmulatorHarness.RIGHT);
        }
        key(EmulatorHarness.FIRE);
        until(() -> GameMenuScreen.screenState == item);
    }

    @Test
    public void a_newGamePicksACharacterAndANameAndRefusesABlankOne() throws Exception {
        career();
        assertEquals(1, FlowController.itemCount);                 // no saved career: no "continue"
        key(EmulatorHarness.FIRE);
        // State 18 is the character choice. The two RIGHT presses move it to index 2, which is
        // asserted as selectedLevel once name entry opens.
        until(() -> FlowController.currentState == 18);
        key(EmulatorHarness.RIGHT);
        key(EmulatorHarness.RIGHT);
        key(EmulatorHarness.FIRE);
        until(() -> FlowController.currentState == 19);
        assertEquals(2, GameMenuScreen.selectedLevel);
        // Name entry (state 19) starts with all eight slots at 0, so FIRE here must leave the flow
        // state unchanged.
        key(EmulatorHarness.FIRE);                                  // a blank name is refused
        Thread.sleep(500);
        assertEquals(19, FlowController.currentState);
        // Letters are coded from 1 (1 is A, 2 is B) and 0 is blank. DOWN steps the letter under
        // the cursor up by one, and RIGHT moves to the next slot.
        key(EmulatorHarness.DOWN);                                  // A
        key(EmulatorHarness.RIGHT);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.DOWN);                                  // B
        // leftSoftKey 1 means the confirm key is offered now that the name has a letter.
        until(() -> FlowController.nameChars[1] == 2 && GameCanvas.leftSoftKey == 1);
        assertArrayEquals(new int[] {1, 2, 0, 0, 0, 0, 0, 0}, FlowController.nameChars);
        key(EmulatorHarness.FIRE);
        // Confirming opens the new career's hub with the tutorial running from panel 0.
        until(() -> Main.currentAction == 2 && Main.actionReady && GameMenuScreen.screenState == -1);
        assertEquals("AB", FlowController.playerName);
        assertTrue(GameMenuScreen.tutorialActive && GameMenuScreen.panelShown[0]);
    }

    @Test
    public void b_tutorialPanelsStepAndTheSkipDialogEndsThem() throws Exception {
        // Two FIRE presses step through the first panel's text until lineIndex has moved past 0.
        key(EmulatorHarness.FIRE);
        key(EmulatorHarness.FIRE);
        until(() -> GameMenuScreen.lineIndex >= 1);
        key(EmulatorHarness.SOFT_RIGHT);
        // The skip dialog opens with ReelWheel.selected 1, the No answer, so a plain FIRE keeps
        // the tutorial going.
        until(() -> GameMenuScreen.inDialogChoice && ReelWheel.selected == 1);
        key(EmulatorHarness.FIRE);                                  // No: the tutorial goes on
        until(() -> !GameMenuScreen.inDialogChoice);
        assertTrue(GameMenuScreen.tutorialActive);
        key(EmulatorHarness.SOFT_RIGHT);
        // UP moves the choice to Yes, and skipping clears every panelShown flag.
        key(EmulatorHarness.UP);
        key(EmulatorHarness.FIRE);                                  // Yes
        until(() -> !GameMenuScreen.tutorialActive);
        assertArrayEquals(new boolean[5], GameMenuScreen.panelShown);
    }

    @Test
    public void c_hubOptionsSetTheVolumeAndResume() throws Exception {
        hub();
        // The right soft key on the idle hub opens the options popup.
        key(EmulatorHarness.SOFT_RIGHT);
        until(() -> GameMenuScreen.optionsOpen);
        assertEquals(3, GameMenuScreen.optionCount);                // resume, volume, quit: no vibration here
        key(EmulatorHarness.DOWN);
        // DOWN moves to the volume row and RIGHT raises volumeIndex to 2, which starts the
        // countdown.
        key(EmulatorHarness.RIGHT);
        until(() -> MusicPlayer.volumeIndex == 2 && GameMenuScreen.countdown >= 0);
        // When the countdown reaches -1, track 5 is playing and looping.
        until(() -> GameMenuScreen.countdown == -1 && MusicPlayer.loop && MusicPlayer.currentTrack == 5);
        // UP returns to the resume row, and FIRE closes the popup.
        key(EmulatorHarness.UP);
        key(EmulatorHarness.FIRE);
        until(() -> !GameMenuScreen.optionsOpen);
    }

    @Test
    public void cb_theTitlePaintsBeforeItsFirstUpdateAfterAReturn() throws Exception {
        hub();
        // Hiding the display pauses the MIDlet, so Main's loop is stopped while this thread calls
        // setState and paint directly.
        h.hide();
        until(() -> Main.paused);
        try {
            GameMenuScreen.setState(-1);                            // as going back to the title does
            // The paint goes to an off-screen 240x320 image straight after setState(-1), with no
            // update in between, and must not throw.
            GameMenuScreen.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        } finally {
            // Showing the display again in finally means a paint failure still lets the MIDlet
            // resume for the later tests.
            h.show();
        }
        until(() -> !Main.paused);
    }

    @Test
    public void d_statsShowThreeTabs() throws Exception {
        // Stats is hub item 1. RIGHT and FIRE both move to the next tab, and RIGHT from tab 2
        // wraps to tab 0.
        open(1);
        key(EmulatorHarness.RIGHT);
        until(() -> GameMenuScreen.tabIndex == 1);
        key(EmulatorHarness.FIRE);
        until(() -> GameMenuScreen.tabIndex == 2);
        h.saveScreen(new File("target/darts-stats.png"));
        key(EmulatorHarness.RIGHT);
        until(() -> GameMenuScreen.tabIndex == 0);
        // The right soft key leaves stats, and hub() waits for the idle hub again.
        key(EmulatorHarness.SOFT_RIGHT);
        hub();
    }

    @Test
    public void e_shopWallpaperOpensItsLink() throws Exception {
        // The shop is hub item 3 and opens on its menu (subState 0). FIRE opens the wallpaper list
        // (subState 1), a second FIRE opens the detail view (detailMode 1), and a third asks for
        // the download.
        open(3);
        assertEquals(0, GameMenuScreen.subState);
        key(EmulatorHarness.FIRE);
        until(() -> GameMenuScreen.subState == 1);
        key(EmulatorHarness.FIRE);
        until(() -> GameMenuScreen.detailMode == 1);
        key(EmulatorHarness.FIRE);
        until(() -> EmulatorHarness.lastRequest != null);
        // The requested URL is the URL-Downloads base, then the wallpaper code in upper case, then
        // ".png".
        assertEquals("http://wallpapers.test/" + GameMenuScreen.wallpaperCode.toUpperCase() + ".png", EmulatorHarness.lastRequest);
        assertTrue(EmulatorHarness.lastRequest.endsWith("_240X320.png"));
        // Two right soft key presses back out of the detail view and the list to the shop menu.
        key(EmulatorHarness.SOFT_RIGHT);
        key(EmulatorHarness.SOFT_RIGHT);
        until(() -> GameMenuScreen.subState == 0);
    }

    @Test
    public void f_onlineTopTenShowsTheServersTableAndAFailureWhenItIsDown() throws Exception {
        // A Session is opened on the running MIDlet with a listener that ignores every callback;
        // it is used only to put one row on the score server.
        Session session = new Session(Main.instance, "cns2://a=APP_ID;b=None-UK;", "APP_KEY", new SessionListener() {
            public void onResult(int code, byte value) { }
            public void fillScoreRows(int code, String[] value) { }
            public void onReply(int code, String text) { }
            public void setCode(int code) { }
        });
        session.setTable("hts://APP_ID-Scores");
        // Submits 4500 points under the name "BOB" to the table set on the line above.
        session.submitScore(4500, new byte[] {1, 2, 3}, (byte) 3, new String[] {"BOB", "info_2"}, "{cs0}$${cs1}");
        // Run here so the submitted row reaches the server before the top 10 is fetched; the
        // assertion on rows[0] relies on it.
        TransportCodec.process();
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);
        // DOWN selects the top 10 entry. subState 2 asks whether to go online, and subState 5 is
        // the fetched table.
        until(() -> GameMenuScreen.subState == 2);
        key(EmulatorHarness.FIRE);                                  // go online: yes
        until(() -> GameMenuScreen.subState == 5);
        // Each row holds rank, name and score as text, and row 0 is the submitted score.
        assertArrayEquals(new String[] {"1.", "BOB", "4500"}, GameScreen.rows[0]);
        h.saveScreen(new File("target/darts-top10.png"));
        key(EmulatorHarness.SOFT_RIGHT);
        until(() -> GameMenuScreen.subState == 0);
        // waitFor makes sure the server has exited before the next request, so that request has to
        // fail.
        server.destroy();
        server.waitFor();
        key(EmulatorHarness.FIRE);
        until(() -> GameMenuScreen.subState == 2);
        key(EmulatorHarness.FIRE);
        // The failure shows a message (subState 4, messageKeyA 286), and the shop then returns to
        // its menu without any key press.
        until(() -> GameMenuScreen.subState == 4 && GameMenuScreen.messageKeyA == 286);   // connection failed
        until(() -> GameMenuScreen.subState == 0);
        key(EmulatorHarness.SOFT_RIGHT);
        hub();
    }

    @Test
    public void g_rewardBannerThenTournamentListDetailAndStart() throws Exception {
        // Set directly; it is checked for rewards when the career is continued below.
        GameMenuScreen.score = 2500;                                // as a won match would leave it
        // Opens the hub options; two DOWN presses reach quit, which returns to the main menu.
        key(EmulatorHarness.SOFT_RIGHT);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);                                  // quit to the main menu
        career();
        // With a saved career the menu has two entries, and the wheel starts on entry 1, continue.
        assertEquals(2, FlowController.itemCount);
        assertEquals(1, ReelWheel.selected);
        key(EmulatorHarness.FIRE);                                  // continue
        until(() -> GameMenuScreen.rewardActive);
        // The first queued reward is the one the original comment reads as tournament 1 unlocked.
        assertArrayEquals(new byte[] {0, 0}, GameMenuScreen.rewardQueue[0]);   // tournament 1 unlocked
        // The pause gives the banner time to draw before the screenshot.
        Thread.sleep(800);
        h.saveScreen(new File("target/darts-reward.png"));
        key(EmulatorHarness.FIRE);
        until(() -> !GameMenuScreen.rewardActive);
        open(0);
        // Tournaments is hub item 0, and only one tournament is listed at this point.
        assertEquals(1, GameMenuScreen.visibleCount);
        key(EmulatorHarness.FIRE);
        // Waits for the sub-menu to finish sliding in (slideFrames 0) before FIRE starts the
        // match.
        until(() -> GameMenuScreen.subMenuOpen && GameMenuScreen.slideFrames == 0);
        FlowController.selectedMode = -1;
        key(EmulatorHarness.FIRE);
        // Returns once a darts match is running, so the asserts below read the match that FIRE
        // started.
        EmulatorHarness.awaitDartsMatch();
        assertEquals(0, DartsGame.gameMode);
        assertTrue(DartsGame.tournamentMatch);                              // a tournament match
        assertEquals(0, DartsGame.tournamentIndex);
        // Quit from the match's pause popup hands back to the hub.
        h.quitDartsMatch();
        // The match ends through its pause popup, and the hub gets 30 s to come back.
        until(() -> Main.currentAction == 2 && Main.actionReady, 30000);
    }

    @Test
    public void h_pubStartsTheChosenMode() throws Exception {
        open(2);
        // The pub is hub item 2 and lists four modes here. DOWN selects the second row, which
        // starts game mode 1.
        assertEquals(4, GameMenuScreen.listCount);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);
        until(() -> GameMenuScreen.detailOpen);
        key(EmulatorHarness.FIRE);
        EmulatorHarness.awaitDartsMatch();
        assertEquals(1, DartsGame.gameMode);
        assertFalse(DartsGame.tournamentMatch);
        h.quitDartsMatch();
        until(() -> Main.currentAction == 2 && Main.actionReady, 30000);
    }

    @Test
    public void i_bonusOfferAcceptedStartsTheChallenge() throws Exception {
        // Plays and quits up to 15 pub matches until a bonus offer comes up; the two FIRE presses
        // open the first mode's detail and start it.
        for (int k = 0; k < 15 && !GameMenuScreen.bonusActive; k++) {
            open(2);
            key(EmulatorHarness.FIRE);
            key(EmulatorHarness.FIRE);
            h.quitDartsMatch();
            until(() -> Main.currentAction == 2 && Main.actionReady && GameMenuScreen.screenState == -1, 30000);
            Thread.sleep(500);
        }
        assertTrue(GameMenuScreen.bonusActive);
        // The offered mode is read before accepting, because accepting clears bonusActive.
        int challenge = GameMenuScreen.bonusModes[GameMenuScreen.pendingBonus];
        for (int k = 0; k < 4 && GameMenuScreen.currentBonus != GameMenuScreen.firstBonusIndex; k++) {
            key(EmulatorHarness.FIRE);
        }
        h.saveScreen(new File("target/darts-bonus.png"));
        // FIRE on the first answer accepts the offer, which moves to secondBonusIndex, and the
        // next FIRE starts the challenge.
        key(EmulatorHarness.FIRE);                                  // yes
        until(() -> GameMenuScreen.currentBonus == GameMenuScreen.secondBonusIndex);
        key(EmulatorHarness.FIRE);
        EmulatorHarness.awaitDartsMatch();
        assertEquals(challenge, DartsGame.gameMode);
        // The challenge match is played against the opponent named in the offer.
        assertEquals(GameMenuScreen.bonusOpponent, DartsGame.playerB);
        assertFalse(GameMenuScreen.bonusActive);
        h.quitDartsMatch();
        until(() -> Main.currentAction == 2 && Main.actionReady, 30000);
    }

    @Test
    public void j_aLevelListScrolledDownLeavesTheWallpaperListsHighlight() throws Exception {
        // Unlocking the fifth entry makes the pub list five modes, one more than the four rows it
        // shows at once.
        GameMenuScreen.levelUnlocked[4] = 1;                        // as a won match would leave it
        open(2);
        assertEquals(5, GameMenuScreen.listCount);
        // UP from row 0 wraps to the last row, 4, which scrolls the list. The wait holds until
        // scrollPos reaches targetScroll.
        key(EmulatorHarness.UP);                                    // to the last mode, past the first four rows
        until(() -> GameMenuScreen.cursorRow == 4 && GameMenuScreen.scrollPos == GameMenuScreen.targetScroll);
        key(EmulatorHarness.SOFT_RIGHT);
        open(3);
        key(EmulatorHarness.FIRE);
        until(() -> GameMenuScreen.subState == 1);
        // After the pub list was scrolled, the wallpaper list must still end with scrollPos back
        // at 0 once DOWN moves its cursor to row 1.
        key(EmulatorHarness.DOWN);
        until(() -> GameMenuScreen.cursorRow == 1);
        until(() -> GameMenuScreen.scrollPos == 0);                 // settled: the highlight bar shows
    }
}
