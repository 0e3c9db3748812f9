package cn.renridex.streamer.conditioner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import cn.renridex.streamer.R;

import com.dorsara.libstream.Streamer;

import java.util.HashMap;
import java.util.Map;

/**
 * Adaptive bitrate: once a second it reads how many bytes each connection had to drop. A loss
 * within the last two seconds lowers the video bitrate (then it waits two seconds for the change
 * to show); ten seconds without loss raise it again, up to the bitrate the stream started with.
 * How far each step goes is up to the mode (adaptive_bitrate_key): 1 logarithmic descend,
 * 2 ladder ascend, 3 hybrid; 0 is off.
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

    StreamConditionerBase(int fullBitrate) {
        mFullBitrate = fullBitrate;
        mMinBitrate = Math.round(fullBitrate * LADDER[LADDER.length - 1]);
        mBitrate = fullBitrate;
    }

    /**
     * Null when adaptive bitrate is off. bitrate is the stream's full video bitrate (bps); the
     * camera's frame rate ranges are not used (see setFpsRanges).
     */
    public static StreamConditionerBase newInstance(Context context, int bitrate, Streamer.FpsRange[] ranges) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.adaptive_bitrate_key), "0");
        switch (mode) {
            case "1":
                return new StreamConditionerLogarithmicDescend(bitrate);
            case "2":
                return new StreamConditionerLadderAscend(bitrate);
            case "3":
                return new StreamConditionerHybrid(bitrate);
            default:
                return null;
        }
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
        mHandler.removeCallbacks(mCheck);
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    /**
     * Stops checking and puts the full bitrate back.
     */
    public void stop() {
        mHandler.removeCallbacks(mCheck);
        if (mStreamer != null && mBitrate != mFullBitrate) {
            mStreamer.changeBitRate(mFullBitrate);
        }
        mBitrate = mFullBitrate;
        mStreamer = null;
        mLoss.clear();
    }

    public void addConnection(int connectionId) {
        TrafficHistory history = new TrafficHistory(LOSS_WINDOW);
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
     * The frame rate ranges of the active camera, for adaptive_fps_key. Nothing is done with
     * them: libstream's Streamer has no call to change the frame rate while streaming.
     */
    public void setFpsRanges(Streamer.FpsRange[] ranges) {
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
        if (!mPaused) {
            boolean loss = false;
            for (Map.Entry<Integer, TrafficHistory> entry : mLoss.entrySet()) {
                entry.getValue().put(mStreamer.getBytesLost(entry.getKey()));
                loss |= entry.getValue().avg() > 0;
            }
            mCleanChecks = loss ? 0 : mCleanChecks + 1;
            if (mHold > 0) {
                mHold--;
            } else if (loss && mBitrate > mMinBitrate) {
                setBitrate(lower(mBitrate));
                mHold = LOSS_WINDOW;
            } else if (mCleanChecks >= RAISE_AFTER_CHECKS && mBitrate < mFullBitrate) {
                setBitrate(raise(mBitrate));
                mCleanChecks = 0;
            }
        }
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    private void setBitrate(int bitrate) {
        bitrate = Math.max(mMinBitrate, Math.min(mFullBitrate, bitrate));
        if (bitrate != mBitrate) {
            mBitrate = bitrate;
            mStreamer.changeBitRate(bitrate);
        }
    }
}
