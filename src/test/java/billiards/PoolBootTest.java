/*
 * Boots the pool MIDlet through EmulatorHarness and drives it with key presses from the language
 * menu, past the sound question and the title, to the main menu. It then checks the painted
 * screen: the selected item's bar must appear in pixel column 4 with white label pixels on it.
 * Each waitFor polls a static of the running game and fails the test if its time runs out.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import org.junit.Test;

/** Boots the pool MIDlet headless and walks it to the main menu with the keys, through Application's loop. */
public class PoolBootTest {
    static final int HIGHLIGHT = 0x3a70b0;   // menubars.png frame 1, the selected item's bar

    @Test
    public void bootsThroughLanguageSoundQuestionAndTitleToTheMainMenu() throws Exception {
        EmulatorHarness h = new EmulatorHarness("com.dorbeno.j2me.game.GameApp", new HashMap<String, String>());
        assertTrue(EmulatorHarness.waitFor(() -> Scene.currentScreen == Settings.langMenu, 30000));
        assertEquals(1, GameApp.gameState);
        Thread.sleep(800);
        // DOWN moves one row, so FIRE picks the language at index 1, as checked on the next
        // screen.
        h.press(EmulatorHarness.DOWN, 120);                                  // Español
        Thread.sleep(400);
        h.press(EmulatorHarness.FIRE, 120);
        assertTrue(EmulatorHarness.waitFor(() -> Scene.currentScreen == Scene.modalDialog, 5000));   // "sound on?"
        assertEquals(1, Localizer.languageIndex);
        Thread.sleep(800);
        h.press(EmulatorHarness.SOFT_LEFT, 120);                             // yes
        assertTrue(EmulatorHarness.waitFor(() -> GameApp.gameState == 0, 5000));                  // title
        assertTrue(Settings.soundEnabled);
        Thread.sleep(800);
        h.press(EmulatorHarness.FIRE, 120);                                  // any key
        assertTrue(EmulatorHarness.waitFor(() -> GameApp.gameState == 1 && Scene.currentScreen == Settings.mainMenu, 5000));
        assertSame(Settings.playItem, Settings.mainMenu.getSelected());  // "PLAY"
        // The selected item's bar is on screen with its label drawn over it.
        int[] bar = new int[2];
        // A lambda cannot assign locals, so the bar's first and last matching rows go into the
        // array; every poll resets them to −1.
        assertTrue("no highlight bar", EmulatorHarness.waitFor(() -> {
            BufferedImage s = h.screen();
            bar[0] = bar[1] = -1;
            for (int y = 0; y < s.getHeight(); y++) {
                if ((s.getRGB(4, y) & 0xffffff) == HIGHLIGHT) {
                    bar[1] = y;
                    if (bar[0] < 0) bar[0] = y;
                }
            }
            return bar[0] >= 0;
        }, 15000));
        // The screen is read again after the wait, and white pixels between x 40 and 199 on the
        // bar's rows count as its label.
        BufferedImage s = h.screen();
        int top = bar[0], bottom = bar[1];
        int white = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = 40; x < 200; x++) {
                if ((s.getRGB(x, y) & 0xffffff) == 0xffffff) white++;
            }
        }
        assertTrue("no label on the highlight bar: " + white, white > 30);
        h.saveScreen(new File("target/pool-main-menu.png"));
        h.stop();
    }
}
