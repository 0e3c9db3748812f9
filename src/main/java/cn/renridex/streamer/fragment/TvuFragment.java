/*
 * Runs a switch that starts and stops a multi-path VPN connection through TencentVpnUtils and
 * shows the throughput of its paths. startVpn asks for connection consent, and the answer reaches
 * onActivityResult, which starts the connection. The registered listener then reports success,
 * data updates or failure, and each report updates the views on the UI thread. isRunning carries
 * the switch state between the click handler, the consent result and the listener. Observers on
 * the shared view models enable or dim the switch from live-streaming and organisation-name state,
 * and they initialise the library once device information is known.
 */
package cn.renridex.streamer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.R;
import cn.renridex.streamer.UsbCameraActivity;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.TvuViewModel;
import cn.renridex.tencent_vpn.TencentVpnUtils;

import com.android.linkboost.multi.PathDetail;
import com.blankj.utilcode.util.SPStaticUtils;

import java.util.ArrayList;
import java.util.Locale;

public class TvuFragment extends Fragment {

    private final String TAG = "TvuFragment";

    private LinearLayout mTvuStatus;
    private TextView net1Tv, net2Tv, net3Tv, net4Tv;
    private AppCompatImageView mSwitchTvu;
    private ProgressBar loadingBar;
    /**
     * True while the connection is starting or up; the click handler reads it to choose between
     * starting and stopping. It starts as true, so a click before any callback stops the
     * connection.
     */
    private boolean isRunning = true;
    /**
     * Kept from onAttach and passed to the library's init and start calls.
     */
    private Context context;

    private CommonViewModel commonViewModel;
    private TvuViewModel tvuViewModel;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tvu, container, false);
        mTvuStatus = view.findViewById(R.id.tvu_status);
        net1Tv = view.findViewById(R.id.net1Tv);
        net2Tv = view.findViewById(R.id.net2Tv);
        net3Tv = view.findViewById(R.id.net3Tv);
        net4Tv = view.findViewById(R.id.net4Tv);
        loadingBar = view.findViewById(R.id.loadingBar);

        System.out.println("onCreateView");
        System.out.println(requireActivity() instanceof UsbCameraActivity);
        System.out.println(getActivity() instanceof UsbCameraActivity);
        mSwitchTvu = view.findViewById(R.id.switch_tvu);
        // When not running, a click starts the connection. Otherwise it stops the connection at
        // once, hides the path labels and publishes false to the shared isTvuOn flag.
        mSwitchTvu.setOnClickListener(view1 -> {
            if (!isRunning) {
                startVpn();
            } else {
                isRunning = false;
                speedViewReset();
                TencentVpnUtils.Companion.stop();
                tvuViewModel.isTvuOn.setValue(false);
                mSwitchTvu.setImageResource(R.drawable.juhe_off);
            }
        });

        return view;
    }

    /**
     * The spinner replaces the switch until a success, failure or refusal shows the switch again.
     */
    private void startVpn() {
        loadingBar.setVisibility(View.VISIBLE);
        mSwitchTvu.setVisibility(View.INVISIBLE);
        isRunning = true;
        // A null intent means the user consented before, so the result path is taken directly
        // with RESULT_OK.
        Intent intent = TencentVpnUtils.Companion.prepare(getActivity());
        if (intent == null) {
            // Request code 0 is the one onActivityResult checks, so a direct call and a returned
            // activity end in the same branch.
            onActivityResult(0, Activity.RESULT_OK, null);
        } else {
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(TAG, "onViewCreated");
        commonViewModel = new ViewModelProvider(requireActivity()).get(CommonViewModel.class);
        tvuViewModel = new ViewModelProvider(requireActivity()).get(TvuViewModel.class);
        subscribe();
        // Initialises the library right away if device information is already known; otherwise the
        // device-info observer in subscribe does it later.
        if(!TextUtils.isEmpty(commonViewModel.getDeviceInfo().getValue())){
            TencentVpnUtils.Companion.init(context, commonViewModel.getDeviceInfo().getValue());
        }
        // The listener stays registered for the fragment's life, and its callbacks reach the views
        // only through runOnUiThread.
        TencentVpnUtils.Companion.registerListener(vpnStateListener);
        Handler handler = new Handler(Looper.getMainLooper());
        // Starts the connection automatically two seconds after the view appears, unless the
        // fragment has left its activity by then.
        handler.postDelayed(() -> { if (isAdded()) startVpn(); }, 2000);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(TAG, "onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the connection when the fragment itself is destroyed, not only its view.
        TencentVpnUtils.Companion.stop();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The consent (RESULT_OK) starts the connection; a refusal leaves it off and shows the
        // switch in its off state.
        if (requestCode == 0) {
            if (resultCode != Activity.RESULT_OK) {
                isRunning = false;
                speedViewReset();
                loadingBar.setVisibility(View.GONE);
                mSwitchTvu.setVisibility(View.VISIBLE);
                mSwitchTvu.setImageResource(R.drawable.juhe_off);
            } else {
                TencentVpnUtils.Companion.start(context);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    private final TencentVpnUtils.VpnStateListener vpnStateListener = new TencentVpnUtils.VpnStateListener() {
        @Override
        public void onAccSuccess(@Nullable ArrayList<String> path, @Nullable String wanIps, int wanIpsCount) {
            // Marks the connection as running before posting the view update, so a click right
            // after success is read as a stop.
            isRunning = true;
            requireActivity().runOnUiThread(() -> {
                loadingBar.setVisibility(View.GONE);

                mSwitchTvu.setVisibility(View.VISIBLE);
                mSwitchTvu.setImageResource(R.drawable.juhe_on);
                tvuViewModel.isTvuOn.setValue(true);
            });

        }

        @Override
        public void onAccDataUpdate(long rxTotal, long txTotal, @Nullable ArrayList<PathDetail> pathDetailList) {

            // The list is filtered and read inside the UI-thread block; a null list hides all path
            // labels.
            requireActivity().runOnUiThread(() -> {
                if (pathDetailList == null) {
                    speedViewReset();
                    return;
                }
                // drop paths without a known network name
                pathDetailList.removeIf(pathDetail -> TextUtils.isEmpty(TencentVpnUtils.Companion.getNetName(pathDetail.type)));
                // One to four paths make that many labels visible, counting from the first. With
                // more than four paths, no branch matches, so the labels keep their earlier
                // visibility and only the first four get text.
                if (pathDetailList.size() > 0) {
                    mTvuStatus.setVisibility(View.VISIBLE);
                    if (pathDetailList.size() == 1) {
                        net1Tv.setVisibility(View.VISIBLE);
                        net2Tv.setVisibility(View.INVISIBLE);
                        net3Tv.setVisibility(View.INVISIBLE);
                        net4Tv.setVisibility(View.INVISIBLE);
                    } else if (pathDetailList.size() == 2) {
                        net1Tv.setVisibility(View.VISIBLE);
                        net2Tv.setVisibility(View.VISIBLE);
                        net3Tv.setVisibility(View.INVISIBLE);
                        net4Tv.setVisibility(View.INVISIBLE);
                    } else if (pathDetailList.size() == 3) {
                        net1Tv.setVisibility(View.VISIBLE);
                        net2Tv.setVisibility(View.VISIBLE);
                        net3Tv.setVisibility(View.VISIBLE);
                        net4Tv.setVisibility(View.INVISIBLE);
                    } else if (pathDetailList.size() == 4) {
                        net1Tv.setVisibility(View.VISIBLE);
                        net2Tv.setVisibility(View.VISIBLE);
                        net3Tv.setVisibility(View.VISIBLE);
                        net4Tv.setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < pathDetailList.size(); i++) {
                        PathDetail pathDetail = pathDetailList.get(i);
                        String netName = TencentVpnUtils.Companion.getNetName(pathDetail.type);
                        if (!TextUtils.isEmpty(netName)) {
                            // Shows a path's sent plus received bytes as kilobits. For example,
                            // 60000 + 65000 bytes gives 125000 * 8 / 1000 = 1000, printed as
                            // "name:1000".
                            String text = String.format(Locale.getDefault(), "%s:%d",
                                    netName,
                                    (pathDetail.getTxBytes() + pathDetail.getRxBytes()) * 8L / 1000L);
                            if (i == 0) {
                                net1Tv.setText(text);
                            } else if (i == 1) {
                                net2Tv.setText(text);
                            } else if (i == 2) {
                                net3Tv.setText(text);
                            } else if (i == 3) {
                                net4Tv.setText(text);
                            }
                        }

                    }
                } else {
                    speedViewReset();
                }
            });
        }

        @Override
        public void onAccFail(@Nullable ArrayList<String> failedPathList, int errorCode) {
            // isRunning becomes false, so the next click tries to start again; the icon is left as
            // it was.
            isRunning = false;
            requireActivity().runOnUiThread(() -> {
                // Shows the switch off again, enabled once the organisation has a name.
                loadingBar.setVisibility(View.GONE);
                mSwitchTvu.setVisibility(View.VISIBLE);
                mSwitchTvu.setEnabled(!TextUtils.isEmpty(commonViewModel.getOrgName().getValue()));
            });
        }
    };

    /**
     * Hides the status row and all four labels; their text stays and is overwritten by the next
     * data update.
     */
    private void speedViewReset() {
        mTvuStatus.setVisibility(View.INVISIBLE);
        net1Tv.setVisibility(View.INVISIBLE);
        net2Tv.setVisibility(View.INVISIBLE);
        net3Tv.setVisibility(View.INVISIBLE);
        net4Tv.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the switch's first enabled state from stored settings, then lets three observers keep
     * it current and initialise the library.
     */
    private void subscribe() {
        // The first state reads the stored org_name setting: the switch is disabled and
        // half-transparent while live streaming is on or no organisation name is stored.
        boolean hidden = commonViewModel.isLiveOn.getValue() == Boolean.TRUE || TextUtils.isEmpty(SPStaticUtils.getString("org_name"));
        mSwitchTvu.setEnabled(!hidden);
        mSwitchTvu.setAlpha(hidden ? 0.5f : 1f);
        commonViewModel.isLiveOn.observe(getViewLifecycleOwner(), isLiveOn -> {
            // Without an organisation name, a live-state change is ignored, so the switch stays as
            // the name observer left it.
            if(TextUtils.isEmpty(commonViewModel.getOrgName().getValue())){
                return;
            }
            mSwitchTvu.setEnabled(!isLiveOn);
            mSwitchTvu.setAlpha(isLiveOn ? 0.5f : 1f);
        });
        commonViewModel.getOrgName().observe(getViewLifecycleOwner(), orgName -> {
            // A non-empty name enables the switch even while live streaming is on; whichever
            // observer fires last decides the state.
            mSwitchTvu.setEnabled(!TextUtils.isEmpty(orgName));
            mSwitchTvu.setAlpha(TextUtils.isEmpty(orgName) ? 0.5f : 1f);
        });
        commonViewModel.getDeviceInfo().observe(getViewLifecycleOwner(), s -> {
            if (TextUtils.isEmpty(s)) {
                return;
            }
            // Fires again whenever device information changes, so the library is re-initialised
            // with each new non-empty value.
            TencentVpnUtils.Companion.init(context, commonViewModel.getDeviceInfo().getValue());
        });
    }
}
