package com.dorsara.libsrtsender;

/**
 * Snapshot of an SRT connection's counters, named as in libsrt's CBytePerfMon (SRT_TRACEBSTATS).
 * SrtSender.getSrtStats() fills it; readers hold {@link #lock} to see a consistent snapshot.
 * The interval values (pktSent, mbpsSendRate, ...) cover the time since the previous fetch.
 */
public class CBytePerfMon {
    /**
     * getSrtStats writes every field inside one synchronized block on this lock.
     */
    public final Object lock = new Object();

    public long msTimeStamp;
    public long pktSentTotal;
    public long pktRecvTotal;
    public int pktSndLossTotal;
    public int pktRcvLossTotal;
    public int pktRetransTotal;
    public int pktSndDropTotal;
    public int pktRcvDropTotal;
    public long byteSentTotal;
    public long byteRecvTotal;
    public long byteRetransTotal;
    public long byteSndDropTotal;
    public long pktSent;
    public int pktSndLoss;
    public int pktRetrans;
    public int pktSndDrop;
    /**
     * Rates are in megabits per second.
     */
    public double mbpsSendRate;
    public double mbpsRecvRate;
    /**
     * msRTT down to msSndBuf are readings taken at the fetch, not counts over the interval.
     */
    public double msRTT;
    public double mbpsBandwidth;
    public double mbpsMaxBW;
    public int pktFlightSize;
    public int byteAvailSndBuf;
    public int pktSndBuf;
    public int byteSndBuf;
    public int msSndBuf;
}
