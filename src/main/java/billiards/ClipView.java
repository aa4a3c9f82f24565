package billiards;

import javax.microedition.lcdui.Graphics;

/**
 This is wrapper class for contents of a Screen.
 It draws the content clipped to its own rectangle.
 */
public class ClipView extends Sprite2 {
   public Screen screen;

   public Sprite2 content;

   public int elapsed = 0;

   public boolean hidden = false;

   public boolean selectable = false;

   public boolean keepAlive = false;

   /** Marks an item shown in place of an entry that is not unlocked yet. */
   public boolean locked = false;

   public Screen nextScreen = null;

   Rect2 savedRect;

   Rect2 clipRect = new Rect2(0, 0, 0, 0);

   public ClipView(boolean dismiss) {
      selectable = dismiss;
   }

   public ClipView(Screen next) {
      nextScreen = next;
      selectable = true;
   }

   public void layout() {
      content.layout();
      bounds.width = content.bounds.width;
      bounds.height = content.bounds.height;
   }

   /**
    * Swaps in a rectangle clipped to this view for one render, then restores it. The clip keeps
    * the content's origin and is cut at this view's right and bottom edges.
    */
   public void render(Graphics g) {
      savedRect = content.bounds;
      clipRect.x = (short)(bounds.x + content.bounds.x);
      clipRect.y = (short)(bounds.y + content.bounds.y);
      clipRect.width = (short)((clipRect.x + content.bounds.width < bounds.x + bounds.width ? clipRect.x + content.bounds.width : bounds.x + bounds.width)
         - clipRect.x);
      clipRect.height = (short)((clipRect.y + content.bounds.height < bounds.y + bounds.height ? clipRect.y + content.bounds.height : bounds.y + bounds.height)
         - clipRect.y);
      content.bounds = clipRect;
      content.render(g);
      content.bounds = savedRect;
   }

   /**
    * Notifies the owner, then queues nextScreen. screen and its owner must be set when dismissing.
    */
   public void onFinish() {
      if (selectable) {
         screen.owner.onAction(screen, this);
         if (nextScreen != null) {
            screen.owner.onUpdate(nextScreen);
         }
      }
   }
}
