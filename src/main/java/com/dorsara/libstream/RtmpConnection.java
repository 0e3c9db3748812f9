/*
 * Publishes a live stream over RTMP on the socket that TcpStreamConnection opens. setup
 * handshakes, starts a reader thread and sends connect, and it starts over on a new socket
 * whenever onConnectError prepares login parameters. It then sends createStream and publish, and
 * finally the metadata and codec headers. Outgoing messages go through command or send into
 * writeMessage under writeLock, so chunks from the caller and from the reader thread (ping
 * answers, acknowledgements) never interleave. The reader decodes incoming commands with
 * ChunkReader and Amf0 and queues them in responses for await; the CLOSED marker and readerDone
 * report the end of input.
 */
package com.dorsara.libstream;

import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * RTMP(S) publisher: handshake, connect (with Adobe or Limelight login when the server asks for
 * it and the connection's auth allows it), createStream, publish, then FLV-style AVC/HEVC and AAC
 * messages. A reader thread answers pings and acknowledges received bytes.
 */
class RtmpConnection extends TcpStreamConnection {
    /**
     * Chunk size announced to the server right after the handshake and used for every later
     * outgoing message.
     */
    static final int CHUNK_SIZE = 4096;
    /**
     * Chunk stream ids, one per kind of traffic; each outgoing message is written whole on one of
     * them.
     */
    private static final int CSID_CONTROL = 2;
    private static final int CSID_COMMAND = 3;
    private static final int CSID_AUDIO = 4;
    private static final int CSID_DATA = 5;
    private static final int CSID_VIDEO = 6;
    /**
     * Size of C1/S1/C2/S2; the one-byte version C0/S0 comes on top.
     */
    private static final int HANDSHAKE_SIZE = 1536;
    /**
     * Marker the reader queues when its input ends; await compares it by identity, so a decoded
     * reply, even an empty one, is never taken for it.
     */
    private static final List<Object> CLOSED = new ArrayList<>();

    /**
     * Decoded command messages from the reader, consumed by await; cleared for each new reader so
     * replies from an earlier socket are not picked up.
     */
    private final BlockingQueue<List<Object>> responses = new LinkedBlockingQueue<>();
    private final Object writeLock = new Object();
    private final SecureRandom random = new SecureRandom();
    private volatile Thread reader;
    private volatile boolean readerDone;
    /**
     * Chunk size used by send: 128, the protocol default, until our Set Chunk Size message is out,
     * then CHUNK_SIZE.
     */
    private int outChunkSize;
    /**
     * Message stream id from the createStream result; publish and all media use it, while
     * connection-level commands use 0.
     */
    private int streamId;
    /**
     * Query appended to app and tcUrl on connect; empty on the first attempt and filled by
     * onConnectError before a login retry.
     */
    private String authParams = "";
    /**
     * Set once a challenge response has been built, so a later refusal throws instead of answering
     * again.
     */
    private boolean authResponded;

    /**
     * One reassembled incoming message with its type id, message stream id and absolute timestamp.
     */
    static final class Message {
        final int type;
        final int streamId;
        final long timestamp;
        final byte[] payload;

        Message(int type, int streamId, long timestamp, byte[] payload) {
            this.type = type;
            this.streamId = streamId;
            this.timestamp = timestamp;
            this.payload = payload;
        }
    }

    RtmpConnection(int connectionId, ConnectionHost owner, StreamConfig config) {
        super(connectionId, owner, config);
    }

    /**
     * Each loop pass is a whole connect attempt on a fresh socket. A _result ends the loop; an
     * _error goes to onConnectError, which either throws or sets authParams so the next pass
     * retries with login data.
     */
    @Override
    void setup() throws IOException, InterruptedException {
        while (true) {
            openSocket();
            handshake();
            // From here the reader thread does all reads and must wait for server traffic as long
            // as the connection lives; waits for replies are bounded by await's deadline instead.
            setReadTimeout(0);
            startReader();
            // Set Chunk Size (type 1) itself must go out in 128-byte chunks, because the server
            // only switches to the new size after reading it.
            outChunkSize = 128;
            send(CSID_CONTROL, 1, 0, 0, ByteBuffer.allocate(4).putInt(CHUNK_SIZE).array());
            outChunkSize = CHUNK_SIZE;
            Map<String, Object> params = new LinkedHashMap<>();
            // On a login retry authParams carries the authmod query, e.g.
            // "?authmod=adobe&user=<name>".
            params.put("app", config.app + authParams);
            params.put("type", "nonprivate");
            params.put("flashVer", "FMLE/3.0 (compatible; " + userAgent() + ")");
            params.put("tcUrl", config.url + authParams);
            command(0, "connect", 1, params);
            // Transaction 1 is the connect; other queued commands are skipped by await.
            List<Object> reply = await(r -> isReply(r, 1));
            if ("_result".equals(reply.get(0))) {
                break;
            }
            onConnectError(info(reply));
        }
        // releaseStream and FCPublish are not awaited; any replies to them are skipped later by
        // await's filters.
        command(0, "releaseStream", 2, null, config.name);
        command(0, "FCPublish", 3, null, config.name);
        // The cast passes one null argument rather than a null varargs array.
        command(0, "createStream", 4, (Object) null);
        List<Object> reply = await(r -> isReply(r, 4));
        // The createStream result holds the new stream id as an AMF number at index 3, after name,
        // transaction id and command object.
        if (!"_result".equals(reply.get(0)) || reply.size() < 4 || !(reply.get(3) instanceof Double)) {
            throw refused(info(reply));
        }
        streamId = ((Double) reply.get(3)).intValue();
        // Transaction 5, publishing type "live", sent on the new stream id.
        command(streamId, "publish", 5, null, config.name, "live");
        while (true) {
            // Each await restarts the TIMEOUT_MS deadline. onStatus messages other than
            // Publish.Start that are not at level error are skipped, and the loop waits again.
            reply = await(r -> "onStatus".equals(r.get(0)) || isReply(r, 5));
            Map<String, Object> info = info(reply);
            if ("NetStream.Publish.Start".equals(info.get("code"))) {
                break;
            }
            // An _error reply to transaction 5, or an onStatus at level error, aborts.
            if (!"onStatus".equals(reply.get(0)) || "error".equals(info.get("level"))) {
                throw refused(info);
            }
        }
        // Metadata and sequence headers go out once publishing has started and before any media
        // frame.
        sendHeaders();
    }

    /**
     * Video tag body: one byte with frame type (1 key, 2 inter) and codec id (7 AVC, 12 HEVC),
     * packet type 1 for NAL units, a zero 24-bit composition time, then each NAL unit behind a
     * 4-byte big-endian length. The timestamp goes from microseconds to milliseconds, e.g. 1 500
     * 000 -> 1500.
     */
    @Override
    void sendVideo(MediaFrame frame, long ptsUs) throws IOException {
        boolean key = frame.isKeyFrame();
        ByteArrayOutputStream b = new ByteArrayOutputStream(frame.getData().length + 64);
        b.write(((key ? 1 : 2) << 4) | (isHevc() ? 12 : 7));
        b.write(new byte[]{1, 0, 0, 0}, 0, 4);
        for (byte[] nal : frameNalUnits(frame)) {
            b.write(ByteBuffer.allocate(4).putInt(nal.length).array(), 0, 4);
            b.write(nal, 0, nal.length);
        }
        send(CSID_VIDEO, 9, streamId, ptsUs / 1000, b.toByteArray());
    }

    /**
     * 0xaf is the FLV audio byte for AAC (format 10) with the 44 kHz, 16-bit and stereo flag bits
     * set. The second byte 1 marks a raw frame, unlike the 0 of the config header in sendHeaders.
     */
    @Override
    void sendAudio(MediaFrame frame, long ptsUs) throws IOException {
        byte[] data = frame.getData();
        byte[] payload = new byte[data.length + 2];
        payload[0] = (byte) 0xaf;
        payload[1] = 1;
        System.arraycopy(data, 0, payload, 2, data.length);
        send(CSID_AUDIO, 8, streamId, ptsUs / 1000, payload);
    }

    /**
     * Waits up to TIMEOUT_MS for the reader to end. It does not wait when called on the reader
     * thread itself, since a thread cannot join itself; an interrupt during the wait is restored.
     */
    @Override
    void onSocketClosed() {
        Thread t = reader;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private String userAgent() {
        String ua = owner.getUserAgent();
        return ua == null ? "libstream" : ua;
    }

    /**
     * Sends C0 (version 3) and C1 in one write: C1's first eight bytes (time and zero fields) are
     * cleared and the rest is random. Then it reads S0+S1, echoes S1 back as C2, and reads S2
     * without checking it.
     */
    private void handshake() throws IOException {
        byte[] c1 = new byte[1 + HANDSHAKE_SIZE];
        random.nextBytes(c1);
        c1[0] = 3;
        for (int i = 1; i < 9; i++) {
            c1[i] = 0;
        }
        out.write(c1);
        out.flush();
        byte[] s0s1 = readFully(in, 1 + HANDSHAKE_SIZE);
        if (s0s1[0] != 3) {
            throw failure(Streamer.STATUS.CONN_FAIL, "error", "RTMP handshake: version " + s0s1[0]);
        }
        out.write(s0s1, 1, HANDSHAKE_SIZE);
        out.flush();
        readFully(in, HANDSHAKE_SIZE);
    }

    private void sendHeaders() throws IOException {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("duration", 0.0);
        if (config.mode != Streamer.MODE.AUDIO_ONLY) {
            // AMF numbers are doubles, so codec ids, rates and sizes are written as double values;
            // 10 is the AAC audio codec id.
            meta.put("videocodecid", isHevc() ? 12.0 : 7.0);
        }
        if (config.mode != Streamer.MODE.VIDEO_ONLY) {
            meta.put("audiocodecid", 10.0);
            meta.put("audiosamplerate", (double) MediaSource.sampleRate(audioFormat.sampleRateIndex));
            meta.put("audiosamplesize", 16.0);
            meta.put("audiochannels", (double) audioFormat.channelConfig);
            meta.put("stereo", audioFormat.channelConfig == 2);
        }
        meta.put("encoder", userAgent());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Amf0.write(data, "@setDataFrame");
        Amf0.write(data, "onMetaData");
        Amf0.writeEcmaArray(data, meta);
        send(CSID_DATA, 18, streamId, 0, data.toByteArray());

        if (config.mode != Streamer.MODE.AUDIO_ONLY) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // 0x10 is frame type 1 with the codec id; the next byte, packet type 0, marks the
            // sequence header that carries the decoder configuration record.
            b.write(0x10 | (isHevc() ? 12 : 7));
            b.write(new byte[]{0, 0, 0, 0}, 0, 4);
            byte[] record = isHevc() ? hevcRecord(videoFormat) : avcRecord(videoFormat);
            b.write(record, 0, record.length);
            send(CSID_VIDEO, 9, streamId, 0, b.toByteArray());
        }
        if (config.mode != Streamer.MODE.VIDEO_ONLY) {
            byte[] asc = audioSpecificConfig(audioFormat);
            // Audio sequence header: packet type 0 followed by the two-byte AudioSpecificConfig.
            send(CSID_AUDIO, 8, streamId, 0, new byte[]{(byte) 0xaf, 0, asc[0], asc[1]});
        }
    }

    /**
     * Packs 5 bits of object type, 4 of sample rate index, 4 of channel config and 3 zero bits.
     * Example: profile 2, index 4, 2 channels -> 0x12, 0x10. Nothing is masked, so each value must
     * fit its width; RtspConnection also uses this for its SDP config.
     */
    static byte[] audioSpecificConfig(MediaSource.AudioFormat2 f) {
        return new byte[]{
                (byte) ((f.audioProfile << 3) | (f.sampleRateIndex >> 1)),
                (byte) (((f.sampleRateIndex & 1) << 7) | (f.channelConfig << 3))};
    }

    /**
     * Version 1, then profile, compatibility and level taken from SPS bytes 1-3, then 0xff (4-byte
     * NAL lengths, matching sendVideo) and 0xe1 (one SPS), then one PPS. The parameter sets must
     * come without start codes, since sps[1] is read as the profile byte.
     */
    static byte[] avcRecord(MediaSource.VideoFormat f) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{1, f.sps[1], f.sps[2], f.sps[3], (byte) 0xff, (byte) 0xe1}, 0, 6);
        writeNal16(b, f.sps);
        b.write(1);
        writeNal16(b, f.pps);
        return b.toByteArray();
    }

    /**
     * The SPS is unescaped first so that bytes 3-14, the profile_tier_level after the 2-byte NAL
     * header and the first payload byte, hold real bits. The arrays below still write the stored,
     * escaped NAL units.
     */
    static byte[] hevcRecord(MediaSource.VideoFormat f) {
        byte[] sps = unescape(f.sps);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(1);
        // general profile space/tier/idc, compatibility flags, constraint flags, level
        b.write(sps, 3, 12);
        // min_spatial_segmentation 0, parallelism 0, 4:2:0, 8-bit luma and chroma, frame rate 0
        b.write(new byte[]{(byte) 0xf0, 0, (byte) 0xfc, (byte) 0xfd, (byte) 0xf8, (byte) 0xf8, 0, 0}, 0, 8);
        // sps[2] holds max_sub_layers_minus1 in bits 3-1 and the temporal id nesting flag in bit
        // 0. Example 0x01 -> one sub-layer with nesting set -> (1<<3)|(1<<2)|3 = 0x0f, where 3 is
        // lengthSizeMinusOne for 4-byte lengths.
        int subLayers = ((sps[2] >> 1) & 7) + 1;
        b.write((subLayers << 3) | ((sps[2] & 1) << 2) | 3);
        // Three arrays follow: VPS, SPS, PPS.
        b.write(3);
        for (byte[] nal : new byte[][]{f.vps, f.sps, f.pps}) {
            // array_completeness set plus the NAL type from header bits 6-1 (VPS 32, SPS 33, PPS
            // 34), then a 16-bit count of one unit.
            b.write(0x80 | ((nal[0] >> 1) & 0x3f));
            b.write(0);
            b.write(1);
            writeNal16(b, nal);
        }
        return b.toByteArray();
    }

    /**
     * Big-endian 16-bit length, then the bytes, so the unit must be shorter than 65536 bytes.
     */
    private static void writeNal16(ByteArrayOutputStream b, byte[] nal) {
        b.write(nal.length >> 8);
        b.write(nal.length);
        b.write(nal, 0, nal.length);
    }

    /**
     * Drops the emulation prevention bytes (00 00 03 -> 00 00).
     */
    static byte[] unescape(byte[] nal) {
        ByteArrayOutputStream b = new ByteArrayOutputStream(nal.length);
        int zeros = 0;
        for (byte x : nal) {
            // A 03 is dropped only after two or more zeros, and the count resets, so 00 00 03 00
            // 00 03 becomes 00 00 00 00; a 03 after a single zero is kept.
            if (zeros >= 2 && x == 3) {
                zeros = 0;
                continue;
            }
            zeros = x == 0 ? zeros + 1 : 0;
            b.write(x);
        }
        return b.toByteArray();
    }

    /**
     * After a refused connect: set up the login the server asks for, or fail.
     */
    private void onConnectError(Map<String, Object> info) throws StreamException {
        String desc = String.valueOf(info.get("description"));
        boolean adobe = desc.contains("authmod=adobe");
        boolean llnw = desc.contains("authmod=llnw");
        Streamer.AUTH auth = config.authType;
        String user = config.username == null ? "" : config.username;
        // A login is only tried with a non-empty user and a matching auth type: adobe for RTMP or
        // AKAMAI, llnw for LLNW.
        boolean supported = !user.isEmpty() && ((adobe && (auth == Streamer.AUTH.RTMP || auth == Streamer.AUTH.AKAMAI))
                || (llnw && auth == Streamer.AUTH.LLNW));
        if (!supported || authResponded || desc.contains("reason=authfailed") || desc.contains("reason=nosuchuser")) {
            throw refused(info);
        }
        // Without a needauth challenge, the retry names only authmod and user so that the server
        // sends one.
        int query = desc.indexOf("?reason=needauth");
        if (query < 0) {
            authParams = "?authmod=" + (adobe ? "adobe" : "llnw") + "&user=" + user;
            return;
        }
        Map<String, String> p = new HashMap<>();
        // Parses the query after '?' into pairs; pairs without '=' or with an empty key are
        // dropped.
        for (String pair : desc.substring(query + 1).trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String password = config.password == null ? "" : config.password;
        // Client nonce as eight hex digits of a random int, e.g. -1 -> ffffffff.
        String cnonce = String.format(Locale.US, "%08x", random.nextInt());
        if (adobe) {
            String opaque = p.get("opaque");
            // When opaque is present it replaces challenge in the hash and is sent back unchanged.
            String challenge = opaque != null ? opaque : p.getOrDefault("challenge", "");
            // Adobe scheme: base64(md5(user + salt + password)), then base64(md5(that + challenge
            // + cnonce)). The client nonce goes out as the challenge parameter.
            String hash = base64(ByteUtils.md5(user + p.getOrDefault("salt", "") + password));
            String response = base64(ByteUtils.md5(hash + challenge + cnonce));
            authParams = "?authmod=adobe&user=" + user + "&challenge=" + cnonce + "&response=" + response
                    + (opaque != null ? "&opaque=" + opaque : "");
        } else {
            String nonce = p.getOrDefault("nonce", "");
            // Digest-style scheme with realm "live", method "publish", nc fixed at 00000001 and
            // qop auth. The uri is "/" + app, plus "/_definst_" when app has no slash, e.g. app
            // "live" -> "publish:/live/_definst_".
            String ha1 = ByteUtils.hex(ByteUtils.md5(user + ":live:" + password));
            String ha2 = ByteUtils.hex(ByteUtils.md5("publish:/" + config.app + (config.app.contains("/") ? "" : "/_definst_")));
            String response = ByteUtils.hex(ByteUtils.md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2));
            authParams = "?authmod=llnw&user=" + user + "&nonce=" + nonce + "&cnonce=" + cnonce + "&nc=00000001&response=" + response;
        }
        authResponded = true;
    }

    private static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The server's answer as the failure info; AUTH_FAIL when it speaks of authentication.
     */
    private static StreamException refused(Map<String, Object> info) {
        // Lowercased so "Auth" in either field matches; a missing field appears as "null" in the
        // text.
        String text = (info.get("code") + " " + info.get("description")).toLowerCase(Locale.US);
        Streamer.STATUS status = text.contains("auth") ? Streamer.STATUS.AUTH_FAIL : Streamer.STATUS.UNKNOWN_FAIL;
        return new StreamException(status, new JSONObject(info));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> info(List<Object> reply) {
        for (int i = 2; i < reply.size(); i++) {
            if (reply.get(i) instanceof Map) {
                return (Map<String, Object>) reply.get(i);
            }
        }
        return new HashMap<>();
    }

    /**
     * Accepts _result or _error only when index 1 is an AMF number equal to the given transaction
     * id.
     */
    private static boolean isReply(List<Object> r, int transactionId) {
        return ("_result".equals(r.get(0)) || "_error".equals(r.get(0)))
                && r.size() > 1 && r.get(1) instanceof Double && (Double) r.get(1) == transactionId;
    }

    /**
     * Returns the first queued reply that passes the filter and drops the others, all within one
     * TIMEOUT_MS deadline for the call. A timeout fails with CONN_FAIL and the CLOSED marker
     * becomes an IOException. Empty replies are skipped before the filter, since the filters read
     * index 0.
     */
    private List<Object> await(Predicate<List<Object>> wanted) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            List<Object> reply = responses.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (reply == null) {
                throw failure(Streamer.STATUS.CONN_FAIL, "error", "RTMP server did not answer");
            }
            if (reply == CLOSED) {
                throw new IOException("RTMP server closed the connection");
            }
            if (!reply.isEmpty() && wanted.test(reply)) {
                return reply;
            }
        }
    }

    /**
     * AMF0 command message (type 20) on the command chunk stream: name, transaction id as a
     * number, then the arguments in order.
     */
    private void command(int msgStreamId, String name, int transactionId, Object... args) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Amf0.write(b, name);
        Amf0.write(b, (double) transactionId);
        for (Object arg : args) {
            Amf0.write(b, arg);
        }
        send(CSID_COMMAND, 20, msgStreamId, 0, b.toByteArray());
    }

    /**
     * Fails at once after the reader has seen the input end. The lock keeps each message's chunks
     * contiguous while the reader thread also sends, and every message is flushed at once.
     */
    private void send(int csid, int type, int msgStreamId, long timestamp, byte[] payload) throws IOException {
        if (readerDone) {
            throw new IOException("RTMP server closed the connection");
        }
        synchronized (writeLock) {
            writeMessage(out, outChunkSize, csid, type, msgStreamId, timestamp, payload);
            out.flush();
        }
    }

    /**
     * One message as a type 0 chunk followed by type 3 chunks of at most chunkSize bytes each.
     */
    static void writeMessage(OutputStream out, int chunkSize, int csid, int type, int msgStreamId,
                             long timestamp, byte[] payload) throws IOException {
        // A timestamp of 0xffffff or more puts 0xffffff in the 24-bit field and the full value in
        // a 4-byte extended field, which is repeated after each type 3 header.
        boolean extended = timestamp >= 0xffffff;
        ByteBuffer h = ByteBuffer.allocate(extended ? 16 : 12);
        // A one-byte basic header with fmt 0, so csid must lie in 2..63.
        h.put((byte) csid);
        put24(h, extended ? 0xffffff : (int) timestamp);
        put24(h, payload.length);
        h.put((byte) type);
        // The message stream id is the only little-endian field in the header.
        h.putInt(Integer.reverseBytes(msgStreamId));
        if (extended) {
            h.putInt((int) timestamp);
        }
        out.write(h.array());
        // An empty payload writes only the header. Example: 10 000 bytes at chunk size 4096 ->
        // 4096 bytes after the header, then 0xc0|csid and 4096, then 0xc0|csid and 1808.
        int pos = 0;
        while (true) {
            int n = Math.min(chunkSize, payload.length - pos);
            out.write(payload, pos, n);
            pos += n;
            if (pos >= payload.length) {
                break;
            }
            out.write(0xc0 | csid);
            if (extended) {
                out.write(ByteBuffer.allocate(4).putInt((int) timestamp).array());
            }
        }
    }

    /**
     * Low 24 bits, big-endian.
     */
    private static void put24(ByteBuffer b, int v) {
        b.put((byte) (v >> 16)).put((byte) (v >> 8)).put((byte) v);
    }

    /**
     * Starts the thread that owns all reads on this socket. The old reader's queue contents and
     * done flag are reset first.
     */
    private void startReader() {
        responses.clear();
        readerDone = false;
        final ChunkReader chunks = new ChunkReader(in);
        Thread t = new Thread(() -> {
            // window is the server's acknowledgement window; acked is the byte count in the last
            // acknowledgement sent.
            long window = 0;
            long acked = 0;
            try {
                while (true) {
                    Message m = chunks.read();
                    ByteBuffer p = ByteBuffer.wrap(m.payload);
                    switch (m.type) {
                        case 1:
                            // Set Chunk Size from the server; the reserved top bit is masked off.
                            chunks.chunkSize = p.getInt() & 0x7fffffff;
                            break;
                        case 4:
                            // User control event 6 is the only one handled; other events are
                            // ignored.
                            if (p.getShort() == 6) {
                                // ping request: answer with the same timestamp
                                send(CSID_CONTROL, 4, 0, 0, ByteBuffer.allocate(6).putShort((short) 7).putInt(p.getInt()).array());
                            }
                            break;
                        case 5:
                            // Window Acknowledgement Size, read as unsigned.
                            window = p.getInt() & 0xffffffffL;
                            break;
                        case 17:
                            // Type 17 is an AMF3 command: its leading byte is skipped and the rest
                            // decodes as AMF0.
                            p.get();
                            responses.add(Amf0.decode(p));
                            break;
                        case 20:
                            responses.add(Amf0.decode(p));
                            break;
                        default:
                            break;
                    }
                    // bytesRead counts header and payload bytes. Example: window 2 500 000 and 2
                    // 600 000 bytes read -> Acknowledgement (type 3) with 2600000, and the next
                    // one comes after another 2 500 000 bytes.
                    if (window > 0 && chunks.bytesRead - acked >= window) {
                        acked = chunks.bytesRead;
                        send(CSID_CONTROL, 3, 0, 0, ByteBuffer.allocate(4).putInt((int) acked).array());
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            } finally {
                readerDone = true;
                responses.add(CLOSED);
            }
        }, "RtmpReader-" + connectionId);
        // Stored before start so onSocketClosed can join it.
        reader = t;
        t.start();
    }

    static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        readFully(in, b, 0, length);
        return b;
    }

    /**
     * Loops because one read may return fewer bytes than asked; end of stream before all bytes
     * arrive throws EOFException.
     */
    static void readFully(InputStream in, byte[] b, int off, int length) throws IOException {
        while (length > 0) {
            int n = in.read(b, off, length);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            length -= n;
        }
    }

    /**
     * Reassembles messages from the chunks the server sends (all four header types).
     */
    static final class ChunkReader {
        /**
         * Per-chunk-stream state that later chunks with shorter headers inherit: length, type,
         * stream id, timestamp delta, extended flag and the message being filled.
         */
        private static final class Header {
            long timestamp;
            long delta;
            int length;
            int type;
            int streamId;
            boolean extended;
            byte[] payload;
            int pos;
        }

        private final InputStream in;
        private final Map<Integer, Header> headers = new HashMap<>();
        /**
         * Largest payload per incoming chunk; starts at the protocol's 128 and the reader updates
         * it on Set Chunk Size.
         */
        int chunkSize = 128;
        /**
         * Every byte consumed, headers included, for acknowledgements.
         */
        long bytesRead;

        ChunkReader(InputStream in) {
            this.in = in;
        }

        Message read() throws IOException {
            while (true) {
                // fmt is the top two bits. A csid of 0 or 1 means the id follows in one or two
                // more bytes, e.g. 0x03 -> fmt 0, csid 3; 0xc3 -> fmt 3, csid 3.
                int b0 = (int) readUInt(1);
                int fmt = b0 >> 6;
                int csid = b0 & 0x3f;
                if (csid == 0) {
                    csid = 64 + (int) readUInt(1);
                } else if (csid == 1) {
                    // 64 plus a little-endian 16-bit value, e.g. bytes 10 01 -> 64 + 16 + 256 =
                    // 336.
                    csid = 64 + (int) readUInt(1);
                    csid += 256 * (int) readUInt(1);
                }
                Header h = headers.computeIfAbsent(csid, k -> new Header());
                // fmt 0 carries an absolute timestamp and every field, fmt 1 omits the stream id,
                // and fmt 2 also keeps length and type. For fmt 1 and 2 the field is a delta added
                // to the last timestamp and kept for fmt 3.
                if (fmt <= 2) {
                    long ts = readUInt(3);
                    if (fmt <= 1) {
                        h.length = (int) readUInt(3);
                        h.type = (int) readUInt(1);
                    }
                    if (fmt == 0) {
                        h.streamId = Integer.reverseBytes((int) readUInt(4));
                    }
                    h.extended = ts == 0xffffff;
                    if (h.extended) {
                        ts = readUInt(4);
                    }
                    if (fmt == 0) {
                        h.timestamp = ts;
                        h.delta = 0;
                    } else {
                        h.delta = ts;
                        h.timestamp += ts;
                    }
                } else {
                    // fmt 3 has no fields: an extended timestamp is read and dropped if the
                    // stream's last header had one. Only a fmt 3 chunk that starts a new message
                    // adds the stored delta.
                    if (h.extended) {
                        readUInt(4);
                    }
                    if (h.payload == null) {
                        h.timestamp += h.delta;
                    }
                }
                // Each chunk stream keeps its own buffer, so chunks of other streams may arrive
                // between a message's parts.
                if (h.payload == null) {
                    h.payload = new byte[h.length];
                    h.pos = 0;
                }
                // A zero-length message completes at once with an empty payload.
                int n = Math.min(chunkSize, h.length - h.pos);
                readFully(in, h.payload, h.pos, n);
                bytesRead += n;
                h.pos += n;
                if (h.pos == h.length) {
                    Message m = new Message(h.type, h.streamId, h.timestamp, h.payload);
                    // Cleared so the next chunk on this stream starts a new message.
                    h.payload = null;
                    return m;
                }
            }
        }

        /**
         * Big-endian unsigned value of 1 to 4 bytes, counted in bytesRead.
         */
        private long readUInt(int bytes) throws IOException {
            long v = 0;
            for (int i = 0; i < bytes; i++) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException();
                }
                v = (v << 8) | b;
            }
            bytesRead += bytes;
            return v;
        }
    }
}
