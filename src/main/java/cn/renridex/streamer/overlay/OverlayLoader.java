package cn.renridex.streamer.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import cn.renridex.streamer.ImageLayerConfig;
import cn.renridex.streamer.ImageLayerConfig_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import io.objectbox.Box;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Loads the images of the stored layers, in zIndex order, on a thread of its own. A content Uri is
 * read through the grant the editor persisted; an http(s) image is downloaded once to the file
 * named in the layer's cacheUrl and read from there afterwards. Each layer is reported loaded or
 * failed, then the run completes; nothing is reported after cancel.
 */
public class OverlayLoader {
    private static final String TAG = "OverlayLoader";

    /**
     * One client for every loader and download.
     */
    private static final OkHttpClient sClient = new OkHttpClient();
    /**
     * Decoded images by URL, shared by all loaders until clearCache.
     */
    private static final Map<String, Bitmap> sImages = new ConcurrentHashMap<>();

    private final Context mContext;
    private OverlayLoaderListener mListener;
    private Thread mThread;
    /**
     * Both are volatile because cancel runs on another thread while the loader thread reads them.
     */
    private volatile boolean mCancelled;
    private volatile Call mCall;

    /**
     * The layers loaded, in zIndex order, with their images; filled on the loader's thread and
     * complete when onImageLoadComplete is called.
     */
    final Map<ImageLayerConfig, Bitmap> mLoaded = new LinkedHashMap<>();

    public OverlayLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setListener(OverlayLoaderListener listener) {
        mListener = listener;
    }

    public void loadAll() {
        load(layer -> true);
    }

    /**
     * Loads the stored layers the filter accepts.
     */
    void load(Predicate<ImageLayerConfig> filter) {
        // mThread is replaced, so cancel reaches only the latest run.
        mThread = new Thread(() -> run(filter), TAG);
        mThread.start();
    }

    public void cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        if (mayInterruptIfRunning) {
            Call call = mCall;
            if (call != null) {
                // Cancelling the call makes the blocking download fail at once instead of running
                // to its end.
                call.cancel();
            }
            if (mThread != null) {
                mThread.interrupt();
            }
        }
    }

    /**
     * Forgets the decoded images, so the next load reads them again (the downloaded files stay).
     */
    public static void clearCache() {
        sImages.clear();
    }

    private void run(Predicate<ImageLayerConfig> filter) {
        List<ImageLayerConfig> layers;
        try {
            layers = ObjectBox.get().boxFor(ImageLayerConfig.class).query().order(ImageLayerConfig_.zIndex).build().find();
        } catch (RuntimeException | LinkageError e) {
            // Without a database (ObjectBox's native library missing) there are no layers.
            Log.e(TAG, "layers: " + e);
            layers = Collections.emptyList();
        }

        for (ImageLayerConfig layer : layers) {
            if (!filter.test(layer)) {
                continue;
            }
            String error = null;
            try {
                // A null URL is never looked up or stored: read throws for it before the put.
                Bitmap image = layer.url == null ? null : sImages.get(layer.url);
                if (image == null) {
                    image = read(layer);
                    sImages.put(layer.url, image);
                }
                // A layer that fails is left out of mLoaded.
                mLoaded.put(layer, image);
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers a malformed URL and a content grant that is gone.
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
            // Checked after each attempt, so a cancel during a download reports nothing more.
            if (mCancelled) {
                return;
            }
            if (mListener != null) {
                if (error == null) {
                    mListener.onImageLoaded(layer.name);
                } else {
                    mListener.onLoadError(layer.name, error);
                }
            }
        }
        // Sent even when every layer failed.
        if (!mCancelled && mListener != null) {
            mListener.onImageLoadComplete(this);
        }
    }

    private Bitmap read(ImageLayerConfig layer) throws IOException {
        Uri uri = layer.url == null ? null : Uri.parse(layer.url);
        String scheme = uri == null ? null : uri.getScheme();
        // A content Uri is decoded as it is; it gets no cache file.
        if ("content".equals(scheme)) {
            try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
                Bitmap image = BitmapFactory.decodeStream(in);
                if (image == null) {
                    throw notImage();
                }
                return image;
            }
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IOException(mContext.getString(R.string.layer_invalid_url));
        }

        // A cache file that no longer decodes is downloaded again over itself.
        if (layer.cacheUrl != null && new File(layer.cacheUrl).exists()) {
            Bitmap image = BitmapFactory.decodeFile(layer.cacheUrl);
            if (image != null) {
                return image;
            }
        }
        File file = download(layer);
        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (image == null) {
            // Deleted so the bad file is not tried as the cache next time.
            file.delete();
            throw notImage();
        }

        // Kept on the stored record, unless its URL changed meanwhile.
        layer.cacheUrl = file.getAbsolutePath();
        Box<ImageLayerConfig> box = ObjectBox.get().boxFor(ImageLayerConfig.class);
        // Read again from the box, because the layer in hand can be stale; the URL check keeps a
        // file for an old URL off a changed layer.
        ImageLayerConfig stored = box.get(layer.id);
        if (stored != null && layer.url.equals(stored.url)) {
            stored.cacheUrl = layer.cacheUrl;
            box.put(stored);
        }
        return image;
    }

    private File download(ImageLayerConfig layer) throws IOException {
        File dir = new File(mContext.getCacheDir(), "layers");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Named by layer id, so a new URL for the same layer overwrites the old file.
        File file = new File(dir, "layer" + layer.id);
        Call call = sClient.newCall(new Request.Builder().url(layer.url).build());
        // Published so cancel can abort the blocking request.
        mCall = call;
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            }
        } catch (IOException e) {
            // A partial file is removed so it is never read as the cache.
            file.delete();
            throw e;
        } finally {
            // Cleared, so a later cancel does not touch a finished call.
            mCall = null;
        }
        return file;
    }

    private IOException notImage() {
        return new IOException(mContext.getString(R.string.layer_not_image));
    }
}
