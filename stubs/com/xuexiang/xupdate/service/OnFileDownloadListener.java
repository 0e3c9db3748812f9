// Stand-in for the xuexiang XUpdate library (not served by the registry): progress of an APK
// download started through IUpdateProxy.startDownload; every call arrives on the main thread.
package com.xuexiang.xupdate.service;

import java.io.File;

public interface OnFileDownloadListener {
    void onStart();

    /** progress runs from 0 to 1; total is the length in bytes, or -1 when the server gives none. */
    void onProgress(float progress, long total);

    void onCompleted(File file);

    void onError(Throwable throwable);
}
