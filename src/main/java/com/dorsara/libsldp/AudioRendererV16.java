package com.dorsara.libsldp;

import android.media.AudioTrack;

import java.nio.ByteBuffer;

/** Plays the decoded audio straight into its AudioTrack; blocking writes pace the decoding. */
class AudioRendererV16 extends AudioRendererBase {
    @Override
    void onTrackCreated(AudioTrack track) {
        track.play();
    }

    @Override
    void writePcm(ByteBuffer pcm, long ptsUs) {
        // The blocking write returns once all the PCM is queued, so decoding cannot outrun
        // playback.
        mAudioTrack.write(pcm, pcm.remaining(), AudioTrack.WRITE_BLOCKING);
    }
}
