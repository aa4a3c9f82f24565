package billiards;

import javax.microedition.lcdui.Graphics;

/**
 * Colours (0xRRGGBB) and small shapes of the pool screens.
 */
class ColorSetter {

    static void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    /**
     * The colour the fraction t (16.16, 0 to 1.0) of the way from one colour to the other,
     * channel by channel.
     */
    static int blend(int t, int from, int to) {
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 255;
            int b = to >> shift & 255;
            // Each channel stays within 0 to 255. For example, halfway from 0x000000 to 0xff0000
            // gives 0x7f0000.
            color |= a + (int) ((long) (b - a) * t >> 16) << shift;
        }
        return color;
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * A 3x3 pixel spot centred on x, y.
     */
    static void drawMarker(Graphics g, int x, int y) {
        // The spot starts one pixel up and left, so it is centred on (x, y).
        g.fillRect(x - 1, y - 1, 3, 3);
    }
}
