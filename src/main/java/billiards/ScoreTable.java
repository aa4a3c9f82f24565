/*
 * Keeps three high-score categories of five entries each. They start from built-in defaults and
 * load overwrites them in place. Every change sets the static dirty flag, which only a complete
 * load clears. addScore puts a result into the last place and re-sorts with a shell sort driven by
 * ScoreEntry.compareTo. getRankOf and qualifiesForTop read the places by index.
 */
package billiards;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ScoreTable {

   public static boolean dirty = false;
   private Vector[] categories = new Vector[3];
   private final static String[] defaultNames = new String[]{
      "" + Localizer.getString(79) + "",
      "" + Localizer.getString(80) + "",
      "" + Localizer.getString(81) + "",
      "" + Localizer.getString(82) + "",
      "" + Localizer.getString(83) + ""
   };

//BEGIN SHELLSORT BLOCK FOR SORTED INSERTION INTO TOP SCORES
   public static void sortScores(Vector v) {
      // The gap halves from size/2 down to 1; with five entries that is 2 and then 1.
      for (int gap = v.size() / 2; gap > 0; gap /= 2) {
         for (int i = 0; i < gap; i++) {
            insertionPass(v, gap, i);
         }
      }
   }

   private static void insertionPass(Vector v, int gap, int startIndex) {
      for (int i = startIndex + gap; i < v.size(); i += gap) {
         for (int j = i; j >= gap; j -= gap) {
            // An element moves back by gap until compareTo against the one before it is positive.
            // A result of 0 still swaps, so the element passes equal entries.
            if (((ScoreEntry) v.elementAt(j)).compareTo((ScoreEntry) v.elementAt(j - gap)) > 0) {
               break;
            }
            swap(v, j, j - gap);
         }
      }
   }

   private static void swap(Vector v, int left, int right) {
      Object t = v.elementAt(left);
      v.setElementAt(v.elementAt(right), left);
      v.setElementAt(t, right);
   }
//END SHELLSORT BLOCK

   public ScoreTable() {
      resetDefaults();
   }

   public void resetDefaults() {
      for (int i = 0; i < 3; i++) {
         categories[i] = new Vector();
         int max = 5;
         for (int j = 0; j < max; j++) {
            int def = 0;
            if (i == 2) {
               def = 0;
            } else if (i == 0) {
               // Defaults fall with the square of the distance from the end. Category 0 gets 6000,
               // 3840, 2160, 960, 240; category 1 gets 4000, 2560, 1440, 640, 160; category 2 gets
               // all zeros.
               def = (max - j) * (max - j) * 240;
            } else if (i == 1) {
               def = (max - j) * (max - j) * 160;
            }
            ScoreEntry entry = new ScoreEntry(this, def);
            if (j < defaultNames.length) {
               entry.name = defaultNames[j];
            }
            categories[i].addElement(entry);
         }
      }
      dirty = true;
   }

   public int getScore(int category, int place) {
      return ((ScoreEntry) categories[category].elementAt(place)).score;
   }

   public void setScore(int category, int place, int score) {
      ((ScoreEntry) categories[category].elementAt(place)).score = score;
      dirty = true;
   }

   public String getName(int category, int rank) {
      return ((ScoreEntry) categories[category].elementAt(rank)).name;
   }

   public void setName(int category, int place, String name) {
      ((ScoreEntry) categories[category].elementAt(place)).name = name;
      dirty = true;
   }

   public boolean qualifiesForTop(int category, int score) {
      // Place 4 is the last slot, so a score equal to it does not qualify.
      return (score > getScore(category, 4));
   }

   public int getRankOf(int category, int score) {
      for (int i = 0; i < 5; i++) {
         // The first place whose score is strictly lower is returned. With the category 0
         // defaults, 3000 gives 2; -1 means the score beats none.
         if (score > getScore(category, i)) {
            return i;
         }
      }
      return -1;
   }

   public int getLowestScore(int category) {
      int index = -1;
      int min = 999999999;

      // All five places are scanned, so the result does not depend on sort order. With ties the
      // earliest place is kept; if every score is 999999999 or more, that value is returned.
      for (int i = 0; i < 5; i++) {
         if (min > getScore(category, i)) {
            index = i;
            min = getScore(category, i);
         }
      }
      return min;
   }

   public int getLowestRank(int category) {
      int index = -1;
      int min = 999999999;

      for (int i = 0; i < 5; i++) {
         if (min > getScore(category, i)) {
            index = i;
            min = getScore(category, i);
         }
      }
      return index;
   }

   public void addScore(int category, int score, String name) {
      // The entry in place 4 is reused for the new result, so the previous last score is dropped;
      // sortScores then moves the entry into position.
      ScoreEntry entry = (ScoreEntry) categories[category].elementAt(4);
      entry.score = score;
      entry.name = name;
      sortScores(categories[category]);
      dirty = true;
   }

   public void save(DataOutputStream dos) {
      try {
         // Format: for each category in order, five records of an int score followed by a UTF
         // name. A write error is only printed, so the stream may hold part of the table.
         for (int i = 0; i < 3; i++) {
            int max = 5;
            for (int j = 0; j < max; j++) {
               ScoreEntry entry = (ScoreEntry) categories[i].elementAt(j);
               dos.writeInt(entry.score);
               dos.writeUTF(entry.name);
            }
         }
      } catch (Exception x) {
         x.printStackTrace();
      }
   }

   public void load(DataInputStream dis) throws IOException {
      try {
         for (int i = 0; i < 3; i++) {
            int max = 5;
            for (int j = 0; j < max; j++) {
               ScoreEntry entry = (ScoreEntry) categories[i].elementAt(j);
               entry.score = dis.readInt();
               entry.name = dis.readUTF();
            }
         }
         dirty = false;
      } catch (Exception x) {
         // A read error midway restores every default and leaves dirty set, so partly read values
         // are not kept.
         resetDefaults();
         x.printStackTrace();
      }
   }
}
