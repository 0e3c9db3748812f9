/*
 * Holds lens, exposure, white-balance, stabilization and noise-reduction settings as public fields
 * with defaults. Camera2 fields hold CaptureRequest constants (continuous-video autofocus, auto
 * exposure, auto white balance), with -1 marking controls to leave alone. The parallel
 * Camera.Parameters strings serve the older camera API.
 */
package com.dorsara.libstream;

import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;

/**
 * Lens settings for the capture requests. Camera2 values: -1 leaves that control untouched.
 * Camera1 values (the "16" fields) are Camera.Parameters strings.
 */
public class FocusMode {
    public int focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
    public float focusDistance;
    public int aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
    public long sensorExposureTime;
    public long sensorFrameDuration;
    public int sensorSensitivity;
    public int awbMode = CaptureRequest.CONTROL_AWB_MODE_AUTO;
    public RggbChannelVector colorCorrectionGains;
    /**
     * These four controls start at -1, so by default they stay untouched.
     */
    public int antibandingMode = -1;
    public int videoStabilizationMode = -1;
    public int opticalStabilizationMode = -1;
    public int noiseReductionMode = -1;
    public int exposureCompensation;

    public String focusMode16 = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
    public String awbMode16 = Camera.Parameters.WHITE_BALANCE_AUTO;
    public String antibandingMode16 = Camera.Parameters.ANTIBANDING_AUTO;
}
