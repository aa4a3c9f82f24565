/*
 * Turns a Hashtable of byte-keyed fields into the binary body described below and parses such a
 * body back into a Hashtable, and drains the shared request queue. encode picks each value's type
 * tag from its Java class; decode checks the magic bytes and the direction byte, skips flags and
 * request id, then reads fields until the count runs out. Sessions append HttpOperations to queue
 * and set session; process() removes them one at a time under the queue's lock and runs each
 * outside it, so other threads can keep queueing while a request is in flight.
 */
package billiards;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wire format of the score requests and replies, and the queue of requests process() runs.
 * A body is: HttpOperation.headerMagic, byte 0 (request) or 1 (reply), byte flags, short
 * requestId, short field count, then per field: byte key, byte type, value, where type is
 * 'b' byte, 'i' int, 'l' long, 's' UTF string, 'x' int length + bytes, 'a' short n + n UTF strings.
 */
public class TransportCodec {
    public static short nextRequestId;
    public static boolean keepAlive;
    public static short lastLatency;
    public static int pollFrequency;
    public static int activePollFrequency;
    public static int pollIdle;
    public static int pollMultiplier;
    public static int timeout;

    /**
     * Keys 2 and 3 lie between Session's opKey (1) and connectKey (4), so no key here equals one
     * of Session's.
     */
    static final Byte payloadKey = new Byte((byte) 3);
    static final Byte statusKey = new Byte((byte) 2);
    static final Byte KEY_OWNER = new Byte((byte) 20);
    static final Byte KEY_TITLE = new Byte((byte) 21);
    static final Byte KEY_LEVEL = new Byte((byte) 22);
    static final Byte KEY_STATE = new Byte((byte) 23);
    static final Byte KEY_MAX_PLAYERS = new Byte((byte) 24);
    static final Byte KEY_PLAYER_COUNT = new Byte((byte) 25);
    static final Byte KEY_PLAYERS = new Byte((byte) 26);
    static final Byte KEY_LOBBY = new Byte((byte) 27);

    /** The session whose requests are queued; results of any other are dropped. */
    static Session session;
    static final Vector queue = new Vector();

    /**
     * Fields go out in the Hashtable's enumeration order, which is unspecified, so decode puts
     * each field by key and never relies on position.
     */
    public static byte[] encode(Hashtable fields, boolean reply, byte flags, short requestId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(HttpOperation.headerMagic);
        out.writeByte(reply ? 1 : 0);
        out.writeByte(flags);
        out.writeShort(requestId);
        out.writeShort(fields.size());
        for (Enumeration keys = fields.keys(); keys.hasMoreElements();) {
            Byte key = (Byte) keys.nextElement();
            Object value = fields.get(key);
            out.writeByte(key.byteValue());
            // Each value is matched by its class in this order; the tag byte written before it
            // tells decode how to read it back.
            if (value instanceof Byte) {
                out.writeByte('b');
                out.writeByte(((Byte) value).byteValue());
            } else if (value instanceof Integer) {
                out.writeByte('i');
                out.writeInt(((Integer) value).intValue());
            } else if (value instanceof Long) {
                out.writeByte('l');
                out.writeLong(((Long) value).longValue());
            } else if (value instanceof String) {
                out.writeByte('s');
                // writeUTF throws UTFDataFormatException, an IOException, for a string whose
                // encoded form exceeds 65535 bytes.
                out.writeUTF((String) value);
            } else if (value instanceof byte[]) {
                out.writeByte('x');
                out.writeInt(((byte[]) value).length);
                out.write((byte[]) value);
            } else {
                // Any value not matched above is cast to String[], so a value of another class
                // throws ClassCastException here.
                String[] strings = (String[]) value;
                out.writeByte('a');
                out.writeShort(strings.length);
                for (int i = 0; i < strings.length; i++) {
                    out.writeUTF(strings[i]);
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Adds the parsed fields to the given table, replacing any value already under the same key; a
     * body that ends early raises EOFException from DataInputStream.
     */
    public static void decode(InputStream in, Hashtable fields, boolean reply) throws IOException {
        DataInputStream data = new DataInputStream(in);
        for (int i = 0; i < HttpOperation.headerMagic.length; i++) {
            if (data.readByte() != HttpOperation.headerMagic[i]) {
                throw new IOException("bad header");
            }
        }
        if (data.readByte() != (reply ? 1 : 0)) {
            throw new IOException("bad header");
        }
        // Flags and request id are read only to move past them.
        data.readByte();
        data.readShort();
        // The count is read as a signed short; zero or a negative count reads no fields.
        for (int n = data.readShort(); n > 0; n--) {
            Byte key = new Byte(data.readByte());
            int type = data.readByte();
            if (type == 'b') {
                fields.put(key, new Byte(data.readByte()));
            } else if (type == 'i') {
                fields.put(key, new Integer(data.readInt()));
            } else if (type == 'l') {
                fields.put(key, new Long(data.readLong()));
            } else if (type == 's') {
                fields.put(key, data.readUTF());
            } else if (type == 'x') {
                byte[] bytes = new byte[data.readInt()];
                data.readFully(bytes);
                fields.put(key, bytes);
            } else if (type == 'a') {
                String[] strings = new String[data.readShort()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = data.readUTF();
                }
                fields.put(key, strings);
            } else {
                // An unknown type tag leaves the rest of the body impossible to frame, so parsing
                // stops here.
                throw new IOException("bad field type " + type);
            }
        }
    }

    /** Runs the queued requests in order, handing each result to the session that is still current. */
    public static void process() {
        // Clearing Session.enabled stops the loop after the request in flight finishes.
        while (Session.enabled) {
            // Captured before the request runs, so a session replaced or stopped during execute()
            // gets no callback for it.
            Session owner = session;
            HttpOperation op;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    // Returns instead of waiting, so the caller must call process() again after
                    // queueing more.
                    return;
                }
                op = (HttpOperation) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // Runs outside the synchronized block, so the lock is held only while taking the
            // request off the queue.
            int status = op.execute();
            if (owner != null && owner == session) {
                owner.done(op, status);
            }
        }
    }

    /** Forgets the session, so results still on their way are dropped; dropQueued also discards its pending requests. */
    public static void stop(boolean dropQueued) {
        // Clearing the session makes process() drop the result of a request still running.
        session = null;
        if (dropQueued) {
            queue.removeAllElements();
        }
    }
}
