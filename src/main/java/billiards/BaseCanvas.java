package billiards;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/*
 * The basic canvas with event forwarding and key handling.
 */
public abstract class BaseCanvas {
    /** Key state bits (values of keyState). */
    static final int KEY_UP = 0x1;
    static final int KEY_LEFT = 0x2;
    static final int KEY_RIGHT = 0x4;
    static final int KEY_DOWN = 0x8;
    static final int KEY_FIRE = 0x10;
    static final int KEY_UP_LEFT = 0x20;
    static final int KEY_UP_RIGHT = 0x40;
    static final int KEY_DOWN_LEFT = 0x80;
    static final int KEY_DOWN_RIGHT = 0x100;
    static final int KEY_LEFT_SOFT_ALT = 0x200;
    static final int KEY_RIGHT_SOFT_ALT = 0x400;
    static final int KEY_POINTER = 0x800;
    static final int KEY_ZERO = 0x1000;
    static final int KEY_POUND_BUTTON = 0x2000;
    static final int KEY_STAR_BUTTON = 0x4000;
    static final int KEY_LEFT_SOFT = 0x8000;
    static final int KEY_RIGHT_SOFT = 0x10000;
    static final int KEY_DIGIT = 0x20000;

    /** Device key codes of the soft keys. */
    static final int KEYCODE_LEFT_SOFT = -6;
    static final int KEYCODE_RIGHT_SOFT = -7;
    static final int KEYCODE_RIGHT_SOFT2 = -11;

    /** Currently active canvas. */
    public static BaseCanvas screen;

    /** Marks that the canvas should be redrawn because of important changes. */
    public static boolean redraw = true;

    /** Currently active clipping rectangle. */
    public static Rect2 clipRect = new Rect2(0, 0, 240, 320);

    /** Width of the canvas/screen. */
    public static int screenWidth = 240;

    /** Height of the canvas/screen. */
    public static int screenHeight = 320;

    /** Y coordinate of the lower bar. */
    public static int bottomBarY = screenHeight - 24;

    /** Size of the canvas clip rectangle stack. */
    private static int stackSize = 5;
    /** Canvas clip rectangle stack. */
    private static Rect2[] clipStack = new Rect2[stackSize];
    /** Canvas clip rectangle stack top. */
    private static int stackTop;

    /** Horizontal scaling factor in 16.16 format. */
    public static int scaleX = 1 << 16;

    /** Vertical scaling factor in 16.16 format. */
    public static int scaleY = 1 << 16;

    /** Depth of paused-counter. */
    public static int pauseDepth = 0;

    /** Indicates that the canvas is set up. */
    public boolean ready = false;

    /** Frames drawn. */
    public static int frameCount = 0;

    /** Button state (bitfield of KEY_X values). */
    public static int keyState = 0;

    /** Button state at the previous event dispatch. */
    public static int lastKeyState = 0;

    /** Last digit pressed or -1. */
    public static int digitKey = -1;

    /** Set while a tap's emulated key 5 is down; the next event dispatch releases it. */
    private static boolean tapHeld = false;

    /** Number of events available. */
    private static int eventCount = 0;
    /** Event code FIFO. Contains a key code or packed pointer-coordinates.
     * @see #eventTypes
     */
    private static int[] eventCodes = new int[10];
    /** Event type FIFO. Contains type as in keyPressed and so on.
     * @see #eventCodes
     */
    private static int[] eventTypes = new int[10];

    /** The canvas implement to draw. */
    public static GameCanvas2 canvas = null;

    /** Set once the landscape warning has been drawn. */
    static boolean warningDrawn = false;

    static int reservedA = 0;
    static int reservedB = 0;

    static final short[] zeroShorts = new short[1];
    static final byte[] zeroBytes = new byte[1];
    static int reservedC = 0;

    /** Contains the "landscape mode is not supported" message in
     * various languages. */
    static final String[][] landscapeMessages = {
        {"Landscape mode", "is not supported"},
        {"Le mode paysage", "n'est pas compatible"},
        {"Modalit\u00e0 orizzontale", "non supportata"},
        {"Bildwiedergabe im", "Querformat wird", "nicht unterst\u00fctzt"},
        {"No compatible con", "la configuraci\u00f3n de", "pantalla horizontal"}
    };

    /** Language of the landscape message; English until a listed language is found. */
    static int langIndex = 0;

    /** Flag to control to draw the landscape mode warning. */
    public static boolean landscapeAllowed = false;
    /** Currently in landscape mode (landscape not supported). */
    public static boolean landscapeMode = false;
    /** The app is paused. */
    public static boolean paused = false;

    /** Position of the last pointer-pressed event. */
    public static int pressX, pressY;
    /** Last pointer position. */
    public static int dragX, dragY;
    /** Flag for an active exit dialog. */
    public static boolean exitDialogOpen = false;
    public static boolean reservedD = false;
    /** The main menu offers the "More games" link (the JAD names URL-MoreGames). */
    public static boolean moreGamesEnabled = false;

    // ************************* EXIT DIALOG **************************** //
    /** Texts for the additional link shown in the exit dialog. */
    public static String[] moreGamesLabels = {
        "GET MORE GAMES",
        "MAS JUEGOS",
        "PLUS DE JEUX",
        "MEHR SPIELE",
        "ALTRI GIOCHI"};

    /** Short language codes for the moreGamesLabels. */
    public static String[] languageCodes = {
        "en", "es", "fr", "de", "it"
    };

    /** Message shown in the exit-dialog, per language. */
    public static String[] exitMessages = {
        "THE GAME WILL NOW EXIT AND DIRECT YOU TO THE MOBILE WEB SITE. ARE YOU SURE YOU WANT TO EXIT THE GAME?",
        "EL JUEGO SE CERRAR\u00c1 Y TE LLEVAR\u00c1 AL SITIO WEB M\u00d3VIL. \u00bfEST\u00c1S SEGURO DE QUE DESEAS SALIR DEL JUEGO?",
        "VOUS ALLEZ QUITTER LE JEU ET \u00caTRE DIRIG\u00c9 VERS LE SITE WEB POUR T\u00c9L\u00c9PHONE PORTABLE. VOULEZ-VOUS VRAIMENT QUITTER LE JEU ?",
        "DANN WIRD DAS SPIEL BEENDET UND DIE WAP-WEBSITE AUFGERUFEN. M\u00d6CHTEST DU WIRKLICH DAS SPIEL VERLASSEN?",
        "ORA USCIRAI DAL GIOCO E VERRAI PORTATO AL SITO WEB PER CELLULARI. VUOI DAVVERO USCIRE DAL GIOCO?"};

    /** Creates a new screen and a new canvas, if necessary. */
    public BaseCanvas(boolean x) {

        /* Use only one canvas per midlet, not per screen. */
        if (canvas == null) {
            // One canvas is shared by every screen; later screens reuse it and only change
            // BaseCanvas.screen.
            canvas = new GameCanvas2();

            Application.display.setCurrent(canvas);
            moreGamesEnabled = ((MIDlet) Application.instance).getAppProperty("URL-MoreGames") != null;
        }
    }

    public static void pushClip(Rect2 newClip) {
        // The stack holds stackSize (5) entries; each push must be matched by a popClip, and
        // paintFrame clears it every frame.
        clipStack[stackTop++] = clipRect;
        clipRect = newClip;
    }

    public static void popClip() {
        if (stackTop > 0) {
            // Popping an empty stack does nothing and leaves clipRect unchanged.
            clipRect = clipStack[stackTop - 1];
            clipStack[--stackTop] = null;
        }
    }

    public static void popAllClips() {
        while (stackTop > 0) {
            popClip();
        }
    }

    /**
     * Dispatches the queued input events to the current screen. While the
     * exit dialog is open, only the release of the fire key is handled and
     * closes the dialog.
     */
    public static void dispatchEvents() {
        if (tapHeld) {
            tapHeld = false;
            screen.keyReleased(Canvas.KEY_NUM5);
        }
        // The previous state is kept before dispatch so screens can detect edges by comparing
        // keyState with lastKeyState after this call.
        lastKeyState = keyState;

        // Events are replayed in arrival order; eventTypes and eventCodes share an index, so both
        // arrays must always be written together.
        for (int i = 0; i < eventCount; i++) {
            if (exitDialogOpen) {
                // The exit dialog is open.
                if ((eventTypes[i] == 2) && (isFireKey(eventCodes[i]))) {
                    closeExitDialog();
                }
                continue;
            }

            // Type codes: 1 key press, 2 key release, 3 pointer press, 4 pointer release, 5
            // pointer drag; other values are ignored.
            switch (eventTypes[i]) {
                case 1:
                    screen.keyPressed(eventCodes[i]);
                    break;
                case 2:
                    screen.keyReleased(eventCodes[i]);
                    break;
                case 3:
                    // Pointer events pack x in the high 16 bits and y in the low 16 bits, e.g.
                    // x=10, y=20 is stored as 0x000A0014.
                    screen.pointerPressed(eventCodes[i] >> 16,
                            eventCodes[i] & 0xffff);
                    break;
                case 4:
                    screen.pointerReleased(eventCodes[i] >> 16,
                            eventCodes[i] & 0xffff);
                    break;
                case 5:
                    screen.pointerDragged(eventCodes[i] >> 16,
                            eventCodes[i] & 0xffff);
                    break;
            }
        }

        // The queue is emptied only after the whole batch has been handled, so handlers here run
        // before new events can be counted.
        eventCount = 0;
    }

    public static void setScreen(BaseCanvas nextScreen) {
        // Make sure all key-events get consumed.
        if (nextScreen != null) {
            // Input is cleared so keys held on the old screen do not act on the new one.
            resetInput();
        }

        // Reset the input again if a screen was active before.
        if (screen != null) {
            resetInput();
        }

        // Make next the current.
        screen = nextScreen;
    }

    public void repaintCanvas() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public static void refreshCanvas() {
        if (canvas != null) {
            canvas.refresh();
        }
    }

    public static int toGameAction(int keyCode) {
        try {
            // Any exception from the platform mapping is treated as "no game action" (0).
            return canvas.getGameAction(keyCode);

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Must be overriden to draw the canvas.
     * @param g Graphics-object to use.
     */
    public abstract void render(Graphics g);

    /**
     * Busy-waits in 50 ms steps; it returns only after another thread sets ready.
     */
    public void waitUntilReady() {
        while (!ready) {
            try {
                Thread.sleep(50);

            } catch (Exception e) {
                // Do nothing.
            }
        }
    }

    /** Computes the scaling factors as
     * 16.16 fixed point values. */
    public static void computeScale(int canvasWidth, int canvasHeight) {
        /* Compute the scale. */
        scaleX = (int) ((((long) (screenWidth << 16)) << 16)
                / (canvasWidth << 16));
        scaleY = (int) ((((long) (screenHeight << 16)) << 16)
                / (canvasHeight << 16));
    }

    /**
     * Converts a canvas coordinate with scaleX; with scaleX 32768, canvasX 100 gives
     * (32768*6553600)>>16 = 3276800, then >>16 = 50.
     */
    public static int toScreenX(int canvasX) {
        int x = ((scaleX ^ (canvasX << 16)) & 0x8000000) != 0
                ? -(int) ((((long) -scaleX) * (canvasX << 16)) >> 16)
                : (int) ((((long) scaleX) * (canvasX << 16)) >> 16);
        // Negative results are shifted as magnitudes so the result rounds toward zero instead of
        // toward minus infinity.
        return x < 0 ? -(-x >> 16) : x >> 16;
    }

    public static int toScreenY(int canvasY) {
        int y = ((scaleY ^ (canvasY << 16)) & 0x8000000) != 0
                ? -(int) ((((long) -scaleY) * (canvasY << 16)) >> 16)
                : (int) ((((long) scaleY) * (canvasY << 16)) >> 16);
        return y < 0 ? -(-y >> 16) : y >> 16; // rounds toward zero
    }

    /** Draws the landscape mode warning. */
    static void drawLandscapeWarning(Graphics g) {
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(0);
        if (!warningDrawn) {
            warningDrawn = true;
        }

        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor((255) | (255 << 8) | (255 << 16));

        int x = canvas.getWidth() / 2;
        int y = canvas.getHeight() / 2;

        // The logical screen size is forced back to 240x320 while the warning is shown.
        screenWidth = 240;
        screenHeight = 320;

        // langIndex keeps its previous value when the language is none of the five listed; the
        // index order must match landscapeMessages.
        if (Localizer.currentCode().equals("en")) {
            langIndex = 0;
        } else {
            if (Localizer.currentCode().equals("fr")) {
                langIndex = 1;
            } else {
                if (Localizer.currentCode().equals("it")) {
                    langIndex = 2;
                } else {
                    if (Localizer.currentCode().equals("de")) {
                        langIndex = 3;
                    } else {
                        if (Localizer.currentCode().equals("es")) {
                            langIndex = 4;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < landscapeMessages[langIndex].length; i++) {
            g.drawString(landscapeMessages[langIndex][i], x, y,
                    Graphics.HCENTER | Graphics.BOTTOM);
            // Each message line is drawn one font height plus 2 pixels below the previous one.
            y += (g.getFont().getHeight() + 2);
        }
    }

    /**
     * Paints the current screen to the graphics context
     * and takes care of pausing/unpausing.
     */
    public void paintFrame(Graphics g) {
        // Nothing is drawn until the canvas is set up.
        if (!ready) {
            return;
        }

        // Clip pushes never survive into the next frame.
        popAllClips();

        // Check whether the canvas has changed to landscape-mode.
        if ((canvas.getWidth() > 240)
                && (canvas.getHeight() < 320) && landscapeAllowed) {
            // The screen is in landscape mode, draw a warning.

            // Pause the game.
            if (!paused) {
                // The paused flag is checked first so suspend and resume run once per change of
                // orientation, not every frame.
                suspendApp();
            }

            landscapeMode = true;
        } else {
            // Restart the game if it has been in landscape mode before.
            if (paused) {
                resumeApp();
            }

            landscapeMode = false;
        }

        if (landscapeMode) {
            drawLandscapeWarning(g);
            return;
        }

        // Render the scene and draw the dialogs on top of it.
        try {
            // Exceptions from a screen's render are printed and the frame still gets its overlays
            // drawn.
            render(g);
        } catch (Exception E) {
            E.printStackTrace();
        }

        // Dialog and loading message are drawn after render so they appear on top of the scene.
        if (exitDialogOpen) {
            // The exit dialog.
            drawExitDialog(g);
        }

        if (Application.loading) { // Show the loading message.
            drawLoadingMessage(g);
            // Records that the loading message reached the screen in this frame.
            Application.loadingShown = true;

        } else {
            Application.loadingShown = false;
        }

        redraw = false;

        frameCount++;
    }

    /** Handles key-press events. */
    protected void keyPressed(int keyCode) {

        // Key presses are ignored while the landscape warning is shown; releases are still handled
        // so held keys can clear.
        if (landscapeMode) {
            return;
        }
        if (!ready) {
            return;
        }

        Application.inputIdle = false;

        digitKey = -1;
        // Digit keys set KEY_DIGIT and remember the digit, e.g. '7' gives digitKey 7; any other
        // key resets digitKey to -1.
        if ((keyCode >= '0') && (keyCode <= '9')) {
            digitKey = keyCode - '0';
            keyState |= KEY_DIGIT;
        }

        if (keyCode == KEYCODE_LEFT_SOFT) {
            keyState |= KEY_LEFT_SOFT;
        }

        if ((keyCode == KEYCODE_RIGHT_SOFT) ||
                (keyCode == KEYCODE_RIGHT_SOFT2)) {
            keyState |= KEY_RIGHT_SOFT;
        }

        try {
            switch (toGameAction(keyCode)) {
                case Canvas.UP:
                    keyState |= KEY_UP;
                    break;
                case Canvas.LEFT:
                    keyState |= KEY_LEFT;
                    break;
                case Canvas.RIGHT:
                    keyState |= KEY_RIGHT;
                    break;
                case Canvas.DOWN:
                    keyState |= KEY_DOWN;
                    break;
                // Some devices report soft keys as FIRE, so FIRE is not set for the soft key
                // codes.
                case Canvas.FIRE:
                    /* Skip generic fire if keyCode specifies soft buttons.*/
                    if (!((keyCode == KEYCODE_LEFT_SOFT)
                            || (keyCode == KEYCODE_RIGHT_SOFT)
                            || (keyCode == KEYCODE_RIGHT_SOFT2))) {
                        keyState |= KEY_FIRE;
                    }
                    break;
            }
            // Number keys act as a direction pad in addition to the game actions: 2/4/6/8 move, 5
            // fires, 1/3/7/9 are diagonals.
            switch (keyCode) {
                case Canvas.KEY_POUND:
                    keyState |= KEY_POUND_BUTTON;
                    break;
                case Canvas.KEY_STAR:
                    keyState |= KEY_STAR_BUTTON;
                    break;
                case Canvas.KEY_NUM0:
                    keyState |= KEY_ZERO;
                    break;
                case Canvas.KEY_NUM1:
                    keyState |= KEY_UP_LEFT;
                    break;
                case Canvas.KEY_NUM2:
                    keyState |= KEY_UP;
                    break;
                case Canvas.KEY_NUM3:
                    keyState |= KEY_UP_RIGHT;
                    break;
                case Canvas.KEY_NUM4:
                    keyState |= KEY_LEFT;
                    break;
                case Canvas.KEY_NUM5:
                    keyState |= KEY_FIRE;
                    break;
                case Canvas.KEY_NUM6:
                    keyState |= KEY_RIGHT;
                    break;
                case Canvas.KEY_NUM7:
                    keyState |= KEY_DOWN_LEFT;
                    break;
                case Canvas.KEY_NUM8:
                    keyState |= KEY_DOWN;
                    break;
                case Canvas.KEY_NUM9:
                    keyState |= KEY_DOWN_RIGHT;
                    break;
            }

        } catch (Exception e) {
        }
    }

    protected void keyReleased(int keyCode) {
        if (!ready) {
            return;
        }

        // Releasing a soft key clears both its bit and its _ALT bit.
        if (keyCode == KEYCODE_LEFT_SOFT) {
            keyState &= ~(KEY_LEFT_SOFT
                    | KEY_LEFT_SOFT_ALT);
        }

        if ((keyCode == KEYCODE_RIGHT_SOFT) ||
                (keyCode == KEYCODE_RIGHT_SOFT2)) {
            keyState &= ~(KEY_RIGHT_SOFT
                    | KEY_RIGHT_SOFT_ALT);
        }

        if ((keyCode >= '0') && (keyCode <= '9')) {
            keyState &= ~KEY_DIGIT;
        }

        try {
            switch (toGameAction(keyCode)) {
                case Canvas.UP:
                    keyState &= ~KEY_UP;
                    break;
                case Canvas.LEFT:
                    keyState &= ~KEY_LEFT;
                    break;
                case Canvas.RIGHT:
                    keyState &= ~KEY_RIGHT;
                    break;
                case Canvas.DOWN:
                    keyState &= ~KEY_DOWN;
                    break;
                case Canvas.FIRE:
                    keyState &= ~KEY_FIRE;
                    break;
            }
            switch (keyCode) {
                case Canvas.KEY_POUND:
                    keyState &= ~KEY_POUND_BUTTON;
                    break;
                case Canvas.KEY_STAR:
                    keyState &= ~KEY_STAR_BUTTON;
                    break;
                case Canvas.KEY_NUM0:
                    keyState &= ~KEY_ZERO;
                    break;
                case Canvas.KEY_NUM1:
                    keyState &= ~KEY_UP_LEFT;
                    break;
                case Canvas.KEY_NUM2:
                    keyState &= ~KEY_UP;
                    break;
                case Canvas.KEY_NUM3:
                    keyState &= ~KEY_UP_RIGHT;
                    break;
                case Canvas.KEY_NUM4:
                    keyState &= ~KEY_LEFT;
                    break;
                case Canvas.KEY_NUM5:
                    keyState &= ~KEY_FIRE;
                    break;
                case Canvas.KEY_NUM6:
                    keyState &= ~KEY_RIGHT;
                    break;
                case Canvas.KEY_NUM7:
                    keyState &= ~KEY_DOWN_LEFT;
                    break;
                case Canvas.KEY_NUM8:
                    keyState &= ~KEY_DOWN;
                    break;
                case Canvas.KEY_NUM9:
                    keyState &= ~KEY_DOWN_RIGHT;
                    break;
            }

        } catch (Exception e) {
        }
    }

    /** Handles pointer-press events. */
    protected void pointerPressed(int x, int y) {
        pressX = x;
        dragX = x;
        pressY = y;
        dragY = y;

        // Only presses above the bottom bar count as a tap.
        if (y < bottomBarY) {
            keyState |= KEY_POINTER;
        }
    }

    /** Handles pointer drag events. */
    protected void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
    }

    /** Handles pointer-release events. */
    protected void pointerReleased(int x, int y) {
        // If the pointer has been pressed and released at roughly the same
        // position emulate a center key.
        if (((Math.abs(pressX - x) < 3)) &&
                ((Math.abs(pressY - y) < 3))) {
            if ((keyState & KEY_POINTER) != 0) {
                keyPressed(Canvas.KEY_NUM5);
                // Held for the frame that follows, as a key press is.
                tapHeld = true;
            }
        }

        // KEY_POINTER is cleared on every release, tap or not.
        keyState &= ~KEY_POINTER;

        dragX = x;
        dragY = y;
    }

    /** Called when the app goes down. */
    protected void suspendApp() {
        // Suspending lowers pauseDepth and resuming raises it; the two must stay paired.
        pauseDepth--;
        if (Application.instance != null) {
            Application.instance.suspend();
        }
        resetInput();
    }

    /** Called when the app goes up. */
    protected void resumeApp() {
        if (exitDialogOpen) {
            // The music is stopped on resume while the exit dialog is still open.
            SoundManager.handleStop(0);
        }

        pauseDepth++;
        resetInput();
        redraw = true;
    }

    /** Flushes the event FIFO. */
    public static void resetInput() {
        // Clears queued events and all key state, including the previous-state snapshot, so no
        // edge fires after the reset.
        eventCount = 0;
        keyState = 0;
        digitKey = -1;
        lastKeyState = 0;
    }

    /** Opens the exit dialog. */
    public static void openExitDialog() {
        exitDialogOpen = true;
    }

    /** Closes the exit dialog. */
    public static void closeExitDialog() {
        exitDialogOpen = false;
        // Closing the dialog also restarts the menu music through Settings.restartMusic.
        Settings.restartMusic();
    }

    /** Determines if a key has been pressed that
     * simulates a mouse-click. */
    public static boolean isFireKey(int keyCode) {
        // Only key 5 counts as fire here; the FIRE game action does not.
        if ((keyCode == Canvas.KEY_NUM5)) {
            return true;
        }
        return false;
    }

    /**
     * Draws the exit dialog in product specific variation.
     * @param g The graphics context to draw in.
     */
    public void drawExitDialog(Graphics g) {
        // Clear the background.
        if (SpriteSheet.clipDirty) {
            // The clip is widened to twice the screen size once after sprites changed it, so the
            // whole overlay is drawn.
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }
        g.setColor(0);
        // Every second line is blacked out to dim the scene behind the dialog.
        for (int y = 0; y < screenHeight; y += 2) {
            g.drawLine(0, y, screenWidth, y);
        }

        if (Scene.titleFont != null) {
            // Draw message box.
            short messageWidth1 = Scene.titleFont.stringWidth(new StringBuffer().append("").append(Localizer.getString(20)).append("").toString());
            short messageWidth2 = Scene.titleFont.stringWidth(new StringBuffer().append("").append(Localizer.getString(21)).append("").toString());

            // The box is 16 pixels wider than the longer of the two lines and two font heights
            // high, plus GAP_PIXELS above and below.
            int messageBoxWidth = Math.max(messageWidth1, messageWidth2) + 16;
            int messageBoxHeight = Scene.titleFont.getHeight() * 2;

            int messageBoxX = (screenWidth - messageBoxWidth) / 2;
            int messageBoxY = screenHeight / 2 - Scene.titleFont.getHeight();

            g.setColor(GAME_EXIT_BG_COFFEE);
            g.fillRect(messageBoxX, messageBoxY - GAP_PIXELS,
                    messageBoxWidth, messageBoxHeight + GAP_PIXELS * 2);
            // Red border.
            g.setColor(GAME_EXIT_BORDER_RED);
            g.drawRect(messageBoxX, messageBoxY - GAP_PIXELS,
                    messageBoxWidth, messageBoxHeight + GAP_PIXELS * 2);
            // A second rectangle one pixel outside the first makes the border two pixels thick.
            g.drawRect(messageBoxX - 1, messageBoxY - GAP_PIXELS - 1,
                    messageBoxWidth + 2, messageBoxHeight + GAP_PIXELS * 2 + 2);

            // Draw the message text.
            Scene.titleFont.drawString(g,
                    new StringBuffer().append("").append(Localizer.getString(20)).append("").toString(),
                    (screenWidth - messageWidth1) / 2, messageBoxY,
                    clipRect);
            Scene.titleFont.drawString(g,
                    new StringBuffer().append("").append(Localizer.getString(21)).append("").toString(),
                    (screenWidth - messageWidth2) / 2, screenHeight / 2,
                    clipRect);

        }

    }

    /** Draws the "Please wait" message when returning. */
    public void drawLoadingMessage(Graphics g) {
        if (SpriteSheet.clipDirty) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            SpriteSheet.clipDirty = false;
        }

        if (Scene.titleFont != null) {
            String str;
            str = new StringBuffer().append("").append(Localizer.getString(2)).
                    append("").append("...").toString();
            short width = Scene.titleFont.stringWidth(str);
            int height = Scene.titleFont.getHeight() + 2;
            int x = (screenWidth - width) / 2;
            // The box sits at the bottom of the screen, one font height plus 2 pixels tall.
            int y = screenHeight - height;

            // Background.
            g.setColor(0xffffff);
            g.fillRect(0, y - GAP_PIXELS, screenWidth, height + GAP_PIXELS * 2);
            g.setColor(0);

            // Top border.
            g.fillRect(0, y - GAP_PIXELS, screenWidth, 2);

            Scene.titleFont.drawString(g, str, (screenWidth - width) / 2,
                    y + (height - Scene.titleFont.getHeight()) / 2,
                    clipRect);
        }
    }

    /** Opens the "More games" WAP page from the URL specified in the JAD property.
     * @return true for success.
     */
    public static boolean openMoreGames() {
        String url = ((MIDlet) Application.instance).getAppProperty("URL-MoreGames");

        boolean mustExit = false;
        try {
            // Returns the platformRequest result; an exception leaves it false.
            mustExit = ((MIDlet) Application.instance).platformRequest(url);
        } catch (Exception e) {
        }

        return mustExit;
    }

    static final int GAME_EXIT_BG_COFFEE = 13004800;      // base color of bg
    static final int GAME_EXIT_BORDER_RED = 0xFF0000;     // bright red used by thick border
    static final int GAP_PIXELS = 4;                      // vertical padding of the boxes

    // ***************** END EXIT DIALOG ******************** //

    /** Returns the number of queued input events. */
    static int getEventCount() {
        return eventCount;
    }

    /** Returns the event code queue. */
    static int[] getEventCodes() {
        return eventCodes;
    }

    /** Returns the event type queue. */
    static int[] getEventTypes() {
        return eventTypes;
    }

    /** Adds a new event to the queue and returns the index. */
    static int nextEventSlot() {
        // Pre-increments the count and returns the new count, not the index of the slot before it.
        return ++eventCount;
    }
}
