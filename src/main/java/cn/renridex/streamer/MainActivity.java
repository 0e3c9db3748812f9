/*
 * Streams from the device camera on this screen, or hands off to the USB camera or service screen.
 * onCreate asks for any missing permissions, and start runs once they are answered: it either
 * opens another screen and finishes, or sets mStarted. createStreamer is called from start,
 * onResume and surfaceCreated, and builds only once mStarted is set, the preview surface exists
 * and no streamer is held. surfaceDestroyed releases the streamer, so the next surface gets a
 * fresh one. Zoom, focus, flip and snapshots act on the live StreamerGL and do nothing while video
 * capture is not started.
 */
package cn.renridex.streamer;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.cameramanager.CameraListUtils;
import cn.renridex.streamer.cameramanager.CameraManager;
import cn.renridex.streamer.conditioner.StreamConditionerBase;
import cn.renridex.streamer.fragment.TalkbackFragment;
import cn.renridex.streamer.overlay.OverlayManager;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.ui.LensSettings;
import cn.renridex.streamer.ui.LensSettingsHolder;

import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.StreamerGLBuilder;
import com.dorsara.libstream.VideoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The launcher. It opens the USB camera screen when the USB camera is chosen, the service screen
 * when streaming runs in the foreground service, and otherwise streams itself: the streamer is
 * built on the preview surface once the camera and microphone may be used.
 */
public class MainActivity extends MainActivityBase {
    /**
     * Request code passed to requestPermissions in onCreate.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; createStreamer does nothing while it
     * is null.
     */
    private SurfaceHolder mHolder;
    /**
     * Set by start only when this screen streams itself rather than handing off. Until then
     * createStreamer returns at once, so onResume and surfaceCreated cannot build a streamer
     * before the permission request is answered.
     */
    private boolean mStarted;
    /**
     * Image layers drawn on the stream. A new one is made with each streamer and cancelled in
     * releaseStreamer.
     */
    private OverlayManager mOverlayManager;
    /**
     * Zoom steps for the volume keys, built on first use from the current camera's max zoom. Set
     * to null when the streamer is rebuilt or the camera flips, so the next key press builds them
     * again.
     */
    private List<Float> mZoomSteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding.surfaceView.setVisibility(View.VISIBLE);
        binding.surfaceView.getHolder().addCallback(mPreviewHolderCallback);
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the last applied factor by the gesture's scale. When zoom returns
                // false, the detector keeps adding up the gesture's scale, so a slow pinch still
                // reaches a step.
                return zoom(mScaleFactor * detector.getScaleFactor());
            }
        });
        // readPreferences runs again in createStreamer, so settings changed while this screen was
        // paused are picked up there.
        readPreferences();
        setRequestedOrientation(initialOrientation());

        // The camera screens need the camera and the microphone; the service its notification.
        List<String> needed = new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions never ask for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With every permission already granted, start runs at once; otherwise it runs from
        // onRequestPermissionsResult after the dialog.
        if (missing.isEmpty()) {
            start();
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // start follows the answer to the request made in onCreate. createStreamer still waits for
        // the preview surface.
        start();
    }

    /**
     * Opens the USB camera screen when the USB camera is chosen, the service screen when the
     * foreground service is on, else streams here.
     */
    private void start() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The USB camera wins over the foreground service: with both on, the USB screen opens;
        // with neither, screen is null and this activity streams.
        Class<?> screen = prefs.getBoolean(getString(R.string.usb_camera_key), Boolean.parseBoolean(getString(R.string.usb_camera_default)))
                ? UsbCameraActivity.class : prefs.getBoolean(getString(R.string.foreground_service_key), false)
                ? StreamerServiceActivity.class : null;
        if (screen != null) {
            startActivity(new Intent(this, screen));
            // A settings link in the launch intent is passed on before finish, so it still reaches
            // the settings screen.
            openDeepLink(getIntent());
            finish();
            return;
        }
        mStarted = true;
        // talkback plays here; in the service the service plays it
        if (getSupportFragmentManager().findFragmentByTag("talkback_fragment") == null) {
            // The fragment is added only when the fragment manager holds none under this tag, as
            // after a recreation, when it restores the earlier one.
            talkbackFragment = new TalkbackFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.talkback_fragment, talkbackFragment, "talkback_fragment").commit();
        }
        openDeepLink(getIntent());
        // Builds the streamer now if the surface already exists; otherwise surfaceCreated does it.
        createStreamer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that arrives while this screen is already open is handled like the launch intent.
        openDeepLink(intent);
    }

    /**
     * A settings link (VIEW intent) goes to the settings screen, which asks to import it; an import
     * that needs a restart closes this screen too, as from the settings button.
     */
    private void openDeepLink(Intent intent) {
        Uri uri = intent.getData();
        // Both the VIEW action and a URI that DeepLink accepts are needed. Other intents, the
        // launcher's among them, are ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && DeepLink.getInstance().isDeepLinkUrl(this, uri)) {
            mSettingsActivityResultLauncher.launch(new Intent(this, SettingsActivity.class).setData(uri));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        createStreamer();
        // Each touch goes to both detectors. The non-short-circuit | makes the gesture detector
        // see every event, even one the scale detector handled.
        binding.surfaceView.setOnTouchListener((v, event) -> mScaleGestureDetector.onTouchEvent(event) | mDetector.onTouchEvent(event));
    }

    @Override
    protected void stopRespondingToTouchEvents() {
        binding.surfaceView.setOnTouchListener(null);
    }

    private final SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            mHolder = holder;
            // One of the three callers of createStreamer; it builds here only if start already
            // ran.
            createStreamer();
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            // Only a live streamer is told the new size. A streamer built later reads the view's
            // size in createStreamer.
            if (mStreamer != null) {
                gl().setSurfaceSize(new Streamer.Size(width, height));
            }
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // The streamer was built on this surface, so it is released with it, and the next
            // surfaceCreated builds a new one.
            releaseStreamer();
            mHolder = null;
        }
    };

    private StreamerGL gl() {
        // mStreamer is set in this class only from StreamerGLBuilder.build, and this cast relies
        // on that.
        return (StreamerGL) mStreamer;
    }

    /**
     * Builds the streamer from the settings as the streaming service does, once the surface exists
     * and the permissions were answered.
     */
    private void createStreamer() {
        // Whichever of start, onResume and surfaceCreated comes last with all three conditions met
        // builds the streamer; the other calls return here.
        if (mStreamer != null || mHolder == null || !mStarted) {
            return;
        }
        readPreferences();
        boolean concurrent = mConcurrentCameraMode != Streamer.CONCURRENT_CAMERA_MODE.OFF;

        StreamerGLBuilder builder = new StreamerGLBuilder();
        builder.setContext(this);
        builder.setListener(this);
        builder.setUserAgent("Larix/null");
        AudioConfig audioConfig = SettingsUtils.audioConfig(this);
        builder.setAudioConfig(audioConfig);
        VideoConfig videoConfig = SettingsUtils.newVideoConfig(this);
        builder.setCamera2(mUseCamera2);
        // Fills mFocusMode from the lens settings before it is passed to the builder below.
        SettingsUtils.readDefaultLensSetup(this, mFocusMode, mUseCamera2);
        builder.setFocusMode(mFocusMode);

        mCameraList = CameraManager.getCameraList(this, mUseCamera2);
        CameraInfo activeCamera = mCameraList == null || mCameraList.isEmpty() ? null
                : SettingsUtils.getActiveCameraInfo(this, mCameraList);
        // With no camera nothing is built and mStreamer stays null, so a later onResume or
        // surfaceCreated tries again.
        if (activeCamera == null) {
            showToast(R.string.video_status_fail);
            return;
        }
        Streamer.Size videoSize = concurrent ? SettingsUtils.concurrentCameraVideoSize(this)
                : SettingsUtils.findVideoSize(this, activeCamera);
        // A portrait stream swaps the sides: 1920x1080 becomes 1080x1920.
        Streamer.Size outputSize = mVerticalVideo ? new Streamer.Size(videoSize.height, videoSize.width) : videoSize;
        // videoConfig.type already holds the chosen codec from newVideoConfig, so the encoder
        // check uses it before the line below sets it again.
        videoConfig.videoSize = SettingsUtils.verifyResolution(videoConfig.type, outputSize);
        videoConfig.fps = concurrent ? SettingsUtils.concurrentCameraFps(this) : SettingsUtils.findFps(this, activeCamera.fpsRanges);
        videoConfig.type = SettingsUtils.videoType(this);
        videoConfig.profileLevel = SettingsUtils.profileLevel(this, videoConfig.type);
        videoConfig.keyFrameInterval = SettingsUtils.keyFrameInterval(this);
        // Runs after size, fps and type are set, because the bitrate table reads all three.
        videoConfig.bitRate = SettingsUtils.videoBitRate(this, videoConfig);
        videoConfig.bitRateMode = SettingsUtils.videoBitRateMode(this, videoConfig.type);
        builder.setVideoConfig(videoConfig);

        builder.setSurface(mHolder.getSurface());
        // The view's current size; surfaceChanged passes on later changes.
        builder.setSurfaceSize(new Streamer.Size(binding.surfaceView.getWidth(), binding.surfaceView.getHeight()));
        builder.setFullView(mFullView);
        builder.setVideoOrientation(videoOrientation());
        builder.setDisplayRotation(displayRotation());
        if (concurrent) {
            mCameraId = CameraListUtils.addConcurrentCameras(this, builder, mCameraList, videoSize, videoConfig.fps);
            // A null id means the concurrent cameras could not be added, and the streamer is not
            // built.
            if (mCameraId == null) {
                return;
            }
            mPhysicalCameraId = null;
        } else {
            CameraListUtils.addCameras(this, builder, mCameraList, activeCamera, videoSize, mUseCamera2);
            // The builder picked these ids while adding the cameras.
            mCameraId = builder.getCameraId();
            mPhysicalCameraId = builder.getPhysicalCameraId();
        }
        builder.setConcurrentCameraMode(mConcurrentCameraMode);
        mGridSize = videoSize;
        LensSettingsHolder.getInstance().init(mCameraList, mFocusMode);
        // In concurrent mode the conditioner gets no frame rate ranges.
        mConditioner = StreamConditionerBase.newInstance(this, videoConfig.bitRate, concurrent ? null : activeCamera.fpsRanges);
        // Counted after fps is set, because the buffer size depends on it.
        builder.setMaxBufferItems(SettingsUtils.maxBufferItems(this, audioConfig, videoConfig));

        mStreamer = builder.build();
        // A new streamer starts at 1x, and its zoom steps are built afresh on the next key press.
        mScaleFactor = 1;
        mZoomSteps = null;
        startAudioCapture();
        startVideoCapture();
        // Overlays are sized to the encoded picture, not to the preview.
        mOverlayManager = new OverlayManager(gl(), this, videoConfig.videoSize);
        showVideoInfo(videoConfig, mUseCamera2);
        updatePreviewRatio();
    }

    @Override
    protected void releaseStreamer() {
        // Overlays are cancelled before the streamer they draw on is released.
        if (mOverlayManager != null) {
            mOverlayManager.cancel();
            mOverlayManager = null;
        }
        super.releaseStreamer();
        // Both capture states are set to FAILED, so the released streamer's last states are not
        // kept.
        mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
        mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;
    }

    private void updatePreviewRatio() {
        // In full view the preview fills the screen, and its ratio is left alone.
        if (!mFullView && mStreamer != null) {
            updatePreviewRatio(binding.previewAfl, gl().getActiveCameraVideoSize());
        }
    }

    @Override
    protected void quickSettingsClick() {
        // Reads the torch state from the streamer before the quick settings open.
        mTorchOn = mStreamer != null && gl().isTorchOn();
        super.quickSettingsClick();
    }

    @Override
    boolean zoom(float factor) {
        if (mStreamer == null || !isVideoCaptureStarted() || !gl().isZoomSupported()) {
            return false;
        }
        // Clamped to 1..max zoom: a pinch down to 0.5 gives 1, and a pinch past max gives max.
        float zoom = Math.max(1.0f, Math.min(factor, gl().getMaxZoom()));
        // Changes under 0.01 are skipped, and returning false lets the detector keep adding up the
        // scale. At 1x nothing is skipped, so a pinch back to the minimum always applies.
        if (zoom > 1.0f && Math.abs(zoom - gl().getZoom()) < 0.01f) {
            return false;
        }
        // Rounded to hundredths: 2.346 becomes 2.35.
        mScaleFactor = Math.round(zoom * 100.0f) / 100.0f;
        gl().zoomTo(mScaleFactor);
        return true;
    }

    @Override
    boolean zoomClick(int keyCode) {
        if (mStreamer == null || !isVideoCaptureStarted()) {
            return false;
        }
        if (mZoomSteps == null) {
            mZoomSteps = new ArrayList<>();
            SettingsUtils.fillZoomSteps(mZoomSteps, gl().getMaxZoom());
        }
        // Volume up steps in and any other key steps out. With steps 1, 1.3, 1.6, 2.0 and the zoom
        // at 1.6, that gives 2.0 or 1.3.
        zoom(SettingsUtils.findNextZoom(keyCode == KeyEvent.KEYCODE_VOLUME_UP, mZoomSteps, gl().getMaxZoom(), mScaleFactor));
        return true;
    }

    @Override
    void focus(int mode, float distance) {
        mFocusMode.focusMode = mode;
        mFocusMode.focusDistance = distance;
        // The new mode is stored first, so it also applies to a streamer built later.
        applyFocus();
    }

    private void applyFocus() {
        if (mStreamer != null && isVideoCaptureStarted()) {
            gl().focus(mFocusMode);
        }
    }

    @Override
    public void onCameraOptionChange(String key, String value) {
        super.onCameraOptionChange(key, value);
        // The streamer gets mFocusMode after the base class has handled the option.
        applyFocus();
    }

    /**
     * A long press locks focus, exposure and white balance at what the lens reports, or releases
     * an active lock.
     */
    @Override
    String lock(boolean focus, boolean exposure, boolean whiteBalance) {
        // Without a streamer, or without lens settings for this camera, nothing is locked.
        LensSettings settings = mStreamer == null ? null : LensSettingsHolder.getInstance().get(mCameraId, mPhysicalCameraId);
        if (settings == null) {
            return null;
        }
        // A long press while a lock is active releases it through unlock and reapplies mFocusMode.
        if (settings.hasActiveLock()) {
            settings.unlock(mFocusMode);
            applyFocus();
            return null;
        }
        // settings.save takes mFocusMode before the lock flags change.
        settings.save(mFocusMode);
        // Focus is locked only where the lens supports it; exposure and white balance follow the
        // request.
        settings.focusLocked = settings.isFocusLockSupported() && focus;
        settings.exposureLocked = exposure;
        settings.wbLocked = whiteBalance;
        // A request that leaves no lock set, such as focus alone on a lens without focus lock,
        // needs no lens state.
        if (!settings.hasActiveLock()) {
            return null;
        }
        // The lens values arrive later in mCaptureCallback; the info returned here shows the lock
        // at once.
        gl().getLensState(mCaptureCallback);
        return settings.makeFocusInfo();
    }

    private final Streamer.CaptureCallback mCaptureCallback = new Streamer.CaptureCallback() {
        @Override
        public Handler getHandler() {
            return mHandler;
        }

        @Override
        public void onCaptureCompleted(TotalCaptureResult result) {
            LensSettings settings = LensSettingsHolder.getInstance().get(mCameraId, mPhysicalCameraId);
            // The result comes after lock has returned, so the streamer and the lock are checked
            // again; a release or an unlock in between drops the result.
            if (mStreamer != null && settings != null && settings.hasActiveLock()) {
                settings.lock(mFocusMode, result);
                applyFocus();
            }
        }
    };

    @Override
    protected void flipClick() {
        if (mStreamer == null || !isVideoCaptureStarted()) {
            return;
        }
        if (mConditioner != null) {
            // The conditioner is paused during the switch and resumed below only while
            // broadcasting.
            mConditioner.pause();
        }
        gl().flip();
        // After the flip, the ids, focus mode and zoom are read back from the streamer for the new
        // camera.
        mCameraId = gl().getActiveCameraId();
        mPhysicalCameraId = gl().getActivePhysicalCameraId();
        mFocusMode = gl().getFocusMode();
        mScaleFactor = gl().getZoom(mCameraId, mPhysicalCameraId);
        // The new camera may have another max zoom, so its steps are built again on the next key
        // press.
        mZoomSteps = null;
        releaseQuickSettings();
        if (mConditioner != null) {
            // The conditioner gets the frame rate ranges of the camera now active, matched by id.
            for (CameraInfo info : mCameraList) {
                if (info.cameraId.equals(mCameraId)) {
                    mConditioner.setFpsRanges(info.fpsRanges);
                }
            }
            if (mBroadcastOn) {
                mConditioner.resume();
            }
        }
        updatePreviewRatio();
    }

    @Override
    protected void shootClick() {
        if (mStreamer != null && isVideoCaptureStarted()) {
            StorageUtils.takeSnapshot(this, mStreamer);
        }
    }

    @Override
    public void onOptionSetChange(String key, HashSet<Long> newSet) {
        // Only the active layer list is passed on to the overlays.
        if (mOverlayManager != null && getString(R.string.layers_active_list_key).equals(key)) {
            mOverlayManager.updateOverlayList(newSet);
        }
    }
}
