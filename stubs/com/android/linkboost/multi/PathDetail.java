// Stand-in for the linkboost multipath library (not served by the registry): one network path of a
// bonded connection and the bytes it carried in the last report interval.
package com.android.linkboost.multi;

public class PathDetail {
    /** The path's network type, a ConnectivityManager.TYPE_* value. */
    public final int type;
    private final long rxBytes;
    private final long txBytes;

    public PathDetail(int type, long rxBytes, long txBytes) {
        this.type = type;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }
}
