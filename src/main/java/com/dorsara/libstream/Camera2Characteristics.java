/*
 * Caches one camera's static capabilities and uses them to fill in capture requests.
 * readCharacteristics copies the supported mode lists, frame rate ranges, exposure compensation
 * range, zoom limit, sensor area, lens facing and flash presence into fields, and it must run
 * before prepareCaptureRequest because the lists stay null until then. prepareCaptureRequest then
 * applies each setting from a FocusMode through setControlMode, which checks the requested value
 * against the device's list and may use a fallback instead. Manual extras such as exposure time,
 * focus distance or colour gains are written only when the requested OFF mode was itself accepted.
 */
package com.dorsara.libstream;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Range;

public class Camera2Characteristics {
    private final static String TAG = Camera2Characteristics.class.getSimpleName();
    /**
     * Exposure compensation limits in device steps; when null, setExposureCompensation writes
     * nothing at all.
     */
    private Range<Integer> mAeRange;
    private Range<Integer>[] mAvailFpsRanges;
    private int[] mAvailAntibandingModes;
    private int[] mAvailVideoStabilizationModes;
    private int[] mAvailOpticalStabilizationModes;
    private int[] mAvailNoiseReductionModes;
    private int[] mAvailAutoexposureModes;
    private int[] mAvailFocusModes;
    private int[] mAvailAwbModes;
    /**
     * Stays 1 until readCharacteristics overwrites it with the device's reported maximum digital
     * zoom.
     */
    private float mMaxZoom = 1f;
    /**
     * Active pixel array of the sensor as a rectangle, or null before characteristics are read.
     */
    private Rect mSensor;

    private boolean mLensFacingBack;
    private boolean mFlashAvailable;

    private String mUuid;

    void readCharacteristics(CameraCharacteristics cc, final String uuid) {
        // Any facing other than front, such as back or external, is recorded as back-facing.
        mLensFacingBack = cc.get(CameraCharacteristics.LENS_FACING) !=
                CameraCharacteristics.LENS_FACING_FRONT;

        mFlashAvailable = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

        mAvailFocusModes = cc.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        mAvailAwbModes = cc.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        mAvailAntibandingModes = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);

        mAvailVideoStabilizationModes = cc.get(CameraCharacteristics.
                CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        mAvailOpticalStabilizationModes = cc.get(CameraCharacteristics.
                LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        mAvailNoiseReductionModes = cc.get(CameraCharacteristics.
                NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);

        mAvailAutoexposureModes = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        mAvailFpsRanges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        mAeRange = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

        mMaxZoom = cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        mSensor = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // The identifier is only stored here and is not used by the rest of the shown code.
        mUuid = uuid;
    }

    /**
     * Each setter writes its own request key, so their order does not matter. Only the frame rate
     * and flash steps use the extra arguments.
     */
    void prepareCaptureRequest(CaptureRequest.Builder builder, FocusMode focusMode,
                               Streamer.FpsRange fpsRange, int flash) {
        setAutoexposureMode(builder, focusMode);
        setFocusMode(builder, focusMode);
        setAwbMode(builder, focusMode);
        setAntibandingMode(builder, focusMode);
        setVideoStabilizationMode(builder, focusMode);
        setOpticalStabilizationMode(builder, focusMode);
        setNoiseReductionMode(builder, focusMode);
        setExposureCompensation(builder, focusMode);
        // A frame rate range is applied only when it exactly equals one the device lists. For
        // example, 15..30 against a list of [15,30] and [30,30] is set, but 20..30 matches nothing
        // and leaves the builder's previous value in place.
        if (fpsRange != null) {
            Range<Integer> rng = new Range<>(fpsRange.fpsMin, fpsRange.fpsMax);
            for (Range<Integer> availableRange : getAvailFpsRanges()) {
                if (availableRange.equals(rng)) {
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, rng);
                }
            }
        }
        // A camera without a flash unit always gets FLASH_MODE_OFF, whatever mode the caller asked
        // for.
        if (!isFlashAvailable()) {
            flash = CaptureRequest.FLASH_MODE_OFF;
        }
        builder.set(CaptureRequest.FLASH_MODE, flash);
    }

    private static final String AUTOEXPOSURE_MODE_STR = "autoexposure_mode";
    private void setAutoexposureMode(CaptureRequest.Builder builder, FocusMode focusMode) {

        if (setControlMode(builder, CaptureRequest.CONTROL_AE_MODE,
                focusMode.aeMode, CaptureRequest.CONTROL_AE_MODE_ON, mAvailAutoexposureModes,
                AUTOEXPOSURE_MODE_STR)) {
            // Manual sensor values are written only when AE OFF was requested and supported. If
            // the device fell back to AE_MODE_ON, auto exposure stays in control and these values
            // are skipped.
            if (focusMode.aeMode == CaptureRequest.CONTROL_AE_MODE_OFF) {
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, focusMode.sensorExposureTime);
                builder.set(CaptureRequest.SENSOR_FRAME_DURATION, focusMode.sensorFrameDuration);
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, focusMode.sensorSensitivity);
            }
        }
    }

    private static final String FOCUS_MODE_STR = "focus_mode";
    private void setFocusMode(CaptureRequest.Builder builder, FocusMode focusMode) {

        if (setControlMode(builder, CaptureRequest.CONTROL_AF_MODE,
                focusMode.focusMode, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, mAvailFocusModes,
                FOCUS_MODE_STR)) {
            // A fixed focus distance is applied only when manual focus was accepted. Otherwise
            // continuous video autofocus may have been set as the fallback.
            if (focusMode.focusMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusMode.focusDistance);
            }
        }
    }

    private static final String AWB_MODE_STR = "awb_mode";
    private void setAwbMode(CaptureRequest.Builder builder, FocusMode focusMode) {

        if (setControlMode(builder, CaptureRequest.CONTROL_AWB_MODE,
                focusMode.awbMode, CaptureRequest.CONTROL_AWB_MODE_AUTO,
                mAvailAwbModes, AWB_MODE_STR)) {
            if (focusMode.awbMode == CaptureRequest.CONTROL_AWB_MODE_OFF) {
                RggbChannelVector rggbChannelVector = focusMode.colorCorrectionGains;
                // Gains are optional even in manual white balance; without them the device keeps
                // its own.
                if (rggbChannelVector != null) {
                    builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, rggbChannelVector);
                }
            }
        }
    }

    private static final String ANTIBANDING_MODE_STR = "antibanding_mode";
    private void setAntibandingMode(CaptureRequest.Builder builder, FocusMode focusMode) {

        // The boolean result is ignored here because no extra settings depend on antibanding being
        // accepted.
        setControlMode(builder, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                focusMode.antibandingMode, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF,
                mAvailAntibandingModes, ANTIBANDING_MODE_STR);
    }

    private static final String VIDEO_STABILIZATION_MODE_STR = "video_stabilization_mode";
    private void setVideoStabilizationMode(CaptureRequest.Builder builder, FocusMode focusMode) {

        setControlMode(builder, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                focusMode.videoStabilizationMode, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
                mAvailVideoStabilizationModes, VIDEO_STABILIZATION_MODE_STR);
    }

    private static final String OPTICAL_STABILIZATION_MODE_STR = "optical_stabilization_mode";
    private void setOpticalStabilizationMode(CaptureRequest.Builder builder, FocusMode focusMode) {

        setControlMode(builder, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                focusMode.opticalStabilizationMode, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF,
                mAvailOpticalStabilizationModes, OPTICAL_STABILIZATION_MODE_STR);
    }

    private static final String NOISE_REDUCTION_MODE_STR = "noise_reduction_mode";
    private void setNoiseReductionMode(CaptureRequest.Builder builder, FocusMode focusMode) {
        setControlMode(builder, CaptureRequest.NOISE_REDUCTION_MODE,
                focusMode.noiseReductionMode, CameraMetadata.NOISE_REDUCTION_MODE_OFF,
                mAvailNoiseReductionModes, NOISE_REDUCTION_MODE_STR);
    }

    private void setExposureCompensation(CaptureRequest.Builder builder, FocusMode focusMode) {
        // Clamps into the device range. With a range of -12..12, a request of 20 becomes 12 and
        // -15 becomes -12.
        if (mAeRange != null) {
            int targetValue = focusMode.exposureCompensation;
            if (targetValue < mAeRange.getLower()) {
                targetValue = mAeRange.getLower();
            }
            if (targetValue > mAeRange.getUpper()) {
                targetValue = mAeRange.getUpper();
            }
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, targetValue);
        }
    }

    // Returns true only if the requested value itself is supported; the fallback may still be applied.
    private boolean setControlMode(CaptureRequest.Builder builder, CaptureRequest.Key<Integer> key,
                                   int value, int fallbackValue, int[] modes, String debugStr) {
        // -1 leaves the control untouched
        if (value == -1) {
            return false;
        }

        boolean isAvailable = false;
        // Without a list of supported modes, nothing is written and the builder keeps its current
        // value.
        if (modes == null) {
            return isAvailable;
        }

        for (int mode : modes) {
            if (mode == value) {
                isAvailable = true;
                break;
            }
        }

        // With modes {0,1,3}, value 2 and fallback 3, the fallback 3 is written and false is
        // returned. With fallback 4 instead, nothing is written at all.
        int targetValue = value;
        boolean isSet = isAvailable;
        if (!isAvailable) {
            for (int mode : modes) {
                if (mode == fallbackValue) {
                    targetValue = fallbackValue;
                    isSet = true;
                    break;
                }
            }
        }
        if (isSet) {
            builder.set(key, targetValue);
        }

        // Callers treat false as "do not apply the manual extras", even when the fallback mode was
        // set.
        return isAvailable;
    }

    /**
     * Returns the cached array itself rather than a copy, so it is null until characteristics are
     * read.
     */
    Range<Integer>[] getAvailFpsRanges() {
        return mAvailFpsRanges;
    }

    boolean isFlashAvailable() {
        return mFlashAvailable;
    }

    boolean isLensFacingBack() {
        return mLensFacingBack;
    }

    float getMaxZoom() {
        return mMaxZoom;
    }

    Rect getSensor() {
        return mSensor;
    }
}
