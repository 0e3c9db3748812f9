/*
 * Runs a camera-only streamer whose lifetime follows the preview surface: surfaceCreated builds it
 * from the stored video settings and starts capture, surfaceChanged passes new sizes on, and
 * surfaceDestroyed tears it down. mStreamer and mOverlayManager are set together in createStreamer
 * and cleared together in releaseStreamer, which cancels the overlay manager before releasing the
 * streamer. A capture failure reported through the listener shows a toast and releases both, so
 * the preview stays blank until the surface is created again. getHandler gives the library a
 * handler bound to the main looper.
 */
package cn.renridex.streamer.overlay;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.StreamerGLBuilder;
import com.dorsara.libstream.VideoConfig;

import org.json.JSONObject;

import java.util.List;

import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;
import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.cameramanager.CameraListUtils;
import cn.renridex.streamer.cameramanager.CameraManager;
import cn.renridex.streamer.databinding.OverlayPreviewBinding;

/**
 * The camera preview with the active image layers on it, from a streamer of its own (camera only,
 * no connections) built from the video settings while the preview surface exists.
 */
public class OverlayPreviewActivity extends AppCompatActivity implements Streamer.Listener, SurfaceHolder.Callback {
    /**
     * Bound to the main looper, so anything posted on it runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OverlayPreviewBinding binding;
    /**
     * Stays null while there is no surface, after a failed build and after a capture failure, so
     * every use of it is null-checked.
     */
    private StreamerGL mStreamer;
    private OverlayManager mOverlayManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = OverlayPreviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The streamer is built in surfaceCreated and not here, because it needs the Surface.
        binding.surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The view's current width and height are only a starting size; surfaceChanged sends the
        // real size afterwards.
        createStreamer(holder.getSurface(), new Streamer.Size(binding.surfaceView.getWidth(), binding.surfaceView.getHeight()));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // There may be no streamer here if the build failed or a capture failure already released
        // it.
        if (mStreamer != null) {
            mStreamer.setSurfaceSize(new Streamer.Size(width, height));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseStreamer();
    }

    @SuppressWarnings("deprecation")
    private void createStreamer(Surface surface, Streamer.Size surfaceSize) {
        // A second surfaceCreated without a release in between keeps the existing streamer.
        if (mStreamer != null) {
            return;
        }
        boolean camera2 = SettingsUtils.isUsingCamera2(this);
        List<CameraInfo> cameras = CameraManager.getCameraList(this, camera2);
        CameraInfo activeCamera = SettingsUtils.getActiveCameraInfo(this, cameras);
        // With no usable camera, mStreamer stays null, so the later surface callbacks do nothing.
        if (activeCamera == null) {
            Toast.makeText(this, R.string.video_status_fail, Toast.LENGTH_LONG).show();
            return;
        }

        StreamerGLBuilder builder = new StreamerGLBuilder();
        builder.setContext(this);
        builder.setListener(this);
        builder.setCamera2(camera2);

        FocusMode focusMode = new FocusMode();
        SettingsUtils.readDefaultLensSetup(this, focusMode, camera2);
        builder.setFocusMode(focusMode);

        Streamer.Size videoSize = SettingsUtils.findVideoSize(this, activeCamera);
        VideoConfig videoConfig = SettingsUtils.newVideoConfig(this);
        // Vertical video swaps the camera size: 1920x1080 becomes a 1080x1920 output, which
        // verifyResolution then checks against the codec type.
        Streamer.Size outputSize = SettingsUtils.verticalVideo(this, false) ? new Streamer.Size(videoSize.height, videoSize.width) : videoSize;
        videoConfig.videoSize = SettingsUtils.verifyResolution(videoConfig.type, outputSize);
        videoConfig.fps = SettingsUtils.findFps(this, activeCamera.fpsRanges);
        videoConfig.profileLevel = SettingsUtils.profileLevel(this, videoConfig.type);
        videoConfig.keyFrameInterval = SettingsUtils.keyFrameInterval(this);
        // The whole config goes in, so the bit rate is computed after the size, fps and profile
        // level have been filled.
        videoConfig.bitRate = SettingsUtils.videoBitRate(this, videoConfig);
        videoConfig.bitRateMode = SettingsUtils.videoBitRateMode(this, videoConfig.type);
        builder.setVideoConfig(videoConfig);

        // The same portrait flag picks both the video orientation and which aspect ratio the
        // preview frame uses below.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        builder.setSurface(surface);
        builder.setSurfaceSize(surfaceSize);
        builder.setFullView(SettingsUtils.fullScreenPreview(this));
        builder.setVideoOrientation(portrait ? StreamerGL.ORIENTATIONS.PORTRAIT : StreamerGL.ORIENTATIONS.LANDSCAPE);
        builder.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());
        // The cameras get the unswapped camera videoSize, not the output size.
        CameraListUtils.addCameras(this, builder, cameras, activeCamera, videoSize, camera2);

        mStreamer = builder.build(Streamer.MODE.VIDEO_ONLY);
        if (mStreamer == null) {
            // A failed build shows no message and leaves nothing to release.
            return;
        }
        mStreamer.startVideoCapture();
        // The overlay manager gets the verified output size, not the surface size.
        mOverlayManager = new OverlayManager(mStreamer, this, videoConfig.videoSize);

        Streamer.Size size = mStreamer.getActiveCameraVideoSize();
        if (size != null) {
            // If the camera reports no size, the frame keeps the aspect ratio from its layout.
            binding.previewAfl.setAspectRatio(portrait ? size.getVerticalRatio() : size.getRatio());
        }
    }

    /**
     * This can run twice, for example after a capture failure and then from surfaceDestroyed; the
     * null checks make the second call do nothing.
     */
    private void releaseStreamer() {
        if (mOverlayManager != null) {
            mOverlayManager.cancel();
            mOverlayManager = null;
        }
        if (mStreamer != null) {
            mStreamer.release();
            mStreamer = null;
        }
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        // Only these two states end the preview; all other capture states are ignored.
        if (state == Streamer.CAPTURE_STATE.FAILED || state == Streamer.CAPTURE_STATE.ENCODER_FAIL) {
            Toast.makeText(this, state == Streamer.CAPTURE_STATE.ENCODER_FAIL ? R.string.video_status_encoder_fail
                    : R.string.video_status_fail, Toast.LENGTH_LONG).show();
            releaseStreamer();
        }
    }

    @Override
    public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject info) {
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
    }

    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
    }

    @Override
    public void onSnapshotStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
    }
}
