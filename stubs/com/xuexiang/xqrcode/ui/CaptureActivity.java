// Stand-in for the xuexiang XQRCode library's capture screen (not served by the registry): a device
// stand-in where the text a camera would have decoded is typed. OK returns RESULT_OK with
// result_type RESULT_SUCCESS and the text as result_data (RESULT_FAILED when nothing was typed);
// back returns RESULT_CANCELED. Views: EditText android.R.id.edit, OK button android.R.id.button1.
package com.xuexiang.xqrcode.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.xuexiang.xqrcode.XQRCode;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Scan QR code");

        EditText text = new EditText(this);
        text.setId(android.R.id.edit);
        text.setHint("Scanned text");
        text.setSingleLine(true);

        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            String data = text.getText().toString();
            Intent result = new Intent()
                    .putExtra(XQRCode.RESULT_TYPE, data.isEmpty() ? XQRCode.RESULT_FAILED : XQRCode.RESULT_SUCCESS)
                    .putExtra(XQRCode.RESULT_DATA, data);
            setResult(RESULT_OK, result);
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(ok);
        setContentView(layout);
    }
}
