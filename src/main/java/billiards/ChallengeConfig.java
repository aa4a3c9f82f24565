package billiards;

import java.io.DataInputStream;
import java.util.Vector;

public class ChallengeConfig {
   public static final String[] modeNames = {"RegularGame", "Practice", "TimeChallenge", "TrickShot", "Talent", "Replay"};

   public boolean loaded = false;
   public String[] names;
   public short[] values;

   public int count = 0;
   public String label = null;
   public String[] keys;
   public int groupCount = 0;
   public int[][] groups;
   public int[] rules;

   public int ruleCount = 0;
   public static Vector cache = new Vector();

   private ChallengeConfig() {
   }

   public static final ChallengeConfig create() {
      ChallengeConfig config = new ChallengeConfig();
      config.rules = new int[3];

      config.groups = new int[5][1];

      config.names = new String[6];
      config.values = new short[6];
      config.keys = new String[5];
      return config;
   }

   public static final ChallengeConfig createEmpty() {
      return new ChallengeConfig();
   }

   public final void reset() {
      ruleCount = 0;
      groupCount = 0;
      count = 0;
   }

   public void release() {
      loaded = false;
      rules = null;
      groups = null;
      names = null;
      values = null;
      keys = null;
   }

   /**
    * Return the first failed rule type.
    *
    * @param gemFlags   Flags for required activation.
    * @param scoreValue value given for score.
    * @return the failed rule type, or -1 if no rule rejects play.
    */
   public final int checkRule(int gemFlags, int scoreValue) {
      // Rules are checked in order; the first failing one gives its type. Unknown types pass.
      int i, rule, a, b;

      for (i = 0; i < ruleCount; i++) {
         rule = rules[i];
         // rule layout: type in the top byte, a in the next byte, b in the low 16 bits
         a = (rule & 0x00ff0000) >> 16;
         b = rule & 0x0000ffff;
         // The arithmetic shift sign-extends, so a type byte of 0x80 or above gives a negative
         // value that matches no case.
         switch ((rule & 0xff000000) >> 24) {
         case 06:
            if ((gemFlags & (1 << a)) == 0) {
               return 06;
            }
            break;
         case 07:
            // Type 7 needs a score of at least b; type 8 needs a score below b. Types 9 and 15 are
            // the same pair for GameState.level against a.
            if (scoreValue < b) {
               return 07;
            }
            break;
         case 8:
            if (scoreValue >= b) {
               return 8;
            }
            break;
         case 9:
            if (GameState.level < a) {
               return 9;
            }
            break;
         case 15:
            if (GameState.level >= a) {
               return 15;
            }
            break;

         }
      }
      return -1;
   }

   /**
    * Layout: UTF label ("EMPTY" means none), count name/short pairs, groups of key with int list,
    * then ruleCount rule ints. A read error stops partway and leaves the fields as far as they were
    * read.
    */
   public final void readFrom(DataInputStream dis) {
      int i, j, size;
      try {
         label = dis.readUTF();
         if (label.equals("EMPTY")) {
            label = null;
         }

         count = dis.readInt();
         names = new String[count];
         values = new short[count];
         for (i = 0; i < count; i++) {
            names[i] = dis.readUTF();
            values[i] = dis.readShort();
         }
         groupCount = dis.readInt();
         keys = new String[groupCount];
         groups = new int[groupCount][];
         for (i = 0; i < groupCount; i++) {
            keys[i] = dis.readUTF();
            size = dis.readInt();
            if (size > 0) {
               // leave null array entries for empty groups
               groups[i] = new int[size];
               for (j = 0; j < size; j++) {
                  groups[i][j] = dis.readInt();
               }
            }
         }
         ruleCount = dis.readInt();
         rules = new int[ruleCount];
         for (i = 0; i < ruleCount; i++) {
            rules[i] = dis.readInt();
         }
      }
      catch (Exception x) {
      }
   }


}
