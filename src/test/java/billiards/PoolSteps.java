package billiards;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Test helper: the pool MIDlet booted to its main menu, and the key steps the pool job tests share
 * (menus are left only once their slide-in is over, Scene.state 1, as the menus ignore keys before).
 */
class PoolSteps {
    final EmulatorHarness h;

    /** Boots GameApp: first language, sound off, any key on the title, main menu. */
    PoolSteps() throws Exception {
        h = new EmulatorHarness("com.dorbeno.j2me.game.GameApp", new HashMap<String, String>());
        until(() -> Scene.currentScreen == Settings.langMenu, "language list");
        // The language list is awaited by screen only, not by Scene.state 1, so this pause gives
        // its slide-in time to end before FIRE.
        Thread.sleep(500);
        key(EmulatorHarness.FIRE);
        until(() -> Scene.currentScreen == Scene.modalDialog, "sound question");
        key(EmulatorHarness.SOFT_RIGHT);
        until(() -> GameApp.gameState == 0, "title");
        key(EmulatorHarness.FIRE);
        menu(Settings.mainMenu);
    }

    static void until(Callable<Boolean> condition, String what) throws Exception {
        // Every wait gives up after a minute, and the failure message names what never came.
        assertTrue("not reached: " + what, EmulatorHarness.waitFor(condition, 60000));
    }

    void key(int code) throws Exception {
        // The pauses before and after the 120 ms hold keep back-to-back key() calls from reaching
        // the game as one long press.
        Thread.sleep(250);
        h.press(code, 120);
        Thread.sleep(150);
    }

    /** Waits until menu is shown and takes keys. */
    void menu(Screen menu) throws Exception {
        until(() -> GameApp.gameState == 1 && Scene.currentScreen == menu && Scene.state == 1, "screen " + menu);
    }

    /** Moves down to item on the menu shown and selects it. */
    void choose(Menu menu, ClipView item) throws Exception {
        // At most one DOWN per item; the assert below fails if the item was never reached.
        for (int i = 0; i < menu.items.size() && menu.getSelected() != item; i++) {
            key(EmulatorHarness.DOWN);
        }
        assertTrue(menu.getSelected() == item);
        key(EmulatorHarness.FIRE);
    }

    /** Presses FIRE through the match's pages until the player is at the table (aim or ball in hand). */
    void toPlayersTurn() throws Exception {
        until(() -> GameApp.gameState == 2, "match");
        // The FIRE presses are bounded, and until() still waits after them in case the last press
        // acts late.
        for (int i = 0; i < 10 && state() != 1 && state() != 10; i++) {
            key(EmulatorHarness.FIRE);
        }
        until(() -> state() == 1 || state() == 10, "player's turn");
    }

    /** Presses FIRE through the frame's result pages until condition holds. */
    void fireUntil(Callable<Boolean> condition, String what) throws Exception {
        // The bound of 10 keeps a condition that never holds from looping forever; until() then
        // reports it.
        for (int i = 0; i < 10 && !condition.call(); i++) {
            key(EmulatorHarness.FIRE);
        }
        until(condition, what);
    }

    /** The player gives the frame up from the match menu. */
    void concedeFrame() throws Exception {
        // Up to five tries half a second apart, as one SOFT_RIGHT may not open the match menu.
        for (int i = 0; i < 5 && !PoolGame.menuOpen; i++) {
            key(EmulatorHarness.SOFT_RIGHT);
            Thread.sleep(500);
        }
        until(() -> PoolGame.menuOpen, "match menu");
        // Choosing helpOption is what ends the frame here, with state 12 expected next.
        choose(PoolGame.menu, PoolGame.helpOption);
        until(() -> state() == 12, "frame over");
    }

    static int state() {
        // -1 while no match state exists, a value no real state takes.
        return PoolGame.gameState == null ? -1 : PoolGame.gameState.state;
    }

    static String label(ClipView item) {
        return ((Label) item.content).text;
    }

    /** All the text put into d. */
    static String text(Dialog d) throws Exception {
        // parts is read by reflection; only its Label parts add text, other parts are skipped.
        Field f = Dialog.class.getDeclaredField("parts");
        f.setAccessible(true);
        Vector parts = (Vector) f.get(d);
        StringBuilder s = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Label) {
                s.append(((Label) part).text);
            }
        }
        return s.toString();
    }
}
