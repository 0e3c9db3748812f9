/*
 * Drives the capture side of one Streamer: it owns the audio capture, the video listener and the
 * recorder, which are set and replaced under this object's lock, and it reaches the shared
 * MediaSource and Listener through the streamer. Streamer's public capture methods forward here.
 * Calls that need video read the current video listener once and return a default or do nothing
 * when there is none. Events go to the listener only through post(), on the listener's handler.
 */
package com.dorsara.libstream;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.util.function.Consumer;

/**
 * The capture side of a streamer: the audio capture, the video pipeline and the recording that
 * fill and read its MediaSource, and the capture events they send to its Listener.
 */
class StreamerContext {
    private static final String TAG = "StreamerContext";

    private final Streamer mStreamer;
    /**
     * Set by StreamerBuilder.configure(). A null audioConfig makes startAudioCapture report
     * FAILED, and a null videoConfig makes getVideoCodecType return null.
     */
    AudioConfig audioConfig;
    VideoConfig videoConfig;
    /**
     * Written by Streamer.setSilence without taking the lock; volatile makes the new value visible
     * to other threads.
     */
    volatile boolean silence;
    private VideoListener mVideo;
    private AudioListener mAudio;
    private Recorder mRecorder;

    StreamerContext(Streamer streamer) {
        mStreamer = streamer;
    }

    MediaSource getMediaSource() {
        return mStreamer.getMediaSource();
    }

    Streamer.Listener getListener() {
        return mStreamer.getListener();
    }

    /**
     * Hands an event to the listener on its handler's thread.
     */
    static void post(final Streamer.Listener listener, final Consumer<Streamer.Listener> event) {
        // With no listener, or a listener without a handler, the event is dropped rather than run
        // on the calling thread.
        Handler handler = listener == null ? null : listener.getHandler();
        if (handler != null) {
            handler.post(() -> event.accept(listener));
        }
    }

    synchronized void startAudioCapture(Streamer.AudioCallback callback) {
        // Stopping first makes a second call restart capture with the new callback instead of
        // running two captures.
        stopAudioCapture();
        if (audioConfig == null) {
            post(getListener(), listener -> listener.onAudioCaptureStateChanged(Streamer.CAPTURE_STATE.FAILED));
            return;
        }
        mAudio = new AudioListener(this, audioConfig, callback);
        mAudio.start();
    }

    synchronized void stopAudioCapture() {
        if (mAudio != null) {
            mAudio.stop();
            mAudio = null;
        }
    }

    synchronized VideoListener getVideo() {
        return mVideo;
    }

    synchronized void setVideo(VideoListener video) {
        mVideo = video;
    }

    synchronized void stopVideoCapture() {
        if (mVideo != null) {
            mVideo.release();
            mVideo = null;
        }
    }

    double getFps() {
        VideoListener video = getVideo();
        return video == null ? 0 : video.getFps();
    }

    String getVideoCodecType() {
        return videoConfig == null ? null : videoConfig.type;
    }

    /**
     * The size of the encoded picture.
     */
    Streamer.Size getVideoSize() {
        VideoListener video = getVideo();
        // The video listener's encoded size comes first. Without video, or before the listener has
        // a size, the configured videoSize is used, and the result is null when neither exists.
        Streamer.Size size = video == null ? null : video.mStreamSize;
        return size != null ? size : videoConfig == null ? null : videoConfig.videoSize;
    }

    void changeBitRate(int bitRate) {
        VideoListener video = getVideo();
        VideoEncoder encoder = video == null ? null : video.mEncoder;
        // An IllegalStateException from the encoder is only logged, and the bit rate stays as it
        // was.
        try {
            if (encoder != null) {
                encoder.setBitRate(bitRate);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "bit rate not changed: " + e);
        }
    }

    void requestKeyFrame() {
        VideoListener video = getVideo();
        VideoEncoder encoder = video == null ? null : video.mEncoder;
        try {
            if (encoder != null) {
                encoder.requestKeyFrame();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "no key frame asked: " + e);
        }
    }

    void changeFpsRange(Streamer.FpsRange range) {
        VideoListener video = getVideo();
        if (video != null) {
            video.changeFpsRange(range);
        }
    }

    void toggleTorch() {
        VideoListener video = getVideo();
        if (video != null) {
            video.toggleTorch();
        }
    }

    /**
     * To a file (uri and fd null) or an open descriptor.
     */
    boolean takeSnapshot(File file, Uri uri, ParcelFileDescriptor fd, Streamer.SAVE_METHOD method,
                         Bitmap.CompressFormat format, int quality) {
        VideoListener video = getVideo();
        VideoListener.SnapshotRequest request = new VideoListener.SnapshotRequest();
        request.file = file;
        request.uri = uri;
        request.fd = fd;
        request.method = method;
        request.format = format;
        request.quality = quality;
        // False here means no snapshot state will be reported.
        return video != null && video.takeSnapshot(request);
    }

    synchronized boolean startRecord(Recorder.Target target, Streamer.MODE mode) {
        // A recorder that has stopped on its own is replaced; only a running one blocks a new
        // recording.
        if (mRecorder != null && mRecorder.isRunning()) {
            return false;
        }
        mRecorder = new Recorder(this, target, mode);
        mRecorder.start();
        return true;
    }

    synchronized boolean splitRecord(Recorder.Target target) {
        return mRecorder != null && mRecorder.split(target);
    }

    synchronized void stopRecord() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
    }

    /**
     * Stops recording (the file is finished), audio and video.
     */
    void release() {
        Recorder recorder;
        // The recorder is read before stopRecord() clears the field so it can still be joined. The
        // join happens outside the lock, so the other synchronized methods are not blocked while
        // the file is being finished.
        synchronized (this) {
            recorder = mRecorder;
        }
        stopRecord();
        if (recorder != null) {
            recorder.join();
        }
        stopAudioCapture();
        stopVideoCapture();
    }
}
