package com.dorsara.libstream;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Streamer whose video the app draws itself into the encoder's input surface
 * (getEncoderSurface() after startVideoCapture()), with the microphone.
 */
public class StreamerSurface extends Streamer {
    private static final String TAG = "StreamerSurface";

    /**
     * The encoder alone: frames come through its input surface.
     */
    private static class SurfaceListener extends VideoListener {
        private Surface mInputSurface;

        SurfaceListener(MediaSource mediaSource, Listener listener) {
            super(mediaSource, listener, null);
        }

        @Override
        void start(@NonNull Context context, String cameraId, String secondCamera, @NonNull VideoEncoder encoder) {
            mEncoder = encoder;
            startCameraThread();
            try {
                encoder.getFormat().setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                setEncoderCallback();
                encoder.configure();
                mInputSurface = encoder.getEncoder().createInputSurface();
                mStreamSize = new Size(encoder.getFormat().getInteger(MediaFormat.KEY_WIDTH),
                        encoder.getFormat().getInteger(MediaFormat.KEY_HEIGHT));
                encoder.start();
            } catch (RuntimeException e) {
                Log.e(TAG, "video encoder: " + e);
                setVideoCaptureState(e instanceof MediaCodec.CodecException || e instanceof IllegalStateException
                        ? CAPTURE_STATE.ENCODER_FAIL : CAPTURE_STATE.FAILED);
            }
        }

        @Override
        void release() {
            resetMediaFormat();
            releaseEncoder();
            if (mInputSurface != null) {
                mInputSurface.release();
                mInputSurface = null;
            }
            stopCameraThread();
            setVideoCaptureState(CAPTURE_STATE.STOPPED);
        }

        @Override
        boolean takeSnapshot(SnapshotRequest request) {
            return false;
        }

        @Override
        protected void onFrameEncoded(long presentationTimeUs) {
            notifyFrameAvailable(presentationTimeUs * 1000);
        }
    }

    private final Context mContext;

    StreamerSurface(Context context) {
        mContext = context;
    }

    /**
     * Starts the encoder; its input surface is then ready for getEncoderSurface().
     */
    @Override
    public void startVideoCapture() {
        if (mCapture.getVideo() != null) {
            return;
        }
        SurfaceListener listener = new SurfaceListener(getMediaSource(), getListener());
        mCapture.setVideo(listener);
        try {
            listener.start(mContext, null, null, VideoEncoder.create(mCapture.videoConfig));
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "video encoder: " + e);
            listener.setVideoCaptureState(CAPTURE_STATE.ENCODER_FAIL);
            mCapture.setVideo(null);
        }
    }

    /**
     * The surface to draw the video into, or null before startVideoCapture().
     */
    public Surface getEncoderSurface() {
        VideoListener video = mCapture.getVideo();
        return video == null ? null : ((SurfaceListener) video).mInputSurface;
    }

    @Override
    public void release() {
        mCapture.release();
        super.release();
    }
}
