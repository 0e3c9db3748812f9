/*
 * parseSeqHeader sends the sequence header to the avcC, hvcC or AudioSpecificConfig parser
 * according to the mime type, and any out-of-range read makes it return null. The video parsers
 * keep the parameter sets and the NAL length size, and read width and height through the SPS
 * parsers. The AAC parser keeps the whole config together with its rate and channels.
 * fillMediaFormat writes these as csd buffers, and toAnnexB turns length-prefixed frames into
 * start-code form. mpegAudioFormat covers MPEG audio that has no config.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A stream's decoder configuration: H.264 SPS/PPS (without start codes), HEVC VPS/SPS/PPS (each
 * with a start code, written to the decoder as stored) or an AAC AudioSpecificConfig, with the
 * picture size or sample format read from it.
 */
class CodecData {
    static final byte[] NAL_SEPARATOR = {0, 0, 0, 1};
    /**
     * Indexed by the 4-bit frequency index; 15 means an explicit 24-bit rate, and 13 or 14 fall
     * outside the table, so the record parses as null.
     */
    static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    private final String mimeType;
    private int width;
    private int height;
    private int sampleRate;
    private int channelCount;
    /**
     * Four by default; the avcC and hvcC parsers overwrite it from the record, while newHevc alone
     * keeps 4.
     */
    private int nalLengthSize = 4;
    private byte[] vps = new byte[0];
    private byte[] sps = new byte[0];
    private byte[] pps = new byte[0];
    private byte[] audioConfig;

    private CodecData(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * mime "video/avc" takes an avcC record, "video/hevc" an hvcC record, "audio/mp4a-latm" an
     * AudioSpecificConfig. Null when the record cannot be parsed.
     */
    static CodecData parseSeqHeader(String mime, byte[] config) {
        try {
            switch (mime) {
                case MediaFormat.MIMETYPE_VIDEO_AVC:
                    return parseAvc(config);
                case MediaFormat.MIMETYPE_VIDEO_HEVC:
                    return parseHevc(config);
                case MediaFormat.MIMETYPE_AUDIO_AAC:
                    return parseAudioSpecificConfig(config);
                default:
                    return null;
            }
        } catch (RuntimeException | BitStreamReader.BitStreamReaderException e) {
            return null; // truncated or malformed record
        }
    }

    /** vps may be the only one present; the others may be null. NAL units without start codes. */
    static CodecData newHevc(byte[] vps, byte[] sps, byte[] pps) {
        CodecData cd = new CodecData(MediaFormat.MIMETYPE_VIDEO_HEVC);
        // withSeparator turns null into an empty array, so fillMediaFormat can join all three sets
        // without checks.
        cd.vps = withSeparator(vps);
        cd.sps = withSeparator(sps);
        cd.pps = withSeparator(pps);
        if (sps != null) {
            H265SpsInfo info = H265SpsInfo.getSpsInfo(sps, sps.length);
            if (info != null) {
                cd.width = info.width;
                cd.height = info.height;
            }
        }
        return cd;
    }

    private static CodecData parseAvc(byte[] c) {
        CodecData cd = new CodecData(MediaFormat.MIMETYPE_VIDEO_AVC);
        // The low two bits of byte 4 hold the length size minus one, so 0xFF gives 4. The low five
        // bits of byte 5 count the SPS, which start at byte 6 as 16-bit length-prefixed units.
        cd.nalLengthSize = (c[4] & 3) + 1;
        int p = 6;
        int length = (c[p] & 0xff) << 8 | c[p + 1] & 0xff;
        cd.sps = Arrays.copyOfRange(c, p + 2, p + 2 + length);
        p += 2 + length;
        for (int n = c[5] & 0x1f; n > 1; n--) { // further SPS are not used
            p += 2 + ((c[p] & 0xff) << 8 | c[p + 1] & 0xff);
        }
        // Only the first PPS is kept, whatever the count.
        p++; // number of PPS
        length = (c[p] & 0xff) << 8 | c[p + 1] & 0xff;
        cd.pps = Arrays.copyOfRange(c, p + 2, p + 2 + length);
        // Width and height stay 0 when the SPS cannot be parsed.
        H264SpsInfo info = H264SpsInfo.getSpsInfo(cd.sps, cd.sps.length);
        if (info != null) {
            cd.width = info.width;
            cd.height = info.height;
        }
        return cd;
    }

    private static CodecData parseHevc(byte[] c) {
        byte[][] units = new byte[3][];
        // Byte 22 counts the arrays, which start at byte 23. Each array has a type byte with the
        // NAL type in its low six bits, a 16-bit unit count, and 16-bit length-prefixed units.
        int p = 23;
        for (int arrays = c[22] & 0xff; arrays > 0; arrays--) {
            int type = c[p] & 0x3f;
            int count = (c[p + 1] & 0xff) << 8 | c[p + 2] & 0xff;
            p += 3;
            for (int i = 0; i < count; i++) {
                int length = (c[p] & 0xff) << 8 | c[p + 1] & 0xff;
                // NAL types 32, 33 and 34 go to slots 0, 1 and 2; only the first unit of each type
                // is kept.
                if (type >= 32 && type <= 34 && units[type - 32] == null) {
                    units[type - 32] = Arrays.copyOfRange(c, p + 2, p + 2 + length);
                }
                p += 2 + length;
            }
        }
        CodecData cd = newHevc(units[0], units[1], units[2]);
        cd.nalLengthSize = (c[21] & 3) + 1;
        return cd;
    }

    private static CodecData parseAudioSpecificConfig(byte[] c) throws BitStreamReader.BitStreamReaderException {
        BitStreamReader r = new BitStreamReader(c, c.length);
        // The object type is read only to advance past it and is not kept.
        if (r.read_uv(5) == 31) { // escaped object type
            r.read_uv(6);
        }
        int rateIndex = r.read_uv(4);
        int rate = rateIndex == 15 ? r.read_uv(24) : AAC_RATES[rateIndex];
        int channels = r.read_uv(4);
        CodecData cd = new CodecData(MediaFormat.MIMETYPE_AUDIO_AAC);
        cd.sampleRate = rate;
        cd.channelCount = channels == 7 ? 8 : channels; // 7 is the 7.1 layout
        cd.audioConfig = c.clone();
        return cd;
    }

    private static byte[] withSeparator(byte[] nal) {
        if (nal == null) {
            return new byte[0];
        }
        ByteBuffer b = ByteBuffer.allocate(NAL_SEPARATOR.length + nal.length);
        b.put(NAL_SEPARATOR).put(nal);
        return b.array();
    }

    /** {sample rate, channel count} from an MPEG audio frame header at data[0], or null. */
    static int[] mpegAudioFormat(byte[] data) {
        // The header must start with 11 set sync bits: 0xFF, then the top three bits of the next
        // byte.
        if (data.length < 4 || (data[0] & 0xff) != 0xff || (data[1] & 0xe0) != 0xe0) {
            return null;
        }
        int version = (data[1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        int rateIndex = (data[2] >> 2) & 3;
        // Version value 1 and rate index 3 are reserved.
        if (version == 1 || rateIndex == 3) {
            return null;
        }
        // MPEG-1 rates are halved for MPEG-2 and quartered for MPEG-2.5; for example, version 2
        // with index 1 gives 48000 >> 1 = 24000. Channel mode 3 means mono, and any other mode
        // means stereo.
        int rate = new int[]{44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int channels = ((data[3] >> 6) & 3) == 3 ? 1 : 2;
        return new int[]{rate, channels};
    }

    /** Length-prefixed NAL units (lengthSize bytes, big-endian) as Annex-B (4-byte start codes). */
    static byte[] toAnnexB(byte[] data, int lengthSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
        int p = 0;
        // A length field that does not fit in the remaining bytes ends the loop, and a length past
        // the end is cut to what remains. Example with lengthSize 4: 00 00 00 02 AA BB becomes 00
        // 00 00 01 AA BB.
        while (p + lengthSize <= data.length) {
            int length = 0;
            for (int i = 0; i < lengthSize; i++) {
                length = length << 8 | data[p + i] & 0xff;
            }
            p += lengthSize;
            length = Math.min(length, data.length - p);
            out.write(NAL_SEPARATOR, 0, NAL_SEPARATOR.length);
            out.write(data, p, length);
            p += length;
        }
        return out.toByteArray();
    }

    String getMimeType() {
        return mimeType;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getSampleRate() {
        return sampleRate;
    }

    int getChannelCount() {
        return channelCount;
    }

    int getNalLengthSize() {
        return nalLengthSize;
    }

    byte[] getVps() {
        return vps;
    }

    byte[] getSps() {
        return sps;
    }

    byte[] getPps() {
        return pps;
    }

    void fillMediaFormat(MediaFormat format) {
        switch (mimeType) {
            case MediaFormat.MIMETYPE_VIDEO_AVC:
                // AVC takes the SPS as csd-0 and the PPS as csd-1, each with a start code added.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(withSeparator(sps)));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(withSeparator(pps)));
                break;
            case MediaFormat.MIMETYPE_VIDEO_HEVC:
                // The HEVC sets already carry start codes, so they are joined into one csd-0 and
                // flipped to read from its start.
                ByteBuffer csd = ByteBuffer.allocate(vps.length + sps.length + pps.length);
                csd.put(vps).put(sps).put(pps).flip();
                format.setByteBuffer("csd-0", csd);
                break;
            default:
                format.setByteBuffer("csd-0", ByteBuffer.wrap(audioConfig));
                break;
        }
    }

    /** Room for an uncompressed 4:2:0 picture at half, as for a poorly compressed key frame. */
    static int getMaxInputSize(String mime, int width, int height) {
        // Example: 1920x1080 gives 1555200 bytes, and small pictures get the 64 KiB floor.
        return Math.max(64 * 1024, width * height * 3 / 4);
    }
}
