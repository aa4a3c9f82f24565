package billiards;

import javax.microedition.lcdui.Graphics;

import unnamed.Main;

/**
 * The darts match (action 3), and the popup box the menus share with it. The match itself is not
 * written yet: setupRound, updateLogic, paint and handleInput are placeholders, and updateLogic
 * goes back to the action the match was started from.
 */
public class DartsGame {
    /** Set by Main.changeState: 0 for a tournament match, -1 otherwise. */
    public static int versionCode;
    /** Set by Main.changeState: false only for a two-player quick match. */
    public static boolean debugOn;
    /** Set by Main.changeState: true for a tournament match. */
    public static boolean soundOn;
    /** 3 while a match is in play. */
    public static int state;
    public static int opponentKind;
    /** Per mode; entry 0 is the mode's title text. */
    public static short[][] menuSpritesAll;
    public static int gameMode;
    /** The three opponents' characters of each tournament. */
    public static byte[][] nextRing;
    public static int playerIdx;
    public static int playerB;
    /** Title text of the next drawPopup. */
    static int pendingText;
    /** Room for the popup's title row above its list. */
    static int popupOffsetY = 24;
    /** Score that GameScreen mode 0 submits. */
    static int scoreBonus;

    public static void setupRound() {
    }

    public static void updateLogic() {
        Main.changeState(Main.previousAction, -1, false, false, 0);
    }

    public static void requestScreen(int screen) {
    }

    static void paint(Graphics g) {
    }

    static void handleInput() {
    }

    /**
     * Darkens the screen and draws a box holding the pendingText title and, one row below it, the
     * ReelWheel list the caller set up.
     */
    static void drawPopup(Graphics g) {
        int top = ReelWheel.baseY - ReelWheel.rowHeight * 2;
        SpriteCache.drawTiledBackground(g, 0, 0, 240, 320, 0);
        FlowController.drawFramedSprite(g, 0, top, 240, ReelWheel.rowHeight * (ReelWheel.count + 2), 0, 1, 15610624);
        SpriteCache.drawText(g, 0, Main.texts[pendingText], 120, top + ReelWheel.rowHeight, 3);
        ReelWheel.draw(g, -1);
    }
}
