package com.dorsara.libsldp;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Holds the cropped luma width and height taken from an H.265 sequence parameter set NAL unit,
 * which starts with its two-byte header and has no start code.
 */
class H265SpsInfo {
    int width = 0;
    int height = 0;
    private static final String TAG = "H265SpsInfo";

    private static boolean profile_tier_level(BitStreamReader reader, int sps_max_sub_layers_minus1) throws BitStreamReader.BitStreamReaderException {
        int byte0 = reader.read_u8();
        int general_profile_space = (byte0 >> 6) & 0x03;
        int general_tier_flag =     (byte0 >> 5) & 0x01;
        int general_profile_idc = (byte0 >> 0) & 0x1F;
        int general_profile_compatibility_flags = reader.read_u32be();
        int byte6 = reader.read_u8();
        int general_progressive_source_flag =   (byte6 >> 7) & 0x01;
        int general_interlaced_source_flag =    (byte6 >> 6) & 0x01;
        int general_non_packed_constraint_flags = (byte6 >> 5) & 0x01;
        int general_frame_only_constraint_flags =  (byte6 >> 4) & 0x01;
        // The 44 constraint bits after the four source flags are packed into one long: the low
        // nibble of byte6 goes to bits 40..43, the next byte to bits 32..39 and the last four
        // bytes to bits 0..31.
        long byte6to11 = byte6 & 0x0F;
        byte6to11 = byte6to11 << 40;
        byte6to11 |= (reader.read_u8() & 0xFFL) << 32;
        byte6to11 |= reader.read_u32be() & 0xFFFFFFFFL;

        int general_level_idc = reader.read_u8();

        // Codec string, e.g. 'hvc1.1.6.L93.B0':
        //
        // The first section is the four character code 'hvc1'.
        // The second section is the profile_space (omitted when 0, otherwise A, B, C), profile_idc, and the profile_compatibility_flags as reverse bit order hex.
        // The third section is the tier_flag (L or H) and level_idc.
        // The fourth to the last sections are the 6 bytes of the constraint flags, with the bytes being dot delimited (.), hex encoded, and trailing zeros omitted.

        String codec = "hvc1.";
        if (general_profile_space != 0) {
            // A profile_space of 1 maps to 'A', 2 to 'B' and 3 to 'C'.
            codec += (char) (general_profile_space - 1 + 'A');
        }
        codec += general_profile_idc + ".";
        // The compatibility flags are printed bit-reversed, so 0x60000000 becomes "6".
        codec += String.format("%X.", flip_uint32_t(general_profile_compatibility_flags));
        codec += (general_tier_flag != 0) ? "H" : "L";
        codec += general_level_idc + ".";

        int byte6bit = 0;
        byte6bit |= general_progressive_source_flag << 7;
        byte6bit |= general_interlaced_source_flag << 6;
        byte6bit |= general_non_packed_constraint_flags << 5;
        byte6bit |= general_frame_only_constraint_flags << 4;
        byte6bit |= (byte6to11 >> 40);

        codec += String.format("%02X", byte6bit);

        // Each pass checks whether any bit at or below the current byte is set. If only bits
        // 32..39 are nonzero, one ".XX" is appended and the loop stops at bit 24.
        int bit = 32;
        // append remaining bytes until only zero bytes are left
        while ((bit >= 0) && (0 != (byte6to11 & ((1L << (bit + 8)) - 1)))) {
            codec += String.format(".%02X", (byte) ((byte6to11 >> bit) & 0xFF));
            bit -= 8;
        }

        Log.i(TAG, "Video codec:" + codec);

        // With a single layer there is no sub-layer data left to consume before
        // sps_seq_parameter_set_id.
        if (0==sps_max_sub_layers_minus1) return true;

        int[] sub_layer_profile_present_flag = new int[8];
        int[] sub_layer_level_present_flag = new int[8];
        for (int i=0; i<sps_max_sub_layers_minus1; i++) {
            sub_layer_profile_present_flag[i] = reader.read_1_bit();
            sub_layer_level_present_flag[i] = reader.read_1_bit();
        }
        // The flag pairs are padded out to eight entries of two bits each. With
        // sps_max_sub_layers_minus1 = 1, two bits are read and fourteen skipped.
        if (sps_max_sub_layers_minus1>0)
            reader.skip(2 * (8 - sps_max_sub_layers_minus1));

        for (int i=0; i<sps_max_sub_layers_minus1; i++) {
            if (sub_layer_profile_present_flag[i]!=0) {
                // This skips 88 bits of sub-layer profile data. The level byte has its own flag.
                reader.skip(32+32+24);
            }
            if (sub_layer_level_present_flag[i]!=0) {
                reader.skip(8);
            }
        }
        return true;
    }

    private static H265SpsInfo h265_seq_parameter_set_rbsp(BitStreamReader reader) throws BitStreamReader.BitStreamReaderException {
        int sps_max_sub_layers_minus1;

        int byte0 = reader.read_u8();

        // byte0 holds the video parameter set id in its top four bits, then these three bits, then
        // the nesting flag.
        sps_max_sub_layers_minus1 = (byte0 >> 1) & 0x07; // (sps[0]&14)>>1;

        if (!profile_tier_level(reader, sps_max_sub_layers_minus1))
            return null;

        // sps_seq_parameter_set_id
        reader.read_ue();
        int chroma_format_idc = reader.read_ue();
        if (3 == chroma_format_idc)
            reader.skip(1);
        // For 4:2:0 both chroma factors are 2, for 4:2:2 only the width factor is, and for
        // monochrome or 4:4:4 both are 1.
        int subWidthC = ((1 == chroma_format_idc) || (2 == chroma_format_idc)) ? 2 : 1;
        int subHeightC = (1 == chroma_format_idc) ? 2 : 1;
        int pic_width_in_luma_samples = reader.read_ue();
        int pic_height_in_luma_samples = reader.read_ue();
        int conformance_window_flag = reader.read_1_bit();
        int conf_win_left_offset = 0;
        int conf_win_right_offset = 0;
        int conf_win_top_offset = 0;
        int conf_win_bottom_offset = 0;
        if (conformance_window_flag != 0) {
            conf_win_left_offset = reader.read_ue();
            conf_win_right_offset = reader.read_ue();
            conf_win_top_offset = reader.read_ue();
            conf_win_bottom_offset = reader.read_ue();
        }
        H265SpsInfo result = new H265SpsInfo();
        // Conformance offsets are in chroma units. For 1920x1088 4:2:0 with a bottom offset of 4,
        // the height becomes 1088 - 4*2 = 1080.
        result.width = pic_width_in_luma_samples - (conf_win_left_offset + conf_win_right_offset) * subWidthC;
        result.height = pic_height_in_luma_samples - (conf_win_top_offset + conf_win_bottom_offset) * subHeightC;
        return result;
    }

    static H265SpsInfo getSpsInfo(byte[] rawBytes, int rawSize) {
        return getSpsInfo(rawBytes, rawSize, 0);
    }

    /**
     * rawByteOffset is in bytes and points at the NAL header. Returns null for a non-SPS unit, a
     * zero temporal id field, or data that runs out while parsing.
     */
    static H265SpsInfo getSpsInfo(byte[] rawBytes, int rawSize, int rawByteOffset) {
        /*
         * nal_unit( NumBytesInNALunit ) {                          Descriptor
         *   nal_unit_header( ) {                                   Descriptor
         *     forbidden_zero_bit                                   f(1)
         *     nal_unit_type                                        u(6)
         *     nuh_layer_id                                         u(6)
         *     nuh_temporal_id_plus1                                u(3)
         *   }
         *  NumBytesInRbsp = 0
         *  for( i = 2; i < NumBytesInNALunit; i++ )
         *   if( i + 2 < NumBytesInNALunit && next_bits( 24 ) = = 0x000003 ) {
         *     rbsp_byte[ NumBytesInRbsp++ ]                        b(8)
         *     rbsp_byte[ NumBytesInRbsp++ ]                        b(8)
         *     i += 2
         *      emulation_prevention_three_byte                     f(8) = 0x03
         *   } else
         *     rbsp_byte[ NumBytesInRbsp++ ]                        b(8)
         * }
         *
         *
         * Syntax : Descriptor
         * seq_parameter_set_rbsp( ) {
         *   sps_video_parameter_set_id                              u(4)
         *   sps_max_sub_layers_minus1                               u(3)
         *   sps_temporal_id_nesting_flag                            u(1)
         *   profile_tier_level( sps_max_sub_layers_minus1 )
         *   sps_seq_parameter_set_id                                ue(v)
         *   chroma_format_idc                                       ue(v)
         *   if( chroma_format_idc = = 3 )
         *     separate_colour_plane_flag                            u(1)
         *   pic_width_in_luma_samples                               ue(v)
         *   pic_height_in_luma_samples                              ue(v)
         *   conformance_window_flag                                 u(1)
         *   if( conformance_window_flag ) {
         *     conf_win_left_offset                                  ue(v)
         *     conf_win_right_offset                                 ue(v)
         *     conf_win_top_offset                                   ue(v)
         *     conf_win_bottom_offset                                ue(v)
         *   }
         * */
        try {
            BitStreamReader reader = new BitStreamReader(rawBytes, rawSize);
            if (rawByteOffset > 0) reader.skip(rawByteOffset * 8);
            int nal_unit_type = reader.read_u8();
            // Drops the forbidden_zero_bit so the next shift leaves only the six-bit type; 33 is
            // the H.265 SPS type.
            nal_unit_type &= 0x7F;
            nal_unit_type = (nal_unit_type >> 1) & 0x3F;
            int nuh_temporal_id_plus1 = reader.read_u8();
            nuh_temporal_id_plus1 &= 0x07;
            // These are the low three bits of the second header byte; a zero value makes the unit
            // rejected.
            if (0==nuh_temporal_id_plus1) return null;
            if (33!=nal_unit_type) return null;
            // Without emulation prevention bytes the reader, already past the two-byte header, can
            // parse in place. Otherwise the payload after the header is copied, unescaped, and
            // read again from its start.
            if (H264SpsInfo.h264_nal_equal_rbsp(rawBytes, rawByteOffset + 2, rawSize - rawByteOffset - 2))
                return h265_seq_parameter_set_rbsp(reader);
            ByteBuffer buffer = ByteBuffer.allocate(rawSize - rawByteOffset - 2);
            buffer.put(rawBytes, rawByteOffset + 2, rawSize - rawByteOffset - 2);
            H264SpsInfo.h264_nal_2_rbsp(buffer);
            reader = new BitStreamReader(buffer.array(), buffer.position());
            return h265_seq_parameter_set_rbsp(reader);
        } catch (BitStreamReader.BitStreamReaderException e) {
            // Truncated or malformed input ends here rather than throwing to the caller.
            return null;
        }
    }

    /**
     * Reverses all 32 bits, so bit 0 becomes bit 31. For example, 0x00000001 becomes 0x80000000.
     */
    static int flip_uint32_t(int x) {
        int output = 0;
        for (int i=0; i<32; i++) {
            output <<= 1;
            output |= (x & 1);
            x >>= 1;
        }
        return output;
    }
}
