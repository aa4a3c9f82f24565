package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Boots the darts MIDlet headless and walks it to the main menu with the keys, through Main's own loop. */
public class DartsBootTest {
    final List<Integer> seen = new ArrayList<Integer>();

    /** Waits for a FlowController state, noting every state passed on the way (not -1, "none yet"). */
    boolean reach(final int state, long millis) throws Exception {
        return EmulatorHarness.waitFor(() -> {
            int now = FlowController.currentState;
            if (now != -1 && (seen.isEmpty() || seen.get(seen.size() - 1) != now)) {
                seen.add(now);
            }
            return now == state;
        }, millis);
    }

    @Test
    public void bootsThroughSplashLanguageAndVolumeToTheMainMenuWheel() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        props.put("GameLinkEnabled", "true");
        EmulatorHarness h = new EmulatorHarness("unnamed.Main", props);
        assertTrue(reach(1, 30000));
        Thread.sleep(800);
        h.press(EmulatorHarness.DOWN, 100);
        Thread.sleep(300);
        h.press(EmulatorHarness.FIRE, 100);
        assertTrue(reach(2, 5000));
        assertEquals(1, FlowController.languageIndex);
        Thread.sleep(800);
        h.press('8', 100);                                   // digit 8 is "down" too
        Thread.sleep(300);
        h.press(EmulatorHarness.SOFT_LEFT, 100);
        assertTrue(reach(4, 10000));
        assertEquals(1, MusicPlayer.volumeIndex);
        assertTrue(MusicPlayer.musicEnabled);
        seen.remove(Integer.valueOf(20));                    // the loader (20) may pass between two looks
        assertEquals("[0, 1, 2, 3, 4]", seen.toString());
        // Up turns the wheel to the next entry.
        assertEquals(0, ReelWheel.selected);
        Thread.sleep(1500);
        h.press(EmulatorHarness.UP, 100);
        assertTrue(EmulatorHarness.waitFor(() -> ReelWheel.selected == 1, 2000));
        // The caption bar's red top line, painted by FlowController through GameCanvas.
        assertTrue(EmulatorHarness.waitFor(() -> (h.screen().getRGB(120, 190) & 0xffffff) == 0xee3300, 10000));
        h.saveScreen(new File("target/darts-main-menu.png"));
        h.stop();
    }
}
