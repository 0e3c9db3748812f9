/*
 * Runs a decoder thread that pulls compressed video items from a StreamBuffer and feeds them to a
 * MediaCodec that renders to a Surface. Subclasses handle decoder output and per-frame metrics.
 * The setters must be called before prepare(), which sizes, creates, configures and starts the
 * decoder. run() then loops: drain output, fetch the next item, and queue it into a free input
 * buffer. A switch requested through switchTo() takes place only when the current item's pts
 * equals the new buffer's start pts on an adaptive-playback decoder. State changes are posted to
 * the listener's Handler.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply drainDecoder() and calculateMetrics(), and run() calls both on this thread.
 */
abstract class VideoRendererBase extends Thread {
    private static final String TAG = "VideoRendererBase";

    /**
     * Created in prepare() and still null before it, which release() tolerates.
     */
    MediaCodec mDecoder;
    StreamBuffer mStreamBuffer;
    /**
     * An item that has been fetched but not yet queued. It is kept when no input buffer is free,
     * so the same frame is retried on the next pass. Null means the next getCompressedFrame() call
     * fetches a new item.
     */
    BufferItem mCurrentItem;
    /**
     * Replaced by the target buffer's codec data on a switch, so writeCodecData() writes the new
     * stream's parameter sets.
     */
    private CodecData mCodecData;
    private RendererListener mListener;
    private Surface mSurface;
    /**
     * Stays false before KitKat or if the capability query throws. In that case a switch that
     * reaches its start pts throws instead of switching.
     */
    private boolean mAdaptive;
    /**
     * Set to one past the message index reported by the last fetched item, rather than simply
     * incremented. It is reset to 0 when a switch takes place.
     */
    private long mMessageIndex;
    /**
     * Default maximum is 3840x2160. prepare() raises it when the stream is larger.
     */
    private int mMaxWidth = 3840;
    private int mMaxHeight = 2160;

    /**
     * The pending switch target set by switchTo(); null means no switch is pending.
     */
    private StreamBuffer mNextBuffer;

    final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    void setListener(RendererListener listener) {
        mListener = listener;
    }

    void setStreamBuffer(StreamBuffer streamBuffer) {
        mStreamBuffer = streamBuffer;
    }

    void setCodecData(CodecData codecData) {
        mCodecData = codecData;
    }

    void setSurface(Surface surface) {
        mSurface = surface;
    }

    void setMaxVideoSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    boolean isAdaptive() {
        return mAdaptive;
    }

    /**
     * Always logs, but delivers the callback only when a listener and its Handler both exist. The
     * callback runs later on the Handler's thread.
     */
    void notifyOnStateChange(final RENDER_STATE state) {
        Log.d(TAG, String.format("onVideoRenderStateChanged: state=%s", state));
        if (null == mListener) {
            return;
        }
        Handler handler = mListener.getHandler();
        if (null == handler) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onVideoRenderStateChanged(state);
            }
        });
    }

    /**
     * Requires setCodecData() first. The maximum dimensions are raised to fit the stream. For
     * example, a 4096x2304 stream with the defaults gives 4096x2304, and KEY_MAX_INPUT_SIZE is
     * derived from those same maximums.
     */
    void prepare() throws IOException {
        if (mCodecData.getWidth() > mMaxWidth) {
            // prevent MediaCodec exception
            mMaxWidth = mCodecData.getWidth();
        }
        if (mCodecData.getHeight() > mMaxHeight) {
            // prevent MediaCodec exception
            mMaxHeight = mCodecData.getHeight();
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mCodecData.getMimeType(), mMaxWidth, mMaxHeight);
        mCodecData.fillMediaFormat(mediaFormat);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, mMaxWidth);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, mMaxHeight);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CodecData.getMaxInputSize(mCodecData.getMimeType(), mMaxWidth, mMaxHeight));
        Log.d(TAG, "Expect max video: " + new SldpPlayer.Size(mMaxWidth, mMaxHeight).toString());
        Log.d(TAG, mediaFormat.toString());

        // findDecoderForFormat needs Lollipop. Before that, the decoder is chosen by MIME type
        // only. Later, the decoder that matches the full format is preferred, with the MIME lookup
        // as a fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mDecoder = MediaCodec.createDecoderByType(mCodecData.getMimeType());
        }
        else {
            String decoderName = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(mediaFormat);
            if (decoderName == null) {
                Log.w(TAG, "Can't findDecoderForFormat " + mediaFormat.toString());
                mDecoder = MediaCodec.createDecoderByType(mCodecData.getMimeType());
            }
            else {
                mDecoder = MediaCodec.createByCodecName(decoderName);
            }
        }

        // A failed capability query is only logged and leaves mAdaptive false. The KitKat guard
        // matches the API level where FEATURE_AdaptivePlayback exists.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaCodecInfo codecInfo = mDecoder.getCodecInfo();
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mCodecData.getMimeType());
                mAdaptive = capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
                Log.d(TAG, "FEATURE_AdaptivePlayback:" + mAdaptive);
                Log.d(TAG, "FEATURE_TunneledPlayback:" + capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback));
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Failed to query capabilities for codec");
        }

        // The codec must be configured before start(). Runtime exceptions from either call
        // propagate to the caller of prepare().
        mDecoder.configure(mediaFormat, mSurface, null, 0);
        mDecoder.start();
    }

    /**
     * Output is drained before input is queued on each pass. When no item is available, the loop
     * sleeps 1 ms instead of spinning. An IllegalStateException is reported as FAILED. Both that
     * exception and an interrupt end the loop and lead to release().
     */
    @Override
    public void run() {
        notifyOnStateChange(RENDER_STATE.STARTED);
        try {
            while (!isInterrupted()) {
                drainDecoder();

                getCompressedFrame();
                if (null == mCurrentItem) {
                    TimeUnit.MILLISECONDS.sleep(1);
                    continue;
                }

                // The 100 µs timeout keeps the loop responsive. On timeout, mCurrentItem is kept
                // for the next pass.
                int index = mDecoder.dequeueInputBuffer(100); // microseconds to wait for a buffer
                if (index < 0) {
                    // no input buffer available, retry
                    continue;
                }

                ByteBuffer inputBuffer;
                // Buffers from getInputBuffers() keep their previous position and limit, so they
                // are cleared. getInputBuffer(index) returns a buffer that is already cleared.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = mDecoder.getInputBuffers()[index];
                    ((Buffer) inputBuffer).clear();
                }
                else {
                    inputBuffer = mDecoder.getInputBuffer(index);
                }

                // For example, with a next start pts of 9000, a current item at 9001 means the
                // switch point has passed. The switch is dropped and decoding stays on the current
                // stream.
                if (mNextBuffer != null && mCurrentItem.ts().pts() > mNextBuffer.startTs().pts()) {
                    // switch is missed, cancel it
                    Log.d(TAG, "Too late to switch");
                    cancelSwitch();
                }

                // The switch needs an exact pts match, and the next buffer's item 0 must carry its
                // start timestamp. The old buffer is cancelled and the index reset so the new
                // buffer is read from its start. The parameter sets then go ahead of the first
                // frame in the same input buffer.
                if (mNextBuffer != null && mCurrentItem.ts().pts() == mNextBuffer.startTs().pts()) {
                    if (mAdaptive) {
                        // If mCurrentItem is keyframe/initial packet, we are ready to switch
                        Log.d(TAG, "Ready to switch; pts=" + mCurrentItem.ts().ptsMs() + "; next pts=" + mNextBuffer.startTs().ptsMs());
                        BufferItem item = mNextBuffer.getItem(0);
                        if (item != null && item.ts().equals(mNextBuffer.startTs())) {
                            mStreamBuffer.cancel();
                            mCodecData = mNextBuffer.getCodecData();
                            mStreamBuffer = mNextBuffer;
                            mNextBuffer = null;
                            mCurrentItem = null;
                            mMessageIndex = 0; // set index to start from next stream

                            getCompressedFrame(); // <<< coded data from next stream

                            /* If stream source was changed, do following steps:
                               1) Replace previous coded data with new one.
                               2) Start decoding from IDR frame (in case of H.264/H.265)
                               3) Append compressed frame after codec data
                            */
                            Log.d(TAG, "Send switch keyframe; pts=" + mCurrentItem.ts().ptsMs());
                            writeCodecData(inputBuffer);
                        }
                        else {
                            Log.d(TAG, "Can't switch to initial frame");
                            cancelSwitch();
                        }
                    }
                    else { // can't switch to another stream, adaptive playback is not supported
                        // run() does not catch this exception, so it ends the thread.
                        throw new UnsupportedOperationException();
                    }
                }

                // The item's payload is appended after anything already written, which on a switch
                // is the parameter sets.
                queueInputBuffer(inputBuffer, index);
            }
        }
        catch(IllegalStateException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            notifyOnStateChange(RENDER_STATE.FAILED);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that sleep() cleared when it threw.
            Thread.currentThread().interrupt();
        }
        release();
    }

    abstract void drainDecoder();

    /**
     * Fetches only when no item is pending, so an unqueued item is never overwritten. If the
     * buffer has nothing to return, mCurrentItem stays null.
     */
    private void getCompressedFrame() {
        if (null == mCurrentItem) {
            mCurrentItem = mStreamBuffer.getItem(mMessageIndex);
            if (mCurrentItem != null) {
                mMessageIndex = mCurrentItem.getMessageIndex() + 1;
            }
        }
    }

    /**
     * For AVC, the SPS and PPS are each prefixed with the NAL separator. For HEVC, the VPS, SPS
     * and PPS are written as stored. Other MIME types write nothing.
     */
    private void writeCodecData(ByteBuffer inputBuffer) {
        // AVC (H.264)
        if ("video/avc".equals(mStreamBuffer.getMimeType())) {
            inputBuffer.put(CodecData.NAL_SEPARATOR);
            inputBuffer.put(mCodecData.getSps());
            inputBuffer.put(CodecData.NAL_SEPARATOR);
            inputBuffer.put(mCodecData.getPps());
        }
        // HEVC (H.265)
        else if ("video/hevc".equals(mStreamBuffer.getMimeType())) {
            inputBuffer.put(mCodecData.getVps());
            inputBuffer.put(mCodecData.getSps());
            inputBuffer.put(mCodecData.getPps());
        }
    }

    /**
     * flip() makes the queued range run from 0 to the end of what was written. The buffer is
     * queued with the item's pts in microseconds and no flags. Clearing mCurrentItem lets the next
     * pass fetch a new item.
     */
    private void queueInputBuffer(ByteBuffer inputBuffer, int index) {
        inputBuffer.put(mCurrentItem.getData());
        ((Buffer) inputBuffer).flip();
        mDecoder.queueInputBuffer(index, 0, inputBuffer.remaining(), mCurrentItem.ts().ptsUs(), 0);

        calculateMetrics();
        mCurrentItem = null;
    }

    abstract void calculateMetrics();

    /**
     * Does nothing when no switch is pending.
     */
    private void cancelSwitch() {
        if (null != mNextBuffer) {
            mNextBuffer.cancel();
            mNextBuffer = null;
        }
    }

    /**
     * Only records the target, and the loop decides when to switch. An earlier pending target is
     * replaced without being cancelled.
     */
    void switchTo(StreamBuffer buffer) {
        mNextBuffer = buffer;
    }

    /**
     * Cancels any pending target, releases the decoder if prepare() created one, and cancels the
     * active buffer. The null checks allow calling it before prepare().
     */
    void release() {
        cancelSwitch();
        if (null != mDecoder) {
            mDecoder.release();
        }
        if (null != mStreamBuffer) {
            mStreamBuffer.cancel();
        }
    }
}
