package com.dorsara.libsldp;

import java.util.Collection;
import java.util.Vector;

import org.json.JSONObject;

/**
 * A connection to one media source, known to ConnectionManager by connectionId_. It owns the
 * StreamBuffers of its streams and reports its state through ConnectionManager.
 */
abstract class Connection {
    /**
     * Notifications and the stream listener are looked up by this id.
     */
    int connectionId_;

    /** Play streamId from offsetMs on; a durationMs above 0 stops it after that much media. */
    static class PlayRequest {
        final int streamId;
        final int offsetMs;
        final int durationMs;

        PlayRequest(int streamId, int offsetMs, int durationMs) {
            this.streamId = streamId;
            this.offsetMs = offsetMs;
            this.durationMs = durationMs;
        }
    }

    abstract void release();

    abstract StreamBuffer getStreamByStreamId(int streamId);

    abstract Collection<StreamBuffer> getStreamInfo();

    abstract long getBytesRecv();

    abstract long getBytesSent();

    /**
     * Transports that always send every stream only mark the buffers as playing; the offset and
     * duration need a transport that can select streams.
     */
    void playStreams(Vector<PlayRequest> requests) {
        // Unknown stream ids are skipped.
        for (PlayRequest request : requests) {
            StreamBuffer buffer = getStreamByStreamId(request.streamId);
            if (buffer != null) {
                // The request's offset and duration are not used here.
                buffer.setState(StreamBuffer.STATE.PLAY);
            }
        }
    }

    /** Stops the buffers; the transport keeps sending, and their frames are dropped. */
    void cancelStreams(Vector<Integer> streamIds) {
        for (Integer streamId : streamIds) {
            StreamBuffer buffer = getStreamByStreamId(streamId);
            if (buffer != null) {
                buffer.stop();
            }
        }
    }

    void notifyOnStateChange(SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status) {
        // Passes an empty JSON object rather than null.
        notifyOnStateChange(state, status, new JSONObject());
    }

    void notifyOnStateChange(SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject info) {
        ConnectionManager.INSTANCE.notifyOnStateChange(connectionId_, state, status, info);
    }

    /** Tells the player that owns this connection that its stream list is known or changed. */
    void onStreamInfoReceived() {
        // The player may already be gone; then nobody is told.
        StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(connectionId_);
        if (listener != null) {
            listener.onStreamInfoReceived(connectionId_);
        }
    }
}
