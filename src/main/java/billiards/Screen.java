package billiards;

/**
 * A page that a Scene shows on its screen stack. handleKey(keys, digit) is the key handler:
 * keys is the BaseCanvas.keyState bit mask, digit the digit key or -1.
 */
public abstract class Screen extends Sprite2 {
    /** Receives the actions of the screen's items. */
    public Listener owner;

    /** Positions the children inside bounds. */
    public abstract void arrange();

    /** Called when the screen becomes the current one; a plain screen arranges its children again. */
    public void refresh() {
        // Runs each time the screen becomes current, so children are placed for the sizes of that
        // moment.
        arrange();
    }

    /** Called when the screen stops being the current one. */
    public void onExit() {
    }

    /** A plain screen takes no keys. */
    public boolean handleKey(int keys, int digit) {
        // Returning false passes the key on to the scene's other handlers.
        return false;
    }

    /** Laying out a screen means arranging its children. */
    public void layout() {
        arrange();
    }

    /** Frees what the screen holds while the menu is unloaded; a plain screen holds nothing. */
    public void release() {
    }
}
