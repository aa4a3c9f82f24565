package billiards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Main;

/**
 * Boots the darts MIDlet headless once and walks the main menu's jobs with the keys, through Main's
 * own loop, in order: boot, options, help and about, exit No, hide and show, quick match, and last
 * "More games" Yes, which quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DartsBootTest {
    /**
     * Shared by all tests, which run in name order (a_, b_, ..., da_ between d_ and e_, then e_)
     * against one booted MIDlet.
     */
    static final List<Integer> seen = new ArrayList<Integer>();
    static EmulatorHarness h;

    @BeforeClass
    public static void boot() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        props.put("GameLinkEnabled", "true");
        // This property adds the "More games" entry and is the link the last test expects to be
        // opened.
        props.put("URL-MoreGames", "http://more.test/");
        h = new EmulatorHarness("unnamed.Main", props);
    }

    /** Waits for a FlowController state, noting every state passed on the way (not -1, "none yet"). */
    static boolean reach(final int state, long millis) throws Exception {
        return EmulatorHarness.waitFor(() -> {
            int now = FlowController.currentState;
            // Only changes are recorded, so polling the same state again adds nothing.
            if (now != -1 && (seen.isEmpty() || seen.get(seen.size() - 1) != now)) {
                seen.add(now);
            }
            return now == state;
        }, millis);
    }

    static void key(int code) throws Exception {
        // The pause keeps presses apart so the game's loop sees each one separately.
        Thread.sleep(300);
        h.press(code, 100);
    }

    static void until(Callable<Boolean> condition) throws Exception {
        assertTrue(EmulatorHarness.waitFor(condition, 10000));
    }

    /** Turns the main menu wheel to entry, picks it and waits for its screen. */
    static void pick(int entry, int state) throws Exception {
        assertTrue(reach(4, 10000));
        while (ReelWheel.selected != entry) {
            // Final copy for the lambda. Waiting for the selection to move makes each press
            // exactly one step.
            final int was = ReelWheel.selected;
            key(EmulatorHarness.UP);
            until(() -> ReelWheel.selected != was);
        }
        key(EmulatorHarness.FIRE);
        assertTrue(reach(state, 10000));
    }

    static void back() throws Exception {
        key(EmulatorHarness.SOFT_RIGHT);
        assertTrue(reach(4, 10000));
    }

    @Test
    public void a_bootsThroughSplashLanguageAndVolumeToTheMainMenuWheel() throws Exception {
        // Boot gets 30 s and later screens 5 to 10 s.
        assertTrue(reach(1, 30000));
        Thread.sleep(500);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);
        assertTrue(reach(2, 5000));
        assertEquals(1, FlowController.languageIndex);
        Thread.sleep(500);
        key('8');                                   // digit 8 is "down" too
        key(EmulatorHarness.SOFT_LEFT);
        assertTrue(reach(4, 10000));
        assertEquals(1, MusicPlayer.volumeIndex);
        assertTrue(MusicPlayer.musicEnabled);
        // remove(Object), not remove(int): this drops the first 20 in the list, not index 20.
        seen.remove(Integer.valueOf(20));                    // the loader (20) may pass between two looks
        assertEquals("[0, 1, 2, 3, 4]", seen.toString());
        // Up turns the wheel to the next entry; "More games" is there as URL-MoreGames is set.
        assertEquals(7, FlowController.itemCount);
        assertEquals(0, ReelWheel.selected);
        Thread.sleep(1000);
        key(EmulatorHarness.UP);
        until(() -> ReelWheel.selected == 1);
        Thread.sleep(1500);
        // The caption bar's red top line, painted by FlowController through GameCanvas.
        until(() -> (h.screen().getRGB(120, 190) & 0xffffff) == 0xee3300);
        h.saveScreen(new File("target/darts-main-menu.png"));
    }

    @Test
    public void b_optionsPreviewTheVolumeAndChangeTheLanguage() throws Exception {
        pick(2, 7);
        assertEquals(2, FlowController.itemCount);   // volume and language: this device cannot vibrate
        key(EmulatorHarness.RIGHT);
        // While musicTimer is set, the preview plays without looping.
        until(() -> MusicPlayer.volumeIndex == 2 && FlowController.musicTimer >= 0 && !MusicPlayer.loop);
        // Two seconds on, the menu track plays again at the new volume.
        until(() -> FlowController.musicTimer == -1 && MusicPlayer.loop && MusicPlayer.currentTrack == 0);
        // Read before the language change, to show that the text changed.
        String options = Main.texts[111];
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);
        assertTrue(reach(1, 5000));
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);
        assertTrue(reach(7, 5000));
        assertEquals(3, FlowController.languageIndex);
        assertNotEquals(options, Main.texts[111]);
        h.saveScreen(new File("target/darts-options.png"));
        back();
    }

    @Test
    public void c_helpAndAboutPagesTurnWithLeftAndRight() throws Exception {
        pick(3, 10);
        for (int k = 0; k < 4; k++) {
            key(EmulatorHarness.RIGHT);
        }
        until(() -> FlowController.helpPage == 5);   // page 4 only shows with Switch-DartSound
        for (int k = 0; k < 4; k++) {
            // FIRE also turns pages forward.
            key(EmulatorHarness.FIRE);
        }
        until(() -> FlowController.helpPage == 8);
        key(EmulatorHarness.LEFT);
        until(() -> FlowController.helpPage == 7);
        back();
        pick(4, 11);
        for (int k = 0; k < 7; k++) {
            key(EmulatorHarness.FIRE);
        }
        until(() -> FlowController.listIndex == 6);
        key(EmulatorHarness.LEFT);
        until(() -> FlowController.listIndex == 5);
        back();
    }

    @Test
    public void d_exitConfirmNoReturnsToTheMenu() throws Exception {
        pick(5, 9);
        // The exit confirmation opens on No (0), so FIRE goes back to the menu.
        assertEquals(0, ReelWheel.selected);
        key(EmulatorHarness.FIRE);
        assertTrue(reach(4, 10000));
        assertTrue(Main.instance != null);
    }

    @Test
    public void da_screenFourLoadsBothLanguageSegments() throws Exception {
        // Called straight from the test thread, outside Main's loop.
        Main.loadScreenTexts((byte) 4);
        assertNotNull(Main.texts[171]);                    // segment 1, entry 64: not in screen 1's ranges
        assertNotNull(Main.texts[290]);                    // segment 2, entry 0
        assertNotNull(Main.texts[458]);                    // segment 2, entry 168
    }

    @Test
    public void e_hideAndShowPauseTheGameAndItsMusic() throws Exception {
        until(() -> MusicPlayer.loop && MusicPlayer.currentTrack == 0);
        h.hide();
        until(() -> Main.paused);
        // The frame counter must stay still while hidden.
        int frame = Main.frameCounter;
        Thread.sleep(500);
        assertEquals(frame, Main.frameCounter);
        assertFalse(MusicPlayer.loop);
        h.show();
        until(() -> !Main.paused && Main.frameCounter > frame && MusicPlayer.loop && MusicPlayer.currentTrack == 0);
    }

    @Test
    public void f_quickMatchSetupHandsModePlayersCountAndPortraitsToTheMatch() throws Exception {
        pick(1, 16);
        key(EmulatorHarness.FIRE);
        assertTrue(reach(6, 5000));
        key(EmulatorHarness.RIGHT);                 // mode 2
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.RIGHT);                 // 2 players
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.RIGHT);
        key(EmulatorHarness.RIGHT);                 // 3 games
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);
        assertTrue(reach(17, 5000));
        key(EmulatorHarness.RIGHT);                 // player 1: portrait 2
        key(EmulatorHarness.FIRE);
        key(EmulatorHarness.LEFT);                  // player 2: portrait 1
        until(() -> FlowController.secondSlot == 0);
        // Cleared so the check below sees only states passed after the match starts.
        seen.clear();
        key(EmulatorHarness.FIRE);
        EmulatorHarness.awaitDartsMatch();
        // Mode and portraits are stored zero-based: mode 2 is 1, and portraits 2 and 1 are {1, 0}.
        assertEquals(1, DartsGame.gameMode);
        assertFalse(DartsGame.cpuOpponent);              // two players: no computer
        assertEquals(3, DartsGame.legCount);
        assertArrayEquals(new int[] {1, 0}, DartsGame.slots);
        // Quit from the match's pause popup hands back to the front end, which loads again.
        h.quitDartsMatch();
        assertTrue(reach(4, 30000));
        assertTrue(seen.toString(), seen.contains(20));
    }

    @Test
    public void g_moreGamesYesOpensTheLinkAndQuits() throws Exception {
        pick(6, 15);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);
        // The MIDlet is gone after this, so this test must sort last.
        until(() -> Main.instance == null);
        assertEquals("http://more.test/", EmulatorHarness.lastRequest);
        assertNull(Main.instance);
    }
}
