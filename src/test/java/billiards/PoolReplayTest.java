package billiards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import java.io.File;

import org.junit.Test;

/**
 * Replays from the main menu with the keys, through GameApp's loop: a quick match's shot saved
 * into a named slot from inside the match (twice: the second asks before it overwrites), the
 * frame's best break, both watched from the options menu ending with the balls where the shot
 * left them.
 */
public class PoolReplayTest {

    @Test
    public void shotSavedFromTheMatchPlaysBackToTheSameTable() throws Exception {
        PoolSteps p = new PoolSteps();
        p.choose(Settings.mainMenu, Settings.playItem);
        p.menu(Settings.newGameMenu);
        p.choose(Settings.newGameMenu, Settings.quickMatchItem);
        p.menu(Settings.gameTypeMenu);
        p.key(EmulatorHarness.FIRE);
        p.menu(Settings.levels);
        p.key(EmulatorHarness.FIRE);
        p.toPlayersTurn();
        // FIRE is pressed until the shot is under way (state 4).
        p.fireUntil(() -> PoolSteps.state() == 4, "shot");                 // place, aim, spin, power
        // The result phase's timer starts after its fade-in; a save before it names no BREAK (Settings.saveReplayToSlot)
        PoolSteps.until(() -> PoolSteps.state() == 5 && PoolGame.gameState.elapsed >= 4, "balls stopped");
        // A snapshot of the table as the shot left it, compared with both replays.
        int[] table = table();

        String name = saveReplay(p);
        // The first save into the empty slot reports strings 128 and 129 around the slot's name.
        assertEquals(Localizer.getString(128) + name + Localizer.getString(129), PoolSteps.text(Scene.modalDialog));
        p.key(EmulatorHarness.FIRE);
        PoolSteps.until(() -> GameApp.gameState == 2, "back in the match");
        // The same slot again: strings 130 and 131 ask before overwriting.
        saveReplay(p);
        assertEquals(Localizer.getString(130) + name + Localizer.getString(131), PoolSteps.text(Scene.modalDialog));
        p.key(EmulatorHarness.FIRE);                                         // yes
        PoolSteps.until(() -> PoolSteps.text(Scene.modalDialog).startsWith(Localizer.getString(128)), "saved again");
        p.key(EmulatorHarness.FIRE);
        PoolSteps.until(() -> GameApp.gameState == 2, "back in the match");

        // The shot counts as a three-ball break (as Playfield reports a visit), the player gives up
        PoolGame.setMaxRecordedFrame(3);
        PoolGame.gameState.concede(0);
        // Read before leaving the match, for the label of the best-break replay.
        String opponent = Levels.names[Playfield.level];
        p.fireUntil(() -> GameApp.gameState == 1, "out of the match");
        p.menu(Settings.levels);
        p.key(EmulatorHarness.SOFT_RIGHT);
        p.menu(Settings.mainMenu);
        p.choose(Settings.mainMenu, Settings.recordsItem);
        p.menu(Settings.recordsMenu);
        p.choose(Settings.recordsMenu, Settings.savedReplaysItem);
        p.menu(Settings.savedReplaysMenu);
        assertEquals(name, PoolSteps.label(Settings.savedReplaySlots[0]));
        p.key(EmulatorHarness.FIRE);
        watch(table);
        p.h.saveScreen(new File("target/pool-replay.png"));

        p.fireUntil(() -> GameApp.gameState == 1, "back to the list");
        p.key(EmulatorHarness.SOFT_RIGHT);
        p.menu(Settings.recordsMenu);
        p.choose(Settings.recordsMenu, Settings.replaysItem);
        p.menu(Settings.replayMenu);
        // The best-break label is string 72, the opponent's name and the break of three set above.
        assertEquals(Localizer.getString(72) + " " + opponent + " : 3", PoolSteps.label(Settings.replaySlots[0]));
        p.key(EmulatorHarness.FIRE);
        watch(table);
        p.h.stop();
    }

    /** From the shot's result: the match's save list, the first slot chosen; returns the slot's name. */
    static String saveReplay(PoolSteps p) throws Exception {
        // Up to five SOFT_RIGHT presses, until the match's options menu is the one open.
        for (int i = 0; i < 5 && (PoolGame.menu != PoolGame.optionsScreen || !PoolGame.menuOpen); i++) {
            p.key(EmulatorHarness.SOFT_RIGHT);
        }
        p.choose(PoolGame.optionsScreen, PoolGame.dialogLayer);
        p.menu(Settings.savedReplaysMenu);
        assertTrue(Scene.gamePaused);
        // The slot's name as the list shows it: string 72 and a space only for player 1 (index 0),
        // then the opponent's name and the turn's score.
        String name = (Playfield.currentPlayer == 0 ? Localizer.getString(72) + " " : "") + Levels.names[Playfield.level] + " : " + Playfield.turnScore;
        p.key(EmulatorHarness.FIRE);
        PoolSteps.until(() -> Scene.currentScreen == Scene.modalDialog, "dialog");
        return name;
    }

    /** The replay started runs to its end, the balls where the live shot left them. */
    static void watch(int[] table) throws Exception {
        // Mode 4 with state 6 is the replay under way; state 5 is its end.
        PoolSteps.until(() -> GameApp.gameState == 2 && Settings.mode == 4 && PoolSteps.state() == 6, "replay");
        PoolSteps.until(() -> PoolSteps.state() == 5, "replay over");
        assertArrayEquals(table, table());
    }

    /** The balls on the table and their places. */
    static int[] table() {
        // t[0] holds the mask, then ball i's x and y sit at 1+2i and 2+2i. Balls off the table
        // stay 0, so a pocketed ball's leftover place never counts.
        int[] t = new int[1 + 2 * Playfield.ballCount];
        t[0] = Playfield.ballsOnTable;
        for (int i = 0; i < Playfield.ballCount; i++) {
            if ((Playfield.ballsOnTable & 1 << i) != 0) {
                t[1 + 2 * i] = Playfield.positions[i][0];
                t[2 + 2 * i] = Playfield.positions[i][1];
            }
        }
        return t;
    }
}
