/*
 * Abstract base of the players. It stores the settings and the current streams, renderers,
 * AudioTrack and render timing that subclasses use. Subclasses implement the play, starvation and
 * release methods. They build release on release(Runnable), which runs teardown on the handler
 * thread, and stop renderers through releaseVideoRenderer and releaseAudioRenderer.
 * initAndRunAudioRenderer passes the stored settings to the audio renderer before preparing it.
 * notifyOnStateChange posts every state change to the listener's handler, and drops it when there
 * is no listener or handler.
 */
package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the players: holds the settings SldpPlayer passes, the streams and renderers in use, and
 * reports playback states to the app's listener on the listener's handler. Renderer events arrive
 * on this player's handler.
 */
abstract class Player implements RendererListener {
    private static final String TAG = "Player";

    /**
     * The thread on which renderer events and teardown run.
     */
    private final Handler mHandler;
    private SldpPlayer.PlayerListener mListener;
    /**
     * Passed to the audio renderer in initAndRunAudioRenderer.
     */
    int mBufferingMs;
    long mThresholdMs;
    Surface mSurface;
    SldpPlayer.MODE mMode = SldpPlayer.MODE.AUDIO_VIDEO;
    /**
     * Kept so that a track created later gets the same volume; 1 is full gain.
     */
    float mGain = 1;
    private boolean mSteadyMode;
    int mMaxWidth;
    int mMaxHeight;

    StreamBuffer mVideoStream;
    StreamBuffer mAudioStream;
    VideoRendererBase mVideoRenderer;
    AudioRendererBase mAudioRenderer;
    AudioTrack mAudioTrack;
    RENDER_STATE mVideoRenderState;
    RENDER_STATE mAudioRenderState;
    long mRenderStartPtsMs;
    long mRenderRealTimeNs;
    long mRenderStartRealTimeNs;

    Player(Handler handler) {
        mHandler = handler;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    void setListener(SldpPlayer.PlayerListener listener) {
        mListener = listener;
    }

    void setBuffering(int bufferingMs) {
        mBufferingMs = bufferingMs;
    }

    void setThreshold(int thresholdMs) {
        mThresholdMs = thresholdMs;
    }

    void setSurface(Surface surface) {
        mSurface = surface;
    }

    void setMode(SldpPlayer.MODE mode) {
        mMode = mode;
    }

    void setVolume(float gain) {
        mGain = gain;
        // A local copy, so a track that is set to null on the handler thread cannot be used after
        // the check.
        AudioTrack track = mAudioTrack;
        if (track != null) {
            track.setVolume(gain);
        }
    }

    float getVolume() {
        return mGain;
    }

    void setSteadyMode(boolean steady) {
        mSteadyMode = steady;
    }

    boolean isSteadyMode() {
        return mSteadyMode;
    }

    void setMaxVideoSize(SldpPlayer.Size size) {
        mMaxWidth = size.width;
        mMaxHeight = size.height;
    }

    boolean isAdaptive() {
        VideoRendererBase renderer = mVideoRenderer;
        return renderer != null && renderer.isAdaptive();
    }

    abstract void release();

    abstract void playAudio(StreamBuffer buffer);

    abstract void playVideo(StreamBuffer buffer);

    abstract void playLowestVideo(StreamBuffer buffer);

    abstract void verifyStarvation();

    /**
     * Runs teardown on the handler thread and waits for it (at most 2 s), since the caller quits
     * that thread right after.
     */
    void release(final Runnable teardown) {
        // Already on the handler thread: a posted task could not run before this call returns, so
        // waiting for it would block until the timeout.
        if (Looper.myLooper() == mHandler.getLooper()) {
            teardown.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // post returns false when the looper is quitting.
        boolean posted = mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    teardown.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (!posted) {
            teardown.run(); // the handler thread has already quit
            return;
        }
        try {
            // After the timeout this returns while teardown may still be running.
            if (!done.await(2, TimeUnit.SECONDS)) {
                Log.w(TAG, "release timed out");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    void releaseVideoRenderer() {
        VideoRendererBase renderer = mVideoRenderer;
        // The field is cleared first, so later calls find no renderer.
        mVideoRenderer = null;
        if (renderer == null) {
            return;
        }
        // A thread that was never started is released here directly.
        if (renderer.getState() == Thread.State.NEW) {
            renderer.release(); // a started renderer releases itself when it ends
            return;
        }
        // Interrupts the renderer thread, then waits at most 1 s for it.
        renderer.interrupt();
        join(renderer);
    }

    void releaseAudioRenderer() {
        AudioRendererBase renderer = mAudioRenderer;
        mAudioRenderer = null;
        if (renderer == null) {
            return;
        }
        // Unlike video, the audio renderer is released here after the wait, whether or not its
        // thread has ended.
        renderer.interrupt();
        join(renderer);
        renderer.release();
    }

    private static void join(Thread thread) {
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Prepares and starts mAudioRenderer for mAudioStream; a failure is FAILED/CODEC_ERROR. */
    void initAndRunAudioRenderer() {
        // The listener, stream and buffering must be set before prepare.
        mAudioRenderer.setListener(this);
        mAudioRenderer.setStreamBuffer(mAudioStream);
        mAudioRenderer.setBuffering(mBufferingMs);
        try {
            mAudioRenderer.prepare();
            mAudioRenderer.start();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // String.valueOf turns a null exception message into "null".
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, String.valueOf(e.getMessage()));
        }
    }

    void notifyOnStateChange(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status) {
        notifyOnStateChange(state, status, "");
    }

    void notifyOnStateChange(final SldpPlayer.PLAYBACK_STATE state, final SldpPlayer.STATUS status, final String message) {
        Log.d(TAG, "onPlaybackStateChanged: state=" + state + " status=" + status + " " + message);
        final SldpPlayer.PlayerListener listener = mListener;
        // Without a listener or its handler, the state is only logged.
        Handler handler = listener != null ? listener.getHandler() : null;
        if (handler == null) {
            return;
        }
        // Posted, so the listener always runs on its own handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPlaybackStateChanged(state, status, message);
            }
        });
    }

    /** Real time now; the first call also marks the start of rendering. */
    void updateRenderRealTime() {
        mRenderRealTimeNs = System.nanoTime();
        // A start time of 0 means rendering has not begun, so only the first call sets it.
        if (mRenderStartRealTimeNs == 0) {
            mRenderStartRealTimeNs = mRenderRealTimeNs;
        }
    }
}
