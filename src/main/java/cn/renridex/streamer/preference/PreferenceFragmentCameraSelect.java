/*
 * Lets the user pick which back- and front-facing cameras, logical or physical, are included in
 * the camera selection. The selection is stored in default shared preferences as a JSON array of
 * objects with "id" and an optional "physical_id". Each resume rebuilds the screen from the camera
 * list and marks the stored entries as checked. Each pause writes the checked entries back and
 * drops the category references. If the stored data cannot be parsed, the stored value is removed.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import cn.renridex.streamer.R;
import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.cameramanager.CameraManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreferenceFragmentCameraSelect extends PreferenceFragmentBase {
    /**
     * Set in loadCameras and cleared in onPause. While null, putCameras writes nothing from it.
     */
    @Nullable
    private PreferenceCategory mFrontCameras;
    @Nullable
    private PreferenceCategory mBackCameras;

    @Override
    public void onCreatePreferences(@Nullable Bundle bundle, @Nullable String s) {
        addPreferencesFromResource(R.xml.pref_dummy);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Any JSONException from the stored text or from building keys clears the stored list,
            // so the next resume starts from an empty selection.
            loadCameras();
        } catch (JSONException ignored) {
            Context context = getCtx();

            if (context != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove(
                        getString(R.string.sub_cameras_list_key)).apply();
            }
        }
    }

    /*
     * {
     *   "id": <camera_id>,
     *   ["physical_id": <physical_camera_id>]
     * }
     */
    @Override
    public void onPause() {
        super.onPause();

        Context context = getCtx();

        if (context == null)
            return;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            JSONArray jcameras = new JSONArray();

            // Back cameras are written before front cameras, so the array keeps that order.
            putCameras(mBackCameras, jcameras);
            putCameras(mFrontCameras, jcameras);

            // An empty selection removes the key instead of storing "[]".
            if (jcameras.length() > 0) {
                sharedPreferences.edit().putString(
                        getString(R.string.sub_cameras_list_key),
                        jcameras.toString()).apply();

                Log.d("Settings", jcameras.toString());
            } else {
                sharedPreferences.edit().remove(
                        getString(R.string.sub_cameras_list_key)).apply();

                Log.d("Settings", "Don't flip between physical sub-cameras");
            }
        } catch (JSONException e) {
            sharedPreferences.edit().remove(getString(R.string.sub_cameras_list_key)).apply();
        } finally {
            // Runs even when serialization fails, so a pause without a new resume cannot write
            // stale categories.
            mBackCameras = mFrontCameras = null;
        }
    }

    private void loadCameras() throws JSONException {
        Context context = getCtx();

        if (context == null)
            return;

        String data = PreferenceManager.getDefaultSharedPreferences(context).getString(
                getString(R.string.sub_cameras_list_key),
                null
        );

        Set<Object> selected = new HashSet<>();

        if (data != null) {
            JSONArray jcameras = new JSONArray(data);

            for (int it = 0; it < jcameras.length(); it++) {
                final JSONObject jcamera = jcameras.getJSONObject(it);

                // Matching key is the id and the physical id joined by ":"; optString gives ""
                // when physical_id is absent, so a logical camera matches on "id:".
                selected.add(jcamera.getString("id") + ":" + jcamera.optString("physical_id"));
            }
        }

        // load items
        PreferenceScreen screen = getPreferenceScreen();
        // Cleared on every resume so checkboxes are not duplicated when the user returns to the
        // screen.
        screen.removeAll();

        mBackCameras = new PreferenceCategory(context);
        mBackCameras.setTitle(R.string.sub_cameras_back);
        screen.addPreference(mBackCameras);

        mFrontCameras = new PreferenceCategory(context);
        mFrontCameras.setTitle(R.string.sub_cameras_front);
        screen.addPreference(mFrontCameras);

        // Cameras whose lens faces neither front nor back, such as external ones, are skipped by
        // the continue.
        for (CameraInfo ci: CameraManager.getCameraList(context, true)) {
            PreferenceCategory parent;

            switch (ci.lensFacing) {
                case CameraCharacteristics.LENS_FACING_FRONT:
                    parent = mFrontCameras;
                    break;
                case CameraCharacteristics.LENS_FACING_BACK:
                    parent = mBackCameras;
                    break;
                default:
                    continue;
            }

            CheckBoxPreference checkBox = new CheckBoxPreference(context);
            // The key is the JSON object itself. putCameras parses it back and stores it
            // unchanged, so the saved entries have exactly this shape.
            checkBox.setKey(new JSONObject()
                    .put("id", ci.cameraId)
                    .toString());

            checkBox.setTitle(getString(R.string.logical_camera_list_item, ci.cameraId));
            // Not persistent, so the checkbox never writes its own value under its JSON key; its
            // state is saved only through the list written in onPause.
            checkBox.setPersistent(false);
            // A logical camera matches the "id:" form produced when physical_id is absent.
            checkBox.setChecked(selected.contains(ci.cameraId + ":"));
            parent.addPreference(checkBox);

            for (CameraInfo p: ci.physicalCameras) {
                checkBox = new CheckBoxPreference(context);
                checkBox.setKey(new JSONObject()
                        .put("id", ci.cameraId)
                        .put("physical_id", p.cameraId)
                        .toString());

                // The field of view is truncated to an int for the title, so 78.6 shows as 78.
                checkBox.setTitle(getString(
                        R.string.physical_camera_list_item,
                        (int) p.fov,
                        ci.cameraId,
                        p.cameraId
                ));

                checkBox.setPersistent(false);
                checkBox.setChecked(selected.contains(ci.cameraId + ":" + p.cameraId));

                parent.addPreference(checkBox);
            }
        }

        screen.addPreference(hintPreference(context,
                "select_cameras_hint",
                R.string.select_cameras_hint,
                true));

        // An empty category is hidden so no bare heading appears.
        mBackCameras.setVisible(mBackCameras.getPreferenceCount() > 0);
        mFrontCameras.setVisible(mFrontCameras.getPreferenceCount() > 0);
    }

    private void putCameras(@Nullable PreferenceCategory parent, JSONArray jcameras)
            throws JSONException {
        if (parent == null) return;

        for (int i = 0; i < parent.getPreferenceCount(); i++) {
            // The cast holds because loadCameras adds only CheckBoxPreference children to both
            // categories.
            CheckBoxPreference pref = (CheckBoxPreference) parent.getPreference(i);

            if (pref.isChecked()) {
                jcameras.put(new JSONObject(pref.getKey()));
            }
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_select_cameras;
    }
}
