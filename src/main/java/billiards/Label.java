/*
 * Text in one font with bounds sized by that font; the constructor and setText rerun layout, and
 * render draws from the top left of bounds, clipped to them.
 */
package billiards;

import javax.microedition.lcdui.Graphics;

/**
 * One line of text in one font, sized to the text.
 */
public class Label extends Sprite2 {
    public Font2 font;
    public String text;

    public Label(Font2 font, String text) {
        this.font = font;
        this.text = text;
        layout();
    }

    public void setText(String text) {
        this.text = text;
        layout();
    }

    public void layout() {
        bounds.width = font.stringWidth(text);
        bounds.height = font.getHeight();
    }

    public void render(Graphics g) {
        font.drawString(g, text, bounds.x, bounds.y, bounds);
    }
}
