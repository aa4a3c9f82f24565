/*
 * Local score server for the game's online scores, speaking the format that
 * the client code (billiards.Session, TransportCodec) sends and reads. It keeps the submitted
 * scores in memory and answers table requests from them, best first.
 *
 * Start: java stubs/ScoreServer.java <port>   (port 0 = any free one; the bound URL is printed)
 * and give the game the JAD attribute  Score-Server-URL: http://127.0.0.1:<port>/
 *
 * Body of request and reply (TransportCodec): magic bytes, byte 0 request / 1 reply, byte flags,
 * short requestId, short field count, fields (byte key, byte type, value).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    static final byte[] MAGIC = {69, 71, 78, 1, 3, 1, 4, 0, 0, 6};
    static final int OP = 1, STATUS = 2, SCORE = 10, COUNT = 12, LABELS = 13, FORMAT = 14,
            START = 15, USER = 17, ROWS = 18, MESSAGE = 19;
    static final int CONNECT = 1, SUBMIT = 3, TABLE = 4, POLL = 6;

    static class Entry {
        final int id;
        final long score;
        final String[] labels;

        Entry(int id, long score, String[] labels) {
            this.id = id;
            this.score = score;
            this.labels = labels;
        }
    }

    static final List<Entry> entries = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("ScoreServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        Map<Integer, Object> request = new HashMap<>();
        byte flags;
        short requestId;
        try {
            for (byte b : MAGIC) {
                if (in.readByte() != b) throw new IOException("bad magic");
            }
            if (in.readByte() != 0) throw new IOException("not a request");
            flags = in.readByte();
            requestId = in.readShort();
            for (int n = in.readShort(); n > 0; n--) {
                int key = in.readByte();
                request.put(key, read(in));
            }
        } catch (IOException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        Map<Integer, Object> reply = new HashMap<>();
        reply.put(STATUS, 0);
        int op = (Byte) request.get(OP);
        if (op == SUBMIT) {
            reply.put(MESSAGE, "place " + submit((Long) request.get(SCORE), (String[]) request.get(LABELS)));
        } else if (op == TABLE) {
            reply.put(ROWS, table((Integer) request.get(START), (Byte) request.get(COUNT),
                    (String) request.get(FORMAT), (String) request.get(USER)));
        } else if (op != CONNECT && op != POLL) {
            reply.put(STATUS, 1);
        }
        byte[] body = write(flags, requestId, reply);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Stores the score and returns the place it takes (1 = best; equal scores keep their order). */
    static synchronized int submit(long score, String[] labels) {
        int place = 0;
        while (place < entries.size() && entries.get(place).score >= score) place++;
        entries.add(place, new Entry(entries.size() + 1, score, labels));
        return place + 1;
    }

    /** count rows from place start, or from the place of user plus start; each row formatted and split at "$$". */
    static synchronized String[] table(int start, int count, String format, String user) {
        if (user != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (user.equals(entries.get(i).labels[0])) {
                    start += i + 1;
                    break;
                }
            }
        }
        List<String> rows = new ArrayList<>();
        for (int p = Math.max(start, 1); p < Math.max(start, 1) + count && p <= entries.size(); p++) {
            Entry e = entries.get(p - 1);
            String row = format.replace("{i}", String.valueOf(e.id))
                    .replace("{p,2}", String.format("%02d", p))
                    .replace("{cs0}", e.labels.length > 0 ? e.labels[0] : "")
                    .replace("{cs1}", e.labels.length > 1 ? e.labels[1] : "")
                    .replace("{s}", String.valueOf(e.score));
            rows.addAll(List.of(row.split("\\$\\$", -1)));
        }
        return rows.toArray(new String[0]);
    }

    static Object read(DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case 'b': return in.readByte();
            case 'i': return in.readInt();
            case 'l': return in.readLong();
            case 's': return in.readUTF();
            case 'x': return in.readNBytes(in.readInt());
            case 'a': {
                String[] strings = new String[in.readShort()];
                for (int i = 0; i < strings.length; i++) strings[i] = in.readUTF();
                return strings;
            }
            default: throw new IOException("bad field type");
        }
    }

    static byte[] write(byte flags, short requestId, Map<Integer, Object> fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(MAGIC);
        out.writeByte(1);
        out.writeByte(flags);
        out.writeShort(requestId);
        out.writeShort(fields.size());
        for (Map.Entry<Integer, Object> f : fields.entrySet()) {
            out.writeByte(f.getKey());
            if (f.getValue() instanceof Integer) {
                out.writeByte('i');
                out.writeInt((Integer) f.getValue());
            } else if (f.getValue() instanceof String) {
                out.writeByte('s');
                out.writeUTF((String) f.getValue());
            } else {
                String[] strings = (String[]) f.getValue();
                out.writeByte('a');
                out.writeShort(strings.length);
                for (String s : strings) out.writeUTF(s);
            }
        }
        return bytes.toByteArray();
    }
}
