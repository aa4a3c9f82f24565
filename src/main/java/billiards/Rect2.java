/*
 * Screen rectangle whose constructor narrows each int argument to short, wrapping values outside
 * that range.
 */
package billiards;

/**
 * A rectangle in screen pixels.
 */
public class Rect2 {
    public short x, y, width, height;

    public Rect2(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }
}
