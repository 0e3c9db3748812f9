package com.dorsara.libstream.device;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A Camera1 camera that delivers: while previewing, frames go to its preview texture at the upper
 * end of its preview fps range, a new range taking effect at once.
 */
@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class ShadowFrameCamera extends ShadowCamera {
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera1-sensor");
        thread.setDaemon(true);
        return thread;
    });

    private SurfaceTexture previewTexture;
    private ScheduledFuture<?> frames;

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Override
    @Implementation
    protected synchronized void startPreview() {
        super.startPreview();
        startFrames();
    }

    /** A new preview fps range takes effect at once while previewing. */
    @Override
    @Implementation
    protected synchronized void setParameters(Camera.Parameters params) {
        super.setParameters(params);
        if (frames != null) {
            startFrames();
        }
    }

    private void startFrames() {
        stopFrames();
        final SurfaceTexture texture = previewTexture;
        if (texture == null) {
            return;
        }
        int[] range = {30000, 30000};
        if (getParameters().get("preview-fps-range") != null) {
            getParameters().getPreviewFpsRange(range);
        }
        long periodUs = 1_000_000_000L / Math.max(1000, range[1]);
        frames = SENSOR.scheduleAtFixedRate(
                () -> ((ShadowFrameSurfaceTexture) Shadow.extract(texture)).postFrame(System.nanoTime()),
                0, periodUs, TimeUnit.MICROSECONDS);
    }

    @Override
    @Implementation
    protected synchronized void stopPreview() {
        stopFrames();
        super.stopPreview();
    }

    @Override
    @Implementation
    protected synchronized void release() {
        stopFrames();
        super.release();
    }

    private void stopFrames() {
        if (frames != null) {
            frames.cancel(false);
            frames = null;
        }
    }
}
