/*
 * Holds one encoded audio or video frame. The frame is a byte buffer of fixed size, allocated at
 * creation, plus timing and codec-flag metadata filled in later through setters. The factory
 * methods set the frame type. Video buffers are expected to start with the NAL separator from
 * VideoListener, which getPayloadSize subtracts and isKeyFrame skips to reach the NAL header.
 */
package com.dorsara.libstream;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class MediaFrame {

    @Retention(RetentionPolicy.SOURCE)
    @interface FrameFlag {
    }

    private final long timestamp;
    private final FrameType type;
    private final String mimeType;
    private final byte[] data;
    /**
     * Stays -1 until setDecodeTime is called, while presentationTime and flags stay 0 until set.
     */
    private long decodeTime;
    private long presentationTime;
    private int flags;

    enum FrameType {
        VIDEO,
        AUDIO
    }

    private MediaFrame(long timestamp, FrameType frameType, String mime, int size) {
        this.timestamp = timestamp;
        this.type = frameType;
        this.mimeType = mime;
        this.decodeTime = -1;
        // Allocated empty at the requested size; callers fill it through getData, which hands out
        // this same array.
        data = new byte[size];
    }

    static MediaFrame createVideo(long ts, String mime, int size) {
        return new MediaFrame(ts, FrameType.VIDEO, mime, size);
    }

    static MediaFrame createAudio(long ts, int size) {
        // Audio frames always get the AAC MIME type, whatever the caller intends.
        return new MediaFrame(ts, FrameType.AUDIO, "audio/mp4a-latm", size);
    }

    byte[] getData() {
        return data;
    }

    long getTimestamp() {
        return timestamp;
    }

    long getPresentationTime() {
        return presentationTime;
    }

    void setPresentationTime(long sampleTime) {
        presentationTime = sampleTime;
    }

    int getSeparatorLength() {
        return VideoListener.NAL_SEPARATOR.length;
    }

    int getPayloadSize() {
        // Assumes the buffer begins with the separator, so only those leading bytes are excluded
        // from the count.
        return getData().length - getSeparatorLength();
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    int getFlags() {
        return flags;
    }

    FrameType getType() {
        return type;
    }

    long getDecodeTime() {
        return decodeTime;
    }

    void setDecodeTime(long decodeTime) {
        this.decodeTime = decodeTime;
    }

    boolean isKeyFrame() {
        if (FrameType.VIDEO != type) {
            throw new IllegalArgumentException("not applicable to audio frame");
        }

        // key frame flag from the codec, or an H.264 IDR slice (NAL type 5) with non-zero nal_ref_idc
        if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            return true;
        } else if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            // The NAL header follows the separator the buffer starts with. The low 5 bits give
            // the type and bits 5-6 give nal_ref_idc.
            int nalByte = data[getSeparatorLength()];
            // Example: header byte 0x65 gives type 5 and nal_ref_idc 3, so it is a key frame; 0x41
            // gives type 1 and nal_ref_idc 2, so it is not.
            int nalType = nalByte & 0x1F;
            int nalRefIdc = (nalByte >> 5) & 0x03;

            if ((nalRefIdc != 0) && (nalType == 5)) {
                return true;
            }
        }
        // Non-AVC video without the codec key-frame flag is always reported as not a key frame.
        return false;
    }
}
