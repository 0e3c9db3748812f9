/*
 * Login screen that takes a six-digit authorization code. The field is prefilled with the last
 * code entered, the paste button copies clipboard text into it, and the connect button validates
 * it. A valid code is saved with auth_type 2 through SPStaticUtils. The screen then opens either
 * the USB camera screen or the main screen, chosen by a flag in the default SharedPreferences, and
 * finishes.
 */
package cn.renridex.streamer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.databinding.ActivityAuthBinding;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;

import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthActivity extends AppCompatActivity {
    private static final String TAG = "AuthActivity";

    private ActivityAuthBinding binding;
    private CommonViewModel commonViewModel;
    private ConnectionViewModel connectionViewModel;

    private String authCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAuthBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        commonViewModel = new ViewModelProvider(this).get(CommonViewModel.class);


        // 授权码自动填写上次输入的
        binding.authCode.setText(SPStaticUtils.getString("last_input_auth_code"));

        // 连接按钮添加点击事件
        binding.btnConnect.setOnClickListener(view -> {
            // The text is read at click time and stored in authCode, which checkAuthCode then
            // validates.
            authCode = binding.authCode.getText().toString();
            System.out.println("value:" + authCode);

            checkAuthCode();
        });

        // 粘贴按钮添加点击事件
        binding.btnPaste.setOnClickListener(view -> {
            binding.authCode.setText(ClipboardUtils.getText());
        });
    }

    private void checkAuthCode() {
        // The anchors make the whole input exactly six ASCII digits, so find() acts as a full
        // match. For example, "123456" passes, while "1234567" and "12 345" fail.
        Pattern p = Pattern.compile("^([0-9]{6})$");
        Matcher m = p.matcher(authCode);
        if (m.find()) {
            SPStaticUtils.put("auth_type", 2);
            SPStaticUtils.put("auth_code", authCode);
            SPStaticUtils.put("last_input_auth_code", authCode); // 上次输入的授权码，保存

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // When the key was never set, the default comes from a string resource parsed as a
            // boolean.
            boolean useUSBCamera = preferences.getBoolean(getString(R.string.usb_camera_key), Boolean.parseBoolean(getString(R.string.usb_camera_default)));
            if(useUSBCamera) {
                startActivity(new Intent(this, UsbCameraActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            // finish removes this screen, so pressing Back on the next screen does not return
            // here.
            finish();
        } else {
            // An invalid code leaves nothing saved and keeps the user on this screen.
            Toast.makeText(this,"授权码不合法",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows each toast message from commonViewModel as a long toast while this activity's
     * lifecycle is at least started.
     */
    private void observe () {
        //获取Toast消息
        commonViewModel.getToastMessage().observe(this, s -> {
            ToastUtils.showLong(s);
        });
    }
}
