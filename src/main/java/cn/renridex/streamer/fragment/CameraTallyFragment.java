/*
 * Shows one camera's tally light. onCreateView binds the inherited mTally view and a status label,
 * and tallyChange repaints both from a status string.
 */
package cn.renridex.streamer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.renridex.streamer.R;

public class CameraTallyFragment extends TallyFragment {
    private TextView mTallyStatusText;

    public CameraTallyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_tally, container, false);
        // mTally is inherited; tallyChange draws on it, so it must be bound here before any status
        // arrives.
        this.mTally = rootView.findViewById(R.id.tally);
        this.mTallyStatusText = rootView.findViewById(R.id.tally_status_text);
        System.out.println("onCreateView 2");
        return rootView;
    }

    /**
     * Reads getResources, so it needs the fragment attached when a status comes in.
     */
    @Override
    public void tallyChange(String status) {
        System.out.println("tallyChange " + status + " " + cameraNo);
        // Four statuses are mapped: preview is green, program red, error yellow, and default grey
        // with the waiting text. Any other string leaves the light and the label as they were.
        switch (status) {
            case "preview":
                mTally.setBackgroundResource(R.drawable.tally_green);
                mTallyStatusText.setText(getResources().getText(R.string.tally_preview));
                break;
            case "program":
                mTally.setBackgroundResource(R.drawable.tally_red);
                mTallyStatusText.setText(getResources().getText(R.string.tally_program));
                break;
            case "error":
                mTally.setBackgroundResource(R.drawable.tally_yellow);
                mTallyStatusText.setText(getResources().getText(R.string.tally_disconnect));
                break;
            case "default":
                mTally.setBackgroundResource(R.drawable.tally_grey);
                mTallyStatusText.setText(getResources().getText(R.string.tally_waiting));
                break;
        }
    }
}
