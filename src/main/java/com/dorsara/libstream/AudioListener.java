/*
 * Runs microphone capture on its own thread. start() launches run(), which opens an AudioRecord
 * and an AAC MediaCodec encoder, then loops: it reads one full frame of 16-bit PCM, zeroes it when
 * the context is silenced, hands it to the callback, and queues it into the encoder with a
 * timestamp derived from the sample count. After each frame, drain() takes every ready output
 * buffer: the output format goes to the MediaSource (and STARTED is posted), and encoded frames
 * are appended to it. stop() clears the running flag, and the loop's exit path releases the
 * recorder and encoder and posts STOPPED, FAILED or ENCODER_FAIL.
 */
package com.dorsara.libstream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Microphone capture: PCM from an AudioRecord goes to the level-meter callback and to an AAC
 * encoder, whose frames and AudioFormat2 go to the MediaSource. Silence zeroes the PCM and keeps
 * the frames flowing.
 */
class AudioListener {
    private static final String TAG = "AudioListener";
    // samples per channel in one AAC frame
    private static final int FRAME_SAMPLES = 1024;

    private final StreamerContext mContext;
    private final AudioConfig mConfig;
    private final Streamer.AudioCallback mCallback;
    /**
     * Written by stop() on the caller's thread and read by the capture loop; volatile makes the
     * cleared flag visible without locking.
     */
    private volatile boolean mRunning;
    private Thread mThread;

    AudioListener(StreamerContext context, AudioConfig config, Streamer.AudioCallback callback) {
        mContext = context;
        mConfig = config;
        mCallback = callback;
    }

    void start() {
        mRunning = true;
        mThread = new Thread(this::run, TAG);
        mThread.start();
    }

    /**
     * Ends the capture and waits for it; STOPPED follows.
     */
    void stop() {
        mRunning = false;
        try {
            // Waits at most 2 seconds. The loop sees the cleared flag only after its current
            // blocking read and encoder wait return, and the end state is posted from the capture
            // thread, not here.
            mThread.join(2000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void setState(Streamer.CAPTURE_STATE state) {
        StreamerContext.post(mContext.getListener(), listener -> listener.onAudioCaptureStateChanged(state));
    }

    private void run() {
        // Any channelCount other than 2 becomes mono, so 0 or 6 both give 1 channel.
        final int channels = mConfig.channelCount == 2 ? 2 : 1;
        final int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // 1024 samples times channels times 2 bytes per 16-bit sample: 2048 bytes mono, 4096
        // stereo.
        final int frameBytes = FRAME_SAMPLES * channels * 2;
        AudioRecord record = null;
        MediaCodec encoder = null;
        Streamer.CAPTURE_STATE endState = Streamer.CAPTURE_STATE.STOPPED;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(mConfig.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports unsupported parameters as 0 or a negative error code.
            if (minBuffer <= 0) {
                throw new IllegalStateException("unsupported audio format");
            }
            // The record buffer is the minimum rounded up to whole frames, and at least 4 frames.
            // For example, mono with minBuffer 3584 gives 3584/2048+1 = 2, then max(2, 4) = 4
            // frames, so 8192 bytes.
            record = new AudioRecord(mConfig.audioSource, mConfig.sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer / frameBytes + 1, 4) * frameBytes);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not available");
            }
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mConfig.sampleRate, channels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mConfig.bitRate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // One input buffer must hold one whole PCM frame, because each loop pass queues
            // exactly frameBytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameBytes);
            try {
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
            } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                Log.e(TAG, "audio encoder: " + e);
                endState = Streamer.CAPTURE_STATE.ENCODER_FAIL;
                // Returning inside the try still runs finally, so the recorder is released and
                // ENCODER_FAIL is posted.
                return;
            }
            // Recording starts only after the encoder is running, so no PCM builds up while the
            // encoder is set up.
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("microphone busy");
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] pcm = new byte[frameBytes];
            // Base of the audio timestamps, in microseconds of System.nanoTime(); Recorder
            // compares presentation times against the same clock.
            long startUs = System.nanoTime() / 1000;
            long samples = 0;
            while (mRunning) {
                // read() may return fewer bytes than asked, so this loops until one full frame is
                // in pcm.
                for (int read = 0; read < frameBytes; ) {
                    int n = record.read(pcm, read, frameBytes - read);
                    if (n < 0) {
                        // A RuntimeException here ends capture with FAILED.
                        throw new IllegalStateException("microphone read error " + n);
                    }
                    read += n;
                }
                // Silence replaces the samples after reading, so capture and timestamps continue
                // unbroken.
                if (mContext.silence) {
                    Arrays.fill(pcm, (byte) 0);
                }
                if (mCallback != null) {
                    mCallback.onAudioDelivered(0, pcm, FRAME_SAMPLES, 0, frameBytes, channels);
                }
                // Waits up to 10 ms for an input buffer. If none is free, this frame is dropped,
                // but samples still advances, so later timestamps keep pace with the microphone.
                int index = encoder.dequeueInputBuffer(10_000);
                if (index >= 0) {
                    ByteBuffer input = encoder.getInputBuffer(index);
                    input.clear();
                    input.put(pcm);
                    // Timestamp = startUs + samples*1000000/sampleRate. At 44100 Hz the second
                    // frame (samples 1024) is 23219 µs after startUs.
                    encoder.queueInputBuffer(index, 0, frameBytes, startUs + samples * 1_000_000L / mConfig.sampleRate, 0);
                }
                samples += FRAME_SAMPLES;
                drain(encoder, info, channels);
            }
        } catch (MediaCodec.CodecException e) {
            Log.e(TAG, "audio encoder: " + e);
            endState = Streamer.CAPTURE_STATE.ENCODER_FAIL;
        } catch (RuntimeException e) {
            Log.e(TAG, "audio capture: " + e);
            endState = Streamer.CAPTURE_STATE.FAILED;
        } finally {
            if (record != null) {
                try {
                    // stop() throws if recording never started; it is ignored so that release()
                    // still runs.
                    record.stop();
                } catch (IllegalStateException ignored) {
                }
                record.release();
            }
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (IllegalStateException ignored) {
                }
                encoder.release();
            }
            // Posted last, after both resources are released.
            setState(endState);
        }
    }

    /**
     * Polls with a zero timeout and returns on the first negative result other than a format
     * change (such as try-again-later), so it never blocks the capture loop.
     */
    private void drain(MediaCodec encoder, MediaCodec.BufferInfo info, int channels) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = encoder.getOutputFormat();
                MediaSource.AudioFormat2 audioFormat = new MediaSource.AudioFormat2();
                if (format.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
                    audioFormat.audioProfile = format.getInteger(MediaFormat.KEY_AAC_PROFILE);
                }
                // A rate with no MPEG-4 index throws here, which run() reports as FAILED.
                audioFormat.sampleRateIndex = sampleRateIndex(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                audioFormat.channelConfig = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                        ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : channels;
                mContext.getMediaSource().setAudioFormat(audioFormat);
                // STARTED is posted when the encoder first reports its output format, not when
                // recording starts.
                setState(Streamer.CAPTURE_STATE.STARTED);
            } else if (index >= 0) {
                // Codec-config buffers are not stored as frames; readers rebuild that config from
                // AudioFormat2 instead.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer output = encoder.getOutputBuffer(index);
                    // Limit is set first, then position, so the view covers exactly the payload
                    // between offset and offset+size.
                    output.limit(info.offset + info.size);
                    output.position(info.offset);
                    MediaFrame frame = MediaFrame.createAudio(info.presentationTimeUs, info.size);
                    output.get(frame.getData());
                    frame.setPresentationTime(info.presentationTimeUs);
                    mContext.getMediaSource().putFrame(frame);
                }
                // Every dequeued index is released, including skipped ones; otherwise the encoder
                // runs out of output buffers.
                encoder.releaseOutputBuffer(index, false);
            } else {
                return;
            }
        }
    }

    /**
     * Scans the 13 MediaSource table entries, so 48000 gives 3 and 44100 gives 4.
     */
    private static int sampleRateIndex(int sampleRate) {
        for (int i = 0; i < 13; i++) {
            if (MediaSource.sampleRate(i) == sampleRate) {
                return i;
            }
        }
        throw new IllegalStateException("no AAC sample rate index for " + sampleRate);
    }
}
