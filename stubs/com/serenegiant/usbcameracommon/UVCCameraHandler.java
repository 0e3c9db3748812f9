// Stand-in for the serenegiant UVCCamera library's UVCCameraHandler (not served by the registry):
// a device stand-in for a UVC camera. It keeps the open/preview state; a real camera would render
// its frames into the preview surface, this one has no frames to deliver.
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor;

public final class UVCCameraHandler {
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private Surface mPreviewSurface;

    private UVCCameraHandler() {
    }

    /**
     * cameraView (the library's own preview view, null here), encoderType and the preview
     * width/height/format describe what the camera would deliver; the stand-in draws nothing.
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
            mPreviewSurface = surface;
        }
    }

    public void close() {
        mPreviewSurface = null;
        mCtrlBlock = null;
    }

    public void release() {
        close();
    }
}
