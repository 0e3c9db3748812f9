package com.dorsara.libsldp;

import android.media.MediaCodec;

/**
 * Video decoder for PlayerV23: decoded frames go to the MediaSync's input surface with their
 * presentation time, and the sync shows each in time with the audio.
 */
class VideoRendererV23 extends VideoRendererBase {
    private volatile long mConsumedMs;

    /** Presentation time of the last frame queued to the decoder. */
    long getConsumedMs() {
        return mConsumedMs;
    }

    @Override
    void drainDecoder() {
        while (true) {
            int index = mDecoder.dequeueOutputBuffer(mBufferInfo, 0L);
            // Timeout 0 never blocks: the loop ends as soon as the decoder has no output ready.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index < 0) {
                continue; // format or buffers changed
            }
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // Codec config output holds no picture, so it is released without rendering.
                mDecoder.releaseOutputBuffer(index, false);
            } else {
                // The render time is in nanoseconds: 40000 us becomes 40000000 ns.
                mDecoder.releaseOutputBuffer(index, mBufferInfo.presentationTimeUs * 1000);
            }
        }
    }

    @Override
    void calculateMetrics() {
        mConsumedMs = mCurrentItem.ts().ptsMs();
        mStreamBuffer.onConsumed(mCurrentItem);
    }
}
