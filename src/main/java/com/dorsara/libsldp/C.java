package com.dorsara.libsldp;

/** Shared constants. */
final class C {
    /** Steady mode leaves the playback speed at 1 while the deviation stays below this, in seconds. */
    static final double STEADY_MIN_DEVIATION = 0.02;

    /**
     * Holds constants only and is never instantiated.
     */
    private C() {
    }
}
