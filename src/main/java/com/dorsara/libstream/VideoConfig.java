package com.dorsara.libstream;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Video encoding settings.
 */
public class VideoConfig {
    /**
     * MediaFormat.MIMETYPE_VIDEO_AVC or MIMETYPE_VIDEO_HEVC.
     */
    public String type = MediaFormat.MIMETYPE_VIDEO_AVC;
    public Streamer.Size videoSize = new Streamer.Size(1280, 720);
    public float fps = 30;
    /**
     * Null, or a profile/level the encoder is asked for (0 leaves that part to the encoder).
     */
    public MediaCodecInfo.CodecProfileLevel profileLevel;
    /**
     * Seconds between key frames.
     */
    public int keyFrameInterval = 2;
    public int bitRate = 2_000_000;
    /**
     * A MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_* value, or -1 for the encoder's default.
     */
    public int bitRateMode = -1;
}
