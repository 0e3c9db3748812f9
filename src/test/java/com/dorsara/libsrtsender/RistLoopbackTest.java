/*
 * Sends MPEG-TS over RIST from SrtSender to a librist receiver on loopback and checks that the
 * frames come through unchanged after demuxing. The receiver side is bound directly through JNA.
 * It is created, given a listening peer on a free UDP port, and started before the sender
 * connects. Each loop round sends PAT/PMT, one H.264 IDR slice and one AAC frame, then drains
 * whatever the receiver holds into a TsDemuxer. After close, the sender's calls for that id return
 * -1.
 */
package com.dorsara.libsrtsender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.junit.Test;

/** RIST (main profile) on 127.0.0.1: SrtSender sends to a librist receiver. */
public class RistLoopbackTest {

    /** The receiving half of librist, used only here. */
    interface RistReceiver extends Library {
        /**
         * JNA maps each method to the native librist function of the same name.
         */
        RistReceiver INSTANCE = Native.load("rist", RistReceiver.class);

        int rist_receiver_create(PointerByReference ctx, int profile, Pointer loggingSettings);

        /**
         * The loop below treats a negative result or a null block as nothing more to read.
         */
        int rist_receiver_data_read2(Pointer ctx, PointerByReference dataBlock, int timeoutMs);

        int rist_receiver_data_block_free2(PointerByReference dataBlock);
    }

    @Test(timeout = 20000)
    public void senderDeliversTsToRistReceiver() throws Exception {
        int port = TestStreams.freeUdpPort();
        LibRist rist = LibRist.INSTANCE;
        PointerByReference rxCtx = new PointerByReference();
        // Profile 1 is librist's main profile, the same 1 given to ristRegister below.
        assertEquals(0, RistReceiver.INSTANCE.rist_receiver_create(rxCtx, 1, null));
        Pointer rx = rxCtx.getValue();
        PointerByReference config = new PointerByReference();
        // The @ before the address makes this peer listen on the port. buffer=200 matches the
        // sender's URL.
        assertEquals(0, rist.rist_parse_address2("rist://@127.0.0.1:" + port + "?buffer=200", config));
        assertEquals(0, rist.rist_peer_create(rx, new PointerByReference(), config.getValue()));
        // The parsed config is freed once the peer has been created from it.
        rist.rist_peer_config_free2(config);
        assertEquals(0, rist.rist_start(rx));

        SrtSender sender = new SrtSender();
        sender.ristRegister(4, 1);
        assertEquals(0, sender.ristConnect(4, "rist://127.0.0.1:" + port + "?buffer=200", 1));
        byte[] idr = TestStreams.slice(0x65, 4000);
        byte[] aac = TestStreams.slice(0x21, 350);
        TsDemuxer demuxer = new TsDemuxer();
        TestStreams.Collector got = new TestStreams.Collector();
        int[] err = {0};
        long deadline = System.currentTimeMillis() + 8000;
        // RIST has no handshake before data: keep sending until the receiver hands data out.
        for (int i = 0; got.video.isEmpty() || got.audio.isEmpty(); i++) {
            assertTrue("nothing received in time", System.currentTimeMillis() < deadline);
            assertEquals(0, sender.sendPatPmt(4, 0x1b, 0x0f, err));
            // Timestamps advance by 40000 per round against a base of 1000000, which is 40 ms per
            // frame.
            assertEquals(0, sender.sendVideoFrame(4, 0x1b, TestStreams.PREFIX, i * 40000L, 1000000, idr, true, err));
            assertEquals(0, sender.sendAacFrame(4, 2, 4, 2, i * 40000L, 1000000, aac, false, err));
            PointerByReference block = new PointerByReference();
            // Drains every block that is ready, waiting at most 20 ms for each one.
            while (RistReceiver.INSTANCE.rist_receiver_data_read2(rx, block, 20) >= 0 && block.getValue() != null) {
                Pointer b = block.getValue();
                // A librist data block starts with the payload pointer, followed by its size_t
                // length, which is read here at offset POINTER_SIZE.
                byte[] data = b.getPointer(0).getByteArray(0, (int) b.getNativeLong(Native.POINTER_SIZE).longValue());
                demuxer.feed(data, data.length, got);
                // Each block is returned to librist once its bytes have been copied.
                RistReceiver.INSTANCE.rist_receiver_data_block_free2(block);
            }
        }
        // The demuxer hands video out length-prefixed, so the sent slice is converted the same way
        // before comparing. AAC comes out as it was sent.
        assertArrayEquals(TestStreams.lengthPrefixed(idr), (byte[]) got.video.get(0)[0]);
        assertArrayEquals(aac, (byte[]) got.audio.get(0)[0]);
        RistStatsSenderPeer stats = new RistStatsSenderPeer();
        assertEquals(0, sender.getRistStatsSenderPeer(4, stats));
        sender.srtClose(4);
        assertEquals(-1, sender.sendPatPmt(4, 0x1b, 0x0f, err));
        assertEquals(-1, sender.getRistStatsSenderPeer(4, stats));
        sender.unregister(4);
        rist.rist_destroy(rx);
    }
}
