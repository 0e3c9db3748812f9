/*
 * Tests the MPEG transport-stream muxer by collecting every message it emits into one byte buffer,
 * then checking the PAT and PMT bytes, the packet layout and per-PID continuity counters, and a
 * round trip through TsDemuxer. Each test writes PAT/PMT first, then interleaved video and audio,
 * and inspects or re-parses the collected stream.
 */
package com.dorsara.libsrtsender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TsMuxerTest {
    private final ByteArrayOutputStream ts = new ByteArrayOutputStream();
    /**
     * Each callback must carry between one and seven whole 188-byte packets (7 × 188 = 1316), so
     * the muxer may never hand out a partial packet or an empty message.
     */
    private final TsMuxer muxer = new TsMuxer((buf, len) -> {
        assertTrue("message of whole packets, at most 7", len % 188 == 0 && len <= 1316 && len > 0);
        ts.write(buf, 0, len);
        return true;
    });

    @Test
    public void patAndPmtAreWellFormed() {
        // The two stream types reappear in the PMT entries checked below, ahead of PIDs 0x100 and
        // 0x101.
        muxer.writePatPmt(0x1b, 0x0f);
        byte[] b = ts.toByteArray();
        assertEquals(2 * 188, b.length);
        // The PAT (transport stream 1, program 1 -> PMT PID 0x1000) with its known CRC 2AB104B2.
        byte[] pat = {0x47, 0x40, 0x00, 0x10, 0x00, 0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                0x00, 0x01, (byte) 0xf0, 0x00, 0x2a, (byte) 0xb1, 0x04, (byte) 0xb2};
        assertArrayEquals(pat, Arrays.copyOf(b, pat.length));
        // PMT: PID 0x1000, PCR on video, H.264 on 0x100, AAC on 0x101; a CRC over the whole
        // section including its CRC gives 0.
        assertEquals(0x50, b[189] & 0xff);
        // 0x50 is the unit-start bit 0x40 plus PID high bits 0x10, and 0x00 is the low byte, so
        // the second packet carries PID 0x1000.
        assertEquals(0x00, b[190] & 0xff);
        // The section begins after the 4-byte packet header and the 1-byte pointer field.
        int section = 188 + 5;
        // section_length is the low 12 bits of the two bytes after the table id; adding 3 for
        // those bytes covers the whole section through its CRC.
        int sectionLength = (b[section + 1] & 0x0f) << 8 | b[section + 2] & 0xff;
        assertEquals(0, TsMuxer.crc32(b, section, 3 + sectionLength));
        // The eight bytes before this range are table id, length, program number, version and
        // section numbers. What follows is the PCR PID (0xe100 & 0x1fff = 0x100), a zero program
        // info length, then type 0x1b on PID 0x100 and type 0x0f on PID 0x101, each with zero ES
        // info length.
        assertArrayEquals(new byte[]{(byte) 0xe1, 0x00, (byte) 0xf0, 0x00,
                        0x1b, (byte) 0xe1, 0x00, (byte) 0xf0, 0x00, 0x0f, (byte) 0xe1, 0x01, (byte) 0xf0, 0x00},
                Arrays.copyOfRange(b, section + 8, section + 22));
    }

    @Test
    public void packetsKeepLayoutAndContinuity() {
        muxer.writePatPmt(0x1b, 0x0f);
        muxer.writeVideo(TsMuxer.videoAccessUnit(TestStreams.PREFIX, TestStreams.slice(0x65, 3000)), 90000, true);
        for (int i = 0; i < 20; i++) {
            muxer.writeAudio(TsMuxer.adts(2, 4, 2, TestStreams.slice(0x21, 300)), 90000 + i * 2090, false);
            muxer.writeVideo(TsMuxer.videoAccessUnit(TestStreams.PREFIX, TestStreams.slice(0x41, 500)), 93600 + i * 3600, false);
        }
        byte[] b = ts.toByteArray();
        assertEquals(0, b.length % 188);
        Map<Integer, Integer> cc = new HashMap<>();
        // Every packet must start with sync byte 0x47. Its 4-bit continuity counter starts at 0 on
        // each PID and then steps by one modulo 16, for example 15 followed by 0.
        for (int o = 0; o < b.length; o += 188) {
            assertEquals(0x47, b[o] & 0xff);
            int pid = (b[o + 1] & 0x1f) << 8 | b[o + 2] & 0xff;
            int c = b[o + 3] & 15;
            Integer last = cc.put(pid, c);
            assertEquals("continuity on PID " + pid, last == null ? 0 : (last + 1) & 15, c);
        }
        assertTrue(cc.get(0x100) != null && cc.get(0x101) != null);
        // First video packet: unit start, adaptation field with random access + PCR (= 90000),
        // then the PES header with PTS 90000 + 63000 = 153000.
        int o = 2 * 188;
        // The third packet follows PAT and PMT. 0x41 is the unit-start bit plus PID high bits
        // 0x01, giving video PID 0x100.
        assertEquals(0x41, b[o + 1] & 0xff);
        assertEquals(0x30, b[o + 3] & 0xf0);
        // The length 7 covers the flags byte (0x50: random access 0x40 and PCR 0x10) and the 6 PCR
        // bytes.
        assertEquals(7, b[o + 4]);
        assertEquals(0x50, b[o + 5] & 0xff);
        // The 33-bit PCR base 90000 sits above 6 reserved bits (0x7e) and a zero 9-bit extension.
        // 90000 >> 9 = 175 = 0xaf, (90000 >> 1) & 0xff = 0xc8, and the base's low bit is 0, so the
        // fifth byte holds only the reserved bits.
        assertArrayEquals(new byte[]{0x00, 0x00, (byte) 0xaf, (byte) 0xc8, 0x7e, 0x00}, Arrays.copyOfRange(b, o + 6, o + 12));
        // Start code, stream id 0xe0 and length 0 are followed by flags 0x84 and 0x80 (PTS only)
        // with 5 header bytes. For 153000: 153000 >> 15 = 4 gives 0x09, (153000 >> 7) & 0xff =
        // 0xab, and (40 << 1) | 1 = 0x51.
        assertArrayEquals(new byte[]{0, 0, 1, (byte) 0xe0, 0, 0, (byte) 0x84, (byte) 0x80, 5,
                0x21, 0x00, 0x09, (byte) 0xab, 0x51}, Arrays.copyOfRange(b, o + 12, o + 26));
    }

    @Test
    public void demuxerGivesBackAccessUnitsAndConfig() {
        byte[] idr = TestStreams.slice(0x65, 2500);
        byte[] aac = TestStreams.slice(0x21, 371);
        muxer.writePatPmt(0x1b, 0x0f);
        muxer.writeVideo(TsMuxer.videoAccessUnit(TestStreams.PREFIX, idr), 0, true);
        muxer.writeAudio(TsMuxer.adts(2, 4, 2, aac), 1800, false);
        muxer.writeVideo(TsMuxer.videoAccessUnit(TestStreams.PREFIX, TestStreams.slice(0x41, 100)), 3600, false);

        TsDemuxer demuxer = new TsDemuxer();
        TestStreams.Collector got = new TestStreams.Collector();
        byte[] b = ts.toByteArray();
        // The whole stream is fed in one call. The demuxer learns the PIDs and types from the PMT
        // before it reaches the elementary packets.
        demuxer.feed(b, b.length, got);

        assertEquals(0x100, demuxer.videoPid);
        assertEquals(0x1b, demuxer.videoType);
        assertEquals(0x101, demuxer.audioPid);
        assertEquals(0x0f, demuxer.audioType);
        assertEquals(1, got.video.size()); // the second frame waits for the next unit start
        Object[] v = got.video.get(0);
        // The demuxer strips the AUD/SPS/PPS prefix and returns only the IDR slice, now with a
        // 4-byte length; SPS and PPS come back through configRecord instead.
        assertArrayEquals(TestStreams.lengthPrefixed(idr), (byte[]) v[0]);
        // The video was written at PTS 0 and comes back as 63000, the offset the muxer adds; audio
        // written at 1800 likewise returns as 64800.
        assertEquals(63000L, v[1]);
        assertEquals(63000L, v[2]);
        assertEquals(true, v[3]);
        assertEquals(1, got.audio.size());
        // The audio payload returns without its ADTS header, byte for byte the raw input.
        assertArrayEquals(aac, (byte[]) got.audio.get(0)[0]);
        assertEquals(64800L, got.audio.get(0)[1]);
        // The expected record is version 1, then profile, compatibility and level copied from SPS
        // bytes 1–3, then 0xff (4-byte lengths), 0xe1 (one SPS), the 2-byte SPS length 9 and the
        // SPS, then one PPS with length 4.
        byte[] avcC = TestStreams.concat(new byte[]{1, 0x42, (byte) 0xc0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 9},
                TestStreams.SPS, new byte[]{1, 0, 4}, TestStreams.PPS);
        assertArrayEquals(avcC, demuxer.configRecord(0));
        // Bit by bit, 00010 is object type 2, 0100 is frequency index 4 and 0010 is two channels,
        // followed by three zero bits: 0x12 0x10.
        assertArrayEquals(new byte[]{0x12, 0x10}, demuxer.configRecord(4)); // AAC LC, 44.1 kHz, stereo
    }
}
