package com.dorsara.libstream;

import android.graphics.Bitmap;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.dorsara.libsrtsender.SrtSender;

import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * Base of the streamers: holds the shared frame buffer the capture side fills and the outgoing
 * connections that read it. State changes of every connection reach the Listener on its Handler.
 */
public abstract class Streamer {

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Double division, so a height of 0 gives Infinity or NaN rather than an exception;
         * 1280x720 gives about 1.78.
         */
        public double getRatio() {
            return (double) width / height;
        }

        public double getVerticalRatio() {
            return (double) height / width;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class FpsRange {
        public final int fpsMin;
        public final int fpsMax;

        public FpsRange(int fpsMin, int fpsMax) {
            this.fpsMin = fpsMin;
            this.fpsMax = fpsMax;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FpsRange && ((FpsRange) o).fpsMin == fpsMin && ((FpsRange) o).fpsMax == fpsMax;
        }

        @Override
        public int hashCode() {
            // Consistent with equals, so ranges work as map keys; (15, 30) hashes to 495.
            return 31 * fpsMin + fpsMax;
        }
    }

    public interface Listener {
        Handler getHandler();

        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status, JSONObject info);

        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);

        void onRecordStateChanged(RECORD_STATE state, Uri uri, SAVE_METHOD method);

        void onSnapshotStateChanged(RECORD_STATE state, Uri uri, SAVE_METHOD method);
    }

    public interface AudioCallback {
        void onAudioDelivered(int trackId, byte[] data, int sampleCount, int offset, int length, int channels);
    }

    public interface CaptureCallback {
        Handler getHandler();

        void onCaptureCompleted(TotalCaptureResult result);
    }

    public interface RenderListener {
    }

    // The ordinals of MODE and AUTH are stored with each connection: append only.
    public enum MODE {
        AUDIO_VIDEO,
        VIDEO_ONLY,
        AUDIO_ONLY
    }

    public enum AUTH {
        DEFAULT,
        RTMP,
        AKAMAI,
        LLNW,
        PERISCOPE
    }

    public enum CONNECTION_STATE {
        INITIALIZED,
        CONNECTED,
        SETUP,
        RECORD,
        DISCONNECTED
    }

    public enum STATUS {
        SUCCESS,
        CONN_FAIL,
        AUTH_FAIL,
        UNKNOWN_FAIL
    }

    public enum CAPTURE_STATE {
        STARTED,
        STOPPED,
        FAILED,
        ENCODER_FAIL
    }

    public enum RECORD_STATE {
        STARTED,
        STOPPED,
        FAILED
    }

    public enum SAVE_METHOD {
        LEGACY,
        MEDIA_STORE,
        SAF
    }

    // Ordinals match the concurrent camera mode preference values.
    public enum CONCURRENT_CAMERA_MODE {
        OFF,
        PICTURE_IN_PICTURE,
        SIDE_BY_SIDE
    }

    private final MediaSource mMediaSource = new MediaSource();
    private final Map<Integer, BaseConnection> mConnections = new HashMap<>();
    private int mLastConnectionId;
    private SrtSender mSrtSender;
    /**
     * Volatile because connection threads read it when they post their state changes.
     */
    private volatile Listener mListener;
    private volatile String mUserAgent;

    private final ConnectionHost mHost = new ConnectionHost() {
        @Override
        public MediaSource getMediaSource() {
            return mMediaSource;
        }

        @Override
        public SrtSender getSrtSender() {
            return Streamer.this.getSrtSender();
        }

        @Override
        public String getUserAgent() {
            return mUserAgent;
        }

        @Override
        public void onConnectionStateChanged(int id, CONNECTION_STATE state, STATUS status, JSONObject info) {
            // Posted, never called here: releaseConnection() joins the connection thread.
            final Listener listener = mListener;
            // Read once into locals, so a listener swapped meanwhile cannot pair one listener with
            // another's handler. Without a handler the event is dropped.
            final Handler handler = listener == null ? null : listener.getHandler();
            if (handler != null) {
                // The listener never gets a null info.
                final JSONObject data = info == null ? new JSONObject() : info;
                handler.post(() -> listener.onConnectionStateChanged(id, state, status, data));
            }
        }
    };

    protected Streamer() {
    }

    protected void setListener(Listener listener) {
        mListener = listener;
    }

    protected Listener getListener() {
        return mListener;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * The buffer the capture side fills (formats and frames) and every connection reads.
     */
    protected MediaSource getMediaSource() {
        return mMediaSource;
    }

    protected void setMaxBufferItems(int maxItems) {
        mMediaSource.setMaxBufferItems(maxItems);
    }

    /**
     * rtmp://, rtmps://, rtsp:// or rtsps://; returns the connection id or -1 when the URI is
     * not one of those.
     */
    public int createConnection(ConnectionConfig config) {
        // Ids start at 1, so -1 never names a connection.
        if (config == null || config.uri == null) {
            return -1;
        }
        StreamConfig streamConfig;
        try {
            streamConfig = parse(config);
        } catch (URISyntaxException e) {
            return -1;
        }
        if (streamConfig == null) {
            return -1;
        }
        // parse() gives only RTMP(S) or RTSP(S) URLs, so "rtmp" also covers rtmps and every other
        // URL is RTSP.
        return start(id -> streamConfig.url.startsWith("rtmp")
                ? new RtmpConnection(id, mHost, streamConfig)
                : new RtspConnection(id, mHost, streamConfig));
    }

    public int createConnection(SrtConfig config) {
        if (config == null || config.host == null || config.port <= 0 || config.port > 65535) {
            return -1;
        }
        return start(id -> new SrtStreamConnection(id, mHost, config, null));
    }

    public int createConnection(RistConfig config) {
        if (config == null || config.uri == null || config.profile == null) {
            return -1;
        }
        return start(id -> new SrtStreamConnection(id, mHost, null, config));
    }

    /**
     * The id is taken and the connection is registered and started under one lock, so release()
     * sees every started connection. Ids grow by one and are not reused unless the counter wraps.
     */
    private int start(IntFunction<BaseConnection> factory) {
        synchronized (mConnections) {
            int id = ++mLastConnectionId;
            BaseConnection connection = factory.apply(id);
            mConnections.put(id, connection);
            connection.startThread();
            return id;
        }
    }

    /**
     * Stops the connection and waits for its thread; a final DISCONNECTED may still be posted.
     */
    public void releaseConnection(int connectionId) {
        BaseConnection connection;
        synchronized (mConnections) {
            // Removed under the lock but disconnected outside it, so the wait for the thread does
            // not block other calls on the map.
            connection = mConnections.remove(connectionId);
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Bytes the connection has put on the wire (0 for an unknown id).
     */
    public long getBytesSent(int connectionId) {
        BaseConnection connection = getConnection(connectionId);
        return connection == null ? 0 : connection.getBytesSent();
    }

    /**
     * Bytes of stream data the connection had to drop (late frames, send drops); grows with loss.
     */
    public long getBytesLost(int connectionId) {
        BaseConnection connection = getConnection(connectionId);
        return connection == null ? 0 : connection.getBytesLost();
    }

    /**
     * Releases every connection and the SRT/RIST sender; subclasses also stop capture.
     */
    public void release() {
        List<BaseConnection> connections;
        synchronized (mConnections) {
            // Taken out under the lock, then disconnected outside it, for the same reason as in
            // releaseConnection().
            connections = new ArrayList<>(mConnections.values());
            mConnections.clear();
        }
        for (BaseConnection connection : connections) {
            connection.disconnect();
        }
        // The sender goes only after every connection has been disconnected, so no connection
        // thread is left using it.
        synchronized (this) {
            if (mSrtSender != null) {
                mSrtSender.srtCleanup();
                mSrtSender = null;
            }
        }
    }

    private BaseConnection getConnection(int connectionId) {
        synchronized (mConnections) {
            return mConnections.get(connectionId);
        }
    }

    /**
     * Synchronized so that only one sender starts. A failed startup is cleaned up, null is
     * returned and the next call tries again.
     */
    private synchronized SrtSender getSrtSender() {
        if (mSrtSender == null) {
            SrtSender sender = new SrtSender();
            if (sender.srtStartup() == -1) {
                sender.srtCleanup();
                return null;
            }
            mSrtSender = sender;
        }
        return mSrtSender;
    }

    /**
     * rtmp://host[:port]/app[/inst]/name[?query] and rtsp://[user:pass@]host[:port]/path.
     */
    static StreamConfig parse(ConnectionConfig config) throws URISyntaxException {
        // Surrounding blanks are dropped; a malformed URI throws, and createConnection turns that
        // into -1.
        URI uri = new URI(config.uri.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        boolean rtmp = scheme.equals("rtmp") || scheme.equals("rtmps");
        boolean rtsp = scheme.equals("rtsp") || scheme.equals("rtsps");
        // getPort() is -1 when the URI has no port, which selects the scheme's default below.
        if ((!rtmp && !rtsp) || uri.getHost() == null || uri.getPort() > 65535) {
            return null;
        }
        StreamConfig c = new StreamConfig();
        c.mode = config.mode == null ? MODE.AUDIO_VIDEO : config.mode;
        c.authType = config.auth == null ? AUTH.DEFAULT : config.auth;
        c.secure = scheme.endsWith("s");
        // java.net.URI keeps the brackets of an IPv6 literal
        c.host = uri.getHost().replaceAll("^\\[|\\]$", "");
        // Defaults: rtmp 1935, rtmps 443, rtsp 554, rtsps 322.
        c.port = uri.getPort() > 0 ? uri.getPort() : rtmp ? (c.secure ? 443 : 1935) : (c.secure ? 322 : 554);
        c.query = uri.getRawQuery();
        c.path = uri.getRawPath() == null ? "" : uri.getRawPath();
        c.username = config.username;
        c.password = config.password;
        String userInfo = uri.getRawUserInfo();
        // Credentials from the config win. User info in the URI is used only without a config
        // username, and then it also replaces the config password (empty when it has no colon).
        if ((c.username == null || c.username.isEmpty()) && userInfo != null) {
            int colon = userInfo.indexOf(':');
            c.username = Uri.decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
            c.password = colon < 0 ? "" : Uri.decode(userInfo.substring(colon + 1));
        }
        String hostPort = uri.getRawAuthority().substring(uri.getRawAuthority().lastIndexOf('@') + 1);
        // Only RTSP keeps the query in the URL; RTMP moves it into the stream name below.
        c.url = scheme + "://" + hostPort + c.path + (rtsp && c.query != null ? "?" + c.query : "");
        if (rtmp) {
            // The last path segment is the stream name (with the query), the rest the app.
            String path = c.path.startsWith("/") ? c.path.substring(1) : c.path;
            int slash = path.lastIndexOf('/');
            if (slash <= 0 || slash == path.length() - 1) {
                return null;
            }
            c.app = path.substring(0, slash);
            c.name = path.substring(slash + 1) + (c.query != null ? "?" + c.query : "");
            c.url = scheme + "://" + hostPort + "/" + c.app;
        }
        return c;
    }

    // ---------------------------------------------------------------------------------------------
    // Capture: audio, video, recording and snapshots (StreamerContext and the classes it drives).
    // StreamerGL and StreamerSurface bring the video sources; a bare Streamer has none.
    // ---------------------------------------------------------------------------------------------

    final StreamerContext mCapture = new StreamerContext(this);

    /**
     * Starts the microphone; STARTED follows once the AAC encoder's format is known.
     */
    public void startAudioCapture() {
        mCapture.startAudioCapture(null);
    }

    /**
     * As startAudioCapture(), and hands each PCM chunk to the callback (a level meter). A running
     * capture restarts (e.g. on another audio route).
     */
    public void startAudioCapture(AudioCallback callback) {
        mCapture.startAudioCapture(callback);
    }

    public void stopAudioCapture() {
        mCapture.stopAudioCapture();
    }

    /**
     * Starts the video source; STARTED follows once the encoder's format is known. A streamer
     * without a video source reports FAILED.
     */
    public void startVideoCapture() {
        // A bare streamer has no video source, so only FAILED is posted.
        StreamerContext.post(getListener(), listener -> listener.onVideoCaptureStateChanged(CAPTURE_STATE.FAILED));
    }

    public void stopVideoCapture() {
        mCapture.stopVideoCapture();
    }

    /**
     * Mutes the microphone; audio frames (silent) keep going.
     */
    public void setSilence(boolean silence) {
        mCapture.silence = silence;
    }

    public void toggleTorch() {
        mCapture.toggleTorch();
    }

    /**
     * Video frames per second, measured over the last second.
     */
    public double getFps() {
        return mCapture.getFps();
    }

    /**
     * The video MIME type ("video/avc", "video/hevc"), null without video.
     */
    public String getVideoCodecType() {
        return mCapture.getVideoCodecType();
    }

    /**
     * Changes the video bit rate while encoding (bits per second).
     */
    public void changeBitRate(int bitRate) {
        mCapture.changeBitRate(bitRate);
    }

    /**
     * Changes the camera's frame rate range while capturing (one of the ranges the camera
     * offers); null goes back to the range the camera was added with. A camera opened by a flip
     * starts with its own range.
     */
    public void changeFpsRange(FpsRange range) {
        mCapture.changeFpsRange(range);
    }

    /**
     * Records an MP4 file from the next video key frame: both tracks, or audio only
     * (MODE.AUDIO_ONLY) or video only (VIDEO_ONLY). onRecordStateChanged gets STARTED, then
     * STOPPED (or FAILED) with Uri.fromFile(file) and SAVE_METHOD.LEGACY. False if a recording
     * runs already.
     */
    public boolean startRecord(java.io.File file, MODE mode) {
        return mCapture.startRecord(new Recorder.Target(file), mode);
    }

    /**
     * As startRecord(File, MODE), into an open descriptor (MediaStore or SAF; Android 8 and
     * later). The uri and method come back with the record states; the descriptor is closed when
     * the file is finished.
     */
    public boolean startRecord(Uri uri, ParcelFileDescriptor fd, SAVE_METHOD method, MODE mode) {
        return mCapture.startRecord(new Recorder.Target(uri, fd, method), mode);
    }

    /**
     * Ends the current file at the next key frame and goes on in the given one without a gap:
     * STOPPED for the old file, STARTED for the new one. False when not recording.
     */
    public boolean splitRecord(java.io.File file) {
        return mCapture.splitRecord(new Recorder.Target(file));
    }

    public boolean splitRecord(Uri uri, ParcelFileDescriptor fd, SAVE_METHOD method) {
        return mCapture.splitRecord(new Recorder.Target(uri, fd, method));
    }

    /**
     * Finishes the file; STOPPED follows.
     */
    public void stopRecord() {
        mCapture.stopRecord();
    }

    /**
     * Saves the next video frame drawn as an image (format and quality as Bitmap.compress takes
     * them); onSnapshotStateChanged gets STOPPED (or FAILED) with Uri.fromFile(file) and
     * SAVE_METHOD.LEGACY. False when this streamer draws no video (no camera, StreamerSurface).
     */
    public boolean takeSnapshot(java.io.File file, Bitmap.CompressFormat format, int quality) {
        return mCapture.takeSnapshot(file, null, null, SAVE_METHOD.LEGACY, format, quality);
    }

    /**
     * As takeSnapshot(File, ...), into an open descriptor, closed when written.
     */
    public boolean takeSnapshot(Uri uri, ParcelFileDescriptor fd, SAVE_METHOD method, Bitmap.CompressFormat format, int quality) {
        return mCapture.takeSnapshot(null, uri, fd, method, format, quality);
    }
}
