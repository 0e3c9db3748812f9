package cn.renridex.streamer.cameramanager;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;

import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGLBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the streamer its cameras: the active one first, then those a flip goes through.
 */
public final class CameraListUtils {
    private static final String TAG = "CameraListUtils";

    private CameraListUtils() {
    }

    /**
     * The flip cameras are the ones checked on the camera selection screen (sub_cameras_list_key,
     * Camera2: a JSON list of {"id", optional "physical_id"}); without that list, every other
     * camera. Each gets the video size (or its nearest size) and the chosen frame rate range when
     * it offers them. True when there is a camera to flip to.
     */
    public static boolean addCameras(Context context, StreamerGLBuilder builder, List<CameraInfo> cameras,
                                     CameraInfo activeCamera, Streamer.Size videoSize, boolean camera2) {
        Streamer.FpsRange fpsRange = SettingsUtils.fpsRange(context);
        Map<String, CameraInfo> lenses = CameraInfo.toMap(cameras, true);
        // The active camera gets the exact video size. The other cameras get their nearest offered
        // size.
        builder.addCamera(activeCamera.cameraId, null, videoSize, offered(activeCamera, fpsRange));
        // Counts the active camera, so a flip is possible only when count goes above 1.
        int count = 1;

        // The selection list is read only for Camera2. Legacy always flips through every other
        // camera.
        String selected = camera2 ? PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.sub_cameras_list_key), null) : null;
        if (selected != null) {
            try {
                JSONArray list = new JSONArray(selected);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    String id = item.getString("id");
                    String physicalId = item.has("physical_id") ? item.getString("physical_id") : null;
                    CameraInfo lens = lenses.get(CameraInfo.uuid(id, physicalId));
                    // Entries the device does not list are skipped. So is the active camera
                    // itself, while its physical lenses can still be added.
                    if (lens == null || (physicalId == null && id.equals(activeCamera.cameraId))) {
                        continue;
                    }
                    builder.addCamera(id, physicalId, nearestSize(lens, videoSize), offered(lens, fpsRange));
                    count++;
                }
                // A valid list is final even if it adds nothing. The all-cameras fallback is only
                // for a missing or malformed list.
                return count > 1;
            } catch (JSONException e) {
                // Falls through to every other camera. Cameras added before the error stay added.
                Log.e(TAG, "bad camera list " + selected, e);
            }
        }
        for (CameraInfo camera : cameras) {
            if (!camera.cameraId.equals(activeCamera.cameraId)) {
                builder.addCamera(camera.cameraId, null, nearestSize(camera, videoSize), offered(camera, fpsRange));
                count++;
            }
        }
        return count > 1;
    }

    /**
     * The host and guest cameras of the concurrent camera settings, at the given size and with a
     * frame rate range that tops out at fps; the host's id, or null when the pair is not set.
     */
    public static String addConcurrentCameras(Context context, StreamerGLBuilder builder, List<CameraInfo> cameras,
                                              Streamer.Size videoSize, float fps) {
        Map<String, CameraInfo> byId = CameraInfo.toMap(cameras, false);
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.concurrent_cam_host_key), null);
        String guest = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.concurrent_cam_guest_key), null);
        // Both ids must be set, differ, and be logical camera ids. toMap is built here without
        // physical lenses.
        if (host == null || guest == null || host.equals(guest) || !byId.containsKey(host) || !byId.containsKey(guest)) {
            return null;
        }
        builder.addCamera(host, null, videoSize, rangeFor(byId.get(host), fps));
        builder.addCamera(guest, null, videoSize, rangeFor(byId.get(guest), fps));
        return host;
    }

    private static Streamer.FpsRange offered(CameraInfo camera, Streamer.FpsRange range) {
        // A range the camera does not list, or no chosen range, gives null.
        return range != null && camera.fpsRanges != null && Arrays.asList(camera.fpsRanges).contains(range) ? range : null;
    }

    /**
     * A fixed range at fps if there is one, else the first range that tops out at it.
     */
    private static Streamer.FpsRange rangeFor(CameraInfo camera, float fps) {
        Streamer.FpsRange found = null;
        // fps is rounded. For 29.97 → 30, [15,30] and [30,30] both match and [30,30] wins. Null
        // when no range tops out at 30.
        for (Streamer.FpsRange range : camera.fpsRanges) {
            if (range.fpsMax == Math.round(fps)) {
                if (range.fpsMin == range.fpsMax) {
                    return range;
                }
                if (found == null) {
                    found = range;
                }
            }
        }
        return found;
    }

    private static Streamer.Size nearestSize(CameraInfo camera, Streamer.Size size) {
        Streamer.Size nearest = size;
        int distance = Integer.MAX_VALUE;
        for (Streamer.Size s : camera.recordSizes) {
            // Sums the width and height differences. For 1920x1080: 1920x1088 is 8 and 1280x720 is
            // 1000. Ties keep the first listed.
            int d = Math.abs(s.width - size.width) + Math.abs(s.height - size.height);
            if (d < distance) {
                distance = d;
                nearest = s;
            }
        }
        // A camera with no record sizes gets the requested size unchanged.
        return nearest;
    }
}
