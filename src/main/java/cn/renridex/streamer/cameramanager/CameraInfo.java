package cn.renridex.streamer.cameramanager;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a camera (or a physical lens of a logical camera) offers, as read by CameraManager.
 */
public class CameraInfo {
    public String cameraId;
    /**
     * CameraCharacteristics.LENS_FACING_*: 0 front, 1 back, 2 external.
     */
    public int lensFacing;
    /**
     * Empty unless the camera is a logical multi-camera read through Camera2 on Android 9 or
     * later.
     */
    public List<CameraInfo> physicalCameras = new ArrayList<>();
    /**
     * Horizontal field of view in degrees.
     */
    public float fov;
    public Streamer.FpsRange[] fpsRanges;
    public Streamer.Size[] recordSizes;
    public int minExposure;
    public int maxExposure;
    public float exposureStep;
    /**
     * Diopters; 0 means fixed focus.
     */
    public float minimumFocusDistance;
    /**
     * 1 means no digital zoom. isZoomSupported is true only above 1.
     */
    public float maxZoom = 1;
    public boolean isZoomSupported;
    public boolean isTorchSupported;

    /**
     * The key of a camera, or of one of its physical lenses: "0", "0:2".
     */
    public static String uuid(String cameraId, String physicalId) {
        // A physical lens is keyed under its logical camera, so the same physical id under two
        // logical cameras gives two keys.
        return physicalId == null ? cameraId : cameraId + ":" + physicalId;
    }

    /**
     * Cameras by uuid, in list order; with includePhysical also their physical lenses.
     */
    public static Map<String, CameraInfo> toMap(List<CameraInfo> cameras, boolean includePhysical) {
        Map<String, CameraInfo> map = new LinkedHashMap<>();
        for (CameraInfo info : cameras) {
            // A repeated key replaces the value but keeps its first position in the order.
            map.put(uuid(info.cameraId, null), info);
            if (includePhysical) {
                for (CameraInfo physical : info.physicalCameras) {
                    map.put(uuid(info.cameraId, physical.cameraId), physical);
                }
            }
        }
        return map;
    }
}
