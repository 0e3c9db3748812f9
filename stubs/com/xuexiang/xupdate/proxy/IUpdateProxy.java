// Stand-in for the xuexiang XUpdate library (not served by the registry): what a prompter may ask
// of the running update: its context and the APK download.
package com.xuexiang.xupdate.proxy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.service.OnFileDownloadListener;

public interface IUpdateProxy {
    /** The context given to XUpdate.newBuild. */
    Context getContext();

    /**
     * Downloads updateEntity's APK into the app's cache dir on a background thread; the listener
     * is called on the main thread. Nothing is installed.
     */
    void startDownload(@NonNull UpdateEntity updateEntity, @NonNull OnFileDownloadListener listener);
}
