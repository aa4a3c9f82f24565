package billiards;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame rectangles are packed four shorts per frame (x, y, width, height): frame n starts at
 * coords[4n], so frame 2 uses coords[8..11].
 */
public class SpriteSheet {
    public static boolean alwaysDraw;
    public static boolean debugFlag;
    public int frameWidth;
    public int frameIndex;
    public short[] coords;
    public Vector frameNames;
    public Image[] frames;
    public byte[] frameMap;
    private static int[] sharedClipRect;
    public static boolean clipDirty;

    public SpriteSheet() {
        this.frameNames = new Vector();
    }

    public short getX(final int n) {
        return this.coords[n << 2];
    }

    public short getY(final int n) {
        return this.coords[1 + (n << 2)];
    }

    public short getWidth2(final int n) {
        return this.coords[2 + (n << 2)];
    }

    public short getHeight2(final int n) {
        return this.coords[3 + (n << 2)];
    }

    /**
     * Values are cast to short, so coordinates beyond the range -32768 to 32767 wrap.
     */
    public void setRect(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.coords[n << 2] = (short)n2;
        this.coords[1 + (n << 2)] = (short)n3;
        this.coords[2 + (n << 2)] = (short)n4;
        this.coords[3 + (n << 2)] = (short)n5;
    }

    public int addFrameName(final String s) {
        int frameName2 = this.findFrameName(s);
        if (frameName2 == -1) {
            frameName2 = this.frameNames.size();
            this.frameNames.addElement(s);
        }
        return frameName2;
    }

    public int findFrameName(final String s) {
        for (int i = 0; i < this.frameNames.size(); ++i) {
            if (this.frameNames.elementAt(i).equals(s)) {
                return i;
            }
        }
        return -1;
    }

    public Image getFrameImage(final int n) {
        if (this.frameMap == null) {
            return this.frames[0];
        }
        return this.frames[this.frameMap[n]];
    }

    /**
     * Builds an off-screen sheet of n3 frames that all draw into a single mutable image of size n
     * by n2. Returns null if creation fails.
     */
    public static SpriteSheet createSheet(final int n, final int n2, final int n3) {
        try {
            final SpriteSheet spriteSheet = new SpriteSheet();
            spriteSheet.frames = new Image[n3];
            spriteSheet.coords = new short[4 * n3];
            spriteSheet.frameWidth = n3;
            spriteSheet.frames[0] = Image.createImage(n, n2);
            return spriteSheet;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void copyFrame(final SpriteSheet spriteSheet, final int n, final int n2) {
        try {
            // Frames are laid side by side on row 0, each as wide as the source frame: frame 3 of
            // width 20 lands at x=60.
            this.setRect(n2, n2 * spriteSheet.getWidth2(n), 0, spriteSheet.getWidth2(n), spriteSheet.getHeight2(n));
            if (spriteSheet.getFrameImage(n) != null) {
                // The slot lies in the off-screen sheet, so the on-screen culling in drawFrame must
                // not skip it.
                final boolean wasAlwaysDraw = SpriteSheet.alwaysDraw;
                SpriteSheet.alwaysDraw = true;
                spriteSheet.drawFrame(this.getFrameImage(n2).getGraphics(), n, this.getX(n2), this.getY(n2));
                SpriteSheet.alwaysDraw = wasAlwaysDraw;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clearFrames() {
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = null;
        }
    }

    public void loadFrames() {
        for (int i = 0; i < this.frames.length; ++i) {
            final String s = (String) this.frameNames.elementAt(i);
            if (this.frames[i] == null) {
                this.frames[i] = ImageCache.loadImage("/" + s);
            }
        }
    }

    public void drawFrame(final Graphics graphics, final int n, final int n2, final int n3) {
        try {
            if (this.getFrameImage(n) == null) {
                return;
            }
            // Skips frames that lie fully outside the visible area measured from the clip origin,
            // unless alwaysDraw is set.
            if (!SpriteSheet.alwaysDraw && (n2 + this.getWidth2(n) <= BaseCanvas.clipRect.x || n2 - BaseCanvas.clipRect.x >= BaseCanvas.screenWidth || n3 + this.getHeight2(n) <= BaseCanvas.clipRect.y || n3 - BaseCanvas.clipRect.y >= BaseCanvas.screenHeight)) {
                return;
            }
            if (SpriteSheet.clipDirty) {
                // Resets the clip to twice the screen size once after someone marks it dirty.
                graphics.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            // The width is cut so the region never extends past the image's right edge. With x=90,
            // w=20 and an image width of 100, 10 columns are drawn.
            final int n4 = ((this.getX(n) + this.getWidth2(n) < this.getFrameImage(n).getWidth()) ? (this.getX(n) + this.getWidth2(n)) : this.getFrameImage(n).getWidth()) - this.getX(n);
            final int n5 = ((this.getY(n) + this.getHeight2(n) < this.getFrameImage(n).getHeight()) ? (this.getY(n) + this.getHeight2(n)) : this.getFrameImage(n).getHeight()) - this.getY(n);
            // 20 is TOP|LEFT anchoring.
            graphics.drawRegion(this.getFrameImage(n), this.getX(n), this.getY(n), n4, n5, 0, n2, n3, 20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void drawFrameFlipped(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        try {
            if (this.getFrameImage(n) == null) {
                return;
            }
            if (!SpriteSheet.alwaysDraw && (n2 + this.getWidth2(n) <= BaseCanvas.clipRect.x || n2 - BaseCanvas.clipRect.x >= BaseCanvas.screenWidth || n3 + this.getHeight2(n) <= BaseCanvas.clipRect.y || n3 - BaseCanvas.clipRect.y >= BaseCanvas.screenHeight)) {
                return;
            }
            if (SpriteSheet.clipDirty) {
                graphics.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            final int n5 = ((this.getX(n) + this.getWidth2(n) < this.getFrameImage(n).getWidth()) ? (this.getX(n) + this.getWidth2(n)) : this.getFrameImage(n).getWidth()) - this.getX(n);
            final int n6 = ((this.getY(n) + this.getHeight2(n) < this.getFrameImage(n).getHeight()) ? (this.getY(n) + this.getHeight2(n)) : this.getFrameImage(n).getHeight()) - this.getY(n);
            graphics.drawRegion(this.getFrameImage(n), this.getX(n), this.getY(n), n5, n6, n4, n2, n3, 20);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void drawFrameClipped(final Graphics graphics, final int n, final int n2, final int n3, final int[] array) {
        try {
            if (this.getFrameImage(n) == null) {
                return;
            }
            // Intersects the frame's destination rectangle with array (x, y, w, h) and shifts the
            // source by the amount trimmed on the left or top. The static buffer makes this method
            // non-reentrant.
            SpriteSheet.sharedClipRect[0] = ((n2 > array[0]) ? n2 : array[0]);
            SpriteSheet.sharedClipRect[1] = ((n3 > array[1]) ? n3 : array[1]);
            final int n4 = ((this.getX(n) + this.getWidth2(n) < this.getFrameImage(n).getWidth()) ? (this.getX(n) + this.getWidth2(n)) : this.getFrameImage(n).getWidth()) - this.getX(n);
            final int n5 = ((this.getY(n) + this.getHeight2(n) < this.getFrameImage(n).getHeight()) ? (this.getY(n) + this.getHeight2(n)) : this.getFrameImage(n).getHeight()) - this.getY(n);
            SpriteSheet.sharedClipRect[2] = ((n2 + n4 < array[0] + array[2]) ? (n2 + n4) : (array[0] + array[2])) - SpriteSheet.sharedClipRect[0];
            SpriteSheet.sharedClipRect[3] = ((n3 + n5 < array[1] + array[3]) ? (n3 + n5) : (array[1] + array[3])) - SpriteSheet.sharedClipRect[1];
            if (SpriteSheet.sharedClipRect[2] <= 0 || SpriteSheet.sharedClipRect[3] <= 0) {
                return;
            }
            if (SpriteSheet.clipDirty) {
                graphics.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
                SpriteSheet.clipDirty = false;
            }
            graphics.drawRegion(this.getFrameImage(n), this.getX(n) + (SpriteSheet.sharedClipRect[0] - n2), this.getY(n) + (SpriteSheet.sharedClipRect[1] - n3), SpriteSheet.sharedClipRect[2], SpriteSheet.sharedClipRect[3], 0, SpriteSheet.sharedClipRect[0], SpriteSheet.sharedClipRect[1], 20);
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
