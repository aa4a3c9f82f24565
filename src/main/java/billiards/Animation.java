package billiards;

import com.dorbeno.j2me.lib.sys.Application;

/**
 * Moves a sprite by (dx, dy) over duration ms, starting after delay ms, at an even speed (type 0,
 * the only motion used). Scene.runEvents steps it once a frame; it removes itself when done.
 */
public class Animation {
    private Sprite2 target;
    private int delay, duration, dx, dy;
    private int elapsed = 0, movedX = 0, movedY = 0;

    public Animation(int delay, int duration, Sprite2 target, int type, int dx, int dy) {
        this.delay = delay;
        this.duration = duration;
        this.target = target;
        this.dx = dx;
        this.dy = dy;
    }

    public void step() {
        elapsed += Application.frameTime;
        int t = elapsed - delay;
        if (t <= 0) {
            return;
        }
        if (t > duration) {
            t = duration;
        }
        // Moves to the position for time t, so rounding errors do not add up.
        int x = duration > 0 ? dx * t / duration : dx;
        int y = duration > 0 ? dy * t / duration : dy;
        target.bounds.x += x - movedX;
        target.bounds.y += y - movedY;
        movedX = x;
        movedY = y;
        if (t == duration) {
            Scene.removeEvent(this);
        }
    }
}
