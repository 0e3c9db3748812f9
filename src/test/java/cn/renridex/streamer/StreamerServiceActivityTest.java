/*
 * Tests the screen of the foreground streaming service through the Device helper: a preference is
 * set, the app is launched, and then the test taps views or notification actions by id or title.
 * It checks StreamerService state and the notification's action titles. The tests that need the
 * store bind local SRT receivers or senders to a free port and then wait for them with timeouts.
 * Some tests read the service again after an action, because it can end.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.renridex.streamer.start.Device;

/**
 * Streaming in the foreground service (the foreground-service setting on): the launcher opens the
 * service screen, the service keeps the streamer and its notification carries the controls.
 */
public class StreamerServiceActivityTest extends CameraScreenTestBase {

    /**
     * Runs before each test; commit writes synchronously, so the setting is in place before
     * launch().
     */
    @Before
    public void serviceMode() {
        prefs().edit().putBoolean(string(R.string.foreground_service_key), true).commit();
    }

    /**
     * This can be null once the service has ended, as the exit test asserts.
     */
    private StreamerService service() {
        return device.service(StreamerService.class);
    }

    private Notification notification() {
        return device.notification(service());
    }

    /**
     * Titles are collected in display order; a notification with null actions gives an empty list.
     */
    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        Notification n = notification();
        for (int i = 0; n.actions != null && i < n.actions.length; i++) {
            titles.add(n.actions[i].title.toString());
        }
        return titles;
    }

    private String notificationText() {
        // String.valueOf turns missing text into "null" instead of throwing.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void launcherOpensTheServiceScreenWithPreviewAndNotification() throws Exception {
        launch();
        assertTrue("front: " + device.front(), device.front() instanceof StreamerServiceActivity);
        assertNotNull(service().getStreamer());
        assertTrue(service().isStreamerReady());
        assertTrue(shown("btn_capture") && shown("btn_flip"));
        // When idle, the notification offers exactly Start and then Exit.
        assertEquals(List.of(string(R.string.action_title_start), string(R.string.action_title_exit)), actions());
    }

    @Test
    public void exitInTheNotificationStopsEverything() throws Exception {
        launch();
        // device.tap finds the notification action by its title.
        device.tap(string(R.string.action_title_exit));
        assertNull("no screen", device.front());
        assertNull("no service", service());
    }

    @Test
    public void withoutTheScreenTheServiceCountsDownAndReleasesTheCamera() throws Exception {
        launch();
        StreamerService service = service();
        device.back(); // the screen closes, the service stays
        assertNull(device.front());
        // Removing the %1$s placeholder leaves the fixed text that startsWith compares against.
        String countdown = string(R.string.idle_countdown_notification).replace("%1$s", "");
        waitUntil("countdown", () -> notificationText().startsWith(countdown), 5000);
        // The 70 s timeout covers the whole idle countdown before the streamer is released.
        waitUntil("camera released", () -> service.getStreamer() == null, 70000);
        // After the release, the countdown text is replaced by the timeout text.
        assertEquals(string(R.string.idle_timeout_notification), notificationText());
    }

    @Test
    public void muteFlipZoomTorchLockAndSnapshotGoThroughTheService() throws Exception {
        // The value "2" makes the volume keys zoom, which the VOLUME_UP check below relies on.
        prefs().edit().putString(string(R.string.volume_keys_action_key), "2").commit();
        launch();
        StreamerService service = service();
        device.tap("btn_mute");
        assertTrue(service.isMuted());
        device.tap("btn_mute");
        assertFalse(service.isMuted());

        device.tap("btn_flip");
        // Each flip toggles between camera ids "1" and "0".
        assertEquals("1", service.getStreamer().getActiveCameraId());
        device.tap("btn_flip");
        assertEquals("0", service.getStreamer().getActiveCameraId());

        device.key(android.view.KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue("zoom " + service.getZoom(), service.getZoom() > 1.1f);

        // The torch entry is tapped between two taps of btn_anti_shake, and the torch state is
        // read from the streamer.
        device.tap("btn_anti_shake");
        device.tap(string(R.string.torch));
        assertTrue(service.getStreamer().isTorchOn());
        device.tap("btn_anti_shake");

        // A long press on the preview sets a lock, which shows as the "lock" indicator and in the
        // active quick settings.
        device.longTap("surface_view");
        waitUntil("lock indicator", () -> shown("lock"), 3000);
        assertTrue(service.getActiveQuickSettings().hasActiveLock());

        device.tap("btn_shoot");
        String saved = string(R.string.saved_to).replace("%1$s", "");
        // The toast is matched by its prefix because the saved path follows it.
        waitUntil("saved toast", () -> toast() != null && toast().startsWith(saved), 5000);
    }

    @Test
    public void headsetNewsThatArrivesAsTheScreenLeavesIsDropped() throws Exception {
        prefs().edit().putBoolean(string(R.string.use_bluetooth_key), true).commit();
        launch();
        StreamerService service = service();
        // The receiver is called directly with an SCO "connected" broadcast, so work is queued for
        // the screen.
        service.mBluetoothScoStateReceiver.onReceive(service, new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        // The screen is detached before that queued work runs; the test passes only if audio
        // capture still becomes ready.
        service.detach(); // before the news posted to the screen runs
        waitUntil("audio capture", service::isStreamerReady, 5000);
    }

    // ---- jobs that need stored connections (the store) ----

    @Test
    public void recordingAndTalkbackInTheService() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        prefs().edit().putBoolean(string(R.string.mp4rec_key), true).commit();
        int port = freePort(true);
        // The stored talkback source calls the port on which the tone sender below listens.
        storeTalkback("Director", "srt://127.0.0.1:" + port);
        toneSender("srt://127.0.0.1:" + port + "?mode=listener");
        launch();
        String online = string(R.string.talkback_online);
        // The indicator has to show the online text, which proves talkback audio arrives.
        waitUntil("talkback online", () -> online.contentEquals(text("talkback_indicator").getText()), 20000);

        // mp4rec is on and no outgoing connection is stored, so capture starts a recording.
        device.tap("btn_capture");
        assertTrue(service().isRecordOn());
        waitUntil("rec indicator", () -> shown("rec_indicator"), 5000);
        // About 2 s of recording is taken before the second tap stops it and the saved toast
        // appears.
        device.waitFor(2000);
        device.tap("btn_capture");
        String saved = string(R.string.saved_to).replace("%1$s", "");
        waitUntil("saved toast", () -> toast() != null && toast().startsWith(saved), 10000);
    }

    @Test
    public void captureGoesLiveWithPauseAndTheNotificationsActions() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        int port = freePort(true);
        // The receiver listens, and the stored connection dials it as the caller.
        Receiver srt = receiver("-i", "srt://127.0.0.1:" + port + "?mode=listener");
        storeConnection("Cam SRT", "srt://127.0.0.1:" + port);
        launch();
        // The pause gives the receiver time to start listening before capture.
        device.waitFor(1000);

        device.tap("btn_capture");
        assertTrue(service().isBroadcastOn());
        waitUntil("video and audio at the receiver", srt::hasVideoAndAudio, 30000);
        // The status line must show a rate, which contains "bps".
        waitUntil("name and bitrate", () -> "Cam SRT".contentEquals(text("connection_name").getText())
                && text("connection_status").getText().toString().contains("bps"), 10000);
        // While live, the actions become Stop, Pause and Mute.
        assertEquals(List.of(string(R.string.action_title_stop), string(R.string.action_title_pause),
                string(R.string.action_title_mute)), actions());

        // A long tap on capture toggles pause both ways.
        device.longTap("btn_capture");
        assertTrue("paused", service().isPaused());
        device.longTap("btn_capture");
        assertFalse("resumed", service().isPaused());

        device.tap(string(R.string.action_title_mute));
        assertTrue(service().isMuted());
        device.tap(string(R.string.action_title_pause));
        assertTrue(service().isPaused());
        device.tap(string(R.string.action_title_stop));
        assertFalse(service().isBroadcastOn());
        // The receiver process exits once the stream ends.
        waitUntil("receiver sees the end", () -> !srt.process.isAlive(), 15000);
        assertTrue(actions().contains(string(R.string.action_title_start)));

        // A new receiver is needed because the first one exited.
        Receiver again = receiver("-i", "srt://127.0.0.1:" + port + "?mode=listener");
        device.waitFor(1000);
        device.tap(string(R.string.action_title_start));
        assertTrue(service().isBroadcastOn());
        waitUntil("live again", again::hasVideoAndAudio, 30000);
        // The capture button also stops a broadcast started from the notification.
        device.tap("btn_capture");
        assertFalse(service().isBroadcastOn());
    }

    @Test
    public void noStoredConnectionShowsNoUri() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        launch();
        device.tap("btn_capture");
        // Without a usable stored connection, capture only shows the no_uri toast.
        assertEquals(string(R.string.no_uri), toast());
        assertFalse(service().isBroadcastOn());
    }
}
