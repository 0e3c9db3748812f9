package com.dorsara.libstream;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a camera streamer. The first camera added is shown first; the others are the flip list.
 */
public class StreamerGLBuilder extends StreamerBuilder {

    /**
     * Placement of overlay images (SurfaceImage).
     */
    public static class OverlayConfig {
        public enum PosMode {
            /**
             * Offsets from the center of the picture, the sign choosing the anchoring edge.
             */
            Relative,
            /**
             * 0..1 across the free space, so the image stays inside.
             */
            Normalized,
            /**
             * Pixels.
             */
            Absolute
        }

        public enum ScaleMode {
            ScreenFit,
            ScreenFill,
            /**
             * The image's own height times the size.
             */
            Original
        }

        public static final int DEFAULT_FLAGS = 0;
        /**
         * Drawn with the semi-transparent shader.
         */
        public static final int SEMI_TRANSPARENT = 1;
    }

    boolean mCamera2 = true;
    FocusMode mFocusMode = new FocusMode();
    Surface mSurface;
    Streamer.Size mSurfaceSize;
    boolean mFullView;
    int mVideoOrientation = StreamerGL.ORIENTATIONS.LANDSCAPE;
    int mDisplayRotation = Surface.ROTATION_0;
    Streamer.CONCURRENT_CAMERA_MODE mConcurrentCameraMode = Streamer.CONCURRENT_CAMERA_MODE.OFF;
    final List<FlipCameraInfo> mCameras = new ArrayList<>();

    /**
     * Camera2 (true) or the Camera1 API.
     */
    public void setCamera2(boolean camera2) {
        mCamera2 = camera2;
    }

    public void setFocusMode(FocusMode focusMode) {
        mFocusMode = focusMode;
    }

    /**
     * The preview surface, or null for none.
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setSurfaceSize(Streamer.Size size) {
        mSurfaceSize = size;
    }

    /**
     * The preview fills its surface (cropping) instead of fitting in it.
     */
    public void setFullView(boolean fullView) {
        mFullView = fullView;
    }

    /**
     * A StreamerGL.ORIENTATIONS value.
     */
    public void setVideoOrientation(int orientation) {
        mVideoOrientation = orientation;
    }

    /**
     * A Surface.ROTATION_* value.
     */
    public void setDisplayRotation(int rotation) {
        mDisplayRotation = rotation;
    }

    public void setConcurrentCameraMode(Streamer.CONCURRENT_CAMERA_MODE mode) {
        mConcurrentCameraMode = mode;
    }

    /**
     * Adds a camera (with the physical camera of a logical one, or null), its capture size and
     * frame rate range (or null for the camera's default).
     */
    public void addCamera(String cameraId, String physicalCameraId, Streamer.Size videoSize, Streamer.FpsRange fpsRange) {
        FlipCameraInfo info = new FlipCameraInfo();
        info.cameraId = cameraId;
        info.physicalCameraId = physicalCameraId;
        info.videoSize = videoSize;
        info.fpsRange = fpsRange;
        mCameras.add(info);
    }

    public String getCameraId() {
        return mCameras.isEmpty() ? null : mCameras.get(0).cameraId;
    }

    public String getPhysicalCameraId() {
        return mCameras.isEmpty() ? null : mCameras.get(0).physicalCameraId;
    }

    public StreamerGL build() {
        return build(Streamer.MODE.AUDIO_VIDEO);
    }

    /**
     * AUDIO_ONLY builds a streamer without camera ("radio mode"). Null when a needed setting is
     * missing.
     */
    public StreamerGL build(Streamer.MODE mode) {
        boolean video = mode != Streamer.MODE.AUDIO_ONLY;
        if (mContext == null || mListener == null || (mode != Streamer.MODE.VIDEO_ONLY && mAudioConfig == null)
                || (video && (mVideoConfig == null || mCameras.isEmpty()))) {
            return null;
        }
        if (video) {
            for (FlipCameraInfo info : mCameras) {
                setScales(info, mVideoConfig.videoSize);
            }
        }
        StreamerGL streamer = new StreamerGL(this, mode);
        configure(streamer);
        return streamer;
    }

    private static void setScales(FlipCameraInfo info, Streamer.Size stream) {
        float cameraRatio = (float) Math.max(info.videoSize.width, info.videoSize.height)
                / Math.min(info.videoSize.width, info.videoSize.height);
        float streamRatio = (float) Math.max(stream.width, stream.height) / Math.min(stream.width, stream.height);
        info.scale = cameraRatio / streamRatio;
        float letterbox = 1 / (cameraRatio * streamRatio);
        boolean landscapeStream = stream.width >= stream.height;
        info.scaleLetterbox = landscapeStream ? letterbox : 1.0f;
        info.scaleLandscapeLetterbox = landscapeStream ? 1.0f : letterbox;
    }
}
