/*
 * Player without MediaSync. playAudio and playVideo post to the handler thread, which creates and
 * starts the renderers and the watch. The video renderer thread fills mVideoOut with decoded
 * frames. After the first video STARTED event, mRenderVideo runs every 10 ms and releases each
 * frame whose time the clock has reached: frames less than 100 ms late are shown, later ones are
 * dropped. mWatch runs every 500 ms, updates the render time and checks for starvation until a
 * failure. release removes both callbacks before the renderers and the track are freed.
 */
package com.dorsara.libsldp;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Player without MediaSync: audio goes from its decoder straight to an AudioTrack, and decoded
 * video frames are shown when the audio clock (or, without audio, the wall clock) reaches them.
 * PLAYING is reported when the first renderer produces output; FAILED/NO_DATA when no frame has
 * arrived for the threshold.
 */
class PlayerV16 extends Player {
    private static final String TAG = "PlayerV16";
    private static final long WATCH_PERIOD_MS = 500;
    private static final long RENDER_PERIOD_MS = 10;
    /** A frame this far behind the clock is dropped instead of shown. */
    private static final long LATE_FRAME_MS = 100;

    /**
     * Concurrent, because the renderer thread adds frames while the handler thread polls them.
     */
    private final Queue<RenderItem> mVideoOut = new ConcurrentLinkedQueue<>();
    /**
     * Makes sure PLAYING is reported once.
     */
    private boolean mPlaying;
    /**
     * Once set, the watch is not posted again.
     */
    private boolean mFailed;
    /**
     * -1 means the wall clock has not been anchored to a frame yet.
     */
    private long mClockStartPtsMs = -1;
    private long mClockStartRealMs;

    PlayerV16(Handler handler) {
        super(handler);
    }

    @Override
    void release() {
        release(new Runnable() {
            @Override
            public void run() {
                // Both runnables are removed first, so neither touches a released renderer.
                getHandler().removeCallbacks(mWatch);
                getHandler().removeCallbacks(mRenderVideo);
                releaseVideoRenderer();
                releaseAudioRenderer();
                // The queued indexes belong to the decoder that was just released.
                mVideoOut.clear();
                if (mAudioTrack != null) {
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
                mVideoStream = null;
                mAudioStream = null;
                Log.d(TAG, "release completed");
            }
        });
    }

    @Override
    void playAudio(final StreamBuffer buffer) {
        // The mode is checked when the call is made, not when the task runs.
        if (mMode == SldpPlayer.MODE.VIDEO_ONLY) {
            Log.v(TAG, "Ignore audio stream");
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The same stream while a renderer exists is a no-op.
                if (buffer == mAudioStream && mAudioRenderer != null) {
                    return; // already playing it
                }
                // A different stream replaces the running audio renderer.
                releaseAudioRenderer();
                mAudioStream = buffer;
                mAudioRenderer = new AudioRendererV16();
                initAndRunAudioRenderer();
                startWatch();
            }
        });
    }

    @Override
    void playVideo(final StreamBuffer buffer) {
        if (mMode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
            return;
        }
        // Reported before the task runs, even when a non-adaptive renderer then ignores the new
        // stream.
        notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO, SldpPlayer.STATUS.SUCCESS);
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mVideoRenderer != null) {
                    // A running decoder can only move to another stream with adaptive playback.
                    if (mVideoRenderer.isAdaptive()) {
                        mVideoRenderer.switchTo(buffer);
                        mVideoStream = buffer;
                    }
                    return;
                }
                mVideoStream = buffer;
                VideoRenderer renderer = new VideoRenderer();
                renderer.setVideoOut(mVideoOut);
                renderer.setListener(PlayerV16.this);
                renderer.setStreamBuffer(buffer);
                renderer.setMaxVideoSize(mMaxWidth, mMaxHeight);
                renderer.setCodecData(buffer.getCodecData());
                renderer.setSurface(mSurface);
                // Set before prepare, so release still finds a renderer whose prepare or start
                // failed.
                mVideoRenderer = renderer;
                try {
                    renderer.prepare();
                    renderer.start();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, String.valueOf(e.getMessage()));
                }
                // The watch starts even after a codec failure.
                startWatch();
            }
        });
    }

    @Override
    void playLowestVideo(StreamBuffer buffer) {
        // This player has no lower-quality path, so it plays the given stream as usual.
        playVideo(buffer);
    }

    @Override
    public void onAudioRenderStateChanged(RENDER_STATE state) {
        mAudioRenderState = state;
        switch (state) {
            case INITIALIZED:
                if (mAudioRenderer != null) {
                    // The track exists from INITIALIZED on; setVolume applies any gain set before
                    // it existed.
                    mAudioTrack = mAudioRenderer.getAudioTrack();
                    setVolume(mGain);
                }
                break;
            case STARTED:
                // With audio, playback counts as started once audio output starts.
                playing();
                break;
            case FAILED:
                notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR,
                        mAudioRenderer != null ? mAudioRenderer.getErrorMessage() : "");
                break;
        }
    }

    @Override
    public void onVideoRenderStateChanged(RENDER_STATE state) {
        mVideoRenderState = state;
        switch (state) {
            case STARTED:
                // The frame loop starts only when the video output starts.
                getHandler().post(mRenderVideo);
                // In the other modes, PLAYING waits for the audio renderer.
                if (mMode == SldpPlayer.MODE.VIDEO_ONLY) {
                    playing();
                }
                break;
            case FAILED:
                // Video failures carry no message.
                notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR);
                break;
        }
    }

    private void playing() {
        if (!mPlaying) {
            mPlaying = true;
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.PLAYING, SldpPlayer.STATUS.SUCCESS);
        }
    }

    /** Fails with NO_DATA once the played stream has received nothing for the threshold. */
    @Override
    void verifyStarvation() {
        // Audio is watched whenever it is present.
        StreamBuffer stream = mAudioStream != null ? mAudioStream : mVideoStream;
        // For a threshold of 5000 ms, a stream last written 6000 ms ago fails, and one written
        // 4000 ms ago passes.
        if (stream == null || SystemClock.uptimeMillis() - stream.lastWriteTimeMs() <= mThresholdMs) {
            return;
        }
        mFailed = true;
        stream.signalStarvation();
        notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.NO_DATA,
                "no data for " + mThresholdMs + " ms");
    }

    private void startWatch() {
        // Removing first keeps at most one watch pending, however often this is called.
        getHandler().removeCallbacks(mWatch);
        getHandler().postDelayed(mWatch, WATCH_PERIOD_MS);
    }

    private final Runnable mWatch = new Runnable() {
        @Override
        public void run() {
            updateRenderRealTime();
            verifyStarvation();
            // After a NO_DATA failure the watch stops.
            if (!mFailed) {
                getHandler().postDelayed(this, WATCH_PERIOD_MS);
            }
        }
    };

    /** Media time to show now: the audio played so far, or the wall clock since the first frame. */
    private long clockMs(long firstFramePtsMs) {
        AudioRendererBase audio = mAudioRenderer;
        // -1 when there is no audio renderer or no played position yet.
        long audioMs = audio != null ? audio.getPlayedMs() : -1;
        if (audioMs >= 0) {
            return audioMs;
        }
        // A stream with audio never falls back to the wall clock; video waits.
        if (mAudioStream != null) {
            return -1; // wait for the audio
        }
        if (mClockStartPtsMs < 0) {
            // The first frame anchors the wall clock: PTS 1000 at uptime 50000 gives clock 1250 at
            // uptime 50250.
            mClockStartPtsMs = firstFramePtsMs;
            mClockStartRealMs = SystemClock.uptimeMillis();
        }
        return mClockStartPtsMs + SystemClock.uptimeMillis() - mClockStartRealMs;
    }

    private final Runnable mRenderVideo = new Runnable() {
        @Override
        public void run() {
            VideoRendererBase renderer = mVideoRenderer;
            // Only VideoRenderer has releaseBuffer; otherwise, for example after release, the loop
            // ends and is not posted again.
            if (!(renderer instanceof VideoRenderer)) {
                return;
            }
            RenderItem item;
            // Peek, then poll only once the frame is due, so a frame that is not due stays at the
            // head.
            while ((item = mVideoOut.peek()) != null) {
                long clock = clockMs(item.presentationTimeMs);
                if (clock < item.presentationTimeMs) {
                    break;
                }
                mVideoOut.poll();
                ((VideoRenderer) renderer).releaseBuffer(item, clock - item.presentationTimeMs < LATE_FRAME_MS);
            }
            // Repeats every 10 ms while a VideoRenderer is in use.
            getHandler().postDelayed(this, RENDER_PERIOD_MS);
        }
    };
}
