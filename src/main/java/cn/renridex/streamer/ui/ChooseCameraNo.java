/*
 * Fills a spinner with the names of stored connections whose stream id contains "c_" and
 * preselects the camera whose connection pair is marked active. When the user picks another entry,
 * it rewrites the active flags in the ObjectBox store and reports the position through Callback.
 * The first event the listener receives only flips isSpinnerInitial, so the spinner's own
 * preselection changes nothing in the store.
 */
package cn.renridex.streamer.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.ObjectBox;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

public class ChooseCameraNo {

    /**
     * Stays false until the first listener event, whether a selection or nothing-selected, so that
     * event does not rewrite stored flags.
     */
    private boolean isSpinnerInitial = false;
    private Callback callback;
    private Context context;

    protected final AdapterView.OnItemSelectedListener mSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            System.out.println("onItemSelected");
            System.out.println(position);
            System.out.println(id);
            if (isSpinnerInitial) {
                // Each camera owns two consecutive connections; activate only the selected pair
                Box<Connection> connectBox = ObjectBox.get().boxFor(Connection.class);
                List<Connection> connectList = connectBox.getAll();
                for (int i = 0; i < connectList.size(); i++) {
                    Connection connect_tmp = connectList.get(i);
                    // The callback fires only if the list holds a connection at index 2*position;
                    // for position 1 the pair is indices 2 and 3.
                    if (2*position == i) {
                        callback.onItemSelected(position);
                    }
                    if (2*position == i || 2*position+1 == i) {
                        connect_tmp.active = true;
                    } else {
                        connect_tmp.active = false;
                    }
                    // Every connection is written back, so any connection outside the pair is
                    // switched off in the store.
                    connectBox.put(connect_tmp);
                }

                Box<IncomingConnection> inConnectBox = ObjectBox.get().boxFor(IncomingConnection.class);
                List<IncomingConnection> inConnectList = inConnectBox.getAll();
                for (int i = 0; i < inConnectList.size(); i++) {
                    IncomingConnection connect_tmp = inConnectList.get(i);
                    // Incoming connections are all switched on, whichever camera was picked.
                    connect_tmp.active = true;
                    inConnectBox.put(connect_tmp);
                }
            } else {
                isSpinnerInitial = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            System.out.println("onNothingSelected");
            // With no active connection the initial event is this one, and it is the one swallowed.
            isSpinnerInitial = true;
        }
    };

    public ChooseCameraNo(Context context) {
        this.context = context;
    }

    public void setupSpinner(Spinner spinner) {
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
        List<String> connectNameList = new ArrayList<String>();
        List<Connection> connectList = box.getAll();
        // Holds the 1-based pair number of the first active connection, so 0 means none was found;
        // a first active connection at index 3 gives 3/2+1 = 2.
        int activePair = 0;
        for (int i = 0; i < connectList.size(); i++) {
            System.out.println(connectList.get(i).name);
            if (activePair == 0 && connectList.get(i).active) {// 记录中已经被勾选记忆的索引
                activePair = (i/2)+1;
                System.out.println("active_index2:" + activePair);
            }
            // Only "c_" connections become spinner entries, while the pair number above counts
            // every stored connection.
            if (connectList.get(i).streamid.contains("c_")) {
                connectNameList.add(connectList.get(i).name);
            }
        }
        ArrayAdapter<String> chooseCameraAdapter = new ArrayAdapter<>(context, android.R.layout.simple_expandable_list_item_1, connectNameList);
        chooseCameraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(chooseCameraAdapter);
        spinner.setOnItemSelectedListener(mSelectListener);
        // Back to a 0-based spinner position: pair 2 becomes position 1, and with no active
        // connection the value is -1.
        int position = activePair - 1;
        spinner.setSelection(position);// 显示之前已经被勾选记忆的相机
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onItemSelected(int position);
    }

}
