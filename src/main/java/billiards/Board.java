package billiards;

import javax.microedition.lcdui.Graphics;

/**
 * A page of scrollable text. text is laid out to the board's size at an offset relative to the
 * board; the scroller marks how far the text is scrolled.
 */
public class Board extends Screen {
    public Dialog text = new Dialog();
    public Scroller scroller = new Scroller();

    /** Scroll position mark drawn at the right edge while the text is taller than the board. */
    public static class Scroller {
        int offset = 0;

        public void setOffset(int offset) {
            this.offset = offset;
        }
    }

    public Board() {
        bounds.width = (short) BaseCanvas.screenWidth;
    }

    public void arrange() {
        text.bounds.width = bounds.width;
        text.bounds.height = bounds.height;
        text.arrange();
    }

    public void render(Graphics g) {
        // The text's bounds are kept relative to the board. They are shifted for drawing and
        // shifted back afterwards, so the offset does not build up frame by frame.
        text.bounds.x += bounds.x;
        text.bounds.y += bounds.y;
        text.render(g);
        text.bounds.x -= bounds.x;
        text.bounds.y -= bounds.y;

        int content = text.contentBounds.height;
        if (content > bounds.height) {
            if (SpriteSheet.clipDirty) {
                // The clip is widened only when another draw left one set, so the bar at the right
                // edge is not cut off.
                g.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            g.setColor(0xffffff);
            // For example, height 100, content 400 and offset 200 draw a bar 25 long starting 50
            // down. content exceeds height here, so it is never 0.
            g.fillRect(bounds.x + bounds.width - 3, bounds.y + scroller.offset * bounds.height / content, 2,
                    bounds.height * bounds.height / content);
        }
    }
}
