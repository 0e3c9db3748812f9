// Stand-in for the serenegiant UVCCamera library's BaseActivity (not served by the registry): an
// AppCompatActivity with a toast helper and a background event queue.
package com.serenegiant.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWorkerThread = new HandlerThread(getClass().getSimpleName() + "-events");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        mWorkerThread.quitSafely();
        super.onDestroy();
    }

    /** Shows getString(msg, args) as a short toast, from any thread. */
    protected void showToast(@StringRes int msg, Object... args) {
        runOnUiThread(() -> Toast.makeText(this, getString(msg, args), Toast.LENGTH_SHORT).show());
    }

    /** Runs task on this activity's background thread after delayMillis. */
    protected void queueEvent(Runnable task, long delayMillis) {
        mWorkerHandler.postDelayed(task, delayMillis);
    }
}
