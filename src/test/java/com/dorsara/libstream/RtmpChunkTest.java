/*
 * Tests RTMP chunk framing and AMF0. writeMessage splits a message into a full header chunk
 * followed by one-byte continuation chunks, and ChunkReader reassembles them. Extended timestamps
 * are repeated in every chunk, and an AMF0 command survives an encode/decode round trip.
 */
package com.dorsara.libstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtmpChunkTest {

    private static byte[] payload(int size) {
        byte[] p = new byte[size];
        for (int i = 0; i < size; i++) {
            p[i] = (byte) (i * 7);
        }
        return p;
    }

    @Test
    public void messageIsSplitAtTheChunkSizeAndReassembled() throws Exception {
        byte[] payload = payload(300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The arguments are chunk size 128, chunk stream 6, message type 9, stream id 1 and
        // timestamp 1234; 300 bytes need three chunks.
        RtmpConnection.writeMessage(out, 128, 6, 9, 1, 1234, payload);
        byte[] wire = out.toByteArray();
        // 12-byte type 0 header, 128 bytes, 1-byte type 3 header, 128 bytes, type 3, 44 bytes
        assertEquals(12 + 300 + 2, wire.length);
        // The header holds fmt 0 with chunk stream 6, timestamp 0x0004d2 = 1234, length 0x00012c =
        // 300, type 9 and stream id 1 in little-endian order.
        assertArrayEquals(new byte[]{6, 0, 0x04, (byte) 0xd2, 0, 1, 44, 9, 1, 0, 0, 0}, Arrays.copyOf(wire, 12));
        // 0xc6 is fmt 3 (top bits 11) on chunk stream 6, a header that reuses everything from the
        // first chunk.
        assertEquals((byte) 0xc6, wire[12 + 128]);
        assertEquals((byte) 0xc6, wire[12 + 128 + 1 + 128]);

        RtmpConnection.ChunkReader reader = new RtmpConnection.ChunkReader(new ByteArrayInputStream(wire));
        RtmpConnection.Message m = reader.read();
        assertEquals(9, m.type);
        assertEquals(1, m.streamId);
        assertEquals(1234, m.timestamp);
        assertArrayEquals(payload, m.payload);
        // bytesRead counts header bytes as well as payload, so it matches the full wire length of
        // 314.
        assertEquals(wire.length, reader.bytesRead);
    }

    @Test
    public void extendedTimestampIsRepeatedInEveryChunk() throws Exception {
        byte[] payload = payload(5000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 0x1234567 exceeds the 3-byte field, so each full header grows to 12 + 4 = 16 bytes. 5000
        // bytes need one continuation, which also repeats the 4-byte extended timestamp (1 + 4 =
        // 5).
        RtmpConnection.writeMessage(out, RtmpConnection.CHUNK_SIZE, 4, 8, 1, 0x1234567L, payload);
        RtmpConnection.writeMessage(out, RtmpConnection.CHUNK_SIZE, 4, 8, 1, 0x1234568L, payload(10));
        byte[] wire = out.toByteArray();
        assertEquals(16 + 5000 + 5 + 16 + 10, wire.length);
        // After 4096 payload bytes comes the continuation: 0xc4 (fmt 3, chunk stream 4) followed
        // by the extended timestamp 0x01234567 again.
        assertArrayEquals(new byte[]{(byte) 0xc4, 1, 0x23, 0x45, 0x67}, Arrays.copyOfRange(wire, 16 + 4096, 16 + 4096 + 5));

        RtmpConnection.ChunkReader reader = new RtmpConnection.ChunkReader(new ByteArrayInputStream(wire));
        // The reader has to use the writer's chunk size, because nothing in these bytes announces
        // it.
        reader.chunkSize = RtmpConnection.CHUNK_SIZE;
        RtmpConnection.Message m = reader.read();
        assertEquals(0x1234567L, m.timestamp);
        assertArrayEquals(payload, m.payload);
        // The second message was written with its own full 16-byte header, so it decodes with its
        // own timestamp.
        assertEquals(0x1234568L, reader.read().timestamp);
    }

    @Test
    public void amf0CommandRoundTrips() {
        Map<String, Object> info = new HashMap<>();
        info.put("code", "NetConnection.Connect.Success");
        info.put("objectEncoding", 0.0);
        // The list includes a null and a map, and numbers are doubles, so the decoded values
        // compare equal through List.equals.
        List<Object> values = Amf0.decode(ByteBuffer.wrap(Amf0.encode("_result", 1.0, null, info, true)));
        assertEquals(Arrays.asList("_result", 1.0, null, info, true), values);
    }
}
