/*
 * Tests the launcher and the phone camera screen by driving Device as a user would, then reading
 * views, private fields, stored preferences and the last camera request recorded by the
 * capture-session shadow. Each test launches on its own and usually waits for capture before
 * acting. The tests after the marked divider store connections in ObjectBox and check real
 * delivery with ffmpeg receivers, retries, MP4 recording, talkback and the auth-code flow.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.device.ShadowFrameCaptureSession;

/**
 * The launcher and the phone camera screen streaming in the activity, one test per job, through
 * the screen. Tests that need stored connections need the store (ObjectBox).
 */
public class MainActivityTest extends CameraScreenTestBase {

    /**
     * Every helper that goes through this check fails at once if another screen has come to the
     * front.
     */
    private MainActivity screen() {
        assertTrue("front: " + device.front(), device.front() instanceof MainActivity);
        return (MainActivity) device.front();
    }

    private StreamerGL streamer() {
        return (StreamerGL) screen().mStreamer;
    }

    @Test
    public void launcherShowsTheCameraScreenWithPreviewButtonsAndStatus() throws Exception {
        launch();
        MainActivity screen = screen();
        // launch() waits only for a frame-rate reading, so audio capture is checked separately
        // here.
        assertTrue(screen.isVideoCaptureStarted() && screen.isAudioCaptureStarted());
        assertNotNull(streamer());
        for (String id : new String[]{"surface_view", "btn_capture", "btn_mute", "btn_flip", "btn_shoot",
                "btn_anti_shake", "camera_button", "btn_switch_auth_code"}) {
            assertTrue(id, shown(id));
        }
        assertTrue(text("fps").getText().toString().endsWith("fps"));
        // The battery text is whatever the test environment reports for the battery level.
        assertEquals("80%", text("battery_text").getText().toString());
        // the talkback fragment in its container
        assertEquals(string(R.string.talkback_offline), text("talkback_text").getText().toString());
    }

    @Test
    public void launcherAsksForTheCameraAndMicrophoneFirst() throws Exception {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS};
        // With all three denied, the launch stops at the system permission request and capture
        // does not start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        device = cn.renridex.streamer.start.Device.launch();
        // the system's permission screen in front
        android.content.Intent request = device.foreign();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Arrays.asList(permissions),
                Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // The front is the system's screen, so the camera screen is taken from the application's
        // current activity instead.
        MainActivity screen = (MainActivity) ((LarixApplication) RuntimeEnvironment.getApplication()).getCurrentActivity();
        assertNull("no capture before the answer", screen.mStreamer);

        // the user allows them and the screen closes with its answer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The grant is made before the request screen closes, so the result the screen receives
        // finds the permissions granted.
        device.cancel();
        waitUntil("capture started", () -> screen().isVideoCaptureStarted() && screen().isAudioCaptureStarted(), 10000);
    }

    @Test
    public void launcherOpensTheUsbScreenWhenTheUsbCameraIsChosen() throws Exception {
        // A stored USB choice sends the launcher straight to the USB screen, which also carries
        // the talkback status.
        prefs().edit().putBoolean(string(R.string.usb_camera_key), true).commit();
        device = cn.renridex.streamer.start.Device.launch();
        assertTrue("front: " + device.front(), device.front() instanceof UsbCameraActivity);
        assertEquals(string(R.string.talkback_offline), text("talkback_text").getText().toString());
    }

    @Test
    public void cameraButtonSwitchesToTheUsbScreenAndBack() throws Exception {
        launch();
        device.tap("camera_button");
        assertTrue("front: " + device.front(), device.front() instanceof UsbCameraActivity);
        // The camera button switches screens and also stores the choice, which is cleared again on
        // the way back.
        assertTrue(prefs().getBoolean(string(R.string.usb_camera_key), false));
        device.tap("camera_button");
        waitUntil("camera screen", () -> device.front() instanceof MainActivity, 5000);
        assertFalse(prefs().getBoolean(string(R.string.usb_camera_key), true));
    }

    @Test
    public void muteSilencesTheMicrophone() throws Exception {
        launch();
        // The level array is read once and then polled, so these checks rely on the meter updating
        // that same array.
        float[] levels = ReflectionHelpers.getField(device.find("audio_level_meter"), "mLevels");
        waitUntil("tone on the meter", () -> levels[0] > 0.3f, 3000);
        device.tap("btn_mute");
        assertTrue(screen().mIsMuted);
        // Muting has to bring the level fully to 0, not just lower it.
        waitUntil("silence on the meter", () -> levels[0] == 0, 5000);
        device.tap("btn_mute");
        assertFalse(screen().mIsMuted);
        waitUntil("tone again", () -> levels[0] > 0.3f, 3000);
    }

    @Test
    public void flipSwitchesToTheFrontCamera() throws Exception {
        launch();
        // Flipping changes the streamer's camera id, and the wait confirms that the session's
        // repeating request moved to camera "1" as well.
        assertEquals("0", streamer().getActiveCameraId());
        device.tap("btn_flip");
        assertEquals("1", streamer().getActiveCameraId());
        waitUntil("front camera repeating", () -> "1".equals(ShadowFrameCaptureSession.lastRepeatingCameraId()), 5000);
    }

    @Test
    public void volumeKeyAndPinchZoom() throws Exception {
        prefs().edit().putString(string(R.string.volume_keys_action_key), "2").commit();
        launch();
        device.key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue("zoom " + streamer().getZoom(), streamer().getZoom() > 1.1f);
        device.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // One step up and one step down comes back to zoom 1, within 0.01.
        assertEquals(1f, streamer().getZoom(), 0.01f);

        pinch(device.find("surface_view"), 100, 300);
        // A pinch from a 100 to a 300 pixel spread must zoom further than a single key press.
        assertTrue("zoom " + streamer().getZoom(), streamer().getZoom() > 1.3f);
        waitUntil("crop region", () -> {
            Rect crop = ShadowFrameCaptureSession.lastRepeatingRequest().get(CaptureRequest.SCALER_CROP_REGION);
            // A crop narrower than that width shows that the zoom reached the camera request, not
            // just the streamer's value.
            return crop != null && crop.width() < 3500;
        }, 5000);
    }

    /** Two fingers moving apart on the view. */
    private void pinch(View view, int fromSpan, int toSpan) {
        // The gesture is centred on the view in window coordinates and sent to the root view, so
        // it travels the normal touch path.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float cx = at[0] + view.getWidth() / 2f;
        float cy = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
        // The second finger's index is put in the pointer-index bits of the action.
        root.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
        // Moves step the spread by 20 pixels: 100, 120 and so on up to 300, which is eleven moves.
        for (int span = fromSpan; span <= toSpan; span += 20) {
            root.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 2, cx, cy, span));
        }
        root.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
        root.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
        // settle lets the gesture's effects run before zoom is read.
        device.settle();
    }

    private static MotionEvent event(long down, int action, int pointers, float cx, float cy, int span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half the spread left of the centre and finger 1 half to the right, so
            // the distance between them equals the spread.
            coords[i].x = cx + (i == 0 ? -span / 2f : span / 2f);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The remaining arguments are no meta or button state, a precision of 1 on both axes,
        // device 0, no edge flags, a touchscreen source and no flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void torchFromQuickSettings() throws Exception {
        launch();
        // The quick settings panel opens from this button.
        device.tap("btn_anti_shake");
        assertTrue(shown("quick_settings"));
        device.tap(string(R.string.torch));
        assertTrue(streamer().isTorchOn());
        // The torch must also reach the camera as FLASH_MODE_TORCH in the repeating request, not
        // only as the streamer's flag.
        waitUntil("torch in the request", () -> Integer.valueOf(CameraMetadata.FLASH_MODE_TORCH)
                .equals(ShadowFrameCaptureSession.lastRepeatingRequest().get(CaptureRequest.FLASH_MODE)), 5000);
        device.tap(string(R.string.torch));
        assertFalse(streamer().isTorchOn());
    }

    @Test
    public void longPressOnThePreviewLocksFocusExposureAndWhiteBalance() throws Exception {
        launch();
        // A long press on the preview shows the lock text and switches focus, exposure and white
        // balance off in the request; a second long press undoes it.
        device.longTap("surface_view");
        waitUntil("lock indicator", () -> shown("lock"), 3000);
        assertTrue(text("lock").getText().length() > 0);
        waitUntil("manual focus, exposure and white balance in the request", () -> {
            CaptureRequest request = ShadowFrameCaptureSession.lastRepeatingRequest();
            return Integer.valueOf(CameraMetadata.CONTROL_AF_MODE_OFF).equals(request.get(CaptureRequest.CONTROL_AF_MODE))
                    && Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_OFF).equals(request.get(CaptureRequest.CONTROL_AE_MODE))
                    && Integer.valueOf(CameraMetadata.CONTROL_AWB_MODE_OFF).equals(request.get(CaptureRequest.CONTROL_AWB_MODE));
        }, 5000);
        device.longTap("surface_view");
        waitUntil("unlocked", () -> !shown("lock"), 3000);
    }

    @Test
    public void snapshotIsSaved() throws Exception {
        launch();
        device.tap("btn_shoot");
        // Dropping the placeholder leaves the toast's fixed prefix, so what follows it is the
        // saved file's path under external storage.
        String saved = string(R.string.saved_to).replace("%1$s", "");
        waitUntil("saved toast", () -> toast() != null && toast().startsWith(saved), 5000);
        File file = new File(android.os.Environment.getExternalStorageDirectory(), toast().substring(saved.length()));
        assertTrue(file + " written", file.length() > 0);
    }

    @Test
    public void gridFollowsTheDisplaySettings() throws Exception {
        prefs().edit().putBoolean(string(R.string.show_grid_key), true).commit();
        launch();
        // Switching the preference alone does nothing until refreshGrid reads it again.
        assertTrue(ReflectionHelpers.<Boolean>getField(screen().mGrid, "mDrawGrid"));
        prefs().edit().putBoolean(string(R.string.show_grid_key), false).commit();
        screen().refreshGrid();
        assertFalse(ReflectionHelpers.<Boolean>getField(screen().mGrid, "mDrawGrid"));
    }

    @Test
    public void bluetoothMicrophoneStartsWhenTheHeadsetConnects() throws Exception {
        // The Bluetooth setting is turned on through Settings → Audio, and two backs return to the
        // camera screen.
        launch();
        device.tap("btn_settings");
        device.tap(string(R.string.pref_fragment_header_audio));
        device.tap(string(R.string.pref_title_use_bluetooth));
        device.back();
        device.back();
        waitUntil("camera screen", () -> device.front() instanceof MainActivity && screen().isVideoCaptureStarted(), 10000);
        assertFalse("no audio before the headset", screen().isAudioCaptureStarted());
        device.tap("btn_capture");
        // Without a connected headset, capture is refused with this toast.
        assertEquals(string(R.string.no_bluetooth), toast());

        // The SCO connected broadcast is what starts audio capture, followed by a confirming
        // toast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        waitUntil("audio capture", () -> screen().isAudioCaptureStarted(), 5000);
        assertEquals(string(R.string.bluetooth_connected), toast());
    }

    // ---- jobs that need stored connections (the store) ----

    @Test
    public void captureGoesLiveToSrtAndRtmpReceiversAndStops() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        // SRT runs over UDP and RTMP over TCP, so each gets a free port of its own kind.
        int srtPort = freePort(true);
        int rtmpPort = freePort(false);
        Receiver srt = receiver("-i", "srt://127.0.0.1:" + srtPort + "?mode=listener");
        // The RTMP receiver listens on its port, so the app connects to it.
        Receiver rtmp = receiver("-listen", "1", "-i", "rtmp://127.0.0.1:" + rtmpPort + "/live/cam1");
        storeConnection("Cam SRT", "srt://127.0.0.1:" + srtPort);
        storeConnection("Cam RTMP", "rtmp://127.0.0.1:" + rtmpPort + "/live/cam1");
        launch();
        device.waitFor(1000); // the receivers listen

        device.tap("btn_capture");
        assertTrue(screen().mBroadcastOn);
        // Both receivers must log H.264 video and AAC audio before the status rows are checked.
        waitUntil("video and audio at both receivers", () -> srt.hasVideoAndAudio() && rtmp.hasVideoAndAudio(), 30000);
        waitUntil("names and bitrates", () -> {
            String names = text("connection_name").getText() + " " + text("connection_name1").getText();
            return names.contains("Cam SRT") && names.contains("Cam RTMP")
                    && text("connection_status").getText().toString().contains("bps")
                    && text("connection_status1").getText().toString().contains("bps");
        }, 10000);
        assertTrue(text("fps").getText().toString().endsWith("fps"));
        assertTrue(shown("broadcast_time"));

        device.tap("btn_capture");
        assertFalse(screen().mBroadcastOn);
        // Stopping closes both streams, and each ffmpeg receiver exits when its input ends.
        waitUntil("receivers see the end", () -> !srt.process.isAlive() && !rtmp.process.isAlive(), 15000);
        assertFalse(shown("broadcast_time"));
    }

    @Test
    public void noStoredConnectionShowsNoUri() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        launch();
        device.tap("btn_capture");
        // Capture with no stored connection only shows this toast and stays off air.
        assertEquals(string(R.string.no_uri), toast());
        assertFalse(screen().mBroadcastOn);
    }

    /** Capture with a stored connection to a port no one listens on, until its error is shown. */
    private void liveWithoutReceiver(int port) throws InterruptedException {
        storeConnection("Cam", "srt://127.0.0.1:" + port);
        launch();
        device.tap("btn_capture");
        String error = string(R.string.connection_status_fail).replace("%1$s", "Cam");
        waitUntil("error text", () -> error.equals(toast()), 15000);
    }

    @Test
    public void failingReceiverShowsTheErrorAndRetries() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        int port = freePort(true);
        liveWithoutReceiver(port);
        // After the failure the broadcast stays on with a retry pending, and a receiver started
        // afterwards gets the stream.
        assertTrue("a retry is due", screen().mRetryPending > 0 && screen().mBroadcastOn);
        Receiver srt = receiver("-i", "srt://127.0.0.1:" + port + "?mode=listener");
        waitUntil("the retry reaches the receiver", srt::hasVideoAndAudio, 30000);
        device.tap("btn_capture");
    }

    @Test
    public void aRetryDueWhenTheBroadcastStopsIsDroppedWithIt() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        int port = freePort(true);
        liveWithoutReceiver(port);
        Receiver srt = receiver("-i", "srt://127.0.0.1:" + port + "?mode=listener");
        Thread.sleep(1000); // the receiver listens; the main looper's clock stands still
        device.tap("btn_capture"); // stopped and started again while the retry is due
        device.tap("btn_capture");
        // For five seconds the pending-retry count is checked never to drop below zero after the
        // old retry is dropped along with its broadcast.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            assertTrue("retries pending: " + screen().mRetryPending, screen().mRetryPending >= 0);
            device.waitFor(50);
        }
        waitUntil("the new broadcast reaches the receiver", srt::hasVideoAndAudio, 30000);
        device.tap("btn_capture");
    }

    @Test
    public void recordingWritesAnMp4WithVideoAndAudio() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        // With MP4 recording on, capture records, and stopping it saves the file that the toast
        // names.
        prefs().edit().putBoolean(string(R.string.mp4rec_key), true).commit();
        launch();
        device.tap("btn_capture");
        waitUntil("rec indicator", () -> shown("rec_indicator"), 5000);
        device.waitFor(2000);
        device.tap("btn_capture");
        String saved = string(R.string.saved_to).replace("%1$s", "");
        waitUntil("saved toast", () -> toast() != null && toast().startsWith(saved), 10000);
        File file = new File(android.os.Environment.getExternalStorageDirectory(), toast().substring(saved.length()));
        // ffprobe prints the stream details on stderr, which is merged into the output read here.
        Process probe = new ProcessBuilder("ffprobe", "-hide_banner", file.getPath()).redirectErrorStream(true).start();
        String info = new String(probe.getInputStream().readAllBytes());
        assertTrue(info, info.contains("Video: h264") && info.contains("Audio: aac"));
    }

    @Test
    public void talkbackPlaysWhileTheSenderSends() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        int port = freePort(true);
        storeTalkback("Director", "srt://127.0.0.1:" + port);
        // The sender listens and the app's talkback connection calls it.
        Process sender = toneSender("srt://127.0.0.1:" + port + "?mode=listener");
        launch();
        String online = string(R.string.talkback_online);
        waitUntil("talkback online", () -> online.contentEquals(text("talkback_text").getText()), 20000);
        sender.destroy();
        // Killing the sender must take the talkback status off "online".
        waitUntil("talkback offline", () -> !online.contentEquals(text("talkback_text").getText()), 20000);
    }

    @Test
    public void authCodeFromTheAuthScreenBringsTheOrgsConnections() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        // orgs.txt: auth code 123456 pairs with the org whose camera 1 publishes to srt://127.0.0.1:9001
        Receiver srt = receiver("-i", "srt://127.0.0.1:9001?mode=listener");
        launch();
        device.tap("btn_switch_auth_code");
        assertTrue("front: " + device.front(), device.front() instanceof AuthActivity);
        device.type("auth_code", "123456");
        device.tap("btn_connect");
        // The wait ends only when the camera screen is back and connections exist in the store.
        waitUntil("the org's connections", () -> device.front() instanceof MainActivity
                && !SettingsUtils.connections().isEmpty(), 10000);
        device.tap("btn_capture");
        waitUntil("video and audio at the org's receiver", srt::hasVideoAndAudio, 30000);
        // The connection row shows a name beginning with "1" once the stream is live.
        waitUntil("connection name", () -> text("connection_name").getText().toString().startsWith("1"), 10000);
        device.tap("btn_capture");
    }
}
