package com.dorsara.libstream;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera streamer: the cameras of the builder, drawn with GL to the encoder and the preview, and
 * the microphone. Built by StreamerGLBuilder; without a camera ("radio mode") audio only.
 */
public class StreamerGL extends Streamer {
    private static final String TAG = "StreamerGL";

    /**
     * Stream orientations, usable with Activity.setRequestedOrientation.
     */
    public static final class ORIENTATIONS {
        public static final int LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        public static final int PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        private ORIENTATIONS() {
        }
    }

    private final Context mContext;
    private final MODE mMode;
    private final boolean mCamera2;
    private final Streamer.CONCURRENT_CAMERA_MODE mConcurrentCameraMode;
    private final List<FlipCameraInfo> mCameras;
    private FocusMode mFocusMode;
    private String mCameraId;
    private String mPhysicalCameraId;
    private Surface mSurface;
    private Size mSurfaceSize;
    private final boolean mFullView;
    private int mVideoOrientation;
    private int mDisplayRotation;
    private boolean mMirrorFrontStream;
    private boolean mMirrorFrontPreview = true;
    private List<SurfaceImage> mOverlays;

    /**
     * The camera list is copied, so later changes to the builder do not reach this streamer.
     */
    StreamerGL(StreamerGLBuilder builder, MODE mode) {
        mContext = builder.mContext;
        mMode = mode;
        mCamera2 = builder.mCamera2;
        mConcurrentCameraMode = builder.mConcurrentCameraMode;
        mCameras = new ArrayList<>(builder.mCameras);
        mFocusMode = builder.mFocusMode;
        mCameraId = builder.getCameraId();
        mPhysicalCameraId = builder.getPhysicalCameraId();
        mSurface = builder.mSurface;
        mSurfaceSize = builder.mSurfaceSize;
        mFullView = builder.mFullView;
        mVideoOrientation = builder.mVideoOrientation;
        mDisplayRotation = builder.mDisplayRotation;
    }

    private VideoListener video() {
        return mCapture.getVideo();
    }

    /**
     * Opens the active camera and starts encoding; STARTED follows once the encoder's format is
     * known. Nothing to start in radio mode (FAILED).
     */
    @Override
    public void startVideoCapture() {
        if (mMode == MODE.AUDIO_ONLY) {
            super.startVideoCapture();
            return;
        }
        // A capture that is already running is left as it is; the call does nothing.
        if (video() != null) {
            return;
        }
        VideoListener listener;
        // Concurrent cameras need Android 9 (API 28); on older versions the single-camera path
        // chosen by mCamera2 is used.
        boolean concurrent = mConcurrentCameraMode != CONCURRENT_CAMERA_MODE.OFF
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        if (concurrent) {
            listener = new VideoListenerConcurrentCam(getMediaSource(), getListener(), null, mConcurrentCameraMode);
        } else if (mCamera2) {
            listener = new VideoListenerCamera2(mCapture, getListener(), null);
        } else {
            listener = new VideoListenerCamera1(mCapture, getListener(), null);
        }
        // The settings are kept in this streamer's fields, so a stop and a later start keep them.
        listener.mFlipCameraInfo.addAll(mCameras);
        listener.mFocusMode = mFocusMode;
        listener.mSurface = mSurface;
        listener.mSurfaceSize = mSurfaceSize;
        listener.mFullView = mFullView;
        listener.mVideoOrientation = mVideoOrientation;
        listener.mDisplayOrientation = mDisplayRotation;
        listener.mMirrorFrontStream = mMirrorFrontStream;
        listener.mMirrorFrontPreview = mMirrorFrontPreview;
        listener.setOverlays(mOverlays);
        // Registered before the encoder exists and removed again on every failure below, so
        // video() is null after a failed start.
        mCapture.setVideo(listener);

        VideoEncoder encoder;
        try {
            encoder = VideoEncoder.create(mCapture.videoConfig);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "video encoder: " + e);
            listener.setVideoCaptureState(CAPTURE_STATE.ENCODER_FAIL);
            mCapture.setVideo(null);
            return;
        }
        // one timeline when switching between cameras
        encoder.setDiscardCameraTimestamp(mCameras.size() > 1);
        try {
            // Concurrent capture takes no physical camera id.
            listener.start(mContext, mCameraId, concurrent ? null : mPhysicalCameraId, encoder);
        } catch (RuntimeException e) {
            Log.e(TAG, "video capture: " + e);
            encoder.release();
            // Only a codec error counts as ENCODER_FAIL; the encoder is released on either path.
            listener.setVideoCaptureState(e instanceof MediaCodec.CodecException ? CAPTURE_STATE.ENCODER_FAIL : CAPTURE_STATE.FAILED);
            mCapture.setVideo(null);
        }
    }

    @Override
    public void stopVideoCapture() {
        VideoListener video = video();
        // Remembers the shown camera, so the next start reopens it. A paused camera (null id)
        // keeps the previous one.
        if (video != null && video.getCameraId() != null) {
            mCameraId = video.getCameraId();
            mPhysicalCameraId = video.getPhysicalCameraId();
        }
        super.stopVideoCapture();
    }

    /**
     * Shows the next camera of the builder's list (concurrent cameras swap places).
     */
    public void flip() {
        VideoListener video = video();
        if (video != null) {
            video.flip();
        }
    }

    /**
     * Shows the given camera; flip(null, null) pauses the camera and sends black frames until a
     * camera is given again.
     */
    public void flip(String cameraId, String physicalCameraId) {
        VideoListener video = video();
        if (video != null) {
            video.flip(cameraId, physicalCameraId);
        }
    }

    /**
     * Null while the camera is paused.
     */
    public String getActiveCameraId() {
        VideoListener video = video();
        // Without a capture, this is the camera the next start opens.
        return video != null ? video.getCameraId() : mCameraId;
    }

    public String getActivePhysicalCameraId() {
        VideoListener video = video();
        return video != null ? video.getPhysicalCameraId() : mPhysicalCameraId;
    }

    /**
     * The capture size of the active camera.
     */
    public Size getActiveCameraVideoSize() {
        VideoListener video = video();
        Size size = video == null ? null : video.getActiveCameraVideoSize();
        // Without a capture size, this falls back to the first camera of the builder.
        return size != null || mCameras.isEmpty() ? size : mCameras.get(0).videoSize;
    }

    public float getZoom() {
        return getZoom(getActiveCameraId(), getActivePhysicalCameraId());
    }

    /**
     * The zoom factor the camera had when last shown (1 = none).
     */
    public float getZoom(String cameraId, String physicalCameraId) {
        VideoListener video = video();
        return video == null ? 1f : video.getZoom(cameraId, physicalCameraId);
    }

    public float getMaxZoom() {
        VideoListener video = video();
        return video == null ? 1f : video.getMaxZoom();
    }

    public boolean isZoomSupported() {
        // With no capture, or a maximum of 1, zoom is not supported.
        return getMaxZoom() > 1f;
    }

    public void zoomTo(float zoom) {
        VideoListener video = video();
        if (video != null) {
            video.zoomTo(zoom);
        }
    }

    public boolean isTorchOn() {
        VideoListener video = video();
        return video != null && video.isTorchOn();
    }

    /**
     * Applies the focus, exposure and white balance settings to the camera.
     */
    public void focus(FocusMode focusMode) {
        // Stored so that the next start uses it as well.
        mFocusMode = focusMode;
        VideoListener video = video();
        if (video != null) {
            video.focus(focusMode);
        }
    }

    public FocusMode getFocusMode() {
        return mFocusMode;
    }

    /**
     * One capture result of the active camera (focus, exposure, white balance as they are now),
     * delivered on the callback's handler. Camera2 only.
     */
    public void getLensState(CaptureCallback callback) {
        VideoListener video = video();
        if (video != null) {
            video.getLensState(callback);
        }
    }

    /**
     * Whether a front camera's picture is mirrored in the stream and in the preview.
     */
    public void setFrontMirror(boolean mirrorStream, boolean mirrorPreview) {
        mMirrorFrontStream = mirrorStream;
        mMirrorFrontPreview = mirrorPreview;
        VideoListener video = video();
        if (video != null) {
            video.mMirrorFrontStream = mirrorStream;
            video.mMirrorFrontPreview = mirrorPreview;
        }
    }

    /**
     * Shows the preview on a new surface.
     */
    public void resumePreview(Surface surface, Size surfaceSize) {
        mSurface = surface;
        mSurfaceSize = surfaceSize;
        VideoListener video = video();
        if (video != null) {
            video.resumePreview(surface, surfaceSize);
        }
    }

    /**
     * Stops using the preview surface; returns when it may go.
     */
    public void shutdownPreview() {
        // Cleared so that a later start draws no preview to a surface that is gone.
        mSurface = null;
        mSurfaceSize = null;
        VideoListener video = video();
        if (video != null) {
            video.shutdownPreview();
        }
    }

    public void setSurfaceSize(Size surfaceSize) {
        mSurfaceSize = surfaceSize;
        VideoListener video = video();
        if (video != null) {
            video.setSurfaceSize(surfaceSize);
        }
    }

    /**
     * An ORIENTATIONS value.
     */
    public void setVideoOrientation(int orientation) {
        mVideoOrientation = orientation;
        VideoListener video = video();
        if (video != null) {
            video.mVideoOrientation = orientation;
        }
    }

    /**
     * A Surface.ROTATION_* value.
     */
    public void setDisplayRotation(int rotation) {
        mDisplayRotation = rotation;
        VideoListener video = video();
        if (video != null) {
            video.mDisplayOrientation = rotation;
        }
    }

    /**
     * The images drawn over the stream and the preview, bottom first; null or empty for none.
     */
    public void setOverlays(List<SurfaceImage> images) {
        mOverlays = images;
        VideoListener video = video();
        if (video != null) {
            video.setOverlays(images);
        }
    }

    @Override
    public void release() {
        // Capture first (recording finished, camera closed), then the connections and the sender.
        mCapture.release();
        super.release();
    }
}
