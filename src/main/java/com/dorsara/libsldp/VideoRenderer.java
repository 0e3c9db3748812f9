/*
 * Passes decoded video frames from the decoder to a shared queue. drainDecoder records each ready
 * output buffer as a RenderItem in the queue given to setVideoOut, which must be called first.
 * releaseBuffer returns a buffer to the codec and records its time, which calculateMetrics
 * compares with the current item.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.util.Log;

import java.util.Queue;

/** @hide */

class VideoRenderer extends VideoRendererBase {
    private final static String TAG = "VideoRenderer";

    private Queue<RenderItem> mAvailableVideoBuffers;
    private Timestamp mLastRenderedFrameTs = new Timestamp();

    @Override
    void release() {
        super.release();
        if (null != mAvailableVideoBuffers) {
            mAvailableVideoBuffers.clear();
        }
    }


    @Override
    void drainDecoder() {
        while (true) {
            // A zero timeout makes the poll non-blocking. A format change is only logged before
            // polling again, and any other negative code ends the drain.
            int index = mDecoder.dequeueOutputBuffer(mBufferInfo, 0L);
            if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == index) {
                Log.d(TAG, mDecoder.getOutputFormat().toString());
                continue;
            }
            if (index < 0) {
                break;
            }
            // codec config buffers are not queued for rendering
            boolean doRender = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
            if (doRender) {
                RenderItem item = new RenderItem();
                item.index = index;
                // Converts microseconds to milliseconds, e.g. 1,500,000 us becomes 1500 ms.
                item.presentationTimeMs = mBufferInfo.presentationTimeUs / 1000;
                mAvailableVideoBuffers.add(item);
            }

        }
    }

    @Override
    void calculateMetrics() {
        final Timestamp ts = new Timestamp(mCurrentItem.ts().ptsMs());
        long lContent = 0;

        // Stays 0 until a released frame has a positive time; e.g. a current 2000 ms against a
        // last released 1800 ms reports 200.
        if (mLastRenderedFrameTs.dtsMs() > 0) {
            lContent = ts.dtsMs() - mLastRenderedFrameTs.dtsMs();
        }
        mStreamBuffer.metrics().setDecoderBufferLvl(lContent);
        mStreamBuffer.onConsumed(mCurrentItem);
    }

    void setVideoOut(Queue<RenderItem> videoOut) {
        mAvailableVideoBuffers = videoOut;
    }

    void releaseBuffer(RenderItem renderItem, boolean render) {
        mDecoder.releaseOutputBuffer(renderItem.index, render);
        // Recorded even when render is false, so dropped frames also move the reference point.
        mLastRenderedFrameTs = new Timestamp(renderItem.presentationTimeMs);
    }
}
