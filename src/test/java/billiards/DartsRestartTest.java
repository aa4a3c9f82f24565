/*
 * Checks that a career, its unlocked modes and the settings survive an exit. The first phase runs
 * the MIDlet with file-backed record stores under a temporary user.home, plays a new career, and
 * exits through the menu. The second phase loads the harness, the game and the emulator again from
 * their code-source locations into a URLClassLoader with no shared parent classes, so every static
 * starts fresh. That new instance is driven and read only through reflection. The temporary home
 * directory is deleted at the end.
 */
package billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.Main;

/**
 * Plays a new career with record stores in files, quits with Exit / Yes, then starts the MIDlet
 * again in a fresh class loader (new statics, as after a restart) and finds the career, the
 * unlocked modes and the settings record again.
 */
public class DartsRestartTest {
    static EmulatorHarness h;

    static void key(int code) throws Exception {
        Thread.sleep(300);
        h.press(code, 100);
    }

    /**
     * Every step gets up to 30 s, since the second start loads all classes again.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        assertTrue(EmulatorHarness.waitFor(condition, 30000));
    }

    /**
     * Splits "package.Class.field" at the last dot, loads that class through the given loader and
     * reads the static field; setAccessible lets non-public fields be read.
     */
    static Object get(ClassLoader world, String name) throws Exception {
        Field f = world.loadClass(name.substring(0, name.lastIndexOf('.'))).getDeclaredField(name.substring(name.lastIndexOf('.') + 1));
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void careerModesAndSettingsAreFoundAgainAfterARestart() throws Exception {
        // user.home is redirected before the harness starts, so the file stores are written under
        // the temporary directory checked below.
        File home = Files.createTempDirectory("darts-home").toFile();
        System.setProperty("user.home", home.getPath());
        EmulatorHarness.rms = "file";
        Map<String, String> props = new HashMap<String, String>();
        h = new EmulatorHarness("unnamed.Main", props);
        until(() -> FlowController.currentState == 1);
        key(EmulatorHarness.FIRE);
        until(() -> FlowController.currentState == 2);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);
        until(() -> FlowController.currentState == 4);
        key(EmulatorHarness.FIRE);                      // career
        until(() -> FlowController.currentState == 5);
        key(EmulatorHarness.FIRE);                      // new game
        until(() -> FlowController.currentState == 18);
        // Three RIGHT presses choose character index 3, which is read back after the restart as
        // selectedLevel 3.
        for (int k = 0; k < 3; k++) {
            key(EmulatorHarness.RIGHT);
        }
        key(EmulatorHarness.FIRE);
        until(() -> FlowController.currentState == 19);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.RIGHT);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);                      // "AB"
        until(() -> Main.currentAction == 2 && Main.actionReady && GameMenuScreen.tutorialActive);
        // Set directly in the running career; the quit below saves them.
        GameMenuScreen.score = 2500;                    // as won matches would leave them
        GameMenuScreen.levelUnlocked[4] = 1;
        key(EmulatorHarness.SOFT_RIGHT);
        key(EmulatorHarness.UP);
        key(EmulatorHarness.FIRE);                      // skip the tutorial
        until(() -> !GameMenuScreen.tutorialActive);
        // Opening the pub counts the unlocked modes: with entry 4 unlocked, unlockedModeCount
        // becomes 5 when the hub is idle again.
        key(EmulatorHarness.FIRE);                      // the pub counts the unlocked modes
        until(() -> GameMenuScreen.screenState == 2);
        key(EmulatorHarness.SOFT_RIGHT);
        until(() -> GameMenuScreen.screenState == -1 && FlowController.unlockedModeCount == 5);
        key(EmulatorHarness.SOFT_RIGHT);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);                      // quit to the main menu
        until(() -> Main.currentAction == 1 && FlowController.currentState == 4);
        // DOWN on the main menu wheel selects exit. State 9 asks for confirmation, and DOWN moves
        // to yes.
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);
        until(() -> FlowController.currentState == 9);
        key(EmulatorHarness.DOWN);
        key(EmulatorHarness.FIRE);                      // exit: yes
        // Main.instance is null once the exit has taken the MIDlet down.
        until(() -> Main.instance == null);

        // The code-source locations of the test classes, the game classes and the emulator library
        // make up the whole class path of the new loader.
        URL[] path = {EmulatorHarness.class.getProtectionDomain().getCodeSource().getLocation(),
            Main.class.getProtectionDomain().getCodeSource().getLocation(),
            org.microemu.app.Common.class.getProtectionDomain().getCodeSource().getLocation()};
        // The system loader's parent is used as parent, so none of these classes is shared with
        // the first run.
        ClassLoader world = new URLClassLoader(path, ClassLoader.getSystemClassLoader().getParent());
        Class<?> harness = world.loadClass("billiards.EmulatorHarness");
        // rms is a static of the newly loaded harness class, so it has to be set again on that
        // copy.
        harness.getField("rms").set(null, "file");
        Object h2 = harness.getConstructor(String.class, Map.class).newInstance("unnamed.Main", props);
        // Reads the flow state from the new loader's classes; the first run's FlowController still
        // holds its old values.
        Callable<Integer> state = () -> (Integer) get(world, "billiards.FlowController.currentState");
        until(() -> state.call() == 1);
        // press is called through reflection on the new harness object; the key code is an int, so
        // the first loader's constant can be passed.
        harness.getMethod("press", int.class, long.class).invoke(h2, EmulatorHarness.FIRE, 100L);
        until(() -> state.call() == 2);
        Thread.sleep(300);
        harness.getMethod("press", int.class, long.class).invoke(h2, EmulatorHarness.FIRE, 100L);
        until(() -> state.call() == 4);
        Thread.sleep(300);
        harness.getMethod("press", int.class, long.class).invoke(h2, EmulatorHarness.FIRE, 100L);
        until(() -> state.call() == 5);
        // Values read after the restart can only have come from the stores on disk, since every
        // static started empty.
        assertEquals(2, get(world, "billiards.FlowController.itemCount"));        // "continue" is offered
        assertEquals("AB", get(world, "billiards.FlowController.playerName"));
        assertEquals((byte) 3, get(world, "billiards.GameMenuScreen.selectedLevel"));
        assertEquals(2500, get(world, "billiards.GameMenuScreen.score"));
        assertEquals((byte) 5, get(world, "billiards.FlowController.unlockedModeCount"));
        // The file stores are kept in .microemulator/suite-null under user.home, one .rs file per
        // store.
        String[] stores = new File(home, ".microemulator/suite-null").list();
        Arrays.sort(stores);
        assertEquals("[GAM.rs, LOK.rs, SYS.rs]", Arrays.toString(stores));
        Thread.sleep(1000);
        harness.getMethod("saveScreen", File.class).invoke(h2, new File("target/darts-continue.png"));
        // Deletes the temporary tree in reverse path order, so each directory is already empty
        // when it is deleted.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
}
