/*
 * Adapts an Android Handler to Executor, so APIs that take an Executor run their tasks on the
 * handler's thread.
 */
package com.dorsara.libstream;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs tasks on a Handler's thread.
 */
class HandlerExecutor implements Executor {
    private final Handler mHandler;

    HandlerExecutor(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // post() returns false when the looper is quitting; this reports that as the Executor
        // contract's rejection instead of losing the task silently.
        if (!mHandler.post(command)) {
            throw new RejectedExecutionException(mHandler + " is shutting down");
        }
    }
}
