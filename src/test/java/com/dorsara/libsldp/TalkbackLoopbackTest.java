/*
 * Runs SldpPlayer with the talkback settings against live local sources and checks three things:
 * the connection and playback callbacks, the ICY metadata, and the PCM that reaches Robolectric's
 * shadow AudioTrack. Each test starts a source, either an ffmpeg or nginx process recorded through
 * start or a one-connection server thread, and then creates a stream. It then polls with
 * TestAudio.waitFor, which also runs the main looper so the listener's callbacks get delivered.
 * Callbacks become strings in events, which waitForEvent matches by prefix. Written PCM collects
 * in pcm. tearDown releases the player, kills every recorded process and detaches the PCM
 * listener.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Talkback as AudioStreamPlayer runs it (audio only, MediaSync off, 100 ms buffering, 30 s
 * threshold) against sources on 127.0.0.1: Debian's ffmpeg sending AAC in MPEG-TS over SRT,
 * nginx's RTMP module fed by ffmpeg, and small in-test Icecast and WebSocket servers. nginx tells
 * players when the publisher stops (publish_notify); without that the player's receive timeout
 * (10 s) ends the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkbackLoopbackTest {
    /**
     * Shared by the ffmpeg SRT listener URLs and by srtConfig in the tests that expect the keys to
     * match.
     */
    private static final String PASSPHRASE = "talkback-secret";

    /**
     * Holds one line per callback, such as "playback PLAYING SUCCESS" or "connection DISCONNECTED
     * AUTH_FAIL". The synchronized wrapper does not guard streaming, so readers that stream the
     * list lock it themselves, as waitForEvent does.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds every PCM byte written to any AudioTrack, in order. It is guarded by its own monitor
     * because the shadow calls pcmListener from whichever thread writes to the track, while the
     * test thread reads its size and contents.
     */
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcmListener = (track, data, format) -> {
        synchronized (pcm) {
            pcm.write(data, 0, data.length);
        }
    };
    /**
     * Holds every process started through start, so tearDown can kill it even when an assertion
     * fails halfway.
     */
    private final List<Process> processes = new ArrayList<>();
    private SldpPlayer player;

    @Before
    public void setUp() {
        AudioDecoderStandIn.install();
        ShadowAudioTrack.addAudioDataListener(pcmListener);
        // Callbacks are posted to the main looper, which under Robolectric only runs when a test
        // idles it. TestAudio.waitFor does that on each poll, so events fills only while some wait
        // is in progress.
        Handler main = new Handler(Looper.getMainLooper());
        player = new SldpPlayer();
        player.setListener(new SldpPlayer.PlayerListener() {
            @Override
            public void onConnectionStateChanged(int connectionId, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS error, JSONObject info) {
                // The info object is part of the string, so prefixes match the state and status
                // first, while contains checks can still see text the player puts in info.
                events.add("connection " + state + " " + error + " " + info);
            }

            @Override
            public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS error, String errMessage) {
                events.add("playback " + state + " " + error);
            }

            @Override
            public Handler getHandler() {
                return main;
            }

            @Override
            public void onRtmpMeta(int connectionId, JSONObject meta) {
            }

            @Override
            public void onIcyMeta(int connectionId, byte[] data) {
                // String.trim strips every char at or below U+0020, so it also drops the NUL
                // padding and lets the Icecast test match the title exactly.
                events.add("icy " + new String(data, StandardCharsets.UTF_8).trim());
            }
        });
    }

    @After
    public void tearDown() {
        player.release();
        // Runs even after a failed assertion, so no source outlives its test.
        for (Process p : processes) {
            p.destroyForcibly();
        }
        // The listener is registered through a static shadow method. Without removal, this test's
        // buffer would keep collecting audio from later tests.
        ShadowAudioTrack.removeAudioDataListener(pcmListener);
    }

    /**
     * Each call builds a fresh config, so no test sees fields that another test changed.
     */
    private static PlayerConfig talkbackConfig() {
        PlayerConfig config = new PlayerConfig();
        config.bufferingMs = 100;
        config.mode = SldpPlayer.MODE.AUDIO_ONLY;
        config.disableMediaSyncApi = true;
        config.thresholdMs = 30 * 1000;
        return config;
    }

    /**
     * pbkeylen 16 matches pbkeylen=16 in the ffmpeg listener URLs. A null passphrase is used
     * against the video-only sender, which sets no encryption.
     */
    private static SrtConfig srtConfig(int port, String passphrase) {
        SrtConfig srt = new SrtConfig();
        srt.host = "127.0.0.1";
        srt.port = port;
        srt.connectMode = 0;
        srt.latency = 120;
        srt.pbkeylen = 16;
        srt.passphrase = passphrase;
        return srt;
    }

    /**
     * Records the process before returning it, so tearDown kills it however the test ends.
     */
    private Process start(Process p) {
        processes.add(p);
        return p;
    }

    /**
     * Returns true as soon as any recorded line starts with prefix, including a line recorded
     * before the call. A test can therefore wait for an event that has already happened.
     */
    private boolean waitForEvent(String prefix, long timeoutMs) throws InterruptedException {
        return TestAudio.waitFor(() -> {
            synchronized (events) {
                return events.stream().anyMatch(e -> e.startsWith(prefix));
            }
        }, timeoutMs);
    }

    /**
     * ffmpeg binds its SRT listener some time after its process starts. Waiting until the port
     * shows up in /proc/net/udp keeps the player from connecting before anything listens. Ten
     * seconds without it fails the test.
     */
    private void waitForUdp(int port) throws InterruptedException {
        assertTrue("nothing listens on udp " + port, TestAudio.waitFor(() -> {
            try {
                return TestAudio.udpBound(port);
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000));
    }

    /** At least a second of PCM reaches the AudioTrack, and it is the 440 Hz sine that was sent. */
    private void assertSineReachesAudioTrack() throws InterruptedException {
        // Waits for 48000 * 2 * 3 / 2 = 144000 bytes, which is 1.5 s of 16-bit mono at 48 kHz. On
        // failure the message is the callback history.
        assertTrue(events.toString(), TestAudio.waitFor(() -> {
            synchronized (pcm) {
                return pcm.size() >= 48000 * 2 * 3 / 2;
            }
        }, 10000));
        byte[] bytes;
        synchronized (pcm) {
            bytes = pcm.toByteArray();
        }
        // Skip the decoder's first frames, which ramp up from silence.
        byte[] steady = java.util.Arrays.copyOfRange(bytes, 48000 * 2 / 2, bytes.length);
        // After skipping 48000 * 2 / 2 = 48000 bytes (0.5 s), at least one second remains. Its
        // zero crossings must give 440 Hz to within 20 Hz either way.
        double hz = TestAudio.frequency(steady, 48000);
        assertTrue("frequency " + hz, Math.abs(hz - 440) < 20);
    }

    @Test(timeout = 60000)
    public void srtSourcePlaysThenStops() throws Exception {
        // A free port is picked first and then handed to ffmpeg, which listens on it with the
        // shared passphrase.
        int port = TestAudio.freeUdpPort();
        Process sender = start(TestAudio.ffmpeg(concat(TestAudio.SINE_INPUT, List.of("-c:a", "aac", "-b:a", "64k",
                "-f", "mpegts", "srt://127.0.0.1:" + port + "?mode=listener&pbkeylen=16&passphrase=" + PASSPHRASE))));
        waitForUdp(port);
        int id = player.createStream(talkbackConfig(), srtConfig(port, PASSPHRASE));
        assertTrue(id > 0);
        // The first check needs only the callback. The second needs decoded audio of the right
        // pitch.
        assertTrue(events.toString(), waitForEvent("playback PLAYING SUCCESS", 15000));
        assertSineReachesAudioTrack();

        // destroy asks ffmpeg to end. The 15 s wait that follows is longer than the player's 10 s
        // receive timeout, so the disconnect must come either way.
        sender.destroy();
        assertTrue(events.toString(), waitForEvent("connection DISCONNECTED", 15000));
        // A stopped source must end as a disconnect, with no playback FAILED line anywhere in the
        // run.
        assertEquals(events.toString(), 0, events.stream().filter(e -> e.startsWith("playback FAILED")).count());
    }

    /**
     * A source without audio: the player reports NO_AUDIO_TRACK and closes the connection itself,
     * its receive thread ends, and the sender sees the link go.
     */
    @Test(timeout = 60000)
    public void srtSourceWithoutAudioIsClosed() throws Exception {
        int port = TestAudio.freeUdpPort();
        // Sends video-only H.264 at 10 frames per second with no passphrase, so the stream opens
        // but carries no audio.
        Process sender = start(TestAudio.ffmpeg(List.of("-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-pix_fmt", "yuv420p", "-c:v", "libx264", "-g", "10", "-f", "mpegts",
                "srt://127.0.0.1:" + port + "?mode=listener")));
        waitForUdp(port);
        player.createStream(talkbackConfig(), srtConfig(port, null));
        assertTrue(events.toString(), waitForEvent("connection DISCONNECTED NO_AUDIO_TRACK", 15000));
        // Scans every live thread's stack for a frame of SrtConnection or one of its nested
        // classes, whose names share that prefix. The check passes once no such frame remains,
        // within 5 s.
        assertTrue("receive thread still runs", TestAudio.waitFor(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> java.util.Arrays.stream(stack)
                        .anyMatch(f -> f.getClassName().startsWith(SrtConnection.class.getName()))), 5000));
        // ffmpeg reads an endless test source, so its exit within 10 s comes from losing the link.
        assertTrue("sender still connected", sender.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test(timeout = 60000)
    public void srtWrongPassphraseIsAuthFailure() throws Exception {
        int port = TestAudio.freeUdpPort();
        start(TestAudio.ffmpeg(concat(TestAudio.SINE_INPUT, List.of("-c:a", "aac", "-f", "mpegts",
                "srt://127.0.0.1:" + port + "?mode=listener&pbkeylen=16&passphrase=" + PASSPHRASE))));
        waitForUdp(port);
        // This uses the same listener as the playing test, but the key does not match, so the
        // callback must carry AUTH_FAIL specifically.
        player.createStream(talkbackConfig(), srtConfig(port, "not-the-passphrase"));
        assertTrue(events.toString(), waitForEvent("connection DISCONNECTED AUTH_FAIL", 15000));
    }

    @Test(timeout = 60000)
    public void rtmpSourceFromNginxPlaysThenStops() throws Exception {
        int port = TestAudio.freeTcpPort();
        File dir = Files.createTempDirectory("nginx").toFile();
        File conf = new File(dir, "nginx.conf");
        // daemon off and master_process off keep nginx as the single foreground process that start
        // records and tearDown kills. The pid file sits in the temporary directory, and
        // publish_notify has nginx tell players when the publisher leaves.
        Files.writeString(conf.toPath(), "daemon off;\nmaster_process off;\npid " + dir + "/nginx.pid;\n"
                + "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp { server { listen 127.0.0.1:" + port + "; chunk_size 4000;\n"
                + "  application live { live on; publish_notify on; } } }\n");
        // -p and -e point the prefix and error log into the temporary directory. Output is
        // discarded so that an unread pipe cannot stall nginx.
        start(new ProcessBuilder("nginx", "-p", dir.getPath(), "-e", dir + "/error.log", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        // A plain TCP connect serves as the readiness probe, retried until nginx accepts or 10 s
        // pass.
        assertTrue("nginx does not listen", TestAudio.waitFor(() -> {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000));
        String url = "rtmp://127.0.0.1:" + port + "/live/talkback";
        // ffmpeg publishes AAC in FLV to the live application under the name talkback, which is
        // the same URL the player reads.
        Process publisher = start(TestAudio.ffmpeg(concat(TestAudio.SINE_INPUT,
                List.of("-c:a", "aac", "-b:a", "64k", "-f", "flv", url))));

        player.createStream(talkbackConfig(), url);
        assertTrue(events.toString(), waitForEvent("playback PLAYING SUCCESS", 15000));
        assertSineReachesAudioTrack();

        // Stopping the publisher makes nginx notify the player, which must then report
        // DISCONNECTED within the wait.
        publisher.destroy();
        assertTrue(events.toString(), waitForEvent("connection DISCONNECTED", 15000));
    }

    /** An Icecast server: ICY header, ADTS audio with a metadata block every 8000 bytes. */
    @Test(timeout = 60000)
    public void icecastSourcePlaysAndCarriesMetadata() throws Exception {
        // Three seconds of the sine as ADTS bytes, sent below in slices of icy-metaint bytes.
        byte[] adts = TestAudio.adts(3);
        // Port 0 picks a free port, and a backlog of 1 fits the single connection. The thread's
        // try closes the server after that one accept.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                String request = readHeader(in);
                OutputStream out = s.getOutputStream();
                // Only a request that asks for ICY metadata and carries this exact Basic
                // authorization header gets audio. Any other request gets 401 and is closed.
                if (!request.contains("Icy-MetaData: 1") || !request.contains("Authorization: Basic dTpw")) {
                    out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                // icy-metaint 8000 tells the client that a metadata block follows every 8000 audio
                // bytes, matching the slicing of the loop below.
                out.write("ICY 200 OK\r\ncontent-type: audio/aacp\r\nicy-metaint: 8000\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                byte[] meta = "StreamTitle='Director';".getBytes(StandardCharsets.UTF_8);
                for (int off = 0; off < adts.length; off += 8000) {
                    out.write(adts, off, Math.min(8000, adts.length - off));
                    // The metadata length is one byte that counts 16-byte blocks. The 23-byte
                    // title gives (23 + 15) / 16 = 2.
                    out.write((meta.length + 15) / 16);
                    // Arrays.copyOf zero-pads the title to 2 * 16 = 32 bytes, the size the length
                    // byte announces.
                    out.write(java.util.Arrays.copyOf(meta, (meta.length + 15) / 16 * 16));
                    out.flush();
                    // Slices go out 200 ms apart. The last slice may be shorter than 8000 bytes
                    // and still gets a metadata block after it.
                    Thread.sleep(200);
                }
                // Keeps the connection open after the data, so the stream does not end while the
                // assertions run. When the player closes first, the write or sleep lands in the
                // catch.
                Thread.sleep(5000);
            } catch (Exception e) {
                // the player closed the connection
            }
        });
        thread.start();
        // The URL carries user info, and the test passes only if the player's request gets past
        // the header check above.
        player.createStream(talkbackConfig(), "http://u:p@127.0.0.1:" + server.getLocalPort() + "/talkback");
        assertTrue(events.toString(), waitForEvent("playback PLAYING SUCCESS", 15000));
        // Checked only after PLAYING, with 5 s more. The line holds the trimmed metadata text.
        assertTrue(events.toString(), waitForEvent("icy StreamTitle='Director';", 5000));
        assertSineReachesAudioTrack();
    }

    /** The WebSocket upgrade succeeds, and the connection then ends saying SLDP is not implemented. */
    @Test(timeout = 60000)
    public void sldpStopsAfterTheWebSocketWithAMessage() throws Exception {
        // Runs a one-connection WebSocket server on a free loopback port, which the thread's try
        // closes after its single accept.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        Thread thread = new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                String request = readHeader(s.getInputStream());
                requests.add(request);
                // With (?s) the pattern spans lines, and replaceAll leaves just the
                // Sec-WebSocket-Key value. If the header were absent, the whole request would
                // remain.
                String key = request.replaceAll("(?s).*Sec-WebSocket-Key: (\\S+).*", "$1");
                s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + SldpConnection.accept(key) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // Blocks until the player sends anything or closes, so the socket stays open after
                // the 101 reply.
                s.getInputStream().read();
            } catch (Exception e) {
                // closed
            }
        });
        thread.start();
        SldpConfig sldp = new SldpConfig();
        sldp.uri = "ws://127.0.0.1:" + server.getLocalPort() + "/live/talkback";
        player.createStream(talkbackConfig(), sldp);
        // The upgrade itself succeeds, yet the expected status is HANDSHAKE_FAIL, and the
        // explanatory text must appear in some callback line.
        assertTrue(events.toString(), waitForEvent("connection DISCONNECTED HANDSHAKE_FAIL", 15000));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.contains("does not implement SLDP")));
        // The request is stored before the 101 reply is written, so it is present once the player
        // has reacted to that reply.
        assertTrue(requests.toString(), requests.get(0).startsWith("GET /live/talkback HTTP/1.1"));
    }

    /**
     * Reads one byte at a time up to and including the blank line, so no byte after the header is
     * consumed. Each byte maps to one char, and at end of stream it returns whatever it has read.
     */
    private static String readHeader(InputStream in) throws java.io.IOException {
        StringBuilder header = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            header.append((char) c);
            if (header.toString().endsWith("\r\n\r\n")) {
                break;
            }
        }
        return header.toString();
    }

    /**
     * Returns a new list, leaving SINE_INPUT, an immutable List.of, untouched.
     */
    private static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }
}
