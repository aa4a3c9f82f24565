/*
 * Runs stubs/ScoreServer.java in a separate JVM for the whole class, then builds Sessions on a
 * fake MicroEmulator whose only answer is getAppProperty, read from a Properties object. Calls
 * records each listener callback as text, so the first two tests can compare the exact order.
 * TransportCodec.process() is called explicitly, and the assertions right after it expect all
 * queued work to be done.
 */
package billiards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpServer;

/** Session and HttpOperation against the stand-in score server in stubs/, started as its README says. */
public class SessionTest {
    static Process server;
    static String serverUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // Launches the source file with the running JDK's java. Port 0 lets the server pick a free
        // port, and stderr is merged so that an error line arrives instead of the URL.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/ScoreServer.java", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        serverUrl = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Records the listener calls in order. */
    static class Calls implements SessionListener {
        final List<String> calls = new ArrayList<>();
        String[] rows;

        public void onResult(int code, byte value) { calls.add("result " + code); }
        /**
         * rows keeps only the last array passed.
         */
        public void fillScoreRows(int code, String[] value) { calls.add("rows " + code); rows = value; }
        public void onReply(int code, String text) { calls.add("reply " + code); }
        public void setCode(int code) { calls.add("poll " + code); }
    }

    /** A session of a MIDlet whose JAD holds Score-Server-URL = url (none when null). */
    static Session open(String url, Calls calls) {
        Properties jad = new Properties();
        if (url != null) {
            jad.setProperty("Score-Server-URL", url);
        }
        // Replaces the emulator that MIDletBridge holds, so each open() swaps the JAD that later
        // lookups see; methods other than getAppProperty return null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getAppProperty") ? jad.getProperty((String) args[0]) : null));
        MIDlet app = new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        };
        Session.enabled = true;
        return new Session(app, "cns2://a=APP_ID;b=None-UK;", "APP_KEY", calls);
    }

    @Test
    public void submittedScoresComeBackBestFirst() {
        Calls calls = new Calls();
        Session session = open(serverUrl, calls);
        session.setLanguage("en-");
        session.setTable("hts://APP_ID-Scores");
        session.submitScore(120, new byte[] {1, 2, 3}, (byte) 3, new String[] {"ANN", "info_2"}, "{cs0}$${cs1}");
        session.submitScore(4500, new byte[] {1, 2, 3}, (byte) 3, new String[] {"BOB", "info_2"}, "{cs0}$${cs1}");
        session.requestTable(1, 10, "{i}$${p,2}.{cs0} ({s})", "o", null);
        session.poll();
        TransportCodec.process();

        assertEquals(Arrays.asList("result 0", "reply 0", "reply 0", "rows 0", "poll 0"), calls.calls);
        // Rows come back split at "$$", two per score: the server's entry id, then the place and
        // name. BOB was stored second (id 2), but his 4500 beats 120, so the format gives
        // "2$$01.BOB (4500)".
        assertArrayEquals(new String[] {"2", "01.BOB (4500)", "1", "02.ANN (120)"}, calls.rows);
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port that nothing listens on, so the request
        // cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Calls down = new Calls();
        Session session = open("http://127.0.0.1:" + closedPort + "/", down);
        session.requestTable(1, 10, "{i}$${p,2}.{cs0} ({s})", "o", null);
        TransportCodec.process();
        assertEquals(Arrays.asList("result 42", "rows 42"), down.calls);

        Calls unset = new Calls();
        // With no Score-Server-URL, the listener only hears result 40 and gets no rows call.
        open(null, unset);
        TransportCodec.process();
        assertEquals(Arrays.asList("result 40"), unset.calls);
    }

    @Test
    public void aPlainOkToAnOperationThatReadsNoFieldsIsSuccess() throws Exception {
        HttpServer ok = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ok.createContext("/", exchange -> {
            // A length of -1 sends status 200 with an empty body, so the operation reads no reply
            // fields.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        ok.start();
        try {
            HttpOperation op = new HttpOperation("http://127.0.0.1:" + ok.getAddress().getPort() + "/", null, (byte) 0);
            op.type = 3;
            assertEquals(0, op.execute());
        } finally {
            ok.stop(0);
        }
    }
}
