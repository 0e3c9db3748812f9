// Stand-in for the serenegiant UVCCamera library's UVCCameraHandler (not served by the registry):
// a UVC camera's handler. While previewing it renders the camera's frames into the preview surface
// (lockCanvas/unlockCanvasAndPost) at 30 fps; the frames carry no picture of their own.
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class UVCCameraHandler {
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private Surface mPreviewSurface;
    private ScheduledExecutorService mPreviewThread;

    private UVCCameraHandler() {
    }

    /**
     * cameraView (the library's own preview view, null here), encoderType and the preview
     * width/height/format describe what the camera delivers; the stand-in's frames have no size.
     */
    public static UVCCameraHandler createHandler(Activity parent, Object cameraView, int encoderType,
                                                 int width, int height, int format) {
        return new UVCCameraHandler();
    }

    /** Opens the camera on ctrlBlock, closing any camera opened before. */
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        close();
        mCtrlBlock = ctrlBlock;
    }

    /** Starts previewing into surface; ignored while no camera is open or surface is null. */
    public void startPreview(Surface surface) {
        if (mCtrlBlock != null && surface != null) {
            close(false);
            mPreviewSurface = surface;
            mPreviewThread = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "uvc-preview");
                thread.setDaemon(true);
                return thread;
            });
            // a released surface throws, which ends the repeats
            mPreviewThread.scheduleAtFixedRate(() -> {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }, 0, 33_333, TimeUnit.MICROSECONDS);
        }
    }

    public void close() {
        close(true);
    }

    private synchronized void close(boolean camera) {
        if (mPreviewThread != null) {
            mPreviewThread.shutdownNow();
            mPreviewThread = null;
        }
        mPreviewSurface = null;
        if (camera) {
            mCtrlBlock = null;
        }
    }

    public void release() {
        close();
    }
}
