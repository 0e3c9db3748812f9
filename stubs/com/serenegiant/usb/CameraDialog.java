// Stand-in for the serenegiant UVCCamera library's CameraDialog (not served by the registry): lists
// the attached USB devices of the parent's USBMonitor; picking one asks the monitor to open it,
// cancelling tells the parent onDialogResult(true).
package com.serenegiant.usb;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class CameraDialog extends DialogFragment {
    private static final String TAG = "CameraDialog";

    /** The activity that shows the dialog. */
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }

    /** Shows the dialog over parent (a FragmentActivity implementing CameraDialogParent) unless it is already shown. */
    public static CameraDialog showDialog(Activity parent) {
        FragmentManager manager = ((FragmentActivity) parent).getSupportFragmentManager();
        CameraDialog dialog = (CameraDialog) manager.findFragmentByTag(TAG);
        if (dialog == null) {
            dialog = new CameraDialog();
            dialog.show(manager, TAG);
        }
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CameraDialogParent parent = (CameraDialogParent) requireActivity();
        List<UsbDevice> devices = parent.getUSBMonitor().getDeviceList();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle("Select USB camera")
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> parent.onDialogResult(true));
        if (devices.isEmpty()) {
            builder.setMessage("No USB device attached");
        } else {
            String[] names = new String[devices.size()];
            for (int i = 0; i < names.length; i++) {
                UsbDevice device = devices.get(i);
                names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
            }
            builder.setItems(names, (dialog, which) -> {
                parent.getUSBMonitor().requestPermission(devices.get(which));
                parent.onDialogResult(false);
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        ((CameraDialogParent) requireActivity()).onDialogResult(true);
    }
}
