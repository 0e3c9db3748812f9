package com.dorsara.libsldp;

import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

class RtmpConnection extends TcpConnection {
    private final static String TAG = "RtmpConnection";

    enum RTMP_CONNECTION_STATE {
        INITIAL,     // before tcp connection is established
        C0C1,        // handshake state C0 C1
        C2,          // handshake state C2
        // typical commands
        CONNECT,
        CREATE_STREAM,
        PLAY,
        RECV_FRAMES, // incoming audio/video/data
        CLOSED
    }
    enum RtmpCommandResponse { UNKNOWN, CONNECT, CREATE_STREAM, PLAY }
    byte rtmp_header[] = new byte[16];
    int acknowledgement_size_;     //!< (Window) Acknowledgement Size, e.g. 5000000 bytes
    double clientid_ = -1.0; //!< value returned in the 'connect' command response
    double rtmp_streamid_  = -1.0; //!< stream id returned in the 'createStream' command response
    boolean reply_received_ = false;    //!< indicates appropriate command response from server was received
    boolean wanted_to_reply_client;      //!< indicates client must send extra reply e.g. chunkstream or acknowledgement etc.
    boolean shutdown_after_reply_;      //!< indicates that connection should be closed after reply is sent out.

    RTMP_CONNECTION_STATE state_ = RTMP_CONNECTION_STATE.INITIAL;
    SldpPlayer.STATUS status_ = SldpPlayer.STATUS.CONN_FAIL;

    static final int PLAY_COMMAND_MAX_SIZE = 3072; //!< play command max size

    final int RTMP_HANDSHAKE_PACKET_SIZE = 1536;
    final byte
            RTMP_CLIENT_VER1 = 10,
            RTMP_CLIENT_VER2 = 0,
            RTMP_CLIENT_VER3 = 0,
            RTMP_CLIENT_VER4 = 1,
            RTMP_PROTOCOL_VERSION = 0x03,
            RTMP_SYSTEM_CHANNEL = 0x03;
    final byte[] RTMP_HANDSHARE_HEADER = new byte[] {
            RTMP_PROTOCOL_VERSION,
            0,
            0,
            0,
            0,
            RTMP_CLIENT_VER1,
            RTMP_CLIENT_VER2,
            RTMP_CLIENT_VER3,
            RTMP_CLIENT_VER4
    };
    final int CONNECT_COMMAND_MAX_SIZE = 3072;
    final byte RTMP_NETWORK_CHANNEL = 2;
    final byte RTMP_CHUNK_SIZE_TYPE = 1;
    final int RTMP_PUBLISH_CHUNK_SIZE = 0x00100000;
    final byte RTMP_INVOKE_TYPE = 20;
    private int last_message_stream_id_ = 0;        //!< id of last entry in message stream array
    private HashMap<Integer, RtmpMessageStream> messageStreams_ = new HashMap<>();
    int incomming_chunk_size_ = 128;    //!< current incoming chunk size, it is changed by set_chunk_size messages
    StreamBuffer videoStream, audioStream;

    String app_, stream_;
    RtmpChunkStream chunk_stream;

    boolean new_chunk = true;              //!< register new incoming chunk
    HashMap<Integer, RtmpChunkStream> chunk_streams = new HashMap<>();
    int pending_chunk_streams = 0;         //!< indicates number of complete unfinished incoming messages
    long total_received_size_ = 0;         //!< total received size, used to send Acknowledgement
    long last_acknoledged_size_ = 0;       //!< received size at the last sent Acknowledgement
    int offset_ = 0;                       //!< offset to buffer which keeps consumed bytes
    RtmpConnection(Config config) throws IOException {
        super(config);
        app_ = config.app;
        stream_ = config.stream;
    }

    /*!
    @brief Determines command response type based on input transaction id
    @param transaction_id - from incoming command response
    @return Command response type
    */
    RtmpCommandResponse get_command_response(double transaction_id) {
        // The transaction id arrives as a double, so only whole values are matched. A value like
        // 1.5 casts to 1 but fails this check and yields UNKNOWN.
        int id = (int) transaction_id;
        if (id != transaction_id) { // double to int
            return RtmpCommandResponse.UNKNOWN;
        }

        // A reply counts only when its id matches the command expected in the current state. 1
        // means connect, 2 means createStream and -1 means play; any other pairing is UNKNOWN.
        switch(id) {
            case -1:
                if (state_ == RTMP_CONNECTION_STATE.PLAY) {
                    return RtmpCommandResponse.PLAY;
                }
                break;
            case  1:
                if (state_ == RTMP_CONNECTION_STATE.CONNECT) {
                    return RtmpCommandResponse.CONNECT;
                }
                break;
            case  2:
                if (state_ == RTMP_CONNECTION_STATE.CREATE_STREAM) {
                    return RtmpCommandResponse.CREATE_STREAM;
                }
                break;
        }
        return RtmpCommandResponse.UNKNOWN;
    }

    /*!
    @brief Handles a successful command response from the server
    @param transaction_id - transaction id of the answered command
    @param object_id - for 'connect' this is the client id, for 'createStream' the stream id,
                       for 'play' it must match rtmp_streamid_
    @return None
    @remark closes this connection object if the response does not fit the current state.
    */
    void success_command_response(double transaction_id, double object_id) {
        Log.d(TAG, "success_command_response");
        // do not care what was the actual response. Checked in get_command_response
        int id = (int) transaction_id;
        switch(id){
            case  1:
                if (state_ != RTMP_CONNECTION_STATE.CONNECT) {
                    close();
                    return;
                }
                // This is kept as the client id that the connect reply carried.
                clientid_ = object_id;
                reply_received_ = true;
                break;
            case  2:
                if (state_ != RTMP_CONNECTION_STATE.CREATE_STREAM) {
                    close();
                    return;
                }
                rtmp_streamid_ = object_id;
                reply_received_ = true;
                break;
            case -1:
                // A play reply is accepted only if it names the stream id that the createStream
                // reply returned.
                if ((state_ != RTMP_CONNECTION_STATE.PLAY) || (object_id != rtmp_streamid_)) {
                    close();
                    return;
                }
                reply_received_ = true;
                break;
            default:
                break;
        }
    }

    /*!
    @brief Forms RTMP handshake message C0C1 and sends it to the server
    */
    void sendHandshakeC0C1() {
        Log.d(TAG, "sendHandshakeC0C1");
        try {
            // The buffer holds C0 (1 byte) plus C1 (1536 bytes), so it is 1537 bytes in all.
            ByteBuffer buffer = ByteBuffer.allocate(RTMP_HANDSHAKE_PACKET_SIZE + 1);
            buffer.put(RTMP_HANDSHARE_HEADER);
            long curtime = System.currentTimeMillis() / 1000;
            byte[] curtime_bytes = new byte[] {
                    (byte)curtime,
                    (byte)(curtime>>8),
                    (byte)(curtime>>16),
                    (byte)(curtime>>24)
            };
            int i = 0;
            // After the 9 header bytes, 1528 bytes are left, which is exactly 382 puts of 4 bytes.
            // Each put fits with no overflow, and the loop ends at the limit.
            while (buffer.position() < buffer.limit()) {
                switch(i) {
                    // The four time-derived bytes are changed one position per round, so the
                    // filler varies across C1.
                    case 0: curtime_bytes[0] = (byte) (curtime_bytes[1] + curtime_bytes[2]); break;
                    case 1: curtime_bytes[1] = (byte) (curtime_bytes[2] + curtime_bytes[3]); break;
                    case 2: curtime_bytes[2] = (byte) (curtime_bytes[0] + curtime_bytes[1]); break;
                    case 3: curtime_bytes[3] = (byte) (curtime_bytes[0] + curtime_bytes[2]); break;
                }
                buffer.put(curtime_bytes);
                i = ++i%4;
            }
            // The whole backing array is sent, which is C0 followed by C1.
            Send(buffer.array());
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /*!
    Send C2 signature back to the server
     @param handshakeS0 is ByteBuffer which contains S0 S1 signature received from the server
    */
    void sendHandshakeC2(ByteBuffer handshakeS0) {
        try {
            // Byte 0 is S0, so the 1536 bytes from offset 1 are S1. They are echoed back unchanged
            // as C2.
            Send(handshakeS0.array(), 1, RTMP_HANDSHAKE_PACKET_SIZE);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /*!
    @brief Send increase chunk size to the server
    @param chunk_size - new chunk size
    */
    void sendSetChunkSize(int chunk_size) {
        Log.d(TAG, "sendSetChunkSize");
        try {
            byte[] header = new byte[12];
            header[0] = RTMP_NETWORK_CHANNEL;
            // The body holds the 4-byte chunk size in big-endian order. For example, 0x00100000
            // goes out as 00 10 00 00.
            header[6] = 4; // body size
            header[7] = RTMP_CHUNK_SIZE_TYPE;

            byte[] body = new byte[] {
                    (byte) (chunk_size >> 24),
                    (byte) (chunk_size >> 16),
                    (byte) (chunk_size >> 8),
                    (byte) (chunk_size >> 0)
            };

            Append(header);
            Send(body);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /*!
    @brief Send connect command to the server
    */
    void sendConnect() {
        Log.d(TAG, "sendConnect");

        try {
            ByteBuffer buffer = ByteBuffer.allocate(CONNECT_COMMAND_MAX_SIZE); //TODO implement grow()
            RtmpHelper.rtmp_write_string(buffer, "connect");
            RtmpHelper.rtmp_write_number(buffer, 1.0);
            RtmpHelper.rtmp_write_object_start(buffer);
            RtmpHelper.rtmp_write_field_name(buffer, "app");
            RtmpHelper.rtmp_write_string(buffer, app_);
            RtmpHelper.rtmp_write_field_name(buffer, "tcUrl");
            RtmpHelper.rtmp_write_string(buffer, "rtmp://" + host_ + ":" + port_ + "/" + app_);
            RtmpHelper.rtmp_write_field_name(buffer, "flashVer");
            RtmpHelper.rtmp_write_string(buffer, "LNX 9,0,124,2");
            RtmpHelper.rtmp_write_field_name(buffer, "fpad");
            RtmpHelper.rtmp_write_bool(buffer, (byte)0x00);
            RtmpHelper.rtmp_write_field_name(buffer, "capabilities");
            RtmpHelper.rtmp_write_number(buffer, 15.0);

            RtmpHelper.rtmp_write_field_name(buffer, "audioCodecs");
            RtmpHelper.rtmp_write_number(buffer, 1028.0);
            RtmpHelper.rtmp_write_field_name(buffer, "videoCodecs");
            RtmpHelper.rtmp_write_number(buffer, 128.0);
            RtmpHelper.rtmp_write_field_name(buffer, "videoFunction");
            RtmpHelper.rtmp_write_number(buffer, 1.0);
            RtmpHelper.rtmp_write_object_end(buffer);

            int payload_size = buffer.position();
            byte[] header = new byte[12];
            header[0] = RTMP_SYSTEM_CHANNEL;
            // Only the low 16 bits of the message length are filled in. The connect payload is at
            // most CONNECT_COMMAND_MAX_SIZE (3072), so it fits. For example, a length of 300 gives
            // 0x01 and 0x2C.
            header[5] = (byte)((payload_size >> 8) & 0xFF); // msg length
            header[6] = (byte)(payload_size & 0xFF);
            header[7] = RTMP_INVOKE_TYPE;
            Send(header);
            Send(buffer.array(), 0, buffer.position());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /*!
    @brief Send RTMP command to create stream
    */
    void sendCreateStream() {
        Log.d(TAG, "sendCreateStream");
        try {
            ByteBuffer buffer = ByteBuffer.allocate(128);
            RtmpHelper.rtmp_write_string(buffer, "createStream");
            RtmpHelper.rtmp_write_number(buffer, 2.0);
            RtmpHelper.rtmp_write_null(buffer);

            byte[] header = new byte[12];
            header[0] = RTMP_SYSTEM_CHANNEL;
            int payload_size = buffer.position();
            // Only one length byte is written. The createStream payload is built in a 128-byte
            // buffer.
            header[6] = (byte) payload_size;
            header[7] = RTMP_INVOKE_TYPE;
            Append(header);
            Send(buffer.array(), 0, buffer.position());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /*!
    @brief Creates and registers a message stream for the given id.
           For id 0 the next free id is used.
    @return new message stream or null if the id is already registered
    */
    RtmpMessageStream get_next_message_stream(int message_id) {
        if (message_id == 0) {
            // An id of 0 allocates the next id after the highest one seen so far. After an
            // explicit id 5, a request for 0 yields 6, so automatic ids never collide with
            // explicit ones.
            int next_id = ++last_message_stream_id_;
            RtmpMessageStream stream = new RtmpMessageStream(this, next_id);
            messageStreams_.put(next_id, stream);
            return stream;
        } else {
            RtmpMessageStream stream = messageStreams_.get(message_id);
            if (stream != null){
                // A second registration of an id that already exists returns null and leaves the
                // existing stream in place.
                return null;
            } else {
                // last_message_stream_id_ only ever grows, so it stays the maximum id registered.
                if (last_message_stream_id_ < message_id) {
                    last_message_stream_id_ = message_id;
                }
                stream = new RtmpMessageStream(this, message_id);
                messageStreams_.put(message_id, stream);
                return stream;
            }
        }
    }

    RtmpMessageStream get_message_stream(int message_id) {
        return messageStreams_.get(message_id);
    }

    /*!
    @brief Create and send play command which must follow after connect sequence.
           After this command the server is expected to send audio and video.
    */
    private void sendPlay() {
        Log.d(TAG, "sendPlay: " + stream_);

        try {
            ByteBuffer buffer = ByteBuffer.allocate(PLAY_COMMAND_MAX_SIZE);
            RtmpHelper.rtmp_write_string(buffer, "play");
            RtmpHelper.rtmp_write_number(buffer, 3.0);
            RtmpHelper.rtmp_write_null(buffer);
            RtmpHelper.rtmp_write_string(buffer, stream_);

            // Play is addressed to the message stream that the createStream reply named. If that
            // stream is not registered, the connection is closed.
            RtmpMessageStream stream = get_message_stream((int) rtmp_streamid_);
            if (stream == null) {
                Log.e(TAG, "can't find stream_id=" + rtmp_streamid_);
                close();
                return;
            }

            byte[] header = new byte[12];
            // Play is sent on chunk stream 8 rather than the system channel.
            header[0] = 8; // chunk stream id
            int payload_size = buffer.position();
            header[4] = 0; // relative
            header[5] = (byte)((payload_size >> 8) & 0xFF); // msg length
            header[6] = (byte)(payload_size & 0xFF);
            header[7] = RTMP_INVOKE_TYPE;
            int message_stream_id = (int) rtmp_streamid_;
            // Unlike the other header fields, the message stream id is written little-endian.
            // Stream id 1 becomes 01 00 00 00.
            header[8] = (byte)(message_stream_id & 0xFF);
            header[9] = (byte)((message_stream_id >> 8) & 0xFF);
            header[10] = (byte)((message_stream_id >> 16) & 0xFF);
            header[11] = (byte)((message_stream_id >> 24) & 0xFF);
            Append(header);
            Send(buffer.array(), 0, buffer.position());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /*!
    @brief Inherited handler for onConnect event
    */
    @Override
    void onConnect() {
        Log.d(TAG, "onConnect");
        // From here on, a close without a more specific status reports UNKNOWN_FAIL. processChunks
        // can replace this with AUTH_FAIL.
        status_ = SldpPlayer.STATUS.UNKNOWN_FAIL;
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
        sendHandshakeC0C1();
        state_ = RTMP_CONNECTION_STATE.C0C1;
    }

    /*!
    @brief Inherited handler for onClose event
    */
    @Override
    synchronized  void close() {
        // close may be reached from many error paths, and the check makes it run only once. The
        // socket is closed and DISCONNECTED is reported a single time.
        if (state_ != RTMP_CONNECTION_STATE.CLOSED) {
            state_ = RTMP_CONNECTION_STATE.CLOSED;
            super.close();
            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, status_);
        }
    }

    /*!
    @brief Inherited handler for onRecv event
    */
    @Override
    void onRecv(ByteBuffer byte_buff) {
        switch (state_) {
            case C0C1:
                // wait for S0 + S1 + S2
                if (byte_buff.limit() < (2 * RTMP_HANDSHAKE_PACKET_SIZE + 1)) return;
                // handshake_s0
                if (byte_buff.get(0) != RTMP_PROTOCOL_VERSION) {
                    Log.e(TAG, "Invalid protocol version: " + byte_buff.get(0));
                    close();
                    return;
                }
                sendHandshakeC2(byte_buff);
                ((Buffer) byte_buff).position(byte_buff.limit());
                state_ = RTMP_CONNECTION_STATE.C2;
                // The chunk size and connect messages go out right after C2. The state then
                // becomes CONNECT so that the connect reply is matched by get_command_response.
                sendSetChunkSize(RTMP_PUBLISH_CHUNK_SIZE);
                sendConnect();
                state_ = RTMP_CONNECTION_STATE.CONNECT;
                break;
            case CONNECT:
                processChunks(byte_buff);
                // Each state advances only after processChunks has seen the matching reply.
                // Otherwise the state waits for more data.
                if (!reply_received_) return;
                sendCreateStream();
                state_ = RTMP_CONNECTION_STATE.CREATE_STREAM;
                break;
            case CREATE_STREAM:
                processChunks(byte_buff);
                if (!reply_received_) return;
                // SETUP is reported before play is sent. PLAY is reported only after the play
                // reply arrives.
                notifyOnStateChange(SldpPlayer.CONNECTION_STATE.SETUP, SldpPlayer.STATUS.SUCCESS);
                sendPlay();
                state_ = RTMP_CONNECTION_STATE.PLAY;
                break;
            case PLAY:
                processChunks(byte_buff);
                if (!reply_received_) return;
                state_ = RTMP_CONNECTION_STATE.RECV_FRAMES;
                notifyOnStateChange(SldpPlayer.CONNECTION_STATE.PLAY, SldpPlayer.STATUS.SUCCESS);
                break;
            case RECV_FRAMES:
                processChunks(byte_buff);
                break;
            default:
                close();
                break;
        }
    }

    /*!
     @brief Inherited handler for onSend event
     */
    @Override
    void onSend() {
        switch (state_) {
            case C2:
                // This runs only while the state is C2. It sends the same chunk size and connect
                // pair that onRecv sends after the handshake.
                sendSetChunkSize(RTMP_PUBLISH_CHUNK_SIZE);
                sendConnect();
                state_ = RTMP_CONNECTION_STATE.CONNECT;
                break;
            default:
                break;
        }
    }

    /*!
     @brief Set chunk size received from server
     @param chunk size of incomming chunk
     @return None
    */
    void set_incomming_chunk_size(int incomming_chunk_size) {
        incomming_chunk_size_ = incomming_chunk_size;
    }

    /*!
     @return Chunk size received from server
    */
    int get_incomming_chunk_size() {
        return incomming_chunk_size_;
    }

    /*!
     @brief Set acknowledgement size received from server
     @param acknowledgement size
     @return None
    */
    void set_acknowledgement_size(int acknowledgement_size) {
        acknowledgement_size_ = acknowledgement_size;
    }

    /*!
     @brief Reads and processes incoming message chunks
     @param buffer - buffer containing raw chunks got from the server
     @return None
    */
    void processChunks(ByteBuffer buffer) {
        // offset_ and reply_received_ are reset on every call, so a reply counts only if it is
        // seen in this buffer.
        offset_ = 0;
        reply_received_ = false;                     // indicates appropriate command response from server was received
        try {
            while (buffer.remaining() > 0) {
                if (new_chunk) {
                    // The low 6 bits of the basic header select the chunk stream. A value of 0
                    // means a 2-byte form (second byte + 64), and a value of 1 means a 3-byte
                    // form (third byte * 256 + second byte + 64).
                    int chunk_stream_id = buffer.get(buffer.position()) & 0x3F;  // get 6 bits
                    if (chunk_stream_id == 0) {
                        // If the extended basic header is incomplete, this returns with new_chunk
                        // still true. The header is then parsed again when more data arrives.
                        if (buffer.remaining() < 2)
                            return;

                        chunk_stream_id = buffer.get(buffer.position() + 1) & 0xFF;
                        chunk_stream_id += 64;
                    }
                    else if (chunk_stream_id == 1) {
                        if (buffer.remaining() < 3) {
                            return;
                        }

                        chunk_stream_id = ((buffer.get(buffer.position() + 2) & 0xFF) << 8) + (buffer.get(buffer.position() + 1) & 0xFF);
                        chunk_stream_id += 64;
                    }

                    // Chunk stream ids 0 and 1 are reserved for the longer header forms, so any
                    // final id below 2 closes the connection.
                    if (chunk_stream_id < 2) {
                        //chunk stream id must be 2 or greater.
                        close();
                        return;
                    }

                    // Chunk stream state persists across calls, so a message can span several
                    // buffers.
                    chunk_stream = chunk_streams.get(chunk_stream_id);
                    if (chunk_stream == null) {
                        chunk_stream = new RtmpChunkStream(this, chunk_stream_id);
                        chunk_streams.put(chunk_stream_id, chunk_stream);
                    }
                }

                // The result is a bit set. 1 means the message is partial, 2 an error, 4 a reply
                // is needed, 8 the next bytes start a new chunk, 16 close after replying, and 32
                // an authentication failure. 32 is only used together with 2.
                int result = chunk_stream.processChunk(buffer);

                // error flag set, close the connection
                if (0 != (result & RtmpChunkStream.ERROR)) {
                    if (0 != (result & RtmpChunkStream.AUTH_FAIL)) {
                        status_ = SldpPlayer.STATUS.AUTH_FAIL;
                    }
                    close();
                    return;
                }

                // request reply from client
                if (0 != (result & RtmpChunkStream.REPLY)) {
                    wanted_to_reply_client = true;
                }

                // close connection after replying
                if (0 != (result & 16)) {
                    // Shutdown implies a reply, so both flags are set.
                    shutdown_after_reply_ = true;
                    wanted_to_reply_client = true;
                }

                if (0 != (result & RtmpChunkStream.NEW_CHUNK)) //! next bytes start a new chunk
                    new_chunk = true;
                else
                    new_chunk = false;

                // A partial message leaves the buffer position where processChunk stopped. Reading
                // resumes there on the next call, with new_chunk as set above.
                if (0 != (result & RtmpChunkStream.PARTIAL)) { //! break if message is partial
                    return;
                }

                // This is a running count across calls. Any value other than zero stops the
                // acknowledgement step below, and a negative value closes the connection.
                pending_chunk_streams += chunk_stream.get_message_complete_index();
            }

            ((Buffer) buffer).position(buffer.limit());

            if (pending_chunk_streams > 0)
                return;
            else if (pending_chunk_streams < 0) {
                close();
                return;
            }

            // send acknowledgement
            if (acknowledgement_size_ > 0) {
                // Near the 32-bit limit, both counters are shifted down by the last acknowledged
                // size. The difference between them is kept, and the value cast to int stays in
                // range.
                if (total_received_size_ >= 0xF0000000L) {
                    total_received_size_ -= last_acknoledged_size_;
                    last_acknoledged_size_ = 0;
                }
                // Example: with a window of 5000000, a total of 5200000 and a last acknowledgement
                // of 0, an acknowledgement is sent and last becomes 5200000.
                if ((total_received_size_ - last_acknoledged_size_) >= acknowledgement_size_) {
                    if (!sendAcknowledgement((int) total_received_size_)) {
                        close();
                        return;
                    }
                    last_acknoledged_size_ = total_received_size_;
                    // Sending an acknowledgement also counts as a reply owed to the server.
                    wanted_to_reply_client = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /*!
     @brief Returns TRUE if we really did send Acknoledgement
     @param acknoledgement - total received size
     @return Boolean
    */
    boolean sendAcknowledgement(int acknoledgement) {
        Log.d(TAG, "sendAcknowledgement");
        byte[] header = new byte[12];
        header[0] = RTMP_NETWORK_CHANNEL;
        header[6] = 4; // body size
        // Type 3 carries the total received byte count, written big-endian as 4 bytes.
        header[7] = 3; // message type
        byte[] body = new byte[] {
                (byte) (acknoledgement >> 24),
                (byte) (acknoledgement >> 16),
                (byte) (acknoledgement >> 8),
                (byte) (acknoledgement >> 0)
        };

        try {
            Append(header);
            Send(body);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // A failure is reported through the return value. The caller decides whether to close.
            return false;
        }
        return true;
    }

    @Override
    StreamBuffer getStreamByStreamId(int stream_id) {
        Log.d(TAG,
                String.format("getStreamByStreamId %d %d",
                        connectionId_,
                        stream_id
                )
        );
        // Streams are matched by id, with video checked first. An unknown id returns null.
        if( videoStream != null && videoStream.getStreamId() == stream_id ) {
            return videoStream;
        }
        else if( audioStream != null && audioStream.getStreamId() == stream_id ) {
            return audioStream;
        }
        return null;
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // A new list is built on each call, holding only the streams that are set.
        Collection<StreamBuffer> streams = new ArrayList<>();
        if( videoStream != null ) {
            streams.add(videoStream);
        }
        if( audioStream != null ) {
            streams.add(audioStream);
        }
        return streams;
    }

    void onRtmpMeta(JSONObject metaObject) {
        ConnectionManager.INSTANCE.onRtmpMeta(connectionId_, metaObject);
    }
}
