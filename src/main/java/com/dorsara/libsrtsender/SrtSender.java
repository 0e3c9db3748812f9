package com.dorsara.libsrtsender;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SRT and RIST transport of MPEG-TS, keyed by the caller's connection id.
 * Sending (role 1): register/srtConnect or ristRegister/ristConnect, then sendPatPmt,
 * sendVideoFrame and sendAacFrame mux into TS and send seven packets per message.
 * Receiving (role 2, SRT only): register/srtConnect, then receive() reads messages, demuxes them
 * and calls the id's {@link SrtListener} on the calling thread.
 * The SRT and RIST work is done by libsrt and librist (JNA names "srt" and "rist").
 * Error codes in err[0]: 1 authentication failed, 2 handshake rejected, 3 connection failed or lost.
 */
public class SrtSender {

    /** Receives whole access units; timestamps are 90 kHz. */
    public interface SrtListener {
        /** data: 4-byte length-prefixed NAL units, without AUD and parameter sets. */
        void processVideoMessage(byte[] data, long pts, long dts, boolean keyFrame);

        /** data: one raw AAC frame (no ADTS header), or an MPEG audio PES payload. */
        void processAudioMessage(byte[] data, long pts);
    }

    /**
     * Any role other than 2 sends. Any connectMode other than 1 or 2 connects as caller.
     */
    private static final int ROLE_RECEIVER = 2;
    private static final int MODE_LISTENER = 1;
    private static final int MODE_RENDEZVOUS = 2;
    private static final int ERR_AUTH = 1;
    private static final int ERR_HANDSHAKE = 2;
    private static final int ERR_CONNECTION = 3;
    /**
     * Period of librist's stats callback, and so of RistStatsSenderPeer updates.
     */
    private static final int STATS_INTERVAL_MS = 500;

    /**
     * Concurrent maps, because calls for one id may come from several threads, and srtClose runs
     * while srtConnect blocks.
     */
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, SrtListener> listeners = new ConcurrentHashMap<>();
    private volatile boolean started;

    /** Returns 0, or -1 when libsrt is missing or fails to start. */
    public int srtStartup() {
        try {
            // Any non-negative result counts as started. A LinkageError means libsrt could not be
            // loaded.
            started = LibSrt.INSTANCE.srt_startup() >= 0;
        } catch (LinkageError e) {
            started = false;
        }
        return started ? 0 : -1;
    }

    public void srtCleanup() {
        // ConcurrentHashMap's key view allows removal during iteration.
        for (Integer id : sessions.keySet()) {
            unregister(id);
        }
        // srt_cleanup runs only after a successful srtStartup, and once per startup.
        if (started) {
            started = false;
            LibSrt.INSTANCE.srt_cleanup();
        }
    }

    public void addListener(int id, SrtListener listener) {
        listeners.put(id, listener);
    }

    public void removeListener(int id) {
        listeners.remove(id);
    }

    /** Receiver form, without a retransmission algorithm (libsrt's default stays). */
    public void register(int id, int role, boolean encrypt, String passphrase, int pbkeylen, int latency,
                         int maxbw, String streamId) {
        // -1 makes configure skip SRTO_RETRANSMITALGO.
        register(id, role, encrypt, passphrase, pbkeylen, latency, maxbw, streamId, -1);
    }

    /**
     * Stores the SRT options for id. The passphrase and key length are used only when encrypt is
     * true; maxbw is in bytes per second (0 relative to the input rate, -1 unlimited).
     */
    public void register(int id, int role, boolean encrypt, String passphrase, int pbkeylen, int latency,
                         int maxbw, String streamId, int retransmitAlgo) {
        Session s = new Session(role, false);
        // With a null passphrase, configure sets neither SRTO_PASSPHRASE nor SRTO_PBKEYLEN.
        s.passphrase = encrypt ? passphrase : null;
        s.pbkeylen = pbkeylen;
        s.latency = latency;
        s.maxbw = maxbw;
        s.streamId = streamId;
        s.retransmitAlgo = retransmitAlgo;
        // Replaces and closes any earlier session under the same id.
        put(id, s);
    }

    public void ristRegister(int id, int role) {
        put(id, new Session(role, true));
    }

    /**
     * Blocks until connected: caller (connectMode 0) connects to host:port, listener (1) binds
     * host:port (any address when host is empty) and waits for one caller, rendezvous (2) meets
     * host:port from the same local port. srtClose() from another thread ends the wait.
     * Returns 0, or -1 with err[0] set.
     */
    public int srtConnect(int id, int connectMode, String host, int port, int[] err) {
        Session s = sessions.get(id);
        // A missing or RIST session fails without touching libsrt.
        int code = s == null || s.rist ? ERR_CONNECTION : connect(s, connectMode, host, port);
        if (code != 0) {
            err[0] = code;
            return -1;
        }
        return 0;
    }

    /** profile: 0 simple, 1 main (librist's enum rist_profile). Returns 0 or -1. */
    public int ristConnect(int id, String uri, int profile) {
        Session s = sessions.get(id);
        if (s == null || !s.rist) {
            return -1;
        }
        try {
            LibRist rist = LibRist.INSTANCE;
            synchronized (s) {
                PointerByReference ctx = new PointerByReference();
                // closed is checked under the lock that close() takes, so no context is created
                // after the session was closed.
                if (s.closed || rist.rist_sender_create(ctx, profile, rist.rist_flow_id_create(), null) != 0) {
                    return -1;
                }
                // Stored before the peer is added, so s.close() on any later failure destroys the
                // context.
                s.ristCtx = ctx.getValue();
                PointerByReference config = new PointerByReference();
                boolean ok = rist.rist_parse_address2(uri, config) == 0
                        && rist.rist_peer_create(s.ristCtx, new PointerByReference(), config.getValue()) == 0;
                // The peer config is freed whether or not peer creation worked. Null means parsing
                // allocated none.
                if (config.getValue() != null) {
                    rist.rist_peer_config_free2(config);
                }
                // The callback is registered before rist_start, so reports begin with the flow.
                ok = ok && rist.rist_stats_callback_set(s.ristCtx, STATS_INTERVAL_MS, s.statsCallback, null) == 0
                        && rist.rist_start(s.ristCtx) == 0;
                if (!ok) {
                    s.close();
                    return -1;
                }
                return 0;
            }
        } catch (LinkageError e) {
            return -1;
        }
    }

    /** Stream type 0 leaves that stream out (audio-only or video-only). */
    public int sendPatPmt(int id, int videoStreamType, int audioStreamType, int[] err) {
        Session s = sessions.get(id);
        return result(s != null && s.muxer.writePatPmt(videoStreamType, audioStreamType), err);
    }

    /** data is one raw AAC frame; pts is in 1/timescale seconds. audioOnly puts the PCR on audio. */
    public int sendAacFrame(int id, int profile, int srIdx, int chCfg, long pts, int timescale, byte[] data,
                            boolean audioOnly, int[] err) {
        Session s = sessions.get(id);
        // pts is converted to the 90 kHz TS clock: pts 48000 at timescale 48000 gives 90000.
        return result(s != null && s.muxer.writeAudio(TsMuxer.adts(profile, srIdx, chCfg, data),
                pts * 90000 / timescale, audioOnly), err);
    }

    /**
     * The PES payload is prefix (AUD/parameter sets, ending in a start code) followed by data (the
     * frame's NAL units). The stream type is the one given to sendPatPmt.
     */
    public int sendVideoFrame(int id, int streamType, byte[] prefix, long pts, int timescale, byte[] data,
                              boolean keyFrame, int[] err) {
        Session s = sessions.get(id);
        return result(s != null && s.muxer.writeVideo(TsMuxer.videoAccessUnit(prefix, data),
                pts * 90000 / timescale, keyFrame), err);
    }

    /** Fills out (interval values since the previous call); -1 when the connection is gone. */
    public int getSrtStats(int id, CBytePerfMon out) {
        Session s = sessions.get(id);
        int sock = s == null ? -1 : s.socket;
        LibSrt.TraceBStats st = new LibSrt.TraceBStats();
        // The socket is read once into sock. Each call resets libsrt's interval counters, so all
        // callers for one id share a single interval.
        if (sock == -1 || s.closed || LibSrt.INSTANCE.srt_bstats(sock, st, 1) == -1) {
            return -1;
        }
        // All fields are copied under out.lock, so a reader holding it sees one fetch.
        synchronized (out.lock) {
            out.msTimeStamp = st.msTimeStamp;
            out.pktSentTotal = st.pktSentTotal;
            out.pktRecvTotal = st.pktRecvTotal;
            out.pktSndLossTotal = st.pktSndLossTotal;
            out.pktRcvLossTotal = st.pktRcvLossTotal;
            out.pktRetransTotal = st.pktRetransTotal;
            out.pktSndDropTotal = st.pktSndDropTotal;
            out.pktRcvDropTotal = st.pktRcvDropTotal;
            out.byteSentTotal = st.byteSentTotal;
            out.byteRecvTotal = st.byteRecvTotal;
            out.byteRetransTotal = st.byteRetransTotal;
            out.byteSndDropTotal = st.byteSndDropTotal;
            out.pktSent = st.pktSent;
            out.pktSndLoss = st.pktSndLoss;
            out.pktRetrans = st.pktRetrans;
            out.pktSndDrop = st.pktSndDrop;
            out.mbpsSendRate = st.mbpsSendRate;
            out.mbpsRecvRate = st.mbpsRecvRate;
            out.msRTT = st.msRTT;
            out.mbpsBandwidth = st.mbpsBandwidth;
            out.mbpsMaxBW = st.mbpsMaxBW;
            out.pktFlightSize = st.pktFlightSize;
            out.byteAvailSndBuf = st.byteAvailSndBuf;
            out.pktSndBuf = st.pktSndBuf;
            out.byteSndBuf = st.byteSndBuf;
            out.msSndBuf = st.msSndBuf;
        }
        return 0;
    }

    /** Fills out with the latest report librist gave (every 500 ms); -1 when not connected. */
    public int getRistStatsSenderPeer(int id, RistStatsSenderPeer out) {
        Session s = sessions.get(id);
        if (s == null || !s.rist || s.closed) {
            return -1;
        }
        RistStatsSenderPeer in = s.ristStats;
        // Lock order is out, then in. onRistStats takes only in.lock, so no cycle arises.
        synchronized (out.lock) {
            synchronized (in.lock) {
                out.cname = in.cname;
                out.peerId = in.peerId;
                out.bandwidth = in.bandwidth;
                out.retryBandwidth = in.retryBandwidth;
                out.sent = in.sent;
                out.received = in.received;
                out.retransmitted = in.retransmitted;
                out.quality = in.quality;
                out.rtt = in.rtt;
            }
        }
        return 0;
    }

    /**
     * Reads up to numChunks messages that have already arrived and passes their access units to
     * the id's listener. Returns the bytes read (0 when nothing is waiting), or -1 with err[0] = 3
     * when the connection is gone.
     */
    public int receive(int id, int numChunks, int[] err) {
        Session s = sessions.get(id);
        int sock = s == null ? -1 : s.socket;
        // socket stays -1 until connect has created one.
        if (sock == -1 || s.closed) {
            err[0] = ERR_CONNECTION;
            return -1;
        }
        LibSrt srt = LibSrt.INSTANCE;
        SrtListener listener = listeners.get(id);
        int total = 0;
        for (int i = 0; i < numChunks; i++) {
            // One message per call. Calls for one id must not overlap, because receiveBuffer and
            // the demuxer belong to the session.
            int n = srt.srt_recvmsg(sock, s.receiveBuffer, s.receiveBuffer.length);
            if (n == -1) {
                // Receivers run with SRTO_RCVSYN 0, so SRT_EASYNCRCV only means nothing more is
                // waiting.
                if (srt.srt_getlasterror(null) == LibSrt.SRT_EASYNCRCV) {
                    break;
                }
                err[0] = ERR_CONNECTION;
                return -1;
            }
            // Only the first n bytes are valid; the rest of receiveBuffer holds older data.
            s.demuxer.feed(s.receiveBuffer, n, listener);
            total += n;
        }
        return total;
    }

    /** [0] video, [1] audio: the PIDs and TS stream types from the PMT; 0 while not yet known. */
    public void getActualIds(int id, int[] pids, int[] types) {
        Session s = sessions.get(id);
        // An unknown id leaves the arrays untouched.
        if (s != null) {
            pids[0] = s.demuxer.videoPid;
            pids[1] = s.demuxer.audioPid;
            types[0] = s.demuxer.videoType;
            types[1] = s.demuxer.audioType;
        }
    }

    /**
     * which: 0 AVC decoder configuration record (avcC); 1, 2, 3 HEVC VPS, SPS, PPS (NAL units
     * without start codes); 4 AAC AudioSpecificConfig. Null until the stream has carried it.
     */
    public byte[] getConfigRecord(int id, int which) {
        Session s = sessions.get(id);
        return s == null ? null : s.demuxer.configRecord(which);
    }

    /** Closes the connection; a blocking srtConnect on another thread returns -1. */
    public void srtClose(int id) {
        // The session stays registered; unregister also removes it.
        Session s = sessions.get(id);
        if (s != null) {
            s.close();
        }
    }

    public void unregister(int id) {
        Session s = sessions.remove(id);
        if (s != null) {
            s.close();
        }
    }

    private void put(int id, Session s) {
        Session old = sessions.put(id, s);
        if (old != null) {
            old.close();
        }
    }

    private static int result(boolean ok, int[] err) {
        if (!ok) {
            err[0] = ERR_CONNECTION;
            return -1;
        }
        return 0;
    }

    /** Returns 0 once connected, else the err[0] code. */
    private static int connect(Session s, int connectMode, String host, int port) {
        LibSrt srt;
        byte[] remoteIp;
        try {
            srt = LibSrt.INSTANCE;
            // An empty host gives the IPv4 any-address, 0.0.0.0.
            remoteIp = host == null || host.isEmpty() ? new byte[4] : InetAddress.getByName(host).getAddress();
        } catch (LinkageError | UnknownHostException e) {
            return ERR_CONNECTION;
        }
        byte[] remote = sockaddr(remoteIp, port);
        int sock = srt.srt_create_socket();
        if (sock == -1) {
            return ERR_CONNECTION;
        }
        // Published before configure and connect, so close() on another thread can close it and
        // end a blocking connect or accept.
        s.socket = sock;
        // closed is checked after publishing, because a close() that ran earlier saw socket -1 and
        // closed nothing.
        if (s.closed || !s.configure(srt, sock)) {
            srt.srt_close(sock);
            return ERR_CONNECTION;
        }
        int result;
        if (connectMode == MODE_LISTENER) {
            // Backlog 1: only one caller is expected.
            if (srt.srt_bind(sock, remote, remote.length) == -1 || srt.srt_listen(sock, 1) == -1) {
                srt.srt_close(sock);
                return ERR_CONNECTION;
            }
            // The accepted socket inherits the listener's options.
            result = srt.srt_accept(sock, new byte[128], new int[]{128});
            // Only the accepted socket is kept; the listening one is closed whether or not accept
            // succeeded.
            srt.srt_close(sock);
            if (result == -1) {
                return ERR_CONNECTION;
            }
            sock = result;
            s.socket = sock;
        } else if (connectMode == MODE_RENDEZVOUS) {
            // The local end is the any-address of the remote's family on the same port, which both
            // rendezvous peers use.
            byte[] local = sockaddr(new byte[remoteIp.length], port);
            result = srt.srt_rendezvous(sock, local, local.length, remote, remote.length);
        } else {
            result = srt.srt_connect(sock, remote, remote.length);
        }
        if (result == -1) {
            // The reason is read before srt_close, while the socket still exists.
            int reason = srt.srt_getrejectreason(sock);
            srt.srt_close(sock);
            return errorFor(reason);
        }
        // A receiver polls: receive() takes what has arrived and returns.
        if (s.closed || (s.role == ROLE_RECEIVER && !Session.setInt(srt, sock, LibSrt.SRTO_RCVSYN, 0))) {
            srt.srt_close(sock);
            return ERR_CONNECTION;
        }
        return 0;
    }

    private static int errorFor(int rejectReason) {
        // Secret or authorization rejections give 1, plain connection failures give 3, and any
        // other handshake rejection gives 2.
        switch (rejectReason) {
            case LibSrt.SRT_REJ_BADSECRET:
            case LibSrt.SRT_REJ_UNSECURE:
            case LibSrt.SRT_REJX_UNAUTHORIZED:
            case LibSrt.SRT_REJX_FORBIDDEN:
                return ERR_AUTH;
            case LibSrt.SRT_REJ_UNKNOWN:
            case LibSrt.SRT_REJ_SYSTEM:
            case LibSrt.SRT_REJ_CLOSE:
            case LibSrt.SRT_REJ_TIMEOUT:
                return ERR_CONNECTION;
            default:
                return ERR_HANDSHAKE;
        }
    }

    /** struct sockaddr_in or sockaddr_in6 (Linux layout) for a 4- or 16-byte address. */
    private static byte[] sockaddr(byte[] ip, int port) {
        boolean v6 = ip.length == 16;
        ByteBuffer b = ByteBuffer.allocate(v6 ? 28 : 16).order(ByteOrder.nativeOrder());
        b.putShort((short) (v6 ? 10 : 2)); // AF_INET6 : AF_INET
        // The port is in network byte order; the short cast keeps the bit pattern of ports above
        // 32767.
        b.order(ByteOrder.BIG_ENDIAN).putShort((short) port);
        if (v6) {
            b.putInt(0); // flow info
        }
        b.put(ip);
        return b.array();
    }

    /**
     * One connection's settings and state. The muxer sends its TS messages through write().
     */
    private static final class Session implements TsMuxer.Output {
        final int role;
        final boolean rist;
        final TsMuxer muxer = new TsMuxer(this);
        final TsDemuxer demuxer = new TsDemuxer();
        final byte[] receiveBuffer = new byte[1500];
        final RistStatsSenderPeer ristStats = new RistStatsSenderPeer();
        String passphrase;
        int pbkeylen;
        int latency;
        int maxbw;
        String streamId;
        int retransmitAlgo;
        /**
         * volatile because close() and write() read these from threads other than the connecting
         * one.
         */
        volatile int socket = -1;
        volatile boolean closed;
        Pointer ristCtx; // guarded by this
        private Memory ristPayload;
        private LibRist.DataBlock ristBlock;
        /**
         * Held in a field because JNA callbacks must stay strongly reachable for as long as
         * librist can call them.
         */
        final LibRist.StatsCallback statsCallback = this::onRistStats;

        Session(int role, boolean rist) {
            this.role = role;
            this.rist = rist;
        }

        /**
         * Returns false at the first rejected option, and later options are then not set.
         * SRTO_MAXBW is int64 in libsrt, hence long[] and length 8.
         */
        boolean configure(LibSrt srt, int sock) {
            // Transport type first: it resets the other options to its defaults.
            boolean ok = setInt(srt, sock, LibSrt.SRTO_TRANSTYPE, LibSrt.SRTT_LIVE)
                    && setInt(srt, sock, LibSrt.SRTO_SENDER, role == ROLE_RECEIVER ? 0 : 1)
                    && setInt(srt, sock, LibSrt.SRTO_PAYLOADSIZE, TsMuxer.PACKET_SIZE * TsMuxer.PACKETS_PER_MESSAGE)
                    && srt.srt_setsockflag(sock, LibSrt.SRTO_MAXBW, new long[]{maxbw}, 8) == 0;
            // A negative latency keeps libsrt's default.
            if (ok && latency >= 0) {
                ok = setInt(srt, sock, LibSrt.SRTO_LATENCY, latency);
            }
            if (ok && passphrase != null) {
                byte[] b = passphrase.getBytes(StandardCharsets.UTF_8);
                ok = srt.srt_setsockflag(sock, LibSrt.SRTO_PASSPHRASE, b, b.length) == 0
                        && setInt(srt, sock, LibSrt.SRTO_PBKEYLEN, pbkeylen);
            }
            if (ok && streamId != null) {
                byte[] b = streamId.getBytes(StandardCharsets.UTF_8);
                ok = srt.srt_setsockflag(sock, LibSrt.SRTO_STREAMID, b, b.length) == 0;
            }
            if (ok && retransmitAlgo >= 0) {
                ok = setInt(srt, sock, LibSrt.SRTO_RETRANSMITALGO, retransmitAlgo);
            }
            return ok;
        }

        static boolean setInt(LibSrt srt, int sock, int option, int value) {
            return srt.srt_setsockflag(sock, option, new int[]{value}, 4) == 0;
        }

        @Override
        public boolean write(byte[] buf, int len) {
            if (!rist) {
                int sock = socket;
                // Succeeds only when the whole message went out; srt_sendmsg2 returns the bytes
                // sent, or -1.
                return !closed && sock != -1 && LibSrt.INSTANCE.srt_sendmsg2(sock, buf, len, null) == len;
            }
            synchronized (this) {
                if (ristCtx == null) {
                    return false;
                }
                // The payload memory and block are made once and reused for every write, under
                // this lock.
                if (ristBlock == null) {
                    ristPayload = new Memory(buf.length);
                    ristBlock = new LibRist.DataBlock();
                    ristBlock.payload = ristPayload;
                }
                ristPayload.write(0, buf, 0, len);
                // payloadLen is the message length, not the buffer's.
                ristBlock.payloadLen = new NativeLong(len);
                return LibRist.INSTANCE.rist_sender_data_write(ristCtx, ristBlock) >= 0;
            }
        }

        private int onRistStats(Pointer arg, Pointer stats) {
            LibRist.Stats st = new LibRist.Stats(stats);
            // Other report types are ignored but still freed below.
            if (st.statsType == LibRist.RIST_STATS_SENDER_PEER) {
                LibRist.SenderPeer p = st.senderPeer;
                synchronized (ristStats.lock) {
                    ristStats.cname = Native.toString(p.cname);
                    ristStats.peerId = p.peerId;
                    ristStats.bandwidth = p.bandwidth.longValue();
                    ristStats.retryBandwidth = p.retryBandwidth.longValue();
                    ristStats.sent = p.sent;
                    ristStats.received = p.received;
                    ristStats.retransmitted = p.retransmitted;
                    ristStats.quality = p.quality;
                    ristStats.rtt = p.rtt;
                }
            }
            LibRist.INSTANCE.rist_stats_free(stats);
            return 0;
        }

        /** Idempotent; safe from any thread, also while srtConnect blocks. */
        void close() {
            // Set first, so a connect racing with this close sees it after its socket is closed.
            closed = true;
            int sock = socket;
            if (sock != -1) {
                LibSrt.INSTANCE.srt_close(sock);
            }
            // Destroyed under the lock that write() holds, so write() never uses a destroyed
            // context. Setting it to null makes repeat calls do nothing.
            synchronized (this) {
                if (ristCtx != null) {
                    LibRist.INSTANCE.rist_destroy(ristCtx);
                    ristCtx = null;
                }
            }
        }
    }
}
