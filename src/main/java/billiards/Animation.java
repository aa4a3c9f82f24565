package billiards;

import com.dorbeno.j2me.lib.sys.Application;

/**
 * Moves a sprite by (dx, dy) over duration ms, starting after delay ms, at an even speed (type 0,
 * the only motion used). Scene.runEvents steps it once a frame; it removes itself when done.
 */
public class Animation {
    private Sprite2 target;
    private int delay, duration, dx, dy;
    private int elapsed = 0, startX, startY;

    /**
     * The start is read here, so the slide runs from where the sprite is when the animation is
     * made, not from where it is once the delay ends.
     */
    public Animation(int delay, int duration, Sprite2 target, int type, int dx, int dy) {
        this.delay = delay;
        this.duration = duration;
        this.target = target;
        startX = target.bounds.x;
        startY = target.bounds.y;
        this.dx = dx;
        this.dy = dy;
    }

    public void step() {
        elapsed += Application.frameTime;
        int t = elapsed - delay;
        if (t <= 0) {
            return;
        }
        // Clamping puts the last step exactly on start + (dx, dy) and lets the t == duration test
        // below fire. For example, dx 60 over 300 ms puts the sprite 30 along at t = 150.
        if (t > duration) {
            t = duration;
        }
        // Moves to the position for time t from where it started, so rounding errors do not add up
        // and a slide scheduled twice on the same laid-out sprite (Scene.popScreen reaching
        // onStackEmpty, then handleAction's own setState(0)) ends where it should.
        int x = duration > 0 ? dx * t / duration : dx;
        int y = duration > 0 ? dy * t / duration : dy;
        target.bounds.x = (short) (startX + x);
        target.bounds.y = (short) (startY + y);
        if (t == duration) {
            Scene.removeEvent(this);
        }
    }
}
