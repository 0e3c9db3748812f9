/*
 * Runs one outgoing SRT or RIST stream on a worker thread, pulling frames from the owner's
 * MediaSource and sending them through the owner's SrtSender. startThread builds the codec setup
 * from the source formats, registers and connects the connection id, sends PAT/PMT, then loops
 * sending audio and video frames stamped relative to the first frame, resending PAT/PMT and
 * polling stats on timers. Any native call returning -1 ends the loop, and the finally block maps
 * the native error code to a status, closes and unregisters. disconnect closes before interrupting
 * and joining the worker, and the state flag lets close act only once.
 */
package com.dorsara.libstream;

import android.media.MediaFormat;

import com.dorsara.libsrtsender.CBytePerfMon;
import com.dorsara.libsrtsender.RistStatsSenderPeer;
import com.dorsara.libsrtsender.SrtSender;

import java.util.concurrent.TimeUnit;

class SrtStreamConnection extends BaseConnection {
    private static final String TAG = "SrtConnection";
    private static final int PAT_INTERVAL_MS = 100;
    private final int connectionId;
    private final ConnectionHost owner;
    private final SrtConfig srtConfig;
    private final RistConfig ristConfig;
    private final CBytePerfMon perfMon = new CBytePerfMon();
    private final RistStatsSenderPeer ristStats = new RistStatsSenderPeer();
    /**
     * Volatile because close writes it under the object lock while the worker loop reads it
     * without locking.
     */
    private volatile State state = State.ACTIVE;
    /**
     * Starts at 0, so the first getFrame call asks with time 0; afterwards it holds one past the
     * last frame's decode time.
     */
    private long nextFrameTime;
    private long lastPatTime;
    private long baseTimestamp = -1;
    private MediaFrame currentFrame;
    private static final byte[] AUD_NAL_UNIT = {0x00, 0x00, 0x00, 0x01, 0x09, (byte) 0xf0, 0x00, 0x00, 0x00, 0x01};
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final int STATS_INTERVAL_MS = 500;
    private long lastStatsTime;
    private Thread thread;

    SrtStreamConnection(int connectionId, ConnectionHost owner, SrtConfig srtConfig, RistConfig ristConfig) {
        this.connectionId = connectionId;
        this.owner = owner;
        this.srtConfig = srtConfig;
        this.ristConfig = ristConfig;
    }

    /**
     * Interrupts the worker and waits for it to finish. If the calling thread is itself
     * interrupted while joining, its interrupt flag is restored. The field is cleared in every
     * case, so a later startThread can create a new thread.
     */
    private void stopThread() {
        if (thread != null) {
            try {
                thread.interrupt();
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                thread = null;
            }
        }
    }

    /**
     * Does nothing while a worker already exists. All connection work runs on the new thread, so
     * this call returns at once and results arrive only through owner state callbacks.
     */
    void startThread() {
        if (thread != null) {
            return;
        }
        thread = new Thread() {
            @Override
            public void run() {
                notifyState(Streamer.CONNECTION_STATE.INITIALIZED, Streamer.STATUS.SUCCESS);
                MediaSource source = owner.getMediaSource();
                SrtSender sender = owner.getSrtSender();
                if (source == null || sender == null) {
                    notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                    return;
                }
                // At least one config must be non-null here, because ristConfig.mode is read
                // whenever srtConfig is null; SRT settings take precedence when both are set.
                Streamer.MODE mode = srtConfig != null ? srtConfig.mode : ristConfig.mode;
                // Defaults stay in place for the stream the mode leaves out. A zero codec type
                // goes to sendPatPmt, and the audio values are only passed to sendAacFrame, which
                // is not reached in VIDEO_ONLY mode.
                int videoCodecType = 0;
                int audioCodecType = 0;
                int audioProfile = 2;
                int sampleRateIdx = 0;
                int channelConfig = 0;
                byte[] nalData = {};
                if (mode != Streamer.MODE.AUDIO_ONLY) {
                    MediaSource.VideoFormat videoFormat = source.getVideoFormat();
                    if (videoFormat == null) {
                        notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                        return;
                    }
                    // Parameter sets sent along with each video frame
                    if (videoFormat.mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        videoCodecType = 0x1b;
                        byte[] spsData = ByteUtils.concat(videoFormat.sps, START_CODE);
                        byte[] ppsData = ByteUtils.concat(videoFormat.pps, START_CODE);
                        // Each parameter set is joined with a trailing START_CODE, so the prefix
                        // built here is sent ahead of every video frame's data.
                        nalData = ByteUtils.concat(
                                ByteUtils.concat(AUD_NAL_UNIT, spsData),
                                ppsData);
                    } else if (videoFormat.mimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                        videoCodecType = 0x24;
                        byte[] vpsData = ByteUtils.concat(videoFormat.vps, START_CODE);
                        byte[] spsData = ByteUtils.concat(videoFormat.sps, START_CODE);
                        byte[] ppsData = ByteUtils.concat(videoFormat.pps, START_CODE);
                        // Unlike the AVC branch, the HEVC prefix begins with a bare START_CODE
                        // rather than AUD_NAL_UNIT.
                        nalData = ByteUtils.concat(
                                ByteUtils.concat(
                                        ByteUtils.concat(START_CODE, vpsData),
                                        spsData),
                                ppsData);
                    } else {
                        // Only AVC and HEVC are accepted; any other video mime type ends the
                        // thread with a DISCONNECTED state before anything is registered.
                        notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                        return;
                    }
                }
                if (mode != Streamer.MODE.VIDEO_ONLY) {
                    MediaSource.AudioFormat2 audioFormat = source.getAudioFormat();
                    if (audioFormat == null) {
                        notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, Streamer.STATUS.UNKNOWN_FAIL);
                        return;
                    }
                    audioCodecType = 0x0f;
                    sampleRateIdx = audioFormat.sampleRateIndex;
                    channelConfig = audioFormat.channelConfig;
                    audioProfile = audioFormat.audioProfile;
                }
                // A one-element array so the native calls can write back an error code, which the
                // finally block reads after any exit from the try.
                int[] srtError = {0};
                int connectResult;
                Streamer.STATUS status = Streamer.STATUS.SUCCESS;
                try {
                    if (srtConfig != null) {
                        boolean encrypt = false;
                        if (srtConfig.passphrase != null) {
                            // Encryption is turned on only when the passphrase is 10 to 79
                            // characters long and pbkeylen is 16, 24 or 32. For example, an
                            // 8-character passphrase sends the stream unencrypted, though the
                            // passphrase is still passed to register.
                            if  (srtConfig.passphrase.length() >= 10 &&
                                    srtConfig.passphrase.length() <= 79 &&
                                    (srtConfig.pbkeylen == 16 || srtConfig.pbkeylen == 24 || srtConfig.pbkeylen == 32)) {
                                encrypt = true;
                            }
                        }
                        String strStreamId = null;
                        if (srtConfig.streamid != null) {
                            // A stream id that is empty or longer than 512 characters is replaced
                            // by null.
                            if (srtConfig.streamid.length() > 0  && srtConfig.streamid.length() <= 512) {
                                strStreamId = srtConfig.streamid;
                            }
                        }
                        sender.register(connectionId,
                                1,
                                encrypt,
                                srtConfig.passphrase,
                                srtConfig.pbkeylen,
                                srtConfig.latency,
                                srtConfig.maxbw,
                                strStreamId,
                                srtConfig.retransmitalgo);
                        connectResult = sender.srtConnect(connectionId, srtConfig.connectMode, srtConfig.host, srtConfig.port, srtError);
                    } else if (ristConfig != null) {
                        sender.ristRegister(connectionId, 1);
                        connectResult = sender.ristConnect(connectionId, ristConfig.uri,
                                ristConfig.profile.ordinal());
                    } else {
                        connectResult = -1;
                    }
                    // Also checks for a disconnect that happened while connecting, so a connection
                    // closed mid-connect is not reported as CONNECTED.
                    if (connectResult == -1 || state == SrtStreamConnection.State.CLOSED) {
                        throw new ConnectionLostException();
                    }
                    notifyState(Streamer.CONNECTION_STATE.CONNECTED, status);
                    if (sender.sendPatPmt(connectionId, videoCodecType, audioCodecType, srtError) == -1
                            || state == SrtStreamConnection.State.CLOSED) {
                        throw new ConnectionLostException();
                    }
                    lastPatTime = System.nanoTime();
                    lastStatsTime = System.nanoTime();
                    notifyState(Streamer.CONNECTION_STATE.SETUP, status);
                    // Once state is CLOSED the loop sends nothing and only spins until stopThread
                    // interrupts it.
                    while (!isInterrupted()) {
                        if (state == SrtStreamConnection.State.CLOSED) {
                            continue;
                        }
                        long now = System.nanoTime();
                        // Resends PAT/PMT once more than 100 ms have passed. For example, 101 ms
                        // after the last send a new one goes out before the next frame.
                        if (TimeUnit.NANOSECONDS.toMillis(now - lastPatTime) > PAT_INTERVAL_MS) {
                            if (sender.sendPatPmt(connectionId, videoCodecType, audioCodecType, srtError) == -1) {
                                throw new ConnectionLostException();
                            }
                            lastPatTime = now;
                        }

                        currentFrame = source.getFrame(nextFrameTime);
                        if (currentFrame == null) {
                            // No frame is ready yet; sleeping 1 ms keeps the loop from spinning
                            // hard, and an interrupt during the sleep leaves through the
                            // InterruptedException handler.
                            Thread.sleep(1);
                            continue;
                        }
                        // The next getFrame call asks with one past this frame's decode time.
                        nextFrameTime = currentFrame.getDecodeTime() + 1;
                        MediaFrame.FrameType frameType = currentFrame.getType();

                        // -1 marks "no base yet", so the first frame fixes the timeline and
                        // RECORD is reported only once, even when its presentation time is 0.
                        if (baseTimestamp == -1) {
                            baseTimestamp = currentFrame.getPresentationTime();
                            notifyState(Streamer.CONNECTION_STATE.RECORD, Streamer.STATUS.SUCCESS);
                        }
                        long pts = currentFrame.getPresentationTime() - baseTimestamp;
                        // Drops frames presented before the first frame. For example, with base
                        // 5000 a frame at 4900 gives pts -100 and is skipped.
                        if (pts < 0) {
                            continue;
                        }
                        // Frames of the type the mode excludes fall through both branches and are
                        // silently dropped.
                        if (frameType == MediaFrame.FrameType.AUDIO && mode != Streamer.MODE.VIDEO_ONLY) {
                            // Rechecked right before sending so no frame goes out after a
                            // concurrent disconnect has closed the native connection.
                            if (state == SrtStreamConnection.State.CLOSED) {
                                continue;
                            }
                            if (sender.sendAacFrame(connectionId, audioProfile, sampleRateIdx, channelConfig,
                                    pts, 1000000, currentFrame.getData(), mode == Streamer.MODE.AUDIO_ONLY, srtError) == -1) {
                                throw new ConnectionLostException();
                            }
                        } else if (frameType == MediaFrame.FrameType.VIDEO && mode != Streamer.MODE.AUDIO_ONLY) {
                            if (state == SrtStreamConnection.State.CLOSED) {
                                continue;
                            }
                            if (sender.sendVideoFrame(connectionId, videoCodecType, nalData, pts,
                                    1000000, currentFrame.getData(),
                                    currentFrame.isKeyFrame(), srtError) == -1) {
                                throw new ConnectionLostException();
                            }
                        }

                        // Stats are polled after every frame that reaches this point, including
                        // dropped ones, but only fetched when the interval has passed.
                        pollStats(sender);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ConnectionLostException unused) {} finally {
                    // Map the native error code to a connection status
                    switch (srtError[0]) {
                        case 1:
                            status = Streamer.STATUS.AUTH_FAIL;
                            break;
                        case 2:
                        case 3:
                            status = Streamer.STATUS.CONN_FAIL;
                            break;
                        default:
                            status = Streamer.STATUS.UNKNOWN_FAIL;
                            break;
                    }
                    close(status);
                    // Unregisters on every exit path after registration, including early failures
                    // of the connect step.
                    sender.unregister(connectionId);
                }
            }
        };
        thread.start();
    }

    @Override
    CBytePerfMon getPerfMon() {
        // Own SRT counters are returned only for SRT connections; RIST connections fall back to
        // the base class value.
        return srtConfig == null ? super.getPerfMon() : perfMon;
    }

    @Override
    void disconnect() {
        // Closing first marks the state CLOSED, so the worker stops sending before it is
        // interrupted and joined.
        close(Streamer.STATUS.SUCCESS);
        stopThread();
    }

    private void notifyState(Streamer.CONNECTION_STATE connectionState, Streamer.STATUS status) {
        if (owner != null) {
            owner.onConnectionStateChanged(connectionId, connectionState, status);
        }
    }

    /**
     * Synchronized so the worker and a disconnecting thread cannot both run it. Only the first
     * call closes the native connection and reports DISCONNECTED, with that first call's status.
     */
    private synchronized void close(Streamer.STATUS status) {
        if (state != State.CLOSED) {
            state = State.CLOSED;
            SrtSender sender = owner.getSrtSender();
            if (sender != null) {
                sender.srtClose(connectionId);
            }
            notifyState(Streamer.CONNECTION_STATE.DISCONNECTED, status);
        }
    }

    /**
     * Fetches native stats once more than 500 ms have passed. The stats objects are filled while
     * holding their own lock, so readers that lock the same object never see a half-written
     * update. A -1 result is treated as a lost connection and ends the worker loop.
     */
    private void pollStats(SrtSender sender) throws ConnectionLostException {
        long now = System.nanoTime();
        if (TimeUnit.NANOSECONDS.toMillis(now - lastStatsTime) > STATS_INTERVAL_MS) {
            int result = -1;
            if (srtConfig != null) {
                synchronized (perfMon.lock) {
                    result = sender.getSrtStats(connectionId, perfMon);
                }
            } else if (ristConfig != null) {
                synchronized (ristStats.lock) {
                    result = sender.getRistStatsSenderPeer(connectionId, ristStats);
                }
            }
            if (result == -1) {
                throw new ConnectionLostException();
            }
            lastStatsTime = now;
        }
    }

    @Override
    RistStatsSenderPeer getRistStats() {
        // RIST counters are returned only for RIST connections; SRT connections fall back to the
        // base class value.
        return ristConfig == null ? super.getRistStats() : ristStats;
    }

    /**
     * Thrown only to leave the worker loop; the finally block does all the cleanup and reporting.
     */
    private static class ConnectionLostException extends Exception {
    }

    private enum State {
        ACTIVE,
        CLOSED
    }

}
