/*
 * Builds the developer options screen from prefs_developer and reacts to some of its preferences
 * through one shared change listener. The horizon, foreground service and USB camera modes exclude
 * each other: turning one of them clears the stored values of the other two and of radio mode,
 * then asks for a service restart. Changing the camera API clears camera-dependent settings and
 * shows a warning. The custom buffer switch and the USB switch also change which related
 * preferences are visible. onCreatePreferences must find all eight preferences it looks up before
 * it attaches any listener.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;

import com.dorsara.libstream.Streamer;

/**
 * A {@code PreferenceFragment} for modifying {@code Developer Options} preferences.
 */
public final class PreferenceFragmentDevOptions extends PreferenceFragmentBase {
    /**
     * Returns false when the context is gone, which rejects the change; otherwise it returns true,
     * so the new value is saved after the related keys are removed. At most one branch runs,
     * chosen by the changed preference's key.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        Context ctx = getCtx();
        if (ctx == null) {
            return false;
        }
        boolean needReboot = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (ctx.getString(R.string.horizon_key).equals(preference.getKey())) {
            // commit writes synchronously, so the cleared keys are gone before the restart prompt
            // appears.
            pref.edit()
                    .remove(ctx.getString(R.string.foreground_service_key))
                    .remove(ctx.getString(R.string.radio_mode_key))
                    .remove(ctx.getString(R.string.usb_camera_key))
                    .commit();
            needReboot = true;
        } else if (ctx.getString(R.string.camera_api_key).equals(preference.getKey())) {
            // These values (fps range, video size, focus, white balance, antibanding, exposure,
            // camera and sub-camera choices) are cleared, so none is carried over to the other
            // camera API.
            pref.edit()
                    .remove(ctx.getString(R.string.fps_range_min_key))
                    .remove(ctx.getString(R.string.fps_range_max_key))
                    .remove(ctx.getString(R.string.video_size_key))
                    .remove(ctx.getString(R.string.focus_mode_key))
                    .remove(ctx.getString(R.string.awb_mode_key))
                    .remove(ctx.getString(R.string.antibanding_mode_key))
                    .remove(ctx.getString(R.string.exposure_compensation_key))
                    .remove(ctx.getString(R.string.cam_key))
                    .remove(ctx.getString(R.string.sub_cameras_list_key))
                    .commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                    .setMessage(R.string.camera_api_warning)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(true);
            showDialog(builder);
        } else if (getString(R.string.foreground_service_key).equals(preference.getKey())) {
            pref.edit()
                    .remove(ctx.getString(R.string.usb_camera_key))
                    .remove(ctx.getString(R.string.radio_mode_key))
                    .remove(ctx.getString(R.string.horizon_key))
                    .commit();
            needReboot = true;
        } else if (getString(R.string.usb_camera_key).equals(preference.getKey())) {
            // Besides the other exclusive modes, turning USB camera on or off also clears the
            // video orientation.
            pref.edit()
                    .remove(ctx.getString(R.string.foreground_service_key))
                    .remove(ctx.getString(R.string.radio_mode_key))
                    .remove(ctx.getString(R.string.horizon_key))
                    .remove(ctx.getString(R.string.video_orientation_key))
                    .commit();
            // newValue is the switch's Boolean, so the USB frame size and format fields follow the
            // switch at once.
            updateUsb((Boolean) newValue);
            needReboot = true;
        } else if (getString(R.string.use_custom_buffer_duration_key).equals(preference.getKey())) {
            EditTextPreference circularBufferPref = findPreference(getString(R.string.circular_buffer_duration_key));
            if (circularBufferPref != null) {
                // The duration field is visible only while custom buffer duration is switched on.
                circularBufferPref.setVisible((Boolean) newValue);
            }
        }
        if (needReboot) {
            showRestartDialog(R.string.service_restart_info);
        }
        return true;
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_developer, rootKey);
        ListPreference cameraApi = findPreference(getString(R.string.camera_api_key));
        SwitchPreference horizon = findPreference(getString(R.string.horizon_key));
        SwitchPreference foregroundService = findPreference(getString(R.string.foreground_service_key));
        Preference sendDiagnosticsInfo = findPreference(getString(R.string.send_diagnostics_key));
        SwitchPreference useCustomBufferDuration = findPreference(getString(R.string.use_custom_buffer_duration_key));
        EditTextPreference circularBufferDurationPref = findPreference(getString(R.string.circular_buffer_duration_key));
        SwitchPreference usb_camera = findPreference(getString(R.string.usb_camera_key));
        Preference usb_camera_warning = findPreference(getString(R.string.usb_camera_warning_key));
        // If any of these is missing, the method returns before any listener is wired or the USB
        // fields are updated.
        if (cameraApi == null || horizon == null || foregroundService == null || sendDiagnosticsInfo == null
                || useCustomBufferDuration == null || circularBufferDurationPref == null || usb_camera == null
                || usb_camera_warning == null
        ) {
            return;
        }
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        Streamer.CONCURRENT_CAMERA_MODE ccm = SettingsUtils.concurrentCameraMode(ctx);
        // The camera API list is shown only from Lollipop on, and it can be changed only while
        // concurrent camera mode is OFF.
        cameraApi.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        cameraApi.setEnabled(ccm == Streamer.CONCURRENT_CAMERA_MODE.OFF);
        // Horizon can't be changed while the foreground service is checked or while concurrent
        // camera mode is on.
        horizon.setEnabled(!foregroundService.isChecked() && ccm == Streamer.CONCURRENT_CAMERA_MODE.OFF);
        updateSummary(getString(R.string.volume_keys_action_key));
        cameraApi.setOnPreferenceChangeListener(mChangeListener);
        horizon.setOnPreferenceChangeListener(mChangeListener);
        foregroundService.setOnPreferenceChangeListener(mChangeListener);
        useCustomBufferDuration.setOnPreferenceChangeListener(mChangeListener);
        updateSummary(getString(R.string.circular_buffer_duration_key));
        // Opens a numeric keyboard for the duration value.
        circularBufferDurationPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        // The initial visibility comes from the stored switch state; later changes go through
        // mChangeListener.
        circularBufferDurationPref.setVisible(useCustomBufferDuration.isChecked());
        sendDiagnosticsInfo.setOnPreferenceClickListener(preference -> {
            sendCameraInfo();
            return true;
        });
        usb_camera.setOnPreferenceChangeListener(mChangeListener);
        // The initial state; the change listener calls updateUsb again with the new one.
        updateUsb(usb_camera.isChecked());
        usb_camera_warning.setOnPreferenceClickListener(preference -> {
            openLink(R.string.usb_camera_docs_link);
            return true;
        });
    }

    /**
     * Shows or hides the USB frame height, frame width and format together; if any of the three is
     * missing from the screen, none of them is changed.
     */
    private void updateUsb(boolean value) {
        EditTextPreference frame_height = findPreference(getString(R.string.usb_camera_frame_height_key));
        EditTextPreference frame_width = findPreference(getString(R.string.usb_camera_frame_width_key));
        ListPreference format = findPreference(getString(R.string.usb_camera_format_key));
        if (frame_height != null && frame_width != null && format != null) {
            frame_height.setVisible(value);
            frame_width.setVisible(value);
            format.setVisible(value);
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_advanced_options;
    }
}
