package billiards;

/**
 * One row of a ScoreTable category.
 */
public class ScoreEntry {
    public int score;
    public String name = "";

    /**
     * owner is not kept.
     */
    public ScoreEntry(ScoreTable owner, int score) {
        this.score = score;
    }

    /** Above zero when o belongs before this entry: the best score comes first. */
    public int compareTo(ScoreEntry o) {
        // With scores 500 and 300, this 500 entry against the 300 one gives -200, so the higher
        // score sorts first.
        return o.score - score;
    }
}
