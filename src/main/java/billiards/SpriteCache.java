/*
 * Loads and caches the game's images from resources, tracks which images a screen needs through
 * bit masks, and draws sprite frames, bitmap-font text, tiled backgrounds, lightning, streaks and
 * particles. A caller marks image ids with beginLoad and addRequest, may give palette variants
 * with setPalettes, then calls commitLoad, which frees unrequested images, loads the requested
 * ones and moves the request state into loadedMask and paletteSets[..][0]. A palette variant is
 * made by reading a PNG into pngBuffer, finding its palette chunk with findChunk, overwriting
 * those bytes with a block from the /pal resource and decoding the result. init must run before
 * any of this, because it fills the glyph metrics, sinTable, pixel counts and palette offsets that
 * the other methods index into. Sprite frames draw through the Graphics stored by setGraphics;
 * text and effects draw through a Graphics argument.
 */
package billiards;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Main;

/** Static asset cache and rendering helpers for sprites, text, and effects. */
public class SpriteCache {
    /**
     * Filled by init with 640 entries: 256 shorts read from /sprdata, then their 256 negations,
     * then a copy of the first 128, so any index from 0 to 639 reads a value without wrapping.
     */
    public static short[] sinTable;
    /**
     * One bit per image index, 32 per int, updated to equal requestedMask at the end of commitLoad().
     */
    static int[] loadedMask = new int[4];
    /**
     * Bits for the images wanted at the next commitLoad; an id selects word id >> 5 and bit id &
     * 31, so the four ints cover ids 0 to 127. commitLoad copies it into loadedMask and then
     * clears it.
     */
    static int[] requestedMask = new int[4];
    /**
     * Number of distinct ids marked in requestedMask since the last beginLoad; commitLoad sizes
     * its load-order arrays from it.
     */
    static int requestedCount;
    /**
     * Raw PNG bytes for palette variants; it is only replaced when a larger image needs room, and
     * commitLoad sets it to null before and after loading.
     */
    static byte[] pngBuffer = null;
    /**
     * Ring of the last six bytes findChunk scanned: after a match, the four tag bytes plus the two
     * bytes that came just before them, which loadWithPalette reads as part of the chunk length.
     */
    static byte[] searchRing = new byte[6];
    /**
     * Offset in pngBuffer just past the palette chunk tag of the buffered image, where the
     * replacement palette bytes are written.
     */
    static int paletteOffset;
    /**
     * Palette data length read from the chunk header of the buffered image; it must equal the /pal
     * block length minus 4.
     */
    static int paletteLength;
    /**
     * Frame array that loadPaletted is building for one image; loadWithPalette stores its decoded
     * frame into the given slot here before the array replaces images[index].
     */
    static Object[] frameBuffer;
    /**
     * Image index whose bytes are currently in pngBuffer, so repeated variants of one image skip
     * rereading the file; commitLoad sets 65535, which matches no image index.
     */
    static int bufferedImage;
    /**
     * Tag bytes that findChunk looks for in loadWithPalette to locate the palette chunk.
     */
    static final byte[] PLTE_TAG = {80, 76, 84, 69};
    /**
     * Tag bytes init looks for in the first 100 bytes of each PNG; the eight bytes after the tag
     * are read as big-endian width and height.
     */
    static final byte[] IHDR_TAG = {73, 72, 68, 82};
    /**
     * One width per image, written whenever an image or a variant is decoded; drawSprite uses it
     * to find a frame's source x when mirroring.
     */
    static short[][] imageWidths;
    /**
     * Per image, slot 0 lists the palette id of each frame now held in images[image], and slot 1
     * lists the ids wanted at the next commitLoad; -1 means the file's own palette, and null in
     * slot 0 means the image holds one unmodified frame.
     */
    static byte[][][] paletteSets;
    /**
     * Running count of characters on the lines drawn so far by drawWrapped or drawWrappedIds,
     * compared against visibleChars to cut the last visible line.
     */
    static short typedChars;
    /**
     * Resource path for each image index; that index is the id used in the request masks, in
     * paletteSets and as the first field of each spriteDefs entry.
     */
    static final String[] IMAGE_PATHS = {"/PT3_icons.png", "/PT3_smallfnt.png", "/Shading.png", "/PT3_star.png", "/PT3_backg.png",
            "/GUI.png", "/PT3_header.png", "/PT3_spdart.png", "/PT3_dart.png", "/PlayerOne.png", "/LogoTyphon.png",
            "/PT3_splash.png", "/PT3char_Harris.png", "/PT3char_Sara.png", "/PT3char_Suzuki.png",
            "/PT3char_DrHeinz.png", "/PT3char_Heijen.png", "/PT3char_Aaron.png", "/PT3_public.png", "/PT3_WMObj.png",
            "/PT3_light.png", "/PT3_logo.png", "/PT3_180.png", "/PT3_bigfont.png", "/PT3_scene.png", "/PT3_WMMetro.png",
            "/PT3_tilewood.png", "/PT3_dartboard.png", "/PT3_tilegrad.png", "/PT3_tilebrick.png", "/PT3_WorldMap.png",
            "/PT3_WMSky.png", "/PT3_WMTnmt.png", "/PT3_WMShop.png", "/PT3_WMCars.png", "/PT3_cup.png",
            "/PT3char_Marco.png", "/PT3char_Tex.png", "/PT3char_PTaylor.png", "/PT3char_Ronnie.png", "/PT3_pubint.png",
            "/PT3_pubtile.png", "/PT3_arrow.png", "/PT3_Stg1.png", "/PT3_Stg2.png", "/PT3_Stg3.png", "/PT3_Stg4.png",
            "/PT3_Stg5.png", "/PT3_Stg6.png", "/LogoPDC.png"};
    /** Bit 1 marks images that are loaded as sprites. */
    static final byte[] IMAGE_FLAGS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Number of bytes loadWithPalette reads into pngBuffer for each image index; indices past the
     * end of the array get 0 in imageBytes.
     */
    static final int[] IMAGE_SIZES = {0, 0, 0, 0, 0, 0, 0, 359, 1156, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6052, 0, 0, 0,
            6231};
    /** Frames as {image, srcX, srcY, width, height, pivotX, pivotY}; shorter entries draw less. */
    static final short[][] spriteDefs = {{0, 0, 0, 56, 71, 28, 36}, {0, 56, 0, 74, 84, 37, 42}, {0, 0, 83, 78, 71, 39, 36},
            {0, 78, 84, 80, 70, 39, 36}, {0, 130, 0, 84, 60, 42, 30}, {0, 158, 60, 52, 76, 26, 38},
            {0, 84, 155, 42, 54, 21, 27}, {0, 0, 232, 52, 58, 26, 29}, {0, 133, 183, 52, 48, 26, 24},
            {0, 81, 209, 52, 46, 26, 23}, {0, 154, 137, 65, 46, 33, 23}, {0, 108, 255, 35, 52, 18, 26}, null,
            {3, 0, 0, 18, 19, 9, 18}, {3, 18, 0, 15, 19, 5, 18}, {4}, {5, 0, 0, 6, 4, 2, 2}, {5, 0, 4, 6, 4, 2, 1},
            {5, 6, 0, 4, 6, 2, 2}, {5, 10, 0, 4, 6, 0, 2}, {27, 0, 0, 201, 206, 100, 100}, {6, 0, 0, 240, 30},
            {8, 0, 0, 44, 96, 24, 36}, {8, 44, 0, 41, 51, 21, 15}, {8, 44, 51, 34, 34, 15, 23},
            {8, 78, 51, 27, 34, 7, 22}, {5, 0, 8, 6, 10, 0, 5}, {5, 6, 8, 6, 10, 1, 5}, {23}, {1}, {8, 84, 38, 22, 56},
            {12, 0, 0, 123, 148, 61, 147}, {13, 0, 0, 84, 148, 42, 147}, {14, 0, 0, 107, 147, 53, 146},
            {15, 0, 0, 100, 148, 50, 147}, {16, 0, 0, 96, 148, 48, 147}, {17, 0, 0, 99, 148, 50, 147},
            {36, 0, 0, 149, 148, 75, 147}, {37, 0, 0, 96, 148, 48, 147}, {38, 0, 0, 115, 147, 58, 146},
            {39, 0, 0, 117, 148, 58, 147}, {43}, {44}, {45}, {46}, {47}, {48}, null, null, {32, 0, 0, 240, 132},
            {33, 0, 0, 240, 132}, {18, 0, 0, 240, 140, 0, 136}, {18, 0, 140, 240, 136, 0, 132}, {31}, {30},
            {5, 44, 0, 11, 18, 11, 9}, {20, 0, 0, 54, 46}, {9}, {10}, {11}, {49}, {3, 33, 0, 20, 19, 10, 18}, null,
            {41, 0, 0, 68, 142}, {40, 0, 0, 170, 142, 85, 0}, null, null, {35, 0, 0, 97, 125, 48, 124},
            {24, 0, 0, 240, 154, 120, 0}, {29, 0, 0, 60, 226}, {29, 60, 0, 60, 226}, {26, 0, 0, 60, 226},
            {26, 60, 0, 60, 226}, {28, 0, 0, 60, 226}, {28, 60, 0, 60, 226}, {21, 0, 0, 205, 75, 102, 0},
            {7, 0, 0, 96, 31, 0, 15}, {5, 27, 0, 13, 14, 0, 13}, {5, 40, 0, 12, 15, 11, 14}, {5, 14, 0, 13, 14, 12, 13},
            {5, 68, 0, 13, 14, 0, 13}, {5, 52, 0, 16, 10, 15, 9}, {5, 81, 0, 15, 15, 0, 14}, null,
            {20, 54, 0, 15, 15, 7, 7}, {20, 54, 15, 13, 13, 6, 6}, {12, 0, 148, 139, 127, 70, 63},
            {13, 86, 0, 95, 130, 47, 65}, {14, 107, 0, 99, 127, 50, 63}, {15, 100, 0, 135, 127, 67, 63},
            {16, 0, 148, 148, 127, 74, 63}, {17, 99, 0, 86, 127, 43, 63}, {36, 0, 148, 101, 127, 50, 63},
            {37, 96, 0, 130, 127, 65, 63}, {38, 6, 147, 138, 127, 69, 63}, {39, 117, 0, 99, 127, 50, 63},
            {34, 94, 0, 94, 43, 21, 32}, {34, 0, 0, 94, 58, 75, 22}, {19, 0, 0, 76, 41}, null, {19, 76, 0, 36, 104},
            {19, 0, 41, 62, 69}, {12, 23, 275, 23, 31, -5, 124}, {12, 46, 275, 24, 32, -5, 124},
            {12, 0, 275, 23, 4, -6, 118}, {13, 132, 130, 25, 25, -3, 124}, {13, 109, 130, 23, 25, -5, 125},
            {13, 86, 130, 23, 7, -4, 120}, {14, 155, 127, 28, 26, 15, 135}, {14, 129, 127, 26, 27, 13, 135},
            {14, 107, 127, 22, 3, 13, 127}, {15, 148, 127, 28, 26, 17, 136}, {15, 123, 127, 26, 27, 15, 135},
            {15, 100, 127, 22, 3, 14, 129}, {16, 96, 34, 21, 24, 8, 128}, {16, 96, 8, 21, 26, 8, 130},
            {16, 96, 0, 21, 8, 8, 128}, {17, 126, 127, 25, 28, 10, 140}, {17, 99, 131, 27, 20, 11, 131},
            {17, 99, 127, 25, 4, 10, 131}, {36, 124, 148, 23, 31, 3, 127}, {36, 101, 148, 23, 33, 3, 129},
            {36, 109, 148, 1, 1, 75, 147}, {37, 137, 127, 23, 29, 1, 123}, {37, 115, 127, 22, 30, 0, 123},
            {37, 96, 127, 19, 5, -2, 119}, {38, 46, 274, 31, 29, 19, 123}, {38, 27, 274, 19, 12, 11, 106},
            {38, 0, 274, 27, 9, 17, 119}, {39, 166, 127, 26, 30, -7, 135}, {39, 142, 127, 24, 30, -7, 137},
            {39, 117, 127, 25, 6, -7, 130}, {42, 0, 0, 33, 33, 16, 16}, {42, 33, 0, 24, 25, 12, 12},
            {22, 0, 0, 27, 64, 85, 32}, {22, 27, 4, 32, 64, 58, 32}, {22, 59, 4, 42, 64, 26, 32},
            {22, 101, 4, 44, 64, -16, 32}, {22, 145, 0, 26, 64, -60, 32}, {0, 0, 155, 84, 77, 42, 39},
            {0, 53, 255, 54, 50, 27, 25}, {0, 168, 232, 23, 73, 0, 73}, {0, 144, 232, 24, 78}, {25, 0, 0, 108, 104}};
    /**
     * spriteDefs index of each font's sheet: spriteDefs[28] is {23} and spriteDefs[29] is {1}, so
     * font 0 draws from image 23 and font 1 from image 1.
     */
    public static final byte[] FONT_FRAMES = {28, 29};
    public static final byte[] FONT_IDS = {0, 1};
    /** Per font and glyph row: {row height, baseline}. */
    static final byte[][][] FONT_ROW_METRICS = {{{13, 12}, {16, 12}, {17, 12}, {17, 12}, {16, 11}, {21, 16}, {17, 16}, {15, 14}},
            {{9, 8}, {10, 8}, {9, 8}, {9, 7}, {12, 11}, {14, 9}, {12, 11}, {10, 9}}};
    /** Per font and accent: offset of the accent relative to its base letter. */
    static final short[][][] ACCENT_OFFSETS = {{{1, -4}, {0, -4}, {-2, -4}, {1, -4}, {0, -4}, {1, -1}, {0, -1}, {-1, -1}, {0, -1},
            {0, -1}}, {{0, -2}, {-1, -2}, {-2, -2}, {1, -2}, {0, -2}, {0, -1}, {-1, -1}, {-2, -1}, {1, -1}, {-1, -1}}};
    /** Per font and glyph row: x positions of the glyph boundaries. */
    static final short[][][] GLYPH_COLUMNS = {{{0, 11, 20, 29, 38, 46, 54, 64, 73, 77, 87, 98, 105},
            {0, 12, 23, 33, 43, 52, 62, 71, 80, 89, 99, 113}, {0, 11, 21, 30, 39, 48, 56, 65, 73, 80, 89, 98, 102, 108},
            {0, 10, 15, 27, 36, 44, 53, 62, 69, 78, 85, 93, 102, 116},
            {0, 9, 18, 26, 35, 42, 51, 60, 69, 78, 87, 96, 105, 114},
            {0, 10, 19, 28, 37, 47, 51, 57, 63, 69, 74, 79, 87, 92, 97, 106, 114},
            {0, 4, 13, 20, 25, 34, 42, 50, 58, 66, 74, 82, 90, 99, 110}, {0, 10, 20, 29, 39, 51, 62, 70}},
            {{0, 8, 16, 25, 33, 40, 47, 55, 63, 66, 72, 80, 87}, {0, 9, 18, 27, 34, 42, 49, 57, 64, 72, 80, 92},
            {0, 7, 14, 21, 28, 35, 42, 49, 56, 63, 70, 77, 80, 86, 92},
            {0, 6, 14, 21, 30, 36, 45, 51, 58, 65, 72, 78, 87, 93},
            {0, 6, 12, 20, 24, 31, 38, 46, 53, 60, 67, 74, 80, 89},
            {0, 7, 16, 24, 32, 35, 39, 43, 47, 49, 52, 59, 61, 64, 69, 75, 78, 84},
            {0, 8, 11, 18, 25, 32, 39, 46, 53, 60, 67, 74, 82, 90}, {0, 7, 14, 21, 30, 39, 45}}};
    /**
     * Two fonts, taken from the number of entries in FONT_ROW_METRICS.
     */
    static final byte FONT_COUNT = (byte) FONT_ROW_METRICS.length;
    static int[][][] glyphRows;
    /** Per font and glyph: {srcX, width, srcY, row height, top offset}. */
    static short[][][] glyphs;
    /**
     * Side output of glyphIndex, written only for accented letters, and read by drawText right
     * after that call to offset the accent mark; a later glyphIndex call with an accented letter
     * overwrites it.
     */
    static int accentIndex;
    /**
     * Tallest row height of each font, used as the default line step by drawWrapped and
     * drawWrappedIds.
     */
    static byte[] lineHeight = new byte[FONT_COUNT];
    /**
     * Baseline of row 0 of each font; drawText subtracts it for BASELINE anchors, and init uses it
     * to align glyphs from rows with other baselines.
     */
    static byte[] fontBaseHeight = new byte[FONT_COUNT];
    /**
     * Per image index, the array of loaded frames, one per palette variant, or null when not
     * loaded; the index argument of drawSprite and the anchor's high bits in drawText pick the
     * frame.
     */
    public static Object[][] images;
    /**
     * Width times height from each PNG header, or 0 when the file or path is missing; commitLoad
     * loads larger images first by this value.
     */
    static int[] imagePixels;
    /**
     * Copy of IMAGE_SIZES per image, with 0 for indices that array does not reach.
     */
    static int[] imageBytes;
    static byte imageCount;
    /**
     * Palette count, read as the first byte of /pal.
     */
    static byte paletteCount;
    /**
     * paletteCount + 1 big-endian offsets into /pal; the differences between neighbours give
     * paletteLengths, so palette k spans paletteOffsets[k] up to paletteOffsets[k + 1].
     */
    static int[] paletteOffsets;
    static int[] paletteLengths;
    /**
     * Progress figures for the repaint that commitLoad requests after each image while
     * showProgress is set.
     */
    static int loadTotal;
    static int loadProgress;
    /**
     * Set by callers before commitLoad to get a repaint after each image; commitLoad clears it
     * when loading ends.
     */
    static boolean showProgress;
    /**
     * True until the first commitLoad that ran with showProgress set has finished.
     */
    static boolean firstLoad;
    static boolean inMenu;
    /**
     * Graphics used by drawSprite; setGraphics must run before any sprite is drawn.
     */
    static Graphics screen;
    /**
     * Next write slot in searchRing; after a byte is stored it points at the oldest of the six
     * bytes.
     */
    static int searchPos;
    static final int[] LIGHTNING_COLORS;
    static final int[] STREAK_COUNTS;
    /**
     * Per streak layer and streak: x of the head, pixels moved per call, and y of the band.
     */
    static final int[][] streakX;
    static final int[][] streakSpeed;
    static final int[][] streakY;
    /**
     * Id array that drawWrappedIds last wrapped; drawWrapped sets a one-element array so the next
     * drawWrappedIds call always wraps again.
     */
    public static short[] wrappedText;
    static byte[] lineInfo;
    /**
     * Output of wrapText, one string per line with trailing separators kept, and null after the
     * last line; it has room for 26 lines.
     */
    static String[] lines;
    static int lineCount;
    /**
     * Exit confirmation text, one entry per language.
     */
    public static String[] exitPrompts;
    /**
     * Permutation of the 250 particle slots; its first particleCount entries are the live slots,
     * and drawParticles swaps expired ones behind them for reuse by spawnParticle.
     */
    public static final char[] particleOrder;
    public static int particleCount;
    static int[] particleAge;
    static int[] particleLife;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleDx;
    static byte[] particleDy;
    static byte[] particleWidth;
    static byte[] particleHeight;
    static int[] particleColor;

    static {
        // For each font, lineHeight becomes the tallest row: font 0 rows of 13, 16, 17, 17, 16,
        // 21, 17 and 15 give 21, and font 1 gives 14.
        for (int font = 0; font < FONT_COUNT; ++font) {
            lineHeight[font] = 0;
            fontBaseHeight[font] = 0;
            for (int row = 0; row < FONT_ROW_METRICS[font].length; ++row) {
                if (FONT_ROW_METRICS[font][row][0] > lineHeight[font]) {
                    lineHeight[font] = FONT_ROW_METRICS[font][row][0];
                }
                // Always row 0's baseline, giving 12 for font 0 and 8 for font 1.
                fontBaseHeight[font] = FONT_ROW_METRICS[font][0][1];
            }
        }
        firstLoad = true;
        screen = null;
        // drawLightning alternates between these two colours on even and odd frames.
        LIGHTNING_COLORS = new int[]{16777215, 43775};
        // Four streak layers of 3, 4, 5 and 6 streaks; drawStreaks makes higher layers longer,
        // thicker and faster.
        STREAK_COUNTS = new int[]{3, 4, 5, 6};
        streakX = new int[STREAK_COUNTS.length][];
        streakSpeed = new int[STREAK_COUNTS.length][];
        streakY = new int[STREAK_COUNTS.length][];
        for (int layer = 0; layer < STREAK_COUNTS.length; ++layer) {
            if (streakX[layer] == null) {
                streakX[layer] = new int[STREAK_COUNTS[layer]];
                streakSpeed[layer] = new int[STREAK_COUNTS[layer]];
                streakY[layer] = new int[STREAK_COUNTS[layer]];
            }
        }
        lineInfo = new byte[26];
        lines = new String[26];
        exitPrompts = new String[]{"THE GAME WILL NOW EXIT AND DIRECT YOU TO THE MOBILE WEB SITE. ARE YOU SURE YOU WANT TO EXIT THE GAME?",
                "VOUS ALLEZ QUITTER LE JEU ET \u00caTRE DIRIG\u00c9 VERS LE SITE WEB POUR T\u00c9L\u00c9PHONE PORTABLE. VOULEZ-VOUS VRAIMENT QUITTER LE JEU ?",
                "ORA USCIRAI DAL GIOCO E VERRAI PORTATO AL SITO WEB PER CELLULARI. VUOI DAVVERO USCIRE DAL GIOCO?",
                "DANN WIRD DAS SPIEL BEENDET UND DIE WAP-WEBSITE AUFGERUFEN. M\u00d6CHTEST DU WIRKLICH DAS SPIEL VERLASSEN?",
                "EL JUEGO SE CERRAR\u00c1 Y TE LLEVAR\u00c1 AL SITIO WEB M\u00d3VIL. \u00bfEST\u00c1S SEGURO DE QUE DESEAS SALIR DEL JUEGO?"};
        // Starts as the identity order, so the first spawned particles use slots 0, 1, 2 and so
        // on.
        particleOrder = new char[250];
        for (int slot = 0; slot < 250; ++slot) {
            particleOrder[slot] = (char) slot;
        }
        particleCount = 0;
        particleAge = new int[250];
        particleLife = new int[250];
        particleX = new int[250];
        particleY = new int[250];
        particleDx = new byte[250];
        particleDy = new byte[250];
        particleWidth = new byte[250];
        particleHeight = new byte[250];
        particleColor = new int[250];
    }

    /**
     * Must run once before loading or drawing: it builds the glyph table, reads sinTable, reads
     * each PNG header for its pixel count and reads the /pal offset table, each step in its own
     * try block so one failure leaves the later steps running.
     */
    static void init() {
        byte[] header = new byte[100];
        try {
            // The glyph table has 255 entries per font, indexed by the low byte of glyphIndex,
            // which is the base glyph for accented letters.
            glyphRows = new int[FONT_ROW_METRICS.length][10][5];
            glyphs = new short[FONT_ROW_METRICS.length][255][5];
            for (int font = 0; font < FONT_COUNT; ++font) {
                try {
                    // Many character codes map to the same glyph (the fallback 98 above all), so
                    // an entry may be written more than once, always with the same values.
                    for (int ch = 0; ch < 255; ++ch) {
                        int glyph = glyphIndex(ch) & 0xff;
                        int rowY = 0;
                        int rowStart = 0;
                        int row;
                        // Finds the row holding the glyph: a row with n column boundaries holds n
                        // - 1 glyphs, and rowY adds up row heights to reach the row's source y.
                        // Font 0 row 0 has 13 boundaries, so glyph 12 ('M') lands in row 1 with
                        // rowStart 12 and rowY 13.
                        for (row = 0; row < GLYPH_COLUMNS[font].length && glyph >= rowStart + GLYPH_COLUMNS[font][row].length - 1; ++row) {
                            rowStart += GLYPH_COLUMNS[font][row].length - 1;
                            rowY += FONT_ROW_METRICS[font][row][0];
                        }
                        // Source x and width come from neighbouring boundaries; for 'M' in font 0
                        // this is x 0 and width 12 - 0 = 12.
                        glyphs[font][glyph][0] = GLYPH_COLUMNS[font][row][glyph - rowStart];
                        glyphs[font][glyph][1] = (short) (GLYPH_COLUMNS[font][row][glyph - rowStart + 1] - GLYPH_COLUMNS[font][row][glyph - rowStart]);
                        glyphs[font][glyph][2] = (short) rowY;
                        glyphs[font][glyph][3] = (short) FONT_ROW_METRICS[font][row][0];
                        // Top offset moves a glyph down or up so every row's baseline meets row
                        // 0's; font 0 row 5 has baseline 16 against 12, giving -4.
                        glyphs[font][glyph][4] = (short) (fontBaseHeight[font] - FONT_ROW_METRICS[font][row][1]);
                    }
                }
                catch (Exception e) {
                    // An index error here stops only the remaining characters of the current font.
                    ;
                }
            }
        }
        catch (Exception e) {
            ;
        }
        try {
            // The first 256 big-endian shorts of /sprdata fill the base quarter of sinTable.
            InputStream is = GameCanvas.instance.getClass().getResourceAsStream("/sprdata");
            DataInputStream data = new DataInputStream(is);
            sinTable = new short[640];
            for (int k = 0; k < 256; ++k) {
                sinTable[k] = data.readShort();
                sinTable[k + 256] = (short) -sinTable[k];
                if (k < 128) {
                    sinTable[k + 512] = sinTable[k];
                }
            }
            is.close();
        }
        catch (Exception e) {
            ;
        }
        try {
            imageCount = (byte) IMAGE_PATHS.length;
            imagePixels = new int[imageCount];
            imageBytes = new int[imageCount];
            for (int k = 0; k < imageCount; ++k) {
                int height = 0;
                int width = 0;
                if (IMAGE_PATHS[k] != null) {
                    InputStream is = GameCanvas.instance.getClass().getResourceAsStream(IMAGE_PATHS[k]);
                    if (is != null) {
                        // Images past the end of IMAGE_SIZES have no stored size.
                        imageBytes[k] = k < IMAGE_SIZES.length ? IMAGE_SIZES[k] : 0;
                        // A single read of up to 100 bytes, which is expected to contain the
                        // header tag.
                        is.read(header, 0, header.length);
                        // findChunk gives the offset just past the tag; a -1 result makes the
                        // header index throw, and the outer catch then ends the loop for all
                        // remaining images.
                        int pos = findChunk(header, IHDR_TAG, 0, 100);
                        width = ((header[pos] & 0xff) << 24) + ((header[pos + 1] & 0xff) << 16)
                                + ((header[pos + 2] & 0xff) << 8) + (header[pos + 3] & 0xff);
                        height = ((header[pos + 4] & 0xff) << 24) + ((header[pos + 5] & 0xff) << 16)
                                + ((header[pos + 6] & 0xff) << 8) + (header[pos + 7] & 0xff);
                        is.close();
                    }
                    // Stays 0 when the resource is missing, so such images sort last in
                    // commitLoad.
                    imagePixels[k] = width * height;
                }
            }
        }
        catch (Exception e) {
            ;
        }
        imageWidths = new short[imageCount][1];
        images = new Object[imageCount][];
        paletteSets = new byte[imageCount][2][];
        try {
            InputStream is = GameCanvas.instance.getClass().getResourceAsStream("/pal");
            // The loop reads paletteCount + 1 offsets of four bytes each, big-endian.
            paletteCount = (byte) is.read();
            paletteOffsets = new int[paletteCount + 1];
            paletteLengths = new int[paletteCount];
            for (int k = 0; k < paletteCount + 1; ++k) {
                paletteOffsets[k] = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + is.read();
                if (k > 0) {
                    // A length is only known once the next offset is read, so entry k - 1 is
                    // filled on step k.
                    paletteLengths[k - 1] = paletteOffsets[k] - paletteOffsets[k - 1];
                }
            }
            is.close();
        }
        catch (Exception e) {
            ;
        }
    }

    static void setGraphics(Graphics graphics) {
        screen = graphics;
    }

    /**
     * Clears all pending requests before marking the new ids; loadedMask is untouched until commitLoad()
     * runs.
     */
    public static void beginLoad(short[] ids) {
        // Resets the progress figures and the request state together so loadTotal and
        // requestedCount describe only this new request list.
        loadProgress = 0;
        loadTotal = 0;
        requestedCount = 0;
        for (int k = 0; k < requestedMask.length; ++k) {
            requestedMask[k] = 0;
        }
        addRequest(ids);
    }

    /**
     * Can be called several times after beginLoad to merge id lists; ids from 0 to 127 fit the
     * four mask words.
     */
    public static void addRequest(short[] ids) {
        // requestedCount adds this call's distinct new ids to those already requested.
        requestedCount += ids.length;
        for (int k = 0; k < ids.length; ++k) {
            // An id of -1 is skipped and not counted. For ids {3, 3, -1} the count rises by 3,
            // then falls once for the repeated 3 and once for -1, a net gain of 1.
            if (ids[k] == -1) {
                --requestedCount;
            } else {
                // An id already marked, in this call or an earlier one, is not counted twice.
                if ((requestedMask[ids[k] >> 5] & 1 << (ids[k] & 0x1f)) != 0) {
                    --requestedCount;
                }
                requestedMask[ids[k] >> 5] |= 1 << (ids[k] & 0x1f);
            }
        }
        loadTotal = requestedCount;
    }

    /**
     * Sets the palette ids wanted at the next commitLoad, one per frame, with -1 for the file's
     * own palette; frame k of images[image] will then use palettes[k].
     */
    public static void setPalettes(int image, byte[] palettes) {
        paletteSets[image][1] = palettes;
    }

    /** Frees images no longer requested and loads the requested ones, largest first. */
    public static void commitLoad() {
        byte word = 0;
        byte bit = 0;
        // First pass walks image indices with word and bit in step, so image 33 tests bit 1 of
        // word 1.
        for (int image = 0; image < imageCount; ++image) {
            int mask = 1 << bit;
            if ((requestedMask[word] & mask) == 0) {
                if ((loadedMask[word] & mask) != 0) {
                    // Images with palette variants may hold several frames, so each one is dropped
                    // before the array itself.
                    if (paletteSets[image][0] != null) {
                        for (int frame = 0; frame < images[image].length; ++frame) {
                            images[image][frame] = null;
                        }
                    }
                    images[image] = null;
                }
            } else if ((loadedMask[word] & mask) != 0 && paletteSets[image][0] != null) {
                // With no next set only one plain (-1) frame is kept, the first one found, because
                // loadPaletted reuses it as the single frame.
                if (paletteSets[image][1] == null) {
                    boolean keptPlain = false;
                    for (int frame = 0; frame < paletteSets[image][0].length; ++frame) {
                        if (paletteSets[image][0][frame] == -1 && !keptPlain) {
                            keptPlain = true;
                        } else {
                            images[image][frame] = null;
                        }
                    }
                } else {
                    // A frame survives only if its palette id appears somewhere in the next set.
                    for (int frame = 0; frame < paletteSets[image][0].length; ++frame) {
                        int match;
                        for (match = 0; match < paletteSets[image][1].length && paletteSets[image][0][frame] != paletteSets[image][1][match]; ++match) {
                            ;
                        }
                        if (match >= paletteSets[image][1].length) {
                            images[image][frame] = null;
                        }
                    }
                }
            }
            ++bit;
            if (bit >= 32) {
                bit = 0;
                ++word;
            }
        }

        // Collects the frames dropped above and pauses for one second before the new images are
        // allocated.
        System.gc();

        try {
            Thread.sleep(1000L);
        }
        catch (InterruptedException e) {
            ;
        }

        // Sized from requestedCount, the number of marked bits.
        int[] order = new int[requestedCount];
        int[] sizes = new int[requestedCount];
        int count = 0;
        word = 0;
        bit = 0;
        pngBuffer = null;
        // No image is in pngBuffer yet, so the first loadWithPalette call reads its file.
        bufferedImage = 65535;

        for (int image = 0; image < imageCount; ++image) {
            if ((requestedMask[word] & 1 << bit) != 0) {
                order[count] = image;
                sizes[count] = imagePixels[image];
                ++count;
            }
            ++bit;
            if (bit >= 32) {
                bit = 0;
                ++word;
            }
        }

        // Bubble sort in descending order of pixel count, carrying order along with sizes: sizes
        // {100, 400, 250} become {400, 250, 100}.
        for (int pass = 0; pass < requestedCount - 1; ++pass) {
            for (int k = requestedCount - 2; k >= pass; --k) {
                if (sizes[k] < sizes[k + 1]) {
                    int size = sizes[k];
                    sizes[k] = sizes[k + 1];
                    sizes[k + 1] = size;
                    int image = order[k];
                    order[k] = order[k + 1];
                    order[k + 1] = image;
                }
            }
        }

        // Image index v maps back to word v / 32 and bit v % 32, the same layout addRequest uses.
        for (int k = 0; k < requestedCount; ++k) {
            int mask = 1 << order[k] % 32;
            byte maskWord = (byte) (order[k] / 32);
            if ((requestedMask[maskWord] & mask) != 0) {
                // Not loaded yet: with no palette set the image becomes a one-element Sprite or
                // Image array according to IMAGE_FLAGS bit 1; otherwise loadPaletted builds all
                // its variants.
                if ((loadedMask[maskWord] & mask) == 0) {
                    if (paletteSets[order[k]][1] == null) {
                        if (IMAGE_FLAGS != null && (IMAGE_FLAGS[order[k]] & 1) != 0) {
                            images[order[k]] = new Sprite[1];
                        } else {
                            images[order[k]] = new Image[1];
                        }
                        images[order[k]][0] = loadImage(order[k]);
                    } else {
                        loadPaletted(order[k]);
                    }
                } else if (paletteSets[order[k]][0] != null || paletteSets[order[k]][1] != null) {
                    loadPaletted(order[k]);
                }
            }

            // Draws a progress frame after each image, with loadProgress one less than the number
            // of images loaded so far.
            if (showProgress) {
                loadProgress = k;
                loadTotal = requestedCount;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
        }

        if (showProgress) {
            firstLoad = false;
            showProgress = false;
        }

        // After this loadedMask matches the request, and requestedMask is empty, so an addRequest
        // without beginLoad starts from nothing.
        for (int k = 0; k < loadedMask.length; ++k) {
            loadedMask[k] = requestedMask[k];
            requestedMask[k] = 0;
        }

        // The requested palette sets become the current ones; each image's next set is null until
        // setPalettes is called again.
        for (int image = 0; image < imageCount; ++image) {
            paletteSets[image][0] = paletteSets[image][1];
            paletteSets[image][1] = null;
        }

        pngBuffer = null;
    }

    /**
     * Tries up to three decodes by path and returns the Sprite or Image, or null when every
     * attempt fails, because the width read on a null result throws into the catch below. The
     * stream opened here is only closed.
     */
    static Object loadImage(int index) {
        Object res = null;
        InputStream is = null;
        boolean loaded = false;
        try {
            is = GameCanvas.instance.getClass().getResourceAsStream(IMAGE_PATHS[index]);
            if (IMAGE_FLAGS != null && (IMAGE_FLAGS[index] & 1) != 0) {
                // Sprites get up to three attempts, freeing memory between them.
                for (int attempt = 0; !loaded && attempt < 3; ++attempt) {
                    try {
                        res = new Sprite(Image.createImage(IMAGE_PATHS[index]));
                    }
                    catch (Throwable e) {
                        ;
                    }

                    if (res != null) {
                        loaded = true;
                    } else {
                        System.gc();
                        Runtime.getRuntime().gc();
                    }
                }

                // Records the width used to mirror frames in drawSprite.
                imageWidths[index][0] = (short) ((Sprite) res).getWidth();
            } else {
                for (int attempt = 0; !loaded && attempt < 3; ++attempt) {
                    try {
                        res = Image.createImage(IMAGE_PATHS[index]);
                    }
                    catch (Throwable e) {
                        ;
                    }

                    if (res != null) {
                        loaded = true;
                    } else {
                        System.gc();
                        Runtime.getRuntime().gc();
                    }
                }

                imageWidths[index][0] = (short) ((Image) res).getWidth();
            }
            // A missing resource gives a null stream, and the close then throws into the catch
            // below, which still returns the decoded object.
            is.close();
        }
        catch (Exception e) {
            try {
                is.close();
            }
            catch (Exception e1) {
                ;
            }
        }

        return res;
    }

    /** Builds the frames of an image for its next palette set, reusing frames already loaded. */
    static void loadPaletted(int index) {
        // Precondition: at least one of the two tables is non-null, as commitLoad ensures; with
        // both null the loop below would dereference a null table.
        byte[] currentTable = paletteSets[index][0];
        byte[] nextTable = paletteSets[index][1];
        if (nextTable != null) {
            if (IMAGE_FLAGS != null && (IMAGE_FLAGS[index] & 1) != 0) {
                frameBuffer = new Sprite[nextTable.length];
            } else {
                frameBuffer = new Image[nextTable.length];
            }
        } else if (IMAGE_FLAGS != null && (IMAGE_FLAGS[index] & 1) != 0) {
            frameBuffer = new Sprite[1];
        } else {
            frameBuffer = new Image[1];
        }

        // Going back to a single plain frame: the existing -1 frame is reused if there is one,
        // otherwise the image is decoded again.
        if (currentTable != null && nextTable == null) {
            int plainFrame;
            for (plainFrame = 0; plainFrame < currentTable.length && currentTable[plainFrame] != -1; ++plainFrame) {
                ;
            }

            if (plainFrame < currentTable.length) {
                frameBuffer[0] = images[index][plainFrame];
                images[index] = frameBuffer;
            } else {
                frameBuffer[0] = loadImage(index);
                images[index] = frameBuffer;
            }
        } else {
            // Each slot of the new set is filled by reusing a frame or decoding a new one; frames
            // are copied by reference, so one object can fill several slots.
            for (int slot = 0; slot < nextTable.length; ++slot) {
                boolean mustLoad = false;
                // With no current set, images[index] holds at most one plain frame, and every -1
                // slot shares that frame, loaded at most once.
                if (currentTable == null) {
                    if (nextTable[slot] == -1) {
                        if (images[index] == null) {
                            images[index] = new Object[1];
                        }

                        if (images[index][0] == null) {
                            images[index][0] = loadImage(index);
                        }

                        frameBuffer[slot] = images[index][0];
                    } else {
                        mustLoad = true;
                    }
                } else {
                    int match;
                    // Reuses a frame already decoded with the same palette id in the current set.
                    for (match = 0; match < currentTable.length && nextTable[slot] != currentTable[match]; ++match) {
                        ;
                    }

                    if (match < currentTable.length) {
                        frameBuffer[slot] = images[index][match];
                    } else {
                        int earlier;
                        // A palette id repeated within the new set reuses the earlier slot instead
                        // of decoding again; for new set {2, 2} slot 1 copies slot 0.
                        for (earlier = 0; earlier < slot && nextTable[earlier] != nextTable[slot]; ++earlier) {
                            ;
                        }

                        if (earlier < slot) {
                            frameBuffer[slot] = frameBuffer[earlier];
                        } else {
                            mustLoad = true;
                        }
                    }
                }

                if (mustLoad) {
                    if (nextTable[slot] == -1) {
                        frameBuffer[slot] = loadImage(index);
                    } else {
                        // Writes its result into frameBuffer[slot]; if it fails the slot stays
                        // null.
                        loadWithPalette(index, nextTable[slot], slot);
                    }
                }
            }

            // The previous frame array is replaced whole, so frames not copied into frameBuffer
            // are released.
            images[index] = frameBuffer;
        }
    }

    /** Returns the offset just past the 4-byte tag, or -1; the last six bytes read stay in searchRing. */
    static int findChunk(byte[] data, byte[] tag, int start, int length) {
        // Scans from start for up to length bytes and stops at the first full match.
        int pos = -1;
        for (int k = 0; k < 6; ++k) {
            searchRing[k] = 0;
        }
        searchPos = 0;

        // Each byte goes into the ring at searchPos, which then moves to the oldest entry.
        for (int k = start; pos == -1 && k < start + length; ++k) {
            searchRing[searchPos] = data[k];
            searchPos = (byte) ((searchPos + 1) % 6);
            int matched;
            // The four newest bytes sit at searchPos + 2 through searchPos + 5 modulo 6; after six
            // bytes b0 to b5 with searchPos back at 0, slots 2 to 5 hold b2 to b5.
            for (matched = 0; matched < 4 && searchRing[(searchPos + 2 + matched) % 6] == tag[matched]; ++matched) {
                ;
            }

            // The match ends at byte k, so the chunk data starts at k + 1.
            if (matched == 4) {
                pos = k + 1;
            }
        }

        return pos;
    }

    /** Loads an image with its PLTE chunk replaced by the given palette from /pal. */
    static void loadWithPalette(int image, int palette, int slot) {
        InputStream stream = null;
        // The buffer only ever grows, so a smaller image reuses a larger buffer and decodes only
        // its first IMAGE_SIZES[image] bytes.
        if (pngBuffer == null || pngBuffer.length < IMAGE_SIZES[image]) {
            pngBuffer = new byte[IMAGE_SIZES[image]];
        }

        // The same image's bytes are already in the buffer with an earlier palette in place; that
        // palette is fully overwritten below, so the file need not be read again.
        if (image != bufferedImage) {
            try {
                InputStream is = GameCanvas.instance.getClass().getResourceAsStream(IMAGE_PATHS[image]);

                // Reads until the full IMAGE_SIZES count has been taken, because one stream read
                // may return fewer bytes.
                for (int read = 0; read < IMAGE_SIZES[image]; read += is.read(pngBuffer, read, IMAGE_SIZES[image] - read)) {
                    ;
                }

                is.close();
                // An image with no palette tag gets no variant: slot stays null and bufferedImage
                // is not updated.
                paletteOffset = findChunk(pngBuffer, PLTE_TAG, 0, IMAGE_SIZES[image]);
                if (paletteOffset == -1) {
                    return;
                }

                // low two bytes of the chunk length preceding the tag
                paletteLength = ((searchRing[searchPos] & 0xff) << 8) + (searchRing[(searchPos + 1) % 6] & 0xff);
            }
            catch (Exception e) {
                return;
            }
        }

        // The /pal block holds the palette data plus 4 more bytes, which in PNG chunk layout is
        // the CRC after the data; a 48-byte palette needs a 52-byte block, and any other size
        // leaves the slot empty.
        if (paletteLengths[palette] - 4 != paletteLength) {
            return;
        }

        try {
            stream = GameCanvas.instance.getClass().getResourceAsStream("/pal");
            // Reads the whole block in one call into pngBuffer at paletteOffset, replacing both
            // the palette data and the CRC that follows it.
            stream.skip(paletteOffsets[palette]);

            stream.read(pngBuffer, paletteOffset, paletteLengths[palette]);
            if (IMAGE_FLAGS != null && (IMAGE_FLAGS[image] & 1) != 0) {
                // The patched buffer is decoded as a new image; IMAGE_FLAGS bit 1 decides Sprite
                // or Image, as in loadImage.
                frameBuffer[slot] = new Sprite(Image.createImage(pngBuffer, 0, IMAGE_SIZES[image]));
                imageWidths[image][0] = (short) ((Sprite) frameBuffer[slot]).getWidth();
            } else {
                try {
                    frameBuffer[slot] = Image.createImage(pngBuffer, 0, IMAGE_SIZES[image]);
                    imageWidths[image][0] = (short) ((Image) frameBuffer[slot]).getWidth();
                }
                catch (Exception e) {
                    ;
                }
            }
            stream.close();
        }
        catch (Exception e) {
            try {
                stream.close();
            }
            catch (Exception e1) {
                ;
            }
        }

        // Recorded even when decoding failed, since the bytes are still in the buffer for the next
        // variant of this image.
        bufferedImage = image;
    }

    /**
     * frame must index a non-null spriteDefs entry, and index picks the palette variant in images;
     * nothing is drawn while the frame's image is not loaded.
     */
    static void drawSprite(int frame, int x, int y, int index, int transform) {
        short[] frameDef = spriteDefs[frame];
        if (images[frameDef[0]] == null) {
            return;
        }

        try {
            int drawX;
            int drawY;
            int clipX;
            int clipY;
            // Entry length picks the layout: 1 draws the whole image at x, y; 5 draws a source
            // rectangle with its top-left at x, y; 7 subtracts a pivot so the pivot lands at x, y.
            switch (frameDef.length) {
                case 1:
                    drawX = x;
                    drawY = y;
                    clipY = 0;
                    clipX = 0;
                    break;
                // The image is moved left and up by the source offset so the clip at x, y shows
                // just that rectangle. When mirrored, the rectangle's x is measured from the right
                // edge: width 100, srcX 10, w 20 starts at 100 - 10 - 20 = 70.
                case 5:
                    drawX = x - frameDef[1];
                    drawY = y - frameDef[2];
                    clipX = x;
                    clipY = y;
                    if ((transform & Sprite.TRANS_MIRROR) != 0) {
                        drawX = x - (imageWidths[frameDef[0]][0] - frameDef[1] - frameDef[3]);
                    }
                    break;
                // Frame 13 {3, 0, 0, 18, 19, 9, 18} at (100, 50) clips from (91, 32) and draws the
                // image there; mirrored, the pivot distance becomes w - pivotX, so the clip starts
                // at 100 - (18 - 9) = 91.
                case 7:
                    clipX = x - frameDef[5];
                    clipY = y - frameDef[6];
                    drawX = x - frameDef[1] - frameDef[5];
                    drawY = y - frameDef[2] - frameDef[6];
                    if ((transform & Sprite.TRANS_MIRROR) != 0) {
                        clipX = x - (frameDef[3] - frameDef[5]);
                        drawX = x - (imageWidths[frameDef[0]][0] - frameDef[1] - frameDef[3]) - (frameDef[3] - frameDef[5]);
                    }
                    break;
                default:
                    return;
            }

            if (frameDef.length != 1) {
                // The clip limits drawing to the frame's width and height.
                screen.setClip(clipX, clipY, frameDef[3], frameDef[4]);
            }

            // Sprites take the transform and position themselves; plain images use drawImage at
            // the computed top-left.
            if (IMAGE_FLAGS != null && (IMAGE_FLAGS[frameDef[0]] & 1) != 0) {
                Sprite sprite = (Sprite) images[frameDef[0]][index];
                sprite.setTransform(transform);
                sprite.setPosition(drawX, drawY);
                sprite.paint(screen);
            } else {
                screen.drawImage((Image) images[frameDef[0]][index], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }

            if (frameDef.length != 1) {
                // Restores the full 240 by 320 clip that the other drawing code expects.
                screen.setClip(0, 0, 240, 320);
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            ;
        }
        catch (Exception e) {
            ;
        }
    }

    /**
     * Repeats a square tile image across the rectangle; the clip trims tiles that overrun the
     * right and bottom edges.
     */
    static void tileImage(Graphics g2, int tile, int x, int y, int w, int h) {
        g2.setClip(x, y, w, h);

        for (int offsetX = 0; offsetX < w; offsetX += GameCanvas.tileSizes[tile]) {
            for (int offsetY = 0; offsetY < h; offsetY += GameCanvas.tileSizes[tile]) {
                g2.drawImage(GameCanvas.tileImages[tile], x + offsetX, y + offsetY, 0);
            }
        }

        g2.setClip(0, 0, 240, 320);
    }

    /**
     * Fills the rectangle with GameCanvas.patternImage; the last parameter is not read.
     */
    static void drawTiledBackground(Graphics g2, int x, int y, int w, int h, int unused) {
        g2.setClip(x, y, w, h);
        // keep the pattern aligned to even coordinates
        if (x % 2 == 1) {
            --x;
            ++w;
        }

        if (y % 2 == 1) {
            --y;
            ++h;
        }

        int offsetY = 0;

        // Rounds up so partial rows and columns still get a pattern: h = 45 with patternSize 16
        // gives (45 + 15) / 16 = 3 rows.
        for (int row = 0; row < (h + (GameCanvas.patternSize - 1)) / GameCanvas.patternSize; ++row) {
            int offsetX = 0;

            for (int col = 0; col < (w + (GameCanvas.patternSize - 1)) / GameCanvas.patternSize; ++col) {
                g2.drawImage(GameCanvas.patternImage, x + offsetX, y + offsetY, 0);
                offsetX += GameCanvas.patternSize;
            }

            offsetY += GameCanvas.patternSize;
        }

        g2.setClip(0, 0, 240, 320);
    }

    /**
     * Draws count jagged bolts from (x1, y1) toward (x2, y2), each through two bend points near
     * one third and two thirds of the way, with a freshly jittered end point.
     */
    static void drawLightning(Graphics g2, int x1, int y1, int x2, int y2, int count) {
        for (int bolt = 0; bolt < count; ++bolt) {
            g2.setColor(LIGHTNING_COLORS[Main.frameCounter % 2]);
            // nextInt() % 16 can be negative, so each offset is between -15 and 15.
            int thirdX = x1 + (x2 - x1) / 3 + GameCanvas.random.nextInt() % 16;
            int twoThirdsX = x1 + (x2 - x1) / 3 * 2 + GameCanvas.random.nextInt() % 16;
            int endX = x2 + GameCanvas.random.nextInt() % 16;
            int thirdY = y1 + (y2 - y1) / 3 + GameCanvas.random.nextInt() % 16;
            int twoThirdsY = y1 + (y2 - y1) / 3 * 2 + GameCanvas.random.nextInt() % 16;
            int endY = y2 + GameCanvas.random.nextInt() % 16;
            // Each segment is drawn twice, one pixel apart horizontally, to make it two pixels
            // wide.
            g2.drawLine(x1, y1, thirdX, thirdY);
            g2.drawLine(x1 + 1, y1, thirdX + 1, thirdY);
            g2.drawLine(thirdX, thirdY, twoThirdsX, twoThirdsY);
            g2.drawLine(thirdX + 1, thirdY, twoThirdsX + 1, twoThirdsY);
            g2.drawLine(twoThirdsX, twoThirdsY, endX, endY);
            g2.drawLine(twoThirdsX + 1, twoThirdsY, endX + 1, endY);
        }
    }

    /**
     * Moves and draws the streaks of all layers; speed and range must be non-zero because both are
     * used as modulus divisors when a streak respawns.
     */
    static void drawStreaks(Graphics g2, int top, int range, int color, int speed, int shadeStep) {
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;

        for (int layer = 0; layer < STREAK_COUNTS.length; ++layer) {
            for (int streak = 0; streak < STREAK_COUNTS[layer]; ++streak) {
                // Longer and thicker in higher layers; layer 0 has thickness 0 and runs no band
                // loop, so it moves but never draws.
                int length = (layer + 1) * (speed * 3);
                int thickness = layer * 2;
                streakX[layer][streak] += streakSpeed[layer][streak];
                // A streak whose tail has passed x = 240 restarts at 0.
                if (streakX[layer][streak] - length >= 240) {
                    streakX[layer][streak] = 0;
                }

                // At x 0, including the first call when all positions start at 0, a streak gets a
                // y in [top, top + range) and a speed of at least speed * (layer + 1).
                if (streakX[layer][streak] == 0) {
                    streakY[layer][streak] = top + Math.abs(GameCanvas.random.nextInt() % range);
                    streakSpeed[layer][streak] = speed + speed * layer + Math.abs(GameCanvas.random.nextInt() % speed);
                }

                // Each band draws lighter by shadeStep per band, capped at 255, and half as thick
                // as the band before; with speed 2 layer 2 has length 18 and draws a 4-pixel band
                // then a 2-pixel band.
                int left = streakX[layer][streak] - length;
                for (int band = 0; band < layer; ++band) {
                    if (thickness - band * 2 > 0) {
                        g2.setColor(Math.min(255, red + band * shadeStep), Math.min(255, green + band * shadeStep),
                                Math.min(255, blue + band * shadeStep));
                        // Band 0 spans from left - length to the streak's x, twice the length;
                        // later bands start closer to the head.
                        g2.fillRoundRect(left - length / (band + 1), streakY[layer][streak] + band, length + length / (band + 1),
                                thickness - band * 2, length, thickness);
                    }
                }
            }
        }
    }

    /**
     * Sums the widths of the low-byte glyphs, so an accented letter counts only its base letter's
     * width.
     */
    static int measureText(int font, String txt) {
        int width = 0;
        int textLen = txt.length();
        if (textLen == 0) {
            return 0;
        }
        for (int i = 0; i < textLen; ++i) {
            width += glyphs[font][glyphIndex(txt.charAt(i)) & 0xff][1];
        }

        return width;
    }

    /**
     * The anchor's bits above 8 choose the frame of the font image, so palette variants of a font
     * sheet are picked by anchor >> 8.
     */
    static void drawText(Graphics g2, int font, String text, int x, int y, int anchor) {
        int readIndex = 0;
        int xPos = x;
        int resumeX = 0;
        int resumeY = 0;
        int yPos = y;
        boolean drawingAccent = false;
        int len = text.length();
        int ch = 0;
        int glyphIdx = 0;
        // Horizontal and vertical anchor flags shift the start position; HCENTER subtracts half of
        // measureText and RIGHT all of it.
        int fontImageIdx = anchor >> 8;
        if ((anchor & Graphics.HCENTER) != 0) {
            xPos -= measureText(font, text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            xPos -= measureText(font, text);
        }

        if ((anchor & Graphics.BASELINE) != 0) {
            yPos -= fontBaseHeight[font];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            yPos -= fontBaseHeight[font] / 2;
        }

        // Each character takes one pass, or two when accented: the base letter first, then its
        // accent mark.
        while (readIndex < len) {
            if (!drawingAccent) {
                ch = glyphIndex(text.charAt(readIndex));
            } else {
                // On the accent pass the pen moves from the base letter's position by the offset
                // for that letter's accent group, e.g. {0, -4} for E in font 0, four pixels up.
                xPos += ACCENT_OFFSETS[font][accentIndex][0];
                yPos += ACCENT_OFFSETS[font][accentIndex][1];
            }

            // Glyphs starting at x 240 or beyond are not drawn but still advance the pen.
            if (xPos < 240) {
                glyphIdx = ch & 0xff;
                // Clips to the glyph cell and draws the whole font sheet moved so the glyph's
                // source x and row y land on that cell.
                g2.setClip(xPos, yPos + glyphs[font][glyphIdx][4], glyphs[font][glyphIdx][1], glyphs[font][glyphIdx][3]);
                g2.drawImage((Image) images[spriteDefs[FONT_FRAMES[font]][0]][fontImageIdx], xPos - glyphs[font][glyphIdx][0],
                        yPos - glyphs[font][glyphIdx][2] + glyphs[font][glyphIdx][4], Graphics.TOP | Graphics.LEFT);
            }

            // A value of 255 or less is plain, or is the accent on its second pass; either way the
            // character is done.
            if (ch <= 255) {
                if (drawingAccent) {
                    drawingAccent = false;
                    xPos = resumeX;
                    yPos = resumeY;
                } else {
                    xPos += glyphs[font][glyphIdx][1];
                }
                ++readIndex;
                continue;
            }

            // the high byte holds the base letter, drawn next
            drawingAccent = true;
            // The low byte, the base letter, has just been drawn; its width gives the resume point
            // once the accent is drawn.
            resumeX = xPos + glyphs[font][glyphIdx][1];
            resumeY = yPos;
            // Leaves the accent glyph held in the high byte for the next pass.
            ch >>= 8;
        }

        g2.setClip(0, 0, 240, 320);
    }

    /** Maps a character to its glyph; accented letters carry the letter in the high byte and set accentIndex. */
    static int glyphIndex(int ch) {
        // Returns a glyph index from 0 to 98 for plain characters; accented letters return the
        // base letter glyph in the low byte and the accent glyph in the high byte. For example 'a'
        // gives 26, '0' gives 52, and any unlisted character gives 98.
        int glyph;
        if (ch >= 65 && ch <= 90) {
            glyph = ch - 65;
        } else if (ch >= 97 && ch <= 122) {
            glyph = ch - 97 + 26;
        } else if (ch >= 48 && ch <= 57) {
            glyph = ch - 48 + 52;
        } else if (ch >= 192 && ch <= 196) {
            // The shift binds before the OR, so the value is the base letter plus (accent glyph <<
            // 8): 192 gives letter 0 with accent 83, the glyph '`' maps to, and 196 gives accent
            // 87, the glyph for '¨'.
            glyph = 0 | ch - 192 + 83 << 8;
            accentIndex = 0;
        } else if (ch >= 200 && ch <= 202) {
            glyph = 4 | ch - 200 + 83 << 8;
            accentIndex = 1;
        } else if (ch == 203) {
            glyph = 22276;
            accentIndex = 1;
        } else if (ch >= 204 && ch <= 206) {
            glyph = 8 | ch - 204 + 83 << 8;
            accentIndex = 2;
        } else if (ch == 207) {
            glyph = 22280;
            accentIndex = 2;
        } else if (ch >= 210 && ch <= 214) {
            glyph = 0xe | ch - 210 + 83 << 8;
            accentIndex = 3;
        } else if (ch >= 217 && ch <= 219) {
            glyph = 0x14 | ch - 217 + 83 << 8;
            accentIndex = 4;
        } else if (ch == 220) {
            glyph = 22292;
            accentIndex = 4;
        } else if (ch >= 224 && ch <= 228) {
            glyph = 0x1a | ch - 224 + 83 << 8;
            accentIndex = 5;
        } else if (ch >= 232 && ch <= 234) {
            glyph = 0x1e | ch - 232 + 83 << 8;
            accentIndex = 6;
        } else if (ch == 235) {
            glyph = 22302;
            accentIndex = 6;
        } else if (ch >= 236 && ch <= 238) {
            // Accented lower-case i letters use glyph 81 as their base, which no plain character
            // maps to, instead of 'i' at 34.
            glyph = 0x51 | ch - 236 + 83 << 8;
            accentIndex = 7;
        } else if (ch == 239) {
            glyph = 22353;
            accentIndex = 7;
        } else if (ch >= 242 && ch <= 246) {
            glyph = 0x28 | ch - 242 + 83 << 8;
            accentIndex = 8;
        } else if (ch >= 249 && ch <= 251) {
            glyph = 0x2e | ch - 249 + 83 << 8;
            accentIndex = 9;
        } else if (ch == 252) {
            glyph = 22318;
            accentIndex = 9;
        } else if (ch == 209) {
            glyph = 62;
        } else if (ch == 241) {
            glyph = 63;
        } else if (ch == 199) {
            glyph = 64;
        } else if (ch == 231) {
            glyph = 65;
        } else if (ch == 223) {
            glyph = 66;
        } else if (ch == 33) {
            glyph = 67;
        } else if (ch == 34) {
            glyph = 68;
        } else if (ch == 40) {
            glyph = 69;
        } else if (ch == 41) {
            glyph = 70;
        } else if (ch == 46) {
            glyph = 71;
        } else if (ch == 44) {
            glyph = 72;
        } else if (ch == 47) {
            glyph = 73;
        } else if (ch == 58) {
            glyph = 74;
        } else if (ch == 59) {
            glyph = 75;
        } else if (ch == 63) {
            glyph = 76;
        } else if (ch == 95) {
            glyph = 77;
        } else if (ch == 161) {
            glyph = 78;
        } else if (ch == 191) {
            glyph = 79;
        } else if (ch == 45) {
            glyph = 80;
        } else if (ch == 43) {
            glyph = 82;
        } else if (ch == 96) {
            glyph = 83;
        } else if (ch == 180) {
            glyph = 84;
        } else if (ch == 94) {
            glyph = 85;
        } else if (ch == 126) {
            glyph = 86;
        } else if (ch == 168) {
            glyph = 87;
        } else if (ch == 39) {
            glyph = 88;
        } else if (ch == 185) {
            glyph = 89;
        } else if (ch == 176) {
            glyph = 90;
        } else if (ch == 42) {
            glyph = 91;
        } else if (ch == 35) {
            glyph = 92;
        } else if (ch == 8364) {
            glyph = 93;
        } else if (ch == 36) {
            glyph = 94;
        } else if (ch == 163) {
            glyph = 95;
        } else if (ch == 37) {
            glyph = 96;
        } else if (ch == 38) {
            glyph = 97;
        } else {
            // Every unlisted character falls back to the last glyph of each font.
            glyph = 98;
        }

        return glyph;
    }

    /** Splits text into lines at spaces and slashes; returns the number of lines. */
    static int wrapText(String txt, int maxWidth, int font, int spacing) {
        // Lines break only after a space or slash; the separator stays at the end of its line, and
        // a word wider than maxWidth stays whole on its line.
        int pos = 0;
        int lineStart = 0;
        int breakPos = 0;
        int count = 0;
        int width = 0;

        for (int k = 0; k < lines.length; ++k) {
            lines[k] = null;
        }

        while (pos < txt.length()) {
            // A separator, or the last character, seen while the width before it is still under
            // maxWidth becomes the latest break point.
            if ((txt.charAt(pos) == ' ' || txt.charAt(pos) == '/' || pos + 1 == txt.length()) && width < maxWidth) {
                breakPos = pos + 1;
            }

            // At the first separator reached at or past maxWidth, the line is cut at the latest
            // break point. Example with 10-pixel glyphs and maxWidth 45: "AA BB CC" gives "AA "
            // and "BB CC", since the width is 50 at the second space and the break point is 3.
            if ((txt.charAt(pos) == ' ' || txt.charAt(pos) == '/') && width >= maxWidth || pos + 1 == txt.length()) {
                lines[count] = txt.substring(lineStart, breakPos);
                width = 0;

                // The characters after the break but before this one carry over into the next
                // line's width.
                for (int k = breakPos; k < pos; ++k) {
                    width += glyphs[font][glyphIndex(txt.charAt(k)) & 0xff][1] + spacing;
                }

                ++count;
                lineStart = breakPos;
                breakPos = pos + 1;
            }

            if (pos < txt.length()) {
                width += glyphs[font][glyphIndex(txt.charAt(pos)) & 0xff][1] + spacing;
            }

            ++pos;
            // Adds any text left after the last cut as a final line.
            if (pos >= txt.length() && lineStart < pos) {
                lines[count] = txt.substring(lineStart, pos);
                ++count;
            }
        }

        return count;
    }

    /**
     * Wraps msg again on every call and draws each line, stopping once visibleChars characters are
     * shown; a lineHeight of -1024 uses the font's tallest row as the step.
     */
    static void drawWrapped(Graphics g2, String msg, int x, int y, int maxWidth, int font, int lineHeight, int anchor, int visibleChars) {
        typedChars = 0;
        int lineY = y;
        int step = lineHeight;
        if (lineHeight == -1024) {
            step = SpriteCache.lineHeight[font];
        }

        lineCount = wrapText(msg, maxWidth, font, 0);
        // Clears the id cache so the next drawWrappedIds call wraps its text again.
        wrappedText = new short[]{-999};
        if (lines != null && visibleChars >= 0) {
            for (int k = 0; k < lines.length && lines[k] != null; ++k) {
                // Each line counts its length minus one. Lines "AA " and "BB CC" with visibleChars
                // 3 count 2 then 6, so the second line draws only its first 5 - 1 - 3 = 1
                // character.
                typedChars += lines[k].length() - 1;
                if (visibleChars < typedChars) {
                    drawText(g2, font, lines[k].substring(0, lines[k].length() - 1 - (typedChars - visibleChars)), x, lineY, anchor);
                    break;
                }
                drawText(g2, font, lines[k], x, lineY, anchor);
                drawText(g2, font, lines[k], x, lineY, anchor);
                lineY += step;
            }
        }
    }

    /**
     * Same as drawWrapped for a list of text ids, but wraps again only when a different array is
     * passed, so a changed maxWidth or font, or edited contents in the same array, reuse the old
     * lines.
     */
    static void drawWrappedIds(Graphics g2, short[] textIds, int x, int y, int maxWidth, int font, int lineHeight, int anchor, int visibleChars) {
        typedChars = 0;
        int lineY = y;
        int step = lineHeight;
        if (lineHeight == -1024) {
            step = SpriteCache.lineHeight[font];
        }

        if (wrappedText != textIds) {
            lineCount = wrapText(textIds, maxWidth, font, 0);
        }
        wrappedText = textIds;
        if (lines != null && visibleChars >= 0) {
            for (int k = 0; k < lines.length && lines[k] != null; ++k) {
                typedChars += lines[k].length() - 1;
                if (visibleChars < typedChars) {
                    drawText(g2, font, lines[k].substring(0, lines[k].length() - 1 - (typedChars - visibleChars)), x, lineY, anchor);
                    break;
                }
                drawText(g2, font, lines[k], x, lineY, anchor);
                drawText(g2, font, lines[k], x, lineY, anchor);
                lineY += step;
            }
        }
    }

    /**
     * Wraps each text from Main.texts separately, so each text starts a new line, while the line
     * count and the shared 26-slot lines array run on across texts.
     */
    static int wrapText(short[] textIds, int maxWidth, int font, int spacing) {
        int pos = 0;
        int lineStart = 0;
        int breakPos = 0;
        int textIndex = 0;
        int count = 0;
        int width = 0;

        for (int k = 0; k < lines.length; ++k) {
            lines[k] = null;
        }

        // Uses the same break rule as the String version, one text at a time.
        while (textIndex < textIds.length) {
            String text = Main.texts[textIds[textIndex]];

            while (pos < text.length()) {
                if ((text.charAt(pos) == ' ' || text.charAt(pos) == '/' || pos + 1 == text.length()) && width < maxWidth) {
                    breakPos = pos + 1;
                }

                if ((text.charAt(pos) == ' ' || text.charAt(pos) == '/') && width >= maxWidth || pos + 1 == text.length()) {
                    lines[count] = text.substring(lineStart, breakPos);
                    width = 0;

                    for (int k = breakPos; k < pos; ++k) {
                        width += glyphs[font][glyphIndex(text.charAt(k)) & 0xff][1] + spacing;
                    }

                    ++count;
                    lineStart = breakPos;
                    breakPos = pos + 1;
                }

                if (pos < text.length()) {
                    width += glyphs[font][glyphIndex(text.charAt(pos)) & 0xff][1] + spacing;
                }

                ++pos;
                if (pos >= text.length() && lineStart < pos) {
                    lines[count] = text.substring(lineStart, pos);
                    ++count;
                }
            }

            // Position, break point and width restart for the next text.
            ++textIndex;
            pos = 0;
            lineStart = 0;
            breakPos = 0;
            width = 0;
        }

        return count;
    }

    /**
     * At most 249 particles are live, since a spawn is refused once particleCount + 1 reaches 250;
     * the slot comes from particleOrder, so expired slots are reused.
     */
    static void spawnParticle(int x, int y, byte dx, byte dy, byte width, byte height, byte life, int color) {
        if (particleCount + 1 >= 250) {
            return;
        }

        // The slot just past the live ones in particleOrder, which drawParticles set up when it
        // retired a particle.
        char part = particleOrder[particleCount];
        particleAge[part] = 0;
        particleLife[part] = life;
        particleX[part] = x;
        particleY[part] = y;
        particleDx[part] = dx;
        particleDy[part] = dy;
        particleWidth[part] = width;
        particleHeight[part] = height;
        particleColor[part] = color;
        ++particleCount;
    }

    /**
     * Draws, ages and moves every live particle once: type 0 as plain rectangles, type 1 with
     * stripes and one-pixel growth, and any other type not drawn but still aged and moved.
     */
    static void drawParticles(Graphics g2, int type) {
        int index = 0;
        while (index < particleCount) {
            char part = particleOrder[index];
            g2.setColor(particleColor[part]);
            // Type 1 darkens particles on even rows by 50 per channel, floored at 0.
            if (type == 1 && particleY[part] % 2 == 0) {
                g2.setColor(Math.max(0, (particleColor[part] >> 16 & 0xff) - 50), Math.max(0, (particleColor[part] >> 8 & 0xff) - 50),
                        Math.max(0, (particleColor[part] & 0xff) - 50));
            }

            if (type == 0) {
                g2.fillRect(particleX[part], particleY[part], particleWidth[part], particleHeight[part]);
            } else if (type == 1) {
                // Odd x or y adds one pixel to width or height, so positions alternate in size.
                g2.fillRect(particleX[part], particleY[part], particleWidth[part] + particleX[part] % 2, particleHeight[part] + particleY[part] % 2);
            }

            // Age is compared before it is incremented, so a particle is drawn at ages 0 through
            // life + 1; life 3 gives 5 draws.
            if (particleAge[part]++ > particleLife[part]) {
                // expired: swap it behind the live particles
                char swap = particleOrder[index];
                // The last live slot moves into this position, and index is not advanced, so that
                // slot is still drawn in this pass.
                particleOrder[index] = particleOrder[particleCount - 1];
                particleOrder[particleCount - 1] = swap;
                --particleCount;
                continue;
            }

            // Only particles that survive move, by their byte velocity per call.
            particleX[part] += particleDx[part];
            particleY[part] += particleDy[part];
            ++index;
        }
    }
}
