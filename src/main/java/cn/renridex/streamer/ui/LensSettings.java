package cn.renridex.streamer.ui;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;

import com.dorsara.libstream.FocusMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Focus, exposure and white balance locks of one lens (Camera2). A lock fixes the values the
 * camera had reached: save() keeps the automatic settings, lock() turns the locked controls to
 * manual with the captured values, unlock() brings the saved settings back.
 */
public class LensSettings {
    public boolean focusLocked;
    public boolean exposureLocked;
    public boolean wbLocked;
    /**
     * The colour temperature slider position, 0..100.
     */
    public int awbFactor = 50;

    private final boolean mCanTouchAF;
    private int mFocusMode;
    private float mFocusDistance;
    private int mAeMode;
    private long mSensorExposureTime;
    private long mSensorFrameDuration;
    private int mSensorSensitivity;
    private int mAwbMode;
    private RggbChannelVector mColorCorrectionGains;

    public LensSettings(boolean canTouchAF, FocusMode focusMode) {
        mCanTouchAF = canTouchAF;
        // Saving at once gives unlock() the automatic settings to restore even if nothing was ever
        // locked.
        save(focusMode);
    }

    public boolean hasActiveLock() {
        return focusLocked || exposureLocked || wbLocked;
    }

    /**
     * A fixed-focus lens has nothing to lock.
     */
    public boolean isFocusLockSupported() {
        return mCanTouchAF;
    }

    /**
     * This is what unlock() restores. Call it only while nothing is locked, since lock() writes
     * manual values into fm and saving then would keep them.
     */
    public void save(FocusMode fm) {
        mFocusMode = fm.focusMode;
        mFocusDistance = fm.focusDistance;
        mAeMode = fm.aeMode;
        mSensorExposureTime = fm.sensorExposureTime;
        mSensorFrameDuration = fm.sensorFrameDuration;
        mSensorSensitivity = fm.sensorSensitivity;
        mAwbMode = fm.awbMode;
        mColorCorrectionGains = fm.colorCorrectionGains;
    }

    /**
     * Every lock is cleared, including ones that were already off.
     */
    public void unlock(FocusMode fm) {
        fm.focusMode = mFocusMode;
        fm.focusDistance = mFocusDistance;
        fm.aeMode = mAeMode;
        fm.sensorExposureTime = mSensorExposureTime;
        fm.sensorFrameDuration = mSensorFrameDuration;
        fm.sensorSensitivity = mSensorSensitivity;
        fm.awbMode = mAwbMode;
        fm.colorCorrectionGains = mColorCorrectionGains;
        focusLocked = false;
        exposureLocked = false;
        wbLocked = false;
    }

    /**
     * Copies the focus distance, exposure and white balance gains of the capture result into fm
     * for each lock that is on; a value the camera did not report leaves that control as it was.
     */
    public void lock(FocusMode fm, TotalCaptureResult result) {
        Float distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
        if (focusLocked && distance != null) {
            // With AF off, Camera2 uses the focus distance given in the request.
            fm.focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
            fm.focusDistance = distance;
        }
        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Long frameDuration = result.get(CaptureResult.SENSOR_FRAME_DURATION);
        Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
        // All three exposure values must be present, so AE is never turned off with a mix of
        // captured and older values.
        if (exposureLocked && exposureTime != null && frameDuration != null && sensitivity != null) {
            fm.aeMode = CaptureRequest.CONTROL_AE_MODE_OFF;
            fm.sensorExposureTime = exposureTime;
            fm.sensorFrameDuration = frameDuration;
            fm.sensorSensitivity = sensitivity;
        }
        RggbChannelVector gains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
        if (wbLocked && gains != null) {
            // With AWB off, the gains captured here are applied in its place.
            fm.awbMode = CaptureRequest.CONTROL_AWB_MODE_OFF;
            fm.colorCorrectionGains = gains;
        }
    }

    /**
     * The lock indicator's text, "AF/AE/AWB locked" with only the locked controls; null when
     * nothing is locked.
     */
    public String makeFocusInfo() {
        List<String> locked = new ArrayList<>();
        if (focusLocked) {
            locked.add("AF");
        }
        if (exposureLocked) {
            locked.add("AE");
        }
        if (wbLocked) {
            locked.add("AWB");
        }
        // For example, focus and white balance locked gives "AF/AWB locked".
        return locked.isEmpty() ? null : String.join("/", locked) + " locked";
    }
}
