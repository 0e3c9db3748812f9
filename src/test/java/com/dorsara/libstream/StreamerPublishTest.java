/*
 * Publishes a fixed two-second clip through a Streamer and checks what the receiver gets. For real
 * streams it starts ffmpeg as a listener, waits through /proc/net until the port is open,
 * connects, waits for the bytes sent to reach the clip's size, releases the connection, and then
 * parses ffmpeg's log for both codecs and a frame count. The login and failure tests instead run
 * small socket servers on background threads; these record what the client sent and answer with
 * rejections. Listener callbacks are posted to the main looper, so waitFor() idles that looper
 * while it polls the shared events list by prefix.
 */
package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Streamer publishes the test media to receivers on 127.0.0.1: Debian's ffmpeg for RTMP, RTSP,
 * SRT and RIST, small fake servers for the login failures.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamerPublishTest {
    /**
     * Filled by the listener on the main looper and read by waitFor(); iterating it there holds
     * the list's lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Streamer streamer;
    /**
     * Sum of the payload sizes of every test frame, used as the total that getBytesSent() must
     * reach before a connection is released.
     */
    private long mediaBytes;

    @Before
    public void setUp() throws Exception {
        streamer = new Streamer() {
        };
        // Callbacks posted to this handler run only when a test idles the main looper, which
        // waitFor() does on each round.
        Handler handler = new Handler(Looper.getMainLooper());
        streamer.setListener(new Streamer.Listener() {
            @Override
            public Handler getHandler() {
                return handler;
            }

            @Override
            public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject info) {
                // Each event reads as "STATE STATUS info", e.g. "DISCONNECTED AUTH_FAIL {...}",
                // and the tests match it by prefix.
                events.add(state + " " + status + " " + info);
            }

            @Override
            public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
            }

            @Override
            public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
            }

            @Override
            public void onRecordStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
            }

            @Override
            public void onSnapshotStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
            }
        });
        streamer.setMaxBufferItems(1000);
        TestMedia media = new TestMedia();
        // Queues the formats and all frames before any connection exists; each connection created
        // later is then expected to deliver this whole clip.
        media.fill(streamer.getMediaSource());
        for (MediaFrame frame : media.frames) {
            mediaBytes += frame.getData().length;
        }
    }

    @After
    public void tearDown() {
        streamer.release();
    }

    @Test
    public void rtmpReceiverSeesVideoAndAudio() throws Exception {
        String url = "rtmp://127.0.0.1:" + freePort() + "/live/test";
        // With -listen 1, ffmpeg acts as the RTMP server, so the Streamer connects as a client to
        // the same URL.
        assertStreamReachesFfmpeg(() -> streamer.createConnection(config(url)), TCP, url, "-listen", "1", "-i", url);
    }

    @Test
    public void rtspReceiverSeesVideoAndAudio() throws Exception {
        String url = "rtsp://127.0.0.1:" + freePort() + "/live/test";
        // -rtsp_flags listen makes ffmpeg wait for an incoming RTSP publish on this URL instead of
        // connecting out.
        assertStreamReachesFfmpeg(() -> streamer.createConnection(config(url)), TCP, url, "-rtsp_flags", "listen", "-i", url);
    }

    @Test
    public void srtCallerReachesListener() throws Exception {
        int port = freeUdpPort();
        // The same passphrase is used on both ends so the SRT handshake succeeds; compare
        // srtWrongPassphraseIsAuthFail.
        SrtConfig config = srt(port, "passphrase-0123");
        assertStreamReachesFfmpeg(() -> streamer.createConnection(config), UDP, "srt://127.0.0.1:" + port,
                "-i", "srt://127.0.0.1:" + port + "?mode=listener&passphrase=passphrase-0123");
    }

    @Test
    public void srtWrongPassphraseIsAuthFail() throws Exception {
        int port = freeUdpPort();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-nostdin", "-i",
                "srt://127.0.0.1:" + port + "?mode=listener&passphrase=passphrase-0123", "-f", "null", "-")
                .redirectOutput(new File("/dev/null")).redirectError(new File("/dev/null")).start();
        try {
            awaitListening(UDP, port);
            // Mismatched passphrase: the test expects the Streamer to report AUTH_FAIL rather than
            // CONN_FAIL.
            streamer.createConnection(srt(port, "another-passphrase"));
            assertTrue(events.toString(), waitFor("DISCONNECTED AUTH_FAIL", 10000));
        } finally {
            ffmpeg.destroyForcibly();
        }
    }

    @Test
    public void ristReachesReceiver() throws Exception {
        int port = freeUdpPort();
        RistConfig config = new RistConfig();
        config.uri = "rist://127.0.0.1:" + port;
        config.profile = RistConfig.RIST_PROFILE.MAIN;
        // RIST has no end of stream: ffmpeg stops after 1.5 s of the 2 s test media.
        assertStreamReachesFfmpeg(() -> streamer.createConnection(config), UDP, config.uri,
                "-analyzeduration", "1000000", "-i", "rist://@127.0.0.1:" + port, "-t", "1.5");
    }

    @Test
    public void nothingListeningIsConnFail() throws Exception {
        // freePort() closes its probe socket, so nothing listens on the port and the TCP connect
        // is refused.
        for (String scheme : new String[]{"rtmp", "rtsp"}) {
            events.clear();
            streamer.createConnection(config(scheme + "://127.0.0.1:" + freePort() + "/live/test"));
            assertTrue(events.toString(), waitFor("DISCONNECTED CONN_FAIL", 10000));
        }
        events.clear();
        // A null passphrase means the failure can only come from the missing listener, not from
        // encryption settings.
        streamer.createConnection(srt(freeUdpPort(), null));
        assertTrue(events.toString(), waitFor("DISCONNECTED CONN_FAIL", 10000));
    }

    @Test
    public void badUriIsRefused() {
        // -1 means the URI is refused before any connect is tried: first an unsupported scheme,
        // then an RTMP URL whose path holds an app but no stream name.
        assertEquals(-1, streamer.createConnection(config("http://127.0.0.1/live/test")));
        assertEquals(-1, streamer.createConnection(config("rtmp://127.0.0.1/onlyapp")));
    }

    @Test
    public void rtmpLoginDemandReachesTheListenerWithServerText() throws Exception {
        // Also stores the server's port in the port field used on the next line.
        List<String> apps = fakeRtmpServer();
        streamer.createConnection(config("rtmp://127.0.0.1:" + port + "/live/test"));
        assertTrue(events.toString(), waitFor("DISCONNECTED AUTH_FAIL", 10000));
        // The last event's info carries the server's description text, which names authmod=adobe.
        assertTrue(events.toString(), events.get(events.size() - 1).contains("authmod=adobe"));
        // Without credentials the client stops after the first rejection, so the server saw
        // exactly one connect, to the plain app "live".
        assertEquals(Collections.singletonList("live"), apps);
    }

    @Test
    public void rtmpAdobeLoginAnswersTheChallenge() throws Exception {
        List<String> apps = fakeRtmpServer();
        ConnectionConfig config = config("rtmp://127.0.0.1:" + port + "/live/test");
        config.auth = Streamer.AUTH.RTMP;
        config.username = "u";
        config.password = "p";
        streamer.createConnection(config);
        assertTrue(events.toString(), waitFor("DISCONNECTED AUTH_FAIL", 10000));
        // Three connects in turn: plain, then with the user to fetch the salt and challenge, then
        // with the response, which the fake server answers with authfailed.
        assertEquals(apps.toString(), 3, apps.size());
        assertEquals("live?authmod=adobe&user=u", apps.get(1));
        Matcher m = Pattern.compile("live\\?authmod=adobe&user=u&challenge=(\\w+)&response=([^&]+)&opaque=OP").matcher(apps.get(2));
        assertTrue(apps.get(2), m.matches());
        // Recomputes the Adobe response: hash = Base64(MD5("u" + "SALT" + "p")), then
        // Base64(MD5(hash + "OP" + challenge)), where the challenge is the one the client put in
        // its third app string.
        String hash = Base64.encodeToString(ByteUtils.md5("uSALTp"), Base64.NO_WRAP);
        assertEquals(Base64.encodeToString(ByteUtils.md5(hash + "OP" + m.group(1)), Base64.NO_WRAP), m.group(2));
    }

    @Test
    public void rtspTwice401IsAuthFail() throws Exception {
        // One entry per request the server received: the Authorization header value, or empty when
        // the request had none.
        List<String> authorizations = Collections.synchronizedList(new ArrayList<>());
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                // Answers every request with a 401 that offers both Basic and Digest; the loop
                // ends when the client closes and readHead throws.
                while (true) {
                    String head = readHead(in);
                    Matcher m = Pattern.compile("(?m)^Authorization: ([^\r\n]*)").matcher(head);
                    authorizations.add(m.find() ? m.group(1) : "");
                    // CSeq is set to the number of requests received so far (1, then 2, ...).
                    out.write(("RTSP/1.0 401 Unauthorized\r\nCSeq: " + authorizations.size()
                            + "\r\nWWW-Authenticate: Basic realm=\"r\"\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n1\", qop=\"auth\"\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
        });
        thread.start();
        try {
            ConnectionConfig config = config("rtsp://127.0.0.1:" + server.getLocalPort() + "/live/test");
            config.username = "u";
            config.password = "p";
            streamer.createConnection(config);
            assertTrue(events.toString(), waitFor("DISCONNECTED AUTH_FAIL", 10000));
            // The first request carries no credentials and the second carries Digest; a second 401
            // must end the attempt with no third request.
            assertEquals(2, authorizations.size());
            String digest = authorizations.get(1);
            Matcher m = Pattern.compile("cnonce=\"(\\w+)\"").matcher(digest);
            assertTrue(digest, m.find());
            // Expected digest for the retried OPTIONS request, using realm r, nonce n1, nonce
            // count 00000001, qop auth and the cnonce the client sent.
            String response = RtspConnection.digestResponse("u", "r", "p", "OPTIONS",
                    "rtsp://127.0.0.1:" + server.getLocalPort() + "/live/test", "n1", "00000001", m.group(1), "auth");
            // The client must pick Digest over the Basic challenge offered in the same response.
            assertTrue(digest, digest.startsWith("Digest username=\"u\"") && digest.contains("response=\"" + response + "\""));
        } finally {
            // Closing the server socket ends a pending accept(); an accepted socket stays open
            // until the peer closes, so join waits at most 5 s.
            server.close();
            thread.join(5000);
        }
    }

    /**
     * Kernel socket tables read by awaitListening(); the choice of table also decides which socket
     * state counts as ready.
     */
    private static final String TCP = "/proc/net/tcp";
    private static final String UDP = "/proc/net/udp";

    /**
     * Starts ffmpeg with the given input, connects, and checks that ffmpeg decodes both tracks once
     * the connection has sent the whole test media.
     */
    private void assertStreamReachesFfmpeg(IntSupplier connect, String proc, String url, String... input) throws Exception {
        // ffmpeg's stderr goes to this file; after ffmpeg exits, the stream summary and the frame=
        // progress lines are parsed from it.
        File log = File.createTempFile("ffmpeg", ".log");
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-nostdin"));
        command.addAll(List.of(input));
        command.addAll(List.of("-f", "null", "-"));
        Process ffmpeg = new ProcessBuilder(command).redirectOutput(new File("/dev/null")).redirectError(log).start();
        try {
            // Reading the kernel table instead of probing the port keeps the listener's only
            // accept free for the Streamer.
            awaitListening(proc, Uri.parse(url).getPort());
            int id = connect.getAsInt();
            assertTrue(id >= 0);
            assertTrue(events.toString(), waitFor("RECORD SUCCESS", 10000));
            long deadline = System.currentTimeMillis() + 10000;
            // Polls for up to 10 s; if the deadline passes first, the test goes on and the ffmpeg
            // checks catch a short stream.
            while (streamer.getBytesSent(id) < mediaBytes && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // The connection must not have dropped any data.
            assertEquals(0, streamer.getBytesLost(id));
            // Releasing ends the stream, so ffmpeg reaches end of input and exits; the RIST case
            // relies on -t instead.
            streamer.releaseConnection(id);
            assertTrue("ffmpeg did not finish", ffmpeg.waitFor(20, TimeUnit.SECONDS));
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("Video: h264") && text.contains("Audio: aac"));
            // Keeps the last frame= value, which is the final count ffmpeg reported.
            Matcher frames = Pattern.compile("frame=\\s*(\\d+)").matcher(text);
            int count = 0;
            while (frames.find()) {
                count = Integer.parseInt(frames.group(1));
            }
            // At least 15 video frames: the clip has 20 at 10 fps, and the RIST case reads only
            // 1.5 s of it.
            assertTrue(text, count >= 15);
        } finally {
            ffmpeg.destroyForcibly();
            log.delete();
        }
    }

    /**
     * Port of the latest fakeRtmpServer(), set before its thread starts and read by the RTMP login
     * tests.
     */
    private int port;

    /**
     * Accepts RTMP connections and rejects each connect the way an Adobe-login server does.
     */
    private List<String> fakeRtmpServer() throws IOException {
        // App strings from each connect command, in the order they arrived.
        List<String> apps = Collections.synchronizedList(new ArrayList<>());
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        Thread thread = new Thread(() -> {
            try (ServerSocket ss = server) {
                // The 10 s accept timeout makes the thread end, through the ignored exception,
                // once the client stops reconnecting.
                ss.setSoTimeout(10000);
                // Up to three connections: the plain connect, the Adobe login request and the
                // login response.
                for (int i = 0; i < 3; i++) {
                    try (Socket s = ss.accept()) {
                        InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream();
                        // The client's C0 and C1: one version byte plus 1536 bytes.
                        RtmpConnection.readFully(in, 1537);
                        // S0 carries version 3, followed by zeroed S1 and S2; the client's
                        // 1536-byte C2 is read next.
                        byte[] s0s1s2 = new byte[1 + 2 * 1536];
                        s0s1s2[0] = 3;
                        out.write(s0s1s2);
                        RtmpConnection.readFully(in, 1536);
                        RtmpConnection.ChunkReader reader = new RtmpConnection.ChunkReader(in);
                        while (true) {
                            RtmpConnection.Message m = reader.read();
                            // Type 1 is Set Chunk Size; the reader must use the new size for every
                            // chunk that follows.
                            if (m.type == 1) {
                                reader.chunkSize = ByteBuffer.wrap(m.payload).getInt();
                                continue;
                            }
                            List<Object> cmd = Amf0.decode(ByteBuffer.wrap(m.payload));
                            // The connect command decodes as its name, the transaction id, and
                            // then the command object that holds app.
                            String app = (String) ((Map<?, ?>) cmd.get(2)).get("app");
                            apps.add(app);
                            // The answers escalate: authfailed once a response is present, then
                            // needauth with salt SALT, challenge CH and opaque OP once
                            // authmod=adobe is asked for, and otherwise a 403 that names
                            // authmod=adobe.
                            String desc = app.contains("response=") ? "?reason=authfailed"
                                    : app.contains("authmod=adobe") ? "?reason=needauth&user=u&salt=SALT&challenge=CH&opaque=OP"
                                    : "[ code=403 need auth; authmod=adobe ]";
                            Map<String, Object> info = new LinkedHashMap<>();
                            info.put("level", "error");
                            info.put("code", "NetConnection.Connect.Rejected");
                            info.put("description", "[ AccessManager.Reject ] : [ authmod=adobe ] : " + desc);
                            // Sent as _error for transaction 1 with a Connect.Rejected info
                            // object; the loop then breaks and the socket closes, so each step
                            // needs a new connection.
                            RtmpConnection.writeMessage(out, 128, 3, 20, 0, 0, Amf0.encode("_error", 1.0, null, info));
                            break;
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a thread still waiting in accept() does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return apps;
    }

    private static SrtConfig srt(int port, String passphrase) {
        SrtConfig config = new SrtConfig();
        config.host = "127.0.0.1";
        config.port = port;
        config.passphrase = passphrase;
        return config;
    }

    private static ConnectionConfig config(String uri) {
        ConnectionConfig config = new ConnectionConfig();
        config.uri = uri;
        return config;
    }

    /**
     * Each round first runs pending main-looper messages so that listener callbacks reach events,
     * then returns true as soon as any event starts with the prefix.
     */
    private boolean waitFor(String prefix, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        return true;
                    }
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static int freePort() throws IOException {
        // Binds an ephemeral port and closes it again; the number stays free only until something
        // else takes it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Waits until something listens on 127.0.0.1:port (TCP) or has it bound (UDP), without
     * connecting to it.
     */
    private static void awaitListening(String proc, int port) throws Exception {
        String local = String.format(Locale.US, "0100007F:%04X", port);
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (String line : Files.readAllLines(Paths.get(proc))) {
                String[] f = line.trim().split("\\s+");
                // Column 3 is the socket state: 0A means listening for TCP, and 07 is how a bound,
                // unconnected UDP socket appears.
                if (f.length > 3 && f[1].equals(local) && f[3].equals(proc.equals(TCP) ? "0A" : "07")) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing listens on " + port);
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time up to the blank line that ends an RTSP header block, mapping
        // each byte to one char.
        while (!sb.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("closed");
            }
            sb.append((char) c);
        }
        return sb.toString();
    }
}
