package com.dorbeno.j2me.lib.sys;

import billiards.BaseCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet base with the game thread: once the MIDlet shows its first screen the thread runs
 * init(), then every frame measures the frame time, dispatches the queued input events and runs
 * tick().
 */
public abstract class Application extends MIDlet implements Runnable {
    /** Frame period the loop aims for, in ms. */
    static final int FRAME_MILLIS = 50;

    /**
     * Set by the constructor, before the game thread starts.
     */
    public static Application instance;
    public static MIDlet midlet;
    public static Display display;

    /** The game thread keeps running while this is set. */
    public static boolean running = false;
    /** The app is paused; tick() is not run. */
    public static boolean paused = false;
    /** The "Please wait" message is drawn while this is set. */
    public static boolean loading = false;
    /** Set by the canvas when the loading message reached the screen. */
    public static boolean loadingShown = false;
    public static boolean inputIdle = true;

    /** Duration of the last frame in ms. */
    public static int frameTime = 0;
    /** Duration of the last frame in seconds, 16.16 fixed point. */
    public static int timeStep = 0;
    /** Start of the current frame; setting it to now keeps long work out of the next frame time. */
    public static long lastTickTime = 0;

    /** Set once init() has returned. */
    public boolean initialized = false;
    public long splashStartTime = 0;

    public Application() {
        instance = this;
        midlet = this;
        display = Display.getDisplay(this);
        running = true;
        // The thread starts from the constructor, so run() first waits for a shown screen.
        new Thread(this).start();
    }

    /** Runs once on the game thread before the first frame. */
    public void init() {
    }

    /** Runs every frame while the app is not paused. */
    public void tick() {
    }

    /**
     * Called between two fixed simulation steps of the given length (16.16 seconds); lets the
     * other threads run so input and painting keep up during long simulations.
     */
    public void tick(int step) {
        Thread.yield();
    }

    public void run() {
        // A screen is shown only once the MIDlet is started, so the subclass constructor has
        // returned by then.
        Displayable current = display.getCurrent();
        while (current == null || !current.isShown()) {
            // Polls once per frame period until a screen is up.
            sleep(FRAME_MILLIS);
            current = display.getCurrent();
        }

        init();
        initialized = true;
        // Stamped after init(), so the first frame time does not include init's duration.
        lastTickTime = System.currentTimeMillis();

        while (running) {
            long now = System.currentTimeMillis();
            frameTime = (int) (now - lastTickTime);
            // Milliseconds to 16.16 seconds: 50 ms gives (50 << 16) / 1000 = 3276, about 0.05.
            timeStep = (int) (((long) frameTime << 16) / 1000);
            lastTickTime = now;

            // Input is dispatched before tick() so the frame sees it, and this happens even while
            // paused.
            BaseCanvas.dispatchEvents();
            if (!paused) {
                tick();
            }
            // Images loaded during this frame have been shown with the loading message.
            finishLoading();

            // The wait is counted from the frame's start, so work done in tick() shortens the
            // sleep.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - now);
            // An overrun frame still sleeps 1 ms so that other threads get to run.
            sleep(wait > 0 ? wait : 1);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    protected void destroyApp(boolean unconditional) {
        // The loop ends after the frame in progress.
        running = false;
    }

    /** Pauses the app, as the platform does. */
    public void suspend() {
        pauseApp();
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void startLoading() {
        loading = true;
    }

    /** Draws a frame now if the loading message has not reached the screen yet. */
    public static void loadingTick() {
        // Draws only until the canvas reports the message shown, so it repeats at most until then.
        if (loading && !loadingShown) {
            BaseCanvas.refreshCanvas();
        }
    }

    /** One loading stage is done: the screen is brought up to date. */
    public static void advanceLoading() {
        yieldFrame();
    }

    public static void finishLoading() {
        loading = false;
    }

    public static void reportError(int code) {
        System.out.println("Application error " + code);
    }

    /** A state switch loads new resources, so the loading message is shown first. */
    public static void beginStateChange() {
        startLoading();
        loadingTick();
    }

    /** The old state is unloaded: its memory is reclaimed before the new state loads. */
    public static void endStateChange() {
        collectGarbage();
    }

    /** Lets one frame be painted, e.g. a logo shown while loading goes on. */
    public static void yieldFrame() {
        BaseCanvas.refreshCanvas();
        Thread.yield();
    }

    public static void resetInput() {
        BaseCanvas.resetInput();
    }

    /** Reclaims the images the caller has just dropped. */
    public static void releaseImages() {
        collectGarbage();
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Writes value with at least width characters, filled with pad on the left: 7 gives "007". */
    public static String padNumber(int value, int width, char pad) {
        StringBuffer s = new StringBuffer().append(value);
        while (s.length() < width) {
            // Never truncates: 1234 with width 3 stays "1234".
            s.insert(0, pad);
        }
        return s.toString();
    }

    /** Called when the music player stops. */
    public static void onSoundStopped() {
    }
}
