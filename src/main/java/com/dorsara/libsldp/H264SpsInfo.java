package com.dorsara.libsldp;

import java.nio.ByteBuffer;

/**
 * Width and height (after cropping) from an H.264 sequence parameter set NAL unit, which starts with
 * its one-byte header and has no start code; and the RBSP helpers H265SpsInfo shares.
 */
class H264SpsInfo {
    int width = 0;
    int height = 0;

    /** True when data[offset, offset + len) holds no emulation prevention (00 00 03) bytes. */
    static boolean h264_nal_equal_rbsp(byte[] data, int offset, int len) {
        // The three-byte window stays inside the range; a range under 3 bytes counts as having no
        // escapes.
        for (int i = offset; i + 2 < offset + len; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 3) {
                return false;
            }
        }
        return true;
    }

    /** Removes emulation prevention bytes from [0, position) in place; position becomes the new length. */
    static void h264_nal_2_rbsp(ByteBuffer buf) {
        byte[] a = buf.array();
        int length = buf.position();
        int out = 0;
        int zeros = 0;
        for (int i = 0; i < length; i++) {
            // A 03 after two zeros is the escape byte: it is dropped and the zero count restarts,
            // so 00 00 03 00 00 03 loses both escapes. out never passes i, so the in-place write
            // only touches bytes already read.
            if (zeros >= 2 && a[i] == 3) {
                zeros = 0;
                continue;
            }
            zeros = a[i] == 0 ? zeros + 1 : 0;
            a[out++] = a[i];
        }
        buf.position(out);
    }

    /** Null for a unit that is not an SPS or that runs out while parsing. */
    static H264SpsInfo getSpsInfo(byte[] nal, int size) {
        // The low 5 bits of the header are nal_unit_type, 7 for an SPS. Under 4 bytes there is no
        // room for profile, constraint and level bytes.
        if (size < 4 || (nal[0] & 0x1f) != 7) {
            return null;
        }
        // The copy leaves out the header byte and keeps the caller's array unchanged while escapes
        // are removed.
        ByteBuffer rbsp = ByteBuffer.allocate(size - 1);
        rbsp.put(nal, 1, size - 1);
        h264_nal_2_rbsp(rbsp);
        try {
            BitStreamReader r = new BitStreamReader(rbsp.array(), rbsp.position());
            int profileIdc = r.read_u8();
            r.skip(16); // constraint flags, level_idc
            r.read_ue(); // seq_parameter_set_id
            int chromaFormatIdc = 1;
            // Only these profiles carry chroma_format_idc and the fields after it; the others are
            // 4:2:0.
            if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
                    || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128
                    || profileIdc == 138 || profileIdc == 139 || profileIdc == 134 || profileIdc == 135) {
                chromaFormatIdc = r.read_ue();
                if (chromaFormatIdc == 3) {
                    r.skip(1); // separate_colour_plane_flag
                }
                r.read_ue(); // bit_depth_luma_minus8
                r.read_ue(); // bit_depth_chroma_minus8
                r.skip(1); // qpprime_y_zero_transform_bypass_flag
                if (r.read_1_bit() != 0) { // seq_scaling_matrix_present_flag
                    // 6 lists of 16 entries (4x4), then 2 lists of 64 (8x8), or 6 of them with
                    // 4:4:4.
                    for (int i = 0; i < (chromaFormatIdc != 3 ? 8 : 12); i++) {
                        if (r.read_1_bit() != 0) {
                            skipScalingList(r, i < 6 ? 16 : 64);
                        }
                    }
                }
            }
            r.read_ue(); // log2_max_frame_num_minus4
            int picOrderCntType = r.read_ue();
            if (picOrderCntType == 0) {
                r.read_ue(); // log2_max_pic_order_cnt_lsb_minus4
            } else if (picOrderCntType == 1) {
                r.skip(1); // delta_pic_order_always_zero_flag
                r.read_se(); // offset_for_non_ref_pic
                r.read_se(); // offset_for_top_to_bottom_field
                int cycle = r.read_ue();
                for (int i = 0; i < cycle; i++) {
                    r.read_se();
                }
            }
            r.read_ue(); // max_num_ref_frames
            r.skip(1); // gaps_in_frame_num_value_allowed_flag
            // Example, 1080p: 120 and 68 macroblocks, frame_mbs_only 1 and crop bottom 4 in 4:2:0
            // give 1920 x (68*16 - 4*2) = 1920 x 1080.
            int widthInMbs = r.read_ue() + 1;
            int heightInMapUnits = r.read_ue() + 1;
            int frameMbsOnly = r.read_1_bit();
            if (frameMbsOnly == 0) {
                r.skip(1); // mb_adaptive_frame_field_flag
            }
            r.skip(1); // direct_8x8_inference_flag
            int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
            if (r.read_1_bit() != 0) {
                cropLeft = r.read_ue();
                cropRight = r.read_ue();
                cropTop = r.read_ue();
                cropBottom = r.read_ue();
            }
            // Crop units: 4:2:0 halves both directions, 4:2:2 only the width; field coding doubles the height.
            int cropUnitX = chromaFormatIdc == 1 || chromaFormatIdc == 2 ? 2 : 1;
            int cropUnitY = (chromaFormatIdc == 1 ? 2 : 1) * (2 - frameMbsOnly);
            H264SpsInfo info = new H264SpsInfo();
            info.width = widthInMbs * 16 - (cropLeft + cropRight) * cropUnitX;
            // With field coding the map units are field rows, hence the factor 2.
            info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - (cropTop + cropBottom) * cropUnitY;
            return info;
        } catch (BitStreamReader.BitStreamReaderException e) {
            return null;
        }
    }

    private static void skipScalingList(BitStreamReader r, int size) throws BitStreamReader.BitStreamReaderException {
        int last = 8;
        int next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                // Once next becomes 0 the remaining entries repeat last and read no more bits.
                next = (last + r.read_se() + 256) % 256;
            }
            last = next == 0 ? last : next;
        }
    }
}
