package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import unnamed.Main;

/** Plays a career pub match through Main's loop with the keys and checks what it writes back. */
public class DartsMatchTest {
    EmulatorHarness h;

    /** Aims the user's next dart at a bed (the arrows' end point) and throws it with fire. */
    void dart(int number, int times, int left) throws Exception {
        // Throws only on the user's turn (current 0), once the turn timer has run out.
        assertTrue(EmulatorHarness.waitFor(() -> DartsGame.current == 0 && DartsGame.turnTimer == 0, 15000));
        DartsGame.aimAt(number, times);
        // The aim jumps straight to the bed, so every dart lands where it is meant to.
        DartsGame.aimX = DartsGame.targetX;
        DartsGame.aimY = DartsGame.targetY;
        // The count before the throw shows when this dart has landed.
        final int thrown = DartsGame.dartCount;
        h.press(EmulatorHarness.FIRE, 60);
        assertTrue(EmulatorHarness.waitFor(() -> DartsGame.dartCount > thrown, 3000));
        assertEquals(left, DartsGame.remaining[0]);
    }

    @Test
    public void playsACareerPubMatchToItsEndAndWritesTheResultBack() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        props.put("GameLinkEnabled", "true");
        h = new EmulatorHarness("unnamed.Main", props);
        assertTrue(EmulatorHarness.waitFor(() -> FlowController.currentState == 1, 30000));
        Thread.sleep(800);
        h.press(EmulatorHarness.FIRE, 100);
        assertTrue(EmulatorHarness.waitFor(() -> FlowController.currentState == 2, 5000));
        Thread.sleep(800);
        h.press(EmulatorHarness.SOFT_LEFT, 100);
        assertTrue(EmulatorHarness.waitFor(() -> FlowController.currentState == 4, 10000));
        // A new career, then the pub's match against the one-star character, as the menus start them.
        FlowController.playerName = "ANNA";
        GameMenuScreen.selectedLevel = 2;
        GameMenuScreen.needsReset = true;
        Main.changeState(2, -1, true, true, 0);
        assertTrue(EmulatorHarness.waitFor(() -> Main.currentAction == 2 && Main.actionReady, 10000));
        // The first pub row with character 0 gives the one-star opponent, playerB 0.
        GameMenuScreen.listItems[0][0] = 0;
        GameMenuScreen.cursorRow = 0;
        FlowController.selectedMode = 3;
        Main.changeState(3, -1, true, false, 0);
        assertTrue(EmulatorHarness.waitFor(() -> Main.currentAction == 3 && Main.actionReady, 10000));
        assertEquals(3, DartsGame.state);
        assertEquals(0, DartsGame.playerB);
        assertEquals(501, DartsGame.remaining[0]);
        assertEquals(501, DartsGame.remaining[1]);

        // One tap, released once a frame has taken it, moves the aim one step.
        EmulatorHarness.displayAccess().keyPressed(EmulatorHarness.RIGHT);
        assertTrue(EmulatorHarness.waitFor(() -> DartsGame.aimX > DartsGame.boardX, 2000));
        EmulatorHarness.displayAccess().keyReleased(EmulatorHarness.RIGHT);
        Thread.sleep(300);
        // One tap moves the aim 2 pixels.
        assertEquals(DartsGame.boardX + 2, DartsGame.aimX);
        // Pausing the MIDlet opens the pause popup; resumed, its first row goes on with the match.
        Main.instance.pauseApp();
        // Pausing the MIDlet puts the match in state 2, the pause popup.
        assertEquals(2, DartsGame.state);
        Main.instance.startApp();
        Thread.sleep(500);
        h.press(EmulatorHarness.FIRE, 100);
        assertTrue(EmulatorHarness.waitFor(() -> DartsGame.state == 3, 2000));
        assertEquals(0, DartsGame.dartCount);

        // Treble 20 scores 60: 501 - 60 = 441. Three of them make the 180 that raises the banner.
        dart(20, 3, 441);
        dart(20, 3, 381);
        dart(20, 3, 321);
        assertTrue(DartsGame.bannerTimer > 0);
        Thread.sleep(300);
        h.saveScreen(new File("target/darts-match-180.png"));
        dart(20, 3, 261);
        dart(20, 3, 201);
        dart(20, 3, 141);
        dart(20, 3, 81);
        dart(20, 3, 21);
        // A bust puts the score back to where the turn began, 141.
        dart(20, 3, 141);                                   // 60 from 21: bust
        assertTrue(DartsGame.bust);
        dart(20, 3, 81);
        dart(20, 3, 21);
        // Single 1 leaves 20, and double 10 checks out: 13 darts in all.
        dart(1, 1, 20);
        dart(10, 2, 0);
        assertTrue(EmulatorHarness.waitFor(() -> DartsGame.state == 4, 5000));
        assertEquals(1, DartsGame.legsWon[0]);
        assertTrue(DartsGame.remaining[1] > 0);
        assertEquals(1, GameMenuScreen.winCount);
        assertEquals(0, GameMenuScreen.lossCount);
        assertEquals(501, GameMenuScreen.score);
        assertEquals(13, GameMenuScreen.dartsThrown);        // darts thrown
        assertEquals(0, GameMenuScreen.missCount);
        Thread.sleep(500);
        h.saveScreen(new File("target/darts-match-result.png"));

        h.press(EmulatorHarness.FIRE, 100);
        assertTrue(EmulatorHarness.waitFor(() -> Main.currentAction == 2 && Main.actionReady, 10000));
        // saved: read back from the GAM record
        GameMenuScreen.winCount = 0;
        GameMenuScreen.score = 0;
        Main.loadSettings(0);
        assertEquals(1, GameMenuScreen.winCount);
        assertEquals(501, GameMenuScreen.score);
        h.stop();
    }
}
