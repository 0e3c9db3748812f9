package com.dorsara.libsldp;

import android.media.AudioFormat;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's AAC and MPEG audio decoders, which Robolectric's MediaCodec lacks (its
 * default codec copies input to output). Registered with ShadowMediaCodec for "audio/mp4a-latm" and
 * "audio/mpeg", it decodes each input buffer with Debian's libavcodec (through JNA, load name
 * "avcodec", FFmpeg 5.x) and writes interleaved 16-bit PCM to the output buffer, as a device
 * decoder does. Raw AAC frames get an ADTS header made from the format's csd-0, so the decoder
 * needs no other configuration. ShadowMediaCodec shares one Codec object among all decoders of a
 * type; each configure() starts a fresh decoder context, so one decoder per type runs at a time.
 */
public final class AudioDecoderStandIn implements ShadowMediaCodec.CodecConfig.Codec {
    private static final int AV_CODEC_ID_MP3 = 0x15001;
    private static final int AV_CODEC_ID_AAC = 0x15002;
    private static final int AV_SAMPLE_FMT_FLTP = 8;
    private static final int AV_INPUT_BUFFER_PADDING_SIZE = 64;
    /** AVFrame: uint8_t *data[8] at 0, int nb_samples at 112, int format at 116 (64-bit ABI). */
    private static final int FRAME_NB_SAMPLES = 112;
    private static final int FRAME_FORMAT = 116;

    interface AvCodec extends Library {
        Pointer avcodec_find_decoder(int id);

        Pointer avcodec_alloc_context3(Pointer codec);

        int avcodec_open2(Pointer context, Pointer codec, Pointer options);

        void avcodec_free_context(PointerByReference context);

        Pointer av_packet_alloc();

        int av_packet_from_data(Pointer packet, Pointer data, int size);

        void av_packet_unref(Pointer packet);

        int avcodec_send_packet(Pointer context, Pointer packet);

        int avcodec_receive_frame(Pointer context, Pointer frame);
    }

    interface AvUtil extends Library {
        Pointer av_malloc(long size);

        Pointer av_frame_alloc();
    }

    private static AvCodec avcodec;
    private static AvUtil avutil;

    private final int codecId;
    private Pointer context;
    private Pointer packet;
    private Pointer frame;
    private byte[] adtsHeader;

    private AudioDecoderStandIn(int codecId) {
        this.codecId = codecId;
    }

    /** Registers the decoders; call in a Robolectric environment before MediaCodec is created. */
    public static void install() {
        // The native libraries load once per JVM, but the decoders are registered again on every
        // call.
        if (avcodec == null) {
            avcodec = Native.load("avcodec", AvCodec.class);
            avutil = Native.load("avutil", AvUtil.class);
        }
        // The buffers are 16 KiB in and 64 KiB out. One decoded stereo frame is 1024 × 2 × 2 =
        // 4096 bytes for AAC, or 1152 × 2 × 2 = 4608 for MP3.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16 * 1024, 64 * 1024, new AudioDecoderStandIn(AV_CODEC_ID_AAC)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                new ShadowMediaCodec.CodecConfig(16 * 1024, 64 * 1024, new AudioDecoderStandIn(AV_CODEC_ID_MP3)));
    }

    @Override
    public synchronized void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // The previous context is freed so a reconfigure does not leak it. The packet and frame
        // below are kept and reused.
        if (context != null) {
            PointerByReference ref = new PointerByReference(context);
            avcodec.avcodec_free_context(ref);
        }
        Pointer codec = avcodec.avcodec_find_decoder(codecId);
        context = avcodec.avcodec_alloc_context3(codec);
        if (codec == null || context == null || avcodec.avcodec_open2(context, codec, null) < 0) {
            throw new IllegalStateException("libavcodec has no decoder " + codecId);
        }
        if (packet == null) {
            packet = avcodec.av_packet_alloc();
            frame = avutil.av_frame_alloc();
        }
        adtsHeader = null;
        ByteBuffer csd = format.getByteBuffer("csd-0");
        if (codecId == AV_CODEC_ID_AAC && csd != null && csd.remaining() >= 2) {
            // AudioSpecificConfig packs 5 bits of object type, 4 of rate index and 4 of channel
            // configuration. For 0x11 0x88 these are 2 (LC), 3 (48 kHz) and 1; for 0x12 0x10 they
            // are 2, 4 (44.1 kHz) and 2.
            int objectType = (csd.get(csd.position()) & 0xff) >> 3;
            int rateIndex = (csd.get(csd.position()) & 7) << 1 | (csd.get(csd.position() + 1) & 0xff) >> 7;
            int channels = (csd.get(csd.position() + 1) >> 3) & 15;
            // This is a 7-byte ADTS header: sync 0xFFF, MPEG-4, no CRC, and profile = object type
            // − 1. The frame length is 0 here and is filled in per frame; buffer fullness is all
            // ones.
            adtsHeader = new byte[]{(byte) 0xff, (byte) 0xf1,
                    (byte) (((objectType - 1) & 3) << 6 | rateIndex << 2 | channels >> 2), (byte) ((channels & 3) << 6), 0,
                    0x1f, (byte) 0xfc};
        }
        // The decoder's output is 16-bit PCM.
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    }

    @Override
    public synchronized void process(ByteBuffer in, ByteBuffer out) {
        int length = in.remaining();
        // An empty input buffer, such as the end-of-stream one, yields no output.
        if (length == 0) {
            return;
        }
        int header = adtsHeader != null ? adtsHeader.length : 0;
        // libavcodec reads past the data, so the buffer has zeroed padding. av_packet_from_data
        // takes ownership of this av_malloc'd buffer, and av_packet_unref frees it.
        Pointer data = avutil.av_malloc(header + length + AV_INPUT_BUFFER_PADDING_SIZE);
        data.clear(header + length + AV_INPUT_BUFFER_PADDING_SIZE);
        if (header > 0) {
            // The 13-bit ADTS length counts the header. For 7 + 300 = 307 bytes, byte 4 = 38 and
            // byte 5 = 3 << 5 | 0x1f.
            int frameLength = header + length;
            // The header is cloned so the template's length bits stay zero for the next frame.
            byte[] h = adtsHeader.clone();
            h[3] |= (byte) (frameLength >> 11);
            h[4] = (byte) (frameLength >> 3);
            h[5] = (byte) ((frameLength & 7) << 5 | 0x1f);
            data.write(0, h, 0, header);
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        data.write(header, bytes, 0, length);
        avcodec.av_packet_from_data(packet, data, header + length);
        int sent = avcodec.avcodec_send_packet(context, packet);
        avcodec.av_packet_unref(packet);
        if (sent < 0) {
            throw new IllegalStateException("libavcodec rejected the frame: " + sent);
        }
        out.order(ByteOrder.LITTLE_ENDIAN);
        // This drains every frame the packet produced; receive stops returning 0 once it needs
        // more input.
        while (avcodec.avcodec_receive_frame(context, frame) == 0) {
            int samples = frame.getInt(FRAME_NB_SAMPLES);
            if (frame.getInt(FRAME_FORMAT) != AV_SAMPLE_FMT_FLTP) {
                throw new IllegalStateException("unexpected sample format " + frame.getInt(FRAME_FORMAT));
            }
            int channels = 0;
            // Planar channels are counted by non-null data[] pointers, up to 8, each 8 bytes on a
            // 64-bit ABI.
            while (channels < 8 && frame.getPointer(8L * channels) != null) {
                channels++;
            }
            float[][] planes = new float[channels][];
            for (int c = 0; c < channels; c++) {
                planes[c] = frame.getPointer(8L * c).getFloatArray(0, samples);
            }
            for (int i = 0; i < samples; i++) {
                for (int c = 0; c < channels; c++) {
                    // Float samples are scaled by 32767 and clamped, so 1.2 becomes 39320 and then
                    // 32767.
                    out.putShort((short) Math.max(-32768, Math.min(32767, Math.round(planes[c][i] * 32767))));
                }
            }
        }
    }
}
