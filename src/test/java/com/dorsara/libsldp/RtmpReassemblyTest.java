package com.dorsara.libsldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RTMP chunk reassembly: audio messages split into 128-byte and then 4096-byte chunks, header
 * formats 0 to 3, extended timestamps, 2- and 3-byte basic headers and a message interleaved
 * between another's chunks, fed to RtmpConnection in 7-byte pieces as the socket might deliver
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpReassemblyTest {
    private static byte[] aac(int length, int seed) {
        byte[] b = new byte[length];
        b[0] = (byte) 0xaf;
        // 0xaf is the FLV audio tag for AAC, and the second byte is 1 for a raw frame or 0 for a
        // sequence header. The stored frame drops these two bytes.
        b[1] = 1; // raw AAC
        for (int i = 2; i < length; i++) {
            b[i] = (byte) (i * 7 + seed);
        }
        return b;
    }

    /**
     * payload as a message on message stream 1: a first chunk in the given header format (ts is
     * absolute for format 0, a delta for 1 and 2), then format 3 chunks of at most chunkSize.
     */
    private static byte[] message(int csid, int format, long ts, int type, byte[] payload, int chunkSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // From 0xffffff on, the 3-byte field holds 0xffffff and a 4-byte extended timestamp
        // follows every chunk's header, format 3 included.
        boolean extended = ts >= 0xffffff;
        for (int off = 0; off < payload.length; off += chunkSize) {
            int f = off == 0 ? format : 3;
            // Chunk stream ids 2 to 63 fit one byte, 64 to 319 a second byte of id − 64, and above
            // that two bytes. For 1000, 936 is written as 0xa8 then 0x03.
            if (csid < 64) {
                out.write(f << 6 | csid);
            } else if (csid < 320) {
                out.write(f << 6); // 2-byte basic header
                out.write(csid - 64);
            } else {
                out.write(f << 6 | 1); // 3-byte basic header, low byte first
                out.write(csid - 64);
                // Subtraction binds tighter than the shift, so this is (csid - 64) >> 8.
                out.write(csid - 64 >> 8);
            }
            if (f < 3) {
                long field = extended ? 0xffffff : ts;
                out.write(new byte[]{(byte) (field >> 16), (byte) (field >> 8), (byte) field}, 0, 3);
            }
            if (f < 2) {
                // This is the 24-bit big-endian message length followed by the type id.
                out.write(new byte[]{(byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length, (byte) type}, 0, 4);
            }
            if (f == 0) {
                out.write(new byte[]{1, 0, 0, 0}, 0, 4); // message stream id, little-endian
            }
            if (extended) {
                out.write(new byte[]{(byte) (ts >> 24), (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts}, 0, 4);
            }
            out.write(payload, off, Math.min(chunkSize, payload.length - off));
        }
        return out.toByteArray();
    }

    private static RtmpConnection receiving() throws Exception {
        TcpConnection.Config config = new TcpConnection.Config();
        config.host = "127.0.0.1";
        config.port = 1935;
        config.app = "live";
        config.stream = "talkback";
        RtmpConnection conn = new RtmpConnection(config);
        // Setting the state skips the handshake and connect exchange; chunks go straight into
        // processChunks.
        conn.state_ = RtmpConnection.RTMP_CONNECTION_STATE.RECV_FRAMES;
        conn.get_next_message_stream(1);
        return conn;
    }

    @Test
    public void messagesAreJoinedAcrossChunksAndChunkSizes() throws Exception {
        RtmpConnection conn = receiving();

        byte[][] payloads = {aac(300, 1), aac(5000, 2), aac(5000, 3), aac(5000, 4), aac(200, 5)};
        // 0x1000000 is 16777216 ms.
        long base = 0x1000000; // above 0xffffff ms: format 0 headers carry an extended timestamp
        long[] times = {base + 23, base + 46, base + 69, base + 92, base + 115};
        byte[] a = message(70, 0, times[0], 8, payloads[0], 128);
        // The first chunk of a is a 2-byte basic header for csid 70, an 11-byte message header, a
        // 4-byte extended timestamp and 128 payload bytes: 145 bytes.
        int firstChunk = 2 + 11 + 4 + 128;
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(message(4, 0, base, 8, new byte[]{(byte) 0xaf, 0, 0x12, 0x10}, 128)); // AAC sequence header
        wire.write(a, 0, firstChunk);
        wire.write(message(3, 0, 0, 4, new byte[]{0, 0, 0, 0, 0, 1}, 128)); // user control between a's chunks
        wire.write(a, firstChunk, a.length - firstChunk);
        // Type 1 sets the chunk size to 0x00001000 = 4096, big-endian. Chunks before it are 128
        // bytes and chunks after it 4096.
        wire.write(message(2, 0, 0, 1, new byte[]{0, 0, 0x10, 0}, 128)); // set chunk size 4096
        wire.write(message(4, 1, 46, 8, payloads[1], 4096)); // new length, delta 46
        // Deltas add to the previous timestamp on chunk stream 4, starting from the sequence
        // header's base: base + 46, then +69, then +92.
        wire.write(message(4, 2, 23, 8, payloads[2], 4096)); // same length, delta 23
        wire.write(message(4, 3, 0, 8, payloads[3], 4096)); // length and delta repeat
        wire.write(message(4, 0, times[4], 8, payloads[4], 4096));

        byte[] bytes = wire.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        // The wire is fed 7 bytes at a time. compact() keeps any partial header or chunk for the
        // next call, and position 0 afterwards means everything was consumed.
        for (int off = 0; off < bytes.length; off += 7) {
            buffer.put(bytes, off, Math.min(7, bytes.length - off));
            buffer.flip();
            conn.processChunks(buffer);
            buffer.compact();
        }

        assertEquals(0, buffer.position());
        // No chunk stream may be left in the middle of a message.
        assertEquals(0, conn.pending_chunk_streams);
        assertEquals(bytes.length, conn.total_received_size_);
        StreamBuffer audio = conn.audioStream;
        assertNotNull(audio);
        // The sequence header 0x12 0x10 is AAC LC at 44.1 kHz, stereo.
        assertEquals(44100, audio.getCodecData().getSampleRate());
        assertEquals(2, audio.getCodecData().getChannelCount());
        long index = 0;
        for (int i = 0; i < payloads.length; i++) {
            BufferItem item = audio.getItem(index);
            assertNotNull("frame " + i, item);
            assertArrayEquals("frame " + i, Arrays.copyOfRange(payloads[i], 2, payloads[i].length), item.getData());
            assertEquals("frame " + i, times[i], item.ts().ptsMs());
            index = item.getMessageIndex() + 1;
        }
    }

    /** Chunk stream 200 takes the 2-byte basic header with a second byte above 127, 1000 the 3-byte one. */
    @Test
    public void chunkStreamIdsOfTheLongerBasicHeadersAreRead() throws Exception {
        RtmpConnection conn = receiving();
        byte[] frame = aac(300, 6);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(message(200, 0, 0, 8, new byte[]{(byte) 0xaf, 0, 0x12, 0x10}, 128));
        wire.write(message(1000, 0, 23, 8, frame, 128));
        conn.processChunks(ByteBuffer.wrap(wire.toByteArray()));

        // Ids above 319 and second bytes above 127 must not knock the connection out of
        // RECV_FRAMES.
        assertEquals(RtmpConnection.RTMP_CONNECTION_STATE.RECV_FRAMES, conn.state_);
        BufferItem item = conn.audioStream.getItem(0);
        assertArrayEquals(Arrays.copyOfRange(frame, 2, frame.length), item.getData());
        assertEquals(23, item.ts().ptsMs());
    }
}
