/*
 * Splits a run of 188-byte transport packets by PID. The PAT gives the PMT's PID, and the PMT
 * gives one video and one audio PID. Packets on those PIDs are gathered into a Pes buffer, which
 * is closed by the next unit start or by the PES length it declares. A closed PES is checked for
 * its start code and PTS, then split into NAL units or ADTS frames for the listener, and parameter
 * sets and the AAC config are captured on the way. The stream and config fields are volatile;
 * pmtPid and the Pes buffers are not.
 */
package com.dorsara.libsrtsender;

import java.io.ByteArrayOutputStream;

/**
 * MPEG-TS demuxer for the receiving side: finds the first program's video (H.264 0x1b, HEVC 0x24)
 * and audio (AAC ADTS 0x0f, MPEG audio 0x03/0x04) streams, reassembles their PES packets and hands
 * whole access units to the listener with 90 kHz timestamps.
 * Video goes out as 4-byte length-prefixed NAL units (as in RTMP), without access unit
 * delimiters and parameter sets; those are kept for {@link #configRecord}. AAC goes out as raw
 * frames (ADTS header removed), its AudioSpecificConfig kept for {@link #configRecord}.
 */
final class TsDemuxer {
    /**
     * Sample rates indexed by the ADTS sampling_frequency_index; deliverAudio uses 48000 for
     * indexes 13 to 15, which lie past this table.
     */
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * -1 until a PAT is seen, so no 13-bit PID can match it in packet.
     */
    private int pmtPid = -1;
    /**
     * 0 until a PMT is parsed; packet also requires pid != 0, so PAT packets are never taken as
     * elementary stream data.
     */
    volatile int videoPid;
    volatile int videoType;
    volatile int audioPid;
    volatile int audioType;
    /**
     * Each is replaced by the latest unit of its type found in the video stream, and configRecord
     * hands them out.
     */
    private volatile byte[] vps;
    private volatile byte[] sps;
    private volatile byte[] pps;
    private volatile byte[] audioConfig;
    private final Pes videoPes = new Pes();
    private final Pes audioPes = new Pes();

    /**
     * Reassembly state for one PID: the bytes of the current PES, the last continuity counter (-1
     * before the first packet) and whether the buffer is still intact.
     */
    private static final class Pes {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int continuity = -1;
        boolean valid;
        int length; // whole PES size from its header, 0 while unknown or unbounded
    }

    /** Feeds whole 188-byte packets; a trailing partial packet is ignored. */
    void feed(byte[] buf, int len, SrtSender.SrtListener listener) {
        // No bytes are carried between calls, so a packet split across two feed calls is lost.
        for (int off = 0; off + TsMuxer.PACKET_SIZE <= len; off += TsMuxer.PACKET_SIZE) {
            packet(buf, off, listener);
        }
    }

    /** 0: avcC record; 1, 2, 3: HEVC VPS, SPS, PPS; 4: AAC AudioSpecificConfig. Null if unseen. */
    byte[] configRecord(int which) {
        switch (which) {
            case 0:
                // Built afresh on each call from the latest SPS and PPS, and only for H.264; HEVC
                // callers take cases 1 to 3.
                return sps == null || pps == null || videoType != 0x1b ? null : avcRecord(sps, pps);
            case 1:
                return vps;
            case 2:
                return sps;
            case 3:
                return pps;
            case 4:
                return audioConfig;
            default:
                return null;
        }
    }

    private void packet(byte[] p, int o, SrtSender.SrtListener listener) {
        if (p[o] != 0x47) {
            return;
        }
        boolean unitStart = (p[o + 1] & 0x40) != 0;
        // The 13-bit PID spans the low 5 bits of byte 1 and all of byte 2.
        int pid = (p[o + 1] & 0x1f) << 8 | p[o + 2] & 0xff;
        // adaptation_field_control: bit 2 means an adaptation field follows, bit 1 means a payload
        // follows.
        int control = p[o + 3] >> 4 & 3;
        int end = o + TsMuxer.PACKET_SIZE;
        int i = o + 4;
        if ((control & 2) != 0) {
            // Skips the length byte plus the field body; a length of 7 moves i from o + 4 to o +
            // 12.
            i += 1 + (p[i] & 0xff);
        }
        if ((control & 1) == 0 || i >= end) {
            return;
        }
        if (pid == 0 && unitStart) {
            // The pointer_field gives how far into the payload the section starts. Tables are read
            // only from unit-start packets, bounded by this packet's end.
            parsePat(p, i + 1 + (p[i] & 0xff), end);
        } else if (pid == pmtPid && unitStart) {
            parsePmt(p, i + 1 + (p[i] & 0xff), end);
        } else if (pid == videoPid && pid != 0) {
            // The low 4 bits of byte 3 are the continuity counter.
            pes(videoPes, true, unitStart, p[o + 3] & 15, p, i, end, listener);
        } else if (pid == audioPid && pid != 0) {
            pes(audioPes, false, unitStart, p[o + 3] & 15, p, i, end, listener);
        }
    }

    private void parsePat(byte[] p, int i, int end) {
        if (i + 8 > end) {
            return;
        }
        // section_length counts the bytes after itself, CRC included. Program entries start 8
        // bytes after table_id. With section_length 13, sectionEnd is i + 12, which leaves one
        // entry at i + 8.
        int sectionEnd = Math.min(end, i + 3 + ((p[i + 1] & 0x0f) << 8 | p[i + 2] & 0xff)) - 4;
        for (int j = i + 8; j + 4 <= sectionEnd; j += 4) {
            int program = (p[j] & 0xff) << 8 | p[j + 1] & 0xff;
            // Program 0 points to the network PID and is skipped; the first other program wins.
            if (program != 0) {
                pmtPid = (p[j + 2] & 0x1f) << 8 | p[j + 3] & 0xff;
                return;
            }
        }
    }

    private void parsePmt(byte[] p, int i, int end) {
        // Once either PID is set, later PMTs are ignored. Only table_id 0x02 is parsed.
        if (videoPid != 0 || audioPid != 0 || i + 12 > end || p[i] != 0x02) {
            return;
        }
        int sectionEnd = Math.min(end, i + 3 + ((p[i + 1] & 0x0f) << 8 | p[i + 2] & 0xff)) - 4;
        int vPid = 0, vType = 0, aPid = 0, aType = 0;
        // Skips program_info_length bytes of descriptors; each stream entry is 5 bytes plus its
        // ES_info_length.
        for (int j = i + 12 + ((p[i + 10] & 0x0f) << 8 | p[i + 11] & 0xff); j + 5 <= sectionEnd;
             j += 5 + ((p[j + 3] & 0x0f) << 8 | p[j + 4] & 0xff)) {
            int type = p[j] & 0xff;
            int pid = (p[j + 1] & 0x1f) << 8 | p[j + 2] & 0xff;
            // Only the first video entry and the first audio entry are taken.
            if (vPid == 0 && (type == 0x1b || type == 0x24)) {
                vPid = pid;
                vType = type;
            } else if (aPid == 0 && (type == 0x0f || type == 0x03 || type == 0x04)) {
                aPid = pid;
                aType = type;
            }
        }
        // Types before pids: a reader that sees a pid also sees its type.
        videoType = vType;
        audioType = aType;
        videoPid = vPid;
        audioPid = aPid;
    }

    private void pes(Pes s, boolean video, boolean unitStart, int continuity, byte[] p, int i, int end,
                     SrtSender.SrtListener listener) {
        // A unit start closes the previous PES first. That is how unbounded video PES (length 0)
        // get delivered.
        if (unitStart) {
            deliver(s, video, listener);
            s.data.reset();
            s.valid = true;
            s.length = 0;
        } else if (s.continuity >= 0 && continuity != ((s.continuity + 1) & 15)) {
            s.valid = false; // a packet was lost: drop the rest of this PES
        }
        // Kept even when the PES is invalid, so the next packet is checked against this one.
        s.continuity = continuity;
        if (!s.valid) {
            return;
        }
        s.data.write(p, i, end - i);
        if (unitStart && end - i >= 6) {
            int pesLength = (p[i + 4] & 0xff) << 8 | p[i + 5] & 0xff;
            // PES_packet_length counts the bytes after the 6-byte header, so 1000 gives a total of
            // 1006.
            s.length = pesLength == 0 ? 0 : 6 + pesLength;
        }
        // deliver clears valid, so the bytes after a bounded PES are ignored until the next unit
        // start.
        if (s.length > 0 && s.data.size() >= s.length) {
            deliver(s, video, listener);
        }
    }

    private void deliver(Pes s, boolean video, SrtSender.SrtListener listener) {
        byte[] b = s.data.toByteArray();
        // Clearing valid makes the deliver at the next unit start a no-op for a PES already
        // delivered.
        boolean complete = s.valid && b.length >= 9 && b[0] == 0 && b[1] == 0 && b[2] == 1;
        s.valid = false;
        if (!complete) {
            return;
        }
        // PTS_DTS_flags: 0x80 is PTS only and 0xc0 is PTS and DTS. 0x00 and 0x40 are rejected
        // below.
        int flags = b[7] & 0xc0;
        // Payload follows the 9-byte fixed header and header_data_length bytes of optional fields.
        int start = 9 + (b[8] & 0xff);
        int end = s.length > 0 ? Math.min(s.length, b.length) : b.length;
        // The header must hold the 5-byte PTS (9 + 5 = 14) or both timestamps (19).
        if (flags < 0x80 || start < (flags == 0xc0 ? 19 : 14) || start > end) {
            return;
        }
        long pts = timestamp(b, 9);
        long dts = flags == 0xc0 ? timestamp(b, 14) : pts;
        if (video) {
            deliverVideo(b, start, end, pts, dts, listener);
        } else {
            deliverAudio(b, start, end, pts, listener);
        }
    }

    private void deliverVideo(byte[] b, int start, int end, long pts, long dts, SrtSender.SrtListener listener) {
        // Read at delivery time from the PMT's stream type.
        boolean hevc = videoType == 0x24;
        ByteArrayOutputStream out = new ByteArrayOutputStream(end - start + 16);
        boolean keyFrame = false;
        // Bytes before the first start code are skipped.
        int nal = nextNal(b, start, end);
        while (nal < end) {
            int next = nextStartCode(b, nal, end);
            int nalEnd = next;
            while (nalEnd > nal && b[nalEnd - 1] == 0) {
                nalEnd--; // trailing_zero_8bits, or the leading zero of a 4-byte start code
            }
            if (nalEnd > nal) {
                // H.264 keeps the type in the low 5 bits of the first byte; HEVC keeps it in bits
                // 1 to 6.
                int type = hevc ? b[nal] >> 1 & 0x3f : b[nal] & 0x1f;
                byte[] unit = java.util.Arrays.copyOfRange(b, nal, nalEnd);
                if (hevc && type == 32) {
                    vps = unit;
                } else if (hevc ? type == 33 : type == 7) {
                    sps = unit;
                } else if (hevc ? type == 34 : type == 8) {
                    pps = unit;
                } else if (hevc ? type != 35 : type != 9) {
                    // IDR (5) for H.264, or IRAP types 16 to 21 for HEVC.
                    keyFrame |= hevc ? type >= 16 && type <= 21 : type == 5;
                    int n = unit.length;
                    // Big-endian length: n = 300 is written as 00 00 01 2c.
                    out.write(n >>> 24);
                    out.write(n >>> 16);
                    out.write(n >>> 8);
                    out.write(n);
                    out.write(unit, 0, n);
                }
            }
            nal = nextNal(b, next, end);
        }
        // A PES holding only parameter sets and delimiters sends nothing, though its parameter
        // sets are kept.
        if (out.size() > 0 && listener != null) {
            listener.processVideoMessage(out.toByteArray(), pts, dts, keyFrame);
        }
    }

    private void deliverAudio(byte[] b, int start, int end, long pts, SrtSender.SrtListener listener) {
        // MPEG audio goes out as the whole PES payload with the PES PTS.
        if (audioType != 0x0f) {
            if (listener != null) {
                listener.processAudioMessage(java.util.Arrays.copyOfRange(b, start, end), pts);
            }
            return;
        }
        int frames = 0;
        // Runs while a 0xFFF syncword starts at i and a full header fits. It stops at the first
        // byte that is not a syncword.
        for (int i = start; i + 7 <= end && (b[i] & 0xff) == 0xff && (b[i + 1] & 0xf0) == 0xf0; ) {
            // protection_absent = 1 gives a 7-byte header; otherwise a 2-byte CRC follows.
            int headerLen = (b[i + 1] & 1) != 0 ? 7 : 9;
            // 13-bit aac_frame_length, header included.
            int frameLen = (b[i + 3] & 3) << 11 | (b[i + 4] & 0xff) << 3 | (b[i + 5] & 0xff) >> 5;
            // A short or overrunning frame ends this PES; earlier frames have already been sent.
            if (frameLen < headerLen || i + frameLen > end) {
                return;
            }
            // ADTS stores the object type minus one.
            int profile = (b[i + 2] >> 6 & 3) + 1;
            int srIdx = b[i + 2] >> 2 & 15;
            int channels = (b[i + 2] & 1) << 2 | (b[i + 3] >> 6 & 3);
            if (audioConfig == null) {
                // Set once, from the first frame: 5 bits of object type, 4 of rate index, 4 of
                // channels. AAC LC (2), index 4 and stereo give 0x12 0x10.
                audioConfig = new byte[]{(byte) (profile << 3 | srIdx >> 1), (byte) ((srIdx & 1) << 7 | channels << 3)};
            }
            // Each AAC frame is 1024 samples, so frame k gets pts + k * 1024 * 90000 / rate; at
            // 48000 that is 1920 ticks per frame.
            long rate = srIdx < AAC_RATES.length ? AAC_RATES[srIdx] : 48000;
            if (listener != null) {
                listener.processAudioMessage(java.util.Arrays.copyOfRange(b, i + headerLen, i + frameLen),
                        pts + frames * 1024L * 90000 / rate);
            }
            frames++;
            i += frameLen;
        }
    }

    /**
     * Version 1, with profile, compatibility and level copied from SPS bytes 1 to 3, after the NAL
     * header; lengths are 16-bit big-endian.
     */
    static byte[] avcRecord(byte[] sps, byte[] pps) {
        byte[] r = new byte[11 + sps.length + pps.length];
        r[0] = 1;
        r[1] = sps.length > 1 ? sps[1] : 0;
        r[2] = sps.length > 2 ? sps[2] : 0;
        r[3] = sps.length > 3 ? sps[3] : 0;
        r[4] = (byte) 0xff; // 4-byte NAL lengths
        r[5] = (byte) 0xe1; // one SPS
        r[6] = (byte) (sps.length >> 8);
        r[7] = (byte) sps.length;
        System.arraycopy(sps, 0, r, 8, sps.length);
        int i = 8 + sps.length;
        r[i] = 1; // one PPS
        r[i + 1] = (byte) (pps.length >> 8);
        r[i + 2] = (byte) pps.length;
        System.arraycopy(pps, 0, r, i + 3, pps.length);
        return r;
    }

    private static long timestamp(byte[] b, int i) {
        // A 33-bit value stored as 3, 15 and 15 bits, each group followed by a marker bit that is
        // shifted out.
        return ((long) (b[i] >> 1 & 7) << 30) | (b[i + 1] & 0xff) << 22 | (b[i + 2] >> 1 & 0x7f) << 15
                | (b[i + 3] & 0xff) << 7 | (b[i + 4] >> 1 & 0x7f);
    }

    /** Index of the first 00 00 01 at or after i, or end. */
    private static int nextStartCode(byte[] b, int i, int end) {
        for (; i + 2 < end; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                return i;
            }
        }
        return end;
    }

    /** Index just after the next start code at or after i, or end. */
    private static int nextNal(byte[] b, int i, int end) {
        int sc = nextStartCode(b, i, end);
        // Points past the 3-byte code; the leading zero of a 4-byte code is trimmed by
        // deliverVideo.
        return sc == end ? end : sc + 3;
    }
}
