package cn.renridex.streamer.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import cn.renridex.streamer.R;

/**
 * A {@code PreferenceFragment} for the audio encoder and the audio-only (radio) mode.
 */
public final class PreferenceFragmentAudio extends PreferenceFragmentBase {
    /**
     * Audio-only mode runs in the foreground service, so turning it on sets that and clears the
     * modes it cannot run with, as a settings link does. Either way the app has to restart.
     */
    private final Preference.OnPreferenceChangeListener mRadioModeListener = (preference, newValue) -> {
        Context ctx = getCtx();
        if (ctx == null) {
            // Returning false rejects the change, so the switch keeps its old state.
            return false;
        }
        // commit writes synchronously, so the service setting and the removals are stored before
        // the restart dialog shows.
        if ((Boolean) newValue) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putBoolean(ctx.getString(R.string.foreground_service_key), true)
                    .remove(ctx.getString(R.string.usb_camera_key))
                    .remove(ctx.getString(R.string.horizon_key))
                    .commit();
        }
        // The restart dialog is shown for both on and off.
        showRestartDialog(R.string.service_restart_info);
        return true;
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_audio, rootKey);
        SwitchPreference radioMode = findPreference(getString(R.string.radio_mode_key));
        if (radioMode != null) {
            radioMode.setOnPreferenceChangeListener(mRadioModeListener);
        }
        // Summaries are filled once here; later changes arrive through onSharedPreferenceChanged
        // while the page is resumed.
        updateSummary(getString(R.string.audio_bitrate_key));
        updateSummary(getString(R.string.channel_count_key));
        updateSummary(getString(R.string.sample_rate_key));
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_audio;
    }
}
