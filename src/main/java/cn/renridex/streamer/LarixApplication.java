package cn.renridex.streamer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.xuexiang.xupdate.XUpdate;

import cn.renridex.streamer.upgrade.custom.CustomUpdateParser;

public class LarixApplication extends Application {
    private Activity mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        com.blankj.utilcode.util.Utils.init(this);
        // The store itself opens on first use.
        ObjectBox.init(this);
        XUpdate.get().setIUpdateParser(new CustomUpdateParser());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Set on every resume and left as it is on pause and stop, so the last resumed
                // activity stays known in the background.
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the remembered activity itself is destroyed. Another activity
                // going away must not drop the reference to the current one.
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });
    }

    /**
     * The activity resumed last, kept while it lives, so it is still known when the app is in the
     * background (as when the notification's Exit action runs).
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Closes the open settings screen: StreamerService calls this when the current activity is a
     * SettingsActivity. No caller of that screen reads its RESULT_QUIT, so finishing it is enough.
     */
    public void exitSettings() {
        // Finishes whatever activity is current. Checking that it is a settings screen is up to
        // the caller.
        if (mCurrentActivity != null) {
            mCurrentActivity.finish();
        }
    }
}
