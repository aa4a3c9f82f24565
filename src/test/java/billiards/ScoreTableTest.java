/*
 * Works on fresh ScoreTable instances. It covers their built-in tables for categories 0 and 1,
 * insertion with addScore, the lowest-entry queries on category 2, and a save and load through a
 * byte array.
 */
package billiards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** High-score tables: best first, a new score enters where it beats the table, the last one drops out. */
public class ScoreTableTest {

    static int[] scores(ScoreTable t, int category) {
        int[] s = new int[5];
        for (int i = 0; i < 5; i++) {
            s[i] = t.getScore(category, i);
        }
        return s;
    }

    @Test
    public void newScoresGoInBestFirstAndPushTheLastOut() throws Exception {
        ScoreTable t = new ScoreTable();
        assertArrayEquals(new int[] {6000, 3840, 2160, 960, 240}, scores(t, 0));
        assertArrayEquals(new int[] {4000, 2560, 1440, 640, 160}, scores(t, 1));

        // 240 ties the last entry and does not qualify; only a strictly higher score enters.
        assertFalse(t.qualifiesForTop(0, 240));
        assertTrue(t.qualifiesForTop(0, 241));
        // Rank is zero-based: 3000 falls between 3840 and 2160, so it takes index 2 and 240 drops
        // out.
        assertEquals(2, t.getRankOf(0, 3000));
        t.addScore(0, 3000, "VINNY");
        assertArrayEquals(new int[] {6000, 3840, 3000, 2160, 960}, scores(t, 0));
        assertEquals("VINNY", t.getName(0, 2));
        // 7000 takes index 0, which moves VINNY from index 2 to 3 and drops 960.
        t.addScore(0, 7000, "ACE");
        assertArrayEquals(new int[] {7000, 6000, 3840, 3000, 2160}, scores(t, 0));
        assertEquals("ACE", t.getName(0, 0));
        assertEquals("VINNY", t.getName(0, 3));
        assertArrayEquals(new int[] {4000, 2560, 1440, 640, 160}, scores(t, 1));

        // Best breaks: the lowest entry is the one a better break replaces
        t.setScore(2, 0, 5);
        t.setScore(2, 1, 3);
        // Ranks 2 to 4 still hold 0, and of those equal lowest entries, getLowestRank reports the
        // first.
        assertEquals(0, t.getLowestScore(2));
        assertEquals(2, t.getLowestRank(2));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        t.save(new DataOutputStream(bytes));
        ScoreTable u = new ScoreTable();
        u.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(scores(t, 0), scores(u, 0));
        assertEquals("VINNY", u.getName(0, 3));
        assertArrayEquals(new int[] {5, 3, 0, 0, 0}, scores(u, 2));
    }
}
