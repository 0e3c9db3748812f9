/*
 * Publishes a live stream over RTSP, with RTP carried on the same TCP connection. setup uses
 * request for OPTIONS, ANNOUNCE with the SDP from sdp(), one SETUP per enabled track and RECORD;
 * request blocks for each response and handles a 401 login. After RECORD, a drainer thread reads
 * and drops everything the server sends and sets serverClosed when input ends, which makes rtp
 * fail. sendVideo and sendAudio build packets with rtp under writeLock. Track 0 is video and track
 * 1 audio, and the track picks the interleaved channel, sequence counter and SSRC (ssrc + track).
 */
package com.dorsara.libstream;

import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTSP(S) publisher: OPTIONS, ANNOUNCE with SDP, SETUP per track (RTP over the RTSP connection,
 * interleaved), RECORD, then RTP: H.264/H.265 as single NAL units or fragments, AAC as RFC 3640
 * AU. Answers a 401 with Digest (preferred) or Basic login; a second 401 is AUTH_FAIL.
 */
class RtspConnection extends TcpStreamConnection {
    /**
     * Largest NAL part per RTP packet; longer NAL units are split into fragmentation units.
     */
    private static final int MAX_PAYLOAD = 1400;
    /**
     * Dynamic payload types; sdp() writes 96 and 97 literally in its rtpmap and fmtp lines.
     */
    private static final int VIDEO_PT = 96;
    private static final int AUDIO_PT = 97;
    /**
     * key=value pairs of a challenge: a quoted value without its quotes in group 3, or a bare
     * value up to a comma or whitespace in group 2.
     */
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)");

    private final Object writeLock = new Object();
    /**
     * Per-track RTP sequence numbers, increased for each packet.
     */
    private final int[] sequence = new int[2];
    /**
     * Random SSRC; audio uses ssrc + 1, and the Digest cnonce is also derived from it.
     */
    private final int ssrc = new SecureRandom().nextInt();
    private volatile Thread drainer;
    private volatile boolean serverClosed;
    /**
     * Increased for every request sent, retries included.
     */
    private int cseq;
    /**
     * Session id from SETUP, sent on all later requests.
     */
    private String session;
    /**
     * The WWW-Authenticate offer chosen after a 401; null until then, and while null no
     * Authorization is sent.
     */
    private String challenge;
    /**
     * Reset for each new challenge and increased for each Authorization built.
     */
    private int nonceCount;

    /**
     * Header names are stored lowercased, and each keeps all its values in arrival order; header()
     * returns the first.
     */
    static final class Response {
        int status;
        String reason = "";
        final Map<String, List<String>> headers = new HashMap<>();

        String header(String name) {
            List<String> values = headers.get(name.toLowerCase(Locale.US));
            return values == null ? null : values.get(0);
        }
    }

    RtspConnection(int connectionId, ConnectionHost owner, StreamConfig config) {
        super(connectionId, owner, config);
    }

    /**
     * Tracks are numbered by position, video 0 and audio 1, even when one is off, so an audio-only
     * stream still uses track 1 and channels 2-3, matching the trackID in sdp().
     */
    @Override
    void setup() throws IOException {
        openSocket();
        request("OPTIONS", config.url, "", null);
        request("ANNOUNCE", config.url, "Content-Type: application/sdp\r\n", sdp());
        int track = 0;
        for (boolean on : new boolean[]{config.mode != Streamer.MODE.AUDIO_ONLY, config.mode != Streamer.MODE.VIDEO_ONLY}) {
            if (on) {
                String transport = "Transport: RTP/AVP/TCP;unicast;interleaved=" + (2 * track) + "-" + (2 * track + 1) + ";mode=record\r\n";
                Response r = request("SETUP", config.url + "/trackID=" + track, transport, null);
                String s = r.header("Session");
                if (s != null) {
                    // Keeps the session id before any ';' parameters.
                    session = s.split(";")[0].trim();
                }
            }
            track++;
        }
        request("RECORD", config.url, "Range: npt=0.000-\r\n", null);
        setReadTimeout(0);
        startDrainer();
    }

    @Override
    void sendVideo(MediaFrame frame, long ptsUs) throws IOException {
        boolean hevc = isHevc();
        long ts = ptsUs * 90 / 1000;
        List<byte[]> nals = frameNalUnits(frame);
        if (frame.isKeyFrame()) {
            // parameter sets in band before each key frame
            nals.add(0, videoFormat.pps);
            // Inserting at 0 in reverse order leaves VPS, SPS, PPS ahead of the frame's own NAL
            // units.
            nals.add(0, videoFormat.sps);
            if (hevc) {
                nals.add(0, videoFormat.vps);
            }
        }
        synchronized (writeLock) {
            for (int i = 0; i < nals.size(); i++) {
                byte[] nal = nals.get(i);
                // The marker bit goes only on the last packet of the frame.
                boolean last = i == nals.size() - 1;
                if (nal.length <= MAX_PAYLOAD) {
                    rtp(0, VIDEO_PT, last, ts, new byte[0], nal, 0, nal.length);
                    continue;
                }
                // Fragments leave out the NAL header (2 bytes for HEVC, 1 for H.264); its fields
                // go into the fragment headers instead.
                int start = hevc ? 2 : 1;
                int type = hevc ? (nal[0] >> 1) & 0x3f : nal[0] & 0x1f;
                for (int pos = start; pos < nal.length; ) {
                    int n = Math.min(MAX_PAYLOAD, nal.length - pos);
                    // Start bit 0x80 on the first fragment, end bit 0x40 on the last, then the
                    // original type. Example: a 3000-byte H.264 unit is split from offset 1 into
                    // 1400, 1400 and 199 bytes with headers 0x80|t, t and 0x40|t.
                    int fu = (pos == start ? 0x80 : 0) | (pos + n == nal.length ? 0x40 : 0) | type;
                    // H.264 FU-A keeps the F and NRI bits with type 28. HEVC keeps the F bit and
                    // the high layer-id bit with type 49 and copies the second header byte.
                    byte[] header = hevc
                            ? new byte[]{(byte) ((nal[0] & 0x81) | (49 << 1)), nal[1], (byte) fu}
                            : new byte[]{(byte) ((nal[0] & 0xe0) | 28), (byte) fu};
                    rtp(0, VIDEO_PT, last && pos + n == nal.length, ts, header, nal, pos, n);
                    pos += n;
                }
            }
            out.flush();
        }
    }

    @Override
    void sendAudio(MediaFrame frame, long ptsUs) throws IOException {
        byte[] data = frame.getData();
        long ts = ptsUs * MediaSource.sampleRate(audioFormat.sampleRateIndex) / 1000000;
        // AU-headers-length 16 bits, one AU header: 13-bit size, 3-bit index 0
        byte[] header = {0, 16, (byte) (data.length >> 5), (byte) ((data.length & 0x1f) << 3)};
        synchronized (writeLock) {
            rtp(1, AUDIO_PT, true, ts, header, data, 0, data.length);
            out.flush();
        }
    }

    @Override
    void onSocketClosed() {
        Thread t = drainer;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * One RTP packet, interleaved on the RTSP connection: channel 2 * track.
     */
    private void rtp(int track, int payloadType, boolean marker, long timestamp, byte[] header,
                     byte[] data, int off, int len) throws IOException {
        if (serverClosed) {
            throw new IOException("RTSP server closed the connection");
        }
        // Interleaved frame: '$', channel, a 16-bit packet length, then a 12-byte RTP header
        // (version 2, no padding, extension or CSRC), the payload header and the data.
        int size = 12 + header.length + len;
        ByteBuffer p = ByteBuffer.allocate(4 + size);
        p.put((byte) '$').put((byte) (2 * track)).putShort((short) size);
        p.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType));
        // The short cast wraps the sequence at 16 bits, and the timestamp keeps its low 32 bits.
        p.putShort((short) sequence[track]++).putInt((int) timestamp).putInt(ssrc + track);
        p.put(header).put(data, off, len);
        out.write(p.array());
    }

    /**
     * Session description for ANNOUNCE; each media section's control trackID matches the SETUP
     * URL. The H.264 profile-level-id is SPS bytes 1-3 in hex, and the AAC fmtp sizelength 13 /
     * indexlength 3 match the AU header built in sendAudio.
     */
    String sdp() {
        StringBuilder sb = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Stream\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n");
        int track = 0;
        if (config.mode != Streamer.MODE.AUDIO_ONLY) {
            sb.append("m=video 0 RTP/AVP ").append(VIDEO_PT).append("\r\n");
            if (isHevc()) {
                sb.append("a=rtpmap:96 H265/90000\r\na=fmtp:96 sprop-vps=").append(base64(videoFormat.vps))
                        .append(";sprop-sps=").append(base64(videoFormat.sps))
                        .append(";sprop-pps=").append(base64(videoFormat.pps)).append("\r\n");
            } else {
                sb.append("a=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id=")
                        .append(ByteUtils.hex(new byte[]{videoFormat.sps[1], videoFormat.sps[2], videoFormat.sps[3]}))
                        .append(";sprop-parameter-sets=").append(base64(videoFormat.sps))
                        .append(',').append(base64(videoFormat.pps)).append("\r\n");
            }
            sb.append("a=control:trackID=").append(track).append("\r\n");
        }
        // Increased even without video, so audio is always track 1.
        track++;
        if (config.mode != Streamer.MODE.VIDEO_ONLY) {
            sb.append("m=audio 0 RTP/AVP ").append(AUDIO_PT).append("\r\na=rtpmap:97 MPEG4-GENERIC/")
                    .append(MediaSource.sampleRate(audioFormat.sampleRateIndex)).append('/').append(audioFormat.channelConfig)
                    .append("\r\na=fmtp:97 streamtype=5;profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=")
                    .append(ByteUtils.hex(RtmpConnection.audioSpecificConfig(audioFormat)))
                    .append("\r\na=control:trackID=").append(track).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Sends one request and returns its 200 response, with a new CSeq on each attempt. A first 401
     * with offers and a username is retried with the last Digest offer, or the first offer when
     * none is Digest. Any other 401 gives AUTH_FAIL, and any other non-200 status gives
     * UNKNOWN_FAIL.
     */
    private Response request(String method, String url, String headers, String body) throws IOException {
        for (int attempt = 0; ; attempt++) {
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder(method).append(' ').append(url).append(" RTSP/1.0\r\n")
                    .append("CSeq: ").append(++cseq).append("\r\n");
            String ua = owner.getUserAgent();
            sb.append("User-Agent: ").append(ua == null ? "libstream" : ua).append("\r\n");
            if (session != null) {
                sb.append("Session: ").append(session).append("\r\n");
            }
            if (challenge != null) {
                sb.append("Authorization: ").append(authorization(method, url)).append("\r\n");
            }
            sb.append(headers);
            if (body != null) {
                // Content-Length is sent only when there is a body.
                sb.append("Content-Length: ").append(content.length).append("\r\n");
            }
            sb.append("\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            Response r = readResponse(in);
            if (r.status == 401) {
                List<String> offers = r.headers.get("www-authenticate");
                if (attempt > 0 || offers == null || config.username == null || config.username.isEmpty()) {
                    throw new StreamException(Streamer.STATUS.AUTH_FAIL, responseInfo(method, r));
                }
                challenge = offers.get(0);
                for (String offer : offers) {
                    if (offer.regionMatches(true, 0, "Digest", 0, 6)) {
                        challenge = offer;
                    }
                }
                nonceCount = 0;
                continue;
            }
            if (r.status != 200) {
                throw new StreamException(Streamer.STATUS.UNKNOWN_FAIL, responseInfo(method, r));
            }
            return r;
        }
    }

    /**
     * Failure details: method, status and reason phrase; a JSON error while adding them is
     * ignored.
     */
    private static JSONObject responseInfo(String method, Response r) {
        JSONObject info = json("method", method);
        try {
            info.put("status", r.status);
            info.put("reason", r.reason);
        } catch (org.json.JSONException ignored) {
        }
        return info;
    }

    /**
     * Basic when the challenge is not Digest; otherwise a Digest header for this method and URI.
     * nc counts headers since the challenge (first -> 00000001), and cnonce is ssrc XOR nc in hex.
     */
    private String authorization(String method, String uri) {
        String user = config.username;
        String password = config.password == null ? "" : config.password;
        if (!challenge.regionMatches(true, 0, "Digest", 0, 6)) {
            return "Basic " + base64((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        Map<String, String> p = new HashMap<>();
        // Skips the "Digest" word before parsing the parameters.
        Matcher m = AUTH_PARAM.matcher(challenge.substring(6));
        while (m.find()) {
            p.put(m.group(1).toLowerCase(Locale.US), m.group(3) != null ? m.group(3) : m.group(2));
        }
        String realm = p.getOrDefault("realm", "");
        String nonce = p.getOrDefault("nonce", "");
        // "auth" must be one entry of the server's comma list: "auth,auth-int" gives qop auth,
        // while "auth-int" alone gives none.
        String qop = p.containsKey("qop") && p.get("qop").matches("(.*,)?\\s*auth\\s*(,.*)?") ? "auth" : null;
        String nc = String.format(Locale.US, "%08x", ++nonceCount);
        String cnonce = String.format(Locale.US, "%08x", ssrc ^ nonceCount);
        StringBuilder sb = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"")
                .append(digestResponse(user, realm, password, method, uri, nonce, nc, cnonce, qop)).append('"');
        if (p.containsKey("opaque")) {
            sb.append(", opaque=\"").append(p.get("opaque")).append('"');
        }
        if (qop != null) {
            sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        }
        return sb.toString();
    }

    /**
     * RFC 2617: MD5(HA1:nonce:HA2), or MD5(HA1:nonce:nc:cnonce:qop:HA2) with qop.
     */
    static String digestResponse(String user, String realm, String password, String method, String uri,
                                 String nonce, String nc, String cnonce, String qop) {
        String ha1 = ByteUtils.hex(ByteUtils.md5(user + ":" + realm + ":" + password));
        String ha2 = ByteUtils.hex(ByteUtils.md5(method + ":" + uri));
        String middle = qop == null ? nonce : nonce + ":" + nc + ":" + cnonce + ":" + qop;
        return ByteUtils.hex(ByteUtils.md5(ha1 + ":" + middle + ":" + ha2));
    }

    private static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Reads one response; interleaved packets before it are skipped.
     */
    static Response readResponse(InputStream in) throws IOException {
        String line = readLine(in);
        // Blank lines before the status line are skipped.
        while (line.isEmpty()) {
            line = readLine(in);
        }
        Response r = new Response();
        String[] parts = line.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("RTSP/")) {
            throw new IOException("bad RTSP response: " + line);
        }
        r.status = Integer.parseInt(parts[1]);
        r.reason = parts.length > 2 ? parts[2] : "";
        // Headers run to the first empty line; lines without a colon are dropped.
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                r.headers.computeIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.US), k -> new ArrayList<>())
                        .add(line.substring(colon + 1).trim());
            }
        }
        String length = r.header("Content-Length");
        // The body is read and dropped so the next read starts at a message boundary.
        if (length != null) {
            RtmpConnection.readFully(in, Integer.parseInt(length.trim()));
        }
        return r;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c = in.read();
        // A '$' at the start of a line opens an interleaved packet: a channel byte, a big-endian
        // 16-bit length, then the data, all skipped.
        while (c == '$' && b.size() == 0) {
            byte[] h = RtmpConnection.readFully(in, 3);
            RtmpConnection.readFully(in, ((h[1] & 0xff) << 8) | (h[2] & 0xff));
            c = in.read();
        }
        // CR bytes are dropped and LF ends the line; end of input throws.
        while (c >= 0 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
            c = in.read();
        }
        if (c < 0) {
            throw new IOException("RTSP server closed the connection");
        }
        return b.toString("UTF-8");
    }

    /**
     * Reads and drops what the server sends while recording (RTCP, replies); notes its end.
     */
    private void startDrainer() {
        // Captures the current stream so the thread keeps reading the socket it was started for.
        final InputStream input = in;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (input.read(buf) >= 0) {
                    // dropped
                }
            } catch (IOException ignored) {
            } finally {
                // Set on end of stream or error, so the next rtp call fails.
                serverClosed = true;
            }
        }, "RtspDrainer-" + connectionId);
        drainer = t;
        t.start();
    }
}
