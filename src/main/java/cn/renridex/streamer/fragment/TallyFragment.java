/*
 * Drives a camera tally display from activity-scoped view models and a shared socket helper. When
 * the view is created, the fragment registers its observers and then starts the socket once per
 * instance. An organisation code makes the socket join. A new camera number updates the label and
 * is passed to the socket. Each tally message is decoded into a status that goes to tallyChange,
 * which subclasses override to render it after supplying the views.
 */
package cn.renridex.streamer.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.SocketUtils;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TallyFragment extends Fragment {
    protected CommonViewModel commonViewModel;
    /**
     * Camera number that the program list is compared with; it stays 0 until the camera-number
     * observer delivers a value.
     */
    protected int cameraNo = 0;
    protected boolean isPrg = false;

    /**
     * Set by a subclass when it inflates the view; the camera-number observer skips the label
     * while it is null.
     */
    protected TextView mCameraNo;
    protected ConstraintLayout mTally;
    protected ConnectionViewModel connectionViewModel;

    private SocketUtils socketUtils ;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        connectionViewModel = new ViewModelProvider(requireActivity()).get(ConnectionViewModel.class);
        commonViewModel = new ViewModelProvider(requireActivity()).get(CommonViewModel.class);
        // Observers are tied to the view's lifecycle, so they go with this view, and a LiveData
        // that already holds a value fires once the view starts, after initSocket has run below.
        commonViewModel.getOrgCode().observe(getViewLifecycleOwner(), s -> {
            System.out.println("[socketUtils]getOrgCode " +  (socketUtils == null));
            socketUtils.join(s);
        });
        System.out.println("commonViewModel.getCameraNo:"+commonViewModel.getCameraNo().getValue());
        commonViewModel.getCameraNo().observe(getViewLifecycleOwner(), integer -> {
            System.out.println("camera_no::"+integer);
            System.out.println(mCameraNo);
            cameraNo = integer;
            if (mCameraNo != null)
                mCameraNo.setText(integer.toString());
            System.out.println("[socketUtils]getCameraNo " +  (socketUtils == null));
            socketUtils.changeCameraNo();
        });
        commonViewModel.getTally().observe(getViewLifecycleOwner(), jsonObject -> {
            System.out.println("onChanged");
            System.out.println(jsonObject);
            onTallyChange(jsonObject);
        });
        // Runs after the observers are registered, before any of them fires.
        initSocket();
    }


    @Override
    public void onStop() {
        System.out.println("TallyFragment.onStop");
        super.onStop();
    }

    /**
     * Gets the shared helper from SocketUtils.getInstance(), gives it the activity and view model,
     * and starts it. The null check keeps one fragment instance from doing this twice.
     */
    private void initSocket() {
        if (socketUtils == null) {
            socketUtils = SocketUtils.getInstance();
            socketUtils.init(requireActivity(), commonViewModel);
            socketUtils.startSocket();
        }
    }

    /**
     * Hook for rendering a status; it does nothing here and is overridden by subclasses. From
     * onTallyChange it receives "preview", "program" or "error".
     */
    protected void tallyChange(String status) {
    }

    /**
     * Maps the message's cmd to a status: join gives preview, error gives error, and any other
     * command changes nothing. A message without cmd, data or prgs throws JSONException, which is
     * printed and ends the handling.
     */
    private void onTallyChange(JSONObject jsonObject) {
        try {
            switch((String) jsonObject.get("cmd")) {
                case "join":
                    System.out.println("join " + cameraNo);
                    tallyChange("preview");
                    break;
                case "switch":
                    System.out.println("switch " + cameraNo);
                    JSONObject data = (JSONObject) jsonObject.get("data");
                    System.out.println("2.switch " + cameraNo);
                    // Every switch first resets to preview and then moves to program if this
                    // camera is listed. For example, prgs [2, 5] with camera 5 ends as program,
                    // while camera 3 stays at preview.
                    tallyChange("preview");
                    System.out.println("3.switch " + cameraNo);

                    System.out.println("4.switch " + cameraNo);
                    JSONArray jsonArray = data.getJSONArray("prgs");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        System.out.println("prg "+jsonArray.getInt(i) + " " + cameraNo);
                        if(jsonArray.getInt(i) == cameraNo) {
                            tallyChange("program");
                            break;
                        }
                    }
                    System.out.println("5.switch " + cameraNo);
                    break;
                case "error":
                    tallyChange("error");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
