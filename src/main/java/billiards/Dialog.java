package billiards;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Rich text box: text in several fonts and images, word-wrapped to the width of bounds and
 * scrollable. align bit 1 centres each line, bit 2 centres text shorter than the box vertically.
 * lineSpacing, when above 0, is the distance between lines; else each line is as high as its
 * tallest part.
 */
public class Dialog extends Screen {
    public int align = 0;
    public int lineSpacing = 0;
    /** Where the laid-out text lies, relative to bounds. */
    public Rect2 contentBounds = new Rect2(0, 0, 0, 0);
    /** Scroll position in pixels, 0 or below. */
    public int scrollOffset = 0;
    private int scrollPos = 0;

    /** What was appended: a Label per text, an IconItem per image. */
    private Vector parts = new Vector();
    /** The laid-out pieces, positioned relative to the text origin. */
    private Vector pieces = new Vector();
    /**
     * Line-layout state shared by arrange and endLine; it is only meaningful while arrange runs.
     */
    private int lineStart, lineX, rowHeight, lineY, widest;
    private int[] clip = new int[4];

    public Dialog() {
        bounds.width = (short) BaseCanvas.screenWidth;
    }

    public void clear() {
        parts.removeAllElements();
        pieces.removeAllElements();
        contentBounds.x = contentBounds.y = contentBounds.width = contentBounds.height = 0;
        scrollPos = scrollOffset = 0;
    }

    /** Makes text the only content. */
    public void setText(Font2 font, String text) {
        clear();
        append(font, text);
    }

    public void append(Font2 font, String text) {
        parts.addElement(new Label(font, text));
    }

    public void addImage(SpriteSheet sheet, int frame) {
        parts.addElement(new IconItem(sheet, frame));
    }

    /**
     * Call after appending and after bounds are set; wrapping uses bounds.width and vertical
     * centring uses bounds.height.
     */
    public void arrange() {
        pieces.removeAllElements();
        lineStart = lineX = rowHeight = lineY = widest = 0;
        for (int i = 0; i < parts.size(); i++) {
            Object part = parts.elementAt(i);
            if (part instanceof IconItem) {
                // an image stands on its own line
                if (lineX > 0) {
                    endLine();
                }
                addPiece((IconItem) part, 0);
                endLine();
                continue;
            }
            Font2 font = ((Label) part).font;
            String text = ((Label) part).text;
            int start = 0;
            // Empty text adds nothing. Runs of spaces make no extra gap, because the space itself
            // is never laid out.
            while (start <= text.length()) {
                int end = start;
                while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                    end++;
                }
                if (end > start) {
                    Label word = new Label(font, text.substring(start, end));
                    // The gap goes only between words on the same line: one space width plus the
                    // font spacing.
                    int gap = lineX > 0 ? font.stringWidth(" ") + font.spacing : 0;
                    // A word wider than the box is never split; it gets a line of its own and
                    // sticks out.
                    if (lineX > 0 && lineX + gap + word.bounds.width > bounds.width) {
                        endLine();
                        gap = 0;
                    }
                    addPiece(word, gap);
                }
                if (end < text.length() && text.charAt(end) == '\n') {
                    // A newline on an empty line still takes the font height, so endLine keeps it
                    // as a blank line.
                    if (rowHeight == 0) {
                        rowHeight = font.getHeight();
                    }
                    endLine();
                }
                start = end + 1;
            }
        }
        endLine();
        contentBounds.x = (short) ((align & 1) != 0 ? (bounds.width - widest) / 2 : 0);
        // Only text shorter than the box is centred; taller text starts at the top and scrolls.
        contentBounds.y = (short) ((align & 2) != 0 && lineY < bounds.height ? (bounds.height - lineY) / 2 : 0);
        contentBounds.width = (short) widest;
        contentBounds.height = (short) lineY;
    }

    private void addPiece(Sprite2 piece, int gap) {
        piece.bounds.x = (short) (lineX + gap);
        lineX += gap + piece.bounds.width;
        if (piece.bounds.height > rowHeight) {
            rowHeight = piece.bounds.height;
        }
        pieces.addElement(piece);
    }

    /** Places the pieces of the current line on one baseline and starts a new line. */
    private void endLine() {
        // A line with no pieces and no height (e.g. right after an image) is skipped.
        if (lineStart == pieces.size() && rowHeight == 0) {
            return;
        }
        // The centring shift goes into the piece x values, which is why render adds no
        // contentBounds.x.
        int shift = (align & 1) != 0 ? (bounds.width - lineX) / 2 : 0;
        for (int i = lineStart; i < pieces.size(); i++) {
            Sprite2 piece = (Sprite2) pieces.elementAt(i);
            piece.bounds.x += shift;
            // Pieces share a bottom line: a piece shorter than the row sits lower by the
            // difference.
            piece.bounds.y = (short) (lineY + rowHeight - piece.bounds.height);
        }
        if (lineX > widest) {
            widest = lineX;
        }
        // With a fixed lineSpacing, a row taller than it overlaps the next line.
        lineY += lineSpacing > 0 ? lineSpacing : rowHeight;
        lineStart = pieces.size();
        lineX = rowHeight = 0;
    }

    /**
     * Scrolls by delta (16.16 pixels, below 0 moves the text up). Returns false once the end of
     * the text has reached the bottom of the box.
     */
    public boolean scroll(int delta) {
        scrollPos += delta;
        if (scrollPos > 0) {
            scrollPos = 0;
        }
        // Lowest allowed position in 16.16, e.g. content 300 and box 200 give -(100 << 16).
        int end = contentBounds.height > bounds.height ? -((contentBounds.height - bounds.height) << 16) : 0;
        boolean more = scrollPos > end;
        if (!more) {
            scrollPos = end;
        }
        // Negating before the shift rounds toward zero, e.g. -98304 (-1.5) gives -1, not -2.
        scrollOffset = scrollPos < 0 ? -(-scrollPos >> 16) : scrollPos >> 16;
        return more;
    }

    public void render(Graphics g) {
        int x = bounds.x;
        int y = bounds.y + contentBounds.y + scrollOffset;
        clip[0] = bounds.x;
        clip[1] = bounds.y;
        clip[2] = bounds.width;
        clip[3] = bounds.height;
        for (int i = 0; i < pieces.size(); i++) {
            Sprite2 piece = (Sprite2) pieces.elementAt(i);
            if (piece instanceof Label) {
                Label label = (Label) piece;
                label.font.drawString(g, label.text, x + piece.bounds.x, y + piece.bounds.y, bounds);
            } else {
                IconItem icon = (IconItem) piece;
                icon.sheet.drawFrameClipped(g, icon.frame, x + piece.bounds.x, y + piece.bounds.y, clip);
            }
        }
    }
}
