package billiards;

import javax.microedition.lcdui.Graphics;

/**
 * Draws one frame of a sprite sheet at x, y (top left), cut to clip (x, y, width, height) when
 * one is given.
 */
class DrawUtil {

    /**
     * With a null clip the whole frame is drawn.
     */
    static void drawSheet(Graphics g, SpriteSheet sheet, int frame, int x, int y, int[] clip) {
        if (clip == null) {
            sheet.drawFrame(g, frame, x, y);
        } else {
            sheet.drawFrameClipped(g, frame, x, y, clip);
        }
    }
}
