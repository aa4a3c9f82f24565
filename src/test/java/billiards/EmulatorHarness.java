package billiards;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import unnamed.Main;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: boots a MIDlet in this JVM with MicroEmulator's own classes (no window), a 240x320
 * device, record stores in memory (kept for later boots in this JVM) or files (see rms) and the MIDlet classes from
 * the test class path, so tests can read its statics. Key presses go to the current Displayable as
 * the device maps them; every repaint is painted into an off-screen image that screen() returns.
 * One MIDlet per JVM: its statics live on, so boot once per test class (surefire runs each class
 * in a fresh JVM); a restart within a test boots with fresh set.
 */
public class EmulatorHarness {
    /** Key codes of MicroEmulator's device: soft keys, arrows, select (FIRE). Digits are '0'..'9'. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8;

    /**
     * One-element holder: the anonymous DisplayComponent paints into it, and it is also the lock
     * shared by painting and screen().
     */
    final J2SEMutableImage[] screen = new J2SEMutableImage[1];
    /** Record store manager: "memory" (fresh each boot) or "file" (under user.home/.microemulator). */
    public static String rms = "memory";
    /** The URL of the MIDlet's last platformRequest. */
    public static String lastRequest;
    /** Record stores of every boot in this JVM, so a second boot (a restart) sees what the first wrote. */
    static RecordStoreManager stores;

    /** Starts midletClass with the given application properties (as a JAD would give them). */
    public EmulatorHarness(String midletClass, Map<String, String> properties) throws IOException {
        this(midletClass, properties, false);
    }

    /**
     * fresh: the MIDlet's classes are loaded anew by MicroEmulator's MIDlet class loader, so a restart in
     * this JVM starts from clean statics (read them with get); otherwise they are the test's own classes.
     */
    public EmulatorHarness(String midletClass, Map<String, String> properties, boolean fresh) throws IOException {
        // The MIDlet gets its application properties through this temporary JAD, deleted when the
        // JVM exits.
        File jad = File.createTempFile("harness", ".jad");
        jad.deleteOnExit();
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        // MIDlet-1 is name, icon (empty) and class; the other three attributes fill the required
        // MIDlet-* fields.
        w.write("MIDlet-1: Test, , " + midletClass + "\nMIDlet-Name: Test\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n");
        for (Map.Entry<String, String> e : properties.entrySet()) {
            w.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        w.close();
        // Listeners are ignored because every repaint request is painted at once into screen[0].
        final DisplayComponent display = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public void removeDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public MutableImage getDisplayImage() {
                return screen[0];
            }

            public void repaintRequest(int x, int y, int width, int height) {
                MIDletAccess access = MIDletBridge.getMIDletAccess();
                // Repaints before the MIDlet has set a Displayable are dropped, so screen[0] stays
                // null until a real paint.
                if (access == null || access.getDisplayAccess() == null || access.getDisplayAccess().getCurrent() == null) {
                    return;
                }
                J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
                synchronized (screen) {
                    // The image is created on the first paint at the device's full size, 240x320
                    // as set by --resizableDevice.
                    if (screen[0] == null) {
                        screen[0] = new J2SEMutableImage(dd.getFullWidth(), dd.getFullHeight());
                    }
                    Graphics g = screen[0].getImage().getGraphics();
                    dd.paintDisplayable(g, x, y, width, height);
                    g.dispose();
                }
            }
        };
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources load through the running MIDlet's class, so a fresh boot reads them
                // with its own class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Keeps the URL for tests; returning false tells the MIDlet it need not exit for the
            // request.
            public boolean platformRequest(String url) {
                lastRequest = url;
                return false;
            }
        };
        Common emulator = new Common(context);
        // --resizableDevice sets the 240x320 screen; the JAD supplies the properties; the last
        // argument is the MIDlet class to start.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", rms,
                "--resizableDevice", "240", "320", "--propertiesjad", jad.getAbsolutePath(), midletClass));
        // Without fresh, the MIDlet's classes are the test's own, so tests read its statics
        // directly.
        if (!fresh) {
            args.add(0, "--usesystemclassloader");
        }
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Only the first boot's record store manager is kept, and every later boot in this JVM
        // reuses it. rms therefore takes effect only on that first boot.
        if (stores == null) {
            stores = emulator.getRecordStoreManager();
        }
        emulator.setRecordStoreManager(stores);
        // Starts the MIDlet; the constructor returns once the emulator has been asked to run it.
        emulator.initMIDlet(true);
    }

    static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The Displayable on screen, or null before the MIDlet set one. */
    public Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** Presses and releases a key, holding it for holdMillis (the game loop must see it down). */
    public void press(int keyCode, long holdMillis) throws InterruptedException {
        // Fetched once so the release below goes to the same display as the press.
        DisplayAccess display = displayAccess();
        display.keyPressed(keyCode);
        // The key stays down for holdMillis, long enough for the game loop to see it.
        Thread.sleep(holdMillis);
        display.keyReleased(keyCode);                  // to the same display, should the press have ended the MIDlet
    }

    /** The platform pauses the MIDlet (pauseApp), as when its window is hidden, and starts it again. */
    public void hide() {
        // Only pauses; show() must follow to resume the MIDlet.
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    public void show() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** Waits until condition holds or timeoutMillis pass; returns whether it held. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The condition is checked at least once and then every 20 ms; it returns false only after
        // the deadline has passed. An exception thrown by the condition propagates.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits (30 s) for the darts match to be in play. */
    public static void awaitDartsMatch() throws Exception {
        // All three must hold together: the action, its readiness and the darts state (3, in
        // play).
        assertTrue(waitFor(() -> Main.currentAction == 3 && Main.actionReady && DartsGame.state == 3, 30000));
    }

    /** Leaves the darts match as a user does: right soft key, the pause popup's last row (quit), select. */
    public void quitDartsMatch() throws Exception {
        awaitDartsMatch();
        // The right soft key opens the pause popup, which the darts game reports as state 2.
        press(SOFT_RIGHT, 100);
        assertTrue(waitFor(() -> DartsGame.state == 2, 10000));
        // A single UP from the popup's opening selection must land on its last row, popupCount -
        // 1, the quit row.
        press(UP, 100);
        assertTrue(waitFor(() -> ReelWheel.selected == DartsGame.popupCount - 1, 10000));
        press(FIRE, 100);
    }

    /** A copy of the last painted screen (240x320), or null before the first paint. */
    public BufferedImage screen() {
        synchronized (screen) {
            if (screen[0] == null) {
                return null;
            }
            // A copy drawn into an RGB image: later paints do not change what the caller holds,
            // and alpha is dropped.
            BufferedImage copy = new BufferedImage(screen[0].getWidth(), screen[0].getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(screen[0].getImage(), 0, 0, null);
            return copy;
        }
    }

    public void saveScreen(File png) throws IOException {
        // Call only after a paint; screen() is null before the first one.
        ImageIO.write(screen(), "png", png);
    }

    /** A static field of the running MIDlet's class className (for a fresh boot, whose classes are not the test's). */
    public Object get(String className, String field) throws Exception {
        // Uses the running MIDlet's class loader, so a fresh boot's classes are found, not the
        // test's. Only public static fields can be read.
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return Class.forName(className, true, loader).getField(field).get(null);
    }

    /** Ends the MIDlet as the platform would (destroyApp, then the emulator lets go of it). */
    public void stop() throws Exception {
        // Does nothing when no MIDlet is running, so it can be called after the MIDlet has ended
        // itself.
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null) {
            access.destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
        }
    }
}
