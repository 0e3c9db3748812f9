package com.dorsara.libstream;

import com.dorsara.libsrtsender.SrtSender;

import org.json.JSONObject;

/**
 * What a connection needs from its streamer. State changes may come from any thread; the host
 * hands them on asynchronously.
 */
interface ConnectionHost {
    MediaSource getMediaSource();

    /**
     * The shared SRT/RIST sender, or null when it cannot start.
     */
    SrtSender getSrtSender();

    String getUserAgent();

    void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject info);

    /**
     * Passes an empty JSONObject, never null, so hosts need no null check on info.
     */
    default void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status) {
        onConnectionStateChanged(connectionId, state, status, new JSONObject());
    }
}
