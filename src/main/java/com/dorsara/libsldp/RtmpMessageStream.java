/*
 * Turns the payloads of one RTMP message stream into player input: AMF0 data messages are scanned
 * for onMetaData, and video and audio messages are split into codec headers and frames. Each
 * process method reads the message by absolute index from 0 up to the buffer's position, which
 * serves as the message length. The receiver's videoStream and audioStream are created lazily,
 * from metadata or from the first media message that needs them, and the receiver is told when one
 * is created. Codec ids are latched on the first accepted message, and AVC/HEVC and AAC frames are
 * passed on only after their sequence header has been seen.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the codec state of one message stream and writes into the StreamBuffer fields held by the
 * receiver connection.
 */
class RtmpMessageStream {
    private static final String TAG = "RtmpMessageStream";

    /**
     * Connection whose videoStream, audioStream, connection id and app/stream names are read and
     * assigned here.
     */
    RtmpConnection receiver_;
    private int msg_id_;
    /**
     * Video codec id latched from the first accepted video message; -1 until then, and later
     * messages with another id are rejected.
     */
    private int video_format_;
    /**
     * Set once an AVC/HEVC sequence header arrives; NALU packets before that are dropped.
     */
    private boolean avc_descriptor_initied_;
    private int sound_format_;
    /**
     * Set by the first AAC sequence header; raw AAC before it is rejected.
     */
    private boolean aac_initialized_;

    /**
     * Frame-type values from the high nibble of the first video byte; only KEY_FRAME and
     * VIDEO_INFO_COMMAND_FRAME change what the code does.
     */
    static final byte KEY_FRAME = 1;
    static final byte INTER_FRAME = 2;
    static final byte DISPOSABLE_INTER_FRAME = 3;
    static final byte GENERATED_KEY_FRAME = 4;
    static final byte VIDEO_INFO_COMMAND_FRAME = 5;

    /**
     * Codec ids from the low nibble of the first video byte; only AVC (7) and HEVC (12) are
     * accepted.
     */
    static final byte SORENSON_H263 = 2;
    static final byte SCREEN_VIDEO = 3;
    static final byte ON2VP6 = 4;
    static final byte ON2VP6_WITH_ALPHA_CHANNEL = 5;

    static final byte SCREEN_VIDEO_VERSION_2 = 6;
    static final byte AVC = 7;

    static final byte AVC_SEQUENCE_HEADER = 0;
    static final byte AVC_NALU = 1;
    static final byte AVC_END_OF_SEQUENCE = 2;

    static final byte HEVC = 12;

    /**
     * Sound formats from the high nibble of the first audio byte; only MP3 and AAC are accepted.
     */
    static final byte MP3 = 2;
    static final byte PCMA = 7;
    static final byte PCMU = 8;

    static final byte AAC = 10;
    static final byte SPEEX = 11;

    static final byte AAC_SEQUENCE_HEADER = 0;
    static final byte AAC_RAW = 1;


    RtmpMessageStream(RtmpConnection receiver, int msg_id) {
        receiver_ = receiver;
        msg_id_ = msg_id;
        video_format_ = -1;
        avc_descriptor_initied_ = false;
        sound_format_ = -1;
        aac_initialized_ = false;
    }

    boolean processDataMessageAMF0(ByteBuffer buffer) {
        try {
            String value = RtmpHelper.rtmp_read_string(buffer, 0);
            int off = 0;
            // A string value takes 1 type byte, 2 length bytes and its characters, so "onMetaData"
            // moves off from 0 to 13; after "@setDataFrame" (16 bytes) the name starts at 16 and
            // off reaches 29.
            off += 3 + value.length();
            if (value.equalsIgnoreCase("@setDataFrame")) {
                value = RtmpHelper.rtmp_read_string(buffer, off);
                off += 3 + value.length();
            }
            if (value.equalsIgnoreCase("onMetaData")) {
                Log.d("TAG", "onMetaData");
                JSONObject metadata = new JSONObject();
                int type = RtmpHelper.rtmp_read_object_type(buffer, off);
                if (RtmpHelper.AMF_ECMA_ARRAY == type) {
                    off += 1 + 4; // 1 byte object type, 4 bytes array length
                } else if (RtmpHelper.AMF_OBJECT == type) {
                    // A plain object has only its type byte before the first field.
                    off += 1;
                } else {
                    return false;
                }

                boolean video_codec_ready = false;
                boolean audio_codec_ready = false;
                int width = -1, height = -1;
                // Walks name/value pairs until the helper returns no name; each branch must
                // advance off past exactly one value, or later names are read from the wrong
                // position.
                while (true) {
                    String name = RtmpHelper.rtmp_get_field_name(buffer, off);
                    if (null == name) {
                        break;
                    }
                    // A field name is 2 length bytes plus its characters, with no type byte.
                    off += 2 + name.length();
                    Log.d(TAG, name);
                    // Copies the value into the JSON metadata; its returned length is not used,
                    // and the branches below advance the offset instead.
                    putMeta(metadata, name, buffer, off);
                    if (name.equalsIgnoreCase("width")) {
                        // Width and height are read as AMF numbers: 1 type byte plus an 8-byte
                        // double, hence 9.
                        width = (int)RtmpHelper.rtmp_read_number(buffer, off);
                        off += 9;
                    } else if (name.equalsIgnoreCase("height")) {
                        height = (int)RtmpHelper.rtmp_read_number(buffer, off);
                        off += 9;
                    } else if (name.equalsIgnoreCase("videocodecid")) {
                        int codec_type = RtmpHelper.rtmp_read_object_type(buffer, off);
                        if (RtmpHelper.AMF_NUMBER == codec_type) {
                            double codec = RtmpHelper.rtmp_read_number(buffer, off);
                            // A numeric id counts only when it is 7 (AVC) or 12 (HEVC); a string
                            // id or any other value type marks the codec ready whatever it holds.
                            video_codec_ready = AVC == codec || HEVC == codec;
                            off += 9;
                        } else if (RtmpHelper.AMF_STRING == codec_type) {
                            String codec = RtmpHelper.rtmp_read_string(buffer, off);
                            video_codec_ready = true;
                            off += 3 + codec.length();
                        } else {
                            off += RtmpHelper.rtmp_skip_field(buffer, off, 0, 0);
                            video_codec_ready = true;
                        }
                    } else if (name.equalsIgnoreCase("audiocodecid")) {
                        int codec_type = RtmpHelper.rtmp_read_object_type(buffer, off);
                        if (RtmpHelper.AMF_NUMBER == codec_type) {
                            double codec = RtmpHelper.rtmp_read_number(buffer, off);
                            // Same rule for audio, with 10 (AAC) or 2 (MP3) as the accepted
                            // numbers.
                            audio_codec_ready = AAC == codec || MP3 == codec;
                            off += 9;
                        } else if (RtmpHelper.AMF_STRING == codec_type) {
                            String codec = RtmpHelper.rtmp_read_string(buffer, off);
                            audio_codec_ready = true;
                            off += 3 + codec.length();
                        } else {
                            off += RtmpHelper.rtmp_skip_field(buffer, off, 0, 0);
                            audio_codec_ready = true;
                        }
                    } else {
                        // Other fields are skipped by their encoded length so parsing can
                        // continue.
                        off += RtmpHelper.rtmp_skip_field(buffer, off, 0, 0);

                    }
                }

                boolean is_stream_info_ready = false;
                // && binds tighter than ||, so a stream is made either from a ready codec or from
                // both dimensions being positive; videocodecid 2 with width 640 and height 360
                // still creates it.
                if (video_codec_ready || width > 0 && height > 0) {
                    // An existing buffer is not replaced, so a repeated onMetaData neither resets
                    // it nor notifies again.
                    if (receiver_.videoStream == null) {
                        initVideoStream(width, height);
                        is_stream_info_ready = true;
                    }
                }
                if (audio_codec_ready) {
                    if (receiver_.audioStream == null) {
                        initAudioStream();
                        is_stream_info_ready = true;
                    }
                }

                // The receiver is notified once per call even when both streams were created.
                if (is_stream_info_ready) {
                    receiver_.onStreamInfoReceived();
                }
                // Metadata is forwarded on every onMetaData, whether or not a stream was created.
                receiver_.onRtmpMeta(metadata);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }

        return true;
    }

    /**
     * Handles one video tag body. Returns false for malformed, unsupported or codec-changing
     * messages, and true both when data is consumed and when it is dropped on purpose (info
     * frames, negative offsets, packets before the sequence header, end of sequence).
     */
    boolean processVideoMessage(ByteBuffer buffer, int timestamp) {
        if (buffer.position() < 1) {
            Log.e(TAG, String.format("[VM] wrong message size %d", buffer.position()));
            return false;
        }

        // Byte 0 holds the frame type in its high nibble and the codec id in its low nibble; 0x17
        // gives frame type 1 (key) and codec 7 (AVC).
        int frame_type = (buffer.get(0) & 0xf0) >> 4;

        int codec = buffer.get(0) & 0x0f;

        if (codec != AVC && codec != HEVC) {
            Log.e(TAG, String.format("[VM] wrong codec %d", codec));
            return false;
        }

        // The first accepted codec is latched, so the stream cannot switch between AVC and HEVC
        // mid-play.
        if (this.video_format_ == -1) {
            this.video_format_ = codec;
        }

        if (this.video_format_ != codec) {
            Log.e(TAG, String.format("[VM] video codec changed %d->%d", this.video_format_, codec));
            return false;

        }

        // Info/command frames carry no media and are accepted without reading further.
        if (frame_type == VIDEO_INFO_COMMAND_FRAME) {
            return true;
        }

        if (buffer.position() < 2) {
            Log.e(TAG, String.format("[VM] wrong message size %d", buffer.position()));
            return false;
        }

        if (video_format_ != AVC && video_format_ != HEVC) {
            Log.e(TAG, String.format("unsupported video format %d", video_format_));
            return false;
        }

        // Byte 1 is the packet type: 0 sequence header, 1 NALU data, 2 end of sequence.
        int avc_packet_type = buffer.get(1);

        if (avc_packet_type != AVC_SEQUENCE_HEADER &&
                avc_packet_type != AVC_NALU &&
                avc_packet_type != AVC_END_OF_SEQUENCE) {
            Log.e(TAG, String.format("[VM] avc packet type not supported %d", avc_packet_type));
            return false;
        }

        if (buffer.position() < 5) {
            Log.e(TAG, String.format("[VM] wrong message size %d", buffer.position()));
            return false;
        }

        // Bytes 2 to 4 form a big-endian 24-bit composition time offset; 00 00 28 gives 40.
        final int offset = ((buffer.get(2) & 0xff) << 16)
                + ((buffer.get(3) & 0xff) << 8)
                + (buffer.get(4) & 0xff);

        // 8388608 is 2^23, the sign bit of the 24-bit field, so an offset that would be negative
        // (FF FF D8 reads as 16777176) is dropped instead of passed on as a huge positive value.
        if (offset >= 8388608) {
            Log.w(TAG, String.format("Exceed offset (%d)", offset));
            return true;
        }

        // Returning true keeps the connection going while frames are discarded until a decoder
        // configuration is available.
        if (!avc_descriptor_initied_ && avc_packet_type != AVC_SEQUENCE_HEADER) {
            Log.e(TAG, "[VM] we need to have AVC SEQUENCE HEADER first");
            return true;
        }

        if (avc_packet_type == AVC_SEQUENCE_HEADER) {
            // The flag is set before parsing, so if the header cannot be parsed and no stream
            // exists, later NALUs reach the not-initialized branch and are dropped.
            avc_descriptor_initied_ = true;

            // Everything after the 5-byte prefix is the decoder configuration.
            byte[] bytes = new byte[buffer.position() - 5];
            int j = 0;
            for (int i = 5; i < buffer.position(); i++, j++) {
                bytes[j] = buffer.get(i);
            }

            String mime;
            if (video_format_ == HEVC) {
                mime = "video/hevc";
            } else {
                mime = "video/avc";
            }

            // no video stream yet: take its size from the sequence header
            if (receiver_.videoStream == null) {
                // Without metadata the frame size comes from the sequence header; a null result
                // leaves no video stream.
                CodecData cd = CodecData.parseSeqHeader(mime, bytes);
                if (cd != null) {
                    initVideoStream(cd.getWidth(), cd.getHeight());
                    Log.w(TAG, "Rtmp video message found, but onMetaData has no \"videocodecid\" field.");
                    receiver_.onStreamInfoReceived();
                }
            }

            // Each sequence header that arrives is passed to the existing buffer as extradata,
            // including ones after the first.
            if (receiver_.videoStream != null) {
                receiver_.videoStream.setExtradata(mime, bytes);
            }
        } else if (avc_packet_type == AVC_NALU) {
            if (receiver_.videoStream == null) {
                Log.e(TAG, "[VM] video stream is not initialized");
                return true;
            }
            // Copies everything after byte 4 as the frame payload.
            byte[] bytes = new byte[buffer.position() - 5];
            int j = 0;
            for (int i = 5; i < buffer.position(); i++, j++) {
                bytes[j] = buffer.get(i);
            }
            // Only frame type 1 is flagged as a key frame; generated key frames (4) are not.
            receiver_.videoStream.writeAvcFrame(timestamp, offset, bytes, frame_type == KEY_FRAME);
        }

        // End-of-sequence packets reach here and are accepted without action.
        return true;
    }

    /**
     * Handles one audio tag body for MP3 or AAC; unlike video, raw AAC before its sequence header
     * returns false.
     */
    boolean processAudioMessage(ByteBuffer buffer, int timestamp) {
        if (buffer.position() < 1) {
            Log.e(TAG, String.format("[AM] wrong message size %d", buffer.position()));
            return false;
        }

        // The sound format is the high nibble of byte 0; 0xAF gives 10 (AAC) and 0x2F gives 2
        // (MP3). The lower bits are not read.
        int format = (buffer.get(0) & 0xf0) >> 4;

        if (format != MP3 && format != AAC) {
            Log.e(TAG, String.format("[AM] format not supported %d", format));
            return false;
        }

        // The first accepted message creates the audio buffer when metadata did not, and latches
        // the format.
        if (sound_format_ == -1) {
            if (receiver_.audioStream == null) {
                initAudioStream();
                Log.w(TAG, "Rtmp audio message found, but onMetaData has no \"audiocodecid\" field.");
                receiver_.onStreamInfoReceived();
            }
            sound_format_ = format;
        }

        if (format != sound_format_) {
            Log.e(TAG, String.format("[AM] sound format changed %d->%d", sound_format_, format));
            return false;
        }

        // MP3 payload starts right after byte 0; AAC has a packet-type byte first, so its payload
        // starts at 2.
        int offset = 1;
        if (format == AAC) {
            offset = 2;
            if (buffer.position() < 2) {
                Log.e(TAG, String.format("[AM] wrong message size %d", buffer.position()));
                return false;
            }

            int aac_packet_type = buffer.get(1);
            if (!aac_initialized_ && aac_packet_type != AAC_SEQUENCE_HEADER) {
                Log.e(TAG, "[AM] aac data MUST follow aac sequence header");
                return false;
            }

            if (aac_packet_type == AAC_SEQUENCE_HEADER) {
                // The flag is set before the size check, so after a too-short header raw AAC is
                // still let through.
                aac_initialized_ = true;
                // A header needs at least two configuration bytes after the 2-byte prefix.
                if (buffer.position() < 4) {
                    Log.e(TAG, String.format("[AM] wrong message size %d", buffer.position()));
                    return false;
                }
                byte[] bytes = new byte[buffer.position() - 2];
                int j = 0;
                for (int i = 2; i < buffer.position(); i++, j++) {
                    bytes[j] = buffer.get(i);
                }
                // The configuration bytes become extradata; the header itself is not written as a
                // frame.
                receiver_.audioStream.setExtradata("audio/mp4a-latm", bytes);
                return true;
            }
        }

        byte[] bytes = new byte[buffer.position() - offset];
        int j = 0;
        for (int i = offset; i < buffer.position(); i++, j++) {
            bytes[j] = buffer.get(i);
        }

        // The second argument is 0 here, whereas video passes its composition offset.
        if (format == MP3) {
            receiver_.audioStream.writeMp3Frame(timestamp, 0, bytes);
        } else if (format == AAC) {
            receiver_.audioStream.writeAacFrame(timestamp, 0, bytes);
        }
        return true;
    }

    /**
     * Creates and configures the shared video buffer; timescale 1000 matches RTMP's millisecond
     * timestamps, and stream id 1 sets it apart from audio's 2.
     */
    private void initVideoStream(int width, int height) {
        receiver_.videoStream = StreamBuffer.createVideoBuffer();
        receiver_.videoStream.setTimescale(1000);
        receiver_.videoStream.setConnectionId(receiver_.connectionId_);
        receiver_.videoStream.setStreamId(1);
        // Size stays -1 by -1 when metadata had a codec id but no dimensions.
        receiver_.videoStream.setSize(new SldpPlayer.Size(width, height));
        receiver_.videoStream.setState(StreamBuffer.STATE.PLAY);
        receiver_.videoStream.setStream(receiver_.app_ + "/" + receiver_.stream_);
    }

    /**
     * Same setup as video without a size, using stream id 2.
     */
    private void initAudioStream() {
        receiver_.audioStream = StreamBuffer.createAudioBuffer();
        receiver_.audioStream.setTimescale(1000);
        receiver_.audioStream.setConnectionId(receiver_.connectionId_);
        receiver_.audioStream.setStreamId(2);
        receiver_.audioStream.setState(StreamBuffer.STATE.PLAY);
        receiver_.audioStream.setStream(receiver_.app_ + "/" + receiver_.stream_);
    }

    /**
     * Recursively converts the AMF value at off into JSON and adds it to metadata, under name for
     * a JSONObject or appended for a JSONArray. Returns the bytes the value occupies, -1 when an
     * array count is not positive or a nested value fails, and 0 for a type it does not handle.
     */
    private static int putMeta(Object metadata, String name, ByteBuffer buffer, int off)
            throws RtmpHelper.RtmpHelperException
            , JSONException {
        int len = 0;
        int object_type = RtmpHelper.rtmp_read_object_type(buffer, off);
        if (RtmpHelper.AMF_NUMBER == object_type) {
            if (metadata instanceof JSONObject) {
                ((JSONObject)metadata).put(name, RtmpHelper.rtmp_read_number(buffer, off));
            } else if (metadata instanceof JSONArray) {
                ((JSONArray)metadata).put(RtmpHelper.rtmp_read_number(buffer, off));
            }
            // Number: type byte plus 8-byte double.
            len += 1 + 8;
        } else if (RtmpHelper.AMF_BOOLEAN == object_type) {
            if (metadata instanceof JSONObject) {
                ((JSONObject)metadata).put(name, RtmpHelper.rtmp_read_bool(buffer, off));
            } else if (metadata instanceof JSONArray) {
                ((JSONArray)metadata).put(RtmpHelper.rtmp_read_bool(buffer, off));
            }
            // Boolean: type byte plus one value byte.
            len += 2;
        } else if (RtmpHelper.AMF_STRING == object_type) {
            String str = RtmpHelper.rtmp_read_string(buffer, off);
            if (metadata instanceof JSONObject) {
                ((JSONObject)metadata).put(name, str);
            } else if (metadata instanceof JSONArray) {
                ((JSONArray)metadata).put(str);
            }
            // String: type, 2 length bytes and characters; "avc1" takes 7.
            len += 1 + 2 + str.length();
        } else if (RtmpHelper.AMF_ECMA_ARRAY == object_type || RtmpHelper.AMF_OBJECT == object_type) {
            int field_len = 1; // object type
            int field_off = off + 1;
            // An ECMA array has a 4-byte count after its type byte; the count must be positive but
            // is otherwise ignored, since fields are read until no name is found.
            if (RtmpHelper.AMF_ECMA_ARRAY == object_type) {
                int arr_len = RtmpHelper.rtmp_read_array_len(buffer, field_off);
                if (arr_len <= 0) {
                    return -1;
                }
                field_len += 4; // array lenght
                field_off += 4;
            }
            JSONObject object = new JSONObject();
            // Worked size: an object holding one number field "w" is 1 + (2+1) + 9 + 3 = 16 bytes.
            while (true) {
                String obj_name = RtmpHelper.rtmp_get_field_name(buffer, field_off);
                if (null == obj_name) {
                    // The 3 added bytes are the object-end marker after the last field.
                    len += field_len + 3;
                    if (metadata instanceof JSONObject) {
                        ((JSONObject)metadata).put(name, object);
                    } else if (metadata instanceof JSONArray) {
                        ((JSONArray)metadata).put(object);
                    }
                    break;
                }
                field_len += 2 + obj_name.length();
                field_off += 2 + obj_name.length();
                // Nested values go through the same routine; a zero or negative length, including
                // an unhandled type, aborts the whole value.
                int obj_len = putMeta(object, obj_name, buffer, field_off);
                if (obj_len <= 0) {
                    return -1;
                }
                field_len += obj_len;
                field_off += obj_len;
            }
        } else if (RtmpHelper.AMF_STRICT_ARRAY == object_type) {
            // Strict arrays give an exact element count; elements are read without names and
            // appended to a JSONArray.
            int arr_len = RtmpHelper.rtmp_read_array_len(buffer, off + 1);
            if (arr_len <= 0) {
                return -1;
            }
            int field_len = 1 + 4; // object type, array lenght
            int field_off = off + 1 + 4;
            JSONArray arr = new JSONArray();
            for (int i = 0; i < arr_len; i++) {
                int obj_len = putMeta(arr, null, buffer, field_off);
                if (obj_len <= 0) {
                    return -1;
                }
                field_len += obj_len;
                field_off += obj_len;
            }
            if (metadata instanceof JSONObject) {
                ((JSONObject)metadata).put(name, arr);
            } else if (metadata instanceof JSONArray) {
                ((JSONArray)metadata).put(arr);
            }
            // A two-number strict array measures 1 + 4 + 9 + 9 = 23 bytes.
            len += field_len;
        }
        return len;
    }
}
