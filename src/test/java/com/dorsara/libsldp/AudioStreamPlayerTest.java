/*
 * Checks the talkback player end to end. An active IncomingConnection with an SRT address on a
 * free local UDP port is stored in ObjectBox, and an ffmpeg process serves AAC audio at that
 * address. AudioStreamPlayer, built on a TextView and an ImageView, is then watched through the
 * indicator's text: it must reach the talkback_online string, leave it once the sender is killed,
 * and return to it after a new sender starts on the same port.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.renridex.streamer.AudioStreamPlayer;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.ObjectBoxAssume;
import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;

/** The app's talkback player: the stored active talkback connection plays, goes offline, retries. */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamPlayerTest {

    @Test(timeout = 90000)
    public void talkbackGoesOnlineThenOfflineThenRetries() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        AudioDecoderStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        int port = TestAudio.freeUdpPort();
        IncomingConnection connection = SettingsUtils.newIncomingConnection("Director", "srt://127.0.0.1:" + port);
        connection.active = true;
        ObjectBox.get().boxFor(IncomingConnection.class).put(connection);
        TextView indicator = new TextView(context);
        ImageView image = new ImageView(context);
        String online = context.getString(R.string.talkback_online);

        // The sender is already listening before the player is created, so the player's first
        // attempt can connect.
        Process sender = sender(port);
        AudioStreamPlayer player = AudioStreamPlayer.newInstance(indicator, image);
        assertNotNull(player);
        try {
            assertTrue(TestAudio.waitFor(() -> online.contentEquals(indicator.getText()), 20000));
            sender.destroy();
            assertTrue(TestAudio.waitFor(() -> !online.contentEquals(indicator.getText()), 20000));
            // The variable is reassigned so that the finally block kills this second process, not
            // the one already destroyed.
            sender = sender(port);
            // The player retries every 3 s and finds the sender again.
            assertTrue(TestAudio.waitFor(() -> online.contentEquals(indicator.getText()), 20000));
        } finally {
            player.release();
            sender.destroyForcibly();
        }
    }

    /**
     * Starts ffmpeg encoding the sine input to 64 kbit/s AAC in MPEG-TS as an SRT listener. It
     * returns only once the UDP port is bound, within 10 s; an IOException from the probe counts
     * as not yet bound.
     */
    private static Process sender(int port) throws Exception {
        List<String> args = new ArrayList<>(TestAudio.SINE_INPUT);
        args.addAll(List.of("-c:a", "aac", "-b:a", "64k", "-f", "mpegts", "srt://127.0.0.1:" + port + "?mode=listener"));
        Process p = TestAudio.ffmpeg(args);
        assertTrue(TestAudio.waitFor(() -> {
            try {
                return TestAudio.udpBound(port);
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000));
        return p;
    }
}
