/*
 * Renders one camera's frames through a shared EGL context into a MediaCodec input surface and an
 * optional preview surface. openEncoderEgl configures and starts the encoder and wraps its input
 * surface. createCameraOutputTarget then makes that surface current and builds the external
 * texture the camera writes into, routing frame-available callbacks to an overridable hook.
 * Presentation times come from the camera or the system clock, and the last real frame's time pair
 * lets drawBlackFrame stamp filler frames on the same timeline. releaseEgl tears everything down,
 * releasing the EGL core last.
 */
package com.dorsara.libstream;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.dorsara.libstream.gles.EglCore;
import com.dorsara.libstream.gles.FullFrameRectLetterbox;
import com.dorsara.libstream.gles.Texture2dProgram;
import com.dorsara.libstream.gles.WindowSurface;

import java.util.Objects;

abstract class VideoListenerSingleCam extends VideoListener implements SurfaceTexture.OnFrameAvailableListener {
    private final static String TAG = VideoListenerSingleCam.class.getSimpleName();
    /**
     * Scratch space sized for one 4x4 matrix.
     */
    protected final float[] mTmpMatrix = new float[16];
    protected EglCore mEglCore;
    // surface which is created from an encoder
    protected WindowSurface mEncoderSurface;
    // preview surface created from the user's view
    protected WindowSurface mDisplaySurface;
    protected FullFrameRectLetterbox mFullFrameBlit;
    protected int mTextureId;
    /**
     * Scale factors for the current camera; drawDisplayOverlays reads its letterbox and scale
     * values.
     */
    protected FlipCameraInfo mInfo;
    protected SurfaceTexture mCameraTexture;  // receives the output from the camera preview
    protected String mCameraId;
    protected String mPhysicalCameraId;

    VideoListenerSingleCam(StreamerContext context, Streamer.Listener listener,
                           Streamer.RenderListener renderListener) {
        super(context, listener, renderListener);
    }

    /**
     * Records the system clock and camera timestamp as a pair for drawBlackFrame to extrapolate
     * from, then stamps the encoder surface. Call it after updateTexImage, because the texture
     * timestamp belongs to the most recently latched image.
     */
    protected void setPresentationTime() {
        mLastFrameSystemTime = System.nanoTime();
        mLastFramePts = getCameraTimestamp();
        mEncoderSurface.setPresentationTime(mLastFramePts);
    }

    /**
     * Needs openEncoderEgl to have run first, since the texture is created in the context made
     * current through the encoder surface.
     */
    protected void createCameraOutputTarget() {
        // Create a SurfaceTexture, with an external texture, in this EGL
        // context.
        mEncoderSurface.makeCurrent();
        mFullFrameBlit = new FullFrameRectLetterbox(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mTextureId = mFullFrameBlit.createTextureObject();
        mCameraTexture = new SurfaceTexture(mTextureId);
        mCameraTexture.setOnFrameAvailableListener(this);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surface) {
        // Forwards the platform callback to the no-argument hook, which does nothing at this
        // level.
        onFrameAvailable();
    }

    protected void onFrameAvailable() {

    }

    /**
     * Checks only once a black frame has been stamped, that is, when mBlackFrameTs is positive. It
     * latches the pending camera image first, so the timestamp compared is the newest frame's.
     */
    protected boolean isBehindBlackFrame() {
        if (mBlackFrameTs > 0) {
            mCameraTexture.updateTexImage();
            return isBehindBlackFrame(getCameraTimestamp());
        }
        return false;
    }

    protected long getCameraTimestamp() {
        long ts;
        // In this case mLastFramePts and mLastFrameSystemTime nearly match, so the offset
        // drawBlackFrame adds is close to zero.
        if (mEncoder.discardCameraTimestamp()) {
            ts = System.nanoTime();  // use the system clock instead of the camera timestamp
        } else {
            ts = mCameraTexture.getTimestamp();
        }
        return ts;
    }

    /**
     * Picks scale factors so overlays line up on the preview. In portrait without letterbox, X is
     * scaled by 1/scale, but only at display rotation 0. In portrait with letterbox, Y is scaled
     * by scaleLetterbox. In landscape with letterbox, Y is scaled by the inverse, so 0.8 gives
     * 1.25. Nothing is drawn when there are no overlay images.
     */
    protected void drawDisplayOverlays(int displayWidth, int displayHeight) {
        if (mOverlayImages != null) {
            float scaleX = 1.0f;
            float scaleY = 1.0f;
            if (mVideoOrientation == StreamerGL.ORIENTATIONS.PORTRAIT) {
                if (mInfo.scaleLetterbox == 1.0f) {
                    if (mDisplayOrientation == Surface.ROTATION_0) {
                        scaleX = 1.0f / mInfo.scale;
                    }
                } else {
                    scaleY = mInfo.scaleLetterbox;
                }
            } else { // LANDSCAPE
                if (mInfo.scaleLandscapeLetterbox == 1.0f) {
                    // nothing to do
                } else {
                    scaleY = 1.0f / mInfo.scaleLandscapeLetterbox;
                }
            }
            // Overlays are mirrored only for a front camera whose stream and preview mirroring
            // settings differ.
            drawDisplayOverlays(displayWidth, displayHeight, scaleX, scaleY,
                    isFrontCamera() && mMirrorFrontStream != mMirrorFrontPreview);
        }
    }

    /**
     * Always false here, so overlays are not mirrored unless a subclass overrides this.
     */
    protected boolean isFrontCamera() {
        return false;
    }

    @Override
    protected void drawBlackFrame() {
        if ((mEncoderSurface != null) && (mStreamSize != null)) {
            mEncoderSurface.makeCurrent();
            GLES20.glViewport(0, 0, mStreamSize.width, mStreamSize.height);
            glClear();
            drawOverlays(mStreamSize.width, mStreamSize.height);
            // Maps the current time onto the camera timeline using the offset seen at the last
            // real frame. Example: last pts 5000, system time then 2000, now 3000 gives 6000.
            mBlackFrameTs = System.nanoTime() + mLastFramePts - mLastFrameSystemTime;
            mEncoderSurface.setPresentationTime(mBlackFrameTs);
            mEncoderSurface.swapBuffers();
        }

        // The encoder gets a black frame whenever its surface exists, but the preview gets one
        // only while the camera is paused.
        if (mIsCameraPaused && (mDisplaySurface != null) && (mSurfaceSize != null)) {
            final int displayWidth = mSurfaceSize.width;
            final int displayHeight = mSurfaceSize.height;
            mDisplaySurface.makeCurrent();
            GLES20.glViewport(0, 0, displayWidth, displayHeight);
            glClear();
            drawDisplayOverlays(displayWidth, displayHeight);
            mDisplaySurface.swapBuffers();
        }
    }

    /**
     * Order matters: the surface color format and callback are set before configure, and
     * createInputSurface comes after configure and before start, as MediaCodec requires. The
     * stream size is read back from the configured format. mEglCore must already exist.
     */
    protected void openEncoderEgl() {
        mEncoder.getFormat().setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        setEncoderCallback();
        mEncoder.configure();
        mEncoderSurface = new WindowSurface(mEglCore, mEncoder.getEncoder().createInputSurface(),
                true);
        mStreamSize = new Streamer.Size(
                mEncoder.getFormat().getInteger(MediaFormat.KEY_WIDTH),
                mEncoder.getFormat().getInteger(MediaFormat.KEY_HEIGHT));
        mEncoder.start();
    }

    protected void openPreview(Surface cameraSurface) {
        if (cameraSurface == null) {
            Log.w(TAG, "Null display surface. Preview will be disabled");
            return;
        }
        // A null surface leaves mDisplaySurface null, so paths that check it skip preview drawing.
        mDisplaySurface = new WindowSurface(mEglCore, cameraSurface, false);
    }

    // getters for the logical and physical camera ids
    @Override
    protected String getCameraId() {
        return mCameraId;
    }

    @Override
    protected String getPhysicalCameraId() {
        return mPhysicalCameraId;
    }

    @Override
    protected void shutdownPreview() {
        // Clears the preview and waits for GL to finish before releasing it. It then drops the
        // surface and size, so resumePreview must supply both again.
        if (mDisplaySurface != null) {
            mDisplaySurface.makeCurrent();
            glClear();
            mDisplaySurface.swapBuffers();
            GLES20.glFinish();
            mDisplaySurface.release();
            mDisplaySurface = null;
            mSurface = null;
            mSurfaceSize = null;
        }
    }

    /**
     * Switches to the entry after the current camera in mFlipCameraInfo, wrapping from last to
     * first; with three entries and the current one at index 2, index 0 is chosen. Before Android
     * Q only the logical id is compared; from Q on, both logical and physical ids must match. If
     * the current camera is not in the list, nothing happens.
     */
    void doFlip() {
        for (int i = 0, count = mFlipCameraInfo.size(); i < count; ++i) {
            final boolean equal = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
                    mFlipCameraInfo.get(i).cameraId.equals(mCameraId) :
                    Objects.equals(mFlipCameraInfo.get(i).cameraId, mCameraId) &&
                            Objects.equals(mFlipCameraInfo.get(i).physicalCameraId, mPhysicalCameraId);
            if (equal) {
                flip(mFlipCameraInfo.get((i + 1 < count) ? (i + 1) : 0).cameraId,
                        mFlipCameraInfo.get((i + 1 < count) ? (i + 1) : 0).physicalCameraId);
                break;
            }
        }
    }

    @Override
    protected void resumePreview(Surface surface, Streamer.Size size) {
        // Ignored when EGL has not been set up or has already been released.
        if (mEglCore != null) {
            mSurfaceSize = size;
            openPreview(surface);
        }
    }

    /**
     * Releases the surfaces, the texture and the blit program before the EGL core they were built
     * on. Each field is nulled, so a repeated call skips it. The render listener is dropped as
     * well.
     */
    protected void releaseEgl() {
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }
        if (mEncoderSurface != null) {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }
        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        mRenderListener = null;
    }
}
