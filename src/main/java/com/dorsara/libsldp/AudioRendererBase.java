/*
 * Once the stream buffer spans at least bufferingMs, the thread loops feeding one frame into the
 * MediaCodec and draining one output until it is interrupted. openTrack makes the AudioTrack when
 * the decoder reports a new format, or when the first PCM arrives without such a report.
 * Subclasses either play the track or hand it on, and receive each PCM buffer through writePcm.
 * mFirstPtsMs, mConsumedMs and the track's playback head give consumed and played media times.
 * State changes are posted to the listener's handler. setStreamBuffer and prepare come before
 * start, and release comes after the thread has ended.
 */
package com.dorsara.libsldp;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Audio decoder thread: once bufferingMs of media is buffered, feeds the stream's frames to a
 * MediaCodec decoder and hands its 16-bit PCM to the subclass. It makes the AudioTrack for the
 * decoder's output format (INITIALIZED), reports STARTED with the first PCM written and FAILED when
 * the decoder fails. prepare() must run before start().
 */
abstract class AudioRendererBase extends Thread {
    private static final String TAG = "AudioRenderer";
    private static final long TIMEOUT_US = 10000;
    /**
     * Indexed by channel count minus one, from mono to eight channels; openTrack clamps counts
     * outside 1..8.
     */
    private static final int[] CHANNEL_MASKS = {AudioFormat.CHANNEL_OUT_MONO, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER, AudioFormat.CHANNEL_OUT_QUAD,
            AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER, AudioFormat.CHANNEL_OUT_5POINT1,
            AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER,
            AudioFormat.CHANNEL_OUT_7POINT1_SURROUND};

    private RendererListener mListener;
    StreamBuffer mStreamBuffer;
    private int mBufferingMs;
    private MediaCodec mDecoder;
    volatile AudioTrack mAudioTrack;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private long mMessageIndex;
    private int mSampleRate;
    private int mChannels;
    private boolean mStarted;
    /**
     * -1 until the first PCM is written; after that, the media time that playback head position 0
     * stands for.
     */
    private long mFirstPtsMs = -1;
    private volatile long mConsumedMs;
    private volatile String mErrorMessage = "";

    AudioRendererBase() {
        super("AudioRenderer");
    }

    void setListener(RendererListener listener) {
        mListener = listener;
    }

    void setStreamBuffer(StreamBuffer streamBuffer) {
        mStreamBuffer = streamBuffer;
    }

    void setBuffering(int bufferingMs) {
        mBufferingMs = bufferingMs;
    }

    /** Media time of the last PCM handed on. */
    long getConsumedMs() {
        return mConsumedMs;
    }

    /** Media time the AudioTrack has played up to; -1 before it plays. */
    long getPlayedMs() {
        AudioTrack track = mAudioTrack;
        if (track == null || mFirstPtsMs < 0) {
            return -1;
        }
        // The head position is an unsigned 32-bit frame count, hence the mask. Example: a first
        // pts of 5000 ms and a head at 96000 frames at 48000 Hz give 5000 + 2000 = 7000 ms.
        return mFirstPtsMs + (track.getPlaybackHeadPosition() & 0xffffffffL) * 1000 / mSampleRate;
    }

    AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    String getErrorMessage() {
        return mErrorMessage;
    }

    /** The AudioTrack is new: start it or hand it on. */
    abstract void onTrackCreated(AudioTrack track);

    /** pcm holds 16-bit PCM in [position, limit). */
    abstract void writePcm(ByteBuffer pcm, long ptsUs);

    /** Creates and starts the decoder for the stream's codec data, or for its first MPEG audio frame. */
    void prepare() throws IOException {
        String mime = mStreamBuffer.getMimeType();
        CodecData codecData = mStreamBuffer.getCodecData();
        int[] format;
        // Codec data gives the rate and channels; without it the first buffered frame is parsed as
        // an MPEG audio header, which yields null when it is not one.
        if (codecData != null) {
            format = new int[]{codecData.getSampleRate(), codecData.getChannelCount()};
        } else {
            BufferItem first = mStreamBuffer.getItem(0);
            format = first != null ? CodecData.mpegAudioFormat(first.getData()) : null;
        }
        if (mime == null || format == null) {
            throw new IOException("unknown audio format");
        }
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(mime, format[0], format[1]);
        if (codecData != null) {
            codecData.fillMediaFormat(mediaFormat);
        }
        mSampleRate = format[0];
        mChannels = format[1];
        mDecoder = MediaCodec.createDecoderByType(mime);
        mDecoder.configure(mediaFormat, null, null, 0);
        mDecoder.start();
    }

    @Override
    public void run() {
        try {
            // Polls every 10 ms until the span between the start and end timestamps reaches
            // bufferingMs; an interrupt here ends the thread before decoding starts.
            while (mStreamBuffer.endTs().ptsMs() - mStreamBuffer.startTs().ptsMs() < mBufferingMs) {
                sleep(10);
            }
            // Each pass feeds at most one frame and drains at most one output, and both waits are
            // bounded by TIMEOUT_US, so the interrupt flag is checked often.
            while (!isInterrupted()) {
                feed();
                drain();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // String.valueOf turns a null message into text, so getErrorMessage never returns
            // null.
            mErrorMessage = String.valueOf(e.getMessage());
            notifyOnStateChange(RENDER_STATE.FAILED);
        }
    }

    private void feed() {
        BufferItem item = mStreamBuffer.getItem(mMessageIndex);
        // With no frame at this index yet, the method returns and drain still runs.
        if (item == null) {
            return;
        }
        int index = mDecoder.dequeueInputBuffer(TIMEOUT_US);
        // No input buffer was free within the timeout; mMessageIndex is unchanged, so the same
        // item is tried on the next pass.
        if (index < 0) {
            return;
        }
        ByteBuffer input = mDecoder.getInputBuffer(index);
        // A frame larger than the input buffer throws BufferOverflowException, a RuntimeException
        // that run reports as FAILED.
        input.clear();
        input.put(item.getData());
        mDecoder.queueInputBuffer(index, 0, item.getData().length, item.ts().ptsUs(), 0);
        mMessageIndex = item.getMessageIndex() + 1;
        mStreamBuffer.onConsumed(item);
    }

    private void drain() {
        int index = mDecoder.dequeueOutputBuffer(mInfo, TIMEOUT_US);
        // Opens the track with the rate and channels the decoder reports, replacing a track built
        // from the stream's declared format when they differ.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = mDecoder.getOutputFormat();
            openTrack(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            return;
        }
        if (index < 0) {
            return;
        }
        // Empty and codec-config buffers are released without writing. openTrack here makes a
        // track when no format change came first, and returns at once when one already matches.
        if (mInfo.size > 0 && (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            openTrack(mSampleRate, mChannels);
            ByteBuffer pcm = mDecoder.getOutputBuffer(index);
            // The limit is set before the position, because a position beyond the old limit would
            // throw.
            pcm.limit(mInfo.offset + mInfo.size);
            pcm.position(mInfo.offset);
            if (mFirstPtsMs < 0) {
                mFirstPtsMs = mInfo.presentationTimeUs / 1000;
            }
            writePcm(pcm, mInfo.presentationTimeUs);
            mConsumedMs = mInfo.presentationTimeUs / 1000;
            // STARTED is posted only once, after the first PCM has been written.
            if (!mStarted) {
                mStarted = true;
                notifyOnStateChange(RENDER_STATE.STARTED);
            }
        }
        // Every dequeued output buffer goes back to the decoder, written or not; false because
        // audio has no surface to render to.
        mDecoder.releaseOutputBuffer(index, false);
    }

    /** Makes the AudioTrack, anew when the format has changed. */
    private void openTrack(int sampleRate, int channels) {
        if (mAudioTrack != null && sampleRate == mSampleRate && channels == mChannels) {
            return;
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }
        mSampleRate = sampleRate;
        mChannels = channels;
        // Example: 6 channels take CHANNEL_MASKS[5], the 5.1 mask; 0 falls back to mono and 10 to
        // 7.1 surround.
        int mask = CHANNEL_MASKS[Math.max(1, Math.min(channels, 8)) - 1];
        int minSize = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is the larger of the platform minimum and 200 ms of 16-bit audio; for
        // example, 48000 Hz stereo gives 48000 * 2 * 2 / 5 = 38400 bytes.
        AudioTrack track = new AudioTrack(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
                new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate).setChannelMask(mask).build(),
                Math.max(minSize, sampleRate * channels * 2 / 5), AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
        mAudioTrack = track;
        onTrackCreated(track);
        notifyOnStateChange(RENDER_STATE.INITIALIZED);
    }

    /** Releases the decoder and the AudioTrack; the thread must have ended. */
    void release() {
        if (mDecoder != null) {
            try {
                // A failing stop is only logged, so the decoder is still released.
                mDecoder.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: " + e);
            }
            mDecoder.release();
            mDecoder = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    private void notifyOnStateChange(final RENDER_STATE state) {
        Log.d(TAG, "onAudioRenderStateChanged: state=" + state);
        final RendererListener listener = mListener;
        Handler handler = listener != null ? listener.getHandler() : null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioRenderStateChanged(state);
            }
        });
    }
}
