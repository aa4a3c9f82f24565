/*
 * Shows one sprite-sheet frame: layout copies the frame's size into bounds, and render draws the
 * frame at their top left, cut to them.
 */
package billiards;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of a sprite sheet, sized to the frame.
 */
public class IconItem extends Sprite2 {
    public SpriteSheet sheet;
    public int frame;
    private int[] clip = new int[4];

    public IconItem(SpriteSheet sheet, int frame) {
        this.sheet = sheet;
        this.frame = frame;
        layout();
    }

    /**
     * Rerun after changing sheet or frame; bounds keep the old size otherwise.
     */
    public void layout() {
        bounds.width = sheet.getFrameWidth(frame);
        bounds.height = sheet.getFrameHeight(frame);
    }

    public void render(Graphics g) {
        clip[0] = bounds.x;
        clip[1] = bounds.y;
        clip[2] = bounds.width;
        clip[3] = bounds.height;
        sheet.drawFrameClipped(g, frame, bounds.x, bounds.y, clip);
    }
}
