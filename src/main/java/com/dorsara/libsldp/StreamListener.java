package com.dorsara.libsldp;

/**
 * Events a connection and its stream buffers raise for the player that owns the connection.
 */
interface StreamListener {
    /** The connection's stream list is known or has changed. */
    void onStreamInfoReceived(int connectionId);

    void onLowBuffer(StreamBuffer buffer, long bufferLevelMs);

    void onCriticalBuffer(StreamBuffer buffer, long bufferLevelMs);

    void onStarvation(StreamBuffer buffer);

    /** The buffer holds playable data: it is playing and has its codec data. */
    void onBufferReady(StreamBuffer buffer);

    /** The buffer was stopped or cancelled. */
    void onBufferRelease(StreamBuffer buffer);
}
