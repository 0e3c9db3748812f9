package com.dorsara.libstream.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * A UVC camera on the USB port: plugging it in or out broadcasts as the system does; the app may
 * use it (as when its device filter matched). Its frames come from the UVC library's handler.
 */
public final class UsbCameraStandIn {
    public static final String PRODUCT = "UVC Camera";
    /**
     * One shared device, so plugging in again updates the entry instead of adding a second camera.
     */
    private static final UsbDevice CAMERA = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0102,
            UsbConstants.USB_CLASS_MISC, 2, 1, "Generic", PRODUCT, "1.00", new UsbConfiguration[0], "0001",
            false, true, false, false, true).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "0001";
                }
            });

    private UsbCameraStandIn() {
    }

    public static void plug(Context context, boolean in) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (in) {
            // true grants permission, so the app need not ask before opening it.
            shadowOf(manager).addOrUpdateUsbDevice(CAMERA, true);
        } else {
            shadowOf(manager).removeUsbDevice(CAMERA);
        }
        // This is sent after the device list changes, so a receiver that queries UsbManager sees
        // the camera present or gone.
        context.sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, CAMERA));
    }
}
