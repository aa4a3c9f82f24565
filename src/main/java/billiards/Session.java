/*
 * Builds score-server requests as HttpOperation field tables, appends them to
 * TransportCodec.queue, and routes each finished request back to a SessionListener by its
 * operation kind. request() stamps every operation with its kind under opKey, plus the current
 * language and table, so setLanguage and setTable only affect requests queued after them. The
 * constructor registers the new session as TransportCodec.session and queues its connect request
 * before any poll, submit or table request it can queue later. done() is called by
 * TransportCodec.process only while this session is still the current one.
 */
package billiards;

import javax.microedition.midlet.MIDlet;

/**
 * Online score session. Each call queues one HttpOperation for TransportCodec.process(); the
 * requests go to the http URL in the application property Score-Server-URL (with none set every
 * request ends with HttpOperation's status 40 and nothing is sent). Results go to the listener.
 */
public class Session {
    public static boolean enabled;

    /**
     * Operation kinds sent under opKey; done() reads them back to pick the callback, and any kind
     * other than SUBMIT, TABLE or POLL goes to onResult.
     */
    static final byte CONNECT = 1;
    static final byte SUBMIT = 3;
    static final byte TABLE = 4;
    static final byte POLL = 6;

    /**
     * Field keys wrapped as Byte objects so they can key a Hashtable; TransportCodec.encode writes
     * each key as a single byte.
     */
    static final Byte opKey = new Byte((byte) 1);
    static final Byte connectKey = new Byte((byte) 4);
    static final Byte appKeyKey = new Byte((byte) 6);
    static final Byte languageKey = new Byte((byte) 8);
    static final Byte tableKey = new Byte((byte) 9);
    static final Byte scoreKey = new Byte((byte) 10);
    static final Byte countKey = new Byte((byte) 12);
    static final Byte labelsKey = new Byte((byte) 13);
    static final Byte formatKey = new Byte((byte) 14);
    static final Byte startKey = new Byte((byte) 15);
    static final Byte orderKey = new Byte((byte) 16);
    static final Byte userKey = new Byte((byte) 17);
    static final Byte rowsKey = new Byte((byte) 18);
    static final Byte messageKey = new Byte((byte) 19);

    /**
     * Cleared by done() the first time any request finishes with status 0, whatever its kind.
     */
    public boolean neverConnected = true;
    private final SessionListener listener;
    private final String url;
    private String language;
    private String table;

    public Session(MIDlet app, String connect, String appKey, SessionListener listener) {
        this.listener = listener;
        // getAppProperty returns null when the property is absent, and that value is passed to
        // every HttpOperation this session builds.
        this.url = app.getAppProperty("Score-Server-URL");
        // Makes this the session that process() hands results to.
        TransportCodec.session = this;
        HttpOperation op = request(CONNECT, null);
        op.putField(connectKey, connect);
        op.putField(appKeyKey, appKey);
        TransportCodec.queue.addElement(op);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void poll() {
        TransportCodec.queue.addElement(request(POLL, null));
    }

    public void submitScore(long score, byte[] tags, byte tagCount, String[] labels, String format) {
        // tags becomes the operation's payload; tagCount goes out separately as a byte field.
        HttpOperation op = request(SUBMIT, tags);
        op.putField(scoreKey, new Long(score));
        op.putField(countKey, new Byte(tagCount));
        op.putField(labelsKey, labels);
        op.putField(formatKey, format);
        TransportCodec.queue.addElement(op);
    }

    /** Asks for count rows from place start (1 = best); extra is not sent. */
    public void requestTable(int start, int count, String format, String order, Object extra) {
        // extra is accepted only so the signature matches requestTableFor; it is never stored.
        TransportCodec.queue.addElement(tableRequest(start, count, format, order));
    }

    /** As requestTable, with start counted from the place of user. */
    public void requestTableFor(String user, int start, int count, String format, String order, Object extra) {
        HttpOperation op = tableRequest(start, count, format, order);
        op.putField(userKey, user);
        TransportCodec.queue.addElement(op);
    }

    /**
     * Shared by requestTable and requestTableFor, which differ only in the extra user field.
     */
    private HttpOperation tableRequest(int start, int count, String format, String order) {
        HttpOperation op = request(TABLE, null);
        op.putField(startKey, new Integer(start));
        // count is narrowed to a byte, so a value above 127 wraps negative, e.g. 200 is sent as
        // -56.
        op.putField(countKey, new Byte((byte) count));
        op.putField(formatKey, format);
        op.putField(orderKey, order);
        return op;
    }

    /**
     * Builds the common part of every request; language and table are left out while they are
     * still null.
     */
    private HttpOperation request(byte op, byte[] payload) {
        HttpOperation operation = new HttpOperation(url, payload, (byte) 0);
        operation.putField(opKey, new Byte(op));
        if (language != null) {
            operation.putField(languageKey, language);
        }
        if (table != null) {
            operation.putField(tableKey, table);
        }
        return operation;
    }

    /** Hands the status of a finished request to the listener callback for its kind. */
    void done(HttpOperation op, int status) {
        // Status 0 means the request succeeded, as SessionListener documents.
        if (status == 0) {
            neverConnected = false;
        }
        // The kind comes from the request's own fields, where request() put it.
        byte kind = ((Byte) op.requestFields.get(opKey)).byteValue();
        if (kind == SUBMIT) {
            listener.onReply(status, (String) op.getField(messageKey));
        } else if (kind == TABLE) {
            listener.fillScoreRows(status, (String[]) op.getField(rowsKey));
        } else if (kind == POLL) {
            listener.setCode(status);
        } else {
            listener.onResult(status, kind);
        }
    }
}
