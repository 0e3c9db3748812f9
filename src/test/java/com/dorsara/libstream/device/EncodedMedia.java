package com.dorsara.libstream.device;

import java.io.ByteArrayOutputStream;

/**
 * What the device's encoders put out: H.264 that decodes (a grey picture: DC-predicted intra
 * macroblocks in key frames, all-skip P frames), HEVC units with the right headers and made-up
 * payloads, and silent AAC-LC frames.
 */
final class EncodedMedia {
    private EncodedMedia() {
    }

    /**
     * Writes bits most significant first; rbsp() adds the stop bit, aligns and inserts the
     * emulation prevention bytes.
     */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(long value) {
            long v = value + 1;
            int length = 64 - Long.numberOfLeadingZeros(v);
            u(length - 1, 0);
            return u(length, v);
        }

        Bits se(long value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] aligned() {
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }

        /**
         * The NAL unit: header byte(s), then this RBSP with trailing bits and emulation prevention.
         */
        byte[] nal(int... header) {
            u(1, 1);
            byte[] rbsp = aligned();
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            for (int b : header) {
                nal.write(b);
            }
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros >= 2 && (b & 0xff) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }

    private static int mbs(int pixels) {
        return (pixels + 15) / 16;
    }

    static byte[] h264Sps(int width, int height) {
        int mbWidth = mbs(width);
        int mbHeight = mbs(height);
        Bits b = new Bits()
                .u(8, 66).u(8, 0xc0).u(8, 40) // baseline, constrained, level 4.0
                .ue(0)                          // seq_parameter_set_id
                .ue(0)                          // log2_max_frame_num_minus4
                .ue(2)                          // pic_order_cnt_type
                .ue(1)                          // max_num_ref_frames
                .u(1, 0)                        // gaps_in_frame_num_value_allowed_flag
                .ue(mbWidth - 1).ue(mbHeight - 1)
                .u(1, 1)                        // frame_mbs_only_flag
                .u(1, 1);                       // direct_8x8_inference_flag
        int cropRight = (mbWidth * 16 - width) / 2;
        int cropBottom = (mbHeight * 16 - height) / 2;
        if (cropRight > 0 || cropBottom > 0) {
            b.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
        } else {
            b.u(1, 0);
        }
        b.u(1, 0);                              // vui_parameters_present_flag
        return b.nal(0x67);
    }

    static byte[] h264Pps() {
        return new Bits()
                .ue(0).ue(0)                    // pic and seq parameter set ids
                .u(1, 0).u(1, 0)                // CAVLC, no bottom field pic order
                .ue(0)                          // one slice group
                .ue(0).ue(0)                    // num_ref_idx default active
                .u(1, 0).u(2, 0)                // no weighted prediction
                .se(0).se(0).se(0)              // pic_init_qp/qs, chroma_qp_index_offset
                .u(1, 1)                        // deblocking_filter_control_present_flag
                .u(1, 0).u(1, 0)
                .nal(0x68);
    }

    /**
     * One picture: an IDR (all intra) or a P frame (all skipped).
     */
    static byte[] h264Slice(int width, int height, boolean idr, int frameNum, int idrPicId) {
        int macroblocks = mbs(width) * mbs(height);
        Bits b = new Bits().ue(0).ue(idr ? 7 : 5).ue(0).u(4, frameNum & 15);
        if (idr) {
            b.ue(idrPicId).u(1, 0).u(1, 0);     // dec_ref_pic_marking
        } else {
            b.u(1, 0).u(1, 0).u(1, 0);          // no override, no list modification, marking
        }
        b.se(0).ue(1);                          // slice_qp_delta, deblocking off
        if (idr) {
            for (int i = 0; i < macroblocks; i++) {
                // I_16x16, DC prediction, no coded coefficients; chroma DC; qp delta 0; no DC coefficients
                b.ue(3).ue(0).se(0).u(1, 1);
            }
        } else {
            b.ue(macroblocks);                  // mb_skip_run
        }
        return b.nal(idr ? 0x65 : 0x41);
    }

    /**
     * VPS, SPS and PPS headers with a Main profile_tier_level; the rest is made up.
     */
    static byte[][] hevcParameterSets() {
        byte[] profile = {0x01, 0x01, 0x60, 0x00, 0x00, 0x00, (byte) 0x90, 0x00, 0x00, 0x00, 0x00, 0x00, 0x5d};
        byte[] vps = concat(new byte[]{0x40, 0x01, 0x0c, 0x01, (byte) 0xff, (byte) 0xff}, profile);
        byte[] sps = concat(new byte[]{0x42, 0x01}, profile, new byte[]{(byte) 0xa0, 0x02, (byte) 0x80, (byte) 0x80});
        byte[] pps = {0x44, 0x01, (byte) 0xc1, 0x72, (byte) 0xb4, 0x62, 0x40};
        return new byte[][]{vps, sps, pps};
    }

    static byte[] hevcSlice(boolean idr, int frameNum) {
        return new byte[]{(byte) (idr ? 0x26 : 0x02), 0x01, (byte) 0xaf, (byte) frameNum, 0x11, 0x22};
    }

    /**
     * A raw AAC-LC frame of silence: one element per channel pair with no spectral data.
     */
    static byte[] aacSilence(int channels) {
        Bits b = new Bits();
        if (channels == 2) {
            b.u(3, 1).u(4, 0).u(1, 0);          // CPE, no common window
            silentChannel(b);
            silentChannel(b);
        } else {
            b.u(3, 0).u(4, 0);                  // SCE
            silentChannel(b);
        }
        b.u(3, 7);                              // END
        return b.aligned();
    }

    private static void silentChannel(Bits b) {
        b.u(8, 100)                             // global_gain
                .u(1, 0).u(2, 0).u(1, 0)        // ics_info: long window
                .u(6, 0).u(1, 0)                // max_sfb 0, no prediction
                .u(1, 0).u(1, 0).u(1, 0);       // no pulse, TNS, gain control
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
