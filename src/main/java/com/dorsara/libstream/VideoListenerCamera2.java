/*
 * Runs one camera through Camera2, whose callbacks run on the camera thread and so share its
 * fields with the posted tasks without locking. openCamera reads the camera's characteristics and
 * opens the device. onOpened then creates a session with the single camera-texture surface, and
 * onConfigured stores the session and starts the repeating request. Each setting change rebuilds
 * that request from the focus mode, torch, zoom crop and frame rate range. Callbacks for a camera
 * that has since been replaced close what they were given.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.util.Collections;

/**
 * Single camera through Camera2: one repeating TEMPLATE_RECORD request into the camera texture,
 * rebuilt from the focus mode, torch, zoom and frame rate range whenever they change.
 */
class VideoListenerCamera2 extends VideoListenerCamera {
    /**
     * Characteristics of the camera opened last. They are read again on each open, keyed by its
     * uuid.
     */
    private final Camera2Characteristics mCharacteristics = new Camera2Characteristics();
    private final RectZoomController mZoom = new RectZoomController(rect -> mCropRegion = rect);
    /**
     * Crop rectangle for the current zoom, written by mZoom's callback during zoomTo.
     */
    private Rect mCropRegion;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    /**
     * Wraps mCameraTexture. It is created once, reused across flips, and released only with EGL.
     */
    private Surface mCameraSurface;
    private boolean mFront;

    VideoListenerCamera2(StreamerContext context, Streamer.Listener listener, Streamer.RenderListener renderListener) {
        super(context, listener, renderListener);
    }

    @Override
    protected void openCamera() throws CameraAccessException {
        final String cameraId = mInfo.cameraId;
        final String physicalCameraId = mInfo.physicalCameraId;
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        // Characteristics come from the logical camera id, even when a physical camera is chosen.
        mCharacteristics.readCharacteristics(manager.getCameraCharacteristics(cameraId),
                uuid(cameraId, physicalCameraId));
        mFront = !mCharacteristics.isLensFacingBack();
        mZoom.setCropRegion(mCharacteristics.getSensor());
        mZoom.setMaxZoom(mCharacteristics.getMaxZoom());
        if (mCameraSurface == null) {
            mCameraSurface = new Surface(mCameraTexture);
        }
        manager.openCamera(cameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(@NonNull CameraDevice camera) {
                // The device can open after another flip, a pause or a second open; in those cases
                // the extra device is closed rather than replacing mCamera.
                if (mInfo == null || !cameraId.equals(mInfo.cameraId) || mIsCameraPaused || mCamera != null) {
                    // flipped again meanwhile
                    camera.close();
                    return;
                }
                mCamera = camera;
                createSession(camera, physicalCameraId);
            }

            @Override
            public void onDisconnected(@NonNull CameraDevice camera) {
                camera.close();
                // Only the camera in use is reported as a failure; a stale device is just closed.
                if (camera == mCamera) {
                    mCamera = null;
                    onCameraError("camera " + cameraId + " disconnected");
                }
            }

            @Override
            public void onError(@NonNull CameraDevice camera, int error) {
                camera.close();
                if (camera == mCamera) {
                    mCamera = null;
                }
                onCameraError("camera " + cameraId + " error " + error);
            }
        }, mCameraHandler);
    }

    private void createSession(CameraDevice camera, String physicalCameraId) {
        CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                // The session belongs to a camera that closed while it was being configured.
                if (camera != mCamera) {
                    session.close();
                    return;
                }
                mSession = session;
                // Settings changed before this point were skipped, because mSession was null; this
                // call applies them all.
                applySettings();
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                onCameraError("capture session not configured");
            }
        };
        try {
            // On API 28 and later, an OutputConfiguration can send the stream to one physical
            // camera; the older path ignores physicalCameraId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                OutputConfiguration output = new OutputConfiguration(mCameraSurface);
                if (physicalCameraId != null) {
                    output.setPhysicalCameraId(physicalCameraId);
                }
                camera.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                        Collections.singletonList(output), new HandlerExecutor(mCameraHandler), callback));
            } else {
                camera.createCaptureSession(Collections.singletonList(mCameraSurface), callback, mCameraHandler);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            onCameraError("capture session: " + e);
        }
    }

    private CaptureRequest buildRequest() throws CameraAccessException {
        CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        builder.addTarget(mCameraSurface);
        mCharacteristics.prepareCaptureRequest(builder, mFocusMode, getFpsRange(),
                mTorchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        // The crop region is set only above 1x and with a known sensor rectangle. At 1x, the
        // template's default full field of view is left.
        if (mCharacteristics.getSensor() != null && mZoom.getZoom() > 1f) {
            builder.set(CaptureRequest.SCALER_CROP_REGION, mCropRegion);
        }
        return builder.build();
    }

    @Override
    protected void applySettings() {
        if (mSession == null) {
            return;
        }
        try {
            if (mCharacteristics.getSensor() != null) {
                // zoomTo runs before buildRequest so that mCropRegion matches the current zoom.
                mZoom.zoomTo(getZoom());
            }
            // The repeating request is replaced as a whole, so each change resends every setting.
            mSession.setRepeatingRequest(buildRequest(), null, mCameraHandler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            onCameraError("repeating request: " + e);
        }
    }

    @Override
    protected void closeCamera() {
        // The session is closed before its device.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
    }

    @Override
    protected boolean isFrontCamera() {
        return mFront;
    }

    @Override
    float getMaxZoom() {
        return mCharacteristics.getMaxZoom();
    }

    @Override
    void getLensState(final Streamer.CaptureCallback callback) {
        // A one-shot capture with the current request; the result is handed to the callback's own
        // handler. Without a session, the callback is never called.
        post(() -> {
            if (mSession == null) {
                return;
            }
            try {
                mSession.capture(buildRequest(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                   @NonNull CaptureRequest request,
                                                   @NonNull TotalCaptureResult result) {
                        callback.getHandler().post(() -> callback.onCaptureCompleted(result));
                    }
                }, mCameraHandler);
            } catch (CameraAccessException | IllegalStateException e) {
                onCameraError("lens state: " + e);
            }
        });
    }

    @Override
    protected void releaseEgl() {
        // The camera surface outlives flips and is released only after the EGL state built on it.
        super.releaseEgl();
        if (mCameraSurface != null) {
            mCameraSurface.release();
            mCameraSurface = null;
        }
    }
}
