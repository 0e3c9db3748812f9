package com.dorsara.libstream;

import android.content.Context;
import android.media.MediaCodec;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.dorsara.libstream.gles.EglCore;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The single-camera pipeline common to Camera2 and Camera1: everything runs on the camera thread,
 * where each camera frame is drawn to the encoder surface and the preview. The subclasses open,
 * close and steer their camera.
 */
abstract class VideoListenerCamera extends VideoListenerSingleCam {
    private static final String TAG = "VideoListenerCamera";

    protected Context mContext;
    protected boolean mTorchOn;
    // zoom factor of each camera (by uuid), kept across flips
    private final Map<String, Float> mZooms = new ConcurrentHashMap<>();
    // the frame rate range asked for while capturing; null: the open camera's own
    private Streamer.FpsRange mFpsRange;
    private volatile boolean mReleased;

    VideoListenerCamera(StreamerContext context, Streamer.Listener listener, Streamer.RenderListener renderListener) {
        super(context, listener, renderListener);
    }

    /**
     * Opens mInfo's camera with mCameraTexture as its output; runs on the camera thread.
     */
    protected abstract void openCamera() throws Exception;

    /**
     * Closes the camera opened last, if any; runs on the camera thread.
     */
    protected abstract void closeCamera();

    /**
     * Sends the current focus, torch, zoom and frame rate range to the open camera; runs on the camera thread.
     */
    protected abstract void applySettings();

    /**
     * Key for mZooms. A logical camera is keyed by its id alone and a physical one by both ids, so
     * "0" and "0:2" keep separate zoom factors.
     */
    static String uuid(String cameraId, String physicalCameraId) {
        return physicalCameraId == null ? cameraId : cameraId + ":" + physicalCameraId;
    }

    @Override
    void start(@NonNull Context context, String cameraId, String secondCamera, @NonNull VideoEncoder encoder) {
        mContext = context;
        mEncoder = encoder;
        // Runs on the caller's thread, so a camera that was not added throws here before the
        // camera thread starts.
        mInfo = findInfo(cameraId, secondCamera);
        mCameraId = cameraId;
        mPhysicalCameraId = mInfo.physicalCameraId;
        startCameraThread();
        // The order matters. The EGL core must exist before the encoder and preview surfaces, and
        // the camera texture must exist before openCamera points the camera at it.
        mCameraHandler.post(() -> {
            try {
                mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                openEncoderEgl();
                createCameraOutputTarget();
                openPreview(mSurface);
                openCamera(mInfo);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                // Only a MediaCodec failure reports ENCODER_FAIL. Any other exception, camera ones
                // included, reports FAILED.
                setVideoCaptureState(e instanceof MediaCodec.CodecException
                        ? Streamer.CAPTURE_STATE.ENCODER_FAIL : Streamer.CAPTURE_STATE.FAILED);
            }
        });
    }

    /**
     * The added camera; without a physical id the first entry of the logical camera.
     */
    private FlipCameraInfo findInfo(String cameraId, String physicalCameraId) {
        // An exact match on both ids wins. The first entry of the logical camera is only a
        // fallback when no physical id was asked for; an unknown physical id throws.
        FlipCameraInfo logical = null;
        for (FlipCameraInfo info : mFlipCameraInfo) {
            if (info.cameraId.equals(cameraId)) {
                if (Objects.equals(info.physicalCameraId, physicalCameraId)) {
                    return info;
                }
                if (logical == null && physicalCameraId == null) {
                    logical = info;
                }
            }
        }
        if (logical == null) {
            throw new IllegalArgumentException("camera " + uuid(cameraId, physicalCameraId) + " was not added");
        }
        return logical;
    }

    private void openCamera(FlipCameraInfo info) throws Exception {
        mInfo = info;
        // A range set through changeFpsRange lasts only until the next open, so it never carries
        // over to another camera.
        mFpsRange = null;
        // Set before the camera opens, so its frames arrive at the camera's video size.
        mCameraTexture.setDefaultBufferSize(info.videoSize.width, info.videoSize.height);
        openCamera();
    }

    /**
     * A camera failure after start.
     */
    protected void onCameraError(String message) {
        Log.e(TAG, message);
        setVideoCaptureState(Streamer.CAPTURE_STATE.FAILED);
    }

    @Override
    protected void onFrameAvailable() {
        // After release, or before the encoder surface exists, the frame is not consumed.
        if (mReleased || mEncoderSurface == null) {
            return;
        }
        mEncoderSurface.makeCurrent();
        if (mIsCameraPaused) {
            // a frame of a camera being closed
            mCameraTexture.updateTexImage();
            return;
        }
        if (mBlackFrameTs > 0) {
            if (isBehindBlackFrame()) {
                return;
            }
            stopBlackFrames();
        } else {
            mCameraTexture.updateTexImage();
        }
        mCameraTexture.getTransformMatrix(mTmpMatrix);
        boolean front = isFrontCamera();

        // The stream is drawn rotated by 90 when it is wider than tall, and by 0 otherwise.
        GLES20.glViewport(0, 0, mStreamSize.width, mStreamSize.height);
        glClear();
        mFullFrameBlit.drawFrameY(front && mMirrorFrontStream, mTextureId, mTmpMatrix,
                mStreamSize.width > mStreamSize.height ? 90 : 0,
                mVideoOrientation == StreamerGL.ORIENTATIONS.PORTRAIT ? mInfo.scaleLetterbox : mInfo.scaleLandscapeLetterbox);
        drawOverlays(mStreamSize.width, mStreamSize.height);
        setPresentationTime();
        // The snapshot comes from the stream frame when asked for, or when there is no preview.
        // Otherwise it comes from the preview frame below.
        if (mSnapshotSrcStream || mDisplaySurface == null) {
            writeSnapshot(mEncoderSurface, false);
        }
        mEncoderSurface.swapBuffers();
        notifyFrameAvailable(mLastFramePts);

        if (mDisplaySurface != null && mSurfaceSize != null) {
            mDisplaySurface.makeCurrent();
            GLES20.glViewport(0, 0, mSurfaceSize.width, mSurfaceSize.height);
            glClear();
            mFullFrameBlit.drawFrameY(front && mMirrorFrontPreview, mTextureId, mTmpMatrix,
                    mDisplayOrientation, mFullView ? 1.0f : mInfo.scale);
            drawDisplayOverlays(mSurfaceSize.width, mSurfaceSize.height);
            writeSnapshot(mDisplaySurface, front && mMirrorFrontPreview != mMirrorFrontStream);
            mDisplaySurface.swapBuffers();
        }
    }

    @Override
    void flip() {
        // Does nothing while paused, that is while mCameraId is null.
        if (mCameraId != null) {
            doFlip();
        }
    }

    /**
     * Switches to the camera at once for the getters; the camera itself follows on the camera
     * thread. A null cameraId pauses: the camera closes and black frames keep the stream going.
     */
    @Override
    void flip(String cameraId, String physicalCameraId) {
        // findInfo runs here so that an unknown camera throws to the caller. On a pause mInfo is
        // kept, so the black frames can use its frame rate.
        final FlipCameraInfo info = cameraId == null ? null : findInfo(cameraId, physicalCameraId);
        mCameraId = cameraId;
        mPhysicalCameraId = info == null ? null : info.physicalCameraId;
        if (info != null) {
            mInfo = info;
        }
        post(() -> {
            closeCamera();
            if (info == null) {
                mIsCameraPaused = true;
                // Uses the last camera's maximum rate, or 30 when it has no range.
                startBlackFrames(mInfo.fpsRange == null ? 30 : mInfo.fpsRange.fpsMax);
                return;
            }
            // Cleared before opening, because Camera2's onOpened closes any device that arrives
            // while paused.
            mIsCameraPaused = false;
            try {
                openCamera(info);
            } catch (Exception e) {
                onCameraError("flip: " + e);
            }
        });
    }

    @Override
    Streamer.Size getActiveCameraVideoSize() {
        FlipCameraInfo info = mInfo;
        return info == null ? null : info.videoSize;
    }

    /**
     * The frame rate range the open camera is to run at; on the camera thread.
     */
    protected Streamer.FpsRange getFpsRange() {
        return mFpsRange != null ? mFpsRange : mInfo.fpsRange;
    }

    @Override
    void changeFpsRange(Streamer.FpsRange range) {
        post(() -> {
            mFpsRange = range;
            applySettings();
        });
    }

    protected float getZoom() {
        return getZoom(mCameraId, mPhysicalCameraId);
    }

    @Override
    float getZoom(String cameraId, String physicalCameraId) {
        Float zoom = mZooms.get(uuid(cameraId, physicalCameraId));
        return zoom == null ? 1f : zoom;
    }

    @Override
    void zoomTo(float zoom) {
        if (mCameraId != null) {
            // Stored per camera and never below 1. While paused there is no camera to store it
            // for, so the call is ignored.
            mZooms.put(uuid(mCameraId, mPhysicalCameraId), Math.max(1f, zoom));
            post(this::applySettings);
        }
    }

    @Override
    void toggleTorch() {
        mTorchOn = !mTorchOn;
        post(this::applySettings);
    }

    @Override
    boolean isTorchOn() {
        return mTorchOn;
    }

    @Override
    void focus(FocusMode focusMode) {
        super.focus(focusMode);
        post(this::applySettings);
    }

    @Override
    protected void resumePreview(final Surface surface, final Streamer.Size size) {
        post(() -> {
            mSurface = surface;
            super.resumePreview(surface, size);
        });
    }

    /**
     * Returns once the preview surface is no longer used, so that it can go.
     */
    @Override
    protected void shutdownPreview() {
        // Blocks for up to 3 s until the camera thread has let go of the surface.
        runAndWait(super::shutdownPreview);
    }

    @Override
    void release() {
        if (mReleased) {
            return;
        }
        // Set before the wait, so post() drops new tasks and onFrameAvailable stops drawing at
        // once. The steps below close the camera before the encoder and EGL they draw into.
        mReleased = true;
        runAndWait(() -> {
            stopBlackFrames();
            closeCamera();
            resetMediaFormat();
            releaseEncoder();
            releaseEgl();
        });
        // Only after the wait, so the release steps above have had their chance to run on that
        // thread.
        stopCameraThread();
        setVideoCaptureState(Streamer.CAPTURE_STATE.STOPPED);
    }

    protected void post(Runnable task) {
        // Tasks posted before start or after release are dropped without notice.
        if (mCameraHandler != null && !mReleased) {
            mCameraHandler.post(task);
        }
    }

    private void runAndWait(Runnable task) {
        if (mCameraHandler == null) {
            return;
        }
        // On the camera thread the task runs inline. Posting and waiting there would wait the full
        // 3 s, because the task could not run until this call returns.
        if (mCameraHandler.getLooper().isCurrentThread()) {
            task.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        mCameraHandler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // After 3 s the caller goes on anyway, and the task may still run later.
            if (!done.await(3, TimeUnit.SECONDS)) {
                Log.w(TAG, "camera thread did not answer");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
