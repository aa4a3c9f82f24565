package billiards;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Splits its bounds into a row (orientation 1) or a column (orientation 2) of children, each
 * given its own width or height; the children fill the other direction.
 */
public class ItemGroup extends Screen {
    private int orientation;
    private Vector children = new Vector();
    private Vector sizes = new Vector();

    public ItemGroup(int orientation) {
        this.orientation = orientation;
        bounds.width = (short) BaseCanvas.screenWidth;
    }

    public void add(Sprite2 child, int size) {
        children.addElement(child);
        sizes.addElement(new Integer(size));
    }

    public void setColumnWidth(int column, int width) {
        // The column must already exist; the new size takes effect at the next arrange.
        sizes.setElementAt(new Integer(width), column);
    }

    /** The children are lined up one after another; a line shorter than bounds is centred. */
    public void arrange() {
        int total = 0;
        for (int i = 0; i < sizes.size(); i++) {
            total += ((Integer) sizes.elementAt(i)).intValue();
        }
        // e.g. width 240 with sizes 60 + 60 leaves 120, so the first child starts 60 in.
        int free = (orientation == 1 ? bounds.width : bounds.height) - total;
        // When the sizes exceed bounds, the line starts at the edge and runs past the end.
        int pos = (orientation == 1 ? bounds.x : bounds.y) + (free > 0 ? free / 2 : 0);
        for (int i = 0; i < children.size(); i++) {
            Sprite2 child = (Sprite2) children.elementAt(i);
            int size = ((Integer) sizes.elementAt(i)).intValue();
            if (orientation == 1) {
                child.bounds.x = (short) pos;
                child.bounds.y = bounds.y;
                child.bounds.width = (short) size;
                child.bounds.height = bounds.height;
            } else {
                child.bounds.x = bounds.x;
                child.bounds.y = (short) pos;
                child.bounds.width = bounds.width;
                child.bounds.height = (short) size;
            }
            // layout runs after the bounds are set, so the child fits its new cell.
            child.layout();
            pos += size;
        }
    }

    public void render(Graphics g) {
        for (int i = 0; i < children.size(); i++) {
            ((Sprite2) children.elementAt(i)).render(g);
        }
    }
}
