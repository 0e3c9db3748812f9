/*
 * Fills a spinner with the names of stored connections whose streamid contains "c_", and keeps the
 * chosen camera in step with both the shared CommonViewModel and the stored connections.
 * onViewCreated fetches the activity-scoped view models, then runs subscribe and initData.
 * initData builds the list and the initial selection from the ObjectBox store. Its listener writes
 * the 1-based camera number back and flags the chosen connection active. Each connections update
 * reruns initData, and isLiveOn locks the spinner while live.
 */
package cn.renridex.streamer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;
import cn.renridex.streamer.viewmodels.ToastViewModel;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

public class CameraNoSpinnerFragment extends Fragment {
    private ToastViewModel toastViewModel;
    private CommonViewModel commonViewModel;
    private ConnectionViewModel connectionViewModel;
    private TextView mCameraNo;
    private AppCompatSpinner spinner;
    private String type;
    /**
     * Set on the first selection callback and never cleared. So only this instance's first
     * callback skips writing the camera number back; that is the spinner reporting its initial
     * selection once it has an adapter.
     */
    private boolean isSpinnerInitialized = false;

    public CameraNoSpinnerFragment() {
    }

    public CameraNoSpinnerFragment(String type) {
        this.type = type;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootContainerView = inflater.inflate(R.layout.fragment_camera_no, container, false);
        spinner = rootContainerView.findViewById(R.id.camera_no_spinner);
        mCameraNo = rootContainerView.findViewById(R.id.camera_no_spinner_text);

        return rootContainerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toastViewModel =
                new ViewModelProvider(requireActivity()).get(ToastViewModel.class);

        commonViewModel =
                new ViewModelProvider(requireActivity()).get(CommonViewModel.class);

        connectionViewModel =
                new ViewModelProvider(requireActivity()).get(ConnectionViewModel.class);

        subscribe();
        initData();
    }

    public void initData() {
        System.out.println("biaozhi 2");
        Box<Connection> box;
        try {
            box = ObjectBox.get().boxFor(Connection.class);
        } catch (LinkageError e) {
            return; // no store without ObjectBox's native library: no numbers
        }
        // The view model holds a 1-based camera number, which is turned into a spinner position
        // below.
        int activeIndex = commonViewModel.getCameraNo().getValue();
        commonViewModel.isTalkbackOn();
        // Only camera entries are listed, in store order, so a position here is not a position in
        // box.getAll(); the listener matches by name instead.
        List<String> cameraNames = new ArrayList<String>();
        List<Connection> list = box.getAll();
        for (int i = 0; i < list.size(); i++) {
            System.out.println(list.get(i).name);
            if (list.get(i).streamid != null && list.get(i).streamid.contains("c_")) {
                cameraNames.add(list.get(i).name);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), R.layout.spinner_style, cameraNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        System.out.println("active_index:" + activeIndex + " " + cameraNames.size());
        // A number up to the list size selects position number minus one, and a larger one falls
        // back to the first entry. With 3 names, camera number 2 selects position 1 and camera
        // number 5 selects position 0.
        spinner.setSelection(activeIndex <= cameraNames.size() ? activeIndex - 1 : 0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                System.out.println("onItemSelected");
                if (pos < 0 || pos >= cameraNames.size()) {
                    return; // no camera entry there (a selection made before the entries came)
                }
                // Stores pos + 1 so the view model keeps the 1-based number: position 0 stores
                // camera 1.
                if (isSpinnerInitialized) {
                    commonViewModel.setCameraNo(pos + 1);
                } else {
                    isSpinnerInitialized = true;
                }
                // The store is reread on every selection, so the flags are written over the
                // current set of connections.
                Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
                List<Connection> list = box.getAll();
                // Marks exactly one stored connection active: the camera connection at pos.
                for (int i = 0; i < list.size(); i += 1) {
                    Connection item = list.get(i);
                    System.out.println("pos:" + pos + " i:" + i + " " + item.streamid);
                    // Every stored connection is put back, so any earlier active flag, on a camera
                    // or not, is cleared.
                    item.active = item.streamid != null && item.streamid.contains("c_") && item.name.equals(cameraNames.get(pos));
                    box.put(item);
                }
                System.out.println("cameraNo:" + commonViewModel.getCameraNo().getValue());
                System.out.println("onItemSelected." + pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    /**
     * Observers are bound to the view's lifecycle, so they go with the view that they update.
     */
    private void subscribe() {
        // LiveData hands a new observer its current value once active, so initData can run again
        // right after the direct call in onViewCreated. Each run replaces the adapter and the
        // listener.
        connectionViewModel.connections.observe(getViewLifecycleOwner(), result -> {
            initData();
        });
        commonViewModel.isLiveOn.observe(getViewLifecycleOwner(), isLiveOn -> {
            // While live the spinner is disabled and dimmed to 0.3 alpha, so the camera cannot be
            // changed from here mid-stream.
            spinner.setEnabled(!isLiveOn);
            spinner.setAlpha(isLiveOn ? 0.3f : 1f);
        });
    }
}
