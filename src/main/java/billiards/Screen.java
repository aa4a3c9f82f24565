package billiards;

/**
 * A page that a Scene shows on its screen stack. containsPoint(keys, digit) is the key handler:
 * keys is the BaseCanvas.keyState bit mask, digit the digit key or -1.
 */
public abstract class Screen extends Sprite2 {
    /** Receives the actions of the screen's items. */
    public Listener owner;

    /** Positions the children inside bounds. */
    public abstract void arrange();

    /** Called when the screen becomes the current one. */
    public abstract void refresh();

    /** Called when the screen stops being the current one. */
    public abstract void onExit();

    public abstract boolean containsPoint(int keys, int digit);

    /** Laying out a screen means arranging its children. */
    public void layout() {
        arrange();
    }

    /** Frees what the screen holds while the menu is unloaded; a plain screen holds nothing. */
    public void release() {
    }
}
