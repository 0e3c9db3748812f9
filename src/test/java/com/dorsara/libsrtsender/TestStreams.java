package com.dorsara.libsrtsender;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sample H.264/AAC data shaped the way SrtStreamConnection hands it to SrtSender. */
final class TestStreams {
    static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80, (byte) 0xbf, (byte) 0xe5};
    static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    /** AUD, SPS, PPS, each followed by a start code, as SrtStreamConnection builds it. */
    static final byte[] PREFIX = concat(new byte[]{0, 0, 0, 1, 9, (byte) 0xf0, 0, 0, 0, 1}, SPS,
            new byte[]{0, 0, 0, 1}, PPS, new byte[]{0, 0, 0, 1});

    /**
     * Fake NAL unit: the given header byte, then bytes cycling 1..250. No payload byte is zero, so
     * no start code can appear inside it. size must be at least 1.
     */
    static byte[] slice(int nalHeader, int size) {
        byte[] b = new byte[size];
        b[0] = (byte) nalHeader;
        for (int i = 1; i < size; i++) {
            b[i] = (byte) (i % 250 + 1); // no start-code-like zero runs
        }
        return b;
    }

    /** The demuxer's video output for one NAL unit: 4-byte length, then the unit. */
    static byte[] lengthPrefixed(byte[] nal) {
        // Big-endian 32-bit length, e.g. 2500 bytes gives 00 00 09 C4.
        return concat(new byte[]{(byte) (nal.length >>> 24), (byte) (nal.length >>> 16),
                (byte) (nal.length >>> 8), (byte) nal.length}, nal);
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int i = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, i, p.length);
            i += p.length;
        }
        return out;
    }

    /**
     * Binding port 0 lets the OS pick a free loopback port. The socket is closed on return so the
     * caller can bind that port itself.
     */
    static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Records what the demuxer delivers: {data, pts, dts, keyFrame} and {data, pts}. */
    static final class Collector implements SrtSender.SrtListener {
        /**
         * Synchronized, so appends from callbacks and reads by the test need no extra locking.
         */
        final List<Object[]> video = Collections.synchronizedList(new ArrayList<>());
        final List<Object[]> audio = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void processVideoMessage(byte[] data, long pts, long dts, boolean keyFrame) {
            video.add(new Object[]{data, pts, dts, keyFrame});
        }

        @Override
        public void processAudioMessage(byte[] data, long pts) {
            audio.add(new Object[]{data, pts});
        }
    }
}
