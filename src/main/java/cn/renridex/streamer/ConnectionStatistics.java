package cn.renridex.streamer;

import android.os.SystemClock;

import com.dorsara.libstream.Streamer;

/**
 * Bandwidth, traffic and data loss of one connection, sampled from the streamer's byte counters
 * of that connection.
 */
public class ConnectionStatistics {
    /**
     * Baselines of the previous update. Bytes lost is compared on every update; bytes sent only
     * moves on when time has passed.
     */
    private long mPrevTime;
    private long mPrevBytesSent;
    private long mPrevBytesLost;
    private long mBandwidth;
    private long mTraffic;
    private boolean mDataLossIncreasing;

    public ConnectionStatistics() {
        init();
    }

    /**
     * Starts counting afresh; the counters of a new connection start at zero.
     */
    public void init() {
        mPrevTime = SystemClock.elapsedRealtime();
        mPrevBytesSent = 0;
        mPrevBytesLost = 0;
        mBandwidth = 0;
        mTraffic = 0;
        mDataLossIncreasing = false;
    }

    /**
     * Bandwidth is measured over the time since the previous update.
     */
    public void update(Streamer streamer, int connectionId) {
        long now = SystemClock.elapsedRealtime();
        long bytesSent = streamer.getBytesSent(connectionId);
        long bytesLost = streamer.getBytesLost(connectionId);
        long elapsed = now - mPrevTime;
        // Two updates in the same millisecond keep the old bandwidth and the old baseline, so
        // those bytes count in the next interval instead of dividing by zero.
        if (elapsed > 0) {
            // Bytes become bits and milliseconds become seconds: 250000 bytes in 1000 ms gives
            // 2000000. A counter that went backwards gives 0, not a negative rate.
            mBandwidth = Math.max(0, bytesSent - mPrevBytesSent) * 8 * 1000 / elapsed;
            mPrevTime = now;
            mPrevBytesSent = bytesSent;
        }
        mTraffic = bytesSent;
        mDataLossIncreasing = bytesLost > mPrevBytesLost;
        mPrevBytesLost = bytesLost;
    }

    /**
     * True when the connection dropped data since the previous update.
     */
    public boolean isDataLossIncreasing() {
        return mDataLossIncreasing;
    }

    /**
     * Bits per second.
     */
    public long getBandwidth() {
        return mBandwidth;
    }

    /**
     * Bytes sent since the connection was made.
     */
    public long getTraffic() {
        return mTraffic;
    }
}
