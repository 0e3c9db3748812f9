// Stand-in for the xuexiang XQRCode library (not served by the registry): a device stand-in for
// the QR scanner. startScan opens CaptureActivity, where the scanned text is typed; the result
// comes back to the fragment's onActivityResult with the extras named below.
package com.xuexiang.xqrcode;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.xuexiang.xqrcode.ui.CaptureActivity;

public final class XQRCode {
    /** Result extra (int): RESULT_SUCCESS or RESULT_FAILED. */
    public static final String RESULT_TYPE = "result_type";
    /** Result extra (String): the scanned text. */
    public static final String RESULT_DATA = "result_data";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;

    private XQRCode() {
    }

    @SuppressWarnings("deprecation")
    public static void startScan(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), CaptureActivity.class), requestCode);
    }
}
