/*
 * Holds a frame's presentation and decoding times in ticks of a given timescale and converts them
 * to milliseconds or microseconds by integer division, which truncates and needs a nonzero
 * timescale.
 */
package com.dorsara.libsldp;

/**
 * Presentation and decoding time of a frame in the ticks of its stream's timescale (RTMP 1000,
 * SRT 90000).
 */
class Timestamp {
    private final long pts;
    private final long dts;
    private final int timescale;

    Timestamp() {
        this(0);
    }

    /**
     * Milliseconds form: pts and dts are both ms, at timescale 1000.
     */
    Timestamp(long ms) {
        this(ms, ms, 1000);
    }

    Timestamp(long pts, long dts, int timescale) {
        this.pts = pts;
        this.dts = dts;
        this.timescale = timescale;
    }

    long pts() {
        return pts;
    }

    long ptsMs() {
        return pts * 1000 / timescale;
    }

    long ptsUs() {
        return pts * 1000000 / timescale;
    }

    long dtsMs() {
        return dts * 1000 / timescale;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Timestamp)) {
            return false;
        }
        Timestamp t = (Timestamp) o;
        // Compares converted values, so 90000 ticks at timescale 90000 equals 1000 at 1000;
        // hashCode uses only ptsUs, which equal objects share.
        return ptsUs() == t.ptsUs() && dtsMs() == t.dtsMs();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(ptsUs());
    }
}
