/*
 * Runs one camera through the Camera1 API and feeds its preview into the camera texture.
 * openCamera opens the device, sets the preview size, reads the zoom ratios into a
 * StepZoomController, applies the settings and only then attaches the texture and starts the
 * preview. applySettings rebuilds focus, white balance, antibanding, frame rate range and torch
 * from the shared fields on each change. Zoom is set through the controller, which calls
 * setZoomIndex.
 */
package com.dorsara.libstream;

import android.hardware.Camera;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

/**
 * Single camera through the Camera1 API (android.hardware.Camera), preview into the camera
 * texture. Focus, white balance and antibanding come from the FocusMode's Camera1 strings; zoom
 * goes by the camera's zoom steps.
 */
@SuppressWarnings("deprecation")
class VideoListenerCamera1 extends VideoListenerCamera {
    private final StepZoomController mZoom = new StepZoomController(this::setZoomIndex);
    private Camera mCamera;
    private boolean mFront;

    VideoListenerCamera1(StreamerContext context, Streamer.Listener listener, Streamer.RenderListener renderListener) {
        super(context, listener, renderListener);
    }

    @Override
    protected void openCamera() throws IOException {
        // Camera1 identifies cameras by integer index, so mInfo.cameraId must hold a decimal
        // number; otherwise parseInt throws NumberFormatException.
        int id = Integer.parseInt(mInfo.cameraId);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(id, cameraInfo);
        mFront = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        mCamera = Camera.open(id);
        // Device errors after opening set the capture state to FAILED through onCameraError.
        mCamera.setErrorCallback((error, camera) -> onCameraError("camera " + id + " error " + error));
        Camera.Parameters params = mCamera.getParameters();
        // The preview size is set before the settings and the texture, so later parameter reads
        // include it.
        params.setPreviewSize(mInfo.videoSize.width, mInfo.videoSize.height);
        params.setRecordingHint(true);
        mCamera.setParameters(params);
        if (params.isZoomSupported()) {
            List<Integer> ratios = params.getZoomRatios();
            // Camera1 zoom ratios are in hundredths, and the last entry is the largest; for
            // example, 400 gives a maximum zoom of 4.0.
            mZoom.setMaxZoom(ratios.get(ratios.size() - 1) / 100f);
            mZoom.setZoomSteps(ratios, params.getZoom(), getZoom());
        }
        applySettings();
        mCamera.setPreviewTexture(mCameraTexture);
        mCamera.startPreview();
    }

    /**
     * Camera1 zooms by index into getZoomRatios, not by factor; this does nothing once the camera
     * is closed.
     */
    private void setZoomIndex(int index) {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setZoom(index);
            mCamera.setParameters(params);
        }
    }

    @Override
    protected void applySettings() {
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters params = mCamera.getParameters();
            // A mode is set only if the camera lists it, so an unsupported FocusMode string leaves
            // the camera's current mode in place.
            setIfSupported(params.getSupportedFocusModes(), mFocusMode.focusMode16, params::setFocusMode);
            setIfSupported(params.getSupportedWhiteBalance(), mFocusMode.awbMode16, params::setWhiteBalance);
            setIfSupported(params.getSupportedAntibanding(), mFocusMode.antibandingMode16, params::setAntibanding);
            Streamer.FpsRange range = getFpsRange();
            if (range != null) {
                // this API takes thousandths; a range of 1000 or more is in thousandths already
                int scale = range.fpsMax >= 1000 ? 1 : 1000;
                params.setPreviewFpsRange(range.fpsMin * scale, range.fpsMax * scale);
            }
            setIfSupported(params.getSupportedFlashModes(),
                    mTorchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF, params::setFlashMode);
            // Zoom is applied after setParameters, because setZoomIndex reads and writes the
            // parameters again.
            mCamera.setParameters(params);
            if (params.isZoomSupported()) {
                mZoom.zoomTo(getZoom());
            }
        } catch (RuntimeException e) {
            // Camera1 rejects invalid parameter sets with a RuntimeException, which is reported
            // here as a camera failure.
            onCameraError("camera parameters: " + e);
        }
    }

    /**
     * Get-supported lists may be null when a feature is absent, and a null value means no request,
     * so both cases skip the setter.
     */
    private static void setIfSupported(List<String> supported, String value, Consumer<String> setter) {
        if (value != null && supported != null && supported.contains(value)) {
            setter.accept(value);
        }
    }

    @Override
    protected void closeCamera() {
        if (mCamera != null) {
            // The preview is stopped before release, and the field is cleared so that later
            // applySettings and zoom calls do nothing.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected boolean isFrontCamera() {
        return mFront;
    }

    @Override
    float getMaxZoom() {
        return mZoom.maxZoom;
    }
}
