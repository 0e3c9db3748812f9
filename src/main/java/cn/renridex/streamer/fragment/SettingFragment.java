/*
 * Shows and cycles the stream settings (latency, resolution, bitrate mode and bitrate), plus a
 * button to the full settings screen and an update check. onAttach opens prefs. onCreateView reads
 * each stored value into its label and sets click handlers that advance the value, store it and
 * post it to CommonViewModel. onViewCreated fetches the view models, subscribes and checks for an
 * update. Latency and resolution are kept through SPStaticUtils, the bitrate settings through
 * prefs, and latency is also copied into stored connections.
 */
package cn.renridex.streamer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;
import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.cameramanager.CameraManager;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.upgrade.custom.CustomUpdatePrompter;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;

import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.xuexiang.xupdate.XUpdate;

import io.objectbox.Box;

import java.util.List;

public class SettingFragment extends Fragment {
    private CommonViewModel commonViewModel;
    private ConnectionViewModel connectionViewModel;
    private AppCompatTextView mLatency;
    private AppCompatTextView mResolution;
    private AppCompatTextView mVideoBitrateMode;
    private AppCompatTextView mVideoBitrate;
    private AppCompatImageButton mSettings;
    private Box<Connection> connectionBox;
    private List<Connection> connectionList;
    private SPUtils prefs; // the default SharedPreferences, where the encoder settings are read

    /**
     * Working copies of the stored values. latency is carried in this field between clicks, while
     * the others are reread from storage on each click.
     */
    private int latency = 5000;
    private String video_size_list = "1";
    private String video_bitrate_mode = "1";
    private boolean use_bitrate_table = false;
    private String video_bitrate = "1";


    private int new_latency = 5000;
    /**
     * The value each click has just chosen, posted to CommonViewModel after it is stored.
     */
    private String new_video_size_list = "";
    private String new_video_bitrate_mode = "";
    private String new_video_bitrate = "";

    /**
     * Storage keys: the first two are read through SPStaticUtils, the last three through prefs.
     */
    private final String KEY_LATENCY = "latency";
    private final String KEY_VIDEO_SIZE_LIST = "video_size_list";
    private final String KEY_VIDEO_BITRATE_MODE = "video_bitrate_mode_key";
    private final String KEY_USE_BITRATE_TABLE = "use_bitrate_table_key";
    private final String KEY_VIDEO_BITRATE = "bitrate_key";

    public SettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opened in onAttach so it is ready before onCreateView reads the bitrate settings.
        prefs = SPUtils.getInstance(context.getPackageName() + "_preferences");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        mLatency = rootView.findViewById(R.id.latency);
        // With no stored latency none of the four values matches, so the label keeps its layout
        // text until the first click.
        latency = SPStaticUtils.getInt(KEY_LATENCY);
        if (latency == 2000) {
            mLatency.setText("2s");
            mLatency.setTextSize(15);
        } else if(latency == 5000) {
            mLatency.setText("5s");
            mLatency.setTextSize(15);
        } else if(latency == 15000) {
            mLatency.setText("15s");
            mLatency.setTextSize(15);
        } else if(latency == 30000) {
            mLatency.setText("30s");
            mLatency.setTextSize(15);
        }
        // Cycles 2s, 5s, 15s, 30s and back to 2s; any other value (none stored yet) starts at 2s.
        mLatency.setOnClickListener(view -> {
            if (latency == 2000) {
                latency = 5000;
                mLatency.setText("5s");
                mLatency.setTextSize(15);
            } else if(latency == 5000) {
                latency = 15000;
                mLatency.setText("15s");
                mLatency.setTextSize(15);
            } else if(latency == 15000) {
                latency = 30000;
                mLatency.setText("30s");
                mLatency.setTextSize(15);
            } else {
                latency = 2000;
                mLatency.setText("2s");
                mLatency.setTextSize(15);
            }
            connectionBox = ObjectBox.get().boxFor(Connection.class); // the store opens on first use
            connectionList = connectionBox.getAll();
            for (int i = 0; i < connectionList.size(); i ++) {
                Connection connection = connectionList.get(i);
                // Connections whose name contains "(对讲)" keep their own latency; every other
                // stored connection takes the new value and is put back.
                if (!connection.name.contains("(对讲)")) {
                    connection.latency = latency;
                    connectionBox.put(connection);
                }
            }
            // Stored after the connections are updated; the connections observer reads this key to
            // redraw the label.
            SPStaticUtils.put(KEY_LATENCY, latency);
        });
        mResolution = rootView.findViewById(R.id.resolution);
        // Cycles 1080P, 720P, 540P; with no stored value the first click picks 1080P.
        video_size_list = SPStaticUtils.getString(KEY_VIDEO_SIZE_LIST);
        if(video_size_list.equals("1")) {
            mResolution.setText("1080P");
        } else if(video_size_list.equals("2")) {
            mResolution.setText("720P");
        } else if(video_size_list.equals("3")) {
            mResolution.setText("540P");
        }
        mResolution.setOnClickListener(view -> {
            // Reread from storage rather than the field, so the step follows what was last saved:
            // a stored "2" shows 540P and saves "3".
            video_size_list = SPStaticUtils.getString(KEY_VIDEO_SIZE_LIST);
            if(video_size_list.equals("1")) {
                mResolution.setText("720P");
                new_video_size_list = "2";
            } else if(video_size_list.equals("2")) {
                mResolution.setText("540P");
                new_video_size_list = "3";
            } else {
                mResolution.setText("1080P");
                new_video_size_list = "1";
            }
            SPStaticUtils.put(KEY_VIDEO_SIZE_LIST, new_video_size_list);
            // The encoder's video size is a position in the camera's sizes: the 16:9 one of this height.
            int height = "1".equals(new_video_size_list) ? 1080 : "2".equals(new_video_size_list) ? 720 : "3".equals(new_video_size_list) ? 540 : 0;
            // The active camera comes from CameraManager's list, using the Camera2 or the older
            // API as SettingsUtils says. With no camera, or no 16:9 size of that height,
            // video_size_key is left as it was. For example, 1280x720 matches because 1280 * 9 =
            // 11520 = 720 * 16, and its index is stored as text.
            CameraInfo camera = SettingsUtils.getActiveCameraInfo(requireContext(), CameraManager.getCameraList(requireContext(), SettingsUtils.isUsingCamera2(requireContext())));
            for (int i = 0; camera != null && i < camera.recordSizes.length; i++) {
                if (camera.recordSizes[i].height == height && camera.recordSizes[i].width * 9 == height * 16) {
                    prefs.put(getString(R.string.video_size_key), Integer.toString(i));
                    break;
                }
            }
            // postValue hands the value to observers on the main thread later rather than at once.
            commonViewModel.videoSizeList.postValue(new_video_size_list);
        });
        mVideoBitrateMode = rootView.findViewById(R.id.video_bitrate_mode);
        // Defaults to "1", shown as VBR; any other stored value shows CBR.
        video_bitrate_mode = prefs.getString(KEY_VIDEO_BITRATE_MODE, "1");
        if(video_bitrate_mode.equals("1")) {
            mVideoBitrateMode.setText("VBR");
        } else {
            mVideoBitrateMode.setText("CBR");
        }
        mVideoBitrateMode.setOnClickListener(view -> {
            video_bitrate_mode = prefs.getString(KEY_VIDEO_BITRATE_MODE, "1");
            System.out.println("mVideoBitrateMode:" + video_bitrate_mode);
            // Toggles between "1" (VBR) and "2" (CBR), reading the stored value each time.
            if(video_bitrate_mode.equals("1")) {
                System.out.println("11");
                mVideoBitrateMode.setText("CBR");
                new_video_bitrate_mode = "2";
            } else {
                System.out.println("22");
                mVideoBitrateMode.setText("VBR");
                new_video_bitrate_mode = "1";
            }
            prefs.put(KEY_VIDEO_BITRATE_MODE, new_video_bitrate_mode);
            commonViewModel.videoBitrateMode.postValue(new_video_bitrate_mode);
        });
        mVideoBitrate = rootView.findViewById(R.id.video_bitrate);
        // The bitrate table is on unless set otherwise, and is shown as "自动". With it off, 3000
        // shows "3M" and 5000 shows "5M", and any other bitrate leaves the layout text.
        use_bitrate_table = prefs.getBoolean(KEY_USE_BITRATE_TABLE, true);
        video_bitrate = prefs.getString(KEY_VIDEO_BITRATE);
        System.out.println("1.use_bitrate_table:" + use_bitrate_table);
        System.out.println("1.video_bitrate:" + video_bitrate);
        if(use_bitrate_table) {
            System.out.println("2.use_bitrate_table:" + use_bitrate_table);
            mVideoBitrate.setText("自动");
        } else {
            System.out.println("3.use_bitrate_table:" + use_bitrate_table);
            if (video_bitrate.equals("3000")) {
                mVideoBitrate.setText("3M");
            } else if (video_bitrate.equals("5000")) {
                mVideoBitrate.setText("5M");
            }
        }
        mVideoBitrate.setOnClickListener(view -> {
            use_bitrate_table = prefs.getBoolean(KEY_USE_BITRATE_TABLE, true);
            video_bitrate = prefs.getString(KEY_VIDEO_BITRATE);
            System.out.println("use_bitrate_table:" + use_bitrate_table);
            System.out.println(use_bitrate_table);
            System.out.println("video_bitrate:" + video_bitrate);
            // Cycles table, 3000, 5000 and back to the table. Leaving the table stores 3000, 3000
            // steps to 5000, and 5000 turns the table back on without clearing the bitrate key.
            // With the table off and any other bitrate, nothing is stored and the last
            // new_video_bitrate, empty at first, is posted again.
            if(use_bitrate_table) {
                mVideoBitrate.setText("3M");
                prefs.put(KEY_USE_BITRATE_TABLE, false);
                prefs.put(KEY_VIDEO_BITRATE, "3000");
                new_video_bitrate = "3000";
            } else {
                if (video_bitrate.equals("3000")) {
                    mVideoBitrate.setText("5M");
                    prefs.put(KEY_VIDEO_BITRATE, "5000");
                    new_video_bitrate = "5000";
                } else if (video_bitrate.equals("5000")) {
                    mVideoBitrate.setText("自动");
                    prefs.put(KEY_USE_BITRATE_TABLE, true);
                    new_video_bitrate = "0"; // the bitrate table
                }
            }
            commonViewModel.videoBitrate.postValue(new_video_bitrate);
        });

        mSettings = rootView.findViewById(R.id.btn_settings);
        // A plain start: nothing is read back from the settings screen.
        mSettings.setOnClickListener(btn -> {
            startActivity(new Intent(requireActivity(), SettingsActivity.class));
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The click handlers set in onCreateView use commonViewModel; clicks only arrive after
        // this assignment, once the view is shown.
        commonViewModel =
                new ViewModelProvider(requireActivity()).get(CommonViewModel.class);

        connectionViewModel =
                new ViewModelProvider(requireActivity()).get(ConnectionViewModel.class);

        subcribeViewModel();

        // Runs each time the view is created, with CustomUpdatePrompter showing whatever XUpdate
        // finds.
        checkUpgrade();
    }

    private void subcribeViewModel() {
        // While live all five controls are disabled, so none of these settings can change
        // mid-stream.
        commonViewModel.isLiveOn.observe(getViewLifecycleOwner(), isLiveOn -> {
            System.out.println("wwwwwwwwwwwq " + isLiveOn);
            mLatency.setEnabled(!isLiveOn);
            mResolution.setEnabled(!isLiveOn);
            mVideoBitrateMode.setEnabled(!isLiveOn);
            mVideoBitrate.setEnabled(!isLiveOn);
            mSettings.setEnabled(!isLiveOn);
        });
        connectionViewModel.connections.observe(getViewLifecycleOwner(), result -> {
            // result is read as a box whose getAll gives the stored connections. The label is
            // redrawn only when at least one exists, and from the SPStaticUtils value rather than
            // the connection's own latency.
            connectionList = result.getAll();
            if(connectionList.size() > 0) {
                latency = SPStaticUtils.getInt(KEY_LATENCY);
                Connection connection = connectionList.get(0);
                System.out.println("latency:" + connection.latency);
                if (latency == 2000) {
                    mLatency.setText("2s");
                    mLatency.setTextSize(15);
                } else if(latency == 5000) {
                    mLatency.setText("5s");
                    mLatency.setTextSize(15);
                } else if(latency == 15000) {
                    mLatency.setText("15s");
                    mLatency.setTextSize(15);
                } else if(latency == 30000) {
                    mLatency.setText("30s");
                    mLatency.setTextSize(15);
                }
            }
        });
    }

    public void checkUpgrade() {
        XUpdate.newBuild(requireActivity())
                .updateUrl("https://media.streamer.example/app/update.backhaul/android")
                .updatePrompter(new CustomUpdatePrompter())
                .update();
    }
}
