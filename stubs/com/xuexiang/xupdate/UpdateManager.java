// Stand-in for the xuexiang XUpdate library (not served by the registry): one update check. It
// GETs the update URL with OkHttp (adding the app's versionCode as a query parameter), hands the
// body to the registered IUpdateParser and, when the result is a newer version, shows it through
// the IUpdatePrompter on the main thread. It also downloads the APK on the prompter's request.
package com.xuexiang.xupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.pm.PackageInfoCompat;

import com.xuexiang.xupdate.entity.PromptEntity;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateParser;
import com.xuexiang.xupdate.proxy.IUpdatePrompter;
import com.xuexiang.xupdate.proxy.IUpdateProxy;
import com.xuexiang.xupdate.service.OnFileDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Each Builder.update() runs one check on a new thread. The versionCode sent is the installed
 * app's, or 0 when the package lookup fails. A prompt is posted only when the parsed entity says
 * it has an update and its versionCode is greater than the one sent. Unlike XUpdate, which sends
 * its requests through the IUpdateHttpService set at initialisation, this stub always uses its own
 * OkHttpClient.
 */
public class UpdateManager implements IUpdateProxy {
    private static final String TAG = "XUpdate";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Context mContext;
    private final String mUpdateUrl;
    private final IUpdatePrompter mPrompter;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private UpdateManager(Builder builder) {
        mContext = builder.mContext;
        mUpdateUrl = Objects.requireNonNull(builder.mUpdateUrl, "updateUrl");
        mPrompter = Objects.requireNonNull(builder.mPrompter, "updatePrompter");
    }

    public static class Builder {
        private final Context mContext;
        private String mUpdateUrl;
        private IUpdatePrompter mPrompter;

        Builder(@NonNull Context context) {
            mContext = context;
        }

        public Builder updateUrl(@NonNull String updateUrl) {
            mUpdateUrl = updateUrl;
            return this;
        }

        public Builder updatePrompter(@NonNull IUpdatePrompter prompter) {
            mPrompter = prompter;
            return this;
        }

        /** Starts the check on a background thread. */
        public void update() {
            UpdateManager manager = new UpdateManager(this);
            new Thread(manager::checkVersion, "xupdate-check").start();
        }
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    private void checkVersion() {
        long versionCode = appVersionCode();
        try {
            HttpUrl url = HttpUrl.get(mUpdateUrl).newBuilder()
                    .addQueryParameter("versionCode", String.valueOf(versionCode))
                    .build();
            String json;
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                json = response.body().string();
            }
            IUpdateParser parser = XUpdate.get().getIUpdateParser();
            if (parser == null) {
                Log.e(TAG, "No IUpdateParser set");
                return;
            }
            if (parser.isAsyncParser()) {
                parser.parseJson(json, entity -> onParsed(entity, versionCode));
            } else {
                onParsed(parser.parseJson(json), versionCode);
            }
        } catch (Exception e) {
            Log.w(TAG, "Update check failed: " + mUpdateUrl, e);
        }
    }

    private void onParsed(UpdateEntity entity, long appVersionCode) {
        if (entity != null && entity.isHasUpdate() && entity.getVersionCode() > appVersionCode) {
            mMainHandler.post(() -> mPrompter.showPrompt(entity, this, new PromptEntity()));
        } else {
            Log.i(TAG, "No newer version than " + appVersionCode);
        }
    }

    private long appVersionCode() {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    public void startDownload(@NonNull UpdateEntity updateEntity, @NonNull OnFileDownloadListener listener) {
        String downloadUrl = updateEntity.getDownloadUrl();
        new Thread(() -> download(downloadUrl, listener), "xupdate-download").start();
    }

    private void download(String downloadUrl, OnFileDownloadListener listener) {
        mMainHandler.post(listener::onStart);
        try {
            Request request = new Request.Builder().url(HttpUrl.get(downloadUrl)).build();
            try (Response response = CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                long total = body.contentLength();
                List<String> segments = response.request().url().pathSegments();
                String name = segments.get(segments.size() - 1);
                File dir = new File(mContext.getCacheDir(), "xupdate");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name.isEmpty() ? "update.apk" : name);
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Unknown length (-1): no progress until completion.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            float progress = percent / 100f;
                            mMainHandler.post(() -> listener.onProgress(progress, total));
                        }
                    }
                }
                mMainHandler.post(() -> listener.onCompleted(file));
            }
        } catch (Exception e) {
            Log.w(TAG, "Download failed: " + downloadUrl, e);
            mMainHandler.post(() -> listener.onError(e));
        }
    }
}
