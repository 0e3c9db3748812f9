/*
 * Maps the libsrt calls used to set up, connect, send, receive and query SRT sockets, loaded
 * through JNA from the library named "srt". Sockets are plain ints and -1 signals failure;
 * srt_startup must precede socket use and srt_cleanup ends it. Option constants are SRTO numbers
 * passed to srt_setsockflag, whose three overloads pass an int, a 64-bit value or a byte string
 * with its length in bytes. Reject-reason constants classify srt_getrejectreason's result after a
 * failed handshake, and TraceBStats receives srt_bstats output.
 */
package com.dorsara.libsrtsender;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** JNA mapping of the parts of libsrt 1.5 (srt.h) that SrtSender uses. */
interface LibSrt extends Library {
    /**
     * A missing library surfaces as a LinkageError on first access to INSTANCE, which srtStartup
     * catches.
     */
    LibSrt INSTANCE = Native.load("srt", LibSrt.class);

    /**
     * Each value must equal libsrt's socket-option enum entry; a wrong number silently sets a
     * different option.
     */
    int SRTO_RCVSYN = 2;
    int SRTO_MAXBW = 16;
    int SRTO_SENDER = 21;
    int SRTO_LATENCY = 23;
    int SRTO_PASSPHRASE = 26;
    int SRTO_PBKEYLEN = 27;
    int SRTO_STREAMID = 46;
    int SRTO_PAYLOADSIZE = 49;
    int SRTO_TRANSTYPE = 50;
    int SRTO_RETRANSMITALGO = 61;

    /**
     * SRTT_LIVE is the value given with SRTO_TRANSTYPE; SRT_EASYNCRCV is the error
     * srt_getlasterror reports when a non-blocking receive finds nothing waiting.
     */
    int SRTT_LIVE = 0;
    int SRT_EASYNCRCV = 6002;

    /**
     * Codes from 1000 up are predefined access-control rejections, numbered 1000 plus an HTTP
     * status, so 1401 is 401 and 1403 is 403.
     */
    int SRT_REJ_UNKNOWN = 0;
    int SRT_REJ_SYSTEM = 1;
    int SRT_REJ_CLOSE = 7;
    int SRT_REJ_BADSECRET = 10;
    int SRT_REJ_UNSECURE = 11;
    int SRT_REJ_TIMEOUT = 16;
    int SRT_REJX_UNAUTHORIZED = 1401;
    int SRT_REJX_FORBIDDEN = 1403;

    int srt_startup();

    int srt_cleanup();

    int srt_create_socket();

    /**
     * optlen is the byte size of the value: 4 for an int option, 8 for the 64-bit SRTO_MAXBW, the
     * byte count for strings.
     */
    int srt_setsockflag(int u, int opt, int[] optval, int optlen);

    int srt_setsockflag(int u, int opt, long[] optval, int optlen);

    int srt_setsockflag(int u, int opt, byte[] optval, int optlen);

    /**
     * name is a raw sockaddr byte image as SrtSender.sockaddr builds it; namelen must match its
     * size, 16 for IPv4 or 28 for IPv6.
     */
    int srt_bind(int u, byte[] name, int namelen);

    int srt_listen(int u, int backlog);

    /**
     * addr receives the peer address and addrlen is in-out, capacity in and written size out;
     * returns the new socket or -1.
     */
    int srt_accept(int u, byte[] addr, int[] addrlen);

    int srt_connect(int u, byte[] name, int namelen);

    /**
     * Both peers call this with each other's address; the socket is bound to localName before the
     * handshake.
     */
    int srt_rendezvous(int u, byte[] localName, int localNamelen, byte[] remoteName, int remoteNamelen);

    int srt_close(int u);

    /**
     * mctrl may be null for default message control; returns the bytes sent or -1.
     */
    int srt_sendmsg2(int u, byte[] buf, int len, Pointer mctrl);

    int srt_recvmsg(int u, byte[] buf, int len);

    /**
     * errnoLoc may be null when the system errno is not wanted.
     */
    int srt_getlasterror(Pointer errnoLoc);

    int srt_getrejectreason(int u);

    /**
     * A nonzero clear resets the interval counters after reading, so the next call's interval
     * values cover only the time since this one.
     */
    int srt_bstats(int u, TraceBStats perf, int clear);

    /** struct CBytePerfMon of libsrt 1.5, field for field. */
    @Structure.FieldOrder({"msTimeStamp", "pktSentTotal", "pktRecvTotal", "pktSndLossTotal",
            "pktRcvLossTotal", "pktRetransTotal", "pktSentACKTotal", "pktRecvACKTotal",
            "pktSentNAKTotal", "pktRecvNAKTotal", "usSndDurationTotal", "pktSndDropTotal",
            "pktRcvDropTotal", "pktRcvUndecryptTotal", "byteSentTotal", "byteRecvTotal",
            "byteRcvLossTotal", "byteRetransTotal", "byteSndDropTotal", "byteRcvDropTotal",
            "byteRcvUndecryptTotal", "pktSent", "pktRecv", "pktSndLoss", "pktRcvLoss",
            "pktRetrans", "pktRcvRetrans", "pktSentACK", "pktRecvACK", "pktSentNAK",
            "pktRecvNAK", "mbpsSendRate", "mbpsRecvRate", "usSndDuration", "pktReorderDistance",
            "pktRcvAvgBelatedTime", "pktRcvBelated", "pktSndDrop", "pktRcvDrop",
            "pktRcvUndecrypt", "byteSent", "byteRecv", "byteRcvLoss", "byteRetrans",
            "byteSndDrop", "byteRcvDrop", "byteRcvUndecrypt", "usPktSndPeriod", "pktFlowWindow",
            "pktCongestionWindow", "pktFlightSize", "msRTT", "mbpsBandwidth", "byteAvailSndBuf",
            "byteAvailRcvBuf", "mbpsMaxBW", "byteMSS", "pktSndBuf", "byteSndBuf", "msSndBuf",
            "msSndTsbPdDelay", "pktRcvBuf", "byteRcvBuf", "msRcvBuf", "msRcvTsbPdDelay",
            "pktSndFilterExtraTotal", "pktRcvFilterExtraTotal", "pktRcvFilterSupplyTotal",
            "pktRcvFilterLossTotal", "pktSndFilterExtra", "pktRcvFilterExtra",
            "pktRcvFilterSupply", "pktRcvFilterLoss", "pktReorderTolerance",
            "pktSentUniqueTotal", "pktRecvUniqueTotal", "byteSentUniqueTotal",
            "byteRecvUniqueTotal", "pktSentUnique", "pktRecvUnique", "byteSentUnique",
            "byteRecvUnique", "reserved"})
    class TraceBStats extends Structure {
        // Java types must match the C widths, long for 64-bit integers, int for 32-bit and double
        // for double; JNA inserts the platform's alignment padding between fields.
        public long msTimeStamp;
        public long pktSentTotal;
        public long pktRecvTotal;
        public int pktSndLossTotal;
        public int pktRcvLossTotal;
        public int pktRetransTotal;
        public int pktSentACKTotal;
        public int pktRecvACKTotal;
        public int pktSentNAKTotal;
        public int pktRecvNAKTotal;
        public long usSndDurationTotal;
        public int pktSndDropTotal;
        public int pktRcvDropTotal;
        public int pktRcvUndecryptTotal;
        public long byteSentTotal;
        public long byteRecvTotal;
        public long byteRcvLossTotal;
        public long byteRetransTotal;
        public long byteSndDropTotal;
        public long byteRcvDropTotal;
        public long byteRcvUndecryptTotal;
        public long pktSent;
        public long pktRecv;
        public int pktSndLoss;
        public int pktRcvLoss;
        public int pktRetrans;
        public int pktRcvRetrans;
        public int pktSentACK;
        public int pktRecvACK;
        public int pktSentNAK;
        public int pktRecvNAK;
        public double mbpsSendRate;
        public double mbpsRecvRate;
        public long usSndDuration;
        public int pktReorderDistance;
        public double pktRcvAvgBelatedTime;
        public long pktRcvBelated;
        public int pktSndDrop;
        public int pktRcvDrop;
        public int pktRcvUndecrypt;
        public long byteSent;
        public long byteRecv;
        public long byteRcvLoss;
        public long byteRetrans;
        public long byteSndDrop;
        public long byteRcvDrop;
        public long byteRcvUndecrypt;
        public double usPktSndPeriod;
        public int pktFlowWindow;
        public int pktCongestionWindow;
        public int pktFlightSize;
        public double msRTT;
        public double mbpsBandwidth;
        public int byteAvailSndBuf;
        public int byteAvailRcvBuf;
        public double mbpsMaxBW;
        public int byteMSS;
        public int pktSndBuf;
        public int byteSndBuf;
        public int msSndBuf;
        public int msSndTsbPdDelay;
        public int pktRcvBuf;
        public int byteRcvBuf;
        public int msRcvBuf;
        public int msRcvTsbPdDelay;
        public int pktSndFilterExtraTotal;
        public int pktRcvFilterExtraTotal;
        public int pktRcvFilterSupplyTotal;
        public int pktRcvFilterLossTotal;
        public int pktSndFilterExtra;
        public int pktRcvFilterExtra;
        public int pktRcvFilterSupply;
        public int pktRcvFilterLoss;
        public int pktReorderTolerance;
        public long pktSentUniqueTotal;
        public long pktRecvUniqueTotal;
        public long byteSentUniqueTotal;
        public long byteRecvUniqueTotal;
        public long pktSentUnique;
        public long pktRecvUnique;
        public long byteSentUnique;
        public long byteRecvUnique;
        /** Room for fields a later libsrt appends, so srt_bstats never writes past the end. */
        public byte[] reserved = new byte[256];
    }
}
