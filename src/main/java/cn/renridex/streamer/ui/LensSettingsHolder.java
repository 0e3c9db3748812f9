/*
 * Keeps one process-wide map from a lens uuid to its LensSettings. init rebuilds the map from a
 * camera list, and callers read it by uuid or by camera id plus lens name.
 */
package cn.renridex.streamer.ui;

import cn.renridex.streamer.cameramanager.CameraInfo;

import com.dorsara.libstream.FocusMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LensSettingsHolder {
    private static final LensSettingsHolder holder = new LensSettingsHolder();
    private final Map<String, LensSettings> settings = new HashMap<>();

    static public LensSettingsHolder getInstance() {
        return holder;
    }

    public LensSettings get(String uuid) {
        // Returns null for a uuid init has not stored, including before the first init.
        return settings.get(uuid);
    }

    public LensSettings get(String cameraId, String lensName) {
        return settings.get(CameraInfo.uuid(cameraId, lensName));
    }

    public void init(final List<CameraInfo> cameraList, FocusMode focusMode) {
        final Map<String, CameraInfo> cameraInfoMap = CameraInfo.toMap(cameraList, true);
        // Clearing first drops settings for lenses no longer in the list.
        settings.clear();
        for (String uuid: cameraInfoMap.keySet()) {
            final CameraInfo cameraInfo = cameraInfoMap.get(uuid);
            // Touch autofocus is enabled only when the lens reports a positive minimum focus
            // distance; every lens gets the same focusMode.
            boolean canTouchAF = cameraInfo.minimumFocusDistance > 0;
            settings.put(uuid, new LensSettings(canTouchAF, focusMode));
        }
    }
}
