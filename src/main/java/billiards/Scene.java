/*
 * Runs screen navigation on a canvas. Screens sit on a stack whose top is currentScreen, and a new
 * screen is staged in nextScreen. A small state value gates when keys reach the screen and when a
 * staged push or a pop is applied. Static timers and animations are stepped by updateEffects, and
 * expired timers feed their action into handleAction of the most recently constructed scene. A
 * shared modal dialog goes through the same stack and answers the soft keys itself.
 */
package billiards;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Scene extends BaseCanvas implements Listener {

    /**
     * The currently active Scene (message handler for the screen).
     */
    public static Scene currentScene;

    /**
     * Stack of open screens, the last one is the current showing screen.
     */
    protected Vector screenStack;

    public abstract void onStackEmpty();

    public abstract void activateScreen(Screen screen);

    public abstract void onAction(Screen screen, ClipView sender);

    /**
     * The currently showing screen in the stack. (last screen on the stack)
     */
    public static Screen currentScreen;

    /**
     * The next screen to be pushed into the stack.
     */
    public static Screen nextScreen;

    public static boolean gamePaused = false;

    /**
     * The image to be drawn in the background when no screen is active.
     */
    public Image background = null;

    /**
     * The background color if no image is assigned.<br>
     * Default = WHITE
     */
    public int fillColor = 0xffffffff;

    //FLAGS FOR SCREEN NAVIGATION
    public int screenFlags = 0;

    /**
     * Key currently pressed.
     */
    private int lastKey = 0;

    //ELEMENT GEOMETRY
    public int padding = 16;

    //MODAL DIALOG
    public static Dialog modalDialog = new Dialog();

    //BUTTON HANDLERS
    public static int primaryAction = 1;
    /**
     * These run when the modal dialog is accepted or declined; a secondaryAction of -1 makes the
     * decline key do nothing.
     */
    public static int secondaryAction = 2;

    //FONTS
    public static Font2 titleFont, dialogFont, textFont;

    //LABEL N ICONS
    public static SpriteSheet frameImages, iconImages;

    //STATICS
    public static int state = 0;

    /**
     * Timers are int pairs of action and remaining milliseconds; events are Animation objects
     * stepped once per updateEffects.
     */
    private static Vector events = new Vector();
    private static Vector timers = new Vector();

    int stepCount = 0, stepLimit = 3;

    private static Rect2 scratchRect = new Rect2(0, 0, 0, 0);
    private static int overlayColor = 0xffffff;

    public Scene() {
        super(false);

        currentScene = this;
        screenStack = new Vector();

    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void loadBackground(String imagePath) {
        background = ImageCache.loadImage(imagePath);
        // ready is set even when the image fails to load; a repaint is requested only for a loaded
        // image.
        ready = true;
        if (background != null) {
            repaintCanvas();
        }
    }

    public void resetToScreen(Screen screen) {
        // The stack is emptied directly, so of the old screens only the previous currentScreen
        // gets onExit, inside showPendingScreen.
        screenStack.setSize(0);
        clearEvents();
        pruneTimers();
        nextScreen = screen;
        screen.arrange();
        showPendingScreen();
        setState(0);
    }

    public boolean onCancel() {
        setState(3);
        return true;
    }

    public boolean popScreen() {
        // keyState is cleared so a key held while leaving does not reach the screen underneath.
        keyState = 0;
        if (currentScreen != null) {
            currentScreen.onExit();
            currentScreen.owner = null;
            screenStack.removeElement(currentScreen);
            if (screenStack.size() > 0) {
                currentScreen = (Screen) screenStack.elementAt(screenStack.size() - 1);
                activateScreen(currentScreen);
                currentScreen.refresh();
            } else {
                currentScreen = null;
            }
        }
        if (currentScreen == null) {
            onStackEmpty();
        }
        return (currentScreen != null);
    }

    public void onUpdate(Screen screen) {
        nextScreen = screen;
        // In state 1 the staged screen is not shown at once. State 2 waits for action 1, and
        // handleAction then calls showPendingScreen.
        if (state == 1) {
            setState(2);
        }
    }

    /**
     * Requires nextScreen to be set. The new screen is pushed on top; the previous one gets onExit
     * but stays on the stack below it.
     */
    public void showPendingScreen() {
        if (currentScreen != null) {
            currentScreen.onExit();
        }
        currentScreen = nextScreen;
        currentScreen.owner = this;
        screenFlags = 0;
        activateScreen(nextScreen);
        keyState = 0;
        currentScreen.refresh();
        screenStack.addElement(nextScreen);
    }

    public void showDialog(String text, int buttonPrimary, int buttonSecondary, boolean push) {
        primaryAction = buttonPrimary;
        secondaryAction = buttonSecondary;
        modalDialog.clear();
        modalDialog.align = 3;
        modalDialog.bounds.height = (short)screenHeight;
        modalDialog.setText(dialogFont, text);
        // When push is true the dialog is shown at once. Otherwise it goes through onUpdate and,
        // in state 1, waits in state 2 for action 1.
        if (push) {
            nextScreen = modalDialog;
            showPendingScreen();
        } else {
            onUpdate(modalDialog);
        }
    }

    public void handleAction(int action) {
        // Only action 1 advances the state. From 0 it moves to 1; from 2 it shows the staged
        // screen and returns to 0; from 3 it pops the current screen and returns to 0. In state 1
        // nothing changes.
        switch (action) {
            case 1:
                switch (state) {
                    case 0: {
                        setState(1);
                    }
                    break;
                    case 2: {
                        currentScene.showPendingScreen();
                        setState(0);
                        break;
                    }
                    case 3: {
                        currentScene.popScreen();
                        setState(0);
                    }
                    break;
                }
                break;
        }
    }

    /**
     * scroll is a 16.16 fraction of the text width. For example, 0x8000 with a 100-pixel string
     * scrolls it 50 pixels.
     */
    public void drawLabelBar(Graphics g, int align, String text, int y, int scroll, int iconFrame) {
        // ty and iy centre the text and the icon vertically inside the height of the bar frame.
        int ty = y + (frameImages.getFrameHeight(0) - textFont.getHeight()) / 2;
        int iy = y + (frameImages.getFrameHeight(0) - iconImages.getFrameHeight(iconFrame)) / 2;
        short textDistance, iw;
        int x;
        textDistance = frameImages.getFrameWidth(0);
        scratchRect.width = textFont.stringWidth(text);
        scratchRect.height = textFont.getHeight();
        scratchRect.y = (short)ty;
        if (align == 0) {
            frameImages.drawFrame(g, 0, 0, y);
            // scroll offset in 16.16 fixed point
            x = scroll * scratchRect.width;
            // The shift is done on the magnitude, so negative scroll rounds toward zero like
            // positive scroll. Width 101 with scroll 0x8000 gives 50. With -0x8000 it gives -50,
            // where a plain arithmetic shift would give -51.
            if (x < 0) {
                x = -(-x >> 16);
            } else {
                x = x >> 16;
            }
            // The clip rectangle starts right after the frame, so text scrolled left is cut at the
            // frame edge; the icon is centred within the frame width.
            scratchRect.x = (short)textDistance;
            textFont.drawString(g, text, textDistance - x, ty, scratchRect);
            iw = iconImages.getFrameWidth(iconFrame);
            iconImages.drawFrame(g, iconFrame, (textDistance - iw) / 2, iy);
        } else {
            frameImages.drawFrame(g, 0, screenWidth - textDistance, y);
            // The right-aligned bar mirrors the left case: the frame sits at the right edge, the
            // text ends where the frame begins, and positive scroll moves it right.
            scratchRect.x = (short)(screenWidth - scratchRect.width - textDistance);
            x = scroll * scratchRect.width;
            if (x < 0) {
                x = -(-x >> 16);
            } else {
                x = x >> 16;
            }
            textFont.drawString(g, text, screenWidth - scratchRect.width - textDistance + x, ty, scratchRect);
            iw = iconImages.getFrameWidth(iconFrame);
            iconImages.drawFrame(g, iconFrame, screenWidth - textDistance + (textDistance - iw) / 2, iy);
        }
    }

    public void render(Graphics g) {
        if (currentScreen == null) {
            g.setColor(fillColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (currentScreen != null) {
            currentScreen.render(g);
        } else if (background != null) {
            g.drawImage(background, (canvas.getWidth() - background.getWidth()) / 2, (canvas.getHeight() - background.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void updateEffects() {
        updateTimers();
        runEvents();
    }

    public static final void slideInSprite(Sprite2 sprite, int dir, int delay, int duration) {
        int px = 0, py = 0;
        // The low three bits pick the edge: 0 left, 1 right, 2 top, 3 bottom. px or py is the
        // offset that puts the sprite 16 pixels beyond that edge. Example: x 10 and width 40 with
        // dir 0 give px -66, putting the right edge at -16. Other values leave both offsets 0.
        switch (dir & 7) {
            case 0:
                px = -(sprite.bounds.x + sprite.bounds.width + 16);
                break;
            case 1:
                px = screenWidth - sprite.bounds.x + 16;
                break;
            case 2:
                py = -(sprite.bounds.y + sprite.bounds.height + 16);
                break;
            case 3:
                py = screenHeight - sprite.bounds.y + 16;
                break;
        }
        // With bit 16 set, the sprite is moved off screen now and the offsets are negated, so the
        // Animation gets the way back to the original position.
        if ((dir & 16) != 0) {
            sprite.bounds.x += px;
            sprite.bounds.y += py;
            px = -px;
            py = -py;
        }
        addEvent(new Animation(delay, duration, sprite, 0, px, py));
    }

    public void setState(int value) {
        // Leaving state 0 for state 2 or 3 drops the running animations and the timers whose
        // action is below 2. Timers with action 2 or more survive.
        if (state == 0 && (value == 2 || value == 3)) {
            clearEvents();
            pruneTimers();
        }
        state = value;
    }

    public static final void updateTimers() {
        for (int i = 0; i < timers.size(); i++) {
            int[] timer = (int[]) timers.elementAt(i);
            // Each timer counts down by Application.frameTime. At zero or below, its action goes
            // to currentScene and the timer is removed, and i steps back so the next timer is not
            // skipped.
            timer[1] -= Application.frameTime;
            if (timer[1] <= 0) {
                currentScene.handleAction(timer[0]);
                timers.removeElementAt(i);
                i--;
            }
        }

    }

    public static final void addTimer(int action, int delay) {
        int[] timer = {action, delay};
        timers.addElement(timer);
    }

    public static final void pruneTimers() {
        for (int i = 0; i < timers.size(); i++) {
            int[] timer = (int[]) timers.elementAt(i);
            if (timer[0] < 2) {
                timers.removeElementAt(i);
                i--;
            }
        }
    }

    public static final void addEvent(Animation anim) {
        events.addElement(anim);
    }

    public static final void clearEvents() {
        events.removeAllElements();
    }

    public static final void removeEvent(Animation anim) {
        events.removeElement(anim);
    }

    public static final void runEvents() {
        for (int i = 0; i < events.size(); i++) {
            Animation anim = (Animation)events.elementAt(i);
            anim.step();
        }
    }

    public void keyPressed(int code) {
        if (!exitDialogOpen) {
            lastKey = code;

            //ALLOW USER TO CANCEL OUT OF SCREEN
            if (currentScreen != modalDialog && state == 1) {
                //ALLOW SOFTKEY TO CANCEL
                if ((screenFlags & 1) != 0) {
                    if (code == KEYCODE_RIGHT_SOFT || code == KEYCODE_RIGHT_SOFT2) {
                        onCancel();
                        return;
                    }
                }
                //PASS THE OTHER SOFTKEY TO THE SCREEN
                if ((screenFlags & 2) != 0) {
                    if (code == KEYCODE_LEFT_SOFT) {
                        if (currentScreen != null) {
                            keyState = KEY_LEFT_SOFT_ALT;
                            currentScreen.handleKey(keyState, 0);
                        }
                        return;
                    }
                }
            }

            //CHECK FOR BUTTON PRESS
            int gameAction = -9999;
            try {
                gameAction = toGameAction(code);
            }
            catch (Exception x) {
            }
            // When any of the low three flag bits is set, keyState is rebuilt from this key alone,
            // mapping the soft keys and fire or 5.
            if ((screenFlags & 07) != 0) {
                overlayColor = 0x00ff00;
                keyState = 0;
                if (code == KEYCODE_LEFT_SOFT) {
                    keyState |= KEY_LEFT_SOFT_ALT;
                    overlayColor = 0x00ffff;
                } else if (code == KEYCODE_RIGHT_SOFT || code == KEYCODE_RIGHT_SOFT2) {
                    keyState |= KEY_RIGHT_SOFT_ALT;
                    overlayColor = 0xff00ff;
                } else if (code == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    keyState |= KEY_FIRE;
                }
            }
            // The dialog is popped before its action runs, so the action sees the screen beneath
            // it as current.
            if (currentScreen == modalDialog) {
                overlayColor = 0xffff00;
                if ((keyState & (KEY_FIRE | KEY_LEFT_SOFT_ALT)) != 0) {
                    overlayColor = 0x0000ff;
                    popScreen();
                    handleAction(primaryAction);
                    return;
                } else if ((keyState & KEY_RIGHT_SOFT_ALT) != 0) {
                    if (secondaryAction != -1) {
                        overlayColor = 0xff0000;
                        popScreen();
                        handleAction(secondaryAction);
                        return;
                    }
                }
            }
        }
        // Keys not consumed above go to the base canvas first. Unless exitDialogOpen is set, the
        // resulting keyState and digitKey then go to the current screen.
        super.keyPressed(code);
        if (currentScreen != null) {
            if (!exitDialogOpen) {
                currentScreen.handleKey(keyState, digitKey);
            }
        }

    }
}
