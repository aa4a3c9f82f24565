/*
 * Performs one HTTP exchange with a server and reduces its outcome to an integer status that it
 * both returns and stores. A caller builds it with a URL, an optional payload and flags, adds
 * request fields with putField, may set type, and then calls execute. For types 0 and 6 the
 * request fields are encoded by TransportCodec and posted, and a 200 reply is decoded into the
 * response fields that getField reads. Byte counts and send time go to TransferStats and latency
 * to TransportCodec.lastLatency, while the static activeCount and debugStep follow open
 * connections and progress. I/O and security failures become status codes instead of propagating.
 */
package billiards;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpOperation {
    private final String name = "{Footprint.Transport.Operation}";

    /**
     * Selects the exchange. 0 and 6 post an encoded body and decode the reply, 3 maps any caught
     * exception to 404, and other values only read the response code. It stays 0 until a caller
     * sets it.
     */
    byte type;
    /**
     * When false, a 200 reply returns 0 at once without reading or decoding the body. The
     * constructor sets it to true.
     */
    private boolean readResponse;
    protected String url;
    private String error;
    /**
     * Request fields are keyed by Byte and fed to TransportCodec.encode. responseFields is filled
     * by decode instead.
     */
    Hashtable requestFields;
    Hashtable responseFields;
    int status;
    byte flags;
    short requestId;
    private DataOutputStream outStream;
    private DataInputStream inStream;

    static final byte[] headerMagic;
    static final byte[] initPacket;
    static final byte[] closePacket;
    public static int activeCount;
    public static int debugStep;


    public HttpOperation(String url, byte[] payload, byte flags) {
        this.readResponse = true;
        this.url = null;
        this.error = null;
        this.requestFields = new Hashtable();
        this.responseFields = new Hashtable();
        this.outStream = null;
        this.inStream = null;
        this.url = url;
        this.flags = flags;
        // Each operation takes the shared counter's current value and advances it, so consecutive
        // operations carry consecutive ids.
        this.requestId = TransportCodec.nextRequestId++;
        if (payload != null) {
            this.putField(TransportCodec.payloadKey, payload);
        }
    }

    public void putField(Byte key, Object value) {
        this.requestFields.put(key, value);
    }

    /**
     * Reads the response map, not the fields given to putField, so it returns null for every key
     * until execute has decoded a reply.
     */
    public Object getField(Byte key) {
        return this.responseFields.get(key);
    }

    /**
     * Runs synchronously. The result is 40 without a URL, 503 for a 503 reply, 42 for another
     * non-200 reply or an I/O failure, and 203 for a security failure; both failures give 404 when
     * type is 3. A set error gives 41. Otherwise the result is the decoded status field, or 0.
     */
    public int execute() {
        this.status = 0;
        if (this.url == null) {
            this.status = 40;
            return 40;
        } else {
            // Raised before the try and lowered in the finally block, so the early returns inside
            // the try still lower it.
            activeCount++;
            // Reset on each call. Each stage below bumps it, so its value tells how far the last
            // exchange got.
            debugStep= 0;
            HttpConnection connection = null;
            OutputStream out = null;
            InputStream in = null;

            try {
                connection = (HttpConnection)Connector.open(this.url);
                debugStep++;
                switch(this.type) {
                case 0:
                case 6:
                    byte[] request = TransportCodec.encode(requestFields, false, this.flags, this.requestId);
                    debugStep++;
                    connection.setRequestMethod(HttpConnection.POST);
                    // Headers are set before the output stream is opened, and the length is the
                    // exact encoded size.
                    connection.setRequestProperty("Content-Length", Integer.toString(request.length));
                    if (TransportCodec.keepAlive) {
                        connection.setRequestProperty("Connection", "Keep-Alive");
                    }
                    debugStep++;
                    out = connection.openOutputStream();
                    debugStep++;
                    out.write(request);

                    // record the time when request is sent
                    TransferStats.lastSendTime = System.currentTimeMillis();
                    // add the length of request
                    TransferStats.bytesTransferred += request.length;
                    debugStep++;
                }
                // For types other than 0 and 6 nothing is written, so this call sends the request
                // with the connection's default method.
                int responseCode = connection.getResponseCode();
                // Measured from TransferStats.lastSendTime, which in this method only the posting
                // types update. The difference is narrowed to short.
                TransportCodec.lastLatency = (short)(System.currentTimeMillis() - TransferStats.lastSendTime);
                debugStep++;
                if (responseCode != HttpConnection.HTTP_OK) {
                    if (responseCode == HttpConnection.HTTP_UNAVAILABLE) {
                        this.status = 503;
                        return 503;
                    }
                    this.status = 42;
                } else if (!this.readResponse) {
                    this.status = 0;
                    return 0;

                } else {
                    // getLength returns -1 when the reply has no length header, so Math.max turns
                    // that into 0 before it is added to the byte count.
                    debugStep++;
                    // add the length of response
                    TransferStats.bytesTransferred += Math.max((int) connection.getLength(), 0);

                    in = connection.openInputStream();
                    switch (this.type) {
                    case 0:
                    case 6:
                        TransportCodec.decode(in, this.responseFields, true);
                    }
                    debugStep++;
                }
            } catch (SecurityException e) {
                if (this.type == 3) {
                    this.status = 404;
                } else {
                    this.status = 203;
                }
            } catch (IOException e) {
                if (this.type == 3) {
                    this.status = 404;
                } else {
                    this.status = 42;
                }
            } finally {
                // Runs on every exit from the try, including the returns of 503 and 0. Errors
                // while closing are swallowed so they cannot replace the status.
                debugStep++;
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException closeError) {
                    ;
                }

                try {
                    if (connection != null) {
                        connection.close();
                    }

                    connection = null;
                    activeCount--;
                } catch (IOException closeError) {
                    ;
                }

            }
        }

        // A set error overrides any status reached through the try block, but not the early
        // returns of 40, 503 or a skipped read.
        if (this.error != null) {
            this.status = 41;
        }

        // A zero status after a 200 reply to a type 0 or 6 request is replaced by the status field
        // from the decoded response; this unboxing throws if that field is absent. Other types
        // decode nothing, so their 200 reply stands as 0.
        if (this.status == 0 && (this.type == 0 || this.type == 6)) {
            this.status = ((Integer)this.responseFields.get(TransportCodec.statusKey)).intValue();
        }

        return this.status;
    }

    static {
        headerMagic = new byte[]{69, 71, 78, 1, 3, 1, 4, 0, 0, 6};
        initPacket = new byte[]{-2, 0, 0, 0, 18, 0, 69, 71, 78, 0, 2, 2, 5, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0};
        closePacket = new byte[]{-2, 0, 0, 0, 0, 1};

    }

}
