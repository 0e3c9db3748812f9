/*
 * Plays audio and video stream buffers through one Android MediaSync, so both share one playback
 * clock. playVideo and playAudio post their setup onto the player's handler. In AUDIO_VIDEO mode
 * the audio renderer starts only after both streams are known, and its STARTED state posts
 * mMaybeStartVideo, which starts video once enough is buffered. The video renderer's STARTED
 * state, or the audio one's in AUDIO_ONLY mode, calls startPlayback. That sets speed 1 and begins
 * the progress watch and, in steady mode, the steady check, which tunes playback speed to keep
 * deviation near zero. release hands a teardown runnable to the base class.
 */
package com.dorsara.libsldp;

import android.media.MediaSync;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

class PlayerV23 extends Player {
    private static final String TAG = "PlayerV23";

    /**
     * Set to null by release, which is why the public entry points throw IllegalStateException and
     * the polling runnables stop when it is null.
     */
    private MediaSync mSync = new MediaSync();
    private Surface mInputSurface;
    /**
     * -1 means no anchor yet; the first MediaSync timestamp seen by mProgressWatch becomes
     * position zero for mRenderPositionMs.
     */
    private long mStartMediaTimeUs = -1;
    private long mRenderPositionMs;
    private float mSpeed = 1.0f;
    /**
     * Speed in force before the last change; adjustPlaybackRate compares it with mSpeed to tell
     * whether a step was just taken.
     */
    private float mPrevSpeed = 0.0f;
    /**
     * Highest media time seen by mSteadyCheck; it never moves backward.
     */
    private long lastFramePtsUs = 0;
    /**
     * Media time the steady check waits for before evaluating again; 0 means evaluate on the next
     * tick.
     */
    private long nextCheckTimePtsUs = 0;
    /**
     * Consecutive stable evaluations; after more than 10 the steady check slows from 100 ms to
     * 1000 ms.
     */
    private long mStableCount = 0;
    /**
     * Count of backward timestamp jumps, decayed by one per minute of forward progress; -1
     * permanently stops mSteadyCheck.
     */
    private int mPlayerJumpBackDetected = 0;
    private long mPlayerReverseNanoTime = 0;

    PlayerV23(Handler h) {
        super(h);

        // clear() resets the returned audio buffer's position and limit; its bytes are not erased.
        mSync.setCallback(new MediaSync.Callback() {
            @Override
            public void onAudioBufferConsumed(MediaSync sync, ByteBuffer audioBuffer, int bufferId) {
                audioBuffer.clear();
            }
        }, null);
        mSync.setOnErrorListener(new MediaSync.OnErrorListener() {
            @Override
            public void onError(MediaSync sync, int what, int extra) {
                Log.e(TAG, "MediaSync.OnError: " + what);
            }
        }, getHandler());
    }

    void release() {
        release(new Runnable() {
            public void run() {
                releaseVideoRenderer();
                releaseAudioRenderer();
                if (mInputSurface != null) {
                    mInputSurface.release();
                }
                if (mSync != null) {
                    // Speed 0 halts playback before the output surface is detached and MediaSync
                    // is released.
                    mSync.setPlaybackParams(new PlaybackParams().setSpeed(0.f));
                    mSync.setSurface(null);
                    mSync.release();
                    mSync = null;
                }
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

    void playLowestVideo(final StreamBuffer buffer) {
        // Not implemented for this scheme
        if (mMode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
        }
    }

    /**
     * The first video buffer gets full setup. A later one replaces the stream only when the
     * current renderer is adaptive; otherwise it is dropped silently.
     */
    void playVideo(final StreamBuffer buffer) {
        if (mSync == null) {
            throw new IllegalStateException();
        }
        if (mMode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
            return;
        }
        Log.d(TAG, "playVideo: " + buffer.getStream());
        notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO, SldpPlayer.STATUS.SUCCESS);

        // mVideoStream is read on the caller's thread here, while it is assigned on the handler
        // thread.
        if (mVideoStream != null) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mVideoRenderer != null && mVideoRenderer.isAdaptive()) {
                        mVideoRenderer.switchTo(buffer);
                        mVideoStream = buffer;
                    }
                }
            });
        }
        else {
            getHandler().post(new Runnable() {
                public void run() {
                    playVideoInternal(buffer);
                }
            });
        }
    }

    private void playVideoInternal(StreamBuffer buffer) {
        Log.d(TAG, "playVideoInternal:" + buffer.getStream());

        // The render start time is taken only from the first video stream, not from adaptive
        // switches.
        if (mVideoStream == null) {
            mRenderStartPtsMs = buffer.startTs().ptsMs();
        }
        mVideoStream = buffer;

        prepareVideoRenderer();

        // In AUDIO_VIDEO mode, whichever of playVideoInternal and playAudioInternal runs second
        // starts the audio renderer. AUDIO_ONLY never reaches this point because playVideo returns
        // early, so default only fires on an unknown mode.
        switch (mMode) {
            case AUDIO_VIDEO:
                if (mAudioStream != null) {
                    startAudioRenderer();
                }
                break;

            case VIDEO_ONLY:
                getHandler().post(mMaybeStartVideo);
                break;

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Configure and start video renderer to receive buffers from video stream
     */
    private void prepareVideoRenderer() {
        // Fails before MediaSync is touched when the stream carries no codec data.
        if (mVideoStream.getCodecData() == null) {
            throw new IllegalArgumentException();
        }
        // The decoder draws into MediaSync's input surface, and MediaSync renders to mSurface. The
        // output surface must be set before the input surface is created.
        mSync.setSurface(mSurface);
        mInputSurface = mSync.createInputSurface();

        mVideoRenderer = new VideoRendererV23();
        mVideoRenderer.setListener(this);
        mVideoRenderer.setStreamBuffer(mVideoStream);
        mVideoRenderer.setMaxVideoSize(mMaxWidth, mMaxHeight);
        mVideoRenderer.setCodecData(mVideoStream.getCodecData());
        mVideoRenderer.setSurface(mInputSurface);
        try {
            mVideoRenderer.prepare();
        }
        catch(Exception e) {
            // A prepare failure is reported as FAILED/CODEC_ERROR, but the renderer stays assigned
            // to mVideoRenderer.
            Log.e(TAG, Log.getStackTraceString(e));
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, e.getMessage());
        }
    }

    void startAudioRenderer() {
        mAudioRenderer = new AudioRendererV23();
        ((AudioRendererV23) mAudioRenderer).setMediaSync(mSync);
        initAndRunAudioRenderer();
    }

    void playAudio(final StreamBuffer buffer) {
        if (mSync == null) {
            throw new IllegalStateException();
        }
        if (mMode == SldpPlayer.MODE.VIDEO_ONLY) {
            Log.v(TAG, "Ignore audio stream");
            return;
        }
        getHandler().post(new Runnable() {
            public void run() {
                playAudioInternal(buffer);
            }
        });
    }

    private void playAudioInternal(StreamBuffer buffer) {
        mAudioStream = buffer;
        switch (mMode) {
            case AUDIO_VIDEO:
                // Waits for the video stream; playVideoInternal starts audio once it arrives.
                if (mVideoStream != null) {
                    startAudioRenderer();
                }
                break;
            case AUDIO_ONLY:
                startAudioRenderer();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Retries every 100 ms until a renderer exists. In steady mode, deviation is taken as seconds
     * and the wait equals it: 0.35 rechecks after 350 ms, and 0.1 or less, including negative,
     * starts at once. Otherwise start waits until the buffered DTS span reaches mBufferingMs; 800
     * ms buffered against 1000 rechecks in 100 ms.
     */
    final private Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            if (mVideoRenderer == null) {
                getHandler().postDelayed(mMaybeStartVideo, 100);
            }
            else if (isSteadyMode()) {
                double deviation = mVideoStream.getDeviationForPlayTime(mVideoStream.startTs().ptsUs());
                Log.v(TAG, "MaybeStartVideo steady:" + deviation);
                if (deviation > 0.1) {
                    getHandler().postDelayed(mMaybeStartVideo, (long)(deviation * 1000));
                }
                else {
                    mVideoRenderer.start();
                }
            }
            else {
                long duration = mVideoStream.endTs().dtsMs() - mVideoStream.startTs().dtsMs();
                Log.d(TAG, "hasDuration(ms.)=" + duration + " buffering(ms.)=" + mBufferingMs);
                if (duration >= mBufferingMs) {
                    mVideoRenderer.start();
                } else {
                    getHandler().postDelayed(mMaybeStartVideo, 100);
                }
            }
        }
    };

    /**
     * Polls every 100 ms until MediaSync reports a timestamp, then every second.
     */
    final private Runnable mProgressWatch = new Runnable() {
        @Override
        public void run() {
            if (mSync == null) {
                return;
            }
            MediaTimestamp tstamp = mSync.getTimestamp();
            if (tstamp != null) {
                // update current playback position
                if (mStartMediaTimeUs == -1) {
                    mStartMediaTimeUs = tstamp.getAnchorMediaTimeUs();
                }
                // Position is media time since the first anchor, in ms.
                mRenderPositionMs = TimeUnit.MICROSECONDS.toMillis(tstamp.getAnchorMediaTimeUs() - mStartMediaTimeUs);

                if (mVideoRenderer != null && mVideoStream != null) {
                    long consumedMs = ((VideoRendererV23)mVideoRenderer).getConsumedMs();
                    // Decoder buffer level is data consumed minus position: 5200 ms consumed at
                    // position 4000 gives 1200 ms.
                    mVideoStream.metrics().setDecoderBufferLvl(consumedMs - mRenderPositionMs);
                }
                if (mAudioRenderer != null && mAudioStream != null) {
                    long consumedMs = mAudioRenderer.getConsumedMs();
                    mAudioStream.metrics().setDecoderBufferLvl(consumedMs - mRenderPositionMs);
                }
                updateRenderRealTime();
                verifyStarvation();
            }
            getHandler().postDelayed(this, tstamp == null ? 100 : 1000);
        }
    };

    /**
     * Maps deviation to a speed tier and returns the delay until the next check. Positive
     * deviation slows to 0.5. Negative speeds up: -0.8 gives 2.0 and round(800) = 800 ms, -0.3
     * gives 1.5 and 450 ms, and a small negative gives 1.25 with checkTimeMs. When deviation is
     * within STEADY_MIN_DEVIATION but speed is off 1.0, the final branch restores 1.0.
     */
    private int adjustPlaybackRate(double deviation, int checkTimeMs) {
        long nextCheckMs;
        float newSpeed;

        if (mStableCount < 10) {
            Log.v(TAG, "Time deviation " + deviation + "  speed[-2]=" + mPrevSpeed + ",[-1]=" + mSpeed);
        }
        // Stable means small deviation while already at normal speed; no rate change is made.
        if (Math.abs(deviation) < C.STEADY_MIN_DEVIATION && Math.abs(mSpeed - 1.0) < 0.01) {
            ++mStableCount;
            nextCheckMs = 100;
            mPrevSpeed = 1.0f;
            if (mStableCount > 10) {
                nextCheckMs = 1000;
            }
            return (int) nextCheckMs;
        }
        else if (deviation > C.STEADY_MIN_DEVIATION) {
            newSpeed = 0.5f;
            nextCheckMs = (deviation > 0.1) ? Math.round(2000 * deviation) : checkTimeMs;
        }
        else if (deviation < -0.5) {
            newSpeed = 2.0f;
            nextCheckMs = Math.round(-1000 * deviation);
        }
        else if (deviation < -0.1) {
            newSpeed = 1.5f;
            nextCheckMs = Math.round(-1500 * deviation);
        }
        else if (deviation < -C.STEADY_MIN_DEVIATION) {
            newSpeed = 1.25f;
            nextCheckMs = checkTimeMs;
        }
        else {
            newSpeed = 1.0f;
            nextCheckMs = 100;
        }
        // Bypass negative speed steps
        if (mPrevSpeed != mSpeed) {
            if (Math.abs(deviation) < 0.1 && newSpeed != 1.0f) {
                newSpeed = mSpeed;
            }
        }
        mPrevSpeed = mSpeed;

        changePlaybackRate(newSpeed);
        // Reset even when changePlaybackRate ignored an unchanged speed.
        mStableCount = 0;

        // 0.6 seconds of positive deviation gives round(1200), capped here to 1000 ms.
        if (nextCheckMs > 1000) {
            nextCheckMs = 1000;
        }
        if (nextCheckMs != 100) {
            Log.v(TAG, "Next check in " + nextCheckMs + " ms");
        }
        return (int) nextCheckMs;
    }

    private void changePlaybackRate(float value) {
        // Changes under 0.01 are ignored, so repeated requests for the same tier do not touch
        // MediaSync.
        if (Math.abs(value - mSpeed) < 0.01) {
            return;
        }
        Log.i(TAG, "changePlaybackRate " + mSpeed + "-> " + value);
        mSpeed = value;
        PlaybackParams params = new PlaybackParams();
        params.setSpeed(mSpeed);
        // At speed 0 no pitch is set.
        if (mSpeed != 0.f) {
            // pitch is kept equal to speed
            params.setPitch(mSpeed);
        }
        mSync.setPlaybackParams(params);
    }

    /**
     * Reached from the video STARTED state, or from audio STARTED in AUDIO_ONLY mode.
     */
    private void startPlayback() {
        mSync.setPlaybackParams(new PlaybackParams().setSpeed(1.0f));
        notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.PLAYING, SldpPlayer.STATUS.SUCCESS);

        getHandler().post(mProgressWatch);
        if (isSteadyMode()) {
            getHandler().post(mSteadyCheck);
        }
    }

    /**
     * Reads MediaSync's media time and evaluates only once it reaches nextCheckTimePtsUs without
     * going backward. Short delays from adjustPlaybackRate become a media-time target polled every
     * 1 ms: 50 ms at speed 1.25 targets lastFramePtsUs + 40000 µs. Delays of 100 ms or more are
     * posted directly, with the target cleared.
     */
    private final Runnable mSteadyCheck = new Runnable() {
        @Override
        public void run() {
            if (mSync == null || mPlayerJumpBackDetected == -1) {
                return;
            }
            MediaTimestamp currentTimestamp = mSync.getTimestamp();
            // poll every millisecond while waiting for the next check point
            int nextCheckMs = 1;
            if (currentTimestamp != null) {
                long framePtsUs = currentTimestamp.getAnchorMediaTimeUs();
                double deviation;
                int checkTimeMs;

                Log.v(TAG, "frame time " + framePtsUs + " (" + (framePtsUs - lastFramePtsUs) + ") speed: " + mSpeed);
                if (framePtsUs >= nextCheckTimePtsUs && framePtsUs >= lastFramePtsUs) {
                    // One recorded jump is forgiven per 60 s of forward progress.
                    if (mPlayerJumpBackDetected > 0) {
                        long currentNanoTime = System.nanoTime();
                        long elapsedSec = TimeUnit.NANOSECONDS.toSeconds(currentNanoTime - mPlayerReverseNanoTime);
                        if (elapsedSec >= 60) {
                            --mPlayerJumpBackDetected;
                            mPlayerReverseNanoTime = currentNanoTime;
                        }
                    }
                    // Video deviation takes precedence; audio is used only when video is not
                    // rendering. With neither, deviation 0 steers speed back toward 1.0.
                    if (mVideoRenderer != null && mVideoStream != null) {
                        deviation = mVideoStream.getDeviationForPlayTime(framePtsUs);
                        // Remaining buffered media in seconds, only logged.
                        double bufferLevel = (mVideoStream.endTs().ptsUs() - framePtsUs) / 1e6;
                        lastFramePtsUs = framePtsUs;
                        Log.i(TAG, "Buffer level " + bufferLevel + ", offset" + deviation);
                        checkTimeMs = 5;
                    }
                    else if (mAudioRenderer != null && mAudioStream != null) {
                        deviation = mAudioStream.getDeviationForPlayTime(framePtsUs);
                        double bufferLevel = (mAudioStream.endTs().ptsUs() - framePtsUs) / 1e6;
                        lastFramePtsUs = framePtsUs;
                        Log.i(TAG, "Buffer level " + bufferLevel + ", offset" + deviation);
                        checkTimeMs = 10;
                    }
                    else {
                        checkTimeMs = 10;
                        deviation = 0;
                        double bufferLevel = 0;
                        lastFramePtsUs = framePtsUs;
                        Log.i(TAG, "Buffer level " + bufferLevel + ", offset" + deviation);
                    }

                    nextCheckMs = adjustPlaybackRate(deviation, checkTimeMs);
                    if (nextCheckMs < 100) {
                        nextCheckTimePtsUs = lastFramePtsUs + Math.round((nextCheckMs * 1000) / mSpeed);
                        nextCheckMs = 1;
                    }
                    else {
                        nextCheckTimePtsUs = 0;
                    }
                }
                else {
                    // A backward step of at least 50 ms counts as a jump, at most once per 500 ms.
                    // At 5 counts steady mode is abandoned: BUFFERING/STEADY_UNSUPPORTED is
                    // reported, speed returns to 1.0, and -1 stops this runnable.
                    if (framePtsUs - lastFramePtsUs <= -50000) {
                        long currentNanoTime;
                        long elapsedMs;

                        Log.w(TAG, "Player jump back detected");
                        if (mPlayerJumpBackDetected >= 5) {
                            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.BUFFERING, SldpPlayer.STATUS.STEADY_UNSUPPORTED);
                            changePlaybackRate(1.0f);
                            mPlayerJumpBackDetected = -1;
                            return;
                        }
                        currentNanoTime = System.nanoTime();
                        elapsedMs = TimeUnit.NANOSECONDS.toMillis(currentNanoTime - mPlayerReverseNanoTime);
                        if (elapsedMs >= 500) {
                            ++mPlayerJumpBackDetected;
                            mPlayerReverseNanoTime = currentNanoTime;
                        }
                        nextCheckMs = 100;
                    }
                    // After a jump back, evaluation resumes only when media time catches up with
                    // the old maximum. Until then, polling stays at 1 ms unless a jump set 100 ms.
                    lastFramePtsUs = Math.max(framePtsUs, lastFramePtsUs);
                }
            }
            else {
                // No timestamp yet, so retry in 100 ms.
                nextCheckMs = 100;
            }
            getHandler().postDelayed(this, nextCheckMs);
        }
    };

    @Override
    public void onVideoRenderStateChanged(RENDER_STATE state) {
        // Video STARTED begins playback in every mode; in AUDIO_VIDEO it follows audio having
        // started.
        mVideoRenderState = state;
        switch (state) {
            case STARTED:
                startPlayback();
                break;
            case FAILED:
                notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR);
                break;
        }
    }

    @Override
    public void onAudioRenderStateChanged(RENDER_STATE state) {
        mAudioRenderState = state;
        switch (state) {
            case INITIALIZED:
                if (mAudioRenderer != null) {
                    // The AudioTrack is captured once initialized so setVolume can apply the
                    // stored gain.
                    mAudioTrack = mAudioRenderer.getAudioTrack();
                    setVolume(mGain);
                }
                break;
            case STARTED:
                switch (mMode) {
                    case AUDIO_VIDEO: {
                            // In AUDIO_VIDEO mode, audio starting only arms the video start;
                            // playback begins when video reports STARTED.
                            getHandler().post(mMaybeStartVideo);
                            break;
                        }
                    case AUDIO_ONLY: {
                        startPlayback();
                        break;
                    }
                    default:
                        throw new IllegalStateException();
                }
                break;
            case FAILED:
                notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR,
                        mAudioRenderer != null ? mAudioRenderer.getErrorMessage() : "");
                break;
        }
    }

    @Override
    void verifyStarvation() {
        // Compares media position with wall-clock time since render start, using the real time
        // refreshed by updateRenderRealTime just before mProgressWatch calls this. Position 9000
        // ms after 12000 ms real gives delta 3000.
        long positionDelta = Math.abs(mRenderPositionMs - TimeUnit.NANOSECONDS.toMillis(mRenderRealTimeNs - mRenderStartRealTimeNs));
        // Checked only at speed exactly 1.0, since steady-mode rate changes make media and wall
        // time diverge by design.
        if (positionDelta > mThresholdMs && mSpeed == 1.0) {
            Log.w(TAG, "verifyStarvation delta = " + positionDelta);
            Log.w(TAG, "renderPosition: " + mRenderPositionMs + " renderRealTime: " + (mRenderRealTimeNs - mRenderStartRealTimeNs) / 1000000);
            // Starvation is signalled on the audio stream when present, otherwise on video.
            if (mAudioStream != null) {
                mAudioStream.signalStarvation();
            }
            else if (mVideoStream != null) {
                mVideoStream.signalStarvation();
            }
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.BUFFERING, SldpPlayer.STATUS.SUCCESS);
        }
    }
}
