package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.media.MediaSync;

import java.nio.ByteBuffer;

/** Queues the decoded audio to a MediaSync, which plays it through the AudioTrack it is given. */
class AudioRendererV23 extends AudioRendererBase {
    private MediaSync mSync;

    void setMediaSync(MediaSync sync) {
        mSync = sync;
    }

    @Override
    void onTrackCreated(AudioTrack track) {
        // setMediaSync() must have been called before the first track is created.
        mSync.setAudioTrack(track);
    }

    /** The sync keeps the buffer until it has played it, so the PCM is copied. */
    @Override
    void writePcm(ByteBuffer pcm, long ptsUs) {
        ByteBuffer copy = ByteBuffer.allocateDirect(pcm.remaining());
        // put() uses up pcm; flip() makes the copy readable from 0 for the sync.
        copy.put(pcm).flip();
        mSync.queueAudio(copy, 0, ptsUs);
    }
}
