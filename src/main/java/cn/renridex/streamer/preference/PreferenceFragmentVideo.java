/*
 * Builds the video settings screen and keeps its dependent preferences in step with one another.
 * On creation it inflates the preference XML and fills the camera, video size, fps range,
 * exposure, codec profile and concurrent-camera lists from the device's cameras and encoders, then
 * refreshes the summaries. Later edits arrive through onSharedPreferenceChanged, which recomputes
 * the table bitrate, toggles visibility or enabled state, and repopulates or reconciles the
 * concurrent-camera selectors. updateSummary builds summaries for the keys this screen owns and
 * hands the others to the base class. The cameraList field is loaded once by initCameraList, and
 * later steps such as bitrate calculation, camera lookup and concurrent setup read it.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;
import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.cameramanager.CameraManager;
import cn.renridex.streamer.cameramanager.ConcurrentCameraInfo;

import com.dorsara.libstream.Streamer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Video preference page; most list contents here are computed at runtime rather than taken from
 * XML, so a stored value may be replaced when it no longer matches what the device offers.
 */
public final class PreferenceFragmentVideo extends PreferenceFragmentBase {
    /**
     * Cameras reported by CameraManager, assigned in initCameraList; it stays null until then, and
     * calculateBitrate and initConcurrentCameras return early while it is null.
     */
    private List<CameraInfo> cameraList;
    /**
     * Concurrent camera combinations imported in initConcurrentCameras; its hashes, cameraIds, fps
     * and videoSizes lists supply the set, host, guest, fps and size selectors.
     */
    private final ConcurrentCameraInfo concurrentCameras = new ConcurrentCameraInfo();
    /**
     * Taken from SettingsUtils.isUsingCamera2 and passed to CameraManager.getCameraList; it also
     * decides whether more than two cameras are enough to show the sub camera page.
     */
    private boolean isUsingCamera2;

    @Override
    public void onCreatePreferences(Bundle savedInstanceSate,
                                    String rootKey) {
        // The XML must be inflated before any findPreference call below, otherwise every lookup
        // returns null.
        setPreferencesFromResource(R.xml.prefs_video, rootKey);
        final Context ctx = getCtx();
        // Without a context the inflated XML stays as it is, with no lists filled in.
        if (ctx == null) {
            return;
        }

        final ListPreference concurrentCameraModePref = findPreference(getString(R.string.concurrent_camera_mode_key));
        final Preference adaptiveFpsPref = findPreference(getString(R.string.adaptive_fps_key));
        final ListPreference videoOrientationPref = findPreference(getString(R.string.video_orientation_key));
        final SwitchPreference liveRotationPref = findPreference(getString(R.string.live_rotation_key));
        final ListPreference liveRotationModePref = findPreference(getString(R.string.live_rotation_mode_key));
        final SwitchPreference foregroundServicePref = findPreference(getString(R.string.foreground_service_key));
        final SwitchPreference useBitrateTablePref = findPreference(getString(R.string.use_bitrate_table_key));
        final EditTextPreference bitratePref = findPreference(getString(R.string.bitrate_key));
        final ListPreference bitrateModePref = findPreference(getString(R.string.video_bitrate_mode_key));
        final EditTextPreference keyFrameIpref = findPreference(getString(R.string.key_frame_interval_key));
        final ListPreference videoCodecPref = findPreference(getString(R.string.video_codec_key));
        final ListPreference opticalStabilizationModePref = findPreference(getString(R.string.optical_stabilization_mode_key));
        final ListPreference noiseReductionModePref = findPreference(getString(R.string.noise_reduction_mode_key));
        final ListPreference adaptiveBitratePref = findPreference(getString(R.string.adaptive_bitrate_key));
        // If any one of these preferences is missing, the whole setup stops here and the dynamic
        // lists are left unfilled.
        if (concurrentCameraModePref == null || adaptiveFpsPref == null || videoOrientationPref == null || liveRotationPref == null || liveRotationModePref == null || foregroundServicePref == null || useBitrateTablePref == null || bitratePref == null || bitrateModePref == null || keyFrameIpref == null || videoCodecPref == null || opticalStabilizationModePref == null || noiseReductionModePref == null || adaptiveBitratePref == null) {
            return;
        }

        // TYPE_CLASS_NUMBER without signed or decimal flags limits input to plain digits, so the
        // later summary and bitrate code get whole numbers.
        bitratePref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        keyFrameIpref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));

        // Order matters: cameraList must be loaded before calculateBitrate, updateAll (via
        // findCameraInfo) and initConcurrentCameras read it.
        initCameraList(ctx);
        initProfilesList(ctx);
        initConcurrentCameras(ctx);

        // Runs before updateAll so the bitrate summary already shows the table value when the
        // table is in use.
        calculateBitrate(ctx);
        updateAll();

        // Integer.parseInt throws if the stored value is not numeric; 0 means adaptive bitrate is
        // off, which disables adaptive fps, the same rule onSharedPreferenceChanged applies later.
        if (Integer.parseInt(adaptiveBitratePref.getValue()) == 0) {
            adaptiveFpsPref.setEnabled(false);
        }

        // HEVC can be chosen only on API 21 and later when SettingsUtils.selectCodec finds an HEVC
        // encoder; otherwise the codec selector is disabled.
        final boolean hevcSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (SettingsUtils.selectCodec(MediaFormat.MIMETYPE_VIDEO_HEVC) != null);
        videoCodecPref.setEnabled(hevcSupported);

        // These three settings are disabled below API 21; fillProfileslist likewise returns early
        // on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            opticalStabilizationModePref.setEnabled(false);
            noiseReductionModePref.setEnabled(false);
            bitrateModePref.setEnabled(false);
        }

        // The manual bitrate field is editable only when the table is off, because
        // calculateBitrate overwrites it while the table is on.
        bitratePref.setEnabled(!useBitrateTablePref.isChecked());
        // The horizon flag falls back to the resource default parsed as a boolean. When it is on,
        // orientation and live rotation are hidden; otherwise the rotation mode shows only while
        // live rotation is checked.
        boolean horizon = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getString(R.string.horizon_key), Boolean.parseBoolean(getString(R.string.horizon_default)));
        if (horizon) {
            videoOrientationPref.setVisible(false);
            liveRotationPref.setVisible(false);
        } else {
            liveRotationModePref.setVisible(liveRotationPref.isChecked());
        }
    }

    /**
     * Fills the camera selector with one entry per camera, using the camera id as the stored
     * value. It keeps the stored id if that camera still exists, otherwise selects the first
     * camera.
     */
    private void initCameraList(final Context ctx) {
        final ListPreference camPref = findPreference(getString(R.string.cam_key));
        final Preference nextPref = findPreference(getString(R.string.sub_camera_select_fragment_key));
        if (camPref == null || nextPref == null) {
            return;
        }
        this.isUsingCamera2 = SettingsUtils.isUsingCamera2(ctx);
        this.cameraList = CameraManager.getCameraList(ctx, isUsingCamera2);
        // The sub camera page is shown for Camera2 with more than two cameras, or whenever any
        // camera exposes physical cameras; with exactly two Camera2 cameras and none physical it
        // stays hidden.
        boolean nextVisible = isUsingCamera2 && cameraList.size() > 2;
        for (CameraInfo cameraInfo : cameraList) {
            if (cameraInfo.physicalCameras.size() > 0) {
                nextVisible = true;
                break;
            }
        }
        nextPref.setVisible(nextVisible);
        // With no cameras the selector is disabled and shows the not-found text, and entries are
        // left as they were.
        if ((cameraList == null) || cameraList.isEmpty()) {
            camPref.setEnabled(false);
            camPref.setSummary(getString(R.string.no_camera_found));
            return;
        }
        camPref.setEnabled(true);
        final String[] entries = new String[cameraList.size()];
        final String[] entryValues = new String[cameraList.size()];
        String s = camPref.getValue();
        boolean found = false;
        for (int n = 0; n < cameraList.size(); n++) {
            CameraInfo cameraInfo = cameraList.get(n);
            // Front, back and external cameras get a labelled string containing the id; any other
            // facing value shows the bare id.
            switch (cameraInfo.lensFacing) {
                case CameraMetadata.LENS_FACING_FRONT ->
                        entries[n] = getString(R.string.camera_front, cameraInfo.cameraId);
                case CameraMetadata.LENS_FACING_BACK ->
                        entries[n] = getString(R.string.camera_back, cameraInfo.cameraId);
                case CameraMetadata.LENS_FACING_EXTERNAL ->
                        entries[n] = getString(R.string.camera_external, cameraInfo.cameraId);
                default -> entries[n] = cameraInfo.cameraId;
            }
            entryValues[n] = cameraInfo.cameraId;
            if (entryValues[n].equals(s)) {
                found = true;
            }
        }
        camPref.setEntries(entries);
        camPref.setEntryValues(entryValues);
        // A stored id that is not among the listed cameras, or no stored value at all, is replaced
        // by the first camera's id so the selector always points at a real camera.
        if (!found) {
            camPref.setValue(entryValues[0]);
        }
        camPref.setSummary(camPref.getEntry());
    }

    /**
     * Lists the selected camera's record sizes. Each stored value is the position in recordSizes
     * written as a string, not the size itself, so "2" means the third size of whichever camera is
     * selected.
     */
    private void initVideoSize(final CameraInfo info) {
        final ListPreference videoSizePref = findPreference(getString(R.string.video_size_key));
        if (videoSizePref == null) {
            return;
        }
        // With no camera or no sizes the list is disabled and the summary keeps whatever entry was
        // previously shown.
        if (info == null || info.recordSizes.length == 0) {
            videoSizePref.setEnabled(false);
            videoSizePref.setSummary(videoSizePref.getEntry());
            return;
        }

        videoSizePref.setEnabled(true);
        final String[] entries = new String[info.recordSizes.length];
        final String[] entryValues = new String[info.recordSizes.length];
        String s = videoSizePref.getValue();
        boolean found = false;
        // Locale.US keeps the index digits ASCII. Example: stored "3", new camera with two sizes:
        // values are "0" and "1", nothing matches, and the value is reset to "0".
        for (int n = 0; n < info.recordSizes.length; n++) {
            entries[n] = info.recordSizes[n].toString();
            entryValues[n] = String.format(Locale.US, "%d", n);
            if (entryValues[n].equals(s)) {
                found = true;
            }
        }
        videoSizePref.setEntries(entries);
        videoSizePref.setEntryValues(entryValues);
        if (!found) {
            videoSizePref.setValue(entryValues[0]);
        }
        videoSizePref.setSummary(videoSizePref.getEntry());
    }

    /**
     * Builds the fps range list with a leading "none" entry at value "0"; value k (k ≥ 1) stands
     * for fpsRanges[k - 1], an offset that updateSummary relies on when it stores min and max.
     */
    private void initFpsRanges(final CameraInfo info) {
        final ListPreference fpsPref = findPreference(getString(R.string.fps_range_key));
        if (fpsPref == null) {
            return;
        }
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        // With fewer than two ranges there is nothing to choose from, so the list is disabled and
        // the stored min and max are cleared, which leaves the range unforced.
        if ((info == null) || (info.fpsRanges == null) || (info.fpsRanges.length < 2)) {
            fpsPref.setEnabled(false);
            fpsPref.setSummary(getString(R.string.fps_range_none));
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.remove(getString(R.string.fps_range_min_key))
                    .remove(getString(R.string.fps_range_max_key))
                    .apply();
        } else {
            // The selection is found by comparing each range with the active range from
            // SettingsUtils rather than by the stored list index; if none matches, select stays 0,
            // the "none" entry.
            final Streamer.FpsRange activeFpsRange = SettingsUtils.fpsRange(ctx);
            final String[] entries = new String[info.fpsRanges.length + 1];
            final String[] entryValues = new String[info.fpsRanges.length + 1];
            int index = 0;
            int select = 0;
            entries[index] = getString(R.string.fps_range_none);
            entryValues[index] = Integer.toString(index);
            for (Streamer.FpsRange fpsRange : info.fpsRanges) {
                index++;
                // Example: ranges 15000–30000 and 30000–30000 give entries "none", a variable
                // 15–30 label and a fixed 30 label, with values "0", "1" and "2".
                if (fpsRange.fpsMin == fpsRange.fpsMax) {
                    entries[index] = getString(R.string.fps_range_fixed, fps(fpsRange.fpsMax));
                } else {
                    entries[index] = getString(R.string.fps_range_variable, fps(fpsRange.fpsMin), fps(fpsRange.fpsMax));
                }
                entryValues[index] = Integer.toString(index);
                if (fpsRange.equals(activeFpsRange)) {
                    select = index;
                }
            }

            fpsPref.setEnabled(true);
            fpsPref.setEntries(entries);
            fpsPref.setEntryValues(entryValues);
            fpsPref.setValue(entryValues[select]);
            fpsPref.setSummary(entries[select]);
        }
    }

    /**
     * Integer division scales values of 1000 or more down: 30000 gives 30, 29970 gives 29, while a
     * value of 30 is returned unchanged.
     */
    private int fps(int value) {
        return (value >= 1000) ? (value / 1000) : value;
    }

    /**
     * Linear search of cameraList for the id stored in the camera selector. Returns null when the
     * selector is missing, has no value, or matches no camera.
     */
    private CameraInfo findCameraInfo() {
        final ListPreference camPref = findPreference(getString(R.string.cam_key));
        String cameraId = null;
        if (camPref != null) {
            cameraId = camPref.getValue();
        }
        if (cameraId == null) {
            return null;
        }
        CameraInfo info = null;
        for (CameraInfo ci : this.cameraList) {
            if (ci.cameraId.equals(cameraId)) {
                info = ci;
                break;
            }
        }
        return info;
    }

    /**
     * Builds summaries for the keys handled here and passes all other keys to the base
     * implementation.
     */
    @Override
    protected void updateSummary(final String key) {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        final String CAM_KEY = getString(R.string.cam_key);
        final String FPS_RANGE_KEY = getString(R.string.fps_range_key);
        final String BITRATE_KEY = getString(R.string.bitrate_key);
        final String KEY_FRAME_INTERVAL_KEY = getString(R.string.key_frame_interval_key);
        final String ADAPTIVE_BITRATE_KEY = getString(R.string.adaptive_bitrate_key);
        // A camera change rebuilds that camera's size, fps and exposure lists before the base
        // class updates the camera summary.
        if (CAM_KEY.equals(key)) {
            CameraInfo info = findCameraInfo();
            initVideoSize(info);
            initFpsRanges(info);
            initExposure(info);
            super.updateSummary(key);
        } else if (FPS_RANGE_KEY.equals(key)) {
            final ListPreference fpsPref = findPreference(key);
            if (fpsPref == null) {
                return;
            }
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            int index;
            try {
                index = Integer.parseInt(fpsPref.getValue());
            } catch (NumberFormatException e) {
                editor.remove(getString(R.string.fps_range_min_key))
                        .remove(getString(R.string.fps_range_max_key))
                        .apply();
                return;
            }
            // Index 0 clears the keys. Otherwise index k stores fpsRanges[k - 1]; for example,
            // index 2 stores the second range. An index past the end leaves the keys untouched.
            if (index <= 0) {
                editor.remove(getString(R.string.fps_range_min_key))
                        .remove(getString(R.string.fps_range_max_key))
                        .apply();
            } else {
                CameraInfo info = findCameraInfo();
                if ((info != null) && (info.fpsRanges != null) && (info.fpsRanges.length >= index)) {
                    editor.putInt(getString(R.string.fps_range_min_key), info.fpsRanges[index - 1].fpsMin);
                    editor.putInt(getString(R.string.fps_range_max_key), info.fpsRanges[index - 1].fpsMax);
                    editor.apply();
                }
            }
            super.updateSummary(key);
        } else if (BITRATE_KEY.equals(key)) {
            final EditTextPreference bitratePref = findPreference(key);
            if (bitratePref != null) {
                CharSequence s = bitratePref.getText();
                // The raw text is put into the kbps format string; the key frame interval below
                // uses the seconds string in the same way.
                bitratePref.setSummary(getString(R.string.kbps, s));
            }
        } else if (KEY_FRAME_INTERVAL_KEY.equals(key)) {
            final EditTextPreference iPref = findPreference(key);
            if (iPref != null) {
                CharSequence s = iPref.getText();
                iPref.setSummary(getString(R.string.second, s));
            }
        } else if (ADAPTIVE_BITRATE_KEY.equals(key)) {
            final ListPreference adaptiveBitratePref = findPreference(getString(R.string.adaptive_bitrate_key));
            if (adaptiveBitratePref == null) {
                return;
            }
            // Throws if the stored value is not numeric. Modes 1 to 3 get their own description,
            // and 0 or any unknown value falls back to the default summary.
            int value = Integer.parseInt(adaptiveBitratePref.getValue());
            switch (value) {
                case 0:
                    // default summary
                    super.updateSummary(key);
                    break;
                case 1:
                    adaptiveBitratePref.setSummary(getString(R.string.adaptive_bitrate_logarithmic_descend_info));
                    break;
                case 2:
                    adaptiveBitratePref.setSummary(getString(R.string.adaptive_bitrate_ladder_ascend_info));
                    break;
                case 3:
                    adaptiveBitratePref.setSummary(getString(R.string.adaptive_bitrate_hybrid_info));
                    break;
                default:
                    super.updateSummary(key);
                    break;
            }
        } else {
            super.updateSummary(key);
        }
    }

    /**
     * The base class runs first, then the key decides which dependent preferences are refreshed.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        // Keys are read from resources on every change, so each comparison below uses the current
        // resource strings.
        final String CONCURRENT_CAMERA_MODE_KEY = ctx.getString(R.string.concurrent_camera_mode_key);
        final String VIDEO_STABILIZATION_MODE_KEY = ctx.getString(R.string.video_stabilization_mode_key);
        final String OPTICAL_STABILIZATION_MODE_KEY = ctx.getString(R.string.optical_stabilization_mode_key);
        final String FOREGROUND_SERVICE_KEY = ctx.getString(R.string.foreground_service_key);
        final String CAM_KEY = ctx.getString(R.string.cam_key);
        final String VIDEO_SIZE_KEY = ctx.getString(R.string.video_size_key);
        final String VIDEO_CODEC_KEY = ctx.getString(R.string.video_codec_key);
        final String USE_BITRATE_TABLE_KEY = ctx.getString(R.string.use_bitrate_table_key);
        final String FPS_RANGE_KEY = ctx.getString(R.string.fps_range_key);
        final String CONCURRENT_CAM_SET_KEY = ctx.getString(R.string.concurrent_cam_set_key);
        final String CONCURRENT_CAM_HOST_KEY = ctx.getString(R.string.concurrent_cam_host_key);
        final String CONCURRENT_CAM_GUEST_KEY = ctx.getString(R.string.concurrent_cam_guest_key);
        final String CONCURRENT_CAM_VIDEO_SIZE_KEY = ctx.getString(R.string.concurrent_cam_video_size_key);
        final String CONCURRENT_CAM_FPS_KEY = ctx.getString(R.string.concurrent_cam_fps_key);
        final String LIVE_ROTATION_KEY = ctx.getString(R.string.live_rotation_key);
        final String AVC_CODEC_PROFILE_KEY = ctx.getString(R.string.avc_codec_profile_key);
        final String HEVC_CODEC_PROFILE_KEY = ctx.getString(R.string.hevc_codec_profile_key);
        final String ADAPTIVE_BITRATE_KEY = ctx.getString(R.string.adaptive_bitrate_key);
        final String ADAPTIVE_FPS_KEY = ctx.getString(R.string.adaptive_fps_key);
        if (VIDEO_STABILIZATION_MODE_KEY.equals(key) || OPTICAL_STABILIZATION_MODE_KEY.equals(key)) {
            // Either stabilization setting only shows a hint, and no other preference changes.
            showToast(ctx.getString(R.string.video_stabilization_hint));
        } else if (ADAPTIVE_BITRATE_KEY.equals(key)) {
            final ListPreference adaptiveBitratePref = findPreference(ADAPTIVE_BITRATE_KEY);
            final Preference adaptiveFpsPref = findPreference(ADAPTIVE_FPS_KEY);
            if (adaptiveBitratePref == null || adaptiveFpsPref == null) {
                return;
            }
            // Same rule as in onCreatePreferences: adaptive fps is enabled only when adaptive
            // bitrate is not 0.
            adaptiveFpsPref.setEnabled(Integer.parseInt(adaptiveBitratePref.getValue()) != 0);
        } else if (FOREGROUND_SERVICE_KEY.equals(key)) {
            // Changing the foreground service setting clears the USB camera and radio mode choices
            // and then asks for a restart.
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.remove(ctx.getString(R.string.usb_camera_key))
                    .remove(ctx.getString(R.string.radio_mode_key))
                    .apply();
            showRestartDialog(R.string.service_restart_info);
        } else if (VIDEO_CODEC_KEY.equals(key)) {
            final ListPreference avcCodecProfilePref = findPreference(AVC_CODEC_PROFILE_KEY);
            final ListPreference hevcCodecProfilePref = findPreference(HEVC_CODEC_PROFILE_KEY);
            if (avcCodecProfilePref == null || hevcCodecProfilePref == null) {
                return;
            }
            // Falls back to AVC when no codec is stored. Only the profile list for that codec is
            // shown, and the table bitrate is recomputed because it depends on the codec type.
            final String videoType = sharedPreferences.getString(VIDEO_CODEC_KEY, MediaFormat.MIMETYPE_VIDEO_AVC);
            avcCodecProfilePref.setVisible(MediaFormat.MIMETYPE_VIDEO_AVC.equals(videoType));
            hevcCodecProfilePref.setVisible(MediaFormat.MIMETYPE_VIDEO_HEVC.equals(videoType));
            calculateBitrate(ctx);
        } else if (USE_BITRATE_TABLE_KEY.equals(key)) {
            final SwitchPreference useBitrateTablePref = findPreference(USE_BITRATE_TABLE_KEY);
            final EditTextPreference bitratePref = findPreference(ctx.getString(R.string.bitrate_key));
            if (useBitrateTablePref == null || bitratePref == null) {
                return;
            }
            // Recomputes first so that turning the table on fills in its value before the field is
            // disabled.
            calculateBitrate(ctx);
            bitratePref.setEnabled(!useBitrateTablePref.isChecked());
        } else if (CAM_KEY.equals(key) || VIDEO_SIZE_KEY.equals(key) || FPS_RANGE_KEY.equals(key) || CONCURRENT_CAM_VIDEO_SIZE_KEY.equals(key) || CONCURRENT_CAM_FPS_KEY.equals(key)) {
            calculateBitrate(ctx);
        } else if (LIVE_ROTATION_KEY.equals(key)) {
            // setup live rotation mode
            final SwitchPreference liveRotationPref = findPreference(LIVE_ROTATION_KEY);
            final ListPreference liveRotationModePref = findPreference(getString(R.string.live_rotation_mode_key));
            if (liveRotationPref == null || liveRotationModePref == null) {
                return;
            }
            liveRotationModePref.setVisible(liveRotationPref.isChecked());
        } else if (CONCURRENT_CAMERA_MODE_KEY.equals(key)) {
            // The mode selector stays visible, and the concurrent category replaces the
            // single-camera one unless the mode is OFF; the bitrate is recomputed because its size
            // and fps now come from a different source.
            showConcurrentCameras(true, SettingsUtils.concurrentCameraMode(ctx) != Streamer.CONCURRENT_CAMERA_MODE.OFF);
            calculateBitrate(ctx);
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Horizon is read before the edit removes it, because the restart dialog depends on
            // its value from before the change.
            final boolean horizonChecked = defaultSharedPreferences.getBoolean(ctx.getString(R.string.horizon_key), Boolean.parseBoolean(ctx.getString(R.string.horizon_default)));
            defaultSharedPreferences.edit()
                    .remove(ctx.getString(R.string.camera_api_key))
                    .remove(ctx.getString(R.string.horizon_key))
                    .apply();
            if (horizonChecked) {
                showRestartDialog(R.string.service_restart_info);
            }
        } else if (CONCURRENT_CAM_SET_KEY.equals(key)) {
            final ListPreference concurrentCamSetPref = findPreference(ctx.getString(R.string.concurrent_cam_set_key));
            if (concurrentCamSetPref == null) {
                return;
            }
            // Resetting every selector to the dummy value first makes
            // populateConcurrentCamerasSelectors fall back to its defaults for the new set: the
            // first and second ids, the default or first fps, and the last size.
            unsetConcurrentCamerasSelectors(ctx);
            populateConcurrentCamerasSelectors(ctx, concurrentCamSetPref.getValue());
            calculateBitrate(ctx);
        } else if (CONCURRENT_CAM_HOST_KEY.equals(key)) {
            // true means the host was changed and the guest may need to move; false is the
            // reverse.
            selectOtherCamera(ctx, true);
        } else if (CONCURRENT_CAM_GUEST_KEY.equals(key)) {
            selectOtherCamera(ctx, false);
        }
    }

    /**
     * Refreshes each summary once. The camera key comes before the video size key because it
     * rebuilds the size list that the size summary reads.
     */
    private void updateAll() {
        updateSummary(getString(R.string.concurrent_camera_mode_key));
        updateSummary(getString(R.string.cam_key));
        updateSummary(getString(R.string.video_size_key));
        updateSummary(getString(R.string.video_orientation_key));
        updateSummary(getString(R.string.live_rotation_mode_key));
        updateSummary(getString(R.string.focus_mode_key));
        updateSummary(getString(R.string.awb_mode_key));
        updateSummary(getString(R.string.antibanding_mode_key));
        updateSummary(getString(R.string.concurrent_cam_video_orientation_key));
        updateSummary(getString(R.string.bitrate_key));
        updateSummary(getString(R.string.video_bitrate_mode_key));
        updateSummary(getString(R.string.key_frame_interval_key));
        updateSummary(getString(R.string.video_codec_key));
        updateSummary(getString(R.string.avc_codec_profile_key));
        updateSummary(getString(R.string.hevc_codec_profile_key));
        updateSummary(getString(R.string.video_stabilization_mode_key));
        updateSummary(getString(R.string.optical_stabilization_mode_key));
        updateSummary(getString(R.string.noise_reduction_mode_key));
        updateSummary(getString(R.string.adaptive_bitrate_key));
    }

    /**
     * Fills both profile lists from the encoders, restores each stored profile (default
     * option_value_none), and shows only the list for the current codec.
     */
    private void initProfilesList(final Context ctx) {
        final ListPreference avcCodecProfilePref = findPreference(getString(R.string.avc_codec_profile_key));
        final ListPreference hevcCodecProfilePref = findPreference(getString(R.string.hevc_codec_profile_key));
        if (avcCodecProfilePref == null || hevcCodecProfilePref == null) {
            return;
        }
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String videoType = SettingsUtils.videoType(ctx);

        fillProfileslist(avcCodecProfilePref, MediaFormat.MIMETYPE_VIDEO_AVC, SettingsUtils.AVC_PROFILES, SettingsUtils.AVC_LEVELS);
        avcCodecProfilePref.setValue(sharedPreferences.getString(getString(R.string.avc_codec_profile_key), getString(R.string.option_value_none)));
        avcCodecProfilePref.setVisible(MediaFormat.MIMETYPE_VIDEO_AVC.equals(videoType));

        fillProfileslist(hevcCodecProfilePref, MediaFormat.MIMETYPE_VIDEO_HEVC, SettingsUtils.HEVC_PROFILES, SettingsUtils.HEVC_LEVELS);
        hevcCodecProfilePref.setValue(sharedPreferences.getString(getString(R.string.hevc_codec_profile_key), getString(R.string.option_value_none)));
        hevcCodecProfilePref.setVisible(MediaFormat.MIMETYPE_VIDEO_HEVC.equals(videoType));
    }

    /**
     * Fills a profile list for one mime type with a "none" entry plus one entry per supported
     * profile level whose profile has a name in the map. Below API 21 or with no encoder it
     * returns early, leaving the list as it was.
     */
    private void fillProfileslist(final ListPreference listPreference,
                                  final String mimeType,
                                  final Map<Integer, String> profiles,
                                  final Map<Integer, String> levels) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        MediaCodecInfo mediaCodecInfo = SettingsUtils.selectCodec(mimeType);
        if (mediaCodecInfo == null) {
            return;
        }

        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> entryValues = new ArrayList<>();
        entries.add(getString(R.string.option_none));
        entryValues.add(getString(R.string.option_value_none));
        int profileCount = 0;

        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(mimeType);
        // The capabilities list profile and level pairs, so a profile reported at several levels
        // is added once per level.
        for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
            String profileName = profiles.get(profileLevel.profile);
            if (profileName != null) {
                entries.add(profileName);
                entryValues.add(Integer.toString(profileLevel.profile));
                profileCount++;
            }
        }

        // toArray fills the pre-sized arrays, giving the CharSequence arrays that ListPreference
        // needs.
        CharSequence[] charEntries = new CharSequence[entries.size()];
        charEntries = entries.toArray(charEntries);
        CharSequence[] charValues = new CharSequence[entryValues.size()];
        charValues = entryValues.toArray(charValues);
        listPreference.setEntries(charEntries);
        listPreference.setEntryValues(charValues);
        // Enabled only when at least two named profile entries were added; with none or one, only
        // "none" or a single fixed choice would remain.
        listPreference.setEnabled(profileCount > 1);
    }

    /**
     * Writes the table's recommended bitrate into the bitrate field, but only while the table
     * switch is on; with the switch off, the user's own value stays.
     */
    private void calculateBitrate(final Context ctx) {

        if (this.cameraList == null) {
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean useBitrateTable = sharedPreferences.getBoolean(ctx.getString(R.string.use_bitrate_table_key), Boolean.parseBoolean(ctx.getString(R.string.use_bitrate_table_default)));
        if (!useBitrateTable) {
            return;
        }

        // May be 0 when no active camera is found, and 0 is then written as the bitrate text.
        int bitrate = recommendedBitrateKbps(ctx);

        final EditTextPreference bitratePref = findPreference(getString(R.string.bitrate_key));
        if (bitratePref != null) {
            bitratePref.setText(Integer.toString(bitrate));
        }
    }

    /**
     * Picks the source of resolution and fps: the active camera's chosen size and fps when
     * concurrent mode is OFF, otherwise the concurrent size and fps settings. Only the height, the
     * fps and the codec type feed the table lookup.
     */
    private int recommendedBitrateKbps(final Context ctx) {

        final Streamer.CONCURRENT_CAMERA_MODE concurrentCameraMode = SettingsUtils.concurrentCameraMode(ctx);

        final String videoType = SettingsUtils.videoType(ctx);

        Streamer.Size videoSize;
        float videoFps;
        if (concurrentCameraMode == Streamer.CONCURRENT_CAMERA_MODE.OFF) {
            CameraInfo cameraInfo = SettingsUtils.getActiveCameraInfo(ctx, this.cameraList);
            if (cameraInfo == null) {
                return 0;
            }
            videoSize = SettingsUtils.findVideoSize(ctx, cameraInfo);
            videoFps = SettingsUtils.findFps(ctx, cameraInfo.fpsRanges);
        } else {
            videoSize = SettingsUtils.concurrentCameraVideoSize(ctx);
            videoFps = SettingsUtils.concurrentCameraFps(ctx);
        }
        return SettingsUtils.recommendedBitrateKbps(videoType, videoSize.height, videoFps);
    }

    /**
     * Builds exposure compensation labels in EV steps. Each stored value is the raw integer index
     * from minExposure to maxExposure, while the label is that index multiplied by exposureStep.
     */
    private void initExposure(final CameraInfo cameraInfo) {
        ListPreference exposureFactorPref = findPreference(getString(R.string.exposure_compensation_key));
        if (exposureFactorPref == null) {
            return;
        }

        if (cameraInfo == null) {
            exposureFactorPref.setEnabled(false);
            exposureFactorPref.setSummary(exposureFactorPref.getEntry());
            return;
        } else {
            exposureFactorPref.setEnabled(true);
        }

        // One entry per integer from minExposure to maxExposure inclusive; for example, min -4 and
        // max 4 give 4 + 4 + 1 = 9 entries.
        final String[] entries = new String[Math.abs(cameraInfo.minExposure) + cameraInfo.maxExposure + 1];
        final String[] entryValues = new String[entries.length];

        int index = 0;
        // Only the starting value is rounded, and each step then adds exposureStep. With min -4
        // and step 0.5 the labels run -2, -1.5, -1, -0.5, 0, +0.5 … +2.
        float fStep = cameraInfo.minExposure * cameraInfo.exposureStep;
        fStep = Math.round(fStep);
        // The pattern shows an explicit sign and at most one decimal; index 0 is labelled a plain
        // "0" instead.
        final DecimalFormat format = new DecimalFormat("+0.#;-0.#");

        for (int n = cameraInfo.minExposure; n <= cameraInfo.maxExposure; n++) {
            entryValues[index] = Integer.toString(n);
            entries[index] = (n == 0) ? "0" : format.format(fStep);
            fStep += cameraInfo.exposureStep;
            index++;
        }

        exposureFactorPref.setEntries(entries);
        exposureFactorPref.setEntryValues(entryValues);
        exposureFactorPref.setSummary(exposureFactorPref.getEntry());
    }

    /**
     * Concurrent cameras need the camera list and API 30 (R) or later. Otherwise the mode selector
     * and concurrent category are hidden and the single-camera category is shown.
     */
    private void initConcurrentCameras(final Context ctx) {
        // hide stuff
        boolean supported = this.cameraList != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        if (!supported) {
            showConcurrentCameras(false, false);
            return;
        }

        concurrentCameras.importConcurrentCameraCombinations(ctx, this.cameraList);
        boolean enableMode = false;
        // Selectors are filled only when the device reports a supported combination. The
        // concurrent category is shown only when the stored mode is not OFF.
        if (concurrentCameras.isSupported()) {
            if (SettingsUtils.concurrentCameraMode(ctx) != Streamer.CONCURRENT_CAMERA_MODE.OFF) {
                enableMode = true;
            }
            String cameraSetHash = initSetOfCameras(ctx);
            if (cameraSetHash != null) {
                populateConcurrentCamerasSelectors(ctx, cameraSetHash);
            }
        }
        showConcurrentCameras(concurrentCameras.isSupported(), enableMode);
    }

    /**
     * Fills the camera set list with each combination's hash as value and its display name as
     * label, and returns the value that ends up selected.
     */
    private String initSetOfCameras(final Context ctx) {
        final ListPreference concurrentCamSetPref = findPreference(ctx.getString(R.string.concurrent_cam_set_key));
        if (concurrentCamSetPref == null) {
            return null;
        }

        final List<String> cameraSetHashes = concurrentCameras.hashes();
        String cameraSetHash = concurrentCamSetPref.getValue();

        // input to ListPreference
        final String[] entries = new String[cameraSetHashes.size()];
        final String[] entryValues = Arrays.copyOf(cameraSetHashes.toArray(), cameraSetHashes.size(), String[].class);
        int index = 0;
        for (String hash : cameraSetHashes) {
            entries[index] = concurrentCameras.displayName(hash);
            index++;
        }
        concurrentCamSetPref.setEntries(entries);
        concurrentCamSetPref.setEntryValues(entryValues);
        // A stored hash that no longer exists is replaced by the first combination.
        if (!cameraSetHashes.contains(cameraSetHash)) {
            String defaultValue = entryValues[0];
            concurrentCamSetPref.setValue(defaultValue);
        }
        concurrentCamSetPref.setSummary(concurrentCamSetPref.getEntry());
        // With a single combination the list stays visible but cannot be changed.
        concurrentCamSetPref.setEnabled(cameraSetHashes.size() > 1);

        return concurrentCamSetPref.getValue();
    }

    /**
     * Puts all four concurrent selectors on the dummy value, which is not among the real options,
     * so the next populate call picks fresh defaults.
     */
    private void unsetConcurrentCamerasSelectors(final Context ctx) {
        final ListPreference concurrentCamHostPref = findPreference(ctx.getString(R.string.concurrent_cam_host_key));
        final ListPreference concurrentCamGuestPref = findPreference(ctx.getString(R.string.concurrent_cam_guest_key));
        final ListPreference concurrentCamFpsPref = findPreference(ctx.getString(R.string.concurrent_cam_fps_key));
        final ListPreference concurrentCamSizePref = findPreference(ctx.getString(R.string.concurrent_cam_video_size_key));
        if (concurrentCamHostPref == null || concurrentCamGuestPref == null || concurrentCamFpsPref == null || concurrentCamSizePref == null) {
            return;
        }

        String defValue = ctx.getString(R.string.concurrent_cam_dummy);

        // input to ListPreference
        concurrentCamHostPref.setValue(defValue);
        concurrentCamGuestPref.setValue(defValue);
        concurrentCamFpsPref.setValue(defValue);
        concurrentCamSizePref.setValue(defValue);
    }

    /**
     * Fills host, guest, fps and size selectors for one camera set; an unknown hash leaves them
     * untouched.
     */
    private void populateConcurrentCamerasSelectors(final Context ctx, final String cameraSetHash) {
        final ListPreference concurrentCamHostPref = findPreference(ctx.getString(R.string.concurrent_cam_host_key));
        final ListPreference concurrentCamGuestPref = findPreference(ctx.getString(R.string.concurrent_cam_guest_key));
        final ListPreference concurrentCamFpsPref = findPreference(ctx.getString(R.string.concurrent_cam_fps_key));
        final ListPreference concurrentCamSizePref = findPreference(ctx.getString(R.string.concurrent_cam_video_size_key));
        if (concurrentCamHostPref == null || concurrentCamGuestPref == null || concurrentCamFpsPref == null || concurrentCamSizePref == null) {
            return;
        }
        if (!concurrentCameras.hashes().contains(cameraSetHash)) {
            return;
        }

        final List<String> cameraPair = concurrentCameras.cameraIds(cameraSetHash);
        String[] entries = Arrays.copyOf(cameraPair.toArray(), cameraPair.size(), String[].class);
        concurrentCamHostPref.setEntries(entries);
        concurrentCamHostPref.setEntryValues(entries);
        concurrentCamGuestPref.setEntries(entries);
        concurrentCamGuestPref.setEntryValues(entries);
        // Host and guest share the same ids. If either current value is not in this pair, both are
        // reset together to the first and second ids so they stay different.
        if (!cameraPair.contains(concurrentCamHostPref.getValue()) || !cameraPair.contains(concurrentCamGuestPref.getValue())) {
            concurrentCamHostPref.setValue(entries[0]);
            concurrentCamGuestPref.setValue(entries[1]);
        }
        concurrentCamHostPref.setSummary(concurrentCamHostPref.getEntry());
        concurrentCamGuestPref.setSummary(concurrentCamGuestPref.getEntry());

        List<String> concurrentFps = concurrentCameras.fps(cameraSetHash);
        entries = Arrays.copyOf(concurrentFps.toArray(), concurrentFps.size(), String[].class);
        concurrentCamFpsPref.setEntries(entries);
        concurrentCamFpsPref.setEntryValues(entries);
        if (!concurrentFps.contains(concurrentCamFpsPref.getValue())) {
            String defFps = ctx.getString(R.string.default_fps);
            // The fps value is kept if it is offered; otherwise the default_fps string is used
            // when listed, else the first entry.
            concurrentCamFpsPref.setValue(concurrentFps.contains(defFps) ? defFps : entries[0]);
        }
        concurrentCamFpsPref.setSummary(concurrentCamFpsPref.getEntry());
        concurrentCamFpsPref.setEnabled(concurrentFps.size() > 1);

        List<Streamer.Size> videoSizes = concurrentCameras.videoSizes(cameraSetHash);
        final String[] videoSizeEntries = new String[videoSizes.size()];
        final String[] videoSizeEntryValues = new String[videoSizes.size()];
        int index = 0;
        for (Streamer.Size videoSize : videoSizes) {
            videoSizeEntries[index] = videoSize.toString();
            // Stored values are heights as strings, while the labels show the full size, so two
            // sizes with the same height share one value.
            videoSizeEntryValues[index] = Integer.toString(videoSize.height);
            index++;
        }
        concurrentCamSizePref.setEntries(videoSizeEntries);
        concurrentCamSizePref.setEntryValues(videoSizeEntryValues);
        if (!Arrays.asList(videoSizeEntryValues).contains(concurrentCamSizePref.getValue())) {
            // A missing or dummy size falls back to the last entry in the list.
            String videoSize = videoSizeEntryValues[videoSizeEntryValues.length - 1];
            concurrentCamSizePref.setValue(videoSize);
        }

        concurrentCamSizePref.setSummary(concurrentCamSizePref.getEntry());
        concurrentCamSizePref.setEnabled(videoSizes.size() > 1);
    }

    /**
     * Keeps host and guest on different cameras after one of them changes. source true means the
     * host changed and the guest is the one adjusted.
     */
    private void selectOtherCamera(final Context ctx, boolean source) {

        final ListPreference concurrentCamHostPref = findPreference(ctx.getString(R.string.concurrent_cam_host_key));
        final ListPreference concurrentCamGuestPref = findPreference(ctx.getString(R.string.concurrent_cam_guest_key));
        if (concurrentCamHostPref == null || concurrentCamGuestPref == null) {
            return;
        }

        final ListPreference sourcePref = (source ? concurrentCamHostPref : concurrentCamGuestPref);
        final ListPreference targetPref = (source ? concurrentCamGuestPref : concurrentCamHostPref);

        final String sourceValue = sourcePref.getValue();
        String targetValue = targetPref.getValue();

        // keep host and guest on different cameras
        if (sourceValue.equals(targetValue)) {
            // The target moves to the first entry that differs from the source; for example, with
            // ids 0 and 1, picking host 1 while the guest is 1 moves the guest to 0.
            for (CharSequence entry : targetPref.getEntryValues()) {
                if (!sourceValue.contentEquals(entry)) {
                    targetPref.setValue(entry.toString());
                    break;
                }
            }
        }

        concurrentCamHostPref.setSummary(concurrentCamHostPref.getEntry());
        concurrentCamGuestPref.setSummary(concurrentCamGuestPref.getEntry());
    }

    /**
     * showMode controls the mode selector. showCamera swaps the single-camera category for the
     * concurrent one, and the concurrent category also requires showMode.
     */
    private void showConcurrentCameras(boolean showMode, boolean showCamera) {

        final ListPreference concurrentCamerasModePref = findPreference(getString(R.string.concurrent_camera_mode_key));
        final PreferenceCategory cameraPref = findPreference(getString(R.string.pref_category_camera_key));
        final PreferenceCategory concurrentCamerasPref = findPreference(getString(R.string.pref_category_concurrent_camera_key));
        if (concurrentCamerasModePref == null || cameraPref == null || concurrentCamerasPref == null) {
            return;
        }

        concurrentCamerasModePref.setVisible(showMode);
        cameraPref.setVisible(!showCamera);
        concurrentCamerasPref.setVisible(showMode && showCamera);
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_video;
    }
}
