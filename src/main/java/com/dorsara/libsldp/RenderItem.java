package com.dorsara.libsldp;

/** A decoded video frame waiting for its presentation time: the decoder's output buffer index. */
class RenderItem {
    int index;
    /**
     * Milliseconds, compared with the clock PlayerV16 computes.
     */
    long presentationTimeMs;
}
