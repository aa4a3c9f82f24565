/*
 * Runs the front-end screens as a numbered state machine: update, paint and handleKeyInput each
 * switch on currentState, and all three share this class's static fields with ReelWheel,
 * SpriteCache and GameCanvas. A screen change is usually requested through setNextState, which
 * only records nextState; the next update sees nextState differ from currentState and calls
 * enterState, which resets the per-state counters, builds that screen's menu or images and only
 * then sets currentState. paint draws nothing while stateDrawable is false, which enterState
 * clears at its start and sets again at its end. Menu screens are driven by ReelWheel:
 * handleKeyInput feeds it keys, and update reads its stopped, moved, selected and positions fields
 * to pick the next state from the stateNextItems table. A few key handlers call enterState
 * directly instead of waiting for update.
 */
package billiards;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Main;

public class FlowController {

    static boolean cleared = false;
    static int loadCount = 0;
    static int pendingCount = 0;
    static final short[] zeroShorts = { 0 };
    static final byte[] zeroBytes = { 0 };
    static int frameTick = 0;
    /**
     * One row per language, indexed by languageIndex. Rows hold two or three lines, and
     * drawUnsupportedNotice centres the block from the row's own length, so a row can hold any
     * number of lines.
     */
    static final String[][] orientationMessages = {
        { "Landscape mode", "is not supported" },
        { "Le mode paysage", "n'est pas compatible" },
        { "Modalit\u00e0 orizzontale", "non supportata" },
        { "Bildwiedergabe im", "Querformat wird", "nicht unterst\u00fctzt" },
        { "No compatible con", "la configuraci\u00f3n de", "pantalla horizontal" }
    };
    /**
     * State to enter for each row of the main menu, filled by buildMainMenu in the same order as
     * the reel items. State 12 copies the entry at the selected row into returnState.
     */
    static int[] menuIds;
    /**
     * Main menu row selected when state 12 was last entered. buildMainMenu passes it to
     * ReelWheel.setupSpin so the reel reopens on the same row.
     */
    static int savedIndex = 0;
    /**
     * Holds the portrait sprite only while renderSlotImage runs. It is nulled at the end of that
     * method, so nothing else can rely on it.
     */
    static Object loadedResource;
    static Random random = new Random();
    /**
     * Set to -1 by startFlow so that the next update always finds nextState different and enters
     * the requested state.
     */
    static int currentState;
    static int nextState;
    static int frameTimer;
    /**
     * Counts update calls since the last enterState. Typed-out texts reveal one character per tick
     * (drawHud) or two per tick (wrapped texts), and it drives blinking and the ending's credit
     * scroll.
     */
    static int stateTicks;
    /**
     * Counts paint calls since the last enterState or unpause. Several screens redraw their
     * background and bars only while it is at most 2.
     */
    public static int animTicks;
    /**
     * State entered when a fade in state 12 finishes. startFlow sets it to 5, state 12 takes it
     * from menuIds.
     */
    static int returnState;
    /**
     * Cleared at the start of enterState and set at its end. paint returns at once while it is
     * false.
     */
    public static boolean stateDrawable;
    /**
     * Text ids of the message drawn on state 15 when GameCanvas.messageType is 0.
     */
    static final short[][] moreGamesTextIds = { { 197 } };
    /**
     * Rows of the options screen (state 7). Three slots are allocated; when vibration is
     * unsupported only the first two are filled and used.
     */
    static short[][] submenuItems = new short[3][];
    /**
     * Elapsed frameSkip units of the music preview on state 7, or -1 when no preview runs.
     */
    static int musicTimer;
    static int musicLimit;
    /**
     * Chosen on the language screen (state 1) from the selected row. It indexes
     * orientationMessages and SpriteCache.exitPrompts and selects how the portrait caption is cut
     * from its text.
     */
    public static int languageIndex;
    /**
     * Callers place the header sprite at y = 27 - headerHeight, so its lower edge meets the
     * coloured line that drawHud draws at y = 27.
     */
    static int headerHeight = SpriteCache.spriteDefs[21][4];
    /**
     * Sprite drawn at (29,32) by drawHud. State 12 sets it from the strip of the selected reel
     * row, and the fade then slides it from the reel cursor to that corner.
     */
    static int highlightId;
    static int textIndex;
    /**
     * Halved on every paint in states 3, 12 and 13. Starting at 256 it reaches zero after nine
     * frames, which ends the fade.
     */
    static int fadeAmount;
    /**
     * Grows by Main.frameSkip on every update except in states 4, 12 and 13. drawStackedBars and
     * drawHud turn it into the growing background bars and header lines, and state 4 resets it to
     * zero when it hands over to state 12.
     */
    static int scrollOffset;
    /**
     * Last reel row seen by handleKeyInput, updated when the selection changes.
     */
    static int lastSelection;
    static int rowHeight;
    static int menuCount;
    static short[][] activeItems;
    /**
     * Text ids shown in the lower bar of state 16.
     */
    static final short[] quickMatchTextIds = { 148 };
    static boolean firstRun = true;
    /**
     * Number of modes that the mode row of state 6 cycles through. selectedMode wraps modulo this
     * value, so with 4 it takes 0 to 3.
     */
    public static byte unlockedModeCount = 4;
    /**
     * When set, state 17 lets the player scroll through one more portrait (9 instead of 8).
     */
    public static boolean extraPortraitUnlocked;
    public static boolean[] stateFlags = new boolean[13];
    /**
     * Index of the chosen mode. Modes 8 and 9 force one player and a count of one, hide the second
     * portrait panel and move the default second slot.
     */
    static int selectedMode;
    static int selectedPlayers;
    static int selectedCount;
    /**
     * Row focused on state 6: rows 0 to 2 hold values, row 3 is the confirm button.
     */
    static byte selectedRow;
    /**
     * Labels of the rows of state 6. The last entry is the confirm row, which paint draws centred
     * between two brackets.
     */
    static final short[] labelIds = { 120, 123, 125, 116 };
    static final byte labelCount = (byte) FlowController.labelIds.length;
    /**
     * Title text id per state, drawn by drawHud. Each state that calls drawHud, other than state 1
     * where the title is skipped, has a non-negative entry, because drawHud indexes Main.texts
     * with it directly.
     */
    static final short[] stateTextIds = { -1, 107, 107, -1, 108, 109, 110, 111, 112, 114, 112, 113, -1, -1, -1, 121, 110, 124, 126, 127, 107, -1 };

    /**
     * Pairs of text ids for the main menu rows, used in order by buildMainMenu. Entry 2 is the
     * options row and entry 6 the extra row, both optional.
     */
    static final short[][] menuItemSets = { { 0, 6 }, { 1, 7 }, { 2, 8 }, { 3, 9 }, { 4, 10 }, { 5, 11 }, { 139, 140 } };

    /**
     * Target state per entry of menuItemSets, same index. buildMainMenu copies both together so
     * menuIds and the reel items stay aligned.
     */
    static final int[] menuStates = { 5, 16, 7, 10, 11, 9, 15 };
    static final int[] stateIndexMap = { 0, 0, 0, 0, 0, 0, 1, 2, 0, 5, 3, 4, 99, 99, 99, 6, 1, 99, 99, 99, 99, 99
    };
    /**
     * Target state of the back key, indexed by the current state. Entries are -1 for states where
     * handleKeyInput does not test the back key. For example, back on the portrait screen (17)
     * leads to the mode setup (6), and back there leads to state 13.
     */
    static final short[] backStates = { -1, 7, -1, -1, -1, 13, 13, 13, 13, 13, 13, 13, -1, -1, -1, 13, 13, 6, 5, 18, -1, -1
    };
    /**
     * For each state, the state to enter when a reel row is confirmed, indexed by row. A -1 entry
     * keeps the current state: update clears ReelWheel.stopped so the reel can be used again. For
     * example, on state 5 row 0 leads to 18, while row 1 is -1 because its work is done by
     * Main.changeState. Rows are null for states that never read them.
     */
    static final short[][] stateNextItems = {
        null,
        { 7, 7, 7, 7, 7 },
        { 3, 3, 3, 3 },
        null,
        null,
        { 18, -1 },
        null,
        { 1, 1, 1 },
        { 10, 11 },
        { 13, 14 },
        null,
        null,
        null,
        null,
        null,
        { 13, 14 },
        null,
        { -1, -1, -1, -1, -1, -1, -1 },
        null,
        null,
        null,
        null
    };
    /**
     * Text ids of the reel rows per state. Each inner array lists the positions of one row; state
     * 7's first row has four positions, one per volume step, and state 4 is read through the
     * reel's selected row and position to show the text of the highlighted main menu entry.
     */
    static final short[][][] stateMenus = {
        null,
        { { 52 }, { 53 }, { 54 }, { 55 }, { 56 } },
        { { 166 }, { 167 }, { 168 }, { 169 } },
        null,
        { { 109 }, { 110 }, { 111 }, { 112 }, { 113 }, { 114 }, { 121 } },
        { { 115 }, { 116 } },
        { { 128 } },
        { { 166, 167, 168, 169 }, { 163, 164 }, { 119 } },
        { { 112 }, { 113 } },
        { { 162 }, { 161 } },
        null,
        null,
        null,
        null,
        null,
        { { 162 }, { 161 } },
        null,
        null,
        null,
        null,
        null,
        null
    };
    /**
     * Set by state 15 and cleared by state 9 when entered. State 14 opens the more-games link
     * before exiting only when it is set.
     */
    static boolean openMoreGames;
    /**
     * Number of reel rows of the current menu screen, also used to place the vibration row at
     * itemCount - 2 on state 7.
     */
    static int itemCount;
    /**
     * Turned on when the splash state starts. It adds the options row to the main menu and shifts
     * the text lookup of rows after index 1 on state 4.
     */
    static boolean showOptionsEntry;
    /**
     * Text ids shown under the list on state 5 while the first row is selected.
     */
    static final short[] newCareerTextIds = { 129 };
    static boolean showLeftArrow;
    static boolean showRightArrow;
    /**
     * Page shown on state 10, from 0 to helpPages.length - 1. handleKeyInput skips page 4 when
     * sound is disabled.
     */
    static int helpPage;
    /**
     * Text ids per help page, passed to SpriteCache.drawWrappedIds for wrapping.
     */
    static short[][] helpPages = {
        { 1, 1, 130 },
        { 131, 1, 132 },
        { 131, 1, 133 },
        { 131, 1, 134 },
        { 217, 1, 218 },
        { 135, 1, 136 },
        { 137, 1, 138 },
        { 139, 1, 140, 1, 141, 142, 143 },
        { 139, 1, 144, 1, 145, 146, 147 }
    };
    static final int helpPageCount = FlowController.helpPages.length;
    static boolean showListLeft;
    static boolean showListRight;
    /**
     * Page shown on state 11, from 0 to listLines.length - 1.
     */
    static int listIndex;
    /**
     * Result of SpriteCache.wrapText for the current page of state 11, recomputed whenever the
     * page changes.
     */
    static int listLayout;
    /**
     * Text ids drawn one per line on state 11 (14 px apart, centred on y = 160) and scrolled as
     * credits in the first ending stage.
     */
    static final short[][] listLines = {
        { 71, 1, 149 },
        { 150, 72, 1, 151, 73, 1, 74, 72 },
        { 72, 75, 1, 73, 76 },
        { 57, 58, 59, 1, 60, 61, 62 },
        { 63, 64, 65, 66, 67, 1, 68, 69, 70 },
        { 153, 1, 154, 77 },
        { 155, 1, 156, 78, 1, 158, 80, 1, 157, 79, 1, 159, 81, 1, 160, 82 }
    };
    /**
     * Per-slot x and y corrections subtracted when renderSlotImage centres a portrait in its 60x60
     * image.
     */
    static final int[][] spriteOffsets = {
        { 72, 35 },
        { 51, 26 },
        { 46, 25 },
        { 42, 27 },
        { 54, 26 },
        { 52, 25 },
        { 85, 28 },
        { 53, 33 },
        { 57, 32 },
        { 72, 27 },
    };
    /**
     * One row per portrait slot; the row count sets slotCount. This class reads only column 4, the
     * star count drawn on the second panel, where 6 draws a different sprite instead of stars.
     */
    static final int[][] characterData = {
        { 29, 9, 221, 238, 1 },
        { 24, 8, 226, 240, 2 },
        { 35, 7, 227, 241, 2 },
        { 51, 6, 228, 243, 3 },
        { 49, 5, 223, 244, 4 },
        { 31, 4, 222, 231, 4 },
        { 31, 2, 225, 239, 5 },
        { 45, 3, 224, 242, 5 },
        { 47, 1, 221, 230, 6 },
        { 36, 16, 221, 245, 0 }
    };
    /**
     * Ten slots, so a limit of slotCount - 2 gives 8 portraits and slotCount - 1 gives 9.
     */
    static final int slotCount = FlowController.characterData.length;
    static Image[] slotImages = new Image[slotCount];
    static Graphics[] slotGraphics = new Graphics[slotCount];
    /**
     * Tint last rendered into each slot image, so renderSlotImage redraws only when the tint
     * changes.
     */
    static byte[] slotVariants = new byte[slotCount];
    static byte selectedSlot;
    /**
     * Portrait in the second panel. It starts at 1, or at slotCount - 2 for modes 8 and 9.
     */
    static byte secondSlot;
    /**
     * Panel that the left and right keys change on state 17: 0 for the first portrait, 1 for the
     * second. The other panel is dimmed.
     */
    static byte activePanel;
    static int[] slotValues = new int[FlowController.characterData.length];
    /**
     * Three consecutive text ids per slot, filled by the static initialiser.
     */
    static int[][] slotTextIds = new int[FlowController.characterData.length][3];
    /**
     * Becomes 3 once the last splash has shown long enough, which makes update restart the flow.
     */
    static int splashPhase;
    static long startTime;
    static long currentTime;
    /**
     * Image shown on the first splash; it is loaded on the first painted frame and dropped when
     * that splash ends.
     */
    static Image splashImage = null;
    /**
     * False while the first splash image is shown, true once the sprite splashes have started.
     */
    static boolean publisherDone = false;
    static int splashIndex;
    /**
     * Per splash index: the sprite whose size centres the frame, the frame sprite drawn, and the
     * background fill. Graphics.setColor ignores the high byte, so -1 fills white and 0 black;
     * index 3 is drawn with no fill.
     */
    static final int[] splashSpriteIds = { 9, 10, 49, 11 };
    static final int[] splashFrameIds = { 57, 58, 60, 59 };
    static final int[] splashBackgrounds = { -1, 0, -1, 0 };
    static int splashHalfWidth;
    static int splashHalfHeight;
    /**
     * True only for the first startFlow call, which shows the splash screens before loading.
     */
    static boolean introMode = true;
    /**
     * True during the first run through language and sound selection. It hides the right soft key,
     * sends the language screen to sound setup and blocks the back key on the language screen.
     */
    static boolean firstSetup = false;
    static char[] letters;
    static int[] defaultNameIndices;
    /**
     * Distance from the name letters to the arrows above and below the cursor on state 19.
     */
    static final int lineHeight;
    static int nameCursor;
    /**
     * Counts frames that the up key (positive) or down key (negative) has been held on state 19,
     * and resets to zero when neither is held.
     */
    static int holdCount;
    static final int halfLine;
    public static String playerName;
    /**
     * Eight indices into letters, one per name position; 0 is a blank.
     */
    static int[] nameChars;
    /**
     * When set, state 5 shows a second row and a box with playerName.
     */
    public static boolean nameEntered;
    /**
     * Frame counter for the reveal of the text and box under the state 5 list, reset while the
     * reel moves.
     */
    static int textAnim;
    static int unusedCounter;
    static boolean unusedFlag;
    static int unusedIndex;
    /**
     * Height of the state 5 box image: 17 - 1 + 4 line heights of font 1, for example 72 px when
     * that line height is 14.
     */
    static int boxHeight;
    /**
     * Top of the state 5 box, placed 14 px below the list.
     */
    static int boxY;
    static String boxText;
    static Graphics boxGraphics;
    static Image boxImage;
    /**
     * When set, loading after startFlow leads to the ending (state 21) instead of the title.
     */
    public static boolean showEnding;
    /**
     * Ending stage: 0 typed pages, 1 scrolling credits, 2 closing pages.
     */
    public static byte endStage;
    public static byte endTimer;
    public static byte endPage;
    /**
     * x of sprite 39 on states 16 and 21. enterState puts it past the right edge and paint eases
     * it to its resting x.
     */
    public static short endScrollX;
    public static final short[][] endLines;

    /**
     * On the first call it queues the splash state. Later it goes straight to the loading state 20
     * through enterState, so the loader starts on this call rather than on the next update.
     */
    public static void startFlow() {
        // -1 matches no state, so update is sure to call enterState for whatever nextState holds.
        currentState = -1;
        Main.setFrameRate(20);
        if (introMode) {
            setNextState(0);
        } else {
            returnState = 5;
            FlowController.menuCount = 0;
            // One menu entry, plus one when vibration is available.
            FlowController.menuCount++;
            if (GameCanvas.vibrationSupported) {
                FlowController.menuCount++;
            }
            FlowController.activeItems = new short[FlowController.menuCount][];
            FlowController.enterState(20);
        }
    }

    /**
     * Only records the request; enterState runs on the next update, so the current state keeps
     * drawing and handling keys for the rest of this frame.
     */
    static void setNextState(final int state) {
        FlowController.nextState = state;
    }

    /**
     * Fills the whole canvas black and writes the lines of the current language in white, centred
     * as a block. For three lines at a font height of 16 the block starts 24 px above the middle,
     * giving lines at -24, -8 and +8.
     */
    static void drawUnsupportedNotice(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        graphics.setColor(0);
        if (!FlowController.cleared) {
            FlowController.cleared = true;
        }
        graphics.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        graphics.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        graphics.setColor(16777215);
        final int height = Font.getDefaultFont().getHeight();
        final int offset = height * FlowController.orientationMessages[FlowController.languageIndex].length / 2;
        for (int line = 0; line < FlowController.orientationMessages[FlowController.languageIndex].length; ++line) {
            graphics.drawString(FlowController.orientationMessages[FlowController.languageIndex][line], GameCanvas.instance.getWidth() / 2, GameCanvas.instance.getHeight() / 2 - offset + line * height, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Resets the per-state counters and prepares the screen of the given state.
    static void enterState(final int state) {
        FlowController.stateDrawable = false;
        // Captured before the switch because several cases choose their initial selection from the
        // screen being left, and the music check after the switch needs it.
        final int previousState = FlowController.currentState;
        FlowController.frameTimer = 0;
        FlowController.stateTicks = 0;
        FlowController.animTicks = 0;
        // Both soft keys are cleared here, and each case sets the labels its screen needs.
        GameCanvas.leftSoftKey = 0;
        GameCanvas.rightSoftKey = 0;
        SpriteCache.wrappedText = null;
        switch (state) {
            case 0: {
                // The splash sprites must be loaded and committed before their image sizes are
                // read for centring.
                SpriteCache.beginLoad(new short[] { 9, 49, 10, 11 });
                SpriteCache.commitLoad();
                FlowController.splashPhase = 0;
                FlowController.splashHalfWidth = ((Image) SpriteCache.images[FlowController.splashSpriteIds[FlowController.splashIndex]][0]).getWidth() / 2;
                FlowController.splashHalfHeight = ((Image) SpriteCache.images[FlowController.splashSpriteIds[FlowController.splashIndex]][0]).getHeight() / 2;
                GameCanvas.vibrationSupported = false;
                FlowController.showOptionsEntry = true;
                Main.loadSettings(0);
                Main.loadSettings(2);
                Main.loadSettings(1);
                // Start of the first splash; update compares against it to give each splash 2000
                // ms.
                FlowController.startTime = System.currentTimeMillis();
                break;
            }
            case 1:
            case 2:
            case 5:
            case 7:
            case 15:
            case 9: {
                // States 9 and 15 share this menu code and differ only in the flag that state 14
                // reads before exiting.
                if (state == 9) {
                    FlowController.openMoreGames = false;
                } else if (state == 15) {
                    GameCanvas.messageType = 0;
                    FlowController.openMoreGames = true;
                }
                short[][] items = null;
                FlowController.itemCount = 0;
                if (state == 5) {
                    items = FlowController.stateMenus[state];
                    // Without a saved name only the first row is offered.
                    FlowController.itemCount = (FlowController.nameEntered ? 2 : 1);
                    FlowController.textAnim = 0;
                    if (FlowController.nameEntered) {
                        FlowController.boxHeight = 17 + (-1 + 4 * SpriteCache.lineHeight[1]);
                        FlowController.boxText = new StringBuffer().append("'").append(FlowController.playerName).append("'").toString();
                        // The box is built once and kept while boxImage is set; it is freed when a
                        // row is confirmed on state 5 or the back key leaves it, so the next visit
                        // rebuilds it with the current name.
                        if (FlowController.boxImage == null) {
                            FlowController.boxImage = Image.createImage(240, FlowController.boxHeight);
                            FlowController.boxGraphics = FlowController.boxImage.getGraphics();
                            // SpriteCache drawing that targets screen now lands in the box image;
                            // paint for state 5 points it back at the frame's Graphics.
                            SpriteCache.screen = FlowController.boxGraphics;
                            // Paints 21 strips 14 px wide from right to left, with shade 11 * (px
                            // / 12) clamped to 1..254. The strip at x = 228 gets shade 1 and the
                            // one at x = -12 gets 220, so the header band gets brighter towards
                            // the left, with green and blue at half the red.
                            for (int px = 0; px <= 240; px += 12) {
                                int shade = 11 * (px / 12);
                                if (shade < 1) {
                                    shade = 1;
                                }
                                if (shade > 254) {
                                    shade = 254;
                                }
                                FlowController.boxGraphics.setColor(shade, shade / 2, shade / 2);
                                FlowController.boxGraphics.fillRect(228 - px, 0, 14, SpriteCache.lineHeight[1] + 8);
                            }
                            // Two-pixel bevel lines at the top and bottom of the header band, then
                            // a black body and a grey bottom edge.
                            FlowController.boxGraphics.setColor(250, 130, 130);
                            FlowController.boxGraphics.fillRect(0, 0, 240, 1);
                            FlowController.boxGraphics.fillRect(0, SpriteCache.lineHeight[1] + 8 - 1, 240, 1);
                            FlowController.boxGraphics.setColor(191, 61, 61);
                            FlowController.boxGraphics.fillRect(0, 1, 240, 1);
                            FlowController.boxGraphics.fillRect(0, SpriteCache.lineHeight[1] + 8 - 2, 240, 1);
                            FlowController.boxGraphics.setColor(0);
                            FlowController.boxGraphics.fillRect(0, SpriteCache.lineHeight[1] + 8, 240, FlowController.boxHeight - SpriteCache.lineHeight[1] - 8);
                            FlowController.boxGraphics.setColor(100, 100, 100);
                            FlowController.boxGraphics.fillRect(0, FlowController.boxHeight - 1, 239, 1);
                            // The title is centred in the header band, and the name sits one band
                            // height lower.
                            final int titleY = 4 + SpriteCache.lineHeight[1] / 2;
                            SpriteCache.drawText(FlowController.boxGraphics, 1, Main.texts[128], 120, titleY, 3);
                            final int textY = titleY + (SpriteCache.lineHeight[1] + 8);
                            SpriteCache.drawText(FlowController.boxGraphics, 1, FlowController.boxText, 120, textY, 3);
                        }
                    }
                } else if (state == 7) {
                    // The music preview lasts two seconds of frameSkip time. A musicTimer of -1
                    // means no preview is running.
                    FlowController.musicLimit = Main.fps * 2;
                    FlowController.musicTimer = -1;
                    // Two or three rows. Volume is row 0, vibration (if supported) is row
                    // itemCount - 2, and the last row is always row itemCount - 1, so without
                    // vibration the last row moves up to index 1.
                    FlowController.itemCount = 0;
                    ++FlowController.itemCount;
                    if (GameCanvas.vibrationSupported) {
                        ++FlowController.itemCount;
                    }
                    ++FlowController.itemCount;
                    FlowController.submenuItems[0] = FlowController.stateMenus[7][0];
                    if (GameCanvas.vibrationSupported) {
                        FlowController.submenuItems[FlowController.itemCount - 2] = FlowController.stateMenus[7][1];
                    }
                    FlowController.submenuItems[FlowController.itemCount - 1] = FlowController.stateMenus[7][2];
                } else {
                    // States 1, 2, 9 and 15 use their stateMenus rows as they are.
                    items = FlowController.stateMenus[state];
                    FlowController.itemCount = items.length;
                }
                FlowController.rowHeight = 24;
                // Height from the top of the first row to the bottom of the last. For three rows
                // and a line height of 14 that is 24 * 2 + 14 = 62 px, and startY centres that
                // block within the 262 px band below y = 27.
                final int totalHeight = FlowController.rowHeight * (FlowController.itemCount - 1) + SpriteCache.lineHeight[1];
                int startY = 27 + (262 - totalHeight) / 2 + SpriteCache.fontBaseHeight[1];
                if (state == 5) {
                    // On state 5 the list is lifted by half the box height plus gap, so list and
                    // box together stay centred, and the box goes 14 px under the list.
                    startY -= (FlowController.boxHeight + 14) / 2;
                    FlowController.boxY = startY + totalHeight + 14;
                }
                if (state == 15) {
                    // Leaves room for the message text that state 15 draws from y = 80.
                    startY += 40;
                }
                FlowController.lastSelection = 0;
                short[][] activeMenu;
                // When entered through update nextState equals state, so this picks submenuItems
                // for the options screen, where items was left null.
                if (FlowController.nextState == 7) {
                    activeMenu = FlowController.submenuItems;
                } else {
                    activeMenu = items;
                }
                ReelWheel.setupList(activeMenu, 120, startY, FlowController.rowHeight, 0, FlowController.itemCount, 8, 65535, 1, 0, 0, 0, true);
                // Initial row: continue on state 5 with a saved name, the stored volume and
                // vibration on state 7, the last row when returning from the language screen, and
                // row 1 when returning from state 11.
                if (state == 5 && FlowController.nameEntered) {
                    ReelWheel.selected = 1;
                } else if (state == 7) {
                    ReelWheel.setPosition(0, MusicPlayer.volumeIndex);
                    if (GameCanvas.vibrationSupported) {
                        ReelWheel.setPosition(FlowController.itemCount - 2, GameCanvas.vibrationEnabled ? 0 : 1);
                    }
                    if (previousState == 1) {
                        ReelWheel.selected = (byte) (FlowController.itemCount - 1);
                    }
                } else if (previousState == 11) {
                    ReelWheel.selected = 1;
                }
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 2;
                // During first setup there is no right soft key, so the player cannot leave the
                // setup screens.
                if (FlowController.firstSetup) {
                    GameCanvas.rightSoftKey = 0;
                }
                break;
            }
            case 3: {
                // State 3 has no break, so it falls into state 13 and also starts a fade and
                // builds the main menu.
                FlowController.textIndex = FlowController.stateMenus[4][0][0];
            }
            case 13: {
                FlowController.fadeAmount = 256;
                buildMainMenu();
                break;
            }
            case 4: {
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 0;
                FlowController.firstSetup = false;
                FlowController.selectedPlayers = 1;
                // If the reel is still spinning, the main menu already built is kept so the spin
                // is not restarted.
                if (!ReelWheel.spinning) {
                    buildMainMenu();
                    break;
                }
                break;
            }
            case 6: {
                FlowController.selectedRow = 0;
                // The mode row offers only the unlocked modes, and the row values start at mode 0
                // with one player and a count of one.
                FlowController.itemCount = FlowController.unlockedModeCount;
                FlowController.selectedMode = 0;
                FlowController.selectedPlayers = 1;
                FlowController.selectedCount = 1;
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 2;
                break;
            }
            case 10: {
                FlowController.helpPage = 0;
                GameCanvas.leftSoftKey = 4;
                GameCanvas.rightSoftKey = 2;
                break;
            }
            case 11: {
                FlowController.listIndex = 0;
                GameCanvas.leftSoftKey = 4;
                GameCanvas.rightSoftKey = 2;
                break;
            }
            case 12: {
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 0;
                // Captures the selected main menu row before the fade: its highlight sprite, its
                // state to enter afterwards, and the index that buildMainMenu restores later.
                FlowController.highlightId = ReelWheel.strips[ReelWheel.selected][1];
                FlowController.textIndex = FlowController.stateMenus[4][ReelWheel.selected][ReelWheel.positions[ReelWheel.selected]];
                FlowController.returnState = FlowController.menuIds[ReelWheel.selected];
                FlowController.fadeAmount = 256;
                FlowController.savedIndex = ReelWheel.selected;
                break;
            }
            case 14: {
                // An openMoreGames from state 15 (Yes) opens the URL-MoreGames link before the
                // application quits.
                if (FlowController.openMoreGames) {
                    Main.openUrl(Main.moreGamesUrl);
                }
                Main.instance.exit();
                break;
            }
            case 16: {
                // Starts sprite 39 off the right edge so paint can slide it in towards x = 120.
                FlowController.endScrollX = (short) (240 + SpriteCache.spriteDefs[39][5]);
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 2;
                break;
            }
            case 17:
            case 18: {
                FlowController.activePanel = 0;
                FlowController.selectedSlot = 0;
                FlowController.secondSlot = 1;
                // For modes 8 and 9 the second portrait defaults to slot slotCount - 2.
                if (FlowController.selectedMode == 8 || FlowController.selectedMode == 9) {
                    FlowController.secondSlot = (byte) (FlowController.slotCount - 2);
                }
                // Every portrait is rendered with tint 0 up front, so paint can draw any slot
                // without checking for null.
                for (int slot = 0; slot < FlowController.slotCount; ++slot) {
                    FlowController.renderSlotImage(slot, 0);
                }
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 2;
                break;
            }
            case 19: {
                FlowController.nameCursor = 0;
                GameCanvas.leftSoftKey = 0;
                GameCanvas.rightSoftKey = 2;
                // Clears all eight positions to blank, which also leaves the confirm soft key off
                // until a letter is picked.
                for (int k = 0; k < 8; ++k) {
                    FlowController.nameChars[k] = 0;
                }
                break;
            }
            case 20: {
                // update stays in this state until the loader clears showProgress.
                SpriteCache.showProgress = true;
                SpriteCache.beginLoad(new short[] { 1, 23, 3, 4, 5, 6, 0, 21, SpriteCache.spriteDefs[39][0]});
                SpriteCache.commitLoad();
                break;
            }
            case 21: {
                GameCanvas.leftSoftKey = 4;
                GameCanvas.rightSoftKey = 0;
                FlowController.endStage = 0;
                FlowController.endTimer = 0;
                FlowController.endPage = 0;
                FlowController.showEnding = false;
                FlowController.introMode = false;
                FlowController.firstSetup = false;
                // The ending starts sprite 39 off the right edge, and paint eases it to x = 208.
                FlowController.endScrollX = (short) (240 + SpriteCache.spriteDefs[39][3]);
                // Scatters 54 particles down the screen, one per 6 px of height. nextInt() % 120
                // may be negative, so x falls within 1..239, and each colour channel is 100 plus a
                // value from 0 to 154.
                for (int px2 = 0; px2 < 320; px2 += 6) {
                    SpriteCache.spawnParticle(120 + GameCanvas.random.nextInt() % 120, px2 + (-5 + GameCanvas.random.nextInt() % 10), (byte) (GameCanvas.random.nextInt() % 2), (byte) 3, (byte) 2, (byte) 2, (byte) 111, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
                }
                break;
            }
        }
        // Leaving the options screen for states 1 or 13 while a preview plays stops it and
        // restarts track 0.
        if (FlowController.musicTimer != -1 && previousState == 7 && (state == 1 || state == 13)) {
            FlowController.musicTimer = -1;
            MusicPlayer.stopPlayback();
            MusicPlayer.requestTrack((byte) 0, true, 0);
        }
        // nextState is written too, so a direct call from a key handler does not trigger a second
        // enterState on the next update.
        FlowController.nextState = state;
        FlowController.currentState = state;
        FlowController.stateDrawable = true;
    }

    /**
     * The base menu has menuItemSets.length-2 = 5 entries. The options entry (set 2) and the extra
     * entry (set 6) are optional. menuIds[i] must stay paired with items[i], because state 12 uses
     * the selected index for both.
     */
    static void buildMainMenu() {
        // Example: with the options row shown and no more-games link there are 6 rows mapped to
        // states 5, 16, 7, 10, 11 and 9; with the link as well there are 7, ending in state 15.
        FlowController.itemCount = FlowController.menuItemSets.length - 2;
        if (Main.gameLinkEnabled && Main.hasMoreGames) {
            ++FlowController.itemCount;
        }
        if (FlowController.showOptionsEntry) {
            ++FlowController.itemCount;
        }
        final short[][] items = new short[FlowController.itemCount][];
        FlowController.menuIds = new int[FlowController.itemCount];
        int index = 0;
        FlowController.menuIds[index] = FlowController.menuStates[0];
        items[index++] = FlowController.menuItemSets[0];
        FlowController.menuIds[index] = FlowController.menuStates[1];
        items[index++] = FlowController.menuItemSets[1];
        if (FlowController.showOptionsEntry) {
            FlowController.menuIds[index] = FlowController.menuStates[2];
            items[index++] = FlowController.menuItemSets[2];
        }
        FlowController.menuIds[index] = FlowController.menuStates[3];
        items[index++] = FlowController.menuItemSets[3];
        FlowController.menuIds[index] = FlowController.menuStates[4];
        items[index++] = FlowController.menuItemSets[4];
        FlowController.menuIds[index] = FlowController.menuStates[5];
        items[index++] = FlowController.menuItemSets[5];
        if (Main.gameLinkEnabled && Main.hasMoreGames) {
            FlowController.menuIds[index] = FlowController.menuStates[6];
            items[index++] = FlowController.menuItemSets[6];
        }
        // Reopens the reel on savedIndex, the row last confirmed through state 12.
        ReelWheel.setupSpin(items, null, 208, 206, 2760, 384, FlowController.savedIndex, 102, 232, 65, 1, 0);
    }

    // Renders the 60x60 portrait of a slot, tinted blue (variant 0) or red (variant 1).
    static void renderSlotImage(final int slot, final int variant) {
        int needsRender = 0;
        // An existing image drawn with the other tint needs its sprite reloaded and a full redraw.
        if (FlowController.slotImages[slot] != null && FlowController.slotVariants[slot] != variant) {
            FlowController.loadedResource = SpriteCache.loadImage(SpriteCache.spriteDefs[31 + slot][0]);
            needsRender = 1;
        }
        // The first call for a slot creates its 60x60 image and keeps its Graphics for later
        // redraws.
        if (FlowController.slotImages[slot] == null) {
            FlowController.loadedResource = SpriteCache.loadImage(SpriteCache.spriteDefs[31 + slot][0]);
            FlowController.slotImages[slot] = Image.createImage(60, 60);
            FlowController.slotGraphics[slot] = FlowController.slotImages[slot].getGraphics();
            needsRender = 1;
        }
        if (needsRender != 0) {
            SpriteCache.screen = FlowController.slotGraphics[slot];
            // Eight bands 10 px apart and 11 px tall, each 16 brighter per channel than the one
            // above, over a base of 125 in the blue (tint 0) or red (tint 1) channel.
            for (int row = 0; row < 8; ++row) {
                FlowController.slotGraphics[slot].setColor(((variant == 1) ? 125 : 0) + row * 16, row * 16, ((variant == 0) ? 125 : 0) + row * 16);
                FlowController.slotGraphics[slot].fillRect(0, 10 * row, 60, 11);
            }
            // Centres the sprite on (30,30) using its sprite definition and the slot's
            // spriteOffsets row.
            FlowController.slotGraphics[slot].drawImage((Image) FlowController.loadedResource, 30 - SpriteCache.spriteDefs[31 + slot][1] - FlowController.spriteOffsets[slot][0], 30 - SpriteCache.spriteDefs[31 + slot][2] - FlowController.spriteOffsets[slot][1], 0);
            FlowController.slotGraphics[slot].setColor((variant == 0) ? 11513855 : 16756655);
            FlowController.slotGraphics[slot].drawRect(0, 0, 59, 59);
            // Dark corner pixels soften the square frame.
            FlowController.slotGraphics[slot].setColor(3355443);
            FlowController.slotGraphics[slot].fillRect(0, 0, 1, 1);
            FlowController.slotGraphics[slot].fillRect(59, 0, 1, 1);
            FlowController.slotGraphics[slot].fillRect(0, 59, 1, 1);
            FlowController.slotGraphics[slot].fillRect(59, 59, 1, 1);
            FlowController.slotVariants[slot] = (byte) variant;
        }
        // Drops the sprite reference even when no redraw happened.
        FlowController.loadedResource = null;
    }

    /**
     * Dropping the images makes the next renderSlotImage call recreate them from scratch.
     */
    static void clearSlotImages() {
        for (int slot = 0; slot < FlowController.slotCount; ++slot) {
            FlowController.slotImages[slot] = null;
            FlowController.slotGraphics[slot] = null;
        }
    }

    public static void update() {
        // While paused, every state from 1 up except loading freezes. In the splash and loading
        // states the pause is cleared instead, so they keep running.
        if (Main.paused) {
            if (FlowController.currentState >= 1 && FlowController.currentState != 20) {
                return;
            }
            Main.paused = false;
        }
        // A pending request from setNextState is applied here, before this tick's logic runs for
        // the new state.
        if (FlowController.nextState != FlowController.currentState) {
            enterState(FlowController.nextState);
        }
        if (FlowController.currentState != 4 && FlowController.currentState != 12 && FlowController.currentState != 13) {
            FlowController.scrollOffset += Main.frameSkip;
        }
        switch (FlowController.currentState) {
            case 0: {
                // Phase 3 is set once the last splash has shown for 2 s. The flow then restarts
                // with the intro turned off and firstSetup set.
                if (FlowController.splashPhase == 3) {
                    System.out.println("main splash image");
                    FlowController.introMode = false;
                    FlowController.firstSetup = true;
                    // The texts are loaded and startFlow enters state 20 right away; the return
                    // skips the tick counters, which enterState has just reset.
                    Main.loadScreenTexts((byte) 0);
                    startFlow();
                    return;
                }
                FlowController.currentTime = System.currentTimeMillis();
                // Timeline: the first image shows for 2 s, then splash frames 0 to 3 show 2 s
                // each, so phase 3 is set roughly 10 s after the splash state began.
                if (FlowController.currentTime - FlowController.startTime > 2000L) {
                    if (FlowController.splashIndex == 3) {
                        FlowController.splashPhase = 3;
                        break;
                    }
                    FlowController.startTime = System.currentTimeMillis();
                    if (FlowController.publisherDone) {
                        ++FlowController.splashIndex;
                        // Clamped so the sprite tables are never read past index 3.
                        FlowController.splashIndex = Math.min(3, FlowController.splashIndex);
                        FlowController.splashHalfWidth = ((Image) SpriteCache.images[FlowController.splashSpriteIds[FlowController.splashIndex]][0]).getWidth() / 2;
                        FlowController.splashHalfHeight = ((Image) SpriteCache.images[FlowController.splashSpriteIds[FlowController.splashIndex]][0]).getHeight() / 2;
                        break;
                    }
                    FlowController.splashImage = null;
                    FlowController.publisherDone = true;
                    break;
                }
                else {
                    break;
                }
            }
            case 1:
            case 2:
            case 5:
            case 7:
            case 15:
            case 9: {
                int bit = 1;
                for (int k = 0; k < ReelWheel.selected; ++k) {
                    bit <<= 1;
                }
                // A confirmed row is handled here; the stopped flag stays set until this state's
                // logic or a new state clears it.
                if (ReelWheel.stopped) {
                    if (FlowController.currentState == 5) {
                        // Row 0 starts anew and frees the box, and the table then leads to state
                        // 18. Row 1 continues through Main.changeState, and its -1 entry keeps
                        // this state.
                        if (ReelWheel.selected == 0) {
                            GameMenuScreen.needsReset = true;
                            FlowController.boxImage = null;
                            FlowController.boxGraphics = null;
                        }
                        if (ReelWheel.selected == 1) {
                            GameMenuScreen.needsReset = false;
                            Main.changeState(2, -1, true, false, 0);
                            FlowController.boxImage = null;
                            FlowController.boxGraphics = null;
                        }
                    }
                    else if (FlowController.currentState == 7) {
                        // Confirming on the options screen commits the vibration row; confirming
                        // the volume row also restarts the music preview.
                        if (GameCanvas.vibrationSupported) {
                            GameCanvas.vibrationEnabled = (ReelWheel.positions[FlowController.itemCount - 2] == 0);
                        }
                        if (ReelWheel.selected == 0) {
                            MusicPlayer.musicEnabled = (ReelWheel.positions[0] != 0);
                            MusicPlayer.volumeIndex = ReelWheel.positions[0];
                            MusicPlayer.stopPlayback();
                            FlowController.musicTimer = (MusicPlayer.musicEnabled ? 0 : -1);
                        }
                    }
                    if (FlowController.stateNextItems[FlowController.currentState][ReelWheel.selected] != -1) {
                        if (FlowController.currentState == 6) {
                            if (ReelWheel.selected < FlowController.unlockedModeCount) {
                                setNextState(FlowController.stateNextItems[FlowController.currentState][ReelWheel.selected]);
                            }
                            else {
                                FlowController.stateNextItems[FlowController.currentState][ReelWheel.selected] = -1;
                            }
                        }
                        else {
                            if (FlowController.currentState == 1) {}
                            // During first setup the language screen leads to sound setup (state
                            // 2) instead of its table entry.
                            if (FlowController.currentState == 1 && FlowController.firstSetup) {
                                setNextState(2);
                            }
                            else {
                                setNextState(FlowController.stateNextItems[FlowController.currentState][ReelWheel.selected]);
                            }
                        }
                    }
                    else {
                        // Lets the reel accept a new confirmation, since this row leads nowhere.
                        ReelWheel.stopped = false;
                    }
                }
                else if (ReelWheel.moved) {
                    // Turning a row on the options screen applies it live: vibration shows a 150
                    // ms pulse when switched on, and a volume change restarts the preview.
                    if (FlowController.currentState == 7) {
                        if (GameCanvas.vibrationSupported) {
                            GameCanvas.vibrationEnabled = (ReelWheel.positions[FlowController.itemCount - 2] == 0);
                            if (GameCanvas.vibrationEnabled && ReelWheel.selected == FlowController.itemCount - 2) {
                                GameCanvas.vibrate(150);
                            }
                        }
                        if (ReelWheel.selected == 0) {
                            MusicPlayer.musicEnabled = (ReelWheel.positions[0] != 0);
                            MusicPlayer.volumeIndex = ReelWheel.positions[0];
                            MusicPlayer.stopPlayback();
                            FlowController.musicTimer = (MusicPlayer.musicEnabled ? 0 : -1);
                        }
                    }
                    ReelWheel.moved = false;
                }
                // The preview runs for musicLimit units of frameSkip; at 20 fps that is 40, after
                // which track 0 restarts.
                if (FlowController.currentState == 7 && FlowController.musicTimer >= 0) {
                    FlowController.musicTimer += Main.frameSkip;
                    if (FlowController.musicTimer >= FlowController.musicLimit) {
                        FlowController.musicTimer = -1;
                        MusicPlayer.stopPlayback();
                        MusicPlayer.requestTrack((byte) 0, true, 0);
                    }
                    break;
                }
                break;
            }
            case 4: {
                // Any confirmed main menu row starts the fade of state 12, and resetting
                // scrollOffset makes the bars of the next screen grow from nothing.
                if (ReelWheel.stopped) {
                    switch (ReelWheel.selected) {
                        default: {
                            setNextState(12);
                            FlowController.scrollOffset = 0;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 10: {
                // Arrows show which way more pages exist: none to the left on the first page, none
                // to the right on the last.
                if (FlowController.helpPage == 0) {
                    FlowController.showLeftArrow = false;
                    FlowController.showRightArrow = true;
                    break;
                }
                if (FlowController.helpPage == FlowController.helpPages.length - 1) {
                    FlowController.showLeftArrow = true;
                    FlowController.showRightArrow = false;
                    break;
                }
                FlowController.showLeftArrow = true;
                FlowController.showRightArrow = true;
                break;
            }
            case 11: {
                if (FlowController.listIndex == 0) {
                    FlowController.showListLeft = false;
                    FlowController.showListRight = true;
                    break;
                }
                if (FlowController.listIndex == FlowController.listLines.length - 1) {
                    FlowController.showListLeft = true;
                    FlowController.showListRight = false;
                    break;
                }
                FlowController.showListLeft = true;
                FlowController.showListRight = true;
                break;
            }
            case 19: {
                // Holding key 2 blanks the letter under the cursor; holding key 0 or 1 counts up
                // or down, and releasing both resets the count.
                if (GameCanvas.isKeyHeld(2)) {
                    FlowController.nameChars[FlowController.nameCursor] = 0;
                }
                else if (Main.keyPressed(0, false)) {
                    ++FlowController.holdCount;
                }
                else if (Main.keyPressed(1, false)) {
                    --FlowController.holdCount;
                }
                else {
                    FlowController.holdCount = 0;
                }
                // Step once on the first frame a key is held, then repeat every third frame.
                if (FlowController.holdCount == 1 || (FlowController.holdCount > 10 && FlowController.stateTicks % 3 == 0)) {
                    // Adding letters.length - 1 and taking the remainder steps back one letter
                    // with wrap: 1 ('A') becomes 0 (blank), and 0 becomes 26 ('Z').
                    FlowController.nameChars[FlowController.nameCursor] = (byte) ((FlowController.nameChars[FlowController.nameCursor] + (FlowController.letters.length - 1)) % FlowController.letters.length);
                }
                else if (FlowController.holdCount == -1 || (FlowController.holdCount < -10 && FlowController.stateTicks % 3 == 0)) {
                    // Steps forward one letter with wrap, so 26 ('Z') becomes 0 (blank).
                    FlowController.nameChars[FlowController.nameCursor] = (byte) ((FlowController.nameChars[FlowController.nameCursor] + 1) % FlowController.letters.length);
                }
                int k;
                // The confirm soft key is turned on as soon as any position holds a letter.
                for (k = 0; k < 8; ++k) {
                    if (FlowController.nameChars[k] != 0) {
                        GameCanvas.leftSoftKey = 1;
                        break;
                    }
                }
                // Only when all eight positions are blank is the soft key switched off again and
                // the paint counter reset.
                if (k == 8 && GameCanvas.leftSoftKey == 1) {
                    GameCanvas.leftSoftKey = 0;
                    FlowController.animTicks = 0;
                }
                break;
            }
            case 20: {
                // The loader clears showProgress. In the first run this goes to language
                // selection. Later runs go to the title fade (3), or to the ending (21) when
                // showEnding is set.
                if (!SpriteCache.showProgress) {
                    if (FlowController.firstSetup) {
                        setNextState(1);
                        break;
                    }
                    Main.loadScreenTexts((byte) 1);
                    setNextState(FlowController.showEnding ? 21 : 3);
                    MusicPlayer.stopPlayback();
                    MusicPlayer.requestTrack((byte) 0, true, 0);
                    break;
                }
                else {
                    break;
                }
            }
            case 21: {
                // Each update counts endTimer, and the soft keys are forced back every tick while
                // the ending runs.
                ++FlowController.endTimer;
                GameCanvas.leftSoftKey = 4;
                GameCanvas.rightSoftKey = 0;
                if (FlowController.endStage == 0) {
                    break;
                }
                if (FlowController.endStage != 1) {
                    break;
                }
                // Holding key 1 during the credits adds 4 extra ticks per update, so they scroll
                // five times as fast.
                if (Main.keyPressed(1, false)) {
                    FlowController.stateTicks += 4;
                }
                // The credit pages start 320 px apart, so with 7 pages the stage ends once
                // stateTicks reaches 2560, after the last page has scrolled past.
                if (FlowController.stateTicks / 320 > FlowController.listLines.length) {
                    FlowController.endStage = 2;
                    FlowController.stateTicks = 0;
                    break;
                }
                break;
            }
        }
        // Counted after the state logic, so a state entered on this tick sees stateTicks 0 during
        // its first update.
        FlowController.frameTimer += Main.frameSkip;
        ++FlowController.stateTicks;
    }

    /**
     * Stacks five bars of 52 px from y. Bar i starts once value exceeds 3 * i and grows to 52 *
     * (value - 3i) / 10, rounded down to an even number and capped at 52. At value 5, bar 0 is 26
     * px and bar 1 is 10 px; from value 22 all five are full.
     */
    static void drawStackedBars(final Graphics graphics, final int x, final int y, final int width, final int height, final int value, final int color) {
        int offset = 0;
        final int barHeight = 52;
        for (int bar = 0; bar < 5; ++bar) {
            if (value - bar * 3 > 0) {
                int h = barHeight * (value - bar * 3) / 10 >> 1 << 1;
                if (h > barHeight) {
                    h = barHeight;
                }
                SpriteCache.drawTiledBackground(graphics, x, y + barHeight * bar, width + 1, h, color);
            }
        }
    }

    static void drawHud(final Graphics graphics) {
        final int barWidth = 503 * FlowController.scrollOffset / 10;
        drawBackdrop(graphics, 0, 27 - FlowController.headerHeight, 240, FlowController.headerHeight);
        graphics.setColor(11415855);
        graphics.fillRect(-1, 27, 1 + barWidth - 262, 1);
        if (barWidth > 262) {
            graphics.fillRect(-1, 287, 1 + barWidth - 262, 1);
        }
        // The highlight sprite is left out on sound setup and on the language screen during first
        // setup.
        if (FlowController.currentState != 2) {
            if (FlowController.currentState != 1 || !FlowController.firstSetup) {
                SpriteCache.drawSprite(FlowController.highlightId, 29, 32, 0, 0);
            }
        }
        if (FlowController.currentState != 1) {
            // Types out the title one character per update tick, capped at its length.
            final int visible = Math.min(FlowController.stateTicks, Main.texts[FlowController.stateTextIds[FlowController.currentState]].length());
            SpriteCache.drawText(graphics, 0, Main.texts[FlowController.stateTextIds[FlowController.currentState]].substring(0, visible), 59, 13, 2);
        }
    }

    static void drawMenuList(final Graphics graphics) {
        // Reveals one reel row per two update ticks.
        final int visible = Math.min(FlowController.stateTicks / 2, ReelWheel.items.length);
        drawStackedBars(graphics, -1, 27, 241, 262, FlowController.scrollOffset, -1442840576);
        ReelWheel.draw(graphics, visible);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws on SpriteCache.screen, not on the Graphics passed in, so that field must point at the
     * frame. Nothing is drawn on the splash and loading states.
     */
    static void drawBackground(final Graphics graphics, final boolean flag) {
        if (FlowController.currentState != 20) {
            if (FlowController.currentState != 0) {
                SpriteCache.screen.drawImage((Image) SpriteCache.images[4][0], 0, 0, 0);
            }
        }
    }

    /**
     * Only the position is used; sprite 21 is drawn at its own size.
     */
    static void drawBackdrop(final Graphics graphics, final int x, final int y, final int w, final int h) {
        SpriteCache.drawSprite(21, x, y, 0, 0);
    }

    /**
     * Fades red from 255 towards zero over h rows, one row per step. With h = 64 the step is 1020,
     * so rows get red 255, 251, 247 and so on. h must be positive, since it divides the start
     * value.
     */
    static void drawGradient(final Graphics graphics, final int x, final int y, final int w, final int h) {
        int color = 65280;
        final int step = color / h;
        for (int row = 0; row < h; ++row) {
            graphics.setColor(color >> 8, 0, 0);
            graphics.fillRect(x, y + row, w, 1);
            color -= step;
        }
    }

    /**
     * Tiles image 0 over the rectangle, then draws top and bottom strips of height border in the
     * given colour.
     */
    static void drawFramedPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int style, final int border, final int color) {
        SpriteCache.tileImage(graphics, 0, x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, border);
        graphics.fillRect(x, y + height - border, width, border);
    }

    static void paint(final Graphics graphics) {
        if (!FlowController.stateDrawable) {
            return;
        }
        switch (FlowController.currentState) {
            case 0: {
                // The first splash loads its image on the first paint and shows it from the next
                // one. A failed load is ignored, so the load is tried again on each frame while
                // the screen stays filled.
                if (!FlowController.publisherDone) {
                    graphics.setColor(FlowController.splashBackgrounds[FlowController.splashIndex]);
                    graphics.fillRect(0, 0, 240, 320);
                    if (FlowController.splashImage == null) {
                        try {
                            FlowController.splashImage = Image.createImage("/pubsplash.png");
                        }
                        catch (Exception ex) {}
                    }
                    else {
                        // The image is centred horizontally and vertically at (120,160).
                        graphics.drawImage(FlowController.splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                else {
                    if (FlowController.splashIndex < 3) {
                        graphics.setColor(FlowController.splashBackgrounds[FlowController.splashIndex]);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    // Centres the splash sprite on (120,160) using the half sizes captured when
                    // the splash index changed.
                    SpriteCache.drawSprite(FlowController.splashFrameIds[FlowController.splashIndex], 120 - FlowController.splashHalfWidth, 160 - FlowController.splashHalfHeight, 0, 0);
                }
                graphics.drawString(" ", 0, 0, 0);
                break;
            }
            case 1:
            case 7:
            case 15:
            case 9: {
                drawBackground(graphics, false);
                drawMenuList(graphics);
                drawHud(graphics);
                if (FlowController.currentState == 15) {
                    // State 15 shows a different message per GameCanvas.messageType, typed out two
                    // characters per tick.
                    if (GameCanvas.messageType == 0) {
                        SpriteCache.drawWrappedIds(graphics, FlowController.moreGamesTextIds[0], 12, 80, 216, 1, SpriteCache.lineHeight[1] - 2, 20, FlowController.stateTicks * 2);
                        break;
                    }
                    if (GameCanvas.messageType == 1) {
                        SpriteCache.drawWrapped(graphics, SpriteCache.exitPrompts[FlowController.languageIndex], 12, 80, 216, 1, SpriteCache.lineHeight[1] - 2, 20, FlowController.stateTicks * 2);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 2: {
                drawBackground(graphics, false);
                drawMenuList(graphics);
                drawHud(graphics);
                SpriteCache.drawText(graphics, 0, Main.texts[157], 120, 13, 3);
                break;
            }
            case 3:
            case 12:
            case 13: {
                drawBackground(graphics, false);
                // State 12 runs the fade from 256 down (elements slide out), states 3 and 13 from
                // 0 up (they slide in). offset grows to 64 as fade drops to 0, moving the logo by
                // up to 192 px and the panel by up to 128 px.
                final int fade = (FlowController.currentState == 12) ? FlowController.fadeAmount : (256 - FlowController.fadeAmount);
                final int offset = 64 * (256 - fade) / 256;
                FlowController.fadeAmount >>= 1;
                if (FlowController.fadeAmount <= 0) {
                    if (FlowController.currentState == 12) {
                        setNextState(FlowController.returnState);
                    }
                    else {
                        setNextState(4);
                    }
                    // Resetting idleCounter makes the text on state 4 type out afresh once the
                    // fade ends.
                    FlowController.fadeAmount = 0;
                    ReelWheel.idleCounter = 0;
                }
                if (FlowController.currentState != 3) {
                    // The header slides left by 240 * fade / 256 px and is not drawn on state 3.
                    drawBackdrop(graphics, -(240 * fade) / 256, 27 - FlowController.headerHeight, 240, FlowController.headerHeight);
                }
                SpriteCache.drawSprite(75, 120 + offset * 3, 16, 0, 0);
                drawFramedPanel(graphics, 0, 190 + offset * 2, 240, 33, 0, 1, 15610624);
                if (FlowController.currentState != 3) {
                    // The highlight sprite moves between its corner at (29,32) and the reel cursor
                    // as fade changes, and never goes left of or above that corner.
                    SpriteCache.drawSprite(FlowController.highlightId, Math.max(29, 29 + (ReelWheel.cursorX - 29) * fade / 256), Math.max(32, 32 + (ReelWheel.cursorY - 32) * fade / 256), 0, 0);
                }
                if (FlowController.currentState == 3) {
                    // On state 3 the reel is drawn too, so the title fade ends with the menu
                    // already in view.
                    ReelWheel.draw(graphics, 0);
                    break;
                }
                break;
            }
            case 4: {
                drawBackground(graphics, false);
                SpriteCache.drawSprite(75, 120, 16, 0, 0);
                drawFramedPanel(graphics, 0, 190, 240, 33, 0, 1, 15610624);
                final int half = ReelWheel.shiftStep / 2;
                String text = Main.texts[FlowController.stateMenus[FlowController.currentState][ReelWheel.selected][ReelWheel.positions[ReelWheel.selected]]];
                // Without the options entry, the menu rows after index 1 are one place behind
                // stateMenus[4], so the text index skips ahead by one.
                if (!FlowController.showOptionsEntry && ReelWheel.selected > 1) {
                    text = Main.texts[FlowController.stateMenus[FlowController.currentState][ReelWheel.selected + 1][ReelWheel.positions[ReelWheel.selected]]];
                }
                // The highlighted entry's text is typed out one character per idle tick of the
                // reel and centred on x = 156.
                SpriteCache.drawText(graphics, 0, text.substring(0, Math.min(text.length(), ReelWheel.idleCounter)), 156 - SpriteCache.measureText(0, text) / 2, 206, 6);
                ReelWheel.draw(graphics, -1);
                // Set on every frame so state 4 keeps its labels whatever another handler changed.
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 0;
                break;
            }
            case 5: {
                drawBackground(graphics, false);
                SpriteCache.screen = graphics;
                drawMenuList(graphics);
                drawHud(graphics);
                if (FlowController.nameEntered) {
                    // textAnim counts frames, and on the second row it advances twice per frame so
                    // the box opens faster.
                    ++FlowController.textAnim;
                    if (ReelWheel.selected == 0) {
                        SpriteCache.drawWrappedIds(graphics, FlowController.newCareerTextIds, 12, FlowController.boxY - 1, 216, 1, SpriteCache.lineHeight[1] - 2, 20, FlowController.textAnim * 2);
                        break;
                    }
                    if (ReelWheel.selected == 1 && FlowController.boxImage != null) {
                        ++FlowController.textAnim;
                        if (FlowController.textAnim < 8) {
                            // For textAnim below 8 a line sweeps across at 45 px per step with a
                            // white tip 16 px long.
                            graphics.setClip(0, FlowController.boxY - 1, 240, 2);
                            graphics.setColor(100, 100, 100);
                            graphics.fillRect(0, FlowController.boxY - 1, 45 * FlowController.textAnim, 1);
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(45 * FlowController.textAnim - 16, FlowController.boxY - 1, 45 * FlowController.textAnim, 1);
                        }
                        else {
                            // From textAnim 8 on, the box is revealed 8 px per step through the
                            // clip; at textAnim 10 the clip is 24 px tall.
                            final int reveal = (FlowController.textAnim - 7) * 8;
                            graphics.setClip(0, FlowController.boxY - 1, 240, Math.min(reveal, FlowController.boxHeight + 1));
                            graphics.drawImage(FlowController.boxImage, 0, FlowController.boxY - 1, 0);
                            final short starWidth = SpriteCache.spriteDefs[13][3];
                            // Draws difficulty + 1 stars, started only once their row lies inside
                            // the revealed part of the box.
                            final int left = 120 - GameMenuScreen.difficulty * starWidth / 2;
                            final int top = FlowController.boxY - 1 + SpriteCache.lineHeight[1] * 3 + starWidth / 2 + SpriteCache.lineHeight[1] / 2;
                            if (top < FlowController.boxY - 1 + reveal) {
                                for (int k = 0; k < GameMenuScreen.difficulty + 1; ++k) {
                                    SpriteCache.drawSprite(13, left + k * starWidth, top, 0, 0);
                                }
                            }
                        }
                        graphics.setClip(0, 0, 240, 320);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 6: {
                drawBackground(graphics, false);
                drawStackedBars(graphics, -1, 27, 241, 262, FlowController.scrollOffset, -1442840576);
                drawHud(graphics);
                // With four labels the block starts at y = 80, and rows sit 40 px apart.
                final int top = 160 - 40 * FlowController.labelCount / 2;
                for (int row = 0; row < FlowController.labelCount - 1; ++row) {
                    for (int shade = 0; shade < 16; shade += 2) {
                        // The focused row blinks: its colour changes for four out of every eight
                        // ticks.
                        if (row == FlowController.selectedRow && FlowController.stateTicks % 8 < 4) {
                            graphics.setColor(255 - shade * 10, 100, 10);
                        }
                        else {
                            graphics.setColor(255 - shade * 10, 10, 10);
                        }
                        // Eight stacked 2 px strips that get 2 px shorter and darker as they rise,
                        // forming a stepped wedge behind the label.
                        graphics.fillRect(0, top + 40 * row + 16 - shade, 120 - shade + 1, 2);
                    }
                    if (row < FlowController.labelCount - 1) {
                        graphics.setColor(0);
                        if (row == FlowController.selectedRow && FlowController.stateTicks % 8 < 4) {
                            graphics.setColor(45, 45, 45);
                        }
                        graphics.fillRect(0, top + 40 * row + 16, 240, 16);
                        if (row == FlowController.selectedRow && FlowController.stateTicks % 8 < 4) {
                            graphics.setColor(255, 100, 10);
                        }
                        else {
                            graphics.setColor(255, 10, 10);
                        }
                        graphics.fillRect(0, top + 40 * row + 16, 240, 1);
                        graphics.fillRect(0, top + 40 * row + 32, 240, 1);
                    }
                    SpriteCache.drawText(graphics, 1, Main.texts[FlowController.labelIds[row]], 32, top + 40 * row + 8 + 1, 6);
                }
                if (FlowController.selectedRow == FlowController.labelCount - 1 && FlowController.stateTicks % 8 < 4) {
                    graphics.setColor(255, 100, 10);
                }
                else {
                    graphics.setColor(255, 10, 10);
                }
                // The confirm row is framed by two lines and two stepped brackets that blink like
                // the other rows when focused.
                graphics.fillRect(80, top + 40 * (FlowController.labelCount - 1) + 16 + 2 + 16 + 1, 80, 1);
                graphics.fillRect(80, top + 40 * (FlowController.labelCount - 1) + 16 + 2, 80, 1);
                for (int shade = 0; shade < 8; shade += 2) {
                    if (FlowController.selectedRow == FlowController.labelCount - 1 && FlowController.stateTicks % 8 < 4) {
                        graphics.setColor(255 - shade * 10, 100, 10);
                    }
                    else {
                        graphics.setColor(255 - shade * 10, 10, 10);
                    }
                    graphics.fillRect(68 - shade, top + 40 * (FlowController.labelCount - 1) + 16 + 2 + shade, 12, 2);
                    graphics.fillRect(160 + shade, top + 40 * (FlowController.labelCount - 1) + 16 + 2 + 16 - shade, 12, 2);
                }
                SpriteCache.drawText(graphics, 1, Main.texts[FlowController.labelIds[FlowController.labelCount - 1]], 120, top + 40 * (FlowController.labelCount - 1) + 16 + 8, 17);
                final int column = 208;
                // The mode names are consecutive texts starting at 83, one per mode index.
                SpriteCache.drawText(graphics, 1, Main.texts[83 + FlowController.selectedMode], column, top + 0 + 24, 10);
                SpriteCache.drawText(graphics, 1, String.valueOf(FlowController.selectedPlayers), column, top + 40 + 24, 10);
                SpriteCache.drawText(graphics, 1, String.valueOf(FlowController.selectedCount), column, top + 80 + 24, 10);
                String label = "";
                if (FlowController.selectedRow == 0) {
                    label = Main.texts[83 + FlowController.selectedMode];
                }
                else if (FlowController.selectedRow == 1) {
                    label = String.valueOf(FlowController.selectedPlayers);
                }
                else if (FlowController.selectedRow == 2) {
                    label = String.valueOf(FlowController.selectedCount);
                }
                final int cursorY = top + 40 * FlowController.selectedRow + 24;
                if (FlowController.selectedRow < 3) {
                    // Two small triangles flank the focused value. Each moves outwards by
                    // Main.frameCounter / 2 modulo half a line height, and the left one also
                    // clears the value's measured width.
                    for (int k = 0; k < SpriteCache.lineHeight[1] / 3; ++k) {
                        graphics.setColor(16777215);
                        graphics.fillRect(column + k - SpriteCache.lineHeight[0] / 2 - SpriteCache.measureText(1, label) - Main.frameCounter / 2 % (SpriteCache.lineHeight[0] / 2), cursorY - k, 1, k * 2);
                        graphics.fillRect(column - k + SpriteCache.lineHeight[0] / 2 + Main.frameCounter / 2 % (SpriteCache.lineHeight[0] / 2), cursorY - k, 1, k * 2);
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 10: {
                drawBackground(graphics, false);
                drawStackedBars(graphics, -1, 27, 241 * FlowController.scrollOffset / FlowController.scrollOffset >> 1 << 1, 262 * FlowController.scrollOffset / FlowController.scrollOffset >> 1 << 1, FlowController.scrollOffset, -1442840576);
                drawHud(graphics);
                // The page arrows blink off for one frame in every 20.
                if (FlowController.showLeftArrow && Main.frameCounter % 20 != 1) {
                    SpriteCache.drawSprite(18, 5, 160, 0, 0);
                }
                if (FlowController.showRightArrow && Main.frameCounter % 20 != 1) {
                    SpriteCache.drawSprite(19, 234, 160, 0, 0);
                }
                SpriteCache.drawWrappedIds(graphics, FlowController.helpPages[FlowController.helpPage], 19, 76, 201, 1, 14, 64, 1000);
                // The last page has no forward key, so the left soft key is cleared.
                if (FlowController.helpPage == FlowController.helpPages.length - 1) {
                    GameCanvas.leftSoftKey = 0;
                    GameCanvas.rightSoftKey = 2;
                    break;
                }
                GameCanvas.leftSoftKey = 4;
                GameCanvas.rightSoftKey = 2;
                break;
            }
            case 11: {
                drawBackground(graphics, false);
                drawStackedBars(graphics, -1, 27, 241 * FlowController.scrollOffset / FlowController.scrollOffset >> 1 << 1, 262 * FlowController.scrollOffset / FlowController.scrollOffset >> 1 << 1, FlowController.scrollOffset, -1442840576);
                drawHud(graphics);
                if (FlowController.showListLeft && Main.frameCounter % 20 != 1) {
                    SpriteCache.drawSprite(18, 5, 160, 0, 0);
                }
                if (FlowController.showListRight && Main.frameCounter % 20 != 1) {
                    SpriteCache.drawSprite(19, 234, 160, 0, 0);
                }
                final int top = 160 - FlowController.listLines[FlowController.listIndex].length * 14 / 2;
                for (int row = 0; row < FlowController.listLines[FlowController.listIndex].length; ++row) {
                    SpriteCache.drawText(graphics, 1, Main.texts[FlowController.listLines[FlowController.listIndex][row]], 120, top + row * 14, 17);
                }
                if (FlowController.listIndex == FlowController.listLines.length - 1) {
                    GameCanvas.leftSoftKey = 0;
                    GameCanvas.rightSoftKey = 2;
                    break;
                }
                GameCanvas.leftSoftKey = 4;
                GameCanvas.rightSoftKey = 2;
                break;
            }
            case 16: {
                // Until scrollOffset reaches 20 the paint counter is held at 0, so the background
                // and bars are redrawn on every frame while they grow.
                if (FlowController.scrollOffset < 20) {
                    FlowController.animTicks = 0;
                }
                if (FlowController.animTicks <= 2) {
                    drawBackground(graphics, false);
                    drawStackedBars(graphics, -1, 27, 241, 262, FlowController.scrollOffset, -1442840576);
                }
                drawHud(graphics);
                final int barTop = 186;
                final int barHeight = 320 - barTop - SpriteCache.lineHeight[0];
                if (FlowController.endScrollX > 120) {
                    // Eases in by a third of the remaining distance plus one px. From 300 it goes
                    // to 239, then 199, and so on; the +1 makes the last step land exactly on 120.
                    FlowController.endScrollX -= (FlowController.endScrollX - 120) / 3 + 1;
                }
                SpriteCache.drawSprite(39, FlowController.endScrollX, barTop, 0, 0);
                graphics.setColor(0);
                graphics.fillRect(0, barTop, 240, barHeight);
                graphics.setColor(11415855);
                graphics.fillRect(0, barTop, 240, 1);
                graphics.fillRect(0, barTop + barHeight - 1, 240, 1);
                // Centres the message vertically in the bar, using the line count
                // SpriteCache.lineCount holds from the last wrap.
                SpriteCache.drawWrappedIds(graphics, FlowController.quickMatchTextIds, 12, barTop + barHeight / 2 - (SpriteCache.lineCount - 1) * (SpriteCache.lineHeight[1] - 2) / 2, 216, 1, SpriteCache.lineHeight[1] - 2, 6, (FlowController.stateTicks - 1) * 2);
                break;
            }
            case 17:
            case 18: {
                // State 17 with extraPortraitUnlocked offers 9 portraits. Otherwise it offers 8, which
                // leaves out the last slot.
                final int slotLimit = (FlowController.currentState == 17 && FlowController.extraPortraitUnlocked) ? (FlowController.slotCount - 1) : (FlowController.slotCount - 2);
                if (FlowController.animTicks <= 2) {
                    drawBackground(graphics, false);
                    drawStackedBars(graphics, -1, 27, 241, 262, 50, -1442840576);
                }
                drawHud(graphics);
                // A second panel appears only on state 17 and only outside modes 8 and 9.
                int panels = 1;
                if (FlowController.currentState == 17 && FlowController.selectedMode != 8 && FlowController.selectedMode != 9) {
                    panels = 2;
                }
                int panelHeight;
                int panelY;
                if (panels == 1) {
                    panelHeight = 101;
                    panelY = 160 - panelHeight / 2;
                }
                else {
                    panelHeight = 101;
                    panelY = 59;
                }
                String unusedText = "";
                String caption;
                // The caption is cut from text 123: two characters dropped for language 4, none
                // for 3, the last replaced by "e" for 2, and the last dropped for all others.
                if (FlowController.languageIndex == 4) {
                    caption = Main.texts[123].substring(0, Main.texts[123].length() - 2);
                }
                else if (FlowController.languageIndex == 3) {
                    caption = Main.texts[123].substring(0, Main.texts[123].length());
                }
                else if (FlowController.languageIndex == 2) {
                    caption = new StringBuffer().append(Main.texts[123].substring(0, Main.texts[123].length() - 1)).append("e").toString();
                }
                else {
                    caption = Main.texts[123].substring(0, Main.texts[123].length() - 1);
                }
                drawFramedPanel(graphics, -1, panelY, 241, panelHeight, 0, 1, 11415855);
                final int slotX = 30;
                int slotY = (panels == 1) ? 129 : (27 + panelHeight / 2 - 1);
                graphics.drawImage(FlowController.slotImages[FlowController.selectedSlot], slotX, slotY, 0);
                // Shows the portrait number against the number of portraits the keys can reach,
                // for example "3/8".
                SpriteCache.drawText(graphics, 1, new StringBuffer().append(FlowController.selectedSlot + 1).append("/").append(slotLimit).toString(), slotX + 30, slotY + 60 + 1, 17);
                if (FlowController.activePanel == 0) {
                    // The arrows of the active panel bob outwards by 0 to 4 px, changing every
                    // three frames.
                    SpriteCache.drawSprite(18, slotX - 12 - Main.frameCounter / 3 % 5, slotY + 30, 0, 0);
                    SpriteCache.drawSprite(19, slotX + 60 + 12 + Main.frameCounter / 3 % 5, slotY + 30, 0, 0);
                }
                final int textX = 180;
                slotY++;
                SpriteCache.drawText(graphics, 0, new StringBuffer().append(caption).append(" 1:").toString(), textX, slotY, 17);
                slotY += 32;
                SpriteCache.drawText(graphics, 1, new StringBuffer().append(Main.texts[FlowController.slotTextIds[FlowController.selectedSlot][0]]).append(" ").append(Main.texts[FlowController.slotTextIds[FlowController.selectedSlot][2]]).toString(), textX, slotY, 17);
                slotY += 17;
                SpriteCache.drawText(graphics, 1, new StringBuffer().append("'").append(Main.texts[FlowController.slotTextIds[FlowController.selectedSlot][1]]).append("'").toString(), textX, slotY, 17);
                if (panels == 2) {
                    drawFramedPanel(graphics, -1, 176, 241, 101, 0, 1, 11415855);
                    final int secondX = 150;
                    int secondY = 176 + panelHeight / 2 - 30 - 1;
                    graphics.drawImage(FlowController.slotImages[FlowController.secondSlot], secondX, secondY, 0);
                    SpriteCache.drawText(graphics, 1, new StringBuffer().append(FlowController.secondSlot + 1).append("/").append(slotLimit).toString(), secondX + 30, secondY + 60 + 1, 17);
                    if (FlowController.activePanel != 0) {
                        SpriteCache.drawSprite(18, secondX - 12 - Main.frameCounter / 3 % 5, secondY + 30, 0, 0);
                        SpriteCache.drawSprite(19, secondX + 60 + 12 + Main.frameCounter / 3 % 5, secondY + 30, 0, 0);
                    }
                    final int secondTextX = 60;
                    secondY++;
                    SpriteCache.drawText(graphics, 0, new StringBuffer().append(caption).append(" 2:").toString(), secondTextX, secondY, 17);
                    secondY += 32;
                    SpriteCache.drawText(graphics, 1, new StringBuffer().append(Main.texts[FlowController.slotTextIds[FlowController.secondSlot][0]]).append(" ").append(Main.texts[FlowController.slotTextIds[FlowController.secondSlot][2]]).toString(), secondTextX, secondY, 17);
                    secondY += 17;
                    // With one player the second panel shows stars from characterData column 4 in
                    // place of the nickname.
                    if (FlowController.selectedPlayers != 1) {
                        SpriteCache.drawText(graphics, 1, new StringBuffer().append("'").append(Main.texts[FlowController.slotTextIds[FlowController.secondSlot][1]]).append("'").toString(), secondTextX, secondY, 17);
                    }
                    else {
                        secondY += 17;
                        if (FlowController.characterData[FlowController.secondSlot][4] == 6) {
                            SpriteCache.drawSprite(14, secondTextX, secondY, 0, 0);
                        }
                        else {
                            final short starWidth = SpriteCache.spriteDefs[13][3];
                            // Centres the row of stars on secondTextX: with 3 stars 10 px wide
                            // they start at 60 + 5 - 15 = 50.
                            final int startX = secondTextX + (starWidth / 2 - FlowController.characterData[FlowController.secondSlot][4] * starWidth / 2);
                            for (int k = 0; k < FlowController.characterData[FlowController.secondSlot][4]; ++k) {
                                SpriteCache.drawSprite(13, startX + starWidth * k, secondY, 0, 0);
                            }
                        }
                    }
                    // The panel not being edited is dimmed with a translucent tile.
                    if (FlowController.activePanel == 0) {
                        SpriteCache.drawTiledBackground(graphics, -1, 176, 241, 101, -2013265920);
                        break;
                    }
                    if (FlowController.activePanel == 1) {
                        SpriteCache.drawTiledBackground(graphics, -1, 59, 241, 101, -2013265920);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 19: {
                if (FlowController.animTicks <= 2) {
                    drawBackground(graphics, false);
                    drawStackedBars(graphics, -1, 27, 241, 262, 50, -1442840576);
                }
                drawHud(graphics);
                drawFramedPanel(graphics, 0, 112, 240, 92, 0, 1, 11415855);
                if (Main.frameCounter % 6 != 1) {
                    // The up and down arrows over the cursor blink off one frame in six.
                    SpriteCache.drawSprite(16, 36 + 24 * FlowController.nameCursor, 158 - FlowController.lineHeight, 0, 0);
                }
                if (Main.frameCounter % 6 != 1) {
                    SpriteCache.drawSprite(17, 36 + 24 * FlowController.nameCursor, 158 + FlowController.lineHeight, 0, 0);
                }
                graphics.setColor(16777215);
                final int charWidth = SpriteCache.measureText(0, "W");
                for (int k = 0; k < 8; ++k) {
                    // Each position is 24 px apart and underlined with the width of a "W".
                    SpriteCache.drawText(graphics, 0, String.valueOf(FlowController.letters[FlowController.nameChars[k]]), 37 + 24 * k, 158, 3);
                    graphics.fillRect(37 + 24 * k - charWidth / 2, 158 + SpriteCache.lineHeight[0] / 2 + 1, charWidth, 1);
                }
                break;
            }
            case 21: {
                drawBackground(graphics, false);
                // A new particle is spawned just above the top on every frame, so the spray keeps
                // falling.
                SpriteCache.spawnParticle(120 + GameCanvas.random.nextInt() % 120, -20 + GameCanvas.random.nextInt() % 15, (byte)(GameCanvas.random.nextInt() % 2), (byte) 3, (byte) 2, (byte) 2, (byte) 111, (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
                SpriteCache.drawParticles(graphics, 1);
                if (FlowController.endStage == 0) {
                    SpriteCache.drawText(graphics, 0, Main.texts[273], 120, SpriteCache.lineHeight[0], 3);
                    if (FlowController.endScrollX > 208) {
                        // While sprite 39 is still sliding in, endTimer is held at 0.
                        FlowController.endScrollX -= (FlowController.endScrollX - 208) / 3 + 1;
                        FlowController.endTimer = 0;
                    }
                    SpriteCache.tileImage(graphics, 0, 0, 106, 240, 106);
                    graphics.setColor(15663104);
                    graphics.fillRect(0, 106, 240, 1);
                    graphics.fillRect(0, 212, 240, 1);
                    SpriteCache.drawSprite(39, FlowController.endScrollX, 211, 0, 0);
                    SpriteCache.drawWrappedIds(graphics, FlowController.endLines[FlowController.endPage], 12, 106 + SpriteCache.lineHeight[1], 120, 1, SpriteCache.lineHeight[1] - 2, 6, FlowController.stateTicks * 2);
                    break;
                }
                if (FlowController.endStage == 1) {
                    for (int row = 0; row < FlowController.listLines.length; ++row) {
                        for (int col = 0; col < FlowController.listLines[row].length; ++col) {
                            final int y = 320 * (row + 1) + col * 14 - FlowController.stateTicks;
                            if (y > -SpriteCache.lineHeight[1] && y < 320) {
                                SpriteCache.drawText(graphics, 1, Main.texts[FlowController.listLines[row][col]], 120, y, 17);
                            }
                        }
                    }
                    break;
                }
                if (FlowController.endStage == 2) {
                    drawBackdrop(graphics, 0, 80 - FlowController.headerHeight, 240, FlowController.headerHeight);
                    graphics.setClip(0, 80, 240, 160);
                    SpriteCache.drawTiledBackground(graphics, 0, 80, 240, 160, -2013265920);
                    graphics.setColor(15663104);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 80, 240, 1);
                    graphics.fillRect(0, 239, 240, 1);
                    // The title blinks, shown on four frames out of six.
                    if (Main.frameCounter % 6 < 4) {
                        SpriteCache.drawText(graphics, 0, Main.texts[273], 120, 80 - FlowController.headerHeight / 2, 3);
                    }
                    SpriteCache.drawWrappedIds(graphics, FlowController.endLines[FlowController.endPage], 12, 160 - SpriteCache.lineHeight[1], 216, 1, SpriteCache.lineHeight[1] - 2, 6, FlowController.stateTicks * 3);
                    break;
                }
                break;
            }
        }
        // Counted on every painted frame, including those of screens that draw nothing here.
        ++FlowController.animTicks;
    }

    static void handleKeyInput() {
        System.out.println("GestionaTeclaPulsada*****************");
        if (Main.paused) {
            // Only key 5 leaves the pause; the music restarts after 500 for states past sound
            // setup, but not during loading.
            if (Main.keyPressed(5, true)) {
                Main.paused = false;
                FlowController.animTicks = 0;
                if (FlowController.currentState > 2 && FlowController.currentState != 20) {
                    MusicPlayer.requestTrack((byte) 0, true, 500);
                }
            }
            return;
        }
        // Back key returns to the previous screen of the current state.
        if ((FlowController.currentState == 5 || FlowController.currentState == 7 || FlowController.currentState == 16 || FlowController.currentState == 6 || (FlowController.currentState == 1 && !FlowController.firstSetup) || FlowController.currentState == 9 || FlowController.currentState == 15 || FlowController.currentState == 10 || FlowController.currentState == 11 || FlowController.currentState == 18 || FlowController.currentState == 17 || FlowController.currentState == 19) && Main.keyPressed(5, true)) {
            setNextState(FlowController.backStates[FlowController.currentState]);
            // Leaving the portrait screen frees the slot images, and leaving state 5 frees the
            // name box so both are rebuilt on the next visit.
            if (FlowController.currentState == 17) {
                clearSlotImages();
            }
            else if (FlowController.currentState == 5) {
                FlowController.boxImage = null;
                FlowController.boxGraphics = null;
            }
        }
        switch (FlowController.currentState) {
            case 1: {
                ReelWheel.handleInput();
                if (ReelWheel.selected != FlowController.lastSelection) {
                    FlowController.lastSelection = ReelWheel.selected;
                }
                // Confirming a language applies it at once and reloads the screen texts, so the
                // next screen is drawn in it.
                if (ReelWheel.stopped) {
                    FlowController.languageIndex = ReelWheel.selected;
                    Main.loadScreenTexts((byte) 1);
                    break;
                }
                break;
            }
            case 2: {
                GameCanvas.soundChosen = true;
                ReelWheel.handleInput();
                if (ReelWheel.stopped) {
                    // The selected row becomes the volume index, and row 0 turns music off; with
                    // music on, track 0 starts straight away.
                    MusicPlayer.musicEnabled = (ReelWheel.selected != 0);
                    MusicPlayer.volumeIndex = ReelWheel.selected;
                    MusicPlayer.stopPlayback();
                    if (MusicPlayer.musicEnabled) {
                        MusicPlayer.requestTrack((byte) 0, true, 0);
                    }
                    setNextState(FlowController.stateNextItems[FlowController.currentState][ReelWheel.selected]);
                    break;
                }
                break;
            }
            case 4:
            case 5:
            case 7:
            case 15:
            case 9: {
                ReelWheel.handleInput();
                // While the reel is moving the state 5 reveal restarts from zero.
                if (!ReelWheel.stopped) {
                    FlowController.textAnim = 0;
                }
                if (ReelWheel.selected != FlowController.lastSelection) {
                    FlowController.lastSelection = ReelWheel.selected;
                    break;
                }
                break;
            }
            case 6: {
                if (Main.keyPressed(0, true)) {
                    // Up and down wrap over the four rows: from row 0 up gives (0 + 4 - 1) % 4 =
                    // 3, the confirm row.
                    FlowController.selectedRow = (byte) ((FlowController.selectedRow + FlowController.labelCount - 1) % FlowController.labelCount);
                }
                else if (Main.keyPressed(1, true)) {
                    FlowController.selectedRow = (byte) ((FlowController.selectedRow + FlowController.labelCount + 1) % FlowController.labelCount);
                }
                else if (Main.keyPressed(4, true)) {
                    // Key 4 moves to the next row, and on the confirm row it opens the portrait
                    // screen directly.
                    if (FlowController.selectedRow == 3) {
                        enterState(17);
                    }
                    else {
                        ++FlowController.selectedRow;
                    }
                }
                else if (Main.keyPressed(2, true)) {
                    if (FlowController.selectedRow == 0) {
                        // The mode wraps through unlockedModeCount values. Players run 1..2 and
                        // count runs 1..5, both wrapping.
                        FlowController.selectedMode = (FlowController.selectedMode + FlowController.unlockedModeCount - 1) % FlowController.unlockedModeCount;
                    }
                    else if (FlowController.selectedRow == 2) {
                        --FlowController.selectedCount;
                        if (FlowController.selectedCount < 1) {
                            FlowController.selectedCount = 5;
                        }
                    }
                    else if (FlowController.selectedRow == 1) {
                        --FlowController.selectedPlayers;
                        if (FlowController.selectedPlayers < 1) {
                            FlowController.selectedPlayers = 2;
                        }
                    }
                }
                else if (Main.keyPressed(3, true)) {
                    if (FlowController.selectedRow == 0) {
                        FlowController.selectedMode = (FlowController.selectedMode + FlowController.unlockedModeCount + 1) % FlowController.unlockedModeCount;
                    }
                    else if (FlowController.selectedRow == 1) {
                        ++FlowController.selectedPlayers;
                        if (FlowController.selectedPlayers > 2) {
                            FlowController.selectedPlayers = 1;
                        }
                    }
                    else if (FlowController.selectedRow == 2) {
                        ++FlowController.selectedCount;
                        if (FlowController.selectedCount > 5) {
                            FlowController.selectedCount = 1;
                        }
                    }
                    else if (FlowController.selectedRow == 3) {
                        enterState(17);
                    }
                }
                // Modes 8 and 9 hold players and count at 1 whatever keys were pressed.
                if (FlowController.selectedMode == 8 || FlowController.selectedMode == 9) {
                    FlowController.selectedPlayers = 1;
                    FlowController.selectedCount = 1;
                    break;
                }
                break;
            }
            case 10: {
                if (Main.keyPressed(2, true) && FlowController.helpPage > 0) {
                    --FlowController.helpPage;
                    // Page 4 is skipped in both directions unless Main.soundEnabled is set.
                    if (FlowController.helpPage == 4 && !Main.soundEnabled) {
                        --FlowController.helpPage;
                        break;
                    }
                    break;
                }
                else {
                    if ((Main.keyPressed(3, true) || Main.keyPressed(4, true)) && FlowController.helpPage < FlowController.helpPages.length - 1) {
                        ++FlowController.helpPage;
                        if (FlowController.helpPage == 4 && !Main.soundEnabled) {
                            ++FlowController.helpPage;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            case 11: {
                final int previousList = FlowController.listIndex;
                if (Main.keyPressed(2, true) && FlowController.listIndex > 0) {
                    --FlowController.listIndex;
                }
                else if ((Main.keyPressed(3, true) || Main.keyPressed(4, true)) && FlowController.listIndex < FlowController.listLines.length - 1) {
                    ++FlowController.listIndex;
                }
                // The page text is wrapped again only when the page actually changed.
                if (previousList != FlowController.listIndex) {
                    FlowController.listLayout = SpriteCache.wrapText(FlowController.listLines[FlowController.listIndex], 201, 1, 0);
                    break;
                }
                break;
            }
            case 16: {
                if (Main.keyPressed(4, false)) {
                    setNextState(6);
                    break;
                }
                break;
            }
            case 17: {
                final int slotLimit = (FlowController.currentState == 17 && FlowController.extraPortraitUnlocked) ? (FlowController.slotCount - 1) : (FlowController.slotCount - 2);
                // In modes 8 and 9 confirming the first panel starts the game at once; otherwise
                // it moves to the second panel, and confirming there starts the game, passing
                // false in the third argument only for two players.
                if (Main.keyPressed(4, true)) {
                    if (FlowController.activePanel == 0) {
                        if (FlowController.selectedMode == 8 || FlowController.selectedMode == 9) {
                            Main.changeState(3, -1, true, false, FlowController.secondSlot);
                            break;
                        }
                        FlowController.activePanel = 1;
                        break;
                    }
                    else {
                        if (FlowController.selectedPlayers == 2) {
                            Main.changeState(3, -1, false, false, FlowController.secondSlot);
                            break;
                        }
                        Main.changeState(3, -1, true, false, FlowController.secondSlot);
                        break;
                    }
                }
                else {
                    if (Main.keyPressed(0, true)) {
                        if (FlowController.selectedMode != 8 && FlowController.selectedMode != 9 && FlowController.activePanel == 1) {
                            FlowController.activePanel = 0;
                            break;
                        }
                        break;
                    }
                    else {
                        if (Main.keyPressed(1, true)) {
                            if (FlowController.selectedMode != 8 && FlowController.selectedMode != 9 && FlowController.activePanel == 0) {
                                FlowController.activePanel = 1;
                                break;
                            }
                            break;
                        }
                        else {
                            if (Main.keyPressed(2, true)) {
                                if (FlowController.activePanel == 0) {
                                    // Wraps within slotLimit: with 8 portraits, left from slot 0
                                    // gives (0 - 1 + 8) % 8 = 7.
                                    FlowController.selectedSlot = (byte) ((FlowController.selectedSlot - 1 + slotLimit) % slotLimit);
                                    break;
                                }
                                if (FlowController.activePanel == 1) {
                                    FlowController.secondSlot = (byte) ((FlowController.secondSlot - 1 + slotLimit) % slotLimit);
                                    break;
                                }
                                break;
                            }
                            else {
                                if (Main.keyPressed(3, true)) {
                                    if (FlowController.activePanel == 0) {
                                        FlowController.selectedSlot = (byte) ((FlowController.selectedSlot + 1 + slotLimit) % slotLimit);
                                        break;
                                    }
                                    if (FlowController.activePanel == 1) {
                                        FlowController.secondSlot = (byte) ((FlowController.secondSlot + 1 + slotLimit) % slotLimit);
                                        break;
                                    }
                                    break;
                                }
                                else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            case 18: {
                final int slotLimit = FlowController.slotCount - 2;
                if (Main.keyPressed(4, true)) {
                    // The chosen portrait is stored as the level, and the name screen is entered
                    // directly.
                    GameMenuScreen.selectedLevel = FlowController.selectedSlot;
                    enterState(19);
                    break;
                }
                if (Main.keyPressed(2, true)) {
                    FlowController.selectedSlot = (byte) ((FlowController.selectedSlot - 1 + slotLimit) % slotLimit);
                    break;
                }
                if (Main.keyPressed(3, true)) {
                    FlowController.selectedSlot = (byte) ((FlowController.selectedSlot + 1 + slotLimit) % slotLimit);
                    break;
                }
                break;
            }
            case 19: {
                if (Main.keyPressed(4, true)) {
                    // Confirm works only while the soft key is on, that is while the name has at
                    // least one letter.
                    if (GameCanvas.leftSoftKey == 1) {
                        final char[] chars = new char[8];
                        for (int k = 0; k < 8; ++k) {
                            chars[k] = FlowController.letters[FlowController.nameChars[k]];
                        }
                        // trim drops leading and trailing blanks, so " AB     " becomes "AB".
                        FlowController.playerName = new String(chars).trim();
                        Main.changeState(2, -1, true, true, 0);
                    }
                }
                else if (Main.keyPressed(2, true)) {
                    // The cursor wraps over the eight positions.
                    --FlowController.nameCursor;
                    if (FlowController.nameCursor < 0) {
                        FlowController.nameCursor = 7;
                    }
                }
                else if (Main.keyPressed(3, true)) {
                    ++FlowController.nameCursor;
                    if (FlowController.nameCursor > 7) {
                        FlowController.nameCursor = 0;
                    }
                }
                break;
            }
            case 21: {
                if (FlowController.endStage == 0) {
                    if (Main.keyPressed(4, true)) {
                        // The first press finishes the typing: the page shows stateTicks * 2
                        // characters, so len / 2 + 1 ticks reveal it all. Later presses move from
                        // page 0 to 1, then from page 1 to page 2 and the credits.
                        if (FlowController.stateTicks < Main.texts[FlowController.endLines[FlowController.endPage][0]].length() / 2) {
                            FlowController.stateTicks = Main.texts[FlowController.endLines[FlowController.endPage][0]].length() / 2 + 1;
                            break;
                        }
                        if (FlowController.endPage < 1) {
                            ++FlowController.endPage;
                            FlowController.stateTicks = 0;
                            break;
                        }
                        ++FlowController.endPage;
                        FlowController.endStage = 1;
                        FlowController.stateTicks = 0;
                    }
                    break;
                }
                if (FlowController.endStage == 1) {
                    if (Main.keyPressed(4, true)) {
                        // A key press skips the rest of the credits.
                        FlowController.endStage = 2;
                        FlowController.stateTicks = 0;
                    }
                    break;
                }
                if (FlowController.endStage == 2) {
                    // Stage 2 moves to the next page on each call without checking a key, and
                    // after the last page it clears the ending and intro flags and restarts
                    // through loading to the title.
                    if (FlowController.endPage < FlowController.endLines.length - 1) {
                        ++FlowController.endPage;
                        FlowController.stateTicks = 0;
                        break;
                    }
                    FlowController.showEnding = false;
                    FlowController.firstSetup = false;
                    FlowController.introMode = false;
                    startFlow();
                    break;
                }
                else {
                    break;
                }
            }
        }
    }

    static {
        FlowController.letters = new char[27];
        // Runs after SpriteCache is initialised, since lineHeight is read from
        // SpriteCache.lineHeight.
        FlowController.defaultNameIndices = new int[] { 16, 38, 27, 51, 31, 44, 0, 15, 40, 31 };
        lineHeight = SpriteCache.lineHeight[0];
        halfLine = FlowController.lineHeight / 2;
        FlowController.nameChars = new int[8];
        // Name entry alphabet: a blank followed by A-Z.
        FlowController.letters[0] = ' ';
        for (int k = 1; k < 27; ++k) {
            FlowController.letters[k] = (char)(65 + (k - 1));
        }
        for (int k = 0; k < FlowController.characterData.length; ++k) {
            FlowController.slotValues[k] = 31;
        }
        for (int k = 0; k < FlowController.characterData.length; ++k) {
            // Slot k uses texts 3k + 2 to 3k + 4; slot 0 gets 2, 3 and 4, and slot 9 gets 29, 30
            // and 31.
            FlowController.slotTextIds[k][0] = k * 3 + 2 + 0;
            FlowController.slotTextIds[k][1] = k * 3 + 2 + 1;
            FlowController.slotTextIds[k][2] = k * 3 + 2 + 2;
        }
        FlowController.nameEntered = false;
        FlowController.unusedCounter = 0;
        FlowController.unusedFlag = false;
        FlowController.unusedIndex = 0;
        // Four ending pages of one text each; stage 0 shows pages 0 and 1, and stage 2 shows pages
        // 2 and 3.
        endLines = new short[][] { { 274 }, { 275 }, { 276 }, { 277 } };
    }
}
