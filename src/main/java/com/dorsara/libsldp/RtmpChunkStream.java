/*
 * Parses the chunks of one RTMP chunk stream. processChunk reads the chunk at the buffer's
 * position and takes any header fields the chunk omits from the previous chunk. An incomplete
 * chunk returns PARTIAL | NEW_CHUNK without moving the buffer. A complete chunk's payload goes
 * into message. A full message goes to handleMessage, which handles protocol control messages,
 * passes audio, video and data to the RtmpMessageStream of its stream id, and parses commands.
 * Return values are bit flags that may be combined, and completeIndex tells the caller whether the
 * last chunk began or ended a message that spans chunks.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One incoming RTMP chunk stream: reads whole chunks (basic header, message header formats 0-3,
 * extended timestamp, payload of up to the incoming chunk size), joins them into messages and
 * handles each complete message. A chunk is consumed only once all of it is in the buffer.
 */
class RtmpChunkStream {
    private static final String TAG = "RtmpChunkStream";

    /**
     * Result bits, combined with OR; 0 means nothing to report.
     */
    static final int PARTIAL = 1;
    static final int ERROR = 2;
    static final int REPLY = 4;
    static final int NEW_CHUNK = 8;
    static final int AUTH_FAIL = 32;

    /**
     * Message header size for each chunk format: 0 has all fields, 1 has no stream id, 2 has only
     * the timestamp, 3 has none.
     */
    private static final int[] MESSAGE_HEADER_SIZE = {11, 7, 3, 0};

    private final RtmpConnection conn;
    private final int chunkStreamId;
    /**
     * Absolute timestamp of the message being read, kept for chunks that only carry a delta.
     */
    private long timestamp;
    private long timestampDelta;
    /**
     * Format 3 chunks have no timestamp field of their own, so they reuse the previous chunk's
     * choice of extended timestamp.
     */
    private boolean extendedTimestamp;
    private int messageLength;
    private int messageType;
    private int messageStreamId;
    /** The message being joined; null between messages. */
    private ByteBuffer message;
    private int completeIndex;

    RtmpChunkStream(RtmpConnection conn, int chunkStreamId) {
        this.conn = conn;
        this.chunkStreamId = chunkStreamId;
    }

    /** +1 when the last chunk began a message that goes on, -1 when it ended one begun before. */
    int get_message_complete_index() {
        return completeIndex;
    }

    int processChunk(ByteBuffer buf) {
        // Reset first, so an incomplete chunk reports 0.
        completeIndex = 0;
        int start = buf.position();
        int available = buf.remaining();
        // Read with get(index), so the position stays at the chunk start until the whole chunk is
        // here.
        int first = buf.get(start) & 0xff;
        int format = first >> 6;
        // Chunk stream id bits 0 and 1 mean 2- and 3-byte basic headers: 0x03 is format 0 with 1
        // byte, 0x43 is format 1.
        int basicSize = (first & 0x3f) == 0 ? 2 : (first & 0x3f) == 1 ? 3 : 1;
        int p = start + basicSize;
        int headerEnd = p + MESSAGE_HEADER_SIZE[format];
        // All sizes are measured from the chunk start, against the bytes available.
        if (available < headerEnd - start) {
            return PARTIAL | NEW_CHUNK;
        }
        long ts = format < 3 ? u24(buf, p) : 0;
        // 0xFFFFFF in the 24-bit field means the real value is in 4 bytes after the message
        // header.
        boolean extended = format < 3 ? ts == 0xffffff : extendedTimestamp;
        if (extended) {
            if (available < headerEnd + 4 - start) {
                return PARTIAL | NEW_CHUNK;
            }
            // Read as unsigned 32 bits.
            ts = buf.getInt(headerEnd) & 0xffffffffL;
            headerEnd += 4;
        }
        // Only formats 0 and 1 carry the length and type; 2 and 3 reuse the stored ones.
        int length = format < 2 ? u24(buf, p + 3) : messageLength;
        int type = format < 2 ? buf.get(p + 6) & 0xff : messageType;
        // The stream id is the only little-endian field: bytes 01 00 00 00 give 1.
        int streamId = format == 0 ? Integer.reverseBytes(buf.getInt(p + 7)) : messageStreamId;
        boolean begins = message == null;
        int have = begins ? 0 : message.position();
        // A chunk carries at most the incoming chunk size: for length 300, chunk size 128 and 256
        // bytes already joined, 44 bytes remain.
        int payload = Math.min(conn.get_incomming_chunk_size(), (begins ? length : messageLength) - have);
        if (available < headerEnd + payload - start) {
            return PARTIAL | NEW_CHUNK;
        }

        // The whole chunk is here: take its header.
        extendedTimestamp = extended;
        // The timestamp changes only when a message begins; the chunks that continue it leave it
        // as it is.
        if (begins) {
            if (format == 0) {
                // A format 3 message after this one adds this timestamp again, as after a delta.
                timestamp = ts;
                timestampDelta = ts;
            } else {
                // Formats 1 and 2 bring a new delta, format 3 reuses the last one: timestamp 1000
                // with delta 40 becomes 1040.
                if (format < 3) {
                    timestampDelta = ts;
                }
                timestamp += timestampDelta;
            }
            messageLength = length;
            messageType = type;
            messageStreamId = streamId;
            // Sized for the whole message, so hasRemaining shows when it is full.
            message = ByteBuffer.allocate(length);
        }
        // Reads the backing array at arrayOffset, so the buffer must be array-backed.
        message.put(buf.array(), buf.arrayOffset() + headerEnd, payload);
        buf.position(headerEnd + payload);
        // Counts the header and payload bytes of each consumed chunk.
        conn.total_received_size_ += headerEnd + payload - start;

        if (message.hasRemaining()) {
            // +1 only when the first chunk did not finish its message; a chunk in the middle gives
            // 0.
            completeIndex = begins ? 1 : 0;
            return NEW_CHUNK;
        }
        completeIndex = begins ? 0 : -1;
        ByteBuffer complete = message;
        // Cleared before handling, so the next chunk begins a new message.
        message = null;
        return handleMessage(complete) | NEW_CHUNK;
    }

    /** message holds the payload at [0, position), as RtmpMessageStream expects it. */
    private int handleMessage(ByteBuffer message) {
        switch (messageType) {
            case 1: // set chunk size
                // The top bit is masked off, leaving a 31-bit size that applies to the chunks that
                // follow.
                conn.set_incomming_chunk_size(message.getInt(0) & 0x7fffffff);
                return 0;
            case 4: // user control
                return userControl(message);
            case 5: // window acknowledgement size
                conn.set_acknowledgement_size(message.getInt(0));
                return 0;
            case 8:
            case 9:
            case 18: {
                // Messages for an unknown stream id are dropped.
                RtmpMessageStream stream = conn.get_message_stream(messageStreamId);
                if (stream == null) {
                    return 0;
                }
                if (messageType == 8) {
                    // Audio and video get the buffer with its position at the end; the timestamp
                    // is cast to int.
                    stream.processAudioMessage(message, (int) timestamp);
                } else if (messageType == 9) {
                    stream.processVideoMessage(message, (int) timestamp);
                } else {
                    // Flipped so the AMF0 reader sees [0, limit).
                    message.flip();
                    stream.processDataMessageAMF0(message);
                }
                return 0;
            }
            case 20:
                message.flip();
                return command(message);
            default: // acknowledgements, peer bandwidth, aborts and others need nothing
                return 0;
        }
    }

    /** Answers a ping request (event 6) with a ping response carrying the same time. */
    private int userControl(ByteBuffer message) {
        // Event type 6 is a ping request: 2 bytes of event type and then 4 bytes of time.
        if (message.position() < 6 || message.getShort(0) != 6) {
            return 0;
        }
        // Chunk format 0 on chunk stream 2, timestamp 0, length 6, type 4 (user control), stream
        // id 0.
        byte[] header = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0};
        // Event 7 is the ping response, echoing the request's 4-byte time.
        byte[] body = {0, 7, message.get(2), message.get(3), message.get(4), message.get(5)};
        try {
            conn.Append(header);
            conn.Send(body);
        } catch (IOException e) {
            return ERROR;
        }
        return REPLY;
    }

    private int command(ByteBuffer message) {
        try {
            // An AMF0 command is its name string and a transaction id number, then a command
            // object and the arguments.
            String name = RtmpHelper.rtmp_read_string(message, 0);
            int off = RtmpHelper.rtmp_skip_field(message, 0, 0, 0);
            double transactionId = RtmpHelper.rtmp_read_number(message, off);
            // A number field is one type byte and an 8-byte double.
            off += 9;
            Log.d(TAG, String.format(Locale.ROOT, "command %s %s", name, transactionId));
            if (name.equals("_result")) {
                // The transaction id picks the request this result answers; any other result needs
                // nothing.
                switch (conn.get_command_response(transactionId)) {
                    case CONNECT:
                        conn.success_command_response(1, 0);
                        break;
                    case CREATE_STREAM: {
                        // Skips the command object so that the new stream id can be read.
                        off += RtmpHelper.rtmp_skip_field(message, off, 0, 0); // command object
                        double id = RtmpHelper.rtmp_read_number(message, off);
                        // Registers a message stream for the id the server gave.
                        conn.get_next_message_stream((int) id);
                        conn.success_command_response(2, id);
                        break;
                    }
                    default:
                        break;
                }
            } else if (name.equals("_error")) {
                String info = status(message, off);
                Log.w(TAG, "_error " + info);
                // _error always ends with ERROR; AUTH_FAIL is added when the text looks like a
                // refused login.
                return ERROR | (isAuthFailure(info) ? AUTH_FAIL : 0);
            } else if (name.equals("onStatus")) {
                String info = status(message, off);
                Log.d(TAG, "onStatus " + info);
                // Matches the "level=error" pair that status builds.
                if (info.contains("level=error")) {
                    return ERROR | (isAuthFailure(info) ? AUTH_FAIL : 0);
                }
                if (info.contains("code=NetStream.Play.Start") || info.contains("code=NetStream.Play.Reset")) {
                    if (conn.get_command_response(-1) == RtmpConnection.RtmpCommandResponse.PLAY) {
                        // Completes a pending play with this message's stream id.
                        conn.success_command_response(-1, messageStreamId);
                    }
                } else if (info.contains("code=NetStream.Play.Stop")
                        || info.contains("code=NetStream.Play.UnpublishNotify")) {
                    // The source has stopped: the connection ends, and its user may reconnect.
                    return ERROR;
                }
            }
            return 0;
        } catch (RtmpHelper.RtmpHelperException e) {
            Log.w(TAG, "bad command: " + e.getMessage());
            // A command that cannot be parsed ends with ERROR.
            return ERROR;
        }
    }

    /** The level, code and description of a command's information object, as "name=value" text. */
    private static String status(ByteBuffer message, int off) throws RtmpHelper.RtmpHelperException {
        off += RtmpHelper.rtmp_skip_field(message, off, 0, 0); // command object, usually null
        StringBuilder info = new StringBuilder();
        // Only an AMF object gives information; anything else, or nothing after the command
        // object, gives "".
        if (off >= message.limit() || RtmpHelper.rtmp_read_object_type(message, off) != RtmpHelper.AMF_OBJECT) {
            return "";
        }
        // Skips the object's type byte, so off is at its first property name.
        off++;
        String field;
        while ((field = RtmpHelper.rtmp_get_field_name(message, off)) != null) {
            // Each name has a 2-byte length prefix and then its UTF-8 bytes.
            off += 2 + field.getBytes(StandardCharsets.UTF_8).length;
            // Only string values are kept, giving text such as "level=status
            // code=NetStream.Play.Start ".
            if (RtmpHelper.rtmp_read_object_type(message, off) == RtmpHelper.AMF_STRING) {
                info.append(field).append('=').append(RtmpHelper.rtmp_read_string(message, off)).append(' ');
            }
            off += RtmpHelper.rtmp_skip_field(message, off, 0, 0);
        }
        return info.toString();
    }

    private static boolean isAuthFailure(String info) {
        // Case-insensitive, so "Authentication failed" and "REJECTED" both match.
        String text = info.toLowerCase(Locale.ROOT);
        return text.contains("auth") || text.contains("rejected") || text.contains("forbidden");
    }

    private static int u24(ByteBuffer buf, int off) {
        // A 24-bit big-endian value that reads the buffer without moving it.
        return (buf.get(off) & 0xff) << 16 | (buf.get(off + 1) & 0xff) << 8 | buf.get(off + 2) & 0xff;
    }
}
