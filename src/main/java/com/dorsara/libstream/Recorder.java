/*
 * Writes encoded frames from the shared MediaSource into MP4 files on its own thread. run() polls
 * the source by decode time and skips frames older than its start and frames of a track the mode
 * excludes. It opens a MediaMuxer only at a boundary: a video key frame, or any frame when there
 * is no video. split() stores the next target and asks for a key frame; at the next boundary the
 * loop finishes the current file and switches targets under the object lock. stop() only sets a
 * flag; the loop then finishes or closes the target and posts STOPPED or FAILED with its Uri, and
 * join() waits for it.
 */
package com.dorsara.libstream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the MediaSource to MP4 files, as one more reader of it. A file starts at a video key
 * frame (any frame without video); a split ends the file there and goes on in the next one.
 */
class Recorder {
    private static final String TAG = "Recorder";

    /**
     * Where a file goes: a path (SAVE_METHOD.LEGACY), or an open descriptor with the Uri and the
     * method to report. The descriptor is closed when the file is finished.
     */
    static class Target {
        final File file;
        final Uri uri;
        /**
         * Null for path targets.
         */
        final ParcelFileDescriptor fd;
        final Streamer.SAVE_METHOD method;

        Target(File file) {
            this.file = file;
            this.uri = Uri.fromFile(file);
            this.fd = null;
            this.method = Streamer.SAVE_METHOD.LEGACY;
        }

        Target(Uri uri, ParcelFileDescriptor fd, Streamer.SAVE_METHOD method) {
            this.file = null;
            this.uri = uri;
            this.fd = fd;
            this.method = method;
        }

        /**
         * Path targets work on any API level. Descriptor targets need the MediaMuxer descriptor
         * constructor from Android 8, and the IOException on older versions ends in FAILED.
         */
        MediaMuxer open() throws IOException {
            if (file != null) {
                return new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                throw new IOException("recording to a descriptor needs Android 8");
            }
            return new MediaMuxer(fd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        /**
         * Only descriptor targets hold something to close here; a path file is closed by the
         * muxer's release().
         */
        void close() {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private final StreamerContext mContext;
    private final Streamer.MODE mMode;
    private final Thread mThread;
    /**
     * The file currently being written; only the recording thread replaces it after construction.
     */
    private Target mTarget;
    /**
     * Set by split() on the caller's thread and read on every frame by the recording thread. While
     * it is non-null, a split is pending and further splits are refused.
     */
    private volatile Target mNext;
    /**
     * Set by stop() and by run()'s finally block, so isRunning() turns false as soon as recording
     * ends for any reason.
     */
    private volatile boolean mStopping;

    Recorder(StreamerContext context, Target target, Streamer.MODE mode) {
        mContext = context;
        mTarget = target;
        mMode = mode == null ? Streamer.MODE.AUDIO_VIDEO : mode;
        mThread = new Thread(this::run, TAG);
    }

    void start() {
        mThread.start();
    }

    boolean isRunning() {
        // False before start(), because the thread is not yet alive.
        return mThread.isAlive() && !mStopping;
    }

    /**
     * The current file ends at the next key frame and the recording goes on in target.
     */
    synchronized boolean split(Target target) {
        // The method lock pairs with the swap block in run(), so a new target cannot be set while
        // the pending one is being taken.
        if (!isRunning() || mNext != null) {
            return false;
        }
        mNext = target;
        // Asks for a key frame so the boundary comes soon, rather than at the next regular key
        // frame.
        mContext.requestKeyFrame();
        return true;
    }

    /**
     * Finishes the file; STOPPED follows with its Uri.
     */
    void stop() {
        // Returns at once; the file is finished on the recording thread, so call join() to wait
        // for it.
        mStopping = true;
    }

    void join() {
        try {
            // Waits at most 5 seconds.
            mThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void post(Streamer.RECORD_STATE state, Target target) {
        // Each state is reported with that target's Uri and save method.
        StreamerContext.post(mContext.getListener(), listener -> listener.onRecordStateChanged(state, target.uri, target.method));
    }

    private void run() {
        MediaSource source = mContext.getMediaSource();
        // An excluded track is handled as an absent format. Both formats are read once here, so a
        // later format change does not reach this recording.
        MediaSource.VideoFormat videoFormat = mMode == Streamer.MODE.AUDIO_ONLY ? null : source.getVideoFormat();
        MediaSource.AudioFormat2 audioFormat = mMode == Streamer.MODE.VIDEO_ONLY ? null : source.getAudioFormat();
        Streamer.Size size = mContext.getVideoSize();
        // Fails when no track is left, or when there is video but no size to build its track
        // format. The target is closed here because no muxer will take it.
        if ((videoFormat == null && audioFormat == null) || (videoFormat != null && size == null)) {
            Log.e(TAG, "nothing to record");
            post(Streamer.RECORD_STATE.FAILED, mTarget);
            mTarget.close();
            return;
        }
        // only frames taken from now on
        long startUs = System.nanoTime() / 1000;
        // Without a key frame the first file cannot begin, so one is requested at once.
        if (videoFormat != null) {
            mContext.requestKeyFrame();
        }
        MediaMuxer muxer = null;
        int videoTrack = -1;
        int audioTrack = -1;
        // Decode times start at 1, so 0 reads from the oldest buffered frame; the startUs check
        // then drops the earlier ones.
        long nextDecodeTime = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!mStopping) {
                // getFrame() never waits, so the loop polls with a 5 ms sleep.
                MediaFrame frame = source.getFrame(nextDecodeTime);
                if (frame == null) {
                    Thread.sleep(5);
                    continue;
                }
                // Advances past this frame even if it is skipped below. If the buffer dropped
                // frames meanwhile, getFrame() returns the oldest left.
                nextDecodeTime = frame.getDecodeTime() + 1;
                boolean video = frame.getType() == MediaFrame.FrameType.VIDEO;
                if (frame.getPresentationTime() < startUs || (video ? videoFormat == null : audioFormat == null)) {
                    continue;
                }
                // Without video every frame is a boundary; with video only key frames are.
                boolean boundary = videoFormat == null || (video && frame.isKeyFrame());
                // A pending split is taken only at a boundary and only while a file is open;
                // before the first file it waits.
                if (boundary && muxer != null && mNext != null) {
                    finish(muxer, mTarget);
                    muxer = null;
                    synchronized (this) {
                        mTarget = mNext;
                        mNext = null;
                    }
                }
                if (muxer == null) {
                    // Frames before the first boundary are dropped, so every file begins with a
                    // key frame.
                    if (!boundary) {
                        continue;
                    }
                    // All addTrack() calls must come before muxer.start(); the video track is
                    // added first.
                    muxer = mTarget.open();
                    if (videoFormat != null) {
                        videoTrack = muxer.addTrack(videoTrackFormat(videoFormat, size));
                    }
                    if (audioFormat != null) {
                        audioTrack = muxer.addTrack(audioTrackFormat(audioFormat));
                    }
                    muxer.start();
                    // Posted for each new file, including the one after a split.
                    post(Streamer.RECORD_STATE.STARTED, mTarget);
                }
                // The whole frame is one sample at offset 0; only video frames carry the key-frame
                // flag, audio gets 0.
                info.set(0, frame.getData().length, frame.getPresentationTime(),
                        video ? frame.getFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                // Wraps the frame's own array, so the data is not copied.
                muxer.writeSampleData(video ? videoTrack : audioTrack, ByteBuffer.wrap(frame.getData()), info);
            }
            if (muxer != null) {
                finish(muxer, mTarget);
            } else {
                // stopped before the first key frame: nothing was written
                mTarget.close();
                post(Streamer.RECORD_STATE.STOPPED, mTarget);
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            Log.e(TAG, "recording: " + e);
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
            mTarget.close();
            post(Streamer.RECORD_STATE.FAILED, mTarget);
        } finally {
            // Setting the flag here makes split() refuse after a failure. A pending target that
            // was never opened has its descriptor closed.
            mStopping = true;
            if (mNext != null) {
                mNext.close();
            }
        }
    }

    private void finish(MediaMuxer muxer, Target target) {
        try {
            // stop() is inside try so release() and close() run even if it throws. That exception
            // then reaches run()'s handler, which posts FAILED instead of STOPPED.
            muxer.stop();
        } finally {
            muxer.release();
            target.close();
        }
        post(Streamer.RECORD_STATE.STOPPED, target);
    }

    private static MediaFormat videoTrackFormat(MediaSource.VideoFormat videoFormat, Streamer.Size size) {
        MediaFormat format = MediaFormat.createVideoFormat(videoFormat.mimeType, size.width, size.height);
        // Each parameter set is prefixed with VideoListener.NAL_SEPARATOR. HEVC gets one csd-0
        // holding VPS, SPS and PPS; other types get the SPS in csd-0 and the PPS in csd-1.
        byte[] sps = ByteUtils.concat(VideoListener.NAL_SEPARATOR, videoFormat.sps);
        byte[] pps = ByteUtils.concat(VideoListener.NAL_SEPARATOR, videoFormat.pps);
        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(videoFormat.mimeType)) {
            byte[] vps = ByteUtils.concat(VideoListener.NAL_SEPARATOR, videoFormat.vps);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(ByteUtils.concat(ByteUtils.concat(vps, sps), pps)));
        } else {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        }
        return format;
    }

    private static MediaFormat audioTrackFormat(MediaSource.AudioFormat2 audioFormat) {
        // The track rate is looked up from the index, so it is always one of the MediaSource table
        // rates.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                MediaSource.sampleRate(audioFormat.sampleRateIndex), audioFormat.channelConfig);
        // AudioSpecificConfig: object type (5 bits), sampling frequency index (4), channels (4)
        byte[] asc = {
                (byte) ((audioFormat.audioProfile << 3) | (audioFormat.sampleRateIndex >> 1)),
                (byte) (((audioFormat.sampleRateIndex & 1) << 7) | (audioFormat.channelConfig << 3))
        };
        // For example, LC (2), index 4 (44100 Hz) and 1 channel give (2<<3)|(4>>1) = 0x12 and
        // ((4&1)<<7)|(1<<3) = 0x08.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(asc));
        return format;
    }
}
