/*
 * Makes a Robolectric MediaCodec act as a surface-fed video encoder. createInputSurface reads the
 * MIME type, size and key-frame interval from the input format and sets onFrame as the consumer of
 * the surface's frames. The start, stop and release methods gate frames through the started flag.
 * On its first frame, onFrame sends the output format and a config buffer, then sends a slice for
 * each frame. output pushes bytes through the shadow's own input and output buffer queue, and post
 * raises the callback events. onFrame and the lifecycle methods are synchronized, so frame state
 * changes under the instance lock.
 */
package com.dorsara.libstream.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.dorsara.libstream.gles.WindowSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's MediaCodec plus the input surface of a video encoder: each frame swapped onto
 * that surface is encoded (EncodedMedia) and comes out in an output buffer with the frame's
 * presentation time, after the output format with the parameter sets (csd-0/csd-1) and a
 * codec-config buffer. Key frames follow KEY_I_FRAME_INTERVAL and sync-frame requests.
 * Other codecs work as Robolectric's do.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {
    // MediaCodec's event codes
    private static final int EVENT_CALLBACK = 1;
    private static final int CB_OUTPUT_AVAILABLE = 2;
    private static final int CB_OUTPUT_FORMAT_CHANGE = 4;

    @RealObject
    private MediaCodec realCodec;
    private Surface inputSurface;
    private boolean started;
    private boolean hevc;
    private int width;
    private int height;
    private long keyFrameIntervalUs;
    /**
     * -1 means no key frame has been sent yet, so the first frame after start is always a key
     * frame.
     */
    private long lastKeyFrameUs = -1;
    /**
     * Set by setParameters and cleared when the next key frame is sent.
     */
    private boolean syncRequested;
    /**
     * Counts frames since the last key frame: it is reset to 0 on each key frame and goes up after
     * every slice.
     */
    private int frameNum;
    private int idrPicId;
    private MediaFormat outputFormat;

    @Implementation
    protected synchronized Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        hevc = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(format.getString(MediaFormat.KEY_MIME));
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // The interval is in seconds and may be fractional. For example, 2 gives 2_000_000 µs and
        // 0.5 gives 500_000 µs. When the key is absent, the default of 1 gives 1_000_000 µs.
        keyFrameIntervalUs = (long) (format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).floatValue() * 1_000_000);
        // Frames come from the surface, not from input buffers the app fills: the codec queues
        // them itself and hands out the results.
        ReflectionHelpers.setField(this, "isAsync", false);
        // WindowSurface passes each swap on this surface to onFrame, along with the frame's
        // timestamp in nanoseconds.
        inputSurface = new Surface(new SurfaceTexture(false));
        WindowSurface.setFrameConsumer(inputSurface, this::onFrame);
        return inputSurface;
    }

    @Override
    @Implementation
    protected synchronized void native_start() {
        // Frames that arrive before start are dropped by onFrame's started check.
        super.native_start();
        started = true;
    }

    @Implementation
    protected synchronized void native_stop() {
        // Only frames stop here; the superclass stop is not called.
        started = false;
    }

    @Implementation
    protected synchronized void native_release() {
        started = false;
        if (inputSurface != null) {
            // Unhooks the consumer, so later swaps on the surface no longer reach this codec.
            WindowSurface.setFrameConsumer(inputSurface, null);
        }
    }

    @Implementation
    protected synchronized void setParameters(String[] keys, Object[] values) {
        for (String key : keys) {
            // Only the sync-frame key matters; other keys and all values are ignored.
            if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME.equals(key)) {
                syncRequested = true;
            }
        }
    }

    @Override
    @Implementation
    protected MediaFormat getOutputFormat() {
        // Until the first frame, the answer is Robolectric's own output format.
        return outputFormat != null ? outputFormat : super.getOutputFormat();
    }

    private synchronized void onFrame(long presentationTimeNs) {
        if (!started) {
            return;
        }
        // Converts to microseconds; for example, 33_366_666 ns becomes 33_366 µs.
        long ptsUs = presentationTimeNs / 1000;
        if (outputFormat == null) {
            outputFormat = MediaFormat.createVideoFormat(
                    hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            byte[] config;
            if (hevc) {
                byte[][] sets = EncodedMedia.hevcParameterSets();
                // HEVC puts all three parameter sets, each with a start code, into csd-0. AVC
                // splits SPS and PPS into csd-0 and csd-1. In both cases the concatenation is also
                // sent as the codec-config buffer.
                config = EncodedMedia.concat(START, sets[0], START, sets[1], START, sets[2]);
                outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(config));
            } else {
                byte[] sps = EncodedMedia.concat(START, EncodedMedia.h264Sps(width, height));
                byte[] pps = EncodedMedia.concat(START, EncodedMedia.h264Pps());
                config = EncodedMedia.concat(sps, pps);
                outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                outputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            }
            // The callback event carries the format as a Map, so a copy of the format's map is
            // posted.
            Map<String, Object> format = new HashMap<>(ReflectionHelpers.callInstanceMethod(outputFormat, "getMap"));
            post(CB_OUTPUT_FORMAT_CHANGE, 0, format);
            output(config, ptsUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
        // For example, with a 1_000_000 µs interval and the last key frame at 0, a frame at
        // 999_000 is a delta frame and one at 1_000_000 is a key frame. A sync request forces a
        // key frame at once.
        boolean key = lastKeyFrameUs < 0 || syncRequested || ptsUs - lastKeyFrameUs >= keyFrameIntervalUs;
        if (key) {
            lastKeyFrameUs = ptsUs;
            syncRequested = false;
            frameNum = 0;
            idrPicId++;
        }
        byte[] slice = hevc ? EncodedMedia.hevcSlice(key, frameNum)
                : EncodedMedia.h264Slice(width, height, key, frameNum, idrPicId & 0xffff);
        frameNum++;
        output(EncodedMedia.concat(START, slice), ptsUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private static final byte[] START = {0, 0, 0, 1};

    /**
     * Puts data through an input buffer (the codec's own) and hands the output buffer out; the
     * frame is dropped when every buffer is still with the app.
     */
    private void output(byte[] data, long ptsUs, int flags) {
        // A timeout of 0 does not block; a negative index means no free input buffer.
        int index = native_dequeueInputBuffer(0);
        if (index < 0) {
            return;
        }
        ByteBuffer input = getBuffer(true, index);
        input.clear();
        input.put(data);
        native_queueInputBuffer(index, 0, data.length, ptsUs, flags);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int output = native_dequeueOutputBuffer(info, 0);
        // The queue may report a format change first; a second dequeue skips past it, since
        // onFrame posts its own format event.
        if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            output = native_dequeueOutputBuffer(info, 0);
        }
        post(CB_OUTPUT_AVAILABLE, output, info);
    }

    private void post(int what, int index, Object data) {
        // This routes the event through MediaCodec's postEventFromNative with EVENT_CALLBACK; the
        // what argument picks output-available or format-change.
        ReflectionHelpers.callInstanceMethod(MediaCodec.class, realCodec, "postEventFromNative",
                ClassParameter.from(int.class, EVENT_CALLBACK),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, index),
                ClassParameter.from(Object.class, data));
    }
}
