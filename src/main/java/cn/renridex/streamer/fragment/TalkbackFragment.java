/*
 * Plays talkback audio into a text view and an image view through AudioStreamPlayer while the
 * fragment is in the foreground. onResume makes the player, and onPause releases and clears it. An
 * observer on incomingConnections rebuilds the player if it is missing while the fragment is
 * resumed.
 */
package cn.renridex.streamer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.renridex.streamer.AudioStreamPlayer;
import cn.renridex.streamer.R;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;

public class TalkbackFragment extends Fragment {
    private CommonViewModel commonViewModel;
    private ConnectionViewModel connectionViewModel;
    private AppCompatTextView mTalkbackText;
    private AppCompatImageView mTalkbackImage;
    /**
     * Set in onResume, or by the observer while resumed, and released and set to null in onPause,
     * so no player outlives the foreground.
     */
    private AudioStreamPlayer mTalkbackPlayer;

    public TalkbackFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootContainerView = inflater.inflate(R.layout.fragment_talkback, container, false);
        mTalkbackText = rootContainerView.findViewById(R.id.talkback_text);
        mTalkbackImage = rootContainerView.findViewById(R.id.talkback_image);
        return rootContainerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        connectionViewModel =
                new ViewModelProvider(requireActivity()).get(ConnectionViewModel.class);

        subscribeConnectionViewModel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume makes a new player; the previous one was already released in onPause.
        mTalkbackPlayer = AudioStreamPlayer.newInstance(mTalkbackText, mTalkbackImage);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field is cleared right after release, so each player is released at most once.
        if (mTalkbackPlayer != null) {
            mTalkbackPlayer.release();
            mTalkbackPlayer = null;
        }
    }

    private void subscribeConnectionViewModel() {
        // Restores the player when incoming connections change while it is null and the fragment
        // is resumed; outside that, onResume makes it and onPause releases it.
        connectionViewModel.incomingConnections.observe(getViewLifecycleOwner(), incomingConnections -> {
            if (mTalkbackPlayer == null && isResumed()) {
                mTalkbackPlayer = AudioStreamPlayer.newInstance(mTalkbackText, mTalkbackImage);
            }
        });
    }
}
