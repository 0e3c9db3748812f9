/*
 * Plays an HTTP audio stream of ADTS AAC, which may have ICY metadata blocks between fixed runs of
 * audio. onConnect sends the GET request. onRecv waits for the whole HTTP header through
 * readHeader, then splits each body chunk into audio and metadata with the metaInt and audioLeft
 * counters and adds the audio to adts. readFrames cuts whole ADTS frames from adts; the first
 * frame builds the audio StreamBuffer from its header fields and announces it. status follows the
 * connection's progress, and close reports it together with message.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;


/**
 * An Icecast/SHOUTcast stream of ADTS AAC over HTTP: GET with ICY metadata requested (and Basic
 * authentication when the URI carries a user), ICY metadata blocks passed to onIcyMeta, the audio
 * cut into AAC frames for one audio StreamBuffer whose timescale is the sample rate.
 */
class IcecastConnection extends TcpConnection {
    private static final String TAG = "IcecastConnection";

    private final String user;
    private final String pass;
    private final String path;
    /**
     * Audio bytes not yet cut into frames; a partial frame stays here between onRecv calls.
     */
    private final ByteArrayOutputStream adts = new ByteArrayOutputStream();
    private boolean headerDone;
    private int metaInt;
    /**
     * Audio bytes left before the next metadata block; 0 while metaInt > 0 means a metadata length
     * byte comes next.
     */
    private int audioLeft;
    private StreamBuffer audioStream;
    /**
     * Presentation time of the next frame, in samples, since the timescale is the sample rate.
     */
    private long samples;
    /**
     * What close reports: CONN_FAIL until the TCP connection is made, UNKNOWN_FAIL after it,
     * AUTH_FAIL for a 401 or 403 reply.
     */
    private SldpPlayer.STATUS status = SldpPlayer.STATUS.CONN_FAIL;
    private String message;

    IcecastConnection(Config config) throws IOException {
        super(config);
        user = config.user;
        pass = config.pass;
        // Used both in the request line and as the StreamBuffer's stream name.
        path = "/" + config.stream;
    }

    @Override
    void onConnect() {
        // From here on, a close no longer counts as a failed connection.
        status = SldpPlayer.STATUS.UNKNOWN_FAIL;
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
        // HTTP/1.0, so the body comes as it is, without chunked transfer coding.
        String request = "GET " + path + " HTTP/1.0\r\n"
                + "Host: " + host_ + ":" + port_ + "\r\n"
                + "User-Agent: " + ConnectionManager.INSTANCE.getUserAgent() + "\r\n"
                + "Icy-MetaData: 1\r\n";
        if (user != null) {
            // Basic credentials are "user:pass" in UTF-8, base64 encoded with NO_WRAP so the
            // header stays on one line.
            byte[] credentials = (user + ":" + pass).getBytes(StandardCharsets.UTF_8);
            request += "Authorization: Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP) + "\r\n";
        }
        try {
            // The empty line ends the headers; if the send fails, the connection closes.
            Send((request + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            close();
        }
    }

    @Override
    void onRecv(ByteBuffer buffer) {
        try {
            if (!headerDone && !readHeader(buffer)) {
                return;
            }
        } catch (IOException e) {
            // Kept so that close reports it; it holds the HTTP status line or the content type
            // that was refused.
            message = e.getMessage();
            close();
            return;
        }
        while (buffer.hasRemaining()) {
            if (metaInt > 0 && audioLeft == 0) {
                // The length byte counts 16-byte units, so 2 means 32 bytes of metadata; the byte
                // is only peeked so that an incomplete block can be read again.
                int length = (buffer.get(buffer.position()) & 0xff) * 16;
                if (buffer.remaining() < 1 + length) {
                    break; // the rest of the block comes with the next data
                }
                buffer.get();
                byte[] meta = new byte[length];
                buffer.get(meta);
                // A length byte of 0 means no new metadata, so nothing is reported.
                if (length > 0) {
                    ConnectionManager.INSTANCE.onIcyMeta(connectionId_, meta);
                }
                audioLeft = metaInt;
                continue;
            }
            // With metaInt, audio is capped at audioLeft so metadata never gets into adts: for
            // audioLeft 100 and 500 bytes remaining, 100 bytes are taken and the next pass reads a
            // length byte.
            int n = metaInt > 0 ? Math.min(audioLeft, buffer.remaining()) : buffer.remaining();
            // Reads the backing array at arrayOffset plus position, so the buffer must be
            // array-backed.
            adts.write(buffer.array(), buffer.arrayOffset() + buffer.position(), n);
            buffer.position(buffer.position() + n);
            // With metaInt 0 this drops below zero, and nothing reads it then.
            audioLeft -= n;
        }
        readFrames();
    }

    /** False while the header is incomplete. */
    private boolean readHeader(ByteBuffer buffer) throws IOException {
        String header = readHttpHeader(buffer);
        if (header == null) {
            return false;
        }
        int code = httpStatus(header);
        // String.valueOf turns a missing field into "null", which fails the audio/aac test below.
        String type = String.valueOf(httpField(header, "Content-Type")).toLowerCase(Locale.ROOT);
        if (code == 401 || code == 403) {
            status = SldpPlayer.STATUS.AUTH_FAIL;
            // The first line of the header, the status line, becomes the reported message.
            throw new IOException(header.split("\r\n", 2)[0]);
        }
        if (code != 200) {
            throw new IOException(header.split("\r\n", 2)[0]);
        }
        // A prefix test, so any type that begins with "audio/aac" is accepted.
        if (!type.startsWith("audio/aac")) {
            throw new IOException("unsupported content type " + type + ", only ADTS AAC is played");
        }
        String interval = httpField(header, "icy-metaint");
        metaInt = interval != null ? Integer.parseInt(interval) : 0;
        // The first metadata block follows metaInt audio bytes after the header.
        audioLeft = metaInt;
        headerDone = true;
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.PLAY, SldpPlayer.STATUS.SUCCESS);
        return true;
    }

    /** Takes every whole ADTS frame from the collected audio; the rest waits for more. */
    private void readFrames() {
        byte[] b = adts.toByteArray();
        int i = 0;
        // At least 7 bytes are needed to read the header fields used below.
        while (i + 7 <= b.length) {
            // The mask 0xf6 checks the rest of the 12-bit sync word and the layer bits, and
            // ignores the MPEG version bit and the protection_absent bit.
            if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xf6) != 0xf0) {
                i++; // find the next sync word
                continue;
            }
            // When protection_absent is 0, a 2-byte CRC follows, so the header is 9 bytes.
            int headerLength = (b[i + 1] & 1) != 0 ? 7 : 9;
            // A 13-bit length that includes the header, spread over bytes 3 to 5: with b[3]&3 = 0,
            // b[4] = 0x2E and b[5] = 0x40 the length is 368 + 2 = 370.
            int frameLength = (b[i + 3] & 3) << 11 | (b[i + 4] & 0xff) << 3 | (b[i + 5] & 0xff) >> 5;
            // A length no bigger than the header cannot be a real frame, so the scan moves one
            // byte on.
            if (frameLength <= headerLength) {
                i++;
                continue;
            }
            if (i + frameLength > b.length) {
                break;
            }
            writeFrame(b, i, headerLength, frameLength);
            i += frameLength;
        }
        // Keeps only the bytes from i on; skipped bytes and consumed frames are dropped.
        adts.reset();
        adts.write(b, i, b.length - i);
    }

    private void writeFrame(byte[] b, int off, int headerLength, int frameLength) {
        if (audioStream == null) {
            // The ADTS profile is the audio object type minus one, so profile 1 gives object type
            // 2.
            int profile = (b[off + 2] >> 6 & 3) + 1;
            int rateIndex = b[off + 2] >> 2 & 15;
            // The 3-bit channel configuration is split: one bit in byte 2 and two bits in byte 3.
            int channels = (b[off + 2] & 1) << 2 | (b[off + 3] >> 6 & 3);
            // A two-byte AudioSpecificConfig (object type 5 bits, rate index 4, channels 4, rest
            // 0): for type 2, index 3 and 2 channels it is 0x11 0x90.
            byte[] config = {(byte) (profile << 3 | rateIndex >> 1), (byte) ((rateIndex & 1) << 7 | channels << 3)};
            StreamBuffer stream = StreamBuffer.createAudioBuffer();
            // An index beyond the rate table falls back to 48000.
            stream.setTimescale(rateIndex < CodecData.AAC_RATES.length ? CodecData.AAC_RATES[rateIndex] : 48000);
            stream.setConnectionId(connectionId_);
            // The only stream, and the id that getStreamByStreamId matches.
            stream.setStreamId(1);
            stream.setState(StreamBuffer.STATE.PLAY);
            stream.setStream(path);
            stream.setExtradata(MediaFormat.MIMETYPE_AUDIO_AAC, config);
            audioStream = stream;
            onStreamInfoReceived();
        }
        // The copy holds only the raw AAC payload, without the ADTS header and CRC.
        audioStream.writeAacFrame(samples, 0, Arrays.copyOfRange(b, off + headerLength, off + frameLength));
        // Each AAC frame holds 1024 samples, so the timestamp moves on by one frame.
        samples += 1024;
    }

    @Override
    void close() {
        // message stays null unless the header was refused or the request could not be sent.
        closeReporting(status, message);
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        return audioStream != null && audioStream.getStreamId() == streamId ? audioStream : null;
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // A new list on each call, empty until the first frame.
        Collection<StreamBuffer> streams = new ArrayList<>();
        if (audioStream != null) {
            streams.add(audioStream);
        }
        return streams;
    }
}
