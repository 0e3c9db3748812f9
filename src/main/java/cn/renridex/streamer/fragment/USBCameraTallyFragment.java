/*
 * Tally screen for the USB camera. It inflates the layout and fills the tally container and
 * camera-number label that TallyFragment's observers use. It then renders each status as a
 * background colour and a caption. onCreateView runs before the base class's onViewCreated, so
 * these fields are set before any observer fires.
 */
package cn.renridex.streamer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.renridex.streamer.R;

public class USBCameraTallyFragment extends TallyFragment {

    private TextView mTallyStatusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usb_camera_tally, container, false);
        mTally = view.findViewById(R.id.tally);
        mCameraNo = view.findViewById(R.id.camera_no);
        mTallyStatusText  = view.findViewById(R.id.tally_status_text);
        System.out.println("onCreateView 1");
        return view;
    }

    @Override
    public void tallyChange(String status) {
        System.out.println("tallyChange "+status+" "+cameraNo);
        switch (status) {
            case "preview":
                mTally.setBackgroundColor(getResources().getColor(R.color.green_light));
                mTallyStatusText.setText(getResources().getText(R.string.tally_preview));
                break;
            case "program":
                mTally.setBackgroundColor(getResources().getColor(R.color.red_light));
                mTallyStatusText.setText(getResources().getText(R.string.tally_program));
                break;
            case "error":
                mTally.setBackgroundColor(getResources().getColor(R.color.yellow_light));
                mTallyStatusText.setText(getResources().getText(R.string.tally_disconnect));
                break;
            case "default":
                mTally.setBackgroundColor(getResources().getColor(R.color.grey_light));
                mTallyStatusText.setText(getResources().getText(R.string.tally_waiting));
                break;
        }
    }

}
