package cn.renridex.streamer;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.renridex.streamer.start.Device;
import cn.renridex.streamer.start.ShadowPreviewSurfaceView;
import cn.renridex.streamer.start.Start;

import com.dorsara.libstream.device.ShadowFrameCamera;
import com.dorsara.libstream.device.ShadowFrameCameraDevice;
import com.dorsara.libstream.device.ShadowFrameCaptureSession;
import com.dorsara.libstream.device.ShadowFrameNativeSurface;
import com.dorsara.libstream.device.ShadowFrameSurfaceTexture;
import com.dorsara.libstream.device.ShadowMp4Muxer;
import com.dorsara.libstream.device.ShadowSurfaceEncoder;

/**
 * The camera screens as the start runs them (same device stand-ins and screen), used through
 * {@link Device}; loopback receivers and senders from Debian's ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land", shadows = {Device.Bindings.class, ShadowPreviewSurfaceView.class,
        ShadowFrameNativeSurface.class, ShadowFrameSurfaceTexture.class, ShadowFrameCameraDevice.class,
        ShadowFrameCaptureSession.class, ShadowFrameCamera.class, ShadowSurfaceEncoder.class, ShadowMp4Muxer.class})
public abstract class CameraScreenTestBase {
    protected Device device;
    private final List<Process> processes = new ArrayList<>();

    /** As the start: the stand-in servers (before any HTTPS client is made) and the device. */
    @Before
    public void installDevices() throws Exception {
        // blankj keeps its SharedPreferences in a static cache that outlives Robolectric's reset:
        // drop the earlier test's instances so every name opens this test's file
        Field instances = SPUtils.class.getDeclaredField("SP_UTILS_MAP");
        // The map is private in SPUtils, so it is reached by reflection. If the field is renamed
        // there, getDeclaredField throws and every test fails in setup.
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        // Also empties the default instance's contents; true commits at once rather than in the
        // background.
        SPStaticUtils.clear(true);
        StandInServers.get();
        Start.installDevices();
    }

    @After
    public void closeApp() {
        // Null when the test never launched or when launch threw.
        if (device != null) {
            device.close();
        }
        // Receivers and senders may still be running. Killing them keeps their processes and ports
        // from reaching the next test.
        processes.forEach(Process::destroyForcibly);
    }

    /** Starts the launcher and waits until the camera and microphone deliver. */
    protected Device launch() throws InterruptedException {
        device = Device.launch();
        waitUntil("capture started", () -> {
            TextView fps = text("fps");
            // An empty text means no rate yet, and 0.00 means the screen is up but no frame has
            // arrived.
            return fps != null && fps.getText().length() > 0 && !fps.getText().toString().startsWith("0.00");
        }, 10000);
        // the update server offers a newer version; not now
        if (device.find(string(R.string.update_ignore)) != null) {
            device.tap(string(R.string.update_ignore));
        }
        return device;
    }

    protected void waitUntil(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The condition is checked before the deadline, so with a timeout of 0 a false condition
        // fails at once. waitFor lets the device run between checks.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            device.waitFor(50);
        }
    }

    protected TextView text(String id) {
        View v = device.find(id);
        // Null both when the id is missing and when the view is not a TextView.
        return v instanceof TextView ? (TextView) v : null;
    }

    protected boolean shown(String id) {
        return device.find(id) != null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** An active outgoing connection in the store. */
    protected static Connection storeConnection(String name, String url) {
        Connection connection = SettingsUtils.newConnection(name, url);
        connection.active = true;
        ObjectBox.get().boxFor(Connection.class).put(connection);
        return connection;
    }

    /** The active talkback connection in the store. */
    protected static IncomingConnection storeTalkback(String name, String url) {
        IncomingConnection connection = SettingsUtils.newIncomingConnection(name, url);
        connection.active = true;
        ObjectBox.get().boxFor(IncomingConnection.class).put(connection);
        return connection;
    }

    // Port 0 makes the system pick a free port. The socket closes before returning, so the caller
    // binds that port again later.
    protected static int freePort(boolean udp) throws IOException {
        // SRT runs over UDP and RTMP over TCP, hence the two kinds.
        if (udp) {
            try (DatagramSocket socket = new DatagramSocket(0)) {
                return socket.getLocalPort();
            }
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** An SRT receiver on a free loopback port, and the active stored connection to it. */
    protected Receiver srtReceiverAndConnection(String name) throws IOException {
        int port = freePort(true);
        // mode=listener makes ffmpeg wait for the app to call in, so the stored URL needs no mode.
        Receiver srt = receiver("-i", "srt://127.0.0.1:" + port + "?mode=listener");
        storeConnection(name, "srt://127.0.0.1:" + port);
        return srt;
    }

    /** ffmpeg as a receiver (input arguments given), its log in a file. */
    protected Receiver receiver(String... input) throws IOException {
        File log = File.createTempFile("receiver", ".log");
        log.deleteOnExit();
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-nostdin"));
        command.addAll(List.of(input));
        // -f null - decodes and throws the output away; only the stream lines ffmpeg writes to the
        // log are used.
        command.addAll(List.of("-f", "null", "-"));
        // Stdout is discarded so its pipe never fills and blocks ffmpeg. Stderr, where ffmpeg
        // prints the stream info, goes to the log.
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(log).start();
        processes.add(process);
        return new Receiver(process, log);
    }

    /** ffmpeg as a sender of a 440 Hz tone (AAC in MPEG-TS) to the output given. */
    protected Process toneSender(String output) throws IOException {
        // -re paces the tone at real time, like a live source, instead of as fast as it can be
        // encoded.
        Process process = new ProcessBuilder("ffmpeg", "-hide_banner", "-nostdin", "-loglevel", "error", "-re",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-c:a", "aac", "-b:a", "64k",
                "-f", "mpegts", output).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        processes.add(process);
        return process;
    }

    protected static final class Receiver {
        final Process process;
        private final File log;

        Receiver(Process process, File log) {
            this.process = process;
            this.log = log;
        }

        String log() {
            try {
                return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A missing or unreadable log reads as empty, so hasVideoAndAudio stays false and
                // waitUntil keeps polling.
                return "";
            }
        }

        /** ffmpeg found both tracks of the stream. */
        boolean hasVideoAndAudio() {
            String text = log();
            // ffmpeg prints these lines only once it has probed the input; both tracks must be
            // found.
            return text.contains("Video: h264") && text.contains("Audio: aac");
        }
    }
}
