/*
 * Plays one stream at a time. It opens a connection through the shared ConnectionManager, sorts
 * the announced tracks into per-connection video and audio sets, and picks which tracks to
 * request. It then hands arriving buffers to a media player chosen by API level and URI scheme.
 * StreamListener callbacks drive a state machine held in mState, mProbeStep and the current,
 * probed and audio stream fields. For SLDP URIs with automatic ABR and at least two video tracks,
 * a Timer probes the next higher video track next to the current one and compares measured
 * throughput with the current track's rate, then climbs or settles lower. Delayed work runs on a
 * private HandlerThread, and release() clears mHandler, which guarded public methods check first.
 */
package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Only the probe timer tick and onCriticalBuffer synchronize on this object; the other members
 * read and write the shared probe and stream fields without a lock.
 */
public class SldpPlayer implements StreamListener {

    private static final String TAG = "SldpPlayer";
    /**
     * Milliseconds. It is used both as the handler delay before maybeStartProbe and as the Timer's
     * own first delay, so the first probe tick comes about 10 000 ms after stream info arrives.
     */
    private static final int INITIAL_DELAY = 5000;
    /**
     * A probe starts at 1000 ms and doubles while it is below 5000. One track is thus probed for
     * 1000, 2000, 4000 and then 8000 ms before the next higher track is tried.
     */
    private static final int START_PROBE_DURATION = 1000;
    private static final int MAX_PROBE_DURATION = 5000;
    /**
     * Timer period in ms. It is also the unit for the retry delays in finalizeProbe (25 000 and
     * 100 000 ms) and for its 4000 ms switch delay.
     */
    private static final int QUERY_PERIOD = 1000;

    /**
     * Media player for the current connection; it is null until stream info arrives and after
     * releaseConnection, and onBufferReady drops buffers while it is null.
     */
    private Player mPlayer;

    /**
     * Volume kept here so that a player created later starts at the last setVolume value;
     * createPlayer applies it.
     */
    private float mGain = 1;

    private Handler mHandler;

    private Surface mSurface;

    private PlayerListener mListener;

    @Deprecated
    public void setAutoQuality() {
        throw new UnsupportedOperationException();
    }

    /**
     * Result of findScheme. It decides whether a surface is required, whether stream info leads to
     * play requests and probing (SLDP only), and whether the V16 player is forced (ICECAST).
     */
    enum SCHEME {RTMP, SLDP, ICECAST, SRT, UNKNOWN}

    /**
     * Listener to get player events.
     */
    public interface PlayerListener {

        /**
         * Notifies connection state changes.
         *
         * @param connectionId id of connection which state had changed
         * @param state        current connection state
         * @param error        connection status
         * @param info         additional information
         */
        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS error, JSONObject info);

        void onPlaybackStateChanged(PLAYBACK_STATE state, STATUS error, String errMessage);

        Handler getHandler();

        /**
         * Delivers RTMP metadata.
         *
         * @param connectionId connection id
         * @param meta metadata
         */
        void onRtmpMeta(int connectionId, JSONObject meta);

        /**
         * Delivers ICY metadata.
         *
         * @param connectionId connection id
         * @param data title information
         */
        void onIcyMeta(int connectionId, byte[] data);
    }

    /**
     * Thread backing mHandler
     */
    private HandlerThread mHandlerThread;

    /**
     * Active connections
     */
    private Map<Integer, StreamConfig> mConnections = new ConcurrentHashMap<>();

    /**
     * Per-connection video and audio tracks, each ordered by its comparator; floor lookups and the
     * find helpers rely on that order. A track that the comparator ranks equal to one already
     * present is not added, since a TreeSet keeps only one of equal elements.
     */
    private Map<Integer, NavigableSet<StreamBuffer>> mVideos = new ConcurrentHashMap<>();
    private Map<Integer, NavigableSet<StreamBuffer>> mAudios = new ConcurrentHashMap<>();

    /**
     * Step within the probe cycle. The timer tick reads it, while onBufferRelease, finalizeProbe,
     * suspendProbe and resumeProbe move it.
     */
    private STEP mProbeStep = STEP.INITIAL;

    /**
     * Video track being played and audio track last handed to the player; onBufferReady sets both.
     */
    private StreamBuffer mVideoStream;
    private StreamBuffer mAudioStream;
    /**
     * Higher track under probe, or, after a finished probe, the track to switch to; null when no
     * probe is running.
     */
    private StreamBuffer mNextVideoStream;

    /**
     * Probe timer, created by each maybeStartProbe call and cancelled on release or
     * releaseConnection.
     */
    private Timer mTimer;

    /**
     * Length in ms of the next probe request, also passed to Metrics.startProbe on both tracks.
     */
    private int mProbeDuration = START_PROBE_DURATION;

    /**
     * Playback state; in onBufferReady it decides whether a video buffer is played, treated as
     * probe data, or played as the lowest track.
     */
    private STATE mState = STATE.INITIAL;

    public SldpPlayer() {
        // The thread starts here so mHandler exists from construction; a non-null mHandler is what
        // marks the player as usable.
        mHandlerThread = new HandlerThread("com.dorsara.sldp_player");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Releases all resources
     */
    public void release() {
        // Tears down in this order: connections, track sets, player, timer, then handler and
        // thread. Once mHandler is null, the guarded methods throw IllegalStateException.
        Log.v(TAG, "release SldpPlayer");

        for (Integer connectionId : mConnections.keySet()) {
            ConnectionManager.INSTANCE.releaseConnection(connectionId);
        }

        mConnections.clear();
        mVideos.clear();
        mAudios.clear();

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mHandler != null) {
            // Passing null removes every pending callback and message, including the delayed
            // maybeStartProbe, resumeProbe and switch runnables.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        stopHandlerThread();

        Log.v(TAG, "SldpPlayer released");
    }

    private void stopHandlerThread() {
        if (mHandlerThread != null) {
            Log.v(TAG, "quit handlerThread");
            // quit() drops pending messages. The join waits at most 500 ms, so release returns
            // even if the thread has not finished yet.
            boolean quitStatus = mHandlerThread.quit();
            Log.v(TAG, "stop handlerThread " + quitStatus);
            try {
                mHandlerThread.join(500L);
                Log.v(TAG, "join handlerThread " + mHandlerThread.isAlive());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared, so callers can
                // still see it.
                Thread.currentThread().interrupt();
            } finally {
                // Cleared in finally so that a second call does nothing, whether or not the join
                // completed.
                mHandlerThread = null;
            }
            Log.v(TAG, "handlerThread stopped");
        }
    }

    /**
     * Each overload wraps its source in a StreamConfig and shares the same checks and result: a
     * connection id, or -1.
     */
    public int createStream(PlayerConfig playerConfig, String uri) {
        return createStream(new StreamConfig(playerConfig, uri));
    }

    public int createStream(PlayerConfig playerConfig, SldpConfig sldpConfig) {
        return createStream(new StreamConfig(playerConfig, sldpConfig));
    }

    public int createStream(PlayerConfig playerConfig, SrtConfig srtConfig) {
        return createStream(new StreamConfig(playerConfig, srtConfig));
    }

    /**
     * Creates a connection for the given configuration
     *
     * @param config player configuration settings
     */
    int createStream(StreamConfig config) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        Log.v(TAG, String.format("Running on %s %s %d", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT));

        // only one connection at a time is supported
        if (!mConnections.isEmpty()) {
            // A request for a second stream while a connection exists returns -1 and changes
            // nothing.
            return -1;
        }

        // Reset so that the new connection's first video buffer is played directly; INITIAL falls
        // through to WILL_SWITCH in onBufferReady.
        mState = STATE.INITIAL;
        mProbeStep = STEP.INITIAL;

        SCHEME scheme = findScheme(config.uri);

        // Video needs a surface unless the URI is http/https (ICECAST) or audio only was
        // requested, so setSurface must come before createStream. The requested mode is checked
        // here, before onStreamInfoReceived narrows it.
        if (mSurface == null && scheme != SCHEME.ICECAST && config.mode != MODE.AUDIO_ONLY) {
            throw new IllegalArgumentException("Passed null surface, but requested video playback");
        }

        // If the manager returns -1, nothing is stored and -1 goes back to the caller.
        int connectionId = ConnectionManager.INSTANCE.createConnection(config, this, mListener);
        if (connectionId != -1) {
            mConnections.put(connectionId, config);
            // Empty sets are created now and filled when stream info arrives.
            mVideos.put(connectionId, new TreeSet<>(new ResolutionComparator()));
            mAudios.put(connectionId, new TreeSet<>(new BandwidthComparator()));
        }
        return connectionId;
    }

    /**
     * Releases the connection, the current player and the probe timer.
     *
     * @param connectionId valid connection Id
     */
    public void releaseConnection(final int connectionId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Also drops the single player and timer, since only one connection exists at a time;
        // mHandler stays alive for a later createStream.
        ConnectionManager.INSTANCE.releaseConnection(connectionId);

        mConnections.remove(connectionId);
        mVideos.remove(connectionId);
        mAudios.remove(connectionId);

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Stream list updated; initiates playback.
     *
     * @param connectionId connection id
     */
    @Override
    public void onStreamInfoReceived(final int connectionId) {

        // Once a player exists, further stream info is ignored, so later updates do not change the
        // chosen tracks.
        if (mPlayer != null) {
            Log.w(TAG, "Ignore stream info");
            return;
        }

        StreamConfig config = mConnections.get(connectionId);
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        NavigableSet<StreamBuffer> audios = mAudios.get(connectionId);

        // An unknown id, such as a connection already released, is ignored.
        if (config == null || videos == null || audios == null) {
            return; // error
        }

        Collection<StreamBuffer> streams = ConnectionManager.INSTANCE.getStreamInfo(connectionId);
        for (StreamBuffer buffer : streams) {
            Log.d(TAG, String.format("%d %s %s %s",
                    buffer.getStreamId(),
                    buffer.getStream(),
                    buffer.getType(),
                    buffer.getState())
            );
            // Tracks of UNKNOWN type go into neither set.
            if (buffer.getType() == STREAM_TYPE.VIDEO) {
                videos.add(buffer);
            } else if (buffer.getType() == STREAM_TYPE.AUDIO) {
                audios.add(buffer);
            }
        }

        // Mode the stream actually offers. If it has no tracks at all, the connection ends with
        // UNKNOWN_FAIL.
        MODE mode;
        if (videos.size() > 0 && audios.size() > 0) {
            mode = MODE.AUDIO_VIDEO;
        } else if (videos.size() > 0) {
            mode = MODE.VIDEO_ONLY;
        } else if (audios.size() > 0) {
            mode = MODE.AUDIO_ONLY;
        } else {
            notifyOnStateChange(connectionId, CONNECTION_STATE.DISCONNECTED, STATUS.UNKNOWN_FAIL);
            return;
        }

        // Reconciles the requested and offered modes. AUDIO_VIDEO adopts whatever is offered; for
        // example, a stream with only audio becomes AUDIO_ONLY. VIDEO_ONLY and AUDIO_ONLY keep the
        // request and ignore the other kind of track. They fail with NO_VIDEO_TRACK or
        // NO_AUDIO_TRACK when their own kind is missing.
        switch (config.mode) {
            case AUDIO_VIDEO:
                config.mode = mode;
                break;
            case VIDEO_ONLY:
                if (mode == MODE.AUDIO_ONLY) {
                    notifyOnStateChange(connectionId, CONNECTION_STATE.DISCONNECTED, STATUS.NO_VIDEO_TRACK);
                    return;
                }
                config.mode = MODE.VIDEO_ONLY;
                break;
            case AUDIO_ONLY:
                if (mode == MODE.VIDEO_ONLY) {
                    notifyOnStateChange(connectionId, CONNECTION_STATE.DISCONNECTED, STATUS.NO_AUDIO_TRACK);
                    return;
                }
                config.mode = MODE.AUDIO_ONLY;
                break;
            default:
                throw new IllegalArgumentException();
        }

        // config.mode is updated first so that the player is set up for the reconciled mode.
        mPlayer = createPlayer(connectionId, mSurface, config);

        // Only SLDP URIs get explicit play requests and probing from here; for other schemes the
        // player simply waits for buffers.
        if (findScheme(config.uri) == SCHEME.SLDP) {

            sendPlay(connectionId, config);

            // Waits INITIAL_DELAY before deciding whether to probe; the timer then adds its own
            // INITIAL_DELAY.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeStartProbe(connectionId);
                }
            }, INITIAL_DELAY);
        }
    }

    private void notifyOnStateChange(final int connectionId, final CONNECTION_STATE state, final STATUS status) {
        ConnectionManager.INSTANCE.notifyOnStateChange(connectionId, state, status, new JSONObject());
        // A disconnect the player reports also closes the connection. The release runs on the
        // handler thread, because this is called on the connection's own thread.
        final Handler handler = mHandler;
        // The handler is copied to a local, and mHandler is checked again inside the runnable. A
        // release() in between then skips releaseConnection, which would throw once mHandler is
        // null.
        if (state == CONNECTION_STATE.DISCONNECTED && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mHandler != null) {
                        releaseConnection(connectionId);
                    }
                }
            });
        }
    }

    /**
     * Builds at most one video and one audio request. Each starts at config.offsetMs with duration
     * 0, unlike the timed probe requests, and all are sent in one call.
     */
    private void sendPlay(int connectionId, StreamConfig config) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        NavigableSet<StreamBuffer> audios = mAudios.get(connectionId);

        if (videos == null || audios == null) {
            return; // error
        }

        Vector<Connection.PlayRequest> streamIds = new Vector<>();

        // play video

        if (config.mode != MODE.AUDIO_ONLY) {
            StreamBuffer stream = null;
            // With an initial resolution, floor picks the greatest video in set order that is not
            // above a fake buffer of that size. If none qualifies, or no resolution was given, the
            // first video in set order is used.
            if (config.initialResolution != null) {
                StreamBuffer probeBuffer = StreamBuffer.createFakeBuffer(config.initialResolution.width, config.initialResolution.height, 0);
                stream = videos.floor(probeBuffer);
            }
            if (stream != null) {
                streamIds.add(new Connection.PlayRequest(stream.getStreamId(), config.offsetMs, 0));
            } else {
                // The loop with break takes the first element and adds nothing when the set is
                // empty.
                for (StreamBuffer video : videos) {
                    streamIds.add(new Connection.PlayRequest(video.getStreamId(), config.offsetMs, 0));
                    break; // the first stream
                }
            }
        }

        // play audio
        if (config.mode == MODE.AUDIO_VIDEO) {
            // With both kinds, the first audio track in bandwidth order goes with the video;
            // preferredBitrate is applied only in audio-only mode.
            for (StreamBuffer audio : audios) {
                streamIds.add(new Connection.PlayRequest(audio.getStreamId(), config.offsetMs, 0));
                break; // the first stream
            }
        }

        // play audio
        if (config.mode == MODE.AUDIO_ONLY) {
            StreamBuffer stream = null;
            // A preferredBitrate of 0 or less skips the floor lookup, so the first audio track in
            // set order is used.
            if (config.preferredBitrate > 0) {
                StreamBuffer probeBuffer = StreamBuffer.createFakeBuffer(0, 0, config.preferredBitrate);
                stream = audios.floor(probeBuffer);
            }
            if (stream != null) {
                streamIds.add(new Connection.PlayRequest(stream.getStreamId(), config.offsetMs, 0));
            } else {
                for (StreamBuffer audio : audios) {
                    streamIds.add(new Connection.PlayRequest(audio.getStreamId(), config.offsetMs, 0));
                    break; // the first stream
                }
            }
        }

        ConnectionManager.INSTANCE.playStreams(connectionId, streamIds);
    }

    private void maybeStartProbe(final int connectionId) {
        final StreamConfig config = mConnections.get(connectionId);
        final NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);

        if (config == null || videos == null) {
            return; // error
        }

        // Probing needs video, automatic ABR and at least two video tracks to choose between;
        // otherwise no timer is created.
        if (config.mode == MODE.AUDIO_ONLY || config.abrMode == ABR_MODE.MANUAL || videos.size() < 2) {
            Log.v(TAG, "Probe not started; mode=" + config.mode + "; abr=" + config.abrMode + "; videos count=" + videos.size());
            return;
        }

        // Each call makes a new Timer, and releaseConnection and release cancel the one stored
        // last.
        mTimer = new Timer();
        mProbeStep = STEP.INITIAL;

        // Runs on the Timer's own thread, not on mHandler. It starts after INITIAL_DELAY, then
        // ticks every QUERY_PERIOD (1 s). Every tick re-reads the shared probe fields, so each
        // branch returns early when a needed stream is null. A tick holds the player's lock, as
        // onCriticalBuffer does, so neither changes the probe fields under the other.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (SldpPlayer.this) {
                    if (mVideoStream == null) {
                        return;
                    }

                    if (mProbeStep == STEP.SUSPENDED) {
                        return;
                    }
                    if (mProbeStep == STEP.DONE) {
                        return;
                    }

                    // At the top track there is nothing to probe. The step is reset so that
                    // probing resumes if the current track later changes.
                    if (mVideoStream == findHigest(connectionId)) {
                        mProbeStep = STEP.INITIAL;
                        return;
                    }

                    // Starts a probe by requesting the next higher track for mProbeDuration ms
                    // while the current one keeps playing. It waits while that track is not
                    // stopped. Setting mState to PROBE makes onBufferReady treat its buffers as
                    // measurement data instead of playing them.
                    if (mProbeStep == STEP.INITIAL) {
                        if (mVideoStream == null) {
                            return;
                        }
                        final StreamBuffer nextStream = findHigher(mVideoStream);
                        if (nextStream.getState() != StreamBuffer.STATE.STOP) {
                            return;
                        }
                        Log.d(TAG, "Want probe from " + mVideoStream.getStream() + " to " + nextStream.getStream() + " for " + mProbeDuration);
                        mState = STATE.PROBE;
                        mProbeStep = STEP.IN_PROGRESS;
                        ConnectionManager.INSTANCE.playStream(connectionId, new Connection.PlayRequest(nextStream.getStreamId(), 0, mProbeDuration));
                    } else {
                        // probe in progress or next probe step pending
                        if (mVideoStream == null) {
                            return;
                        }
                        // mNextVideoStream is set only when the probe track's first buffer reaches
                        // onBufferReady, so until then the tick just waits.
                        if (mNextVideoStream == null) {
                            return;
                        }
                        Metrics currMetrics = mVideoStream.metrics();
                        Metrics nextMetrics = mNextVideoStream.metrics();
                        // Results are used only after both tracks have finished measuring their
                        // probe windows.
                        if (nextMetrics.isProbeDone() && currMetrics.isProbeDone()) {
                            currMetrics.onGetProbeResults();
                            nextMetrics.onGetProbeResults();

                            // bytesProbe / 128 equals bytes × 8 / 1024, i.e. kilobits. Dividing by
                            // the real measuring time gives delivered throughput; dividing by the
                            // requested probe duration gives the track's nominal rate. For
                            // example, 128 000 bytes over 2000 ms real time is 500, and over a
                            // 1000 ms probe it is a rate of 1000.
                            final double currBandwidth = ((double) currMetrics.bytesProbe / 128.) / ((double) currMetrics.getProbeRealTimeMs() / 1000.);
                            final double currRate = ((double) currMetrics.bytesProbe / 128.) / ((double) currMetrics.probeDurationMs / 1000.);
                            final double nextBandwidth = ((double) nextMetrics.bytesProbe / 128.) / ((double) nextMetrics.getProbeRealTimeMs() / 1000.);
                            final double nextRate = ((double) nextMetrics.bytesProbe / 128.) / ((double) nextMetrics.probeDurationMs / 1000.);

                            Log.d(TAG, mVideoStream.getStream() + " Bandwidth_probe: " + (int)currBandwidth);
                            Log.d(TAG, mVideoStream.getStream() + " Rate_probe: " + (int)currRate);
                            Log.d(TAG, mNextVideoStream.getStream() + " Bandwidth2_probe: " + (int)nextBandwidth);
                            Log.d(TAG, mNextVideoStream.getStream() + " Rate2_probe: " + (int)nextRate);

                            double bw = currBandwidth + nextBandwidth;

                            Log.d(TAG, "bw: " + (int)bw + " Rate: " + (int)currRate);

                            // Both tracks shared the link during the probe, so their throughputs
                            // are summed. When that sum falls short of the current track's own
                            // rate, finalizeProbe settles lower. For example, 500 + 250 = 750 <
                            // 1000.
                            if (bw < currRate) {
                                finalizeProbe(connectionId);
                                return;
                            }

                            // A passed probe is repeated with double the duration. The probe track
                            // is cancelled, and onBufferRelease requests it again because the step
                            // is DO_NEXT and the state is PROBE.
                            if (mProbeDuration < MAX_PROBE_DURATION) {
                                mProbeStep = STEP.DO_NEXT;
                                mProbeDuration *= 2;
                                mNextVideoStream.cancel();
                                return;
                            }

                            // next
                            StreamBuffer nextVideo = findHigher(mNextVideoStream);
                            // After the longest probe passes, the next higher track becomes the
                            // target if it is within resolutionLimit's height or no limit is set.
                            // The duration starts again at 1000 ms.
                            if (nextVideo != null) {
                                if (config.resolutionLimit == null || config.resolutionLimit.height >= nextVideo.getSize().height) {
                                    mProbeDuration = START_PROBE_DURATION;
                                    mProbeStep = STEP.DO_NEXT;

                                    mNextVideoStream.cancel();
                                    mNextVideoStream = nextVideo;

                                    ConnectionManager.INSTANCE.playStream(connectionId, new Connection.PlayRequest(mNextVideoStream.getStreamId(), 0, mProbeDuration));
                                    return;
                                }
                            }

                            // No higher allowed track remains, so probing ends with WILL_SWITCH
                            // and DONE. Cancelling the probe track lets onBufferRelease request it
                            // for normal playback, and onBufferReady then adopts it as
                            // mVideoStream.
                            mProbeDuration = START_PROBE_DURATION;
                            mState = STATE.WILL_SWITCH;
                            mProbeStep = STEP.DONE;
                            mNextVideoStream.cancel();
                        }
                    }
                }
            }
        }, INITIAL_DELAY, QUERY_PERIOD);
    }

    private void finalizeProbe(final int connectionId) {
        Log.d(TAG, "finalizeProbe");

        // Settles on the track just below the one whose probe failed. With tracks ordered A < B <
        // C and A playing, a failed probe of B gives A, the current track, so probing only pauses
        // and restarts in 25 000 ms. If B passed and C then failed, the switch goes to B. It uses
        // playStreamInternal so that automatic ABR does not block it.
        final StreamBuffer lower = findLower(mNextVideoStream);

        if (lower == null || mVideoStream.equals(lower)) {
            // no stream between the current and the probed one:
            // keep the current stream and retry probing later
            suspendProbe();
            resumeProbe(QUERY_PERIOD * 25);
            return;
        }

        mProbeDuration = START_PROBE_DURATION;
        mProbeStep = STEP.DONE;

        mNextVideoStream.cancel();
        // Cleared so that onBufferRelease no longer matches the cancelled probe buffer and does
        // not request it again.
        mNextVideoStream = null;

        resumeProbe(100 * QUERY_PERIOD);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playStreamInternal(connectionId, lower.getStreamId());
            }
        }, 4 * QUERY_PERIOD);
    }

    /**
     * Low buffer and starvation callbacks take no action here; only the critical level reacts.
     */
    @Override
    public void onLowBuffer(StreamBuffer buffer, long bufferLevelMs) {
    }

    /**
     * Buffer level is critical; a running probe is finalized.
     *
     * @param bufferLevelMs buffer level
     */
    @Override
    public synchronized void onCriticalBuffer(StreamBuffer buffer, long bufferLevelMs) {
        // Acts only while a probe track exists. The probe is ended early and the lower-track
        // decision is made without waiting for measurements.
        if (mNextVideoStream != null) {
            Log.d(TAG,  String.format("Buffer level %d ms", bufferLevelMs));
            finalizeProbe(buffer.getConnectionId());
        }
    }

    @Override
    public void onStarvation(StreamBuffer buffer) {
    }

    /**
     * Buffer is ready to be played.
     *
     * @param buffer   buffer with new data
     */
    @Override
    public void onBufferReady(final StreamBuffer buffer) {
        if (mPlayer == null) {
            Log.v(TAG, "Ignore buffer ready");
            return;
        }

        // The type comes from the connection's stream info; a type other than AUDIO or VIDEO
        // leaves the buffer unused.
        STREAM_TYPE type = ConnectionManager.INSTANCE.getStreamType(buffer.getConnectionId(), buffer.getStreamId());

        switch (type) {
            case AUDIO:
                mAudioStream = buffer;
                mPlayer.playAudio(buffer);
                break;

            case VIDEO:
                // INITIAL has an empty block without break, so it falls through to WILL_SWITCH.
                // There the first video buffer, or the one after a requested switch, becomes the
                // current track and is played. Buffers that arrive in PLAY_ONE or STARVATION match
                // no case and are not passed to the player.
                switch (mState) {
                    case INITIAL: {
                    }
                    case WILL_SWITCH: {
                        mVideoStream = buffer;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playVideo(buffer);
                        Log.d(TAG, "play" + mVideoStream.getStream() + "; state=" + mState);
                        break;
                    }
                    // During a probe, a buffer from any track other than the current one is the
                    // probe track. Each of the two tracks starts measuring for mProbeDuration only
                    // if its metrics report that a probe can start.
                    case PROBE: {
                        if (!buffer.getStream().equals(mVideoStream.getStream())) {
                            // stream probe started
                            mNextVideoStream = buffer;
                            if (buffer.metrics().canStartProbe()) {
                                mNextVideoStream.metrics().startProbe(mProbeDuration);
                            }
                            if (mVideoStream.metrics().canStartProbe()) {
                                mVideoStream.metrics().startProbe(mProbeDuration);
                            }
                        }
                        break;
                    }
                    // WILL_GO_DOWN plays the buffer through playLowestVideo instead of playVideo.
                    case WILL_GO_DOWN: {
                        mVideoStream = buffer;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playLowestVideo(buffer);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Buffer is released.
     *
     * @param buffer stream that is going to release
     */
    @Override
    public void onBufferRelease(final StreamBuffer buffer) {

        Log.d(TAG, "onBufferRelease: connection_id=" + buffer.getConnectionId() + "; stream=" + buffer.getStream());

        // After starvation, once every current track (video, audio or both) has stopped, playback
        // restarts with a new player.
        if (mState == STATE.STARVATION) {

            boolean isStopState = false;
            if (mVideoStream != null && mAudioStream != null) {
                isStopState = mVideoStream.getState() == StreamBuffer.STATE.STOP &&
                        mAudioStream.getState() == StreamBuffer.STATE.STOP;
            } else if (mVideoStream != null) {
                isStopState = mVideoStream.getState() == StreamBuffer.STATE.STOP;
            } else if (mAudioStream != null) {
                isStopState = mAudioStream.getState() == StreamBuffer.STATE.STOP;
            }

            if (isStopState) {
                if (mPlayer != null) {
                    throw new RuntimeException();
                }

                StreamConfig config = mConnections.get(buffer.getConnectionId());
                if (config == null) {
                    return; // error
                }

                mPlayer = createPlayer(buffer.getConnectionId(), mSurface, config);
                mState = STATE.INITIAL;

                if (mVideoStream != null) {
                    // Video restarts from the first track in set order. If that track is not
                    // stopped, it is cancelled and nothing is requested in this call.
                    mVideoStream = findLowest(buffer.getConnectionId());
                    if (mVideoStream.getState() != StreamBuffer.STATE.STOP) {
                        mVideoStream.cancel();
                        return;
                    }
                }
                // The restart position adds threshold and buffering; for example, 500 + 1000 gives
                // offset 1500 for both tracks.
                int offset = config.thresholdMs + config.bufferingMs;

                if (mAudioStream != null) {
                    ConnectionManager.INSTANCE.playStream(buffer.getConnectionId(), new Connection.PlayRequest(mAudioStream.getStreamId(), offset, 0));
                }
                if (mVideoStream != null) {
                    ConnectionManager.INSTANCE.playStream(buffer.getConnectionId(), new Connection.PlayRequest(mVideoStream.getStreamId(), offset, 0));
                }
            }

        } else if (buffer == mNextVideoStream) {

            // Release of the probe track. After a finished probe it is requested again with
            // duration 0 for normal playback; during DO_NEXT it is requested again for the doubled
            // probe duration.
            if (mState == STATE.WILL_SWITCH && mProbeStep == STEP.DONE) {
                mNextVideoStream = null;
                ConnectionManager.INSTANCE.playStream(buffer.getConnectionId(), new Connection.PlayRequest(buffer.getStreamId(), 0, 0));
            } else if (mState == STATE.PROBE && mProbeStep == STEP.DO_NEXT) {
                ConnectionManager.INSTANCE.playStream(buffer.getConnectionId(), new Connection.PlayRequest(buffer.getStreamId(), 0, mProbeDuration));
            }
        }
    }

    private void cancelActiveBuffer() {
        if (mVideoStream != null) {
            Log.d(TAG, "Cancelled " + mVideoStream.getStream());
            mVideoStream.cancel();
            mVideoStream = null;
        }
    }

    /**
     * Does nothing unless a probe track exists. Otherwise it cancels that track, resets the
     * duration to 1000 ms and parks the step in SUSPENDED, where timer ticks return at once until
     * resumeProbe runs.
     */
    private void suspendProbe() {
        if (mNextVideoStream != null) {
            Log.d(TAG, "Probe cancelled " + mNextVideoStream.getStream());
            mNextVideoStream.cancel();
            mNextVideoStream = null;
            mProbeStep = STEP.SUSPENDED;
            mProbeDuration = START_PROBE_DURATION;
        }
    }

    /**
     * Runs on the handler after delay ms and sets the step back to INITIAL, so the next timer tick
     * starts a fresh probe; this also overrides DONE.
     */
    private void resumeProbe(int delay){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProbeStep = STEP.INITIAL;
            }
        }, delay);
    }

    /**
     * Manual track selection. It is ignored for unknown connections and under automatic ABR, where
     * the probe logic picks tracks.
     */
    public void playStream(int connectionId, int streamId) {
        StreamConfig config = mConnections.get(connectionId);
        if (config == null) {
            return;
        }
        if (config.abrMode == ABR_MODE.AUTOMATIC) {
            Log.v(TAG, "Ignore play request; abr=" + config.abrMode);
            return;
        }
        playStreamInternal(connectionId, streamId);
    }

    /**
     * Looks the id up in the connection's stream info. A track already playing is ignored and an
     * unknown id does nothing. Audio is requested directly, while video goes through
     * playVideoStream.
     */
    private void playStreamInternal(int connectionId, int newStreamId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        if (mPlayer == null) {
            return;
        }

        Collection<StreamBuffer> streams = ConnectionManager.INSTANCE.getStreamInfo(connectionId);
        for (StreamBuffer stream : streams) {
            if (stream.getStreamId() == newStreamId) {

                if (stream.getState() == StreamBuffer.STATE.PLAY) {

                    Log.d(TAG, String.format("ignore %d %s %s %s",
                            stream.getStreamId(),
                            stream.getStream(),
                            stream.getType(),
                            stream.getState())
                    );
                } else if (stream.getType() == STREAM_TYPE.VIDEO) {
                    playVideoStream(connectionId, newStreamId);
                } else if (stream.getType() == STREAM_TYPE.AUDIO){
                    ConnectionManager.INSTANCE.playStream(connectionId, new Connection.PlayRequest(newStreamId, 0, 0));
                }
                break;
            }
        }
    }

    private void playVideoStream(final int connectionId, final int newStreamId) {
        // No new switch starts while one is pending or during starvation recovery. Any probe is
        // cancelled first. The switch itself happens only on an adaptive player, where WILL_SWITCH
        // makes onBufferReady adopt the new track's first buffer.
        if (mState == STATE.WILL_SWITCH || mState == STATE.STARVATION) {
            return;
        }

        // cancel probe
        suspendProbe();

        if (mPlayer.isAdaptive()) {

            mState = STATE.WILL_SWITCH;
            ConnectionManager.INSTANCE.playStream(connectionId, new Connection.PlayRequest(newStreamId, 0, 0));

        }
    }

    /**
     * Sets the surface for video output.
     *
     * @param surface for output video
     */
    public void setSurface(Surface surface) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Stored for the next player; a player that already exists keeps the surface it was given.
        this.mSurface = surface;
    }

    public void setListener(PlayerListener listener) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Like the surface, the listener reaches only connections and players created after this
        // call.
        this.mListener = listener;
    }

    public Size getSize() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Size of the current video track, or null before the first video buffer is played.
        if (mVideoStream != null) {
            return mVideoStream.getSize();
        }
        return null;
    }

    public String getVideoCodecMime() {
        // Returns an empty string until a track of that kind has been played.
        if (mVideoStream != null) {
            return mVideoStream.getCodecData().getMimeType();
        }
        return "";
    }

    public String getAudioCodecMime() {
        if (mAudioStream != null) {
            return mAudioStream.getCodecData().getMimeType();
        }
        return "";
    }

    /**
     * Track dimensions; equality compares width and height.
     */
    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public double getRatio() {
            // Width over height; for example, 1280x720 gives about 1.778. A height of 0 gives
            // Infinity, or NaN if width is 0 too.
            return ((double) width) / ((double) height);
        }

        @Override
        public String toString() {
            // Formats as width x height, e.g. "1280x720"; Locale.ENGLISH keeps the digits ASCII
            // whatever the device locale.
            return String.format(Locale.ENGLISH, "%1$dx%2$d", width, height);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Size size = (Size) o;

            if (width != size.width) return false;
            return height == size.height;
        }
    }

    /**
     * Snapshot of one track returned by getStreams; size stays null for types other than video.
     */
    public static class StreamInfo {
        public int id;
        public Size size;
        public int bandwidth;
        public String mimeType;
        public STREAM_TYPE type;
    }

    /**
     * Returns the streams of the given type for the connection
     */
    public List<StreamInfo> getStreams(final int connectionId, final STREAM_TYPE type) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Builds new StreamInfo objects from the connection's current stream info, in the order
        // ConnectionManager returns them; the id can be passed to playStream.
        List<StreamInfo> infos = new ArrayList<>();
        Collection<StreamBuffer> streams = ConnectionManager.INSTANCE.getStreamInfo(connectionId);
        for (StreamBuffer s : streams) {

            if (s.getType() == type) {
                StreamInfo info = new StreamInfo();
                info.id = s.getStreamId();
                info.type = s.getType();
                if (type == STREAM_TYPE.VIDEO) {
                    info.size = s.getSize();
                }
                info.bandwidth = s.getBandwidth();
                info.mimeType = s.getMimeType();

                infos.add(info);
            }
        }
        return infos;
    }

    public enum MODE {AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY}

    public enum ABR_MODE {AUTOMATIC, MANUAL}

    public enum CONNECTION_STATE {INITIALIZED, CONNECTED, SETUP, PLAY, DISCONNECTED, STEADY_SUPPORT_CHECK}

    public enum STATUS {SUCCESS, CONN_FAIL, AUTH_FAIL, HANDSHAKE_FAIL, CODEC_ERROR, NO_VIDEO_TRACK, NO_AUDIO_TRACK, NO_DATA, UNKNOWN_FAIL, STEADY_UNSUPPORTED}

    public enum PLAYBACK_STATE {BUFFERING, PLAYING, UPDATING_VIDEO, FAILED}

    public enum STREAM_TYPE {UNKNOWN, VIDEO, AUDIO}

    /**
     * Internal playback states moved by onBufferReady, onBufferRelease, the probe timer and
     * playVideoStream.
     */
    private enum STATE {INITIAL, PLAY_ONE, WILL_SWITCH, WILL_GO_DOWN, STARVATION, PROBE}

    /**
     * INITIAL lets the tick start a probe. IN_PROGRESS and DO_NEXT wait for measurements. DONE and
     * SUSPENDED keep the tick idle.
     */
    private enum STEP {INITIAL, IN_PROGRESS, DO_NEXT, DONE, SUSPENDED}

    private Player createPlayer(final int connectionId, Surface surface, StreamConfig config) {
        StreamBuffer stream;
        Player player;
        SCHEME scheme = findScheme(config.uri);
        Log.d(TAG, "scheme=" + scheme);
        Log.d(TAG, "audio/video mode=" + config.mode);

        // The V16 player is used below API 23 (M), for ICECAST URIs, when the config disables the
        // MediaSync API, or in video-only mode where isMediaSyncBanned says so. Otherwise the V23
        // player is used; both run on mHandler.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (scheme == SCHEME.ICECAST) || config.disableMediaSyncApi) {
            player = createPlayerV16(config);
        } else {
            if (isMediaSyncBanned(config.mode)) {
                player = createPlayerV16(config);
            } else {
                player = createPlayerV23(config);
            }
        }

        // Every setting comes from config and the current fields, so a player recreated after
        // starvation is set up like the first one.
        player.setListener(mListener);
        player.setBuffering(config.bufferingMs);
        player.setThreshold(config.thresholdMs);
        player.setSurface(surface);
        player.setMode(config.mode);
        player.setVolume(mGain);
        player.setSteadyMode(config.steady);

        // The last video track in set order bounds the player's video size; with no video tracks,
        // no bound is set.
        stream = findHigest(connectionId);
        if (stream != null) {
            player.setMaxVideoSize(stream.getSize());
        }

        return player;
    }

    static SCHEME findScheme(String mediaUri) {
        String scheme = Uri.parse(mediaUri).getScheme();
        if (scheme == null) {
            return SCHEME.UNKNOWN;
        }

        if (scheme.equalsIgnoreCase("sldp") || scheme.equalsIgnoreCase("sldps")
                || scheme.equalsIgnoreCase("ws") || scheme.equalsIgnoreCase("wss")) {
            return SCHEME.SLDP;
        }

        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            return SCHEME.ICECAST;
        }

        if (scheme.equalsIgnoreCase("srt")) {
            return SCHEME.SRT;
        }

        if (scheme.equalsIgnoreCase("rtmp") || scheme.equalsIgnoreCase("rtmps")) {
            return SCHEME.RTMP;
        }

        return SCHEME.UNKNOWN;
    }

    private boolean isMediaSyncBanned(MODE mode) {
        if (mode == MODE.VIDEO_ONLY) {
            // Only video-only mode can be banned. It is allowed just for the one manufacturer
            // named in the check, and only above API 23.
            return !Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
        }
        return false;
    }

    /**
     * Sets the playback volume.
     */
    public void setVolume(float gain) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        if (mPlayer != null) {
            mPlayer.setVolume(gain);
        }
        mGain = gain;
    }

    /**
     * Returns the playback volume.
     *
     * @return the current playback volume.
     */
    public float getVolume() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Prefers the live player's value; mGain is returned only when no player exists.
        if (mPlayer != null) {
            return mPlayer.getVolume();
        }
        return mGain;
    }

    private PlayerV23 createPlayerV23(StreamConfig config) {
        return new PlayerV23(mHandler);
    }

    private PlayerV16 createPlayerV16(StreamConfig config) {
        return new PlayerV16(mHandler);
    }

    /**
     * First track in set order, or null for an unknown connection. The set must be non-empty, as
     * TreeSet iteration throws NoSuchElementException when it is empty.
     */
    private StreamBuffer findLowest(int connectionId) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (videos == null) {
            return null;
        }

        return videos.iterator().next();
    }

    /**
     * Strictly lower neighbour in set order, or null at the bottom or for an unknown connection.
     */
    private StreamBuffer findLower(StreamBuffer stream) {
        NavigableSet<StreamBuffer> videos = mVideos.get(stream.getConnectionId());
        if (videos == null) {
            return null;
        }

        return videos.lower(stream);
    }

    /**
     * Last track in set order, read through a descending iterator, or null when the set is empty
     * or the connection is unknown.
     */
    private StreamBuffer findHigest(int connectionId) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (videos == null) {
            return null;
        }

        if (videos.descendingIterator().hasNext()) {
            return videos.descendingIterator().next();
        }

        return null;
    }

    /**
     * Strictly higher neighbour in set order, or null at the top or for an unknown connection.
     */
    private StreamBuffer findHigher(StreamBuffer stream) {
        NavigableSet<StreamBuffer> videos = mVideos.get(stream.getConnectionId());
        if (videos == null) {
            return null;
        }

        return videos.higher(stream);
    }
}
