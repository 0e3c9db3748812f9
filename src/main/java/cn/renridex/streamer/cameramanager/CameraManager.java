/*
 * Reads the device's cameras into CameraInfo objects, through Camera2 or through the legacy Camera
 * API. The Camera2 way reads the characteristics of each id, and from Android 9 on it also reads
 * each physical lens of a logical multi-camera into physicalCameras. The legacy way opens each
 * camera in turn to read its parameters and keeps what it read in a static cache by index. When a
 * camera cannot be opened, the cached entry is used instead. Errors are logged rather than thrown,
 * and missing values leave zero, one or empty-array defaults.
 */
package cn.renridex.streamer.cameramanager;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import com.dorsara.libstream.Streamer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the device's cameras with what each offers, through Camera2 (with the physical lenses of
 * logical cameras) or the legacy Camera API.
 */
public final class CameraManager {
    private static final String TAG = "CameraManager";
    /**
     * Legacy cameras can only be read while nobody has them open, so what was read is kept.
     */
    private static final Map<Integer, CameraInfo> sCamera1Cache = new HashMap<>();

    private CameraManager() {
    }

    /**
     * Each call builds a new list, which may be empty.
     */
    public static List<CameraInfo> getCameraList(Context context, boolean camera2) {
        return camera2 ? getCamera2List(context) : getCamera1List();
    }

    private static List<CameraInfo> getCamera2List(Context context) {
        List<CameraInfo> list = new ArrayList<>();
        android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // With no camera service the result is an empty list.
        if (manager == null) {
            return list;
        }
        // One failing id ends the loop; the cameras read before it stay in the list.
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(id);
                CameraInfo info = fromCharacteristics(id, cc);
                // Physical lenses are read only from Android 9 on and only for logical
                // multi-cameras; each gets its own info with the physical id as its cameraId.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isLogicalMultiCamera(cc)) {
                    for (String physicalId : cc.getPhysicalCameraIds()) {
                        info.physicalCameras.add(fromCharacteristics(physicalId, manager.getCameraCharacteristics(physicalId)));
                    }
                }
                list.add(info);
            }
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.e(TAG, "cannot read the cameras", e);
        }
        return list;
    }

    private static boolean isLogicalMultiCamera(CameraCharacteristics cc) {
        int[] capabilities = cc.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null) {
            for (int capability : capabilities) {
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                    return true;
                }
            }
        }
        return false;
    }

    private static CameraInfo fromCharacteristics(String id, CameraCharacteristics cc) {
        CameraInfo info = new CameraInfo();
        info.cameraId = id;
        Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
        // A camera with no LENS_FACING value is treated as external (2).
        info.lensFacing = facing == null ? CameraCharacteristics.LENS_FACING_EXTERNAL : facing;

        Range<Integer>[] ranges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // A missing value gives an empty array, never null, so callers can loop over it.
        info.fpsRanges = new Streamer.FpsRange[ranges == null ? 0 : ranges.length];
        for (int i = 0; i < info.fpsRanges.length; i++) {
            info.fpsRanges[i] = new Streamer.FpsRange(ranges[i].getLower(), ranges[i].getUpper());
        }

        StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // MediaRecorder sizes come first; SurfaceTexture sizes are used only when those are null.
        Size[] sizes = map == null ? null : map.getOutputSizes(MediaRecorder.class);
        if (sizes == null && map != null) {
            sizes = map.getOutputSizes(SurfaceTexture.class);
        }
        info.recordSizes = new Streamer.Size[sizes == null ? 0 : sizes.length];
        for (int i = 0; i < info.recordSizes.length; i++) {
            info.recordSizes[i] = new Streamer.Size(sizes[i].getWidth(), sizes[i].getHeight());
        }

        // Compensation is counted in steps; both limits stay 0 when the range is missing.
        Range<Integer> exposure = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (exposure != null) {
            info.minExposure = exposure.getLower();
            info.maxExposure = exposure.getUpper();
        }
        Rational step = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // A step of 1/3 becomes about 0.333.
        info.exposureStep = step == null ? 0 : step.floatValue();

        Float focus = cc.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        info.minimumFocusDistance = focus == null ? 0 : focus;
        Float zoom = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        info.maxZoom = zoom == null ? 1 : zoom;
        // Zoom counts as supported only above 1x digital zoom.
        info.isZoomSupported = info.maxZoom > 1;
        Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        info.isTorchSupported = flash != null && flash;

        SizeF sensor = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = cc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        // The sensor width and a positive first focal length are both needed; otherwise fov stays
        // 0.
        if (sensor != null && focalLengths != null && focalLengths.length > 0 && focalLengths[0] > 0) {
            // Example: a 6.4 mm wide sensor with a 4.0 mm lens gives atan(6.4 / 8.0) = 38.66°,
            // doubled to 77.3°.
            info.fov = (float) Math.toDegrees(2 * Math.atan(sensor.getWidth() / (2 * focalLengths[0])));
        }
        return info;
    }

    /**
     * Each camera is opened just long enough to read its parameters; the finally block releases it
     * whether or not the read worked.
     */
    @SuppressWarnings("deprecation")
    private static List<CameraInfo> getCamera1List() {
        List<CameraInfo> list = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            CameraInfo info;
            Camera camera = null;
            try {
                // Throws when another user already holds the camera.
                camera = Camera.open(i);
                info = fromParameters(camera.getParameters());
                // Each successful read replaces the cached entry for that index.
                sCamera1Cache.put(i, info);
            } catch (RuntimeException e) {
                // Open elsewhere (the streamer): use what was read before, or the bare camera.
                info = sCamera1Cache.get(i);
                // Never read before: empty arrays keep callers that loop over them from meeting
                // null.
                if (info == null) {
                    info = new CameraInfo();
                    info.fpsRanges = new Streamer.FpsRange[0];
                    info.recordSizes = new Streamer.Size[0];
                }
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
            // Id and facing come from Camera.CameraInfo, which needs no open camera, so they are
            // set on cached and bare entries alike.
            info.cameraId = Integer.toString(i);
            // Anything not front-facing counts as back; this path never reports an external
            // camera.
            info.lensFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            list.add(info);
        }
        return list;
    }

    /**
     * Frame rates are in thousandths, as the legacy API reports them.
     */
    @SuppressWarnings("deprecation")
    private static CameraInfo fromParameters(Camera.Parameters params) {
        CameraInfo info = new CameraInfo();
        // For example, 15 to 30 fps is reported as [15000, 30000].
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        info.fpsRanges = new Streamer.FpsRange[ranges == null ? 0 : ranges.size()];
        for (int i = 0; i < info.fpsRanges.length; i++) {
            int[] range = ranges.get(i);
            info.fpsRanges[i] = new Streamer.FpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        List<Camera.Size> sizes = params.getSupportedVideoSizes();
        // Null when the camera has no separate video sizes; preview sizes are used then.
        if (sizes == null) {
            sizes = params.getSupportedPreviewSizes();
        }
        info.recordSizes = new Streamer.Size[sizes == null ? 0 : sizes.size()];
        for (int i = 0; i < info.recordSizes.length; i++) {
            info.recordSizes[i] = new Streamer.Size(sizes.get(i).width, sizes.get(i).height);
        }
        info.minExposure = params.getMinExposureCompensation();
        info.maxExposure = params.getMaxExposureCompensation();
        info.exposureStep = params.getExposureCompensationStep();
        // The legacy API has no focus range: a lens that can autofocus gets a nominal 10 cm.
        List<String> focusModes = params.getSupportedFocusModes();
        info.minimumFocusDistance = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ? 10 : 0;
        if (params.isZoomSupported() && params.getZoomRatios() != null) {
            // The ratios are hundredths indexed by zoom step, so the entry at getMaxZoom is the
            // largest: 400 becomes 4.0.
            info.maxZoom = params.getZoomRatios().get(params.getMaxZoom()) / 100f;
        }
        info.isZoomSupported = info.maxZoom > 1;
        List<String> flashModes = params.getSupportedFlashModes();
        info.isTorchSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        // The angle in degrees, as the driver reports it.
        info.fov = params.getHorizontalViewAngle();
        return info;
    }
}
