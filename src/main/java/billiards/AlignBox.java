/*
 * Lines up child sprites in a single row or column. add stores each sprite with the centre offset
 * it should sit on along the main axis. refresh lets each child lay itself out and then calls
 * arrange to place them. render draws the children shifted by the box origin, and their bounds
 * stay relative to the box between calls.
 */
package billiards;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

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

   public void add(Sprite2 item, int offset) {
      items.addElement(item);
      offsets.addElement(new Integer(offset));
   }

   public void arrange() {
      Sprite2 item;
      int offset, i, count = items.size();
      // Bit 0 of layoutMode picks a row: the box height becomes the tallest child's, each child is
      // centred on its offset horizontally and centred vertically in the row. Otherwise the same
      // is done with the axes swapped. Example: offset 50 and width 20 give x = 40.
      if ((layoutMode & 1) != 0) {
         bounds.height = 0;
         for (i = 0; i < count; i++) {
            item = ((Sprite2) items.elementAt(i));
            if (item.bounds.height > bounds.height) {
               bounds.height = item.bounds.height;
            }
         }
         for (i = 0; i < count; i++) {
            item = (Sprite2) items.elementAt(i);
            offset = ((Integer) offsets.elementAt(i)).intValue();
            item.bounds.x = (short)(offset - (item.bounds.width >> 1));
            item.bounds.y = (short)((bounds.height - item.bounds.height) >> 1);
         }
      } else {
         bounds.width = 0;
         for (i = 0; i < count; i++) {
            item = ((Sprite2) items.elementAt(i));
            if (item.bounds.width > bounds.width) {
               bounds.width = item.bounds.width;
            }
         }
         for (i = 0; i < count; i++) {
            item = (Sprite2) items.elementAt(i);
            offset = ((Integer) offsets.elementAt(i)).intValue();
            item.bounds.y = (short)(offset - (item.bounds.height >> 1));
            item.bounds.x = (short)((bounds.width - item.bounds.width) >> 1);
         }
      }
   }

   public void render(Graphics g) {
      int i;
      Sprite2 item;
      for (i = 0; i < items.size(); i++) {
         item = (Sprite2) items.elementAt(i);
         // The origin is added only for the draw and taken off right after, so the children keep
         // box-relative coordinates for the next arrange.
         item.bounds.x += bounds.x;
         item.bounds.y += bounds.y;
         item.render(g);
         item.bounds.x -= bounds.x;
         item.bounds.y -= bounds.y;
      }
   }

   public boolean handleKey(int keys, int digit) {
      return false;
   }
}
