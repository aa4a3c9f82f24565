package billiards;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every drawable item: a rectangle that layout() sizes and render() draws in.
 */
public abstract class Sprite2 {
    /**
     * Each item gets its own Rect2, starting empty at the origin.
     */
    public Rect2 bounds = new Rect2(0, 0, 0, 0);

    /** Sizes the item to its content; a plain item keeps its size. */
    public void layout() {
    }

    public abstract void render(Graphics g);
}
