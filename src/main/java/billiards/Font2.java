package billiards;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font: one sheet frame per glyph. The glyph characters are the character codes of the
 * sheet's manifest lines (ImageCache.glyphChars of the cache just built), in frame order.
 */
public class Font2 {
    private SpriteSheet sheet;
    private String glyphs;
    private int[] clip = new int[4];

    /** Extra pixels between two glyphs (may be negative). */
    public int spacing = 0;
    /** Offset of every glyph from the drawing position. */
    public int offsetX = 0;
    public int offsetY = 0;

    public Font2(ImageCache cache, String sheetName) {
        sheet = cache.getSheet(sheetName);
        // The glyph string is read when the font is built, so build it while glyphChars belongs to
        // this sheet's cache.
        glyphs = ImageCache.glyphChars;
    }

    public Font2(Font2 font) {
        sheet = font.sheet;
        glyphs = font.glyphs;
        spacing = font.spacing;
        offsetX = font.offsetX;
        offsetY = font.offsetY;
    }

    /** Frame of the character, or -1 if the font has no glyph for it (lower case falls back to upper). */
    private int glyph(char c) {
        int i = glyphs.indexOf(c);
        return i >= 0 ? i : glyphs.indexOf(Character.toUpperCase(c));
    }

    /** Advance of a character without glyph, e.g. a space. */
    private int gapWidth() {
        // Half the font height.
        return getHeight() >> 1;
    }

    public short getHeight() {
        // The line height is the height of frame 0.
        return sheet.getFrameHeight(0);
    }

    public short stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int frame = glyph(s.charAt(i));
            w += (frame < 0 ? gapWidth() : sheet.getFrameWidth(frame)) + spacing;
        }
        // Spacing goes only between glyphs, e.g. widths 5 and 6 with spacing 1 give 12.
        return (short) (s.length() > 0 ? w - spacing : 0);
    }

    /** Draws s with its top left corner at x, y; only the part inside clip shows. */
    public void drawString(Graphics g, String s, int x, int y, Rect2 clip) {
        // Copied into a reused array in the x, y, width, height form drawFrameClipped takes.
        this.clip[0] = clip.x;
        this.clip[1] = clip.y;
        this.clip[2] = clip.width;
        this.clip[3] = clip.height;
        for (int i = 0; i < s.length(); i++) {
            int frame = glyph(s.charAt(i));
            if (frame < 0) {
                x += gapWidth() + spacing;
            } else {
                // The offset moves only the drawing, not the advance.
                sheet.drawFrameClipped(g, frame, x + offsetX, y + offsetY, this.clip);
                x += sheet.getFrameWidth(frame) + spacing;
            }
        }
    }
}
