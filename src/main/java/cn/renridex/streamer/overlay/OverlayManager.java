package cn.renridex.streamer.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.StreamerGLBuilder;
import com.dorsara.libstream.SurfaceImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import cn.renridex.streamer.ImageLayerConfig;
import cn.renridex.streamer.R;

/**
 * Puts the image layers on the streamer, bottom first in zIndex order, each at its size (a
 * fraction of the frame) and position (0..1 from the left and from the top). Off and PreStandby
 * show the active layers; Standby and Pause show the layers chosen for them in settings.
 */
public class OverlayManager {
    private static final String TAG = "OverlayManager";

    public enum PauseMode {
        Off,
        PreStandby,
        Standby,
        Pause
    }

    private final StreamerGL mStreamer;
    private final Context mContext;
    private final Streamer.Size mVideoSize;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The image of each layer shown so far, by layer id, reused while its URL stays the same.
     */
    private final Map<Long, SurfaceImage> mImages = new HashMap<>();
    private PauseMode mPauseMode = PauseMode.Off;
    /**
     * The active layers as quick settings last set them; null for the ones stored as active.
     */
    private Set<Long> mEnabled;
    private OverlayLoader mLoader;

    public OverlayManager(StreamerGL streamer, Context context, Streamer.Size videoSize) {
        mStreamer = streamer;
        mContext = context.getApplicationContext();
        mVideoSize = videoSize;
        // The stored active layers start loading at once.
        load(activeLayers());
    }

    public void setPauseMode(Context context, PauseMode pauseMode) {
        mPauseMode = pauseMode;
        if (pauseMode == PauseMode.Standby || pauseMode == PauseMode.Pause) {
            int key = pauseMode == PauseMode.Standby ? R.string.layers_standby_list_key : R.string.layers_pause_list_key;
            Set<String> values = PreferenceManager.getDefaultSharedPreferences(context)
                    .getStringSet(context.getString(key), Collections.emptySet());
            Set<Long> ids = new HashSet<>();
            for (String value : values) {
                // A stored value that is not a number throws here.
                ids.add(Long.parseLong(value));
            }
            // The ids are read when the mode is set; a later change to the setting needs another
            // setPauseMode.
            load(layer -> ids.contains(layer.id));
        } else {
            load(activeLayers());
        }
    }

    public PauseMode getPauseMode() {
        return mPauseMode;
    }

    public void updateOverlayList(HashSet<Long> enabledLayerIds) {
        // Copied, so later changes to the caller's set have no effect here.
        mEnabled = new HashSet<>(enabledLayerIds);
        // In Standby or Pause the set is kept and used once the mode returns to Off or PreStandby.
        if (mPauseMode == PauseMode.Off || mPauseMode == PauseMode.PreStandby) {
            load(activeLayers());
        }
    }

    /**
     * Stops a running load; the layers shown stay.
     */
    public void cancel() {
        if (mLoader != null) {
            mLoader.cancel(true);
            mLoader = null;
        }
    }

    private Predicate<ImageLayerConfig> activeLayers() {
        final Set<Long> enabled = mEnabled;
        // mEnabled is captured now, so a later update does not change a load already running.
        return enabled == null ? layer -> layer.active : layer -> enabled.contains(layer.id);
    }

    /**
     * Loads the layers off the main thread and shows them on it; a later load replaces an
     * unfinished one.
     */
    private void load(Predicate<ImageLayerConfig> filter) {
        cancel();
        final OverlayLoader loader = new OverlayLoader(mContext);
        loader.setListener(new OverlayLoaderListener() {
            @Override
            public void onImageLoadComplete(OverlayLoader overlayLoader) {
                final Map<ImageLayerConfig, Bitmap> layers = new LinkedHashMap<>();
                for (Map.Entry<ImageLayerConfig, Bitmap> entry : overlayLoader.mLoaded.entrySet()) {
                    // Scaled on the loader's thread, off the main thread.
                    layers.put(entry.getKey(), fitted(entry.getValue()));
                }
                mHandler.post(() -> {
                    // Checked on the main thread: the result of a cancelled or replaced loader is
                    // dropped.
                    if (mLoader == loader) {
                        mLoader = null;
                        show(layers);
                    }
                });
            }

            @Override
            public void onImageLoaded(String layerName) {
            }

            @Override
            public void onLoadError(String layerName, String error) {
                Log.w(TAG, layerName + ": " + error);
            }
        });
        mLoader = loader;
        loader.load(filter);
    }

    private void show(Map<ImageLayerConfig, Bitmap> layers) {
        List<SurfaceImage> images = new ArrayList<>();
        for (Map.Entry<ImageLayerConfig, Bitmap> entry : layers.entrySet()) {
            ImageLayerConfig layer = entry.getKey();
            SurfaceImage image = mImages.get(layer.id);
            // A new SurfaceImage rather than setImage on a shown one, whose texture belongs to
            // the drawing thread.
            if (image == null || !layer.url.equals(image.getHash())) {
                image = new SurfaceImage();
                image.setImage(entry.getValue(), layer.url);
                mImages.put(layer.id, image);
            }
            image.setSize(layer.displaySize, StreamerGLBuilder.OverlayConfig.ScaleMode.ScreenFit);
            // GL's y axis points up; the layer's runs down from the top.
            image.setPos(layer.displayPosX, 1f - layer.displayPosY, StreamerGLBuilder.OverlayConfig.PosMode.Normalized);
            images.add(image);
        }
        // The whole list is replaced; a layer not in this load is taken off the stream.
        mStreamer.setOverlays(images);
    }

    /**
     * The image scaled down to fit the video frame, so its texture is never larger than needed.
     */
    private Bitmap fitted(Bitmap image) {
        if (mVideoSize == null) {
            return image;
        }
        // A 1920x1080 frame and a 3840x1080 image give min(0.5, 1) = 0.5, so 1920x540.
        float scale = Math.min((float) mVideoSize.width / image.getWidth(), (float) mVideoSize.height / image.getHeight());
        if (scale >= 1f) {
            return image;
        }
        // At least 1 so a thin image never rounds to a 0 size, which createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
    }
}
