package com.dorsara.libstream;

import android.media.MediaRecorder;

/**
 * Microphone capture and AAC encoding settings.
 */
public class AudioConfig {
    /**
     * A MediaRecorder.AudioSource value.
     */
    public int audioSource = MediaRecorder.AudioSource.CAMCORDER;
    public int sampleRate = 44100;
    /**
     * Only 2 records stereo; any other value records mono.
     */
    public int channelCount = 1;
    public int bitRate = 128000;
}
