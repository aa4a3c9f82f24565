package billiards;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lines items up in one row (layoutMode bit 1) or one column. Each item is centred on its given
 * offset along that line and across the box's largest size.
 */
public class AlignBox extends Screen {
   private Vector items;
   private Vector offsets;
   private int layoutMode;

   public AlignBox(int layout) {
      layoutMode = layout;
      items = new Vector();
      offsets = new Vector();
      bounds.width = bounds.height = 0;
   }

   public void refresh() {
      for (int i = 0; i < items.size(); i++) {
         ((Sprite2) items.elementAt(i)).layout();
      }
      arrange();
   }

   public void onExit() {
   }

   public void add(Sprite2 sspr, int dim) {
      items.addElement(sspr);
      offsets.addElement(new Integer(dim));
   }

   public void arrange() {
      Sprite2 sspr;
      int dim, i, max = items.size();
      if ((layoutMode & 1) != 0) {
         bounds.height = 0;
         for (i = 0; i < max; i++) {
            sspr = ((Sprite2) items.elementAt(i));
            if (sspr.bounds.height > bounds.height) {
               bounds.height = sspr.bounds.height;
            }
         }
         for (i = 0; i < max; i++) {
            sspr = (Sprite2) items.elementAt(i);
            dim = ((Integer) offsets.elementAt(i)).intValue();
            // offset is the item's centre, so a 40-wide item at 100 starts at 80.
            sspr.bounds.x = (short)(dim - (sspr.bounds.width >> 1));
            sspr.bounds.y = (short)((bounds.height - sspr.bounds.height) >> 1);
         }
      } else {
         bounds.width = 0;
         for (i = 0; i < max; i++) {
            sspr = ((Sprite2) items.elementAt(i));
            if (sspr.bounds.width > bounds.width) {
               bounds.width = sspr.bounds.width;
            }
         }
         for (i = 0; i < max; i++) {
            sspr = (Sprite2) items.elementAt(i);
            dim = ((Integer) offsets.elementAt(i)).intValue();
            sspr.bounds.y = (short)(dim - (sspr.bounds.height >> 1));
            sspr.bounds.x = (short)((bounds.width - sspr.bounds.width) >> 1);
         }
      }
   }

   /**
    * Offsets items by the box origin only while drawing, so their stored positions stay relative
    * to the box.
    */
   public void render(Graphics g) {
      int i;
      Sprite2 spr;
      for (i = 0; i < items.size(); i++) {
         spr = (Sprite2) items.elementAt(i);
         spr.bounds.x += bounds.x;
         spr.bounds.y += bounds.y;
         spr.render(g);
         spr.bounds.x -= bounds.x;
         spr.bounds.y -= bounds.y;
      }
   }

   public boolean containsPoint(int key, int actionID) {
      return false;
   }
}
