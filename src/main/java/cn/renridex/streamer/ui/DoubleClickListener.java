/*
 * Counts clicks in pairs: a first click stores its uptime, and a second click at most 300 ms later
 * calls onDoubleClick and clears the stored time, so a third click starts a new pair.
 */
package cn.renridex.streamer.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * Calls onDoubleClick when a view is clicked twice within 300 ms.
 */
public abstract class DoubleClickListener implements View.OnClickListener {
    private static final long DOUBLE_CLICK_MS = 300;
    private long mLastClickTime = Long.MIN_VALUE;

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (mLastClickTime != Long.MIN_VALUE && now - mLastClickTime <= DOUBLE_CLICK_MS) {
            mLastClickTime = Long.MIN_VALUE;
            onDoubleClick();
        } else {
            mLastClickTime = now;
        }
    }

    public abstract void onDoubleClick();
}
