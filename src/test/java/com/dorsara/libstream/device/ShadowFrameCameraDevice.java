package com.dorsara.libstream.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * A camera device whose capture sessions deliver frames (ShadowFrameCaptureSession): a new session
 * is configured and then ready, as a real one is once its outputs are set up.
 */
@Implements(CameraDeviceImpl.class)
public class ShadowFrameCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl realDevice;

    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
        checkIfCameraClosedOrInError();
        configure(callback, handler::post);
    }

    @Override
    @Implementation
    protected void createCaptureSession(SessionConfiguration config) {
        checkIfCameraClosedOrInError();
        configure(config.getStateCallback(), config.getExecutor());
    }

    private void configure(CameraCaptureSession.StateCallback callback, Executor executor) {
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", realDevice);
        ((ShadowFrameCaptureSession) Shadow.extract(session)).cameraId = realDevice.getId();
        executor.execute(() -> {
            callback.onConfigured(session);
            callback.onReady(session);
        });
    }
}
