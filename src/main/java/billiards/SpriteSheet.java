/*
 * Stores frame rectangles for one or more source images and draws them with Graphics.drawRegion.
 * coords packs four shorts per frame (x, y, width, height), and getFrameImage maps a frame to its
 * image through imageOfFrame, or to image 0 when that array is absent. Draws are culled against
 * BaseCanvas.clipRect and the screen size unless alwaysDraw is set, and the shared clipDirty flag
 * makes the next draw of any sheet reset the clip once. createSheet and copyFrame build an
 * off-screen strip by drawing frames of other sheets into one mutable image.
 */
package billiards;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    /**
     * Shared by all sheets; when true, drawFrame and drawFrameFlipped skip culling.
     */
    public static boolean alwaysDraw;
    public static boolean debugFlag;
    public int frameCount;
    /**
     * The next slot ImageCache fills while parsing, and once parsing ends, the number of frames
     * filled.
     */
    public int frameIndex;
    /**
     * Frame f uses indices 4f to 4f+3; values are cast to short when stored.
     */
    public short[] coords;
    public Vector imageNames;
    public Image[] images;
    /**
     * One image index per frame, present only when the frames come from more than one image.
     */
    public byte[] imageOfFrame;
    private static int[] sharedClipRect;
    /**
     * When set, the next draw widens the clip to twice the screen size and clears the flag.
     */
    public static boolean clipDirty;

    public SpriteSheet() {
        this.imageNames = new Vector();
    }

    public short getX(final int frame) {
        // frame << 2 equals frame * 4, so frame 3 starts at coords[12].
        return this.coords[frame << 2];
    }

    public short getY(final int frame) {
        return this.coords[1 + (frame << 2)];
    }

    public short getFrameWidth(final int frame) {
        return this.coords[2 + (frame << 2)];
    }

    public short getFrameHeight(final int frame) {
        return this.coords[3 + (frame << 2)];
    }

    public void setRect(final int frame, final int x, final int y, final int width, final int height) {
        this.coords[frame << 2] = (short)x;
        this.coords[1 + (frame << 2)] = (short)y;
        this.coords[2 + (frame << 2)] = (short)width;
        this.coords[3 + (frame << 2)] = (short)height;
    }

    /**
     * Returns the existing index for a repeated name: adding "a", "b", "a" returns 0, 1, 0.
     */
    public int addImageName(final String name) {
        int index = this.findImageName(name);
        if (index == -1) {
            index = this.imageNames.size();
            this.imageNames.addElement(name);
        }
        return index;
    }

    public int findImageName(final String name) {
        for (int i = 0; i < this.imageNames.size(); ++i) {
            if (this.imageNames.elementAt(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public Image getFrameImage(final int frame) {
        if (this.imageOfFrame == null) {
            return this.images[0];
        }
        return this.images[this.imageOfFrame[frame]];
    }

    /**
     * Builds an off-screen sheet of count frames that all draw into a single mutable image of size
     * width by height. Returns null if creation fails.
     */
    public static SpriteSheet createSheet(final int width, final int height, final int count) {
        // Only images[0] is created and imageOfFrame stays null, so every frame maps to that
        // single image.
        try {
            final SpriteSheet spriteSheet = new SpriteSheet();
            spriteSheet.images = new Image[count];
            spriteSheet.coords = new short[4 * count];
            spriteSheet.frameCount = count;
            spriteSheet.images[0] = Image.createImage(width, height);
            return spriteSheet;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void copyFrame(final SpriteSheet source, final int frame, final int slot) {
        try {
            // Slots sit side by side at x = slot times the source frame width and y 0, which lines
            // them up only when the copied frames share one width: slot 2 of a 16-wide frame
            // starts at x 32.
            this.setRect(slot, slot * source.getFrameWidth(frame), 0, source.getFrameWidth(frame), source.getFrameHeight(frame));
            if (source.getFrameImage(frame) != null) {
                // The slot lies in the off-screen sheet, so the on-screen culling in drawFrame must
                // not skip it.
                final boolean wasAlwaysDraw = SpriteSheet.alwaysDraw;
                SpriteSheet.alwaysDraw = true;
                source.drawFrame(this.getFrameImage(slot).getGraphics(), frame, this.getX(slot), this.getY(slot));
                SpriteSheet.alwaysDraw = wasAlwaysDraw;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the images are dropped; rectangles and names stay, so loadFrames can restore them.
     */
    public void clearFrames() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
    }

    /**
     * Loads each empty image from "/" plus its name through ImageCache, which first reuses any
     * image a registered cache already holds.
     */
    public void loadFrames() {
        for (int i = 0; i < this.images.length; ++i) {
            final String name = (String) this.imageNames.elementAt(i);
            if (this.images[i] == null) {
                this.images[i] = ImageCache.loadImage("/" + name);
            }
        }
    }

    public void drawFrame(final Graphics graphics, final int frame, final int x, final int y) {
        try {
            if (this.getFrameImage(frame) == null) {
                return;
            }
            // The draw is skipped when the frame ends at or before the clip origin on either axis,
            // or starts a full screen width or height beyond it.
            if (!SpriteSheet.alwaysDraw && (x + this.getFrameWidth(frame) <= BaseCanvas.clipRect.x || x - BaseCanvas.clipRect.x >= BaseCanvas.screenWidth || y + this.getFrameHeight(frame) <= BaseCanvas.clipRect.y || y - BaseCanvas.clipRect.y >= BaseCanvas.screenHeight)) {
                return;
            }
            if (SpriteSheet.clipDirty) {
                graphics.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            // The source region is trimmed to the image bounds: a frame at x 100 with width 40 on
            // a 120-wide image draws 20 pixels.
            final int width = ((this.getX(frame) + this.getFrameWidth(frame) < this.getFrameImage(frame).getWidth()) ? (this.getX(frame) + this.getFrameWidth(frame)) : this.getFrameImage(frame).getWidth()) - this.getX(frame);
            final int height = ((this.getY(frame) + this.getFrameHeight(frame) < this.getFrameImage(frame).getHeight()) ? (this.getY(frame) + this.getFrameHeight(frame)) : this.getFrameImage(frame).getHeight()) - this.getY(frame);
            graphics.drawRegion(this.getFrameImage(frame), this.getX(frame), this.getY(frame), width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex) {
            // Exceptions are printed and swallowed, so a failed draw only skips this frame.
            ex.printStackTrace();
        }
    }

    /**
     * Works like drawFrame but passes transform to drawRegion; culling still uses the
     * untransformed width and height.
     */
    public void drawFrameFlipped(final Graphics graphics, final int frame, final int x, final int y, final int transform) {
        try {
            if (this.getFrameImage(frame) == null) {
                return;
            }
            if (!SpriteSheet.alwaysDraw && (x + this.getFrameWidth(frame) <= BaseCanvas.clipRect.x || x - BaseCanvas.clipRect.x >= BaseCanvas.screenWidth || y + this.getFrameHeight(frame) <= BaseCanvas.clipRect.y || y - BaseCanvas.clipRect.y >= BaseCanvas.screenHeight)) {
                return;
            }
            if (SpriteSheet.clipDirty) {
                graphics.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            final int width = ((this.getX(frame) + this.getFrameWidth(frame) < this.getFrameImage(frame).getWidth()) ? (this.getX(frame) + this.getFrameWidth(frame)) : this.getFrameImage(frame).getWidth()) - this.getX(frame);
            final int height = ((this.getY(frame) + this.getFrameHeight(frame) < this.getFrameImage(frame).getHeight()) ? (this.getY(frame) + this.getFrameHeight(frame)) : this.getFrameImage(frame).getHeight()) - this.getY(frame);
            graphics.drawRegion(this.getFrameImage(frame), this.getX(frame), this.getY(frame), width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void drawFrameClipped(final Graphics graphics, final int frame, final int x, final int y, final int[] clip) {
        try {
            if (this.getFrameImage(frame) == null) {
                return;
            }
            // Intersects the frame's destination rectangle with clip (x, y, w, h) and shifts the
            // source by the amount trimmed on the left or top. The static buffer makes this method
            // non-reentrant.
            SpriteSheet.sharedClipRect[0] = ((x > clip[0]) ? x : clip[0]);
            SpriteSheet.sharedClipRect[1] = ((y > clip[1]) ? y : clip[1]);
            final int width = ((this.getX(frame) + this.getFrameWidth(frame) < this.getFrameImage(frame).getWidth()) ? (this.getX(frame) + this.getFrameWidth(frame)) : this.getFrameImage(frame).getWidth()) - this.getX(frame);
            final int height = ((this.getY(frame) + this.getFrameHeight(frame) < this.getFrameImage(frame).getHeight()) ? (this.getY(frame) + this.getFrameHeight(frame)) : this.getFrameImage(frame).getHeight()) - this.getY(frame);
            // Example: x 10 with width 20 and a clip at x 15 with width 100 gives a destination x
            // of 15 and a width of min(30, 115) - 15 = 15, and the source starts 5 pixels further
            // right.
            SpriteSheet.sharedClipRect[2] = ((x + width < clip[0] + clip[2]) ? (x + width) : (clip[0] + clip[2])) - SpriteSheet.sharedClipRect[0];
            SpriteSheet.sharedClipRect[3] = ((y + height < clip[1] + clip[3]) ? (y + height) : (clip[1] + clip[3])) - SpriteSheet.sharedClipRect[1];
            // An empty intersection draws nothing; exceptions here are discarded without printing,
            // unlike in the other draw methods.
            if (SpriteSheet.sharedClipRect[2] <= 0 || SpriteSheet.sharedClipRect[3] <= 0) {
                return;
            }
            if (SpriteSheet.clipDirty) {
                graphics.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            graphics.drawRegion(this.getFrameImage(frame), this.getX(frame) + (SpriteSheet.sharedClipRect[0] - x), this.getY(frame) + (SpriteSheet.sharedClipRect[1] - y), SpriteSheet.sharedClipRect[2], SpriteSheet.sharedClipRect[3], 0, SpriteSheet.sharedClipRect[0], SpriteSheet.sharedClipRect[1], Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex) {}
    }

    static {
        SpriteSheet.alwaysDraw = false;
        SpriteSheet.debugFlag = false;
        SpriteSheet.sharedClipRect = new int[4];
        SpriteSheet.clipDirty = false;
    }
}
