/*
 * Reads a VP9 uncompressed frame header bit by bit through BitStreamReader. It returns the coded
 * and render sizes of a key frame. It returns null for other frames, a wrong marker or sync code,
 * or when the reader throws its exception.
 */
package com.dorsara.libsldp;

/*
VP9 uncompressed header syntax: reads frame and render size of a key frame.
*/
class Vp9Info {
    int render_width = 0;
    int render_height = 0;
    int frame_width = 0;
    int frame_height = 0;

    /**
     * Bits are consumed strictly in header order, so every skip keeps the reader aligned with the
     * fields that follow. The render size equals the frame size unless the flag at the end says
     * otherwise.
     */
    static Vp9Info getVp9Info(byte [] frameData, final int length) {
        try {
            BitStreamReader reader = new BitStreamReader(frameData, length);
            if (2 != reader.read_uv(2)) { // "frame_marker", 2 bit
                return null;
            }
            int profile_low_bit = reader.read_1_bit(); // "profile_low_bit", 1 bit
            int profile_high_bit = reader.read_1_bit(); // "profile_high_bit", 1 bit
            // The high bit comes first. For example, a low bit of 1 and a high bit of 1 give
            // profile 3, which carries an extra reserved bit.
            int profile = (profile_high_bit << 1) | profile_low_bit;
            if (3 == profile) {
                reader.skip(1); // "reserved_zero"
            }
            if (0 != reader.read_1_bit()) { // "show_existing_frame"
                return null;
            }
            int frame_type = reader.read_1_bit(); // 0 = key_frame, 1 = non_key_frame
            reader.skip(2); // "show_frame", "error_resilient_mode"
            if (0 != frame_type) {
                return null;
            }
            int[] VP9_SYNC_CODE = { 0x49, 0x83, 0x42 };
            for(int i = 0; i < VP9_SYNC_CODE.length; i++) {
                int byte_read = reader.read_u8();
                if (VP9_SYNC_CODE[i] != byte_read) {
                    return null;
                }
            }

            if (profile >= 2) {
                reader.skip(1); // "ten_or_twelve_bit"
            }

            // Colorspace 7 has no range bit, and in that case profiles 1 and 3 read one reserved
            // bit. Other colorspaces read a range bit, plus three more bits for profiles 1 and 3.
            int cs_sRGB = 7;
            int colorspace = reader.read_uv(3);
            if (cs_sRGB != colorspace) {
                reader.skip(1); // 0: [16, 235] (i.e. xvYCC), 1: [0, 255]
                if (1 == profile || 3 == profile) {
                    reader.skip(3);
                }
            } else {
                if (1 == profile || 3 == profile) {
                    reader.skip(1); // "reserved_zero"
                }
            }
            Vp9Info info = new Vp9Info();
            // Each size is stored minus one in two big-endian bytes. For example, bytes 0x07 0x7F
            // give 0x077F + 1 = 1920.
            info.frame_width = info.render_width = ((reader.read_u8() << 8) | reader.read_u8()) + 1; // 16 bit, stored minus 1
            info.frame_height = info.render_height = ((reader.read_u8() << 8) | reader.read_u8()) + 1; // 16 bit, stored minus 1

            if (0 != reader.read_1_bit()) { // "render_and_frame_size_different"
                info.render_width = ((reader.read_u8() << 8) | reader.read_u8()) + 1; // 16 bit, stored minus 1
                info.render_height = ((reader.read_u8() << 8) | reader.read_u8()) + 1; // 16 bit, stored minus 1
            }
            return info;
        }
        catch(BitStreamReader.BitStreamReaderException e) {
            return null;
        }
    }
}
