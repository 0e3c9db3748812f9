package cn.renridex.streamer.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import cn.renridex.streamer.StandInServers;

import com.dorsara.libsldp.AudioDecoderStandIn;
import com.dorsara.libstream.device.DeviceStandIns;
import com.dorsara.libstream.device.ShadowFrameCamera;
import com.dorsara.libstream.device.ShadowFrameCameraDevice;
import com.dorsara.libstream.device.ShadowFrameCaptureSession;
import com.dorsara.libstream.device.ShadowFrameNativeSurface;
import com.dorsara.libstream.device.ShadowFrameSurfaceTexture;
import com.dorsara.libstream.device.ShadowMp4Muxer;
import com.dorsara.libstream.device.ShadowPreviewTextureView;
import com.dorsara.libstream.device.ShadowSurfaceEncoder;
import com.dorsara.libstream.device.UsbCameraStandIn;

/**
 * The start: the app under Robolectric, used through commands typed on standard input
 * (src/test/run/start.sh). A JUnit class so that Robolectric hosts it; its name does not end in
 * "Test", so surefire leaves it out, and it runs only with -Dstart=true (which main sets).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land", shadows = {Device.Bindings.class, ShadowPreviewSurfaceView.class,
        ShadowFrameNativeSurface.class, ShadowFrameSurfaceTexture.class, ShadowFrameCameraDevice.class,
        ShadowFrameCaptureSession.class, ShadowFrameCamera.class, ShadowSurfaceEncoder.class, ShadowMp4Muxer.class,
        ShadowPreviewTextureView.class})
public class Start {
    private static final String HELP = "commands: tap <id|text|menu item|notification action>, longtap <id|text>,"
            + " type <id|text|hint> <text> (quote a target with spaces: type \"Scanned text\" abc), back,"
            + " key <KEYCODE name>, open <uri>, answer <text>, cancel, usb in|out (the USB camera),"
            + " bluetooth on|off (the headset's SCO link), wait [ms],"
            + " shot <file.png>, views, launch, quit";

    public static void main(String[] args) {
        // This is set before JUnit runs the class; without it, start() returns at once.
        System.setProperty("start", "true");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the session test passed. System.exit also ends threads
        // the app left running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Hook: the stand-in servers the jobs need (config, update, tally), once per JVM. */
    public static void startServers() {
        // A failure here is printed, not thrown, so the app still launches without the servers.
        try {
            System.out.println("stand-in servers at " + StandInServers.get().address());
        } catch (Exception e) {
            System.out.println("stand-in servers not started: " + e.getMessage());
        }
    }

    /**
     * Hook: the device stand-ins, inside Robolectric before the launch (cameras, encoders,
     * microphone, talkback decoder, media store, battery, permissions; their shadows are in the
     * @Config above). The tests use it too.
     */
    public static void installDevices() {
        // Cameras "0" (back) and "1" (front), encoders, a microphone, the talkback decoder, the
        // media store; the camera, microphone and notifications are allowed, as a user would have
        // answered.
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIns.install(app);
        AudioDecoderStandIn.install();
        MediaStoreStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        // The bonding VPN was allowed before (no consent screen).
        ShadowVpnService.setPrepareResult(null);
        // A battery at 80 %, on battery power.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Another app on the phone: zxing's barcode scanner, answered with "answer <text>".
        IntentFilter scan = new IntentFilter(Device.SCAN);
        // Implicit activity intents carry CATEGORY_DEFAULT, so a filter without it would not
        // match.
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        Device.installOtherApp(new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity"), scan);
    }

    @Test
    public void start() throws Exception {
        // Picked up by a runner without -Dstart=true, the test does nothing and passes.
        if (!Boolean.getBoolean("start")) {
            return;
        }
        startServers();
        installDevices();
        // This overrides the @Config qualifiers before the launch, so the first screen already
        // uses them.
        if (System.getenv("SCREEN") != null) {
            RuntimeEnvironment.setQualifiers(System.getenv("SCREEN")); // e.g. a tablet: w1024dp-h768dp-land
        }
        Device device = Device.launch();
        // With input piped in there is no console, so each command is echoed after the prompt to
        // keep the transcript readable.
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true) {
            System.out.print((device.front() != null ? device.front().getClass().getSimpleName()
                    : device.foreign() != null ? "another app" : "no screen") + "> ");
            System.out.flush();
            String line = in.readLine();
            // End of input ends the session like quit, and device.close() still runs.
            if (line == null) {
                break;
            }
            if (echo) {
                System.out.println(line);
            }
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so command scripts can hold
            // comments.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            if (line.equals("launch")) { // the app's icon again, e.g. to restart it after a settings change
                device = Device.launch();
                continue;
            }
            try {
                run(device, line);
            } catch (Throwable e) {
                // Only the innermost cause is printed, because its message says what went wrong,
                // not the wrappers around it.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                System.out.println("error: " + cause);
            }
        }
        device.close(); // screens and services end before the process, with their players and streams
    }

    private static void run(Device device, String line) throws Exception {
        // The line splits at the first run of whitespace only; rest keeps its inner spaces for
        // targets and text.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap" -> device.tap(rest);
            case "longtap" -> device.longTap(rest);
            case "type" -> {
                // For rest = "Scanned text" abc, the closing quote is at 13, so split = 14. The
                // target becomes Scanned text and the text abc. A missing closing quote or a
                // missing space gives -1 + 1 = 0 or -1, which is rejected.
                int split = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : rest.indexOf(' ');
                if (split <= 0) {
                    throw new IllegalArgumentException("type <id|text|hint> <text>");
                }
                device.type(rest.substring(0, split).replace("\"", ""), rest.substring(split).trim());
            }
            case "back" -> device.back();
            case "key" -> {
                // volume_up, VOLUME_UP and KEYCODE_VOLUME_UP all map to the same code, because any
                // prefix is removed and then added once.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + rest.toUpperCase().replace("KEYCODE_", ""));
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    throw new IllegalArgumentException("no key " + rest + " (e.g. VOLUME_UP)");
                }
                device.key(code);
            }
            case "open" -> device.open(rest);
            case "answer" -> device.answer(rest);
            case "cancel" -> device.cancel();
            case "usb" -> {
                // Any word other than "in" unplugs the camera.
                UsbCameraStandIn.plug(RuntimeEnvironment.getApplication(), rest.equals("in"));
                device.settle();
            }
            case "bluetooth" -> { // the headset stand-in: its SCO audio link reports connected or not
                // Any word other than "on" reports the link as disconnected.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                        .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, rest.equals("on")
                                ? AudioManager.SCO_AUDIO_STATE_CONNECTED : AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
                device.settle();
            }
            // With no argument the wait is 1000 ms. A non-number throws NumberFormatException,
            // which the loop prints as an error.
            case "wait" -> device.waitFor(rest.isEmpty() ? 1000 : Long.parseLong(rest));
            case "shot" -> {
                File file = new File(rest.isEmpty() ? "target/shot.png" : rest);
                device.shot(file);
                System.out.println("saved " + file);
            }
            case "views" -> System.out.print(device.views());
            // Any unknown command prints the help text; empty lines never reach here.
            default -> System.out.println(HELP);
        }
    }
}
