/*
 * Pairs the app with an institution code read from a QR code, and offers a tap route to the
 * settings screen. The scan button starts an XQRCode scan under RequestCode.SCAN_OID, and the
 * result comes back through onActivityResult. handleScanResult pulls the code out of the scanned
 * text, stores the auth type and hands the code to CommonViewModel. The settings launcher is
 * registered while the view is created, and onSettingsActivityResult closes the activity when
 * settings ask to quit. The scan button is locked while live.
 */
package cn.renridex.streamer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.R;
import cn.renridex.streamer.SocketUtils;
import cn.renridex.streamer.contanst.RequestCode;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;

import com.blankj.utilcode.util.SPStaticUtils;
import com.xuexiang.xqrcode.XQRCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrgCodeFragment extends Fragment {
    private CommonViewModel commonViewModel;
    private ConnectionViewModel connectionViewModel;
    private AppCompatImageButton mBtnScan;
    private SocketUtils socketUtils;
    private ActivityResultLauncher<Intent> mSettingsActivityResultLauncher;
    /**
     * Counts taps that each came within one second of the one before; openSettings resets it on a
     * slower tap.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;

    public OrgCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_org_code, container, false);
        mBtnScan = rootView.findViewById(R.id.btn_scan);
        mBtnScan.setOnClickListener(view -> {
            System.out.println("LongClick");
            // The result returns to this fragment's onActivityResult with SCAN_OID as the request
            // code.
            XQRCode.startScan(this, RequestCode.SCAN_OID);
        });

        // registerForActivityResult must be called before the fragment is started, so the launcher
        // is made here rather than at tap time.
        mSettingsActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSettingsActivityResult
        );

        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        commonViewModel =
                new ViewModelProvider(requireActivity()).get(CommonViewModel.class);

        connectionViewModel =
                new ViewModelProvider(requireActivity()).get(ConnectionViewModel.class);

        TextView mVersion = view.findViewById(R.id.version);
        mVersion.setText("v_2.1.2");

        subscribe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("扫码结果2：");
        System.out.println(data);
        System.out.println("requestCode:" + requestCode);
        System.out.println("resultCode:" + resultCode);
        // Cancelled or failed scans stop here; only RESULT_OK reaches the parser.
        if (resultCode == Activity.RESULT_OK) {
            handleScanResult(requestCode, data);
        }
    }
    private void handleScanResult(int requestCode, Intent data) {
        if (data != null) {
            //返回的文本内容
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // 1 = 解析成功, 2 = 解析失败
                if (bundle.getInt("result_type") == XQRCode.RESULT_SUCCESS) {
                    if (RequestCode.SCAN_OID == requestCode) {
                        //获取到扫码返回的数据
                        String result = bundle.getString("result_data");
                        System.out.println("result::" + result);
                        // The text must end in a bar followed by 10 to 20 capitals or digits. The
                        // greedy prefix makes the last bar the split, so "x|y|AB12345678" yields
                        // "AB12345678", while a lowercase or 9-character tail fails.
                        Pattern pattern = Pattern.compile("^(.*)\\|([A-Z0-9]{10,20})$");
                        Matcher matcher = pattern.matcher(result);
                        if (matcher.find()) {
                            // auth_type 1 is written with the commit flag set, so it is stored
                            // synchronously before the view model is told.
                            SPStaticUtils.put("auth_type", 1, true);
                            commonViewModel.setOrgCode(matcher.group(2));
                            Toast.makeText(requireActivity(), R.string.institution_connection_pairing_succeeded, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(requireActivity(), R.string.institution_code_is_invalid, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (bundle.getInt("result_type") == XQRCode.RESULT_FAILED) {
                    Toast.makeText(requireActivity(), R.string.failed_to_parse_the_qr_code, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void subscribe() {
        // While live the scan button is disabled and dimmed to half alpha, so the code cannot be
        // changed mid-stream.
        commonViewModel.isLiveOn.observe(getViewLifecycleOwner(), isLiveOn -> {
            mBtnScan.setEnabled(!isLiveOn);
            mBtnScan.setAlpha(isLiveOn ? 0.5f : 1f);
        });

    }


    /**
     * Opens settings only after a burst of quick taps. The first tap sets the count to 0, and each
     * tap within 1000 ms of the previous one adds one, so the eleventh quick tap reaches 10 and
     * opens settings. Every further quick tap opens it again, and a pause of a second or more
     * starts over.
     */
    private void openSettings() {
        if (mSettingsActivityResultLauncher != null) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime < 1000) {
                clickCount++;
            } else {
                clickCount = 0;
            }
            System.out.println("clickCount:" + clickCount);
            if(clickCount >= 10) {
                mSettingsActivityResultLauncher.launch(new Intent(requireActivity(), SettingsActivity.class));
            }
            // The time is taken after the check, so the 1000 ms window runs from the end of the
            // previous tap.
            lastClickTime = System.currentTimeMillis();
        }
    }
    private void onSettingsActivityResult(ActivityResult result) {
        // RESULT_QUIT from settings closes the whole host activity, not just this fragment.
        if(result.getResultCode() == SettingsActivity.RESULT_QUIT) {
            requireActivity().finish();
        }
    }
}
