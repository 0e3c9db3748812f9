/*
 * Combines two cameras that are open at the same time into one encoder input and an optional
 * preview, either as picture-in-picture or as two side by side halves. start creates an EGL
 * context and configures the encoder for surface input. It then wraps each camera in a
 * SurfaceTexture-backed CameraOutputTarget and opens both devices on the camera handler. Capture
 * sessions are created only once every target has an open device, and each session's onReady
 * starts a repeating record request. Each frame callback calls drawFrame, which renders only after
 * both cameras of the active pair have delivered, first to the encoder surface and then to the
 * preview. release tears down sessions, encoder and EGL, then closes the devices; shutdown runs
 * when the last device reports closed, or at once if none is open.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dorsara.libstream.gles.EglCore;
import com.dorsara.libstream.gles.FullFrameRectLetterbox;
import com.dorsara.libstream.gles.Texture2dProgram;
import com.dorsara.libstream.gles.WindowSurface;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders two concurrently opened cameras into one stream and preview
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class VideoListenerConcurrentCam extends VideoListener  {
    private final static String TAG = "VideoListenerConcurrent";

    /**
     * Per-camera render state: the external texture the camera writes into, its SurfaceTexture and
     * the blitter that draws it. frameAvailable is set by the frame callback and cleared by
     * fetchFrames once the frame is latched, which lets drawFrame wait for both cameras.
     */
    class CameraOutputTarget implements SurfaceTexture.OnFrameAvailableListener {
        FullFrameRectLetterbox fullFrameBlit;
        SurfaceTexture surfaceTexture;
        int textureId;
        boolean frameAvailable;
        boolean isFrontCamera;
        float[] tmpMatrix = new float[16];
        String cameraId;
        /**
         * Set only on the target created for the first camera passed to start; that camera's frame
         * timestamps drive the encoder presentation time.
         */
        boolean providesTimestamp;

        /**
         * tag picks the sub-viewport. display chooses between preview settings (display
         * orientation, preview mirroring) and stream settings (stream mirroring, rotation chosen
         * by the stream's shape).
         */
        void draw(int tag, int offsetWidth, int offsetHeight, int width, int height, boolean display) {
            int orientation;
            boolean flip = false;
            if (display) {
                flip = isFrontCamera && mMirrorFrontPreview;
                orientation = mDisplayOrientation;
            } else {
                flip = isFrontCamera && mMirrorFrontStream;
                // A landscape stream such as 1280x720 rotates camera frames by 90; a portrait or
                // square stream uses 0.
                orientation = (mStreamSize.width > mStreamSize.height) ? 90 : 0;
            }

            // Tag 1 is PICTURE_IN_PICTURE_SECONDARY: the inset gets the right half of the width
            // and the bottom half of the height, so with a 1280x720 stream it is drawn at x=640,
            // 640x360. The side-by-side tags get the left or right half of the width, and
            // PICTURE_IN_PICTURE_MAIN fills the whole viewport given.
            if (tag == PICTURE_IN_PICTURE_SECONDARY) {
                offsetWidth = width / 2;
                height = height / 2;
                width = offsetWidth;
            } else if (tag == SIDE_BY_SIDE_LEFT || tag == SIDE_BY_SIDE_RIGHT) {
                // Side by side on a 1280x720 stream, each half is 640 wide; the left half keeps
                // the given offset and the right half starts at x=640.
                width = width / 2;
                offsetWidth = (tag == SIDE_BY_SIDE_RIGHT) ? width : offsetWidth;
            }

            GLES20.glViewport(offsetWidth, offsetHeight, width, height);
            // tmpMatrix holds the transform copied in fetchFrames, so draw must follow fetchFrames
            // for the current frame.
            fullFrameBlit.drawFrameY(flip, textureId, tmpMatrix, orientation, 1.0f);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // drawFrame is called directly, so whichever camera's frame completes the pair
            // triggers the composite render.
            frameAvailable = true;
            drawFrame();
        }

        /**
         * Each field is nulled after release, so a second call does nothing.
         */
        void release() {
            if (fullFrameBlit != null) {
                fullFrameBlit.release(false);
                fullFrameBlit = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
    }

    /**
     * One instance per camera, carrying its id so the device callbacks can update the shared maps.
     */
    class CameraDeviceStateCallback extends CameraDevice.StateCallback {
        String cameraId;
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.d(TAG, "CameraDevice -> onOpened, cameraId=" + cameraId);
            // The device is registered before the check, so maybeCreatePreviewSession counts it.
            mCameras.put(cameraId, camera);
            maybeCreatePreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            Log.d(TAG, "CameraDevice -> onClosed, cameraId=" + cameraId);
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.d(TAG, "CameraDevice -> onError, cameraId=" + cameraId);
            // Closing here leads to onClosed, which removes the device from mCameras.
            camera.close();
            setVideoCaptureState(Streamer.CAPTURE_STATE.FAILED);
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            Log.d(TAG, "CameraDevice -> onClosed, cameraId=" + cameraId);
            mCameras.remove(cameraId);
            // During release, the last device to close triggers shutdown; outside release, a close
            // only drops the device from the map.
            if (mShuttingDown && mCameras.isEmpty()) {
                shutdown();
            }
        }
    }

    class CameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
        String cameraId;

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            Log.d(TAG, "CameraCaptureSession -> onConfigured, cameraId=" + cameraId);
            // Stored before onReady so onReady can check that this session is still the current
            // one for its camera.
            mCaptureSessions.put(cameraId, session);
        }

        @Override
        public synchronized void onReady(@NonNull CameraCaptureSession session) {
            Log.d(TAG, "CameraCaptureSession -> onReady, cameraId=" + cameraId);
            // A ready callback from an older session of the same camera, or one arriving after
            // release began, must not start a new repeating request.
            if (mShuttingDown || mCaptureSessions.get(cameraId) != session) {
                Log.d(TAG, "CameraCaptureSession -> onReady: skip");
                return;
            }
            try {
                // Builds a TEMPLATE_RECORD request aimed at this camera's SurfaceTexture surface,
                // applying focus mode, the fps range from the camera info and the flash mode. The
                // builder is kept in mBuilders, and any access or state error marks capture
                // FAILED.
                CaptureRequest.Builder builder = mCameras.get(cameraId).createCaptureRequest(
                        CameraDevice.TEMPLATE_RECORD);
                builder.addTarget(mCameraSurfaces.get(cameraId));
                mCharacteristics.get(cameraId).prepareCaptureRequest(builder, mFocusMode,
                        mCameraInfos.get(cameraId).fpsRange, mFlashModes.get(cameraId));
                session.setRepeatingRequest(builder.build(),
                        null,
                        mCameraHandler);
                mBuilders.put(cameraId, builder);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                setVideoCaptureState(Streamer.CAPTURE_STATE.FAILED);
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Log.d(TAG, "CameraCaptureSession -> onConfigureFailed, cameraId=" + cameraId);
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            Log.d(TAG, "CameraCaptureSession -> onClosed, cameraId=" + cameraId);
        }
    }

    Context mContext;
    /**
     * Set by release; it makes drawFrame and onReady return early and lets the last onClosed call
     * shutdown.
     */
    boolean mShuttingDown;
    final Streamer.CONCURRENT_CAMERA_MODE mMode;

    /**
     * All these maps are keyed by camera id and are written from camera handler callbacks while
     * the renderer and release read them.
     */
    final Map<String, CameraOutputTarget> mOutputTargets = new ConcurrentHashMap<>();
    final Map<String, CameraDevice> mCameras = new ConcurrentHashMap<>();
    /**
     * Surface wrapping each target's SurfaceTexture; it is the only output of that camera's
     * capture session.
     */
    final Map<String, Surface> mCameraSurfaces = new ConcurrentHashMap<>();
    final Map<String, CameraDeviceStateCallback> mStateCallbacks = new ConcurrentHashMap<>();
    final Map<String, CameraCaptureSession> mCaptureSessions = new ConcurrentHashMap<>();
    final Map<String, FlipCameraInfo> mCameraInfos = new ConcurrentHashMap<>();
    final Map<String, Integer> mFlashModes = new ConcurrentHashMap<>();
    final Map<String, Camera2Characteristics> mCharacteristics = new ConcurrentHashMap<>();
    final Map<String, CaptureRequest.Builder> mBuilders = new ConcurrentHashMap<>();

    /**
     * These tags also serve as indices into mFrames.
     */
    final int PICTURE_IN_PICTURE_MAIN = 0;
    final int PICTURE_IN_PICTURE_SECONDARY = 1;
    final int SIDE_BY_SIDE_LEFT = 2;
    final int SIDE_BY_SIDE_RIGHT = 3;

    /**
     * Slots 0-1 hold the picture-in-picture pair and slots 2-3 the side by side pair. start puts
     * the first camera in slots 0 and 2 and the second in 1 and 3, so each target appears twice.
     */
    final CameraOutputTarget[] mFrames = new CameraOutputTarget[4];

    final int[] mPictureInPictureTargets = new int[] { PICTURE_IN_PICTURE_MAIN, PICTURE_IN_PICTURE_SECONDARY };

    final int[] mSideBySideTargets = new int[] { SIDE_BY_SIDE_LEFT, SIDE_BY_SIDE_RIGHT };

    WindowSurface mDisplaySurface;
    EglCore mEglCore;
    WindowSurface mEncoderSurface;
    /**
     * Set by flip and consumed by drawFrame, which swaps the slots before its next render.
     */
    boolean mSwapCameras;

    VideoListenerConcurrentCam(MediaSource mediaSource,
                               Streamer.Listener listener,
                               Streamer.RenderListener renderListener,
                               Streamer.CONCURRENT_CAMERA_MODE mode)  {

        super(mediaSource, listener, renderListener);
        mMode = mode;
    }

    /**
     * Draws preview overlays at 1:1 scale, only when overlay images exist.
     */
    private void drawDisplayOverlays(int viewWidth, int viewHeight) {
        if (mOverlayImages != null) {
            drawDisplayOverlays(viewWidth, viewHeight,
                    1.0f, 1.0f, false);
        }
    }

    /**
     * Must run after openEncoderEgl: the texture object is created in the encoder surface's EGL
     * context, which is made current first. The SurfaceTexture buffer is sized to that camera's
     * video size from mCameraInfos.
     */
    void createCameraOutputTarget(String cameraId, boolean streamTimeStamp) {
        mEncoderSurface.makeCurrent();
        FullFrameRectLetterbox blit = new FullFrameRectLetterbox(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        int textureId = blit.createTextureObject();
        SurfaceTexture surfaceTexture = new SurfaceTexture(textureId);

        Streamer.Size streamSize = mCameraInfos.get(cameraId).videoSize;
        surfaceTexture.setDefaultBufferSize(streamSize.width, streamSize.height);

        CameraOutputTarget target = new CameraOutputTarget();
        target.cameraId = cameraId;
        target.fullFrameBlit = blit;
        target.textureId = textureId;
        target.surfaceTexture = surfaceTexture;
        target.providesTimestamp = streamTimeStamp;

        // The target is registered before its frame listener is attached; the Surface stored here
        // is later handed to the capture session.
        mOutputTargets.put(cameraId, target);
        surfaceTexture.setOnFrameAvailableListener(target);
        mCameraSurfaces.put(cameraId, new Surface(surfaceTexture));
    }

    /**
     * Creates a regular session whose single output is the camera surface, with callbacks run on
     * the camera handler through HandlerExecutor. An access error is only logged.
     */
    void createPreviewSession(String cameraId, Surface surface) {
        try {
            CameraCaptureSessionStateCallback stateCallback = new CameraCaptureSessionStateCallback();
            stateCallback.cameraId = cameraId;

            SessionConfiguration sessionConfiguration = new SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    Arrays.asList(new OutputConfiguration(surface)),
                    new HandlerExecutor(mCameraHandler),
                    stateCallback);

            mCameras.get(cameraId).createCaptureSession(sessionConfiguration);
        } catch (CameraAccessException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Waits until every output target has an open device. With two targets, the first onOpened
     * returns here and the second creates sessions for both cameras.
     */
    void maybeCreatePreviewSession() {
        if (mCameras.size() < mOutputTargets.size()) {
            return ;
        }
        mCameras.keySet().forEach((cameraId) -> {
            createPreviewSession(cameraId, mCameraSurfaces.get(cameraId));
        });
    }

    @Override
    protected String getCameraId() {
        // Reports the camera in the main slot of the current mode, so after a flip it names the
        // other camera.
        return mFrames[mMode == Streamer.CONCURRENT_CAMERA_MODE.PICTURE_IN_PICTURE ? PICTURE_IN_PICTURE_MAIN : SIDE_BY_SIDE_LEFT].cameraId;
    }

    /**
     * Returns early after release, because release nulls mEglCore and empties the mFrames slots.
     */
    void drawFrame() {
        if (mShuttingDown || mEglCore == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        // Both pairs are swapped, so the order stays consistent whichever mode is active.
        if (mSwapCameras) {
            CameraOutputTarget tmp = mFrames[PICTURE_IN_PICTURE_MAIN];
            mFrames[PICTURE_IN_PICTURE_MAIN] = mFrames[PICTURE_IN_PICTURE_SECONDARY];
            mFrames[PICTURE_IN_PICTURE_SECONDARY] = tmp;
            tmp = mFrames[SIDE_BY_SIDE_LEFT];
            mFrames[SIDE_BY_SIDE_LEFT] = mFrames[SIDE_BY_SIDE_RIGHT];
            mFrames[SIDE_BY_SIDE_RIGHT] = tmp;
            mSwapCameras = false;
        }

        int tag1 = PICTURE_IN_PICTURE_MAIN;
        int tag2 = PICTURE_IN_PICTURE_SECONDARY;

        if (mMode != Streamer.CONCURRENT_CAMERA_MODE.PICTURE_IN_PICTURE) {
            tag1 = SIDE_BY_SIDE_LEFT;
            tag2 = SIDE_BY_SIDE_RIGHT;
        }

        // Renders only once both cameras have a new frame, and fetchFrames then clears both flags,
        // so output is paced by the slower camera.
        if(mFrames[tag1].frameAvailable && mFrames[tag2].frameAvailable) {
            mEncoderSurface.makeCurrent();
            fetchFrames();
            int width = mStreamSize.width;
            int height = mStreamSize.height;
            glClear();
            // Main or left is drawn first, so in picture-in-picture the inset lands on top of it.
            mFrames[tag1].draw(tag1, 0, 0, width, height, false);
            mFrames[tag2].draw(tag2, 0, 0, width, height, false);
            // Restores the full-surface viewport that the draws narrowed, before overlays are
            // drawn.
            GLES20.glViewport(0, 0, width, height);
            drawOverlays(width, height);
            // Snapshots come from the encoder surface when the stream source is requested or when
            // there is no preview to take them from.
            if (mSnapshotSrcStream || (mDisplaySurface == null)) {
                writeSnapshot(mEncoderSurface, false);
            }
            mEncoderSurface.swapBuffers();

            // Same composition for the preview, using the preview size and display orientation; it
            // needs both a display surface and its size.
            if ((mDisplaySurface != null) && (mSurfaceSize != null)) {
                mDisplaySurface.makeCurrent();
                width = mSurfaceSize.width;
                height = mSurfaceSize.height;
                glClear();
                mFrames[tag1].draw(tag1, 0, 0, width, height, true);
                mFrames[tag2].draw(tag2, 0, 0, width, height, true);
                GLES20.glViewport(0, 0, width, height);
                drawDisplayOverlays(width, height);
                writeSnapshot(mDisplaySurface, false);
                mDisplaySurface.swapBuffers();
            }
        }
    }

    /**
     * Latches the newest image of each active target into its texture and copies the transform
     * matrix into tmpMatrix for draw.
     */
    void fetchFrames() {
        int[] targets = mPictureInPictureTargets;
        if (mMode != Streamer.CONCURRENT_CAMERA_MODE.PICTURE_IN_PICTURE) {
            targets = mSideBySideTargets;
        }

        for (int i: targets) {
            SurfaceTexture surfaceTexture = mFrames[i].surfaceTexture;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(mFrames[i].tmpMatrix);
            // Only the timestamp-providing camera sets the encoder presentation time and reports
            // the frame. It keeps that role after a flip because the flag belongs to the target,
            // not the slot.
            if(mFrames[i].providesTimestamp) {
                long timeStampNanos = surfaceTexture.getTimestamp(); // nanoseconds
                mEncoderSurface.setPresentationTime(timeStampNanos);
                mLastFramePts = timeStampNanos;

                notifyFrameAvailable(timeStampNanos);
            }
            mFrames[i].frameAvailable = false;
        }
        // Recorded on every composite, whichever camera provides timestamps.
        mLastFrameSystemTime = System.nanoTime();
    }

    @Override
    void flip() {
        mSwapCameras = true;
    }

    /**
     * Reads and stores the characteristics, starts the flash mode as AE mode OFF, and marks the
     * target front-facing when the lens is not back-facing, so the target must already exist.
     */
    void openCamera(String cameraId) throws CameraAccessException {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        Camera2Characteristics characteristics = new Camera2Characteristics();
        characteristics.readCharacteristics(manager.getCameraCharacteristics(cameraId), cameraId);
        mCharacteristics.put(cameraId, characteristics);
        mFlashModes.put(cameraId, CaptureRequest.CONTROL_AE_MODE_OFF);
        mOutputTargets.get(cameraId).isFrontCamera = !characteristics.isLensFacingBack();

        CameraDeviceStateCallback stateCallback = new CameraDeviceStateCallback();
        stateCallback.cameraId = cameraId;
        mStateCallbacks.put(cameraId, stateCallback);

        // The device is opened on the camera handler thread, and its callbacks also arrive there.
        // An open failure marks capture as FAILED.
        mCameraHandler.post(() -> {
            try {
                manager.openCamera(stateCallback.cameraId,
                        stateCallback, mCameraHandler);
            } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                setVideoCaptureState(Streamer.CAPTURE_STATE.FAILED);
            }
        });
    }

    /**
     * The order matters. The surface color format is set before configure, and the input surface
     * is created after configure and before start, as MediaCodec requires. mStreamSize is read
     * back from the encoder format, so draws use the encoder's actual size.
     */
    void openEncoderEgl() {
        // Configure the encoder for surface input.

        mEncoder.getFormat().setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        setEncoderCallback();
        mEncoder.configure();

        mEncoderSurface = new WindowSurface(mEglCore, mEncoder.getEncoder().createInputSurface(), true);
        mStreamSize = new Streamer.Size(mEncoder.getFormat().getInteger(MediaFormat.KEY_WIDTH), mEncoder.getFormat().getInteger(MediaFormat.KEY_HEIGHT));
        mEncoder.start();
    }

    /**
     * Without a display surface, only the encoder is rendered.
     */
    void openPreview(Surface displaySurface) {
        if(displaySurface == null) {
            Log.w(TAG, "Null display surface. Preview will be disabled");
            return;
        }
        mDisplaySurface = new WindowSurface(mEglCore, displaySurface, false);
    }

    /**
     * Frame callbacks are stopped first, then sessions are closed, then the encoder and EGL are
     * released, and finally the devices are closed on the camera handler. Teardown errors are
     * logged, not rethrown.
     */
    @Override
    void release() {
        mShuttingDown = true;
        mRenderListener = null;
        mContext = null;

        // Detaching the listeners stops new drawFrame calls while the GL objects are torn down.
        mOutputTargets.forEach((cameraId, output) -> {
            if (output.surfaceTexture != null) {
                output.surfaceTexture.setOnFrameAvailableListener(null);
            }
        });

        try {
            // A failure to abort one session is ignored, so the remaining sessions still close.
            mCaptureSessions.forEach((cameraId, session) -> {
                try {
                    session.abortCaptures();
                    session.close();
                } catch (CameraAccessException e) { }
            });
            mCaptureSessions.clear();

            resetMediaFormat();
            releaseEncoder();
            releaseEgl();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // if no camera is open, shut down right away instead of waiting for onClosed callbacks
        if (mCameraHandler != null && mCameraThread != null && !mCameras.isEmpty()) {
            // Each close is posted to the camera handler; onClosed then removes the device, and
            // the last one calls shutdown.
            mCameras.forEach(
                    (cameraId, camera) -> mCameraHandler.post(() -> camera.close())
            );
        } else {
            shutdown();
        }
    }

    /**
     * Tears down in roughly the reverse order of setup: preview surface, camera surfaces and
     * targets, then the encoder surface, with the EglCore last.
     */
    void releaseEgl() {
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
        mCameraSurfaces.forEach((cameraId, surface) -> surface.release());
        mOutputTargets.forEach((cameraId, target) -> target.release());
        mCameraSurfaces.clear();
        mOutputTargets.clear();
        // Emptying mFrames means drawFrame depends on its mEglCore check to skip rendering.
        Arrays.fill(mFrames, null);
        mBuilders.clear();
        if (mEncoderSurface != null) {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    @Override
    protected void resumePreview(Surface surface, Streamer.Size outSize) {
        // Before start or after release there is no EGL context to create a preview surface in, so
        // the call is ignored and the size is not stored.
        if (mEglCore == null) {
            return;
        }

        mSurfaceSize = outSize;
        openPreview(surface);
    }

    /**
     * Stops the camera thread and reports STOPPED.
     */
    void shutdown() {
        Log.d(TAG, "Shutting down...");
        stopCameraThread();
        setVideoCaptureState(Streamer.CAPTURE_STATE.STOPPED);
    }

    @Override
    protected void shutdownPreview() {
        if (mDisplaySurface == null) {
            return;
        }
        // A cleared frame is pushed to the display before it is released, so the last composite is
        // replaced by a blank one.
        mDisplaySurface.makeCurrent();
        glClear();
        mDisplaySurface.swapBuffers();
        // Wait until the cleared frame is completed before releasing the surface.
        GLES20.glFinish();
        mDisplaySurface.release();
        mDisplaySurface = null;

        // With the stored surface and size cleared, drawFrame skips the preview pass until
        // resumePreview supplies new ones.
        mSurface = null;
        mSurfaceSize = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void start(@NonNull Context context,
               String cameraId,
               String secondCamera,
               @NonNull VideoEncoder encoder) {

        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (encoder == null || encoder.getEncoder() == null) {
            throw new IllegalArgumentException();
        }

        String secondCameraId = null;

        // Registers every camera info and takes as the second camera the last listed id that
        // differs from cameraId; the secondCamera argument itself is not read. If no other id is
        // listed, secondCameraId stays null, the map lookup in createCameraOutputTarget throws,
        // and the catch reports FAILED.
        for (FlipCameraInfo info: mFlipCameraInfo) {
            mCameraInfos.put(info.cameraId, info);
            if (!info.cameraId.equals(cameraId)) {
                secondCameraId = info.cameraId;
            }
        }

        try {
            startCameraThread();
            mContext = context;
            mEncoder = encoder;
            // The context is made recordable so the encoder input surface can be rendered to.
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            openEncoderEgl();

            // The first camera supplies timestamps; the second only supplies frames.
            createCameraOutputTarget(cameraId, true);
            createCameraOutputTarget(secondCameraId, false);

            mFrames[PICTURE_IN_PICTURE_MAIN] = mOutputTargets.get(cameraId);
            mFrames[PICTURE_IN_PICTURE_SECONDARY] = mOutputTargets.get(secondCameraId);
            mFrames[SIDE_BY_SIDE_LEFT] = mOutputTargets.get(cameraId);
            mFrames[SIDE_BY_SIDE_RIGHT] = mOutputTargets.get(secondCameraId);

            // mSurface may be null, which leaves the preview disabled.
            openPreview(mSurface);
            openCamera(cameraId);
            openCamera(secondCameraId);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // A codec failure reports ENCODER_FAIL; any other setup error reports FAILED.
            setVideoCaptureState((e instanceof MediaCodec.CodecException) ? Streamer.CAPTURE_STATE.ENCODER_FAIL : Streamer.CAPTURE_STATE.FAILED);
        }
    }
}
