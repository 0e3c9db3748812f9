package cn.renridex.streamer.conditioner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Adaptive bitrate: once a second it reads how many bytes each connection had to drop. A loss
 * within the last two seconds lowers the video bitrate (then it waits two seconds for the change
 * to show); ten seconds without loss raise it again, up to the bitrate the stream started with.
 * How far each step goes is up to the mode (adaptive_bitrate_key): 1 logarithmic descend,
 * 2 ladder ascend, 3 hybrid; 0 is off. With adaptive frame rate (adaptive_fps_key) each step
 * down in bitrate also steps the camera's frame rate down through its ranges, and each step up
 * steps it back, to where it started at the full bitrate.
 */
public abstract class StreamConditionerBase {
    static final long CHECK_INTERVAL_MS = 1000;
    /**
     * Checks a loss is remembered for, and checks to wait after lowering.
     */
    static final int LOSS_WINDOW = 2;
    static final int RAISE_AFTER_CHECKS = 10;
    /**
     * Steps of the ladder, as parts of the full bitrate; the last is the lowest bitrate of every
     * mode.
     */
    static final float[] LADDER = {1f, 0.75f, 0.5f, 0.35f, 0.25f};

    final int mFullBitrate;
    final int mMinBitrate;
    private int mBitrate;
    private Streamer mStreamer;
    private final Map<Integer, TrafficHistory> mLoss = new HashMap<>();
    private boolean mPaused;
    private int mHold;
    private int mCleanChecks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mCheck = this::check;
    private boolean mAdaptiveFps;
    private float mFullFps;
    /**
     * The camera's ranges below the full frame rate, one per top rate, highest first.
     */
    private final List<Streamer.FpsRange> mFpsSteps = new ArrayList<>();
    private int mFpsLevel;
    private Streamer.FpsRange mFpsRange;

    StreamConditionerBase(int fullBitrate) {
        mFullBitrate = fullBitrate;
        // Full 4,000,000 gives a minimum of 1,000,000 (the 0.25 step).
        mMinBitrate = Math.round(fullBitrate * LADDER[LADDER.length - 1]);
        mBitrate = fullBitrate;
    }

    /**
     * Null when adaptive bitrate is off. bitrate is the stream's full video bitrate (bps); ranges
     * are the active camera's frame rate ranges (null: the frame rate stays).
     */
    public static StreamConditionerBase newInstance(Context context, int bitrate, Streamer.FpsRange[] ranges) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String mode = prefs.getString(context.getString(R.string.adaptive_bitrate_key), "0");
        StreamConditionerBase conditioner;
        switch (mode) {
            case "1":
                conditioner = new StreamConditionerLogarithmicDescend(bitrate);
                break;
            case "2":
                conditioner = new StreamConditionerLadderAscend(bitrate);
                break;
            case "3":
                conditioner = new StreamConditionerHybrid(bitrate);
                break;
            default:
                return null;
        }
        if (prefs.getBoolean(context.getString(R.string.adaptive_fps_key), false)) {
            conditioner.mAdaptiveFps = true;
            conditioner.mFullFps = SettingsUtils.findFps(context, ranges);
            conditioner.setFpsRanges(ranges);
        }
        return conditioner;
    }

    /**
     * The next lower bitrate after a loss.
     */
    abstract int lower(int bitrate);

    /**
     * The next higher bitrate after a time without loss.
     */
    abstract int raise(int bitrate);

    /**
     * The highest ladder step below bitrate.
     */
    int ladderBelow(int bitrate) {
        for (float step : LADDER) {
            int value = Math.round(mFullBitrate * step);
            // Full 4,000,000: the steps are 4M, 3M, 2M, 1.4M and 1M, so 2.5M goes down to 2M; at
            // or below 1M it stays at 1M.
            if (value < bitrate) {
                return value;
            }
        }
        return mMinBitrate;
    }

    /**
     * The lowest ladder step above bitrate.
     */
    int ladderAbove(int bitrate) {
        // Searched from the lowest step up: 1.5M goes up to 2M; at or above the full bitrate it is
        // the full bitrate.
        for (int i = LADDER.length - 1; i >= 0; i--) {
            int value = Math.round(mFullBitrate * LADDER[i]);
            if (value > bitrate) {
                return value;
            }
        }
        return mFullBitrate;
    }

    public void start(Streamer streamer) {
        mStreamer = streamer;
        mPaused = false;
        restartCounting();
        // Removed first, so a second start does not run two check loops.
        mHandler.removeCallbacks(mCheck);
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    /**
     * Stops checking and puts the full bitrate and frame rate back.
     */
    public void stop() {
        mHandler.removeCallbacks(mCheck);
        if (mStreamer != null && mBitrate != mFullBitrate) {
            mStreamer.changeBitRate(mFullBitrate);
        }
        mBitrate = mFullBitrate;
        mFpsLevel = 0;
        // This comes before mStreamer is cleared, so the camera gets its own range back.
        changeFpsRange();
        mStreamer = null;
        mLoss.clear();
    }

    public void addConnection(int connectionId) {
        TrafficHistory history = new TrafficHistory(LOSS_WINDOW);
        // Counting starts from the connection's present loss total, so earlier losses do not
        // count.
        history.prev = mStreamer == null ? 0 : mStreamer.getBytesLost(connectionId);
        mLoss.put(connectionId, history);
    }

    public void removeConnection(int connectionId) {
        mLoss.remove(connectionId);
    }

    /**
     * No changes while paused (a camera switch).
     */
    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        restartCounting();
    }

    /**
     * The frame rate ranges of the active camera, for adaptive_fps_key; a camera opened by a flip
     * runs at its own range, where the steps start again.
     */
    public void setFpsRanges(Streamer.FpsRange[] ranges) {
        mFpsSteps.clear();
        mFpsLevel = 0;
        mFpsRange = null;
        if (!mAdaptiveFps || ranges == null) {
            return;
        }
        List<Streamer.FpsRange> sorted = new ArrayList<>(Arrays.asList(ranges));
        // of the ranges with one top, the narrowest (a fixed rate where there is one)
        sorted.sort((a, b) -> a.fpsMax != b.fpsMax ? b.fpsMax - a.fpsMax : b.fpsMin - a.fpsMin);
        for (Streamer.FpsRange range : sorted) {
            // Only the first range of each top is kept, and only tops below the full frame rate.
            boolean newTop = mFpsSteps.isEmpty() || mFpsSteps.get(mFpsSteps.size() - 1).fpsMax != range.fpsMax;
            if (SettingsUtils.fps(range.fpsMax) < mFullFps && newTop) {
                mFpsSteps.add(range);
            }
        }
    }

    /**
     * Losses before now are not held against the stream.
     */
    private void restartCounting() {
        for (Map.Entry<Integer, TrafficHistory> entry : mLoss.entrySet()) {
            TrafficHistory history = new TrafficHistory(LOSS_WINDOW);
            history.prev = mStreamer == null ? 0 : mStreamer.getBytesLost(entry.getKey());
            entry.setValue(history);
        }
        mHold = 0;
        mCleanChecks = 0;
    }

    void check() {
        if (mStreamer == null) {
            return;
        }
        // While paused nothing is read or changed, but the next check is still posted.
        if (!mPaused) {
            boolean loss = false;
            for (Map.Entry<Integer, TrafficHistory> entry : mLoss.entrySet()) {
                entry.getValue().put(mStreamer.getBytesLost(entry.getKey()));
                // A loss on any one connection counts.
                loss |= entry.getValue().avg() > 0;
            }
            // Clean checks are counted during the hold too.
            mCleanChecks = loss ? 0 : mCleanChecks + 1;
            // After lowering, LOSS_WINDOW checks pass with neither lowering nor raising.
            if (mHold > 0) {
                mHold--;
            } else if (loss && mBitrate > mMinBitrate) {
                setBitrate(lower(mBitrate));
                mHold = LOSS_WINDOW;
            } else if (mCleanChecks >= RAISE_AFTER_CHECKS && mBitrate < mFullBitrate) {
                setBitrate(raise(mBitrate));
                // The next raise needs another RAISE_AFTER_CHECKS clean checks.
                mCleanChecks = 0;
            }
        }
        // When mStreamer is null the loop ends, as the early return posts nothing.
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    private void setBitrate(int bitrate) {
        // Kept between the minimum and the full bitrate: halving 1.4M to 700,000 gives 1M.
        bitrate = Math.max(mMinBitrate, Math.min(mFullBitrate, bitrate));
        if (bitrate != mBitrate) {
            // One level deeper per lowering and one back per raise, never below 0, and always 0 at
            // the full bitrate.
            mFpsLevel = bitrate == mFullBitrate ? 0 : Math.max(0, mFpsLevel + (bitrate < mBitrate ? 1 : -1));
            mBitrate = bitrate;
            mStreamer.changeBitRate(bitrate);
            changeFpsRange();
        }
    }

    /**
     * The range of the current level: the camera's own at level 0, the lowest step past the last.
     */
    private void changeFpsRange() {
        Streamer.FpsRange range = mFpsLevel == 0 || mFpsSteps.isEmpty() ? null
                : mFpsSteps.get(Math.min(mFpsLevel, mFpsSteps.size()) - 1);
        // The streamer is called only on a change; null puts back the camera's own range.
        if (mStreamer != null && !Objects.equals(range, mFpsRange)) {
            mStreamer.changeFpsRange(range);
        }
        mFpsRange = range;
    }
}
