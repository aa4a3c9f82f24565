package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One scripted frame per rule set, played through GameApp's loop from the menus: the table is laid
 * out while the game waits for the player, the aim angle is set where the arrow keys would turn it,
 * and every step of the shot (aim, spin, power, call, shoot, results) is a key press.
 */
public class PoolMatchTest {
    static EmulatorHarness h;
    static final int FIRE = EmulatorHarness.FIRE;
    // A straight pot into the (+x,+y) corner pocket: ball 10 units from the pocket mouth along 60
    // degrees, the cue ball 10 units behind it; the aim angle (16.16 turns) that points along it.
    static final int[] OBJECT = {fx(17.86), fx(36.83)}, CUE = {fx(12.86), fx(28.17)};
    static final int POT_AIM = 60075;
    static final int FELT = 0x1e6b30;                                        // cam_0.png, the overhead table

    /**
     * Converts to 16.16 fixed point, rounding to nearest: fx(17.86) = 1170473, fx(-10) = -655360.
     */
    static int fx(double v) {
        return (int) Math.round(v * 65536);
    }

    static boolean waitFor(Callable<Boolean> c) throws Exception {
        // Thirty seconds covers a slide or the computer's shot. On a timeout the match's phases
        // are printed and the screen is saved, so the stalled step can be read afterwards.
        boolean ok = EmulatorHarness.waitFor(c, 30000);
        if (!ok) {
            System.out.println("TIMEOUT app=" + GameApp.gameState + " state=" + state() + " screen=" + Scene.currentScreen + " scene=" + Scene.state
                    + " anim=" + PoolGame.transitionMode + " player=" + Playfield.currentPlayer + " fin=" + Playfield.finished);
            h.saveScreen(new File("target/pool-timeout.png"));
        }
        return ok;
    }

    static int state() {
        return PoolGame.gameState.state;
    }

    /** Presses a key once the match's phase change has settled (keys are ignored while it runs). */
    static void press(int key) throws Exception {
        assertTrue(waitFor(() -> PoolGame.transitionMode == 0));
        h.press(key, 200);
    }

    /** Presses FIRE in the given state until the match leaves it. */
    static void fire(int from) throws Exception {
        assertTrue("state " + state() + ", waiting for " + from, waitFor(() -> state() == from));
        // FIRE is pressed up to five times because a press that lands before the page takes keys
        // is dropped. Each press waits up to three seconds for the state to change, and the loop
        // stops early if the game leaves the match (GameApp state 2).
        for (int i = 0; i < 5 && state() == from && GameApp.gameState == 2; i++) {
            press(FIRE);
            EmulatorHarness.waitFor(() -> state() != from || GameApp.gameState != 2, 3000);
        }
        // Leaving the match counts as leaving the state, since a last page can return to the
        // menus.
        assertTrue(state() != from || GameApp.gameState != 2);
    }

    @BeforeClass
    public static void boot() throws Exception {
        h = new EmulatorHarness("com.dorbeno.j2me.game.GameApp", new HashMap<String, String>());
        assertTrue(waitFor(() -> Scene.currentScreen == Settings.langMenu));
        // Each press waits 800 ms so it lands after the screen has come up, not while it is still
        // entering.
        Thread.sleep(800);
        h.press(FIRE, 150);                                                  // English
        assertTrue(waitFor(() -> Scene.currentScreen == Scene.modalDialog));
        Thread.sleep(800);
        h.press(EmulatorHarness.SOFT_RIGHT, 150);                            // no sound
        assertTrue(waitFor(() -> GameApp.gameState == 0));
        Thread.sleep(800);
        h.press(FIRE, 150);                                                  // title
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /** Back (or past the "unlocked" notice) to the main menu; a frame left unfinished is conceded. */
    static void toMainMenu() throws Exception {
        if (GameApp.gameState == 2) {
            if (!Playfield.finished) {
                // Conceding for player 0 ends the frame so the result pages can be pressed
                // through. There are at most ten presses, in case a page never lets go.
                PoolGame.gameState.concede(0);
            }
            for (int i = 0; i < 10 && GameApp.gameState == 2; i++) {
                fire(state());
            }
        }
        // Up to ten steps until the main menu has settled (Scene.state 1). A dialog, such as the
        // unlocked notice, is accepted with FIRE; any other screen is backed out of with
        // SOFT_RIGHT.
        for (int i = 0; i < 10 && !(GameApp.gameState == 1 && Scene.currentScreen == Settings.mainMenu && Scene.state == 1); i++) {
            EmulatorHarness.waitFor(() -> GameApp.gameState == 1 && Scene.state == 1, 10000);
            Thread.sleep(600);
            if (Scene.currentScreen == Settings.mainMenu) {
                break;
            }
            h.press(Scene.currentScreen == Scene.modalDialog ? FIRE : EmulatorHarness.SOFT_RIGHT, 150);
            Thread.sleep(600);
        }
        assertTrue(waitFor(() -> Scene.currentScreen == Settings.mainMenu && Scene.state == 1));
    }

    static void choose(Menu menu, ClipView item) throws Exception {
        assertTrue(waitFor(() -> Scene.currentScreen == menu && Scene.state == 1));
        Thread.sleep(300);
        // At most ten DOWN presses; the assertion fails if the item was never reached.
        for (int i = 0; i < 10 && menu.getSelected() != item; i++) {
            h.press(EmulatorHarness.DOWN, 150);
            Thread.sleep(250);
        }
        assertTrue(menu.getSelected() == item);
        h.press(FIRE, 150);
    }

    /** Play, quick match (vs the computer) or multiplayer, the rule set, the first opponent. */
    static void startMatch(ClipView mode, ClipView rules) throws Exception {
        toMainMenu();
        choose(Settings.mainMenu, Settings.playItem);
        choose(Settings.newGameMenu, mode);
        choose(Settings.gameTypeMenu, rules);
        // Only a quick match has the opponent list, where FIRE takes the first entry. A
        // multiplayer match starts straight after the rule set.
        if (mode == Settings.quickMatchItem) {
            assertTrue(waitFor(() -> Scene.currentScreen == Settings.levels && Scene.state == 1));
            Thread.sleep(600);
            h.press(FIRE, 150);
        }
        assertTrue(waitFor(() -> GameApp.gameState == 2 && !Playfield.finished));
    }

    /** Lays out the table: the cue ball and each (ball, x, y) given, no ball in hand, no break. */
    static void table(int[] cue, int... balls) {
        // Both are cleared so the cue ball stays where it is laid and the shot is a normal one. A
        // caller that wants a break sets breakPending after this.
        Playfield.ballInHand = false;
        Playfield.breakPending = false;
        // Bit 0 is the cue ball. Each listed ball adds its bit and every other ball is off the
        // table: for balls 1, 8 and 9 the mask is 1|2|256|512 = 771.
        int mask = 1;
        Playfield.positions[0][0] = cue[0];
        Playfield.positions[0][1] = cue[1];
        // Balls come in triples (number, x, y), with x and y in 16.16 units.
        for (int i = 0; i < balls.length; i += 3) {
            Playfield.positions[balls[i]][0] = balls[i + 1];
            Playfield.positions[balls[i]][1] = balls[i + 2];
            Playfield.positions[balls[i]][2] = 81920;
            mask |= 1 << balls[i];
        }
        Playfield.ballsOnTable = mask;
        // The poses are built from positions, so positions and the mask must be written first.
        PoolGame.gameState.pose.applyPoses(Playfield.positions, 65535, mask);
    }

    /** From the player's turn (state 0, the view 8, or aiming 1): aim, spin, power, shoot; any calls. */
    static void shoot(int aim, int turnState) throws Exception {
        // The angle is set where the arrow keys would turn it, before the first FIRE locks in the
        // aim.
        PoolGame.aimAngle = aim;
        // From state 0 or 8, one FIRE brings up aiming; from state 1 the shot is already there.
        if (turnState != 1) {
            fire(turnState);
        }
        fire(1);
        fire(2);
        fire(3);
        while (state() == 13 || state() == 14) {
            fire(state());                                                   // the ball, the pocket
        }
        // State 4 follows power. Waiting past it and the call states leaves the caller on the
        // shot's result.
        assertTrue(waitFor(() -> state() != 4 && state() != 13 && state() != 14));
    }

    /** Continues through shot results and messages until the frame ends or player 1 is to play. */
    static void awaitPlayerTurn() throws Exception {
        // Two minutes, because the computer's turns play out in real time.
        long end = System.currentTimeMillis() + 120000;
        while (!(state() == 12 || state() == 0 && Playfield.currentPlayer == 0 && !Playfield.aiTurn && PoolGame.transitionMode == 0)) {
            assertTrue(System.currentTimeMillis() < end);
            // A result (5) is pressed only once its turn has ended, and a message (15) at once;
            // anything else is left to run.
            if ((state() == 5 && Playfield.turnEnded || state() == 15) && PoolGame.transitionMode == 0) {
                fire(state());
            }
            Thread.sleep(100);
        }
    }

    /** Opens the in-match menu, its hints item named by the setting, and runs item. */
    static void menuItem(ClipView item) throws Exception {
        for (int i = 0; i < 3 && !PoolGame.menuOpen; i++) {
            press(EmulatorHarness.SOFT_RIGHT);
            EmulatorHarness.waitFor(() -> PoolGame.menuOpen, 3000);
        }
        assertTrue(PoolGame.menu == PoolGame.menuScreen);
        // The hints item's label follows the setting: string 219 while optionFlag is set, 218
        // otherwise.
        assertEquals(Localizer.getString(Settings.optionFlag ? 219 : 218), PoolSteps.label(PoolGame.soundOption));
        // Up to five DOWN presses; FIRE then runs whatever is selected.
        for (int i = 0; i < 5 && PoolGame.menuScreen.getSelected() != item; i++) {
            h.press(EmulatorHarness.DOWN, 150);
            Thread.sleep(250);
        }
        h.press(FIRE, 150);
    }

    /** The frame result (12), then the statistics (16) where shown, back to the menus. */
    static void leaveResult() throws Exception {
        fire(12);
        // With optionIndex 4 no statistics page follows the result.
        if (PoolGame.optionIndex != 4) {
            fire(16);
        }
        assertTrue(waitFor(() -> GameApp.gameState == 1));
    }

    @Test
    public void uk8BallPotOnTheBreakTakesTheGroupAndTheCalledBlackWinsTheFrame() throws Exception {
        startMatch(Settings.quickMatchItem, Settings.ukEightBallItem);
        assertTrue(waitFor(() -> state() == 0 && !Playfield.aiTurn && PoolGame.transitionMode == 0));
        table(CUE, 1, OBJECT[0], OBJECT[1], 8, fx(-10), 0, 9, fx(-15), fx(-20));
        // Set after table(), which clears it, so this shot is taken as the break.
        Playfield.breakPending = true;
        fire(0);
        assertTrue(waitFor(() -> state() == 1 && PoolGame.transitionMode == 0));
        int angle = PoolGame.aimAngle;
        // LEFT must change the angle; shoot() then replaces it with POT_AIM.
        press(EmulatorHarness.LEFT);                                         // the arrow turns the aim
        assertNotEquals(angle, PoolGame.aimAngle);
        BufferedImage screen = h.screen();
        int felt = 0;
        // More than half the screen must be the felt colour, or the table was not drawn.
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                felt += (screen.getRGB(x, y) & 0xffffff) == FELT ? 1 : 0;
            }
        }
        assertTrue("table not drawn: " + felt, felt > screen.getWidth() * screen.getHeight() / 2);
        shoot(POT_AIM, 1);
        // Ball 1 down on the break: the turn goes on and the low group (yellow) is the player's
        assertTrue(waitFor(() -> state() == 8 || state() == 15));
        assertEquals(0, Playfield.currentPlayer);
        assertEquals(1, Playfield.scores[0]);
        assertFalse(Playfield.openTable);
        assertTrue(Playfield.firstPlayerLow);
        // A message page (15) may come before the turn goes on; it is pressed through.
        if (state() == 15) {
            fire(15);
        }
        assertTrue(waitFor(() -> state() == 8 && PoolGame.transitionMode == 0));
        // Only balls 1, 8 and 9 were laid out, so potting 1 clears the low group. 256 = 1 << 8
        // leaves the black as the only target.
        assertEquals(256, PoolGame.gameState.targetMask());                  // group cleared: the black
        table(CUE, 8, OBJECT[0], OBJECT[1], 9, fx(-15), fx(-20));
        shoot(POT_AIM, 8);                                                   // calls the black's pocket
        assertTrue(waitFor(() -> state() == 12));
        assertEquals(0, Playfield.foulReason);
        assertEquals(0, Playfield.lastResult);
        assertEquals(1, PoolGame.scores[0]);
        leaveResult();
    }

    /** A tap on the screen (press and release in one place) acts as one press of key 5, FIRE. */
    static void tap() {
        GameCanvas2 canvas = (GameCanvas2) h.current();
        canvas.pointerPressed(120, 150);
        canvas.pointerReleased(120, 150);
    }

    @Test
    public void aTapOnTheFrameResultTooEarlyIsDroppedAndALaterTapLeavesIt() throws Exception {
        startMatch(Settings.quickMatchItem, Settings.ukEightBallItem);
        assertTrue(waitFor(() -> state() == 0 && PoolGame.transitionMode == 0));
        PoolGame.gameState.concede(0);
        assertTrue(waitFor(() -> state() == 12));
        tap();                                                               // before the page takes FIRE
        // No change after three seconds shows the early tap was dropped, not held for later.
        Thread.sleep(3000);
        assertEquals(12, state());
        tap();
        assertTrue(waitFor(() -> state() != 12));
    }

    @Test
    public void us8BallWrongFirstHitGivesTheComputerBallInHandThenTheFrameIsConceded() throws Exception {
        startMatch(Settings.quickMatchItem, Settings.usEightBallItem);
        assertTrue(waitFor(() -> state() == 0 && !Playfield.aiTurn && PoolGame.transitionMode == 0));
        // The groups are fixed before the shot, so the first hit is judged against them.
        Playfield.openTable = false;
        Playfield.firstPlayerLow = true;                                    // solids; the cue hits a stripe
        table(CUE, 9, OBJECT[0], OBJECT[1], 1, fx(-15), fx(-20), 8, fx(-10), 0, 10, fx(5), fx(-5), 11, fx(-8), fx(20), 12, fx(10), fx(-30));
        shoot(POT_AIM, 0);
        assertEquals(5, state());
        assertEquals(4, Playfield.foulReason);
        assertEquals(-1, Playfield.shotResult);
        fire(5);
        // The computer's turn, played through RoutePlanner from ball in hand
        assertTrue(waitFor(() -> Playfield.currentPlayer == 1 && Playfield.aiTurn && Playfield.ballInHand));
        assertTrue(waitFor(() -> state() == 4 || state() == 12));
        awaitPlayerTurn();
        // The computer may end the frame on its own turn (state 12). The concede runs only if
        // player 1 gets the table back.
        if (state() == 0) {
            fire(0);
            menuItem(PoolGame.soundOption);                                  // hints on
            assertTrue(waitFor(() -> Settings.optionFlag && !PoolGame.menuOpen));
            menuItem(PoolGame.helpOption);                                   // concede
            assertTrue(waitFor(() -> state() == 12));
            assertEquals(4, Playfield.lastResult);
            assertEquals(1, PoolGame.getStat(1, 0));                         // the one shot counted once
        }
        // Either way the frame goes to the computer.
        assertEquals(1, PoolGame.scores[1]);
        leaveResult();
    }

    @Test
    public void replayShotOnAFrameConcededBeforeAnyShotLeavesTheResultShown() throws Exception {
        startMatch(Settings.quickMatchItem, Settings.usEightBallItem);
        assertTrue(waitFor(() -> state() == 0 && !Playfield.aiTurn && PoolGame.transitionMode == 0));
        fire(0);
        menuItem(PoolGame.helpOption);                                       // concede: nothing recorded
        assertTrue(waitFor(() -> state() == 12 && !PoolGame.menuOpen));
        press(EmulatorHarness.SOFT_RIGHT);                                   // the replay options
        assertTrue(waitFor(() -> PoolGame.menuOpen && PoolGame.menu == PoolGame.optionsScreen));
        for (int i = 0; i < 5 && PoolGame.optionsScreen.getSelected() != PoolGame.listLayer; i++) {
            h.press(EmulatorHarness.DOWN, 150);
            Thread.sleep(250);
        }
        h.press(FIRE, 150);                                                  // replay the shot
        assertTrue(waitFor(() -> !PoolGame.menuOpen));
        // The replay item closes the menu, but with no shot recorded the result page stays.
        assertEquals(12, state());
        leaveResult();
    }

    @Test
    public void nineBallScratchGivesBallInHandAndPottingTheNineWinsTheFrame() throws Exception {
        startMatch(Settings.multiplayerItem, Settings.nineBallItem);                  // two players
        assertTrue(waitFor(() -> state() == 0 && PoolGame.transitionMode == 0));
        table(CUE, 1, fx(-15), fx(-20), 9, fx(-10), 0);
        shoot(POT_AIM, 0);                                                   // the cue ball alone into the pocket
        assertEquals(2, Playfield.foulReason);
        fire(5);
        assertTrue(waitFor(() -> state() == 0 && Playfield.currentPlayer == 1 && PoolGame.transitionMode == 0));
        // Checked before table(), which clears ball in hand so the next shot is played from CUE.
        assertTrue(Playfield.ballInHand);
        table(CUE, 9, OBJECT[0], OBJECT[1]);
        shoot(POT_AIM, 0);
        assertTrue(waitFor(() -> state() == 12));
        assertEquals(0, Playfield.foulReason);
        assertEquals(1, Playfield.lastResult);                               // player 2
        assertEquals(1, PoolGame.scores[1]);
        leaveResult();
    }

    @Test
    public void straightPoolCalledBallInTheCalledPocketReachesTheTargetScore() throws Exception {
        startMatch(Settings.quickMatchItem, Settings.straightPoolItem);
        assertTrue(waitFor(() -> state() == 0 && !Playfield.aiTurn && PoolGame.transitionMode == 0));
        // One point short, so a single called pot reaches the target.
        Playfield.scores[0] = Playfield.targetScore - 1;
        table(CUE, 5, OBJECT[0], OBJECT[1], 6, fx(-15), fx(-20), 7, fx(-10), 0);
        shoot(POT_AIM, 0);
        assertEquals(5, Playfield.targetBall);
        assertEquals(1, Playfield.calledPocket);                                  // the (+x,+y) corner
        assertTrue(waitFor(() -> state() == 12));
        assertEquals(Playfield.targetScore, Playfield.scores[0]);
        assertEquals(0, Playfield.lastResult);
        leaveResult();
    }

    @Test
    public void killerAPotKeepsTheLifeAMissCostsOneAndTheLastLifeEndsTheFrame() throws Exception {
        PoolGame.matchFrames = 3;                                            // left by a best-of-3 career round
        startMatch(Settings.multiplayerItem, Settings.killerItem);
        fire(17);                                                            // two players
        assertTrue(waitFor(() -> state() == 0 && PoolGame.transitionMode == 0));
        // Lives start at 3. Player 2 is left one, so a single miss ends the frame.
        assertEquals(3, Playfield.scores[0]);
        Playfield.scores[1] = 1;
        table(CUE, 5, OBJECT[0], OBJECT[1], 6, fx(-15), fx(-20));
        shoot(POT_AIM, 0);
        assertEquals(3, Playfield.scores[0]);
        fire(5);
        assertTrue(waitFor(() -> state() == 0 && Playfield.currentPlayer == 1 && PoolGame.transitionMode == 0));
        table(CUE, 6, fx(-15), fx(-20));
        shoot(POT_AIM, 0);                                                   // nothing in the way: a miss
        assertEquals(0, Playfield.scores[1]);
        assertTrue(waitFor(() -> state() == 12));
        // Player 1 (index 0) is the only one with lives left.
        assertEquals(0, Playfield.lastActivePlayer());
        leaveResult();
    }
}
