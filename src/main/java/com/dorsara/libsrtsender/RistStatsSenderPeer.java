package com.dorsara.libsrtsender;

/**
 * Snapshot of librist's sender-peer statistics (struct rist_stats_sender_peer), filled by
 * SrtSender.getRistStatsSenderPeer(); readers hold {@link #lock} to see a consistent snapshot.
 */
public class RistStatsSenderPeer {
    /**
     * onRistStats, called from librist's stats callback, writes all fields under this lock.
     */
    public final Object lock = new Object();

    /**
     * Stays empty, with the numbers at zero, until librist's first sender-peer report.
     */
    public String cname = "";
    public int peerId;
    /** Average bandwidth, bits per second. */
    public long bandwidth;
    /** Bandwidth used by retransmissions, bits per second. */
    public long retryBandwidth;
    public long sent;
    public long received;
    public long retransmitted;
    /** Percentage of packets that needed no retransmission. */
    public double quality;
    /** Round-trip time, milliseconds. */
    public int rtt;
}
