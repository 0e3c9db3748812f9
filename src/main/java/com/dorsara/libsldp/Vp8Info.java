/*
 * Reads width, height and scaling bits from the first ten bytes of a VP8 frame. Returns null for
 * inter frames, short input or mismatched marker bytes.
 */
package com.dorsara.libsldp;

/*
 * Reads the frame size from the uncompressed data chunk of a VP8 key frame.
 */
class Vp8Info {
    int width = 0;
    int height = 0;
    int hscale = 0;
    int vscale = 0;

    /**
     * Bit 0 of the first byte is 0 for a key frame. Each size is a 16-bit little-endian field
     * holding a 14-bit size and a 2-bit scale. For example, bytes 0x80 0x07 give 0x0780, which is
     * width 1920 with scale 0.
     */
    static Vp8Info getVp8Info(byte[] frameData, final int length) {
        if (length < 3) {
            return null;
        }
        int frameTag = BitStreamReader.toUnsigned(frameData[0]);
        int isInterFrame = (frameTag & 1);
        if (isInterFrame != 0) {
            return null; // can't get resolution from inter frame
        }
        if (length < 10) {
            return null;
        }
        // keyframe
        if (BitStreamReader.toUnsigned(frameData[3]) != 0x9d ||
                BitStreamReader.toUnsigned(frameData[4]) != 0x01 ||
                BitStreamReader.toUnsigned(frameData[5]) != 0x2a) {
            return null;
        }
        Vp8Info info = new Vp8Info();
        int size = (BitStreamReader.toUnsigned(frameData[6])) | (BitStreamReader.toUnsigned(frameData[7]) << 8);
        info.hscale = size >> 14;
        info.width = size & 0x3FFF;

        size = (BitStreamReader.toUnsigned(frameData[8])) | (BitStreamReader.toUnsigned(frameData[9]) << 8);
        info.vscale = size >> 14;
        info.height = size & 0x3FFF;
        return info;
    }
}
