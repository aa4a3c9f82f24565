package billiards;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of ClipView items. Up and down move the selection over the selectable items
 * (header rows and hidden items are skipped), fire or the left soft key runs the selected item.
 */
public class Menu extends Screen {
    public Vector items = new Vector();
    /**
     * -1 means nothing is selected.
     */
    public int selectedIndex = -1;
    public int mode = 0;

    public Menu() {
        bounds.width = (short) BaseCanvas.screenWidth;
    }

    public void add(ClipView item) {
        item.screen = this;
        items.addElement(item);
    }

    public ClipView getSelected() {
        return selectedIndex < 0 ? null : (ClipView) items.elementAt(selectedIndex);
    }

    public void selectNext() {
        move(1);
    }

    /** Moves the selection by step to the next selectable item, wrapping around the list. */
    private void move(int step) {
        int n = items.size();
        // From -1, stepping down tries index 0 first, while stepping up starts at n so the first
        // try is n - 1.
        int i = selectedIndex < 0 && step < 0 ? n : selectedIndex;
        // At most n tries; with no selectable visible item the selection stays as it was, and an
        // empty list never reaches the modulo.
        for (int k = 0; k < n; k++) {
            // Adding n keeps the remainder non-negative when stepping back from 0.
            i = (i + step + n) % n;
            ClipView item = (ClipView) items.elementAt(i);
            if (item.selectable && !item.hidden) {
                selectedIndex = i;
                return;
            }
        }
    }

    /**
     * Stacks the visible items in rows of twice the item height, the stack centred in bounds.
     */
    public void arrange() {
        int height = 0;
        for (int i = 0; i < items.size(); i++) {
            ClipView item = (ClipView) items.elementAt(i);
            if (!item.hidden) {
                item.layout();
                // Each visible item takes a row twice its height, leaving half a height of space
                // above and below it.
                height += item.bounds.height * 2;
            }
        }
        // A stack taller than bounds starts at the top and runs past the bottom.
        int y = bounds.y + (height < bounds.height ? (bounds.height - height) / 2 : 0);
        for (int i = 0; i < items.size(); i++) {
            ClipView item = (ClipView) items.elementAt(i);
            if (!item.hidden) {
                item.bounds.x = (short) (bounds.x + (bounds.width - item.bounds.width) / 2);
                item.bounds.y = (short) (y + item.bounds.height / 2);
                y += item.bounds.height * 2;
            }
        }
    }

    /** Lays the items out; a menu with nothing selected yet selects its first selectable item. */
    public void refresh() {
        arrange();
        if (selectedIndex < 0) {
            selectNext();
        }
    }

    public void onExit() {
    }

    public boolean handleKey(int keys, int digit) {
        if ((keys & BaseCanvas.KEY_UP) != 0) {
            move(-1);
        } else if ((keys & BaseCanvas.KEY_DOWN) != 0) {
            move(1);
        } else if ((keys & (BaseCanvas.KEY_FIRE | BaseCanvas.KEY_LEFT_SOFT_ALT)) != 0 && getSelected() != null) {
            getSelected().onFinish();
        } else {
            // Unhandled keys return false so they pass on to other handlers.
            return false;
        }
        return true;
    }

    public void render(Graphics g) {
        for (int i = 0; i < items.size(); i++) {
            ClipView item = (ClipView) items.elementAt(i);
            if (!item.hidden) {
                item.render(g);
            }
        }
    }
}
