/*
 * Reads a text resource of frame descriptions and groups its lines into SpriteSheets keyed by
 * sheet name, with each frame recording a rectangle and the folder image it comes from. The
 * constructor works in two passes: the first creates sheets and counts frames so arrays can be
 * sized, and the second runs parseLine on each line to fill in rectangles and, optionally, load
 * images. Each built cache joins a static list that loadImage searches first, so an image already
 * held by any cache is reused instead of being read again. srcImage and srcImageName remember the
 * last loaded source image, so successive frames from one folder load it only once.
 */
package billiards;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageCache {
    /**
     * Maps each sheet name to its SpriteSheet.
     */
    private Hashtable sheets;
    private static Image srcImage;
    private static String srcImageName;
    /**
     * Every cache that reached registration in its constructor, in construction order; findCached
     * searches them in that order.
     */
    private static Vector caches;
    /**
     * Holds the resource split into lines only while the constructor runs.
     */
    private String[] lines;
    /**
     * Shared by all caches and reset by each constructor: empty when glyphs are collected,
     * otherwise null, which turns collection off in parseLine.
     */
    public static String glyphChars;

    public ImageCache(final String resourcePath, final boolean preload, final boolean loadFrames, final boolean collectGlyphs) {
        this.sheets = new Hashtable();
        this.lines = null;
        if (collectGlyphs) {
            ImageCache.glyphChars = "";
        }
        else {
            ImageCache.glyphChars = null;
        }
        int lineCount = 0;
        int lineIndex = 0;
        // A missing resource leaves this cache empty and unregistered; lines stays null.
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(resourcePath);
        if (resourceAsStream == null) {
            return;
        }
        final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
        char[] chars = null;
        int charCount = 0;
        Application.startLoading();
        try {
            final int available = resourceAsStream.available();
            // A zero available() count also returns before registration; the finally block still
            // closes the stream.
            if (available == 0) {
                System.out.println(" InputStreamReader::available() failure! Imagesets wont load.");
                return;
            }
            // The buffer is sized from available(); if the read throws, charCount stays 0 and the
            // cache is registered with no sheets.
            chars = new char[available];
            if (chars != null) {
                charCount = inputStreamReader.read(chars, 0, available);
            }
        }
        catch (IOException ex) {}
        finally {
            try {
                resourceAsStream.close();
            }
            catch (IOException e) {}
        }
        // Only text that ends in a newline forms a line: "a\nb" yields the single line "a", and a
        // final line with no trailing newline is dropped.
        int lineStart = 0;
        for (int i = 0; i < charCount; ++i) {
            if (chars[i] == '\n') {
                ++lineCount;
            }
        }
        this.lines = new String[lineCount];
        for (int j = 0; j < charCount; ++j) {
            if (chars[j] == '\n') {
                this.lines[lineIndex] = new String(chars, lineStart, j - lineStart);
                ++lineIndex;
                lineStart = j + 1;
            }
        }
        // Keeps sheets in first-seen order, which the Hashtable does not preserve.
        final Vector<String> sheetOrder = new Vector<String>();
        // First pass: this only creates sheets and counts entries, so arrays can be sized before
        // any rectangle is parsed. frameCount is the entry count here, not a pixel width.
        for (int k = 0; k < lineCount; ++k) {
            final String sheetName = this.sheetName(this.lines[k]);
            SpriteSheet sheet = (SpriteSheet) this.sheets.get(sheetName);
            if (sheet == null) {
                sheet = new SpriteSheet();
                sheet.frameCount = 0;
                sheet.frameIndex = 0;
                this.sheets.put(sheetName, sheet);
                sheetOrder.addElement(new String(sheetName));
            }
            // addImageName stores each folder once per sheet, so imageNames holds distinct images
            // while frameCount counts every line.
            sheet.addImageName(this.imageName(this.lines[k]));
            ++sheet.frameCount;
        }
        for (int l = 0; l < sheetOrder.size(); ++l) {
            final String name = sheetOrder.elementAt(l);
            final SpriteSheet sheet = (SpriteSheet) this.sheets.get(name);
            sheet.coords = new short[sheet.frameCount * 4];
            // imageOfFrame exists only when a sheet spans more than one folder. With a single folder
            // every frame uses images[0], and getFrameImage relies on that.
            if (sheet.imageNames.size() > 1) {
                sheet.imageOfFrame = new byte[sheet.frameCount];
            }
            sheet.images = new Image[sheet.imageNames.size()];
        }
        // Registered before parsing, so an image loaded for an earlier frame by any sheet of this
        // cache can be found by findCached while later frames load.
        ImageCache.caches.addElement(this);
        for (int i = 0; i < lineCount; ++i) {
            this.parseLine(this.lines[i], loadFrames);
            // Each parsed line is released; afterwards the loaded images remain reachable through
            // the sheets, since srcImage is cleared below.
            this.lines[i] = null;
        }
        this.lines = null;
        ImageCache.srcImage = null;
        Application.loadingTick();
    }

    /**
     * Returns an image held by any registered cache when the path matches; otherwise reads it with
     * Image.createImage, logging and returning null on IOException.
     */
    public static Image loadImage(final String path) {
        final Image cached = findCached(path);
        if (cached != null) {
            return cached;
        }
        Application.loadingTick();
        Application.startLoading();
        try {
            System.out.println("Loading PNG " + path);
            return Image.createImage(path);
        }
        catch (IOException ex) {
            System.out.println("** Failed loading PNG " + path + " **");
            return null;
        }
    }

    public SpriteSheet getSheet(final String name) {
        return (SpriteSheet) this.sheets.get(name);
    }

    /**
     * Returns the text between the first slash and the next underscore: for
     * "menu/btn_065:4,8,16,12" this is "btn", while imageName gives "menu".
     */
    private String sheetName(final String line) {
        final int slash = line.indexOf(47);
        final int underscore = line.indexOf(95, slash);
        return new String(line.substring(1 + slash, underscore));
    }

    /**
     * Text before the first '/'. This is the image name and the image resource path without its
     * leading slash.
     */
    private String imageName(final String line) {
        return new String(line.substring(0, line.indexOf(47, 0)));
    }

    // Line format: folder/sheet_code:x,y,width,height
    private void parseLine(final String line, final boolean loadImages) {
        // Reads the four comma-separated numbers after the colon, so the example line gives x 4, y
        // 8, width 16, height 12. frameIndex, set to 0 in the first pass, is the slot this line
        // fills, so a sheet's frames are numbered in file order.
        final String sheetName = this.sheetName(line);
        final String imageName = this.imageName(line);
        final int colon = line.indexOf(58);
        final int slash = line.indexOf(47);
        final int underscore = line.indexOf(95, slash);
        final int length = line.length();
        final int comma1 = line.indexOf(44, 1 + colon);
        final int comma2 = line.indexOf(44, 1 + comma1);
        final int comma3 = line.indexOf(44, 1 + comma2);
        final int x = Integer.parseInt(line.substring(1 + colon, comma1));
        final int y = Integer.parseInt(line.substring(1 + comma1, comma2));
        final int width = Integer.parseInt(line.substring(1 + comma2, comma3));
        final int height = Integer.parseInt(line.substring(1 + comma3, length));
        final SpriteSheet sheet = (SpriteSheet) this.sheets.get(sheetName);
        if (sheet.imageOfFrame != null) {
            sheet.imageOfFrame[sheet.frameIndex] = (byte)sheet.findImageName(imageName);
        }
        sheet.setRect(sheet.frameIndex, x, y, width, height);
        if (loadImages) {
            loadFrameImage(sheet, sheet.frameIndex);
        }
        if (ImageCache.glyphChars != null) {
            // The first three characters after the underscore are read as a decimal code and
            // appended as one char: "065" appends (char)65.
            final int code = Integer.parseInt(line.substring(1 + underscore, colon).substring(0, 3));
            ImageCache.glyphChars = String.valueOf(ImageCache.glyphChars) + (char)code;
        }
        ++sheet.frameIndex;
    }

    /**
     * Reloads only when the requested name differs from the last one; a failed load leaves
     * srcImage null, so the next call tries again.
     */
    public static Image loadCurrent(final String srcImageName) {
        if (ImageCache.srcImage == null || ImageCache.srcImageName.compareTo(srcImageName) != 0) {
            ImageCache.srcImage = null;
            ImageCache.srcImage = loadImage("/" + srcImageName);
            ImageCache.srcImageName = srcImageName;
        }
        return ImageCache.srcImage;
    }

    /**
     * Frames of a single-folder sheet use image 0; the image is loaded only if its slot is still
     * empty.
     */
    public static void loadFrameImage(final SpriteSheet sheet, final int frame) {
        byte imageIndex = 0;
        if (sheet.imageOfFrame != null) {
            imageIndex = sheet.imageOfFrame[frame];
        }
        if (sheet.images[imageIndex] == null) {
            sheet.images[imageIndex] = loadCurrent((String) sheet.imageNames.elementAt(imageIndex));
        }
    }

    /**
     * Drops every sheet's images but keeps rectangles and names; load fetches the images again
     * through loadImage.
     */
    public void unload() {
        final Enumeration<SpriteSheet> elements = this.sheets.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().clearFrames();
        }
    }

    public void load() {
        final Enumeration<SpriteSheet> elements = this.sheets.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().loadFrames();
        }
    }

    /**
     * Returns the first match across caches in registration order, or null.
     */
    public static Image findCached(final String path) {
        for (int i = 0; i < ImageCache.caches.size(); ++i) {
            final Image image = ((ImageCache)ImageCache.caches.elementAt(i)).findInSheets(path);
            if (image != null) {
                return image;
            }
        }
        return null;
    }

    /**
     * Matches only images that are already loaded, comparing path against "/" plus the stored
     * name.
     */
    public Image findInSheets(final String path) {
        final Enumeration<SpriteSheet> elements = this.sheets.elements();
        while (elements.hasMoreElements()) {
            final SpriteSheet spriteSheet = elements.nextElement();
            for (int i = 0; i < spriteSheet.imageNames.size(); ++i) {
                final String name = (String) spriteSheet.imageNames.elementAt(i);
                if (spriteSheet.images[i] != null && path.equals("/" + name)) {
                    System.out.println("found image " + path + " in cache. matched:" + name);
                    return spriteSheet.images[i];
                }
            }
        }
        return null;
    }

    static {
        ImageCache.srcImage = null;
        ImageCache.srcImageName = null;
        ImageCache.caches = new Vector();
    }
}
