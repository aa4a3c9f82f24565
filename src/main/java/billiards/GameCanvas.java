package billiards;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Main;

/**
 * The MIDlet's one full-screen canvas. Main repaints it every frame; paint draws the loader or
 * the current action's screen and the soft-key labels. Key events keep the key state that
 * Main.keyPressed reads and hand each press to the current action's handler.
 */
public class GameCanvas extends Canvas {
    public static GameCanvas canvas;
    static GameCanvas instance;
    public static boolean drawReady;
    /** Kept in the SYS record. */
    public static boolean systemFlag;
    static Random random = new Random();
    /** Soft-key label frames are 76 + these; 0 draws none. */
    static int leftSoftKey;
    static int rightSoftKey;
    static int messageType;
    static boolean soundChosen;
    static boolean vibrationSupported;
    static boolean vibrationEnabled;
    /** Dither that drawTiledBackground lays over the screen to darken it. */
    static Image patternImage;
    static int patternSize = 16;
    /** Tile 0 fills panels and boxes, tile 1 list backgrounds. */
    static Image[] tileImages = new Image[2];
    static int[] tileSizes = {16, 16};
    /**
     * Key slots: 0..9 the digit keys, 10 left soft, 11 right soft, 12 clear, 13 + n game action n.
     * held follows the key; hit is set by a press and cleared when read with consume.
     */
    static boolean[] held = new boolean[26];
    static boolean[] hit = new boolean[26];

    public GameCanvas() {
        canvas = instance = this;
        setFullScreenMode(true);
        int[] dots = new int[patternSize * patternSize];
        for (int k = 0; k < dots.length; k += 2) {
            // Opaque black on every other pixel, with the phase alternating by row (a
            // checkerboard); the rest stays transparent.
            dots[k + (k / patternSize) % 2] = 0xff000000;
        }
        patternImage = Image.createRGBImage(dots, patternSize, patternSize, true);
        int[] tileColors = {0x101010, 0x282020};
        for (int t = 0; t < 2; ++t) {
            tileImages[t] = Image.createImage(tileSizes[t], tileSizes[t]);
            Graphics g = tileImages[t].getGraphics();
            g.setColor(tileColors[t]);
            g.fillRect(0, 0, tileSizes[t], tileSizes[t]);
        }
        SpriteCache.init();
    }

    protected void paint(Graphics g) {
        SpriteCache.setGraphics(g);
        // Landscape shows only a notice; nothing else is drawn.
        if (getWidth() > getHeight()) {
            FlowController.drawUnsupportedNotice(g);
            return;
        }
        if (SpriteCache.showProgress) {
            // The fonts may still be loading, so the loader is plain rectangles.
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            g.drawRect(39, 155, 161, 9);
            if (SpriteCache.loadTotal > 0) {
                // Progress + 1 of total, so the last step fills all 158 px, e.g. step 0 of 4 gives
                // 39.
                g.fillRect(41, 157, 158 * (SpriteCache.loadProgress + 1) / SpriteCache.loadTotal, 6);
            }
            return;
        }
        if (Main.currentAction > 0 && Main.actionReady) {
            switch (Main.currentAction) {
                case 1:
                    FlowController.paint(g);
                    break;
                case 2:
                    GameMenuScreen.paint(g);
                    break;
                case 3:
                    DartsGame.paint(g);
            }
        }
        if (leftSoftKey != 0) {
            // Label frames are anchored at the bottom corners, y 319 of the 240x320 layout.
            SpriteCache.drawSprite(76 + leftSoftKey, 0, 319, 0, 0);
        }
        if (rightSoftKey != 0) {
            SpriteCache.drawSprite(76 + rightSoftKey, 239, 319, 0, 0);
        }
    }

    protected void keyPressed(int keyCode) {
        // The key state is set before the handler runs, so the handler sees this press.
        setKey(keyCode, true);
        if (Main.currentAction > 0 && Main.actionReady) {
            switch (Main.currentAction) {
                case 1:
                    FlowController.handleKeyInput();
                    break;
                case 2:
                    GameMenuScreen.handleInput();
                    break;
                case 3:
                    DartsGame.handleInput();
            }
        }
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    void setKey(int keyCode, boolean down) {
        int slot;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            slot = keyCode - KEY_NUM0;
        } else if (keyCode <= -6 && keyCode >= -8) {
            // -6 maps to 10 (left soft), -7 to 11 (right soft), -8 to 12 (clear).
            slot = 4 - keyCode;
        } else {
            try {
                // Key codes that getGameAction rejects with an exception are ignored.
                slot = 13 + getGameAction(keyCode);
            } catch (Exception e) {
                return;
            }
        }
        if (down) {
            // A new press drops the presses nobody read.
            for (int k = 0; k < hit.length; ++k) {
                hit[k] = false;
            }
            hit[slot] = true;
        }
        // A release clears only held, so a quick tap still reads as a press through hit.
        held[slot] = down;
    }

    static boolean check(int slot, boolean consume) {
        if (!consume) {
            return held[slot];
        }
        boolean pressed = hit[slot];
        hit[slot] = false;
        return pressed;
    }

    public static boolean checkKey(int keyCode, boolean consume) {
        // Valid only for KEY_NUM0..KEY_NUM9; other codes index outside slots 0..9.
        return check(keyCode - KEY_NUM0, consume);
    }

    public static boolean checkButton(int gameAction, boolean consume) {
        return check(13 + gameAction, consume);
    }

    /** 0 left soft key, 1 right soft key; true once per press. */
    public static boolean softKeyPressed(int softKey) {
        return check(10 + softKey, true);
    }

    /** 0 left soft key, 1 right soft key, 2 clear key; true while held. */
    static boolean isKeyHeld(int softKey) {
        return held[10 + softKey];
    }

    static void vibrate(int millis) {
        Main.display.vibrate(millis);
    }
}
