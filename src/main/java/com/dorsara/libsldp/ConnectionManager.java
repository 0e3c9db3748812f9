/*
 * Keeps one shared registry of stream connections and runs a single background thread that drives
 * all non-blocking TCP connections through one Selector. createConnection parses the URI and
 * builds either a TCP-based connection (Icecast, RTMP or SLDP) or an SRT connection, then files it
 * and its two listeners under a new integer id. TCP connections are queued and connected later on
 * the I/O thread. That thread loops: it selects, hands each ready key to its attached
 * TcpConnection, then runs throttled housekeeping for connects, sending, buffered play/cancel
 * commands and inactivity. Listener callbacks are posted to each listener's Handler, and the
 * thread stops once no connection is left.
 */
package com.dorsara.libsldp;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.dorsara.libsrtsender.SrtSender;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

class ConnectionManager {
    private static final String TAG = "ConnectionManager";

    static final ConnectionManager INSTANCE = new ConnectionManager();

    // check for incoming, pending operations, new streams
    private long lastWaitingCommandsCheckTime;

    // check if connection timeout expired
    private long lastInactivityCheckTime;

    // check if put new connection
    private long lastWaitingConnectsCheckTime;

    // check if new data should be sent
    private long lastWaitingSendersCheckTime;

    // User-agent
    private String userAgent = "SLDPLib/1.0.24";

    // Connections map
    private final Map<Integer, Connection> connectionMap = new ConcurrentHashMap<>();

    // Connections queue
    private final Queue<TcpConnection> connectionQueue = new ConcurrentLinkedQueue<>();

    // StreamListeners map
    private final Map<Integer, StreamListener> clientMap = new ConcurrentHashMap<>();

    // PlayerListeners map
    private final Map<Integer, SldpPlayer.PlayerListener> listenerMap = new ConcurrentHashMap<>();

    // connectId to playRequests
    private final Map<Integer, Vector<Connection.PlayRequest>> playMap = new HashMap<>();

    // connectId to stream ids to cancel
    private final Map<Integer, Vector<Integer>> cancelMap = new HashMap<>();

    // connect id
    private int connectionIdCounter = 1000000;

    /**
     * Non-null only while the I/O thread exists; stopConnectionThread sets it back to null so the
     * next TCP connection starts a fresh thread.
     */
    private Thread connectionThread;

    /**
     * Shared with the TcpConnections through getSelector; every key is expected to carry its
     * TcpConnection as the attachment, which the loop casts back.
     */
    private Selector selector;


    /**
     * Created lazily by the first SRT connection and shared by all later ones; it is set back to
     * null if its startup fails.
     */
    private SrtSender mSrtSender;

    private ConnectionManager() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the thread already runs. The timers are reset first so each housekeeping
     * step waits its full interval from this moment; the first queued connect is therefore picked
     * up about 500 ms later.
     */
    private void startConnectionThread() {
        if (connectionThread != null) return;
        resetTimers();
        connectionThread = new Thread() {
            @Override
            public void run() {
                Log.v(TAG, "connectionThread started");
                try {
                    while (!isInterrupted()) {
                        // The 250 ms limit makes housekeeping run about four times a second even
                        // with no I/O, and selector.wakeup() from createTcpConnection ends the
                        // wait early.
                        selector.select(250);
                        for (SelectionKey key : selector.selectedKeys()) {
                            if (!key.isValid()) {
                                continue;
                            }
                            key.readyOps();
                            TcpConnection connection = (TcpConnection) key.attachment();
                            // The break stops dispatching for this round; the remaining ready keys
                            // are discarded by the clear below and come back from the next select
                            // if still ready.
                            if (connection == null) {
                                Log.e(TAG, "connection is null");
                                break;
                            }
                            connection.processEvent(key);
                        }
                        // A Selector never removes keys from its selected set by itself, so
                        // without this clear the same keys would be dispatched again on every
                        // pass.
                        selector.selectedKeys().clear();

                        // Uptime is monotonic since boot, so a wall-clock change cannot stall or
                        // rush the interval checks below.
                        long timeNow = SystemClock.uptimeMillis();
                        processWaitingConnects(timeNow);
                        processWaitingSenders(timeNow);
                        processWaitingCommands(timeNow);
                        processTimeout(timeNow);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "connectionThread failed");
                }
            }
        };
        connectionThread.start();
    }

    private void resetTimers() {
        lastWaitingConnectsCheckTime = lastWaitingSendersCheckTime
                = lastWaitingCommandsCheckTime = lastInactivityCheckTime = SystemClock.uptimeMillis();
    }

    /**
     * Runs at most every 500 ms and drains the whole queue, so connects happen on the I/O thread;
     * an IOException from one connect propagates and ends the thread, leaving the rest queued.
     */
    private void processWaitingConnects(long timeNow) throws IOException {
        if (timeNow - lastWaitingConnectsCheckTime < 500) return;
        lastWaitingConnectsCheckTime = timeNow;
        TcpConnection connection;
        while ((connection = connectionQueue.poll()) != null) {
            connection.connect();
        }
    }


    /**
     * Every 200 ms, asks each valid connection to produce output, but only when its send buffer
     * has nothing left, so new data is only queued once the previous data has been written out.
     */
    private void processWaitingSenders(long timeNow) {
        if (timeNow - lastWaitingSendersCheckTime < 200) return;
        lastWaitingSendersCheckTime = timeNow;
        TcpConnection connection;
        for (SelectionKey key : selector.keys()) {
            if (!key.isValid()) {
                continue;
            }
            connection = (TcpConnection) key.attachment();
            if (connection == null) {
                Log.e(TAG, "null connection");
                continue;
            }
            if (connection.getSendBufferRemaining() != 0) {
                continue;
            }
            connection.onSend();
        }

    }

    /**
     * Synchronized like playStream, cancelStream and the block in releaseConnection, because
     * playMap and cancelMap are plain HashMaps that callers fill while this runs. Plays are
     * applied before cancels, so a stream played and cancelled within the same second ends up
     * cancelled. Entries for ids no longer in connectionMap are skipped and then discarded by the
     * clear.
     */
    private synchronized void processWaitingCommands(long timeNow) {
        if (timeNow - lastWaitingCommandsCheckTime < 1000) return;
        lastWaitingCommandsCheckTime = timeNow;

        for (Integer connectionId : playMap.keySet())  {
            Connection connection = connectionMap.get(connectionId);
            if (null != connection) {
                connection.playStreams(playMap.get(connectionId));
            }
        }
        playMap.clear();

        for (Integer connectionId : cancelMap.keySet())  {
            Connection connection = connectionMap.get(connectionId);
            if (null != connection) {
                connection.cancelStreams(cancelMap.get(connectionId));
            }
        }
        cancelMap.clear();
    }


    /**
     * Unlike the other steps this fires only once more than 2000 ms have passed, and it asks each
     * attached connection to check its own inactivity.
     */
    private void processTimeout(long timeNow) {
        if (timeNow - lastInactivityCheckTime > 2000){
            TcpConnection connection;
            for (SelectionKey key : selector.keys()) {
                connection = (TcpConnection) key.attachment();
                if (connection == null) {
                    Log.e(TAG, "null connection");
                    continue;
                }
                connection.verifyInactivity();
            }
            lastInactivityCheckTime = timeNow;
        }
    }

    /**
     * Interrupting also wakes a blocked select, so join waits only for the current pass to finish.
     * If the join itself is interrupted, the flag is restored and the field is still cleared.
     */
    private void stopConnectionThread() {
        if (connectionThread != null) {
            Log.v(TAG, "stop connectionThread");
            try {
                connectionThread.interrupt();
                connectionThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                connectionThread = null;
            }
            Log.v(TAG, "connectionThread stopped");
        }
    }

    Selector getSelector() {
        return selector;
    }


    /**
     * Returns the new connection id, or -1 when the URI fails to parse, has no scheme or creation
     * fails. Only SRT goes to createSrtConnection; any other scheme goes to the TCP path, which
     * rejects what it does not support.
     */
    int createConnection(StreamConfig streamConfig, StreamListener client, SldpPlayer.PlayerListener listener) {
        Log.v(TAG, streamConfig.toString());
        try {
            String scheme = new URI(streamConfig.uri).getScheme();
            if (scheme != null) {
                SldpPlayer.SCHEME schemeType = SldpPlayer.findScheme(streamConfig.uri);
                if (schemeType == SldpPlayer.SCHEME.SRT) { // srt://

                    return createSrtConnection(streamConfig,client,listener);
                } else { // other protocols
                    return createTcpConnection(streamConfig,client,listener);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return -1;
    }

    private int createTcpConnection(StreamConfig streamConfig, StreamListener client, SldpPlayer.PlayerListener listener) {
        String urlString = streamConfig.uri;
        try {
            URI uri = new URI(urlString);
            String scheme = uri.getScheme();
            if (scheme == null) {
                Log.e(TAG, "failed to parse scheme, uri=" + uri);
                return -1;
            }
            String host = uri.getHost();
            if (host == null) {
                Log.e(TAG, "failed to parse host, uri=" + uri);
                return -1;
            }
            int port = uri.getPort();

            TcpConnection.Config config = new TcpConnection.Config();
            // Pre-increment, so the first id handed out is 1000001.
            config.connectionId = ++connectionIdCounter;
            config.host = host;
            config.port = (port == -1) ? findDefaultPort(scheme) : port;
            config.ssl = isSecure(scheme);

            TcpConnection connection;

            SldpPlayer.SCHEME schemeType = SldpPlayer.findScheme(urlString);
            switch (schemeType) {
                case ICECAST:
                    // User info is used only when it splits into exactly two parts, so
                    // "user:pa:ss" yields three parts and sets neither user nor pass.
                    String userInfo = uri.getUserInfo();
                    if (userInfo != null) {
                        String[] userAndPass = userInfo.split(":");
                        if (userAndPass.length == 2) {
                            config.user  = userAndPass[0];
                            config.pass  = userAndPass[1];
                        }
                    }
                    // Drops the leading slash, e.g. "/live.mp3" becomes "live.mp3"; an empty path
                    // makes substring throw, which the catch below turns into -1.
                    config.stream = uri.getPath().substring(1);
                    connection = new IcecastConnection(config);
                    break;
                case RTMP:
                case SLDP:
                    String[] paths = urlString.split("/");
                    if (paths.length < 5) {
                        Log.e(TAG, "failed to get app & stream, uri=" + uri);
                        return -1;
                    }
                    config.app = paths[3];
                    for (int i = 4; i < paths.length - 1; ++i ) {
                        config.app += "/" + paths[i];
                    }
                    config.stream = paths[paths.length - 1];
                    if (schemeType == SldpPlayer.SCHEME.RTMP) {
                        connection = new RtmpConnection(config);
                    } else { // SCHEME.SLDP
                        // The buffering time becomes a fixed delay only in steady mode; otherwise
                        // it is 0.
                        config.steadyDelayMs = streamConfig.steady ? streamConfig.bufferingMs : 0;
                        connection = new SldpConnection(config);
                    }
                    break;
                default:
                    Log.e(TAG, "unsupported scheme=" + scheme);
                    return -1;
            }

            // All three maps are filled before the connection is queued, so state callbacks from
            // the I/O thread already find the listener.
            connectionMap.put(connectionIdCounter, connection);
            clientMap.put(connectionIdCounter, client);
            listenerMap.put(connectionIdCounter, listener);
            startConnectionThread();
            connectionQueue.add(connection);

            // Only ends the current select early; the queue is still read no sooner than the 500
            // ms throttle allows.
            selector.wakeup();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // The counter still holds the id assigned above.
        return connectionIdCounter;
    }

    /**
     * The SrtSender starts once; if startup returns -1 it is cleaned up and cleared so the next
     * SRT request retries. The SRT connection is not queued or registered with the selector here
     * and does not start the I/O thread; it is started directly.
     */
    private int createSrtConnection(StreamConfig streamConfig, StreamListener client, SldpPlayer.PlayerListener listener) {
        try {
            if (mSrtSender == null) {
                mSrtSender = new SrtSender();
                if (-1 == mSrtSender.srtStartup()) {
                    mSrtSender.srtCleanup();
                    mSrtSender = null;
                    throw new Exception();
                }
            }

            SrtConnection sc = new SrtConnection(++connectionIdCounter, streamConfig.srtConfig);
            connectionMap.put(connectionIdCounter, sc);
            clientMap.put(connectionIdCounter, client);
            listenerMap.put(connectionIdCounter, listener);
            sc.start();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return connectionIdCounter;
    }

    /**
     * Pending play and cancel entries are dropped first, under the lock the I/O thread applies
     * them with, so nothing is applied to an id being released.
     */
    void releaseConnection(int connectId) {
        synchronized (this) {
            playMap.remove(connectId);
            cancelMap.remove(connectId);
        }
        // Removed before release, so lookups from other threads no longer find a connection that
        // is shutting down.
        Connection connection = connectionMap.remove(connectId);
        if (connection != null) {
            connection.release();
        }
        clientMap.remove(connectId);
        listenerMap.remove(connectId);
        // SRT connections are in connectionMap too, so the I/O thread keeps running while any
        // connection of either kind remains.
        if (connectionMap.isEmpty()) {
            stopConnectionThread();
        }
    }

    /**
     * Buffers the request for the I/O thread, which applies it up to a second later; ids not in
     * connectionMap are ignored. Requests for one id keep their order.
     */
    synchronized void playStream(int connectId, Connection.PlayRequest playRequest) {
        if (!connectionMap.containsKey(connectId)) return;

        if (!playMap.containsKey(connectId)) {
            playMap.put(connectId, new Vector<Connection.PlayRequest>());
        }
        playMap.get(connectId).add(playRequest);
    }

    /**
     * Buffered the same way as playStream and applied after that id's pending plays.
     */
    synchronized void cancelStream(int connectId, int streamId) {
        if (!connectionMap.containsKey(connectId)) return;
        if (!cancelMap.containsKey(connectId)) {
            cancelMap.put(connectId, new Vector<Integer>());
        }
        cancelMap.get(connectId).add(streamId);
    }

    /**
     * Unlike playStream, this applies the requests at once on the caller's thread, under the same
     * lock as the buffered commands.
     */
    synchronized void playStreams(int connectionId, Vector<Connection.PlayRequest> playRequests) {
        if (!connectionMap.containsKey(connectionId)) return;
        Connection connection = connectionMap.get(connectionId);
        if (connection != null) {
            connection.playStreams(playRequests);
        }
    }

    /**
     * No null check: an unknown connection id throws NullPointerException.
     */
    SldpPlayer.STREAM_TYPE getStreamType(int connectId, int streamId) {
        return connectionMap.get(connectId).getStreamByStreamId(streamId).getType();
    }

    Collection<StreamBuffer> getStreamInfo(int connectId) {
        return connectionMap.get(connectId).getStreamInfo();
    }

    /**
     * Returns 0 for unknown or already released ids, as getBytesRecv does.
     */
    long getBytesSent(int connectionId) {
        Connection connection = connectionMap.get(connectionId);
        if (connection == null) {
            return 0L;
        }
        return connection.getBytesSent();
    }

    long getBytesRecv(int connectionId) {
        Connection connection = connectionMap.get(connectionId);
        if (connection == null) {
            return 0L;
        }
        return connection.getBytesRecv();
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    String getUserAgent() {
        return userAgent;
    }

    StreamListener getStreamListener(int connectionId) {
        return clientMap.get(connectionId);
    }

    /**
     * Looks up the listener now and posts the call, so it runs on the listener's Handler thread;
     * it is silently dropped when the id has no listener or the listener has no Handler.
     */
    void notifyOnStateChange(final int connectionId, final SldpPlayer.CONNECTION_STATE state, final SldpPlayer.STATUS status, final JSONObject info) {
        Log.d(TAG, String.format("onConnectionStateChanged: id=%d state=%s status=%s", connectionId, state, status));
        final SldpPlayer.PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionStateChanged(connectionId, state, status, info);
            }
        });
    }

    /**
     * Same posting pattern as notifyOnStateChange; the array is handed over by reference.
     */
    void onIcyMeta(final int connectionId, final byte[] meta) {
        final SldpPlayer.PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIcyMeta(connectionId, meta);
            }
        });
    }

    /**
     * Same posting pattern; the JSONObject is passed by reference.
     */
    void onRtmpMeta(final int connectionId, final JSONObject metadata) {
        final SldpPlayer.PlayerListener listener = listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        Handler handler = listener.getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpMeta(connectionId, metadata);
            }
        });
    }

    /**
     * Case-insensitive; these schemes are the ones that get port 443 in findDefaultPort.
     */
    private static boolean isSecure(String scheme) {
        return scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("sldps")
                || scheme.equalsIgnoreCase("wss")
                || scheme.equalsIgnoreCase("rtmps");
    }

    /**
     * http maps to 8000 here, not 80, while sldp and ws map to 80; any other scheme gives -1,
     * which the caller stores as the port.
     */
    private static int findDefaultPort(String scheme) {
        if (scheme.equalsIgnoreCase("http")) {
            return 8000;
        }
        if (scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("sldps")
                || scheme.equalsIgnoreCase("wss")
                || scheme.equalsIgnoreCase("rtmps")) {
                return 443;
        }
        if (scheme.equalsIgnoreCase("sldp")
                || scheme.equalsIgnoreCase("ws")) {
            return 80;
        }
        if (scheme.equalsIgnoreCase("rtmp")) {
            return 1935;
        }
        return -1;
    }

    /**
     * Null until the first SRT connection starts up successfully.
     */
    SrtSender getSrtSender() {
        return mSrtSender;
    }
}
