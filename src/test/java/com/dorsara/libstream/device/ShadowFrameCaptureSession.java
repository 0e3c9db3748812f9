package com.dorsara.libstream.device;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A capture session of a camera that delivers: while a repeating request is set, frames go to its
 * targets at the request's frame rate (the upper end of CONTROL_AE_TARGET_FPS_RANGE, else 30), and
 * capture() completes with a result carrying the request's lens settings.
 */
@Implements(CameraCaptureSessionImpl.class)
public class ShadowFrameCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera-sensor");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile CaptureRequest lastRepeatingRequest;
    private static volatile String lastRepeatingCameraId;

    @RealObject
    private CameraCaptureSessionImpl realSession;
    String cameraId;
    private ScheduledFuture<?> frames;
    private boolean closed;

    /**
     * The repeating request set last on any session.
     */
    public static CaptureRequest lastRepeatingRequest() {
        return lastRepeatingRequest;
    }

    public static String lastRepeatingCameraId() {
        return lastRepeatingCameraId;
    }

    @Implementation
    protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        if (closed) {
            throw new IllegalStateException("Session has been closed");
        }
        stopFrames();
        lastRepeatingRequest = request;
        lastRepeatingCameraId = cameraId;
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        long periodUs = 1_000_000L / (fps == null ? 30 : fps.getUpper());
        frames = SENSOR.scheduleAtFixedRate(() -> {
            long timestamp = System.nanoTime();
            for (Surface target : request.getTargets()) {
                SurfaceTexture texture = ShadowFrameNativeSurface.textureOf(target);
                if (texture != null) {
                    ((ShadowFrameSurfaceTexture) Shadow.extract(texture)).postFrame(timestamp);
                }
            }
        }, 0, periodUs, TimeUnit.MICROSECONDS);
        return 1;
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder();
        // what the lens and sensor report, as a camera does (the request's own values win below)
        result.set(CaptureResult.LENS_FOCUS_DISTANCE, 1f);
        result.set(CaptureResult.SENSOR_FRAME_DURATION, 33_333_333L);
        result.set(CaptureResult.COLOR_CORRECTION_GAINS, new RggbChannelVector(2f, 1f, 1f, 1.6f));
        copy(request, result, CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE);
        copy(request, result, CaptureRequest.LENS_FOCUS_DISTANCE, CaptureResult.LENS_FOCUS_DISTANCE);
        copy(request, result, CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE);
        copy(request, result, CaptureRequest.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE);
        copy(request, result, CaptureRequest.FLASH_MODE, CaptureResult.FLASH_MODE);
        result.set(CaptureResult.SENSOR_EXPOSURE_TIME, 33_000_000L);
        result.set(CaptureResult.SENSOR_SENSITIVITY, 100);
        result.set(CaptureResult.SENSOR_TIMESTAMP, System.nanoTime());
        TotalCaptureResult total = result.build();
        handler.post(() -> callback.onCaptureCompleted(realSession, request, total));
        return 1;
    }

    private static <T> void copy(CaptureRequest request, TotalCaptureResultBuilder result,
                                 CaptureRequest.Key<T> from, CaptureResult.Key<T> to) {
        T value = request.get(from);
        if (value != null) {
            result.set(to, value);
        }
    }

    @Implementation
    protected synchronized void stopRepeating() {
        stopFrames();
    }

    @Implementation
    protected synchronized void abortCaptures() {
        stopFrames();
    }

    @Override
    @Implementation
    protected void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            stopFrames();
        }
        super.close();
    }

    private void stopFrames() {
        if (frames != null) {
            frames.cancel(false);
            frames = null;
        }
    }
}
