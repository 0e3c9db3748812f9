/*
 * Receives an SRT stream through the shared SrtSender and feeds its video and audio into
 * StreamBuffers for the player. start() runs a background thread that registers with the sender,
 * connects, then polls receive() until the connection is closed or the thread is interrupted,
 * creating a buffer for each stream pid it discovers. The sender calls back into
 * processVideoMessage and processAudioMessage, which fetch codec configuration records lazily and
 * drop frames until one parses. close() is the single idempotent teardown, reached from release()
 * and from the thread's finally block, and the volatile state it sets ends the receive loop.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Log;

import com.dorsara.libsrtsender.SrtSender;

import java.util.ArrayList;
import java.util.Collection;

class SrtConnection extends Connection implements SrtSender.SrtListener {
    private final String TAG = "SrtConnection";
    /**
     * Fetched once at construction; if it is null, the thread reports a failed connection and
     * never connects.
     */
    private final SrtSender sender = ConnectionManager.INSTANCE.getSrtSender();
    private final SrtConfig mConfig;
    /**
     * Volatile because close() may set it on the caller's thread while the sender thread reads it
     * in its loop.
     */
    private volatile SRT_STATE mState = SRT_STATE.ACTIVE;

    /**
     * Zero means the pid has not been reported yet; the discovery step in start() relies on that.
     */
    private int videoPid;
    private int videoType;
    private StreamBuffer videoStream;

    private int audioPid;
    private int audioType;
    private StreamBuffer audioStream;

    /**
     * Static, so one value is shared by every SrtConnection: it starts at 1, becomes 50 the first
     * time any connection finds a stream, and is passed to receive() as the chunk count.
     */
    private static int numChunks = 1;

    /**
     * Set only once, so a second start() returns early and a finished connection cannot be
     * restarted.
     */
    private Thread mSenderThread;

    SrtConnection(final int connectionId, SrtConfig conf) {
        connectionId_ = connectionId;
        mConfig = conf;
    }

    @Override
    void release() {
        close(SldpPlayer.STATUS.SUCCESS);
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, streamId));
        // Ids are fixed by the init methods, 1 for video and 2 for audio; any other id, or a
        // stream not yet discovered, gives null.
        if (videoStream != null && videoStream.getStreamId() == streamId) {
            return videoStream;
        } else if (audioStream != null && audioStream.getStreamId() == streamId) {
            return audioStream;
        }
        return null;
    }

    private void initVideoStream() {
        videoStream = StreamBuffer.createVideoBuffer();
        // Timestamps from the sender are written unchanged, so they are read at 90000 ticks per
        // second.
        videoStream.setTimescale(90000);
        videoStream.setConnectionId(connectionId_);
        videoStream.setStreamId(1);
        // A -1 by -1 placeholder until setExtradata stores the parsed width and height.
        videoStream.setSize(new SldpPlayer.Size(-1, -1));
        videoStream.setState(StreamBuffer.STATE.PLAY);
        videoStream.setStream("VIDEO");
    }

    private void initAudioStream() {
        audioStream = StreamBuffer.createAudioBuffer();
        audioStream.setTimescale(90000);
        audioStream.setConnectionId(connectionId_);
        audioStream.setStreamId(2);
        audioStream.setState(StreamBuffer.STATE.PLAY);
        audioStream.setStream("AUDIO");
    }

    private void setExtradata(StreamBuffer streamBuffer, CodecData codecData) {
        // A null result leaves the buffer without codec data, so the frame callbacks try again on
        // the next frame.
        if (codecData != null) {
            streamBuffer.setCodecData(codecData);
            streamBuffer.setSize(new SldpPlayer.Size(codecData.getWidth(), codecData.getHeight()));
        }
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // A new list on each call, holding only the streams discovered so far; it is empty before
        // any pid is found.
        final Collection<StreamBuffer> info = new ArrayList<>();
        if (videoStream != null) {
            info.add(videoStream);
        }
        if (audioStream != null) {
            info.add(audioStream);
        }
        return info;
    }

    void start() {
        if (mSenderThread != null) {
            return;
        }
        mSenderThread = new Thread() {
            @Override
            public void run() {
                // Reported before the null check, so a missing sender yields INITIALIZED then
                // DISCONNECTED; that early return skips the finally block, so mState stays ACTIVE.
                notifyOnStateChange(SldpPlayer.CONNECTION_STATE.INITIALIZED, SldpPlayer.STATUS.SUCCESS);
                if (sender == null) {
                    notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, SldpPlayer.STATUS.UNKNOWN_FAIL);
                    return;
                }
                sender.addListener(connectionId_, SrtConnection.this);
                // Encryption is on only for a passphrase of 10 to 64 characters and a key length
                // of 16, 24 or 32; otherwise register gets false.
                boolean useEnryption = mConfig.passphrase != null && mConfig.passphrase.length() >= 10 && mConfig.passphrase.length() <= 64 &&
                        (mConfig.pbkeylen == 16 || mConfig.pbkeylen == 24 || mConfig.pbkeylen == 32);
                String streamId = null;
                // A stream id is passed only when it has 1 to 512 characters; otherwise null is
                // passed.
                if (mConfig.streamid != null && mConfig.streamid.length() > 0 && mConfig.streamid.length() <= 512) {
                    streamId = mConfig.streamid;
                }
                // One-element array so the sender can write back a result code, which the finally
                // block maps to a disconnect status.
                int[] result_code = new int[1];
                result_code[0] = 0;
                try {
                    sender.register(connectionId_, 2, useEnryption, mConfig.passphrase, mConfig.pbkeylen, mConfig.latency, mConfig.maxbw, streamId);
                    if (sender.srtConnect(connectionId_, mConfig.connectMode, mConfig.host, mConfig.port, result_code) == -1) {
                        throw new SrtError();
                    }
                    // close() can run while srtConnect blocks, and this check keeps a connection
                    // closed in the meantime from being reported as CONNECTED.
                    if (mState == SRT_STATE.CLOSED ) {
                        throw new SrtError();
                    }
                    notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
                    while (!isInterrupted()) {
                        // After close the loop ends; it never reads from a closed connection.
                        if (mState == SRT_STATE.CLOSED) {break;}
                        int bytes = sender.receive(connectionId_, SrtConnection.numChunks, result_code);
                        // -1 ends the loop through SrtError; 0 means nothing arrived, so the
                        // thread waits 100 ms before polling again.
                        if (bytes == -1) {
                            throw new SrtError();
                        }
                        if (bytes == 0) {
                            sleep(100);
                            continue;
                        }
                        // Stream ids are looked up until both pids are known, so a pid that
                        // shows up after the other one still gets its stream.
                        if (videoPid == 0 || audioPid == 0) {
                            int[] pids = new int[2];
                            int[] types = new int[2];
                            sender.getActualIds(connectionId_, pids, types);
                            // Computed before the pid fields are assigned, because the assignments
                            // make these conditions false. Example: pids {256, 0} create only
                            // video with found true; a later {256, 257} creates audio, and found
                            // is true again, so onStreamInfoReceived fires once per batch of new
                            // streams.
                            boolean found = (videoPid == 0 && pids[0] > 0) || (audioPid == 0 && pids[1] > 0);
                            if (videoPid == 0 && pids[0] > 0) {
                                videoPid = pids[0];
                                videoType = types[0];
                                initVideoStream();
                                Log.d(TAG, String.format("Has video stream pid=%d type=%d", videoPid, videoType));
                            }
                            if (audioPid == 0 && pids[1] > 0) {
                                audioPid = pids[1];
                                audioType = types[1];
                                initAudioStream();
                                Log.d(TAG, String.format("Has audio stream pid=%d type=%d", audioPid, audioType));
                            }
                            if (found) {
                                onStreamInfoReceived();
                                SrtConnection.numChunks = 50;
                            }
                        }
                    }
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag that sleep() cleared.
                    Thread.currentThread().interrupt();
                } catch (SrtError srtError) {
                    // connection failed or dropped; the final status comes from the result code
                } finally {
                    SldpPlayer.STATUS status;
                    // Codes 1, 2 and 3 pick a specific failure; anything else, including 0 after
                    // the loop ends normally, becomes UNKNOWN_FAIL. If release() already closed
                    // with SUCCESS, this close() does nothing.
                    if (result_code[0] == 1) {
                        status = SldpPlayer.STATUS.AUTH_FAIL;
                    } else if (result_code[0] == 2) {
                        status = SldpPlayer.STATUS.HANDSHAKE_FAIL;
                    } else if (result_code[0] == 3) {
                        status = SldpPlayer.STATUS.CONN_FAIL;
                    } else {
                        status = SldpPlayer.STATUS.UNKNOWN_FAIL;
                    }
                    close(status);
                    // Runs after close(), so srtClose has been issued for this id before it is
                    // unregistered.
                    sender.unregister(connectionId_);
                    sender.removeListener(connectionId_);
                }
            }
        };
        mSenderThread.start();
    }

    private synchronized void close(SldpPlayer.STATUS status) {
        // Checked under the lock, so only the first caller closes the socket and sends
        // DISCONNECTED.
        if (mState != SRT_STATE.CLOSED) {
            mState = SRT_STATE.CLOSED;
            SrtSender srtSender = ConnectionManager.INSTANCE.getSrtSender();
            if (srtSender != null) {
                srtSender.srtClose(connectionId_);
            }
            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, status);
        }
    }

    private void getVideoConfigRecord(SrtSender sender) {
        // Only types 27 and 36 are handled; with any other type the codec data stays null and
        // every video frame is dropped.
        switch (videoType) {
            case 27: { // H.264
                byte[] conf0 = sender.getConfigRecord(connectionId_, 0);
                if (conf0 != null) {
                    CodecData codecData = CodecData.parseSeqHeader(MediaFormat.MIMETYPE_VIDEO_AVC, conf0);
                    setExtradata(videoStream, codecData);
                }
                break;
            }
            case 36: { // HEVC
                // Record 1 is required; records 2 and 3 are passed as returned, which may be null.
                byte[] conf1 = sender.getConfigRecord(connectionId_, 1);
                if (conf1 != null) {
                    byte[] conf2 = sender.getConfigRecord(connectionId_, 2);
                    byte[] conf3 = sender.getConfigRecord(connectionId_, 3);
                    CodecData codecData = CodecData.newHevc(conf1, conf2, conf3);
                    setExtradata(videoStream, codecData);
                }
                break;
            }
        }
    }

    private void getAudioHeader(SrtSender sender) {
        byte[] conf = sender.getConfigRecord(connectionId_, 4);
        if (conf != null) {
            CodecData codecData = CodecData.parseSeqHeader(MediaFormat.MIMETYPE_AUDIO_AAC, conf);
            setExtradata(audioStream, codecData);
        }
    }

    @Override
    public void processVideoMessage(byte[] bytes, long pts, long dts, boolean keyFrame) {
        if (videoStream == null) {return;}
        // Frames arriving before a config record parses are dropped. Example offset: pts 93003 and
        // dts 90000 give 3003 ticks.
        if (videoStream.getCodecData() == null) {
            getVideoConfigRecord(sender);
        }
        if (videoStream.getCodecData() == null) {return;}
        // Written as the decoding time and the composition offset, as RTMP writes it.
        videoStream.writeAvcFrame(dts, (int) (pts - dts), bytes, keyFrame);
    }

    @Override
    public void processAudioMessage(byte[] bytes, long pts) {
        if (audioStream == null) {return;}
        // Types 3 and 4 are written as MP3 frames without codec data, type 15 needs the AAC header
        // first, and other types are ignored; the offset is 0 because audio carries only pts.
        switch (audioType) {
            case 3:
            case 4:
                audioStream.writeMp3Frame(pts, 0, bytes);
                break;
            case 15: // AAC
                if (audioStream.getCodecData() == null) {
                    getAudioHeader(sender);
                }
                if (audioStream.getCodecData() == null) {return;}
                audioStream.writeAacFrame(pts, 0, bytes);
                break;
        }
    }

    @Override
    long getBytesRecv() {
        return 0L;
    }

    @Override
    long getBytesSent() {
        return 0L;
    }

    private enum SRT_STATE {
        ACTIVE, CLOSED
    }

    /**
     * Used only to jump from the loop to the finally block, where the status is chosen.
     */
    private static class SrtError extends Exception {}

}
