/*
 * Runs SrtSender in both roles over loopback SRT: one instance calls, and the other listens and
 * demuxes into a Collector. Both are started up before each test and cleaned up after it. The
 * receiver's blocking connect runs on another thread through listen, so the test thread can
 * connect the caller and then join the accept. The tests cover three cases: an intact TS round
 * trip with timing, stream types and AAC config; a passphrase mismatch; and a port with no
 * listener.
 */
package com.dorsara.libsrtsender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SRT on 127.0.0.1: a sender (role 1, caller) against this package's receiver (role 2, listener). */
public class SrtLoopbackTest {
    private static final String PASSPHRASE = "correct horse battery";
    private final SrtSender sender = new SrtSender();
    private final SrtSender receiver = new SrtSender();
    private final TestStreams.Collector got = new TestStreams.Collector();
    private int port;

    @Before
    public void setUp() throws Exception {
        assertEquals(0, sender.srtStartup());
        assertEquals(0, receiver.srtStartup());
        port = TestStreams.freeUdpPort();
    }

    @After
    public void tearDown() {
        sender.srtCleanup();
        receiver.srtCleanup();
    }

    /** The receiver's srtConnect blocks until a caller is accepted; it runs on its own thread. */
    private CompletableFuture<Integer> listen(int[] err) {
        receiver.addListener(7, got);
        receiver.register(7, 2, true, PASSPHRASE, 16, 120, 0, null);
        // Runs on the common ForkJoin pool. The future yields srtConnect's result: 0 once a caller
        // is accepted, or -1 when the wait ends otherwise.
        return CompletableFuture.supplyAsync(() -> receiver.srtConnect(7, 1, "127.0.0.1", port, err));
    }

    @Test(timeout = 20000)
    public void callerDeliversTsIntact() throws Exception {
        CompletableFuture<Integer> accepted = listen(new int[1]);
        int[] err = {0};
        sender.register(1, 1, true, PASSPHRASE, 16, 120, 0, "live/cam1", 1);
        // The caller connects first, and the accept is then checked within 5 s.
        assertEquals(0, sender.srtConnect(1, 0, "127.0.0.1", port, err));
        assertEquals(0, (int) accepted.get(5, TimeUnit.SECONDS));

        byte[] idr = TestStreams.slice(0x65, 5000);
        byte[] aac = TestStreams.slice(0x21, 400);
        assertEquals(0, sender.sendPatPmt(1, 0x1b, 0x0f, err));
        // A value of 1000000 over a timescale of 1000000 is one second.
        assertEquals(0, sender.sendVideoFrame(1, 0x1b, TestStreams.PREFIX, 1000000, 1000000, idr, true, err));
        assertEquals(0, sender.sendAacFrame(1, 2, 4, 2, 1010000, 1000000, aac, false, err));
        assertEquals(0, sender.sendVideoFrame(1, 0x1b, TestStreams.PREFIX, 1040000, 1000000,
                TestStreams.slice(0x41, 300), false, err));

        long deadline = System.currentTimeMillis() + 5000;
        // Polls with 50 ms receives until both a video and an audio frame have arrived or 5 s have
        // passed. A receive that returns 0 pauses 10 ms before the next poll.
        while ((got.video.isEmpty() || got.audio.isEmpty()) && System.currentTimeMillis() < deadline) {
            int[] rxErr = {0};
            if (receiver.receive(7, 50, rxErr) == 0) {
                Thread.sleep(10);
            }
        }
        assertArrayEquals(TestStreams.lengthPrefixed(idr), (byte[]) got.video.get(0)[0]);
        // One second on the 90 kHz MPEG-TS clock is 90000 ticks, shifted here by the muxer's
        // PTS_OFFSET.
        assertEquals(90000L + TsMuxer.PTS_OFFSET, got.video.get(0)[1]);
        assertEquals(true, got.video.get(0)[3]);
        assertArrayEquals(aac, (byte[]) got.audio.get(0)[0]);
        int[] pids = new int[2];
        int[] types = new int[2];
        receiver.getActualIds(7, pids, types);
        // 0x1b and 0x0f are the MPEG-TS stream types for H.264 and ADTS AAC, as given to
        // sendPatPmt.
        assertArrayEquals(new int[]{0x1b, 0x0f}, types);
        // As an AudioSpecificConfig these bits read 00010 0100 0010 000. That gives object type 2,
        // sampling index 4 and channel configuration 2, the same 2, 4, 2 passed to sendAacFrame.
        assertArrayEquals(new byte[]{0x12, 0x10}, receiver.getConfigRecord(7, 4));

        CBytePerfMon stats = new CBytePerfMon();
        assertEquals(0, sender.getSrtStats(1, stats));
        // Each TS packet is 188 bytes, so five packets mean at least 940 bytes.
        assertTrue(stats.pktSentTotal >= 5 && stats.byteSentTotal >= 5 * 188 && stats.msRTT >= 0);
        sender.srtClose(1);
        assertEquals(-1, sender.sendPatPmt(1, 0x1b, 0x0f, err));
        // After close, the same call fails with error code 3.
        assertEquals(3, err[0]);
    }

    @Test(timeout = 20000)
    public void wrongPassphraseIsAuthFailure() throws Exception {
        int[] rxErr = {0};
        CompletableFuture<Integer> accepted = listen(rxErr);
        int[] err = {0};
        sender.register(2, 1, true, "not the passphrase", 16, 120, 0, null, 0);
        assertEquals(-1, sender.srtConnect(2, 0, "127.0.0.1", port, err));
        // The caller reports the passphrase mismatch as error code 1.
        assertEquals(1, err[0]);
        receiver.srtClose(7); // ends the listener's wait
        assertEquals(-1, (int) accepted.get(5, TimeUnit.SECONDS));
    }

    @Test(timeout = 20000)
    public void nothingListeningIsConnectionFailure() {
        int[] err = {0};
        // Unencrypted, and aimed at a free port that nothing has bound.
        sender.register(3, 1, false, null, 0, 120, 0, null, 0);
        assertEquals(-1, sender.srtConnect(3, 0, "127.0.0.1", port, err));
        // Either code 2 or code 3 is accepted when no listener answers.
        assertTrue("err " + err[0], err[0] == 2 || err[0] == 3);
    }
}
