package com.dorsara.libsrtsender;

/**
 * MPEG-TS muxer for one program: PAT/PMT, one video and one audio elementary stream. Packets are
 * handed to the output in groups of up to seven (1316 bytes, one SRT/RIST message); each write
 * call ends with a flush, so a frame never waits for the next one.
 */
final class TsMuxer {
    static final int PACKET_SIZE = 188;
    static final int PACKETS_PER_MESSAGE = 7;
    static final int PMT_PID = 0x1000;
    static final int VIDEO_PID = 0x100;
    static final int AUDIO_PID = 0x101;
    /** PTS runs this far (0.7 s at 90 kHz) ahead of the PCR, the decoder's buffering time. */
    static final long PTS_OFFSET = 63000;

    interface Output {
        /** Returns false when the data could not be sent. */
        boolean write(byte[] buf, int len);
    }

    private final Output output;
    private final byte[] message = new byte[PACKET_SIZE * PACKETS_PER_MESSAGE];
    private int messageLen;
    /**
     * One 4-bit continuity counter per 13-bit PID.
     */
    private final int[] continuity = new int[0x2000];
    private boolean failed;

    TsMuxer(Output output) {
        this.output = output;
    }

    /** Stream type 0 leaves that stream out of the PMT; the PCR goes on video if present. */
    boolean writePatPmt(int videoType, int audioType) {
        // Table 0, section_length 13, transport_stream_id 1, current version 0, then program 1
        // mapped to PMT_PID. The last four zero bytes receive the CRC.
        byte[] pat = {
                0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                0x00, 0x01, (byte) (0xe0 | PMT_PID >> 8), (byte) PMT_PID, 0, 0, 0, 0};
        writeSection(0, pat);
        int streams = (videoType != 0 ? 1 : 0) + (audioType != 0 ? 1 : 0);
        // The 12 header bytes run up to program_info_length, then come 5 bytes per stream and 4
        // for the CRC. With two streams that is 26 bytes, so section_length is 23, since the first
        // 3 bytes are not counted.
        byte[] pmt = new byte[12 + 5 * streams + 4];
        int pcrPid = videoType != 0 ? VIDEO_PID : AUDIO_PID;
        int sectionLength = pmt.length - 3;
        pmt[0] = 0x02;
        pmt[1] = (byte) (0xb0 | sectionLength >> 8);
        pmt[2] = (byte) sectionLength;
        pmt[3] = 0x00;
        pmt[4] = 0x01;
        pmt[5] = (byte) 0xc1;
        pmt[8] = (byte) (0xe0 | pcrPid >> 8);
        pmt[9] = (byte) pcrPid;
        pmt[10] = (byte) 0xf0;
        int i = 12;
        if (videoType != 0) {
            i = putStream(pmt, i, videoType, VIDEO_PID);
        }
        if (audioType != 0) {
            putStream(pmt, i, audioType, AUDIO_PID);
        }
        writeSection(PMT_PID, pmt);
        return flush();
    }

    /** pts90 is the frame time in 90 kHz units from the start of the stream. */
    boolean writeVideo(byte[] accessUnit, long pts90, boolean keyFrame) {
        writePes(VIDEO_PID, 0xe0, accessUnit, pts90, true, keyFrame);
        return flush();
    }

    boolean writeAudio(byte[] adtsFrame, long pts90, boolean withPcr) {
        writePes(AUDIO_PID, 0xc0, adtsFrame, pts90, withPcr, withPcr);
        return flush();
    }

    /** A 7-byte ADTS header (no CRC) for a raw AAC frame; profile is the AAC object type. */
    static byte[] adts(int profile, int srIdx, int chCfg, byte[] raw) {
        int len = raw.length + 7;
        byte[] out = new byte[len];
        out[0] = (byte) 0xff;
        // Sync 0xfff, MPEG-4 ID, layer 0, protection_absent set, so there is no CRC and the header
        // is 7 bytes.
        out[1] = (byte) 0xf1;
        // The profile field is the AAC object type minus one. The 13-bit frame length counts the
        // header as well.
        out[2] = (byte) (((profile - 1) & 3) << 6 | (srIdx & 15) << 2 | (chCfg >> 2) & 1);
        out[3] = (byte) ((chCfg & 3) << 6 | (len >> 11) & 3);
        out[4] = (byte) (len >> 3);
        // The low five bits here and the six high bits of the next byte set buffer fullness to
        // 0x7ff, and the number of raw data blocks stays 0, meaning one block.
        out[5] = (byte) ((len & 7) << 5 | 0x1f);
        out[6] = (byte) 0xfc;
        System.arraycopy(raw, 0, out, 7, raw.length);
        return out;
    }

    /**
     * The prefix (AUD and/or parameter sets, ending in a start code) followed by the frame's
     * NAL units. A start code at the head of the frame is dropped, since the prefix ends in one;
     * one is added when there is no prefix to end in it.
     */
    static byte[] videoAccessUnit(byte[] prefix, byte[] data) {
        int skip = data.length >= 4 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1 ? 4
                : data.length >= 3 && data[0] == 0 && data[1] == 0 && data[2] == 1 ? 3 : 0;
        int n = prefix.length;
        boolean prefixEndsInStartCode = n >= 3 && prefix[n - 3] == 0 && prefix[n - 2] == 0 && prefix[n - 1] == 1;
        int startCode = prefixEndsInStartCode ? 0 : 4;
        byte[] out = new byte[n + startCode + data.length - skip];
        System.arraycopy(prefix, 0, out, 0, n);
        if (startCode != 0) {
            // This completes 00 00 00 01; the first three bytes are already zero.
            out[n + 3] = 1;
        }
        System.arraycopy(data, skip, out, n + startCode, data.length - skip);
        return out;
    }

    static int crc32(byte[] data, int off, int len) {
        int crc = 0xffffffff;
        for (int i = off; i < off + len; i++) {
            crc ^= (data[i] & 0xff) << 24;
            for (int b = 0; b < 8; b++) {
                // This is the MPEG-2 CRC-32: MSB first, polynomial 0x04c11db7, initial value all
                // ones, no final XOR.
                crc = crc < 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
            }
        }
        return crc;
    }

    private static int putStream(byte[] pmt, int i, int type, int pid) {
        pmt[i] = (byte) type;
        pmt[i + 1] = (byte) (0xe0 | pid >> 8);
        pmt[i + 2] = (byte) pid;
        pmt[i + 3] = (byte) 0xf0;
        return i + 5;
    }

    /** The section's last four bytes receive its CRC; the packet is padded with 0xff. */
    private void writeSection(int pid, byte[] section) {
        int crc = crc32(section, 0, section.length - 4);
        for (int i = 0; i < 4; i++) {
            section[section.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
        }
        // The whole section has to fit in this one packet, after the pointer_field: at most 183
        // bytes including the CRC.
        byte[] payload = new byte[PACKET_SIZE - 4];
        java.util.Arrays.fill(payload, (byte) 0xff);
        payload[0] = 0; // pointer_field
        System.arraycopy(section, 0, payload, 1, section.length);
        writePacket(pid, true, false, -1, payload, 0, payload.length);
    }

    private void writePes(int pid, int streamId, byte[] data, long pts90, boolean withPcr, boolean randomAccess) {
        // The PTS wraps at 33 bits and runs PTS_OFFSET ahead of the PCR, which uses pts90
        // unshifted, so the decoder gets its buffering time.
        long pts = (pts90 + PTS_OFFSET) & 0x1ffffffffL;
        byte[] pes = new byte[14 + data.length];
        pes[2] = 1;
        pes[3] = (byte) streamId;
        int pesLength = pes.length - 6;
        // Audio carries its length only when it fits 16 bits; otherwise it stays 0, like video.
        if (pesLength <= 0xffff && streamId != 0xe0) { // video PES length stays 0 (unbounded)
            pes[4] = (byte) (pesLength >> 8);
            pes[5] = (byte) pesLength;
        }
        pes[6] = (byte) 0x84; // data_alignment_indicator: each PES starts an access unit
        pes[7] = (byte) 0x80; // PTS only
        pes[8] = 5;
        pes[9] = (byte) (0x21 | (pts >> 29) & 0x0e);
        pes[10] = (byte) (pts >> 22);
        pes[11] = (byte) (0x01 | (pts >> 14) & 0xfe);
        pes[12] = (byte) (pts >> 7);
        pes[13] = (byte) (0x01 | (pts << 1) & 0xfe);
        System.arraycopy(data, 0, pes, 14, data.length);
        // The PCR base is the frame time, and its 9-bit extension is written as zero.
        long pcr = withPcr ? pts90 & 0x1ffffffffL : -1;
        int off = 0;
        while (off < pes.length) {
            off += writePacket(pid, off == 0, off == 0 && randomAccess, off == 0 ? pcr : -1,
                    pes, off, pes.length - off);
        }
    }

    /** Writes one packet with as much of the payload as fits; returns the bytes taken. */
    private int writePacket(int pid, boolean unitStart, boolean randomAccess, long pcr,
                            byte[] src, int off, int len) {
        // Bytes after the adaptation_field_length byte; -1 for no adaptation field.
        int afBody = randomAccess || pcr >= 0 ? 1 + (pcr >= 0 ? 6 : 0) : -1;
        int space = PACKET_SIZE - 4 - (afBody >= 0 ? 1 + afBody : 0);
        int n = Math.min(len, space);
        int stuffing = space - n;
        if (stuffing > 0) {
            // The last packet of a PES is padded through its adaptation field. With no field yet,
            // one stuffing byte becomes the length byte itself, so the body is stuffing - 1. For
            // example, 183 bytes left gives space 184 and stuffing 1, which yields a bare
            // zero-length field.
            afBody = afBody < 0 ? stuffing - 1 : afBody + stuffing;
        }
        // A full buffer goes out as one seven-packet message before this packet is added.
        if (messageLen == message.length) {
            flush();
        }
        byte[] p = message;
        int i = messageLen;
        int end = i + PACKET_SIZE;
        p[i++] = 0x47;
        p[i++] = (byte) ((unitStart ? 0x40 : 0) | (pid >> 8) & 0x1f);
        p[i++] = (byte) pid;
        p[i++] = (byte) ((afBody >= 0 ? 0x30 : 0x10) | continuity[pid]);
        continuity[pid] = (continuity[pid] + 1) & 15;
        if (afBody >= 0) {
            int afEnd = i + 1 + afBody;
            p[i++] = (byte) afBody;
            if (afBody > 0) {
                p[i++] = (byte) ((randomAccess ? 0x40 : 0) | (pcr >= 0 ? 0x10 : 0));
                if (pcr >= 0) {
                    p[i++] = (byte) (pcr >> 25);
                    p[i++] = (byte) (pcr >> 17);
                    p[i++] = (byte) (pcr >> 9);
                    p[i++] = (byte) (pcr >> 1);
                    // This byte holds the PCR base's low bit and six reserved one-bits. The next
                    // byte and the extension bit here keep the extension at 0.
                    p[i++] = (byte) ((pcr & 1) << 7 | 0x7e);
                    p[i++] = 0;
                }
                while (i < afEnd) {
                    p[i++] = (byte) 0xff;
                }
            }
        }
        System.arraycopy(src, off, p, i, n);
        messageLen = end;
        return n;
    }

    /** Returns false once any write has failed: the connection is then gone for good. */
    private boolean flush() {
        if (messageLen > 0 && !output.write(message, messageLen)) {
            failed = true;
        }
        // The buffer is discarded even when the write failed, and failed stays set from then on.
        messageLen = 0;
        return !failed;
    }
}
