package billiards;

/**
 * Receives the results of the requests a Session sends: each callback gets the request's status
 * (0 = ok, otherwise the failure code from HttpOperation.execute() or the server).
 */
public interface SessionListener {
    /** Result of the connect request. */
    public void onResult(int code, byte value);

    /** Result of a table request: the rows split at the "$$" marker, two strings per entry. */
    public void fillScoreRows(int code, String[] value);

    /** Result of a score submit, with the server's message. */
    public void onReply(int code, String text);

    /** Result of a poll. */
    public void setCode(int code);
}
