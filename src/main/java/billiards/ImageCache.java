package billiards;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Builds sprite sheets from a text manifest with one entry per line, in the form
 * folder/sheet_code:x,y,width,height. Every constructed cache is added to a static list that
 * findCached searches.
 */
public class ImageCache {
    private Hashtable sheets;
    private static Image srcImage;
    private static String srcImageName;
    private static Vector caches;
    private String[] imageSets;
    public static String debugLog;

    public ImageCache(final String resourcePath, final boolean preload, final boolean loadFrames, final boolean keepDebugLog) {
        this.sheets = new Hashtable();
        this.imageSets = null;
        if (keepDebugLog) {
            ImageCache.debugLog = "";
        }
        else {
            ImageCache.debugLog = null;
        }
        int value = 0;
        int n = 0;
        // A missing resource leaves this cache empty and unregistered; imageSets stays null.
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(resourcePath);
        if (resourceAsStream == null) {
            return;
        }
        final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
        char[] array = null;
        int read = 0;
        int n2 = 0;
        Application.startLoading();
        try {
            // available() sizes the buffer, so the whole manifest must be reported as available at
            // once. Zero aborts with no sheets, and the early return skips registration and the
            // final loadingTick.
            final int available = resourceAsStream.available();
            if (available == 0) {
                System.out.println(" InputStreamReader::available() failure! Imagesets wont load.");
                resourceAsStream.close();
                return;
            }
            array = new char[available];
            if (array != null) {
                read = inputStreamReader.read(array, 0, available);
            }
            resourceAsStream.close();
        }
        catch (IOException ex) {
            try {
                resourceAsStream.close();
            }
            catch (IOException e) {}
        }
        int n3 = 0;
        int n4 = 0;
        // Only lines ending in '\n' are counted, so a final line without a trailing newline is
        // silently dropped.
        for (int i = 0; i < read; ++i) {
            if (array[i] == '\n') {
                ++value;
            }
        }
        this.imageSets = new String[value];
        for (int j = 0; j < read; ++j) {
            if (array[j] == '\n') {
                this.imageSets[n] = new String(array, n3, j - n3);
                ++n;
                n3 = j + 1;
            }
        }
        final Vector<String> vector = new Vector<String>();
        // First pass: this only creates sheets and counts entries, so arrays can be sized before
        // any rectangle is parsed. frameWidth is the entry count here, not a pixel width.
        for (int k = 0; k < value; ++k) {
            final String sheetName = this.sheetName(this.imageSets[k]);
            SpriteSheet sheet = (SpriteSheet) this.sheets.get(sheetName);
            if (sheet == null) {
                sheet = new SpriteSheet();
                final SpriteSheet spriteSheet = sheet;
                final int n5 = 0;
                sheet.frameWidth = n5;
                spriteSheet.frameIndex = n5;
                final Hashtable hashtable = this.sheets;
                final SpriteSheet spriteSheet2 = sheet;
                hashtable.put(sheetName, spriteSheet2);
                // Records sheet names in first-seen order, because Hashtable enumeration order is
                // not defined.
                vector.addElement(new String(sheetName));
            }
            sheet.addFrameName(this.folderName(this.imageSets[k]));
            final SpriteSheet spriteSheet3 = sheet;
            ++spriteSheet3.frameWidth;
        }
        for (int l = 0; l < vector.size(); ++l) {
            final String s = vector.elementAt(l);
            final SpriteSheet sheet2 = (SpriteSheet) this.sheets.get(s);
            sheet2.coords = new short[sheet2.frameWidth * 4];
            // frameMap exists only when a sheet spans more than one folder. With a single folder
            // every frame uses frames[0], and getFrameImage relies on that.
            if (sheet2.frameNames.size() > 1) {
                sheet2.frameMap = new byte[sheet2.frameWidth];
            }
            sheet2.frames = new Image[sheet2.frameNames.size()];
        }
        // Registered before parsing, so findCached can already see frames loaded during parseLine.
        ImageCache.caches.addElement(this);
        for (int n6 = 0; n6 < value; ++n6) {
            // Second pass: parseLine advances frameIndex per entry, so entries fill rectangle
            // slots in manifest order.
            this.parseLine(this.imageSets[n6], loadFrames);
            this.imageSets[n6] = null;
        }
        this.imageSets = null;
        // Drops the shared source image so the last loaded PNG is held only by the sheets.
        ImageCache.srcImage = null;
        Application.loadingTick();
    }

    /**
     * Checks every registered cache before reading the PNG again; returns null if the load fails.
     */
    public static Image loadImage(final String s) {
        final Image cached = findCached(s);
        if (cached != null) {
            return cached;
        }
        Application.loadingTick();
        Application.startLoading();
        try {
            System.out.println("Loading PNG " + s);
            return Image.createImage(s);
        }
        catch (IOException ex) {
            System.out.println("** Failed loading PNG " + s + " **");
            return null;
        }
    }

    public SpriteSheet getSheet(final String s) {
        return (SpriteSheet) this.sheets.get(s);
    }

    /**
     * Text between the first '/' and the next '_'. For "gfx/ball_012:0,0,8,8" this gives "ball".
     */
    private String sheetName(final String s) {
        final int index = s.indexOf(47);
        final int index2 = s.indexOf(95, index);
        return new String(s.substring(1 + index, index2));
    }

    /**
     * Text before the first '/'. This is the frame name and the image resource path without its
     * leading slash.
     */
    private String folderName(final String s) {
        final int n = 0;
        final int index = s.indexOf(47, n);
        return new String(s.substring(n, index));
    }

    // Line format: folder/sheet_code:x,y,width,height
    private void parseLine(final String s, final boolean b) {
        final String sheetName = this.sheetName(s);
        final String folderName = this.folderName(s);
        final int index = s.indexOf(58);
        final int index2 = s.indexOf(47);
        final int index3 = s.indexOf(95, index2);
        final int length = s.length();
        final int index4 = s.indexOf(44, 1 + index);
        final int index5 = s.indexOf(44, 1 + index4);
        final int index6 = s.indexOf(44, 1 + index5);
        final int int1 = Integer.parseInt(s.substring(1 + index, index4));
        final int int2 = Integer.parseInt(s.substring(1 + index4, index5));
        final int int3 = Integer.parseInt(s.substring(1 + index5, index6));
        final int int4 = Integer.parseInt(s.substring(1 + index6, length));
        final SpriteSheet sheet = (SpriteSheet) this.sheets.get(sheetName);
        // The frame index is stored as a byte, so a sheet can reference at most 128 distinct
        // folders.
        if (sheet.frameMap != null) {
            sheet.frameMap[sheet.frameIndex] = (byte)sheet.findFrameName(folderName);
        }
        sheet.setRect(sheet.frameIndex, int1, int2, int3, int4);
        if (b) {
            loadFrameImage(sheet, sheet.frameIndex);
        }
        if (ImageCache.debugLog != null) {
            // Takes the first three characters after '_' as a decimal character code. A code
            // shorter than three characters makes substring throw.
            final int int5 = Integer.parseInt(s.substring(1 + index3, index).substring(0, 3));
            ImageCache.debugLog = String.valueOf(ImageCache.debugLog) + (char)int5;
        }
        final SpriteSheet spriteSheet = sheet;
        ++spriteSheet.frameIndex;
    }

    /**
     * Caches only the most recently requested image. Consecutive frames from the same folder reuse
     * it instead of reloading.
     */
    public static Image loadCurrent(final String srcImageName) {
        if (ImageCache.srcImage == null || ImageCache.srcImageName.compareTo(srcImageName) != 0) {
            ImageCache.srcImage = null;
            ImageCache.srcImage = loadImage("/" + srcImageName);
            ImageCache.srcImageName = srcImageName;
        }
        return ImageCache.srcImage;
    }

    public static void loadFrameImage(final SpriteSheet spriteSheet, final int n) {
        byte b = 0;
        if (spriteSheet.frameMap != null) {
            b = spriteSheet.frameMap[n];
        }
        // Several frames can share one image, so it is loaded only while its slot is empty.
        if (spriteSheet.frames[b] == null) {
            spriteSheet.frames[b] = loadCurrent((String) spriteSheet.frameNames.elementAt(b));
        }
    }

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

    public static Image findCached(final String s) {
        for (int i = 0; i < ImageCache.caches.size(); ++i) {
            final Image inSheets = ((ImageCache)ImageCache.caches.elementAt(i)).findInSheets(s);
            if (inSheets != null) {
                return inSheets;
            }
        }
        return null;
    }

    public Image findInSheets(final String s) {
        final Enumeration<SpriteSheet> elements = this.sheets.elements();
        while (elements.hasMoreElements()) {
            final SpriteSheet spriteSheet = elements.nextElement();
            for (int i = 0; i < spriteSheet.frameNames.size(); ++i) {
                final String s2 = (String) spriteSheet.frameNames.elementAt(i);
                // The frame name is stored without the leading '/', so the request path is
                // compared against "/" plus the name. Unloaded slots never match.
                if (spriteSheet.frames[i] != null && s.equals("/" + s2)) {
                    System.out.println("found image " + s + " in cache. matched:" + s2);
                    return spriteSheet.frames[i];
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
