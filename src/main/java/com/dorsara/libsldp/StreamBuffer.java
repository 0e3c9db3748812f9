package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * The frames of one stream, written by its connection and read by a renderer. Frames are stored
 * only while the stream plays; video is stored as Annex-B from a key frame on. The buffer keeps at
 * most MAX_DURATION_MS or MAX_ITEMS of frames; consumed frames are dropped. onBufferReady fires
 * once per play session, with the first frame that has codec data to go with it.
 */
class StreamBuffer {
    enum STATE {PLAY, STOP}

    static final long MAX_DURATION_MS = 10000;
    static final int MAX_ITEMS = 1000;
    /** Media left after the frame just consumed, plus what the decoder holds, that counts as low. */
    static final long LOW_BUFFER_MS = 500;
    static final long CRITICAL_BUFFER_MS = 200;

    private final SldpPlayer.STREAM_TYPE type;
    private final Metrics metrics = new Metrics();
    private final ArrayDeque<BufferItem> items = new ArrayDeque<>();
    private int timescale = 1000;
    private int connectionId;
    private int streamId;
    private int bandwidth;
    private SldpPlayer.Size size;
    private volatile STATE state = STATE.STOP;
    private String stream = "";
    private volatile CodecData codecData;
    private volatile boolean mpegAudio;
    private long nextIndex;
    private Timestamp lastTs;
    private boolean readySent;
    private boolean keySeen;
    private volatile long lastWriteMs;
    /** Steady mode's target for the media buffered ahead of the play position. */
    int steadyDelayMs;

    private StreamBuffer(SldpPlayer.STREAM_TYPE type) {
        this.type = type;
    }

    static StreamBuffer createVideoBuffer() {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.VIDEO);
    }

    static StreamBuffer createAudioBuffer() {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.AUDIO);
    }

    /** A lookup key for the sorted stream sets: it carries only a size and a bandwidth. */
    static StreamBuffer createFakeBuffer(int width, int height, int bandwidth) {
        StreamBuffer buffer = new StreamBuffer(SldpPlayer.STREAM_TYPE.UNKNOWN);
        buffer.size = new SldpPlayer.Size(width, height);
        buffer.bandwidth = bandwidth;
        return buffer;
    }

    SldpPlayer.STREAM_TYPE getType() {
        return type;
    }

    void setTimescale(int timescale) {
        this.timescale = timescale;
    }

    void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }

    int getConnectionId() {
        return connectionId;
    }

    void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    int getStreamId() {
        return streamId;
    }

    void setSize(SldpPlayer.Size size) {
        this.size = size;
    }

    SldpPlayer.Size getSize() {
        return size;
    }

    int getBandwidth() {
        return bandwidth;
    }

    /** Entering PLAY starts a new play session. */
    synchronized void setState(STATE state) {
        if (state == STATE.PLAY && this.state != STATE.PLAY) {
            readySent = false;
            keySeen = false;
        }
        this.state = state;
    }

    STATE getState() {
        return state;
    }

    void setStream(String stream) {
        this.stream = stream;
    }

    String getStream() {
        return stream;
    }

    void setCodecData(CodecData codecData) {
        this.codecData = codecData;
    }

    CodecData getCodecData() {
        return codecData;
    }

    /** Null while neither codec data nor an MPEG audio frame has arrived. */
    String getMimeType() {
        CodecData cd = codecData;
        if (cd != null) {
            return cd.getMimeType();
        }
        return mpegAudio ? MediaFormat.MIMETYPE_AUDIO_MPEG : null;
    }

    /** Parses a sequence header (avcC, hvcC or AudioSpecificConfig); an unparsable one is ignored. */
    void setExtradata(String mime, byte[] config) {
        CodecData cd = CodecData.parseSeqHeader(mime, config);
        if (cd != null) {
            codecData = cd;
            if (type == SldpPlayer.STREAM_TYPE.VIDEO && cd.getWidth() > 0) {
                size = new SldpPlayer.Size(cd.getWidth(), cd.getHeight());
            }
        }
    }

    Metrics metrics() {
        return metrics;
    }

    /**
     * ts is the decoding time and offset the composition offset, both in timescale ticks; data holds
     * length-prefixed NAL units (H.264 or HEVC).
     */
    void writeAvcFrame(long ts, int offset, byte[] data, boolean key) {
        CodecData cd = codecData;
        byte[] annexB = CodecData.toAnnexB(data, cd != null ? cd.getNalLengthSize() : 4);
        synchronized (this) {
            if (!keySeen && !key) {
                return;
            }
            keySeen = true;
        }
        write(new Timestamp(ts + offset, ts, timescale), annexB, key);
    }

    /** data is one raw AAC frame. */
    void writeAacFrame(long ts, int offset, byte[] data) {
        write(new Timestamp(ts + offset, ts, timescale), data, true);
    }

    /** data is one or more MPEG audio frames. */
    void writeMp3Frame(long ts, int offset, byte[] data) {
        mpegAudio = true;
        write(new Timestamp(ts + offset, ts, timescale), data, true);
    }

    private void write(Timestamp ts, byte[] data, boolean key) {
        boolean ready;
        synchronized (this) {
            if (state != STATE.PLAY) {
                return;
            }
            items.add(new BufferItem(nextIndex++, ts, data, key));
            lastTs = ts;
            lastWriteMs = SystemClock.uptimeMillis();
            while (items.size() > MAX_ITEMS
                    || (items.size() > 1 && ts.dtsMs() - items.getFirst().ts().dtsMs() > MAX_DURATION_MS)) {
                items.removeFirst();
            }
            ready = !readySent && getMimeType() != null;
            readySent |= ready;
        }
        metrics.onData(data.length, ts.ptsMs());
        StreamListener listener = listener();
        if (ready && listener != null) {
            listener.onBufferReady(this);
        }
    }

    /** The first stored frame whose index is at least messageIndex, or null. */
    synchronized BufferItem getItem(long messageIndex) {
        for (BufferItem item : items) {
            if (item.getMessageIndex() >= messageIndex) {
                return item;
            }
        }
        return null;
    }

    /** Drops the item and those before it, and reports a low or critical buffer level. */
    void onConsumed(BufferItem item) {
        long level;
        synchronized (this) {
            while (!items.isEmpty() && items.getFirst().getMessageIndex() <= item.getMessageIndex()) {
                items.removeFirst();
            }
            level = endTs().ptsMs() - item.ts().ptsMs() + metrics.getDecoderBufferLvl();
        }
        StreamListener listener = listener();
        if (listener == null) {
            return;
        }
        if (level < CRITICAL_BUFFER_MS) {
            listener.onCriticalBuffer(this, level);
        } else if (level < LOW_BUFFER_MS) {
            listener.onLowBuffer(this, level);
        }
    }

    /** The oldest stored frame's time; with nothing stored, the newest frame's. */
    synchronized Timestamp startTs() {
        return items.isEmpty() ? endTs() : items.getFirst().ts();
    }

    /** The newest frame's time, zero before any frame. */
    synchronized Timestamp endTs() {
        return lastTs != null ? lastTs : new Timestamp();
    }

    /** Uptime of the newest frame's arrival, 0 before any. */
    long lastWriteTimeMs() {
        return lastWriteMs;
    }

    /**
     * Steady mode: seconds by which the media buffered after ptsUs falls short of the target;
     * above 0 playback should slow down.
     */
    double getDeviationForPlayTime(long ptsUs) {
        return (steadyDelayMs * 1000L - (endTs().ptsUs() - ptsUs)) / 1e6;
    }

    void signalStarvation() {
        StreamListener listener = listener();
        if (listener != null) {
            listener.onStarvation(this);
        }
    }

    /** Asks the connection to stop this stream; see Connection.cancelStreams. */
    void cancel() {
        ConnectionManager.INSTANCE.cancelStream(connectionId, streamId);
    }

    /** Stops storing frames, drops those stored and reports the release. */
    void stop() {
        synchronized (this) {
            state = STATE.STOP;
            items.clear();
        }
        StreamListener listener = listener();
        if (listener != null) {
            listener.onBufferRelease(this);
        }
    }

    private StreamListener listener() {
        return ConnectionManager.INSTANCE.getStreamListener(connectionId);
    }
}
