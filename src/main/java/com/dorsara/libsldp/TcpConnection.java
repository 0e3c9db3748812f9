package com.dorsara.libsldp;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * A non-blocking TCP (or TLS) connection driven by ConnectionManager's selector thread. Subclasses
 * get onConnect once the link (and TLS handshake) is up and onRecv with the received bytes in
 * [position, limit); bytes they leave unconsumed are handed over again with the next data. close()
 * only drops the socket: subclasses report DISCONNECTED themselves.
 */
abstract class TcpConnection extends Connection {
    private boolean reportedClose;
    private static final String TAG = "TcpConnection";
    private static final long CONNECT_TIMEOUT_MS = 10000;
    private static final long RECEIVE_TIMEOUT_MS = 10000;

    static class Config {
        int connectionId;
        String host;
        int port;
        boolean ssl;
        String user;
        String pass;
        String app;
        String stream;
        int steadyDelayMs;
    }

    final String host_;
    final int port_;
    private final boolean ssl;
    private SocketChannel channel;
    private SelectionKey key;
    private volatile boolean closed;
    private boolean connected;
    private ByteBuffer recv = ByteBuffer.allocate(64 * 1024);
    private ByteBuffer out = ByteBuffer.allocate(16 * 1024);
    private SSLEngine engine;
    private ByteBuffer netIn;
    private ByteBuffer netOut;
    private long lastActivityMs;
    private volatile long bytesRecv;
    private volatile long bytesSent;

    TcpConnection(Config config) throws IOException {
        connectionId_ = config.connectionId;
        host_ = config.host;
        port_ = config.port;
        ssl = config.ssl;
    }

    abstract void onConnect();

    abstract void onRecv(ByteBuffer buffer);

    /** Called periodically while nothing is waiting to be sent. */
    void onSend() {
    }

    /** Starts connecting; runs on the selector thread. A failure closes the connection. */
    void connect() {
        if (closed) {
            return;
        }
        lastActivityMs = SystemClock.uptimeMillis();
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            key = channel.register(ConnectionManager.INSTANCE.getSelector(), SelectionKey.OP_CONNECT, this);
            if (channel.connect(new InetSocketAddress(host_, port_))) {
                onTcpConnected();
            }
        } catch (Exception e) {
            Log.w(TAG, "connect failed: " + e);
            close();
        }
    }

    void processEvent(SelectionKey k) {
        try {
            if (k.isConnectable()) {
                if (!channel.finishConnect()) {
                    return;
                }
                onTcpConnected();
            }
            if (k.isValid() && k.isReadable()) {
                read();
            }
            if (k.isValid() && k.isWritable()) {
                flush();
            }
        } catch (Exception e) {
            Log.w(TAG, "connection failed: " + e);
            close();
        }
    }

    private void onTcpConnected() throws IOException {
        lastActivityMs = SystemClock.uptimeMillis();
        key.interestOps(SelectionKey.OP_READ);
        if (!ssl) {
            connected = true;
            onConnect();
            return;
        }
        try {
            engine = SSLContext.getDefault().createSSLEngine(host_, port_);
        } catch (Exception e) {
            throw new IOException(e);
        }
        engine.setUseClientMode(true);
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        engine.beginHandshake();
        handshake();
    }

    /** Runs the TLS handshake as far as the data at hand allows, then calls onConnect. */
    private void handshake() throws IOException {
        while (!connected) {
            switch (engine.getHandshakeStatus()) {
                case NEED_WRAP:
                    wrap(ByteBuffer.allocate(0));
                    flush();
                    break;
                case NEED_UNWRAP:
                    if (!unwrap()) {
                        return;
                    }
                    break;
                case NEED_TASK:
                    runTasks();
                    break;
                default:
                    connected = true;
                    onConnect();
                    break;
            }
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /** Decrypts one record from netIn into recv; false when more network data is needed. */
    private boolean unwrap() throws IOException {
        netIn.flip();
        SSLEngineResult result;
        try {
            result = engine.unwrap(netIn, recv);
        } finally {
            netIn.compact();
        }
        if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            runTasks();
        }
        switch (result.getStatus()) {
            case BUFFER_UNDERFLOW:
                if (!netIn.hasRemaining()) {
                    netIn = grow(netIn, netIn.capacity());
                }
                return false;
            case BUFFER_OVERFLOW:
                recv = grow(recv, recv.capacity());
                return true;
            case CLOSED:
                throw new IOException("TLS closed");
            default:
                return result.bytesConsumed() > 0;
        }
    }

    /** Encrypts from src into netOut; false when nothing could be taken. */
    private boolean wrap(ByteBuffer src) throws IOException {
        SSLEngineResult result = engine.wrap(src, netOut);
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
            netOut = grow(netOut, netOut.capacity());
            return true;
        }
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
            throw new IOException("TLS closed");
        }
        return result.bytesConsumed() > 0;
    }

    private void read() throws IOException {
        int n = channel.read(ssl ? netIn : recv);
        if (n < 0) {
            close();
            return;
        }
        bytesRecv += n;
        lastActivityMs = SystemClock.uptimeMillis();
        if (ssl) {
            if (!connected) {
                handshake();
            }
            while (connected && netIn.position() > 0 && unwrap()) {
                // decrypt every whole record at hand
            }
            if (!connected) {
                return;
            }
        }
        recv.flip();
        onRecv(recv);
        if (closed) {
            return;
        }
        if (recv.position() == 0 && recv.limit() == recv.capacity()) {
            // Full, and not one whole message in it: make room for the rest.
            recv = grow(recv, recv.capacity());
        } else {
            recv.compact();
        }
    }

    /** Returns a buffer with extra more bytes of room holding buffer's content, in write mode. */
    private static ByteBuffer grow(ByteBuffer buffer, int extra) {
        ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() + extra);
        buffer.flip();
        bigger.put(buffer);
        return bigger;
    }

    void Send(byte[] data) throws IOException {
        Send(data, 0, data.length);
    }

    synchronized void Send(byte[] data, int offset, int length) throws IOException {
        append(data, offset, length);
        flush();
    }

    /** Queues data; the next Send sends it first. */
    synchronized void Append(byte[] data) {
        append(data, 0, data.length);
    }

    private void append(byte[] data, int offset, int length) {
        if (out.remaining() < length) {
            out = grow(out, length);
        }
        out.put(data, offset, length);
    }

    private synchronized void flush() throws IOException {
        if (closed || channel == null) {
            throw new IOException("not connected");
        }
        out.flip();
        try {
            if (ssl) {
                while (out.hasRemaining() && wrap(out)) {
                    // encrypt all that is queued
                }
                netOut.flip();
                try {
                    bytesSent += channel.write(netOut);
                } finally {
                    netOut.compact();
                }
            } else {
                bytesSent += channel.write(out);
            }
        } finally {
            out.compact();
        }
        key.interestOps(getSendBufferRemaining() > 0
                ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
    }

    /** Bytes queued but not yet written to the socket. */
    synchronized int getSendBufferRemaining() {
        return out.position() + (netOut != null ? netOut.position() : 0);
    }

    /** Closes a connection that has not connected, or has received nothing, for too long. */
    void verifyInactivity() {
        long idleMs = SystemClock.uptimeMillis() - lastActivityMs;
        if (idleMs > (connected ? RECEIVE_TIMEOUT_MS : CONNECT_TIMEOUT_MS)) {
            Log.w(TAG, "no activity for " + idleMs + " ms");
            close();
        }
    }

    void close() {
        closeChannel();
    }

    private void closeChannel() {
        closed = true;
        if (key != null) {
            key.cancel();
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }
    }

    @Override
    void release() {
        close();
    }

    /**
     * An HTTP response header (status line and fields) at the buffer's position, which then moves
     * past it; null while the header is incomplete.
     */
    static String readHttpHeader(ByteBuffer buffer) throws IOException {
        for (int i = buffer.position(); i + 3 < buffer.limit(); i++) {
            if (buffer.get(i) == '\r' && buffer.get(i + 1) == '\n' && buffer.get(i + 2) == '\r' && buffer.get(i + 3) == '\n') {
                String header = new String(buffer.array(), buffer.arrayOffset() + buffer.position(),
                        i - buffer.position(), StandardCharsets.ISO_8859_1);
                buffer.position(i + 4);
                return header;
            }
        }
        if (buffer.remaining() > 16 * 1024) {
            throw new IOException("HTTP header too long");
        }
        return null;
    }

    /** The status code of a response header's first line ("HTTP/1.1 200 OK", "ICY 200 OK"); -1 if none. */
    static int httpStatus(String header) {
        String[] parts = header.split(" ", 3);
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The value of a response header field, matched without regard to case; null if absent. */
    static String httpField(String header, String name) {
        for (String line : header.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    @Override
    long getBytesRecv() {
        return bytesRecv;
    }

    @Override
    long getBytesSent() {
        return bytesSent;
    }

    /**
     * The close of a connection that reports why it ended: the channel is closed once, then
     * DISCONNECTED with the status and, when there is one, the message in the info.
     */
    void closeReporting(SldpPlayer.STATUS status, String message) {
        synchronized (this) {
            if (reportedClose) {
                return;
            }
            reportedClose = true;
        }
        closeChannel();
        JSONObject info = new JSONObject();
        if (message != null) {
            Log.w(TAG, message);
            try {
                info.put("message", message);
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
        }
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, status, info);
    }
}
