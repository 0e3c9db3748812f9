package com.dorsara.libstream;

import com.dorsara.libsrtsender.CBytePerfMon;
import com.dorsara.libsrtsender.RistStatsSenderPeer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One outgoing connection with its own sender thread.
 */
abstract class BaseConnection {
    // RIST sends 7 TS packets of 188 bytes in each RTP packet.
    private static final int RIST_PACKET_BYTES = 7 * 188;
    // Counted by connections that do not keep SRT or RIST statistics.
    final AtomicLong bytesSent = new AtomicLong();
    final AtomicLong bytesLost = new AtomicLong();

    /**
     * Null means no SRT statistics, so the fallbacks below are used.
     */
    CBytePerfMon getPerfMon() {
        return null;
    }

    RistStatsSenderPeer getRistStats() {
        return null;
    }

    abstract void startThread();

    /**
     * Stops the connection and waits for its thread to end.
     */
    abstract void disconnect();

    /**
     * SRT statistics come first, then RIST, then the plain counter. RIST counts packets: 10
     * packets report 13160 bytes.
     */
    long getBytesSent() {
        CBytePerfMon perfMon = getPerfMon();
        if (perfMon != null) {
            // Read under the statistics object's own lock.
            synchronized (perfMon.lock) {
                return perfMon.byteSentTotal;
            }
        }
        RistStatsSenderPeer rist = getRistStats();
        if (rist != null) {
            synchronized (rist.lock) {
                return rist.sent * RIST_PACKET_BYTES;
            }
        }
        return bytesSent.get();
    }

    /**
     * SRT: bytes dropped by the sender; RIST: retransmitted bytes; others: frames that left the
     * buffer before they were sent.
     */
    long getBytesLost() {
        CBytePerfMon perfMon = getPerfMon();
        if (perfMon != null) {
            synchronized (perfMon.lock) {
                return perfMon.byteSndDropTotal;
            }
        }
        RistStatsSenderPeer rist = getRistStats();
        if (rist != null) {
            synchronized (rist.lock) {
                return rist.retransmitted * RIST_PACKET_BYTES;
            }
        }
        return bytesLost.get();
    }
}
