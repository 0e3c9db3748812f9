/*
 * Sets up a simulated capture device for Robolectric tests. install() registers cameras through
 * both camera APIs, a video encoder that copies its input, an AAC encoder that answers each PCM
 * block with a silent frame, and one tone source for each AudioRecord. The tone source paces its
 * reads by the real clock, while delayed Handler work follows Robolectric's clock. idleFor()
 * therefore advances Robolectric's clock by the real time that passes, which keeps the two clocks
 * in step.
 */
package com.dorsara.libstream.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The device under Robolectric for capture: a back camera "0" and a front camera "1" (Camera2 and
 * Camera1), video encoders fed through their input surface, an AAC encoder, a microphone that
 * hears a 440 Hz tone in real time, and MP4 writing. Use the shadows of SHADOWS in @Config, call
 * install() before capturing, and let time pass with idleFor().
 */
public final class DeviceStandIns {
    public static final Class<?>[] SHADOWS = {
            ShadowFrameSurfaceTexture.class,
            ShadowFrameCameraDevice.class,
            ShadowFrameCaptureSession.class,
            ShadowFrameCamera.class,
            ShadowSurfaceEncoder.class,
            ShadowMp4Muxer.class,
    };

    /**
     * Active pixel array reported by both Camera2 cameras, 4:3 like the 6.4 x 4.8 mm physical
     * sensor size set below.
     */
    public static final int SENSOR_WIDTH = 4000;
    public static final int SENSOR_HEIGHT = 3000;
    /**
     * Reported as the maximum digital zoom of both cameras.
     */
    public static final float MAX_ZOOM = 8f;

    private DeviceStandIns() {
    }

    /**
     * Runs the main looper for the given real time, advancing Robolectric's clock with it, so that
     * delayed Handler messages (on any looper) come due as on a device.
     */
    public static void idleFor(long millis) {
        // Each round advances Robolectric's clock by exactly the real time since the previous
        // round, so the two clocks do not drift apart.
        long last = System.nanoTime();
        long end = last + millis * 1_000_000;
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (now >= end) {
                return;
            }
            try {
                // Sleeps at most 5 ms per round; e.g. with 2 ms left it sleeps min(5, 3) = 3 ms,
                // overshooting end so that the next round returns.
                Thread.sleep(Math.min(5, (end - now) / 1_000_000 + 1));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns early, with the clock advanced only as
                // far as real time went.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // The back camera reports a flash and the front camera does not.
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, true));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, false));
        addCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

        // buffers large enough for a 1080p key frame of EncodedMedia
        ShadowMediaCodec.CodecConfig video = new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, video);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, video);
        // one 1024-sample PCM frame in, one AAC frame out
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 1024,
                (in, out) -> {
                    // 4096 bytes is 1024 16-bit samples in stereo; any other input size is treated
                    // as mono.
                    int channels = in.remaining() == 4096 ? 2 : 1;
                    // Marks the whole input consumed; the output is a fixed silent AAC frame
                    // whatever the samples were.
                    in.position(in.limit());
                    out.put(EncodedMedia.aacSilence(channels));
                }));
        // the codec list names it too (a settings link's audio part reads its capabilities)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)).build())
                .build());

        // Robolectric asks for the source on every read: one per AudioRecord keeps its clock
        Map<AudioRecord, ToneSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        // computeIfAbsent gives each AudioRecord one ToneSource that is reused on later reads, so
        // its start time and sample count persist; the weak keys let released recorders be
        // collected.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, ToneSource::new));
    }

    private static CameraCharacteristics characteristics(int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[]{
                CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO});
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF});
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[]{
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF});
        shadow.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, new int[]{
                CameraMetadata.NOISE_REDUCTION_MODE_OFF, CameraMetadata.NOISE_REDUCTION_MODE_FAST});
        @SuppressWarnings("unchecked")
        Range<Integer>[] fpsRanges = new Range[]{new Range<>(15, 15), new Range<>(15, 30), new Range<>(20, 20),
                new Range<>(24, 24), new Range<>(30, 30)};
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 360)).build());
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, MAX_ZOOM);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, SENSOR_WIDTH, SENSOR_HEIGHT));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.2f});
        // A minimum focus distance of 0 marks the front lens as fixed-focus, while the back lens
        // reports 10 diopters.
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, facing == CameraCharacteristics.LENS_FACING_BACK ? 10f : 0f);
        return characteristics;
    }

    @SuppressWarnings("deprecation")
    private static void addCamera1(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Mounting angles of 90 degrees for the back sensor and 270 for the front.
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * A microphone hearing a 440 Hz tone: reads block until the samples are due, as from a real
     * one.
     */
    static final class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;
        private final int channels;
        /**
         * Real time of the first read, from which all later reads are paced.
         */
        private long start;
        /**
         * Sample frames produced so far, which also give the phase of the sine.
         */
        private long frames;

        ToneSource(AudioRecord record) {
            sampleRate = record.getSampleRate();
            channels = record.getChannelCount();
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            // Frames per read: the bytes divided by 2 bytes per sample times the channel count; in
            // stereo, 4096 bytes give 1024 frames.
            int count = sizeInBytes / (2 * channels);
            waitFor(count);
            ByteBuffer out = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < count; i++, frames++) {
                // Amplitude 8000 on the 16-bit scale; the same little-endian sample is written to
                // every channel.
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frames / sampleRate));
                for (int c = 0; c < channels; c++) {
                    out.putShort(sample);
                }
            }
            // Only whole frames are written, so a size that is not a multiple of the frame size
            // returns fewer bytes than asked.
            return count * 2 * channels;
        }

        private void waitFor(int count) {
            long now = System.nanoTime();
            if (start == 0) {
                start = now;
            }
            // The time at which the last requested sample would have been captured; e.g. a first
            // read of 1024 frames at 44100 Hz is due about 23.2 ms after start.
            long due = start + (frames + count) * 1_000_000_000L / sampleRate;
            // When reads fall behind real time there is nothing to wait for, so a late reader
            // catches up without sleeping.
            if (due > now) {
                try {
                    // Splits the wait into milliseconds and leftover nanoseconds, which stay
                    // within 0..999999 as Thread.sleep requires.
                    Thread.sleep((due - now) / 1_000_000, (int) ((due - now) % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
