package com.dorsara.libsldp;

import android.os.SystemClock;

/**
 * Per-stream measurements: a probe counts the bytes received over probeDurationMs of media and the
 * real time that took; the decoder buffer level is how much media the decoder holds ahead of output.
 */
class Metrics {
    long bytesProbe;
    long probeDurationMs;
    private boolean probing;
    private boolean probeDone;
    /**
     * -1 until the probe's first frame fixes the media start.
     */
    private long probeStartMediaMs = -1;
    private long probeStartRealMs;
    private long probeEndRealMs;
    /**
     * Volatile because it is written and read without the lock.
     */
    private volatile long decoderBufferLvlMs;

    synchronized boolean canStartProbe() {
        return !probing;
    }

    synchronized void startProbe(int durationMs) {
        probing = true;
        probeDone = false;
        probeDurationMs = durationMs;
        bytesProbe = 0;
        probeStartMediaMs = -1;
        probeStartRealMs = SystemClock.uptimeMillis();
    }

    /** Counts a frame of tsMs media time that arrived while a probe runs. */
    synchronized void onData(int bytes, long tsMs) {
        // Frames after the probe is done are not counted until startProbe runs again.
        if (!probing || probeDone) {
            return;
        }
        if (probeStartMediaMs < 0) {
            probeStartMediaMs = tsMs;
        }
        bytesProbe += bytes;
        // Example: with probeDurationMs 1000 and the first frame at 5000, the probe ends at the
        // first frame with tsMs of 6000 or more. That frame's bytes are counted.
        if (tsMs - probeStartMediaMs >= probeDurationMs) {
            probeDone = true;
            probeEndRealMs = SystemClock.uptimeMillis();
        }
    }

    synchronized boolean isProbeDone() {
        return probeDone;
    }

    /** The results have been read: a new probe may start. */
    synchronized void onGetProbeResults() {
        probing = false;
    }

    /** At least 1, so rates computed from it stay finite. */
    synchronized long getProbeRealTimeMs() {
        return Math.max(1, probeEndRealMs - probeStartRealMs);
    }

    void setDecoderBufferLvl(long ms) {
        decoderBufferLvlMs = ms;
    }

    long getDecoderBufferLvl() {
        return decoderBufferLvlMs;
    }
}
