/*
 * Callbacks receiving a Screen, with a ClipView for actions and alone for updates.
 */
package billiards;

public interface Listener {
    void onAction(Screen sender, ClipView argument);

    void onUpdate(Screen screen);
}
