package com.dorsara.libstream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import java.io.IOException;

/**
 * A video MediaCodec encoder with the format built from a VideoConfig. The owner of the frames
 * (a VideoListener) sets the input color format and the callback before configure().
 */
class VideoEncoder {
    private final MediaCodec mEncoder;
    private final MediaFormat mFormat;
    private boolean mDiscardCameraTimestamp;
    private boolean mStarted;

    private VideoEncoder(MediaCodec encoder, MediaFormat format) {
        mEncoder = encoder;
        mFormat = format;
    }

    /**
     * @throws IOException when no encoder for the type exists
     */
    static VideoEncoder create(VideoConfig config) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(config.type, config.videoSize.width, config.videoSize.height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, config.fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.keyFrameInterval);
        if (config.bitRateMode >= 0) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, config.bitRateMode);
        }
        if (config.profileLevel != null && config.profileLevel.profile > 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, config.profileLevel.profile);
            if (config.profileLevel.level > 0) {
                format.setInteger(MediaFormat.KEY_LEVEL, config.profileLevel.level);
            }
        }
        return new VideoEncoder(MediaCodec.createEncoderByType(config.type), format);
    }

    MediaFormat getFormat() {
        return mFormat;
    }

    MediaCodec getEncoder() {
        return mEncoder;
    }

    void configure() {
        mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    void start() {
        mEncoder.start();
        mStarted = true;
    }

    /**
     * True when frames are stamped with the system clock rather than the camera's, so that
     * switching between cameras keeps one timeline.
     */
    boolean discardCameraTimestamp() {
        return mDiscardCameraTimestamp;
    }

    void setDiscardCameraTimestamp(boolean discard) {
        mDiscardCameraTimestamp = discard;
    }

    /**
     * Asks for a key frame soon, e.g. to begin a recording file.
     */
    void requestKeyFrame() {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mEncoder.setParameters(params);
    }

    void setBitRate(int bitRate) {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
        mEncoder.setParameters(params);
    }

    void release() {
        try {
            if (mStarted) {
                mEncoder.stop();
            }
        } catch (IllegalStateException e) {
            // already stopped or in error
        }
        mEncoder.release();
    }
}
