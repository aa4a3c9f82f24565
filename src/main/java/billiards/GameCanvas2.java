package billiards;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas of the MIDlet. Input events are queued for
 * BaseCanvas.dispatchEvents on the game thread; painting goes to the current screen.
 */
public class GameCanvas2 extends Canvas {

    public GameCanvas2() {
        // Full screen, so the soft keys arrive as key codes -6 and -7.
        setFullScreenMode(true);
    }

    /** Queues an event with the type codes of dispatchEvents; a full queue drops it. */
    private static void queueEvent(int type, int code) {
        // Events are written here and read by the game thread; the count rises only after both
        // arrays are filled.
        int i = BaseCanvas.getEventCount();
        if (i < BaseCanvas.getEventCodes().length) {
            BaseCanvas.getEventCodes()[i] = code;
            BaseCanvas.getEventTypes()[i] = type;
            // The slot is counted only once it is filled.
            BaseCanvas.nextEventSlot();
        }
    }

    protected void keyPressed(int keyCode) {
        queueEvent(1, keyCode);
    }

    protected void keyReleased(int keyCode) {
        queueEvent(2, keyCode);
    }

    protected void pointerPressed(int x, int y) {
        // x in the high 16 bits, y in the low 16, e.g. (10, 20) gives 0x000A0014.
        queueEvent(3, (x << 16) | (y & 0xffff));
    }

    protected void pointerReleased(int x, int y) {
        queueEvent(4, (x << 16) | (y & 0xffff));
    }

    protected void pointerDragged(int x, int y) {
        queueEvent(5, (x << 16) | (y & 0xffff));
    }

    protected void paint(Graphics g) {
        if (BaseCanvas.screen != null) {
            BaseCanvas.screen.paintFrame(g);
        }
    }

    /** Paints a frame and waits until it is on the screen. */
    public void refresh() {
        repaint();
        // serviceRepaints blocks until the pending paint has run.
        serviceRepaints();
    }
}
