/*
 * Unit checks of codec records, the stream buffer and PlayerV16. AVC, HEVC and AAC sequence
 * headers must parse into sizes, rates and parameter sets. The buffer must store frames only in
 * PLAY state, trim them to MAX_DURATION_MS and release them on consumption, while AVC frames are
 * rewritten and held back until a key frame. PlayerV16's buffering and no-data thresholds are
 * tested with AAC frames decoded through AudioDecoderStandIn, observed as PCM written to
 * ShadowAudioTrack and as playback state events.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The buffer between connection and renderer, its thresholds, and the codec records it keeps. */
@RunWith(RobolectricTestRunner.class)
public class StreamBufferTest {
    /** An H.264 High profile SPS and PPS for 320x180 (coded 320x192, cropped); the SPS has 00 00 03. */
    private static final byte[] SPS = hex("6764000cacd941419f9f011000000300100000030320f1429960");
    private static final byte[] PPS = hex("68ebe3cb22c0");
    /** An HEVC Main SPS for 640x360 with two sub-layers; the second has a level but no profile. */
    private static final byte[] HEVC_SPS = hex("42010301600000030090000003000003005d40005aa00502016940");

    /**
     * Turns each pair of hex digits into one byte, so the length is halved; a trailing odd digit
     * would be ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void codecRecordsAreParsed() {
        ByteArrayOutputStream avcc = new ByteArrayOutputStream();
        // parseSeqHeader reads the parameter sets out of this configuration record, where each
        // set's length sits in the byte written just before it.
        avcc.write(new byte[]{1, 0x64, 0, 0x0c, (byte) 0xff, (byte) 0xe1, 0, (byte) SPS.length}, 0, 8);
        avcc.write(SPS, 0, SPS.length);
        avcc.write(new byte[]{1, 0, (byte) PPS.length}, 0, 3);
        avcc.write(PPS, 0, PPS.length);
        CodecData avc = CodecData.parseSeqHeader("video/avc", avcc.toByteArray());
        assertEquals(320, avc.getWidth());
        assertEquals(180, avc.getHeight());
        assertArrayEquals(SPS, avc.getSps());
        assertArrayEquals(PPS, avc.getPps());

        CodecData hevc = CodecData.newHevc(null, HEVC_SPS, null);
        assertEquals(640, hevc.getWidth());
        assertEquals(360, hevc.getHeight());

        CodecData aac = CodecData.parseSeqHeader("audio/mp4a-latm", new byte[]{0x11, (byte) 0x88}); // AAC LC 48 kHz mono
        assertEquals(48000, aac.getSampleRate());
        assertEquals(1, aac.getChannelCount());
        // A two-byte AVC record is too short to hold parameter sets, and parsing returns null
        // instead of throwing.
        assertNull(CodecData.parseSeqHeader("video/avc", new byte[]{1, 2}));
    }

    @Test
    public void framesAreKeptWhilePlayingWithinTheLimit() {
        StreamBuffer audio = StreamBuffer.createAudioBuffer();
        audio.setTimescale(1000);
        // The buffer starts outside PLAY, so this frame is discarded and not queued for later.
        audio.writeAacFrame(0, 0, new byte[]{1});
        assertNull("not stored before PLAY", audio.getItem(0));
        audio.setState(StreamBuffer.STATE.PLAY);
        // Writes 151 frames, one every 100 ms from 0 to 15000; older frames are trimmed so that
        // the stored span stays MAX_DURATION_MS.
        for (int t = 0; t <= 15000; t += 100) {
            audio.writeAacFrame(t, 0, new byte[]{(byte) t});
        }
        assertEquals(15000, audio.endTs().ptsMs());
        assertEquals(15000 - StreamBuffer.MAX_DURATION_MS, audio.startTs().ptsMs());
        // Earlier indexes were trimmed, so getItem(0) gives the oldest surviving frame, the one at
        // 5000 ms.
        BufferItem item = audio.getItem(0);
        assertEquals(5000, item.ts().ptsMs());
        // Consuming the item ten messages on, at 6000 ms, drops it and everything before it, so
        // the start moves to the next frame at 6100 ms.
        audio.onConsumed(audio.getItem(item.getMessageIndex() + 10));
        assertEquals(6100, audio.startTs().ptsMs());

        StreamBuffer video = StreamBuffer.createVideoBuffer();
        video.setState(StreamBuffer.STATE.PLAY);
        byte[] twoNals = {0, 0, 0, 2, 0x41, 1, 0, 0, 0, 1, 0x06};
        // A non-key frame that arrives before any key frame is discarded.
        video.writeAvcFrame(0, 0, twoNals, false);
        assertNull("waits for a key frame", video.getItem(0));
        // The second argument is added to the first, giving dts 40 and pts 120. Each 4-byte length
        // prefix comes out as a 00 00 00 01 start code.
        video.writeAvcFrame(40, 80, twoNals, true);
        BufferItem key = video.getItem(0);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 1, 0, 0, 0, 1, 0x06}, key.getData());
        assertEquals(120, key.ts().ptsMs());
        assertEquals(40, key.ts().dtsMs());
    }

    /**
     * PlayerV16 starts output only once bufferingMs of media is buffered, and fails with NO_DATA
     * once nothing has arrived for thresholdMs.
     */
    @Test(timeout = 60000)
    public void playbackWaitsForBufferingAndFailsAfterTheThreshold() throws Exception {
        AudioDecoderStandIn.install();
        // Collects all PCM handed to AudioTrack; writes and the later size checks both lock on
        // pcm.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener pcmListener = (track, data, format) -> {
            synchronized (pcm) {
                pcm.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(pcmListener);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        long[] failedAt = new long[1];
        Handler main = new Handler(Looper.getMainLooper());
        HandlerThread thread = new HandlerThread("player");
        thread.start();
        // The player runs on its own HandlerThread, while getHandler gives it a handler on the
        // main looper for listener events.
        PlayerV16 player = new PlayerV16(new Handler(thread.getLooper()));
        player.setListener(new SldpPlayer.PlayerListener() {
            @Override
            public void onConnectionStateChanged(int connectionId, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS error, JSONObject info) {
            }

            @Override
            public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS error, String errMessage) {
                events.add(state + " " + error);
                failedAt[0] = SystemClock.uptimeMillis();
            }

            @Override
            public Handler getHandler() {
                return main;
            }

            @Override
            public void onRtmpMeta(int connectionId, JSONObject meta) {
            }

            @Override
            public void onIcyMeta(int connectionId, byte[] data) {
            }
        });
        player.setMode(SldpPlayer.MODE.AUDIO_ONLY);
        player.setBuffering(1000);
        player.setThreshold(2000);
        try {
            List<byte[]> frames = TestAudio.frames(TestAudio.adts(2));
            StreamBuffer audio = StreamBuffer.createAudioBuffer();
            // At 48000 Hz each 1024-sample AAC frame lasts about 21.3 ms, so frame n is
            // timestamped n * 1024.
            audio.setTimescale(48000);
            audio.setState(StreamBuffer.STATE.PLAY);
            audio.setExtradata("audio/mp4a-latm", new byte[]{0x11, (byte) 0x88});
            int written = 0;
            for (; written < 24; written++) { // 512 ms
                audio.writeAacFrame(written * 1024L, 0, frames.get(written));
            }
            player.playAudio(audio);
            // With only 512 ms buffered, below the 1000 ms buffering target, no state event may
            // arrive within 1.5 s and no PCM may be written.
            assertFalse(events.toString(), TestAudio.waitFor(() -> !events.isEmpty(), 1500));
            assertEquals(0, pcm.size());

            // Frames 24 to 59 take the buffer past 1000 ms, so PLAYING SUCCESS must follow and PCM
            // output must begin.
            for (; written < 60; written++) { // 1280 ms
                audio.writeAacFrame(written * 1024L, 0, frames.get(written));
            }
            assertTrue(events.toString(), TestAudio.waitFor(() -> events.contains("PLAYING SUCCESS"), 10000));
            assertTrue(TestAudio.waitFor(() -> {
                synchronized (pcm) {
                    return pcm.size() > 0;
                }
            }, 5000));

            // One last frame and then silence. With a 2000 ms threshold, NO_DATA must come 2000 to
            // 4000 ms after this write, the upper bound leaving slack for scheduling. The input
            // must hold at least 61 frames.
            long lastWrite = SystemClock.uptimeMillis();
            audio.writeAacFrame(written * 1024L, 0, frames.get(written));
            assertTrue(events.toString(), TestAudio.waitFor(() -> events.contains("FAILED NO_DATA"), 10000));
            long stalledMs = failedAt[0] - lastWrite;
            assertTrue("failed after " + stalledMs + " ms", stalledMs >= 2000 && stalledMs < 4000);
        } finally {
            // The audio data listener was added on ShadowAudioTrack itself rather than on one
            // track, so it is removed here to keep it out of later tests.
            player.release();
            thread.quit();
            ShadowAudioTrack.removeAudioDataListener(pcmListener);
        }
    }
}
