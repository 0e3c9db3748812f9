/*
 * Maps the librist C functions and structs used to create a RIST sender, add a peer from a URL,
 * receive periodic statistics and write data blocks, loaded through JNA from the native library
 * named "rist". SrtSender creates a context, parses an address into a peer config, creates the
 * peer from it, frees the config, sets the stats callback and starts the context before writing;
 * rist_destroy ends it. The Structure classes must match the C layouts field for field, in the
 * order their FieldOrder annotations give.
 */
package com.dorsara.libsrtsender;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

/** JNA mapping of the parts of librist 0.2 (librist.h, headers.h) that SrtSender uses. */
interface LibRist extends Library {
    /**
     * A missing library surfaces as a LinkageError on first access to INSTANCE, which SrtSender
     * catches.
     */
    LibRist INSTANCE = Native.load("rist", LibRist.class);

    int RIST_STATS_SENDER_PEER = 0;

    int rist_flow_id_create();

    int rist_sender_create(PointerByReference ctx, int profile, int flowId, Pointer loggingSettings);

    int rist_parse_address2(String url, PointerByReference peerConfig);

    int rist_peer_config_free2(PointerByReference peerConfig);

    int rist_peer_create(Pointer ctx, PointerByReference peer, Pointer peerConfig);

    int rist_stats_callback_set(Pointer ctx, int statsIntervalMs, StatsCallback cb, Pointer arg);

    int rist_stats_free(Pointer stats);

    int rist_start(Pointer ctx);

    int rist_sender_data_write(Pointer ctx, DataBlock dataBlock);

    int rist_destroy(Pointer ctx);

    interface StatsCallback extends Callback {
        /**
         * The int goes back to librist; SrtSender's callback returns 0 and frees the stats itself
         * with rist_stats_free.
         */
        int invoke(Pointer arg, Pointer stats);
    }

    /** struct rist_data_block. */
    @Structure.FieldOrder({"payload", "payloadLen", "tsNtp", "virtSrcPort", "virtDstPort", "peer",
            "flowId", "seq", "flags", "ref"})
    class DataBlock extends Structure {
        public Pointer payload;
        public NativeLong payloadLen;
        public long tsNtp;
        public short virtSrcPort;
        public short virtDstPort;
        public Pointer peer;
        public int flowId;
        public long seq;
        public int flags;
        public Pointer ref;
    }

    /** struct rist_stats_sender_peer. */
    @Structure.FieldOrder({"cname", "peerId", "bandwidth", "retryBandwidth", "sent", "received",
            "retransmitted", "quality", "rtt"})
    class SenderPeer extends Structure {
        // A fixed 128-byte array makes JNA lay out the C char array inline; Native.toString reads
        // it up to the first zero byte.
        public byte[] cname = new byte[128];
        public int peerId;
        public NativeLong bandwidth;
        public NativeLong retryBandwidth;
        public long sent;
        public long received;
        public long retransmitted;
        public double quality;
        public int rtt;
    }

    /** struct rist_stats up to the sender-peer member of its union. */
    @Structure.FieldOrder({"jsonSize", "statsJson", "version", "statsType", "senderPeer"})
    class Stats extends Structure {
        public int jsonSize;
        public Pointer statsJson;
        public short version;
        public int statsType;
        // Read whatever statsType is; its values mean anything only when statsType equals
        // RIST_STATS_SENDER_PEER.
        public SenderPeer senderPeer;

        // Wraps the pointer librist hands to the stats callback and copies it into Java fields at
        // once, before the native memory is freed.
        Stats(Pointer p) {
            super(p);
            read();
        }
    }
}
