package com.dorsara.libstream;

/**
 * Builds a streamer whose video is drawn by the app into the encoder's input surface.
 */
public class StreamerSurfaceBuilder extends StreamerBuilder {

    /**
     * Null when the listener, audio or video settings are missing.
     */
    public StreamerSurface build() {
        if (mListener == null || mAudioConfig == null || mVideoConfig == null) {
            return null;
        }
        StreamerSurface streamer = new StreamerSurface(mContext);
        configure(streamer);
        return streamer;
    }
}
