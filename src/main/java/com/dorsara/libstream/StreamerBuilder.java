/*
 * Holds the settings shared by the streamer builders. Each setter only stores its value, and
 * configure() copies them onto a new Streamer and its capture context, so a setting changed after
 * configure() does not reach that streamer.
 */
package com.dorsara.libstream;

import android.content.Context;

/**
 * Settings both streamer builders take.
 */
public abstract class StreamerBuilder {
    Context mContext;
    Streamer.Listener mListener;
    String mUserAgent;
    AudioConfig mAudioConfig;
    VideoConfig mVideoConfig;
    int mMaxBufferItems;

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Receives the state changes, on the handler it gives.
     */
    public void setListener(Streamer.Listener listener) {
        mListener = listener;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public void setAudioConfig(AudioConfig config) {
        mAudioConfig = config;
    }

    public void setVideoConfig(VideoConfig config) {
        mVideoConfig = config;
    }

    /**
     * How many encoded frames the streamer keeps for its connections.
     */
    public void setMaxBufferItems(int maxItems) {
        mMaxBufferItems = maxItems;
    }

    void configure(Streamer streamer) {
        streamer.setListener(mListener);
        streamer.setUserAgent(mUserAgent);
        // A count of zero or less, which is also the unset default, keeps the MediaSource's own
        // buffer limit.
        if (mMaxBufferItems > 0) {
            streamer.setMaxBufferItems(mMaxBufferItems);
        }
        streamer.mCapture.audioConfig = mAudioConfig;
        streamer.mCapture.videoConfig = mVideoConfig;
    }
}
