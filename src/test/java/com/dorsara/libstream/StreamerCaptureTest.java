package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import com.dorsara.libstream.device.DeviceStandIns;
import com.dorsara.libstream.device.ShadowFrameCameraDevice;
import com.dorsara.libstream.device.ShadowFrameCamera;
import com.dorsara.libstream.device.ShadowFrameCaptureSession;
import com.dorsara.libstream.device.ShadowFrameSurfaceTexture;
import com.dorsara.libstream.device.ShadowMp4Muxer;
import com.dorsara.libstream.device.ShadowSurfaceEncoder;
import com.dorsara.libstream.gles.EglCore;
import com.dorsara.libstream.gles.WindowSurface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Capture under Robolectric with the device stand-ins (a back and a front camera, surface-input
 * video encoders, an AAC encoder, a microphone, MP4 writing): capture states, camera control,
 * publishing to a loopback receiver (Debian's ffmpeg), recording and snapshots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class, shadows = {
        ShadowFrameSurfaceTexture.class, ShadowFrameCameraDevice.class, ShadowFrameCaptureSession.class,
        ShadowFrameCamera.class, ShadowSurfaceEncoder.class, ShadowMp4Muxer.class})
public class StreamerCaptureTest {
    // Holds recordings, snapshots and ffmpeg output; JUnit deletes it after each test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // await() matches these strings exactly, for example "record STARTED file:... LEGACY", so
    // their formats here and the awaited strings must change together.
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    // These are checked in tearDown, so an early STARTED fails the test even when the test body
    // passed.
    private final List<String> violations = Collections.synchronizedList(new ArrayList<>());
    private Application context;
    private Streamer streamer;

    private final Streamer.Listener listener = new Streamer.Listener() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject info) {
            // Connection info is printed with JSONObject.toString, so an empty info shows up as {}
            // in the awaited string.
            events.add("connection " + state + " " + status + " " + info);
        }

        @Override
        public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
            // The format is read at the moment STARTED is delivered, so SPS and PPS must already
            // be stored by then.
            MediaSource.VideoFormat format = streamer.getMediaSource().getVideoFormat();
            if (state == Streamer.CAPTURE_STATE.STARTED && (format == null || format.sps == null || format.pps == null)) {
                violations.add("video STARTED without its format");
            }
            events.add("video " + state);
        }

        @Override
        public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
            if (state == Streamer.CAPTURE_STATE.STARTED && streamer.getMediaSource().getAudioFormat() == null) {
                violations.add("audio STARTED without its format");
            }
            events.add("audio " + state);
        }

        @Override
        public void onRecordStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
            events.add("record " + state + " " + uri + " " + method);
        }

        @Override
        public void onSnapshotStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
            events.add("snapshot " + state + " " + uri + " " + method);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DeviceStandIns.install(context);
    }

    @After
    public void tearDown() {
        // streamer stays null when a test fails before building one.
        if (streamer != null) {
            streamer.release();
        }
        // Lets release deliver its last state callbacks before violations are checked.
        idleFor(100);
        assertEquals(Collections.emptyList(), violations);
    }

    // Camera "0" runs at a fixed 30 fps and camera "1" at 15–30, both capturing 1280x720, while
    // the encoded output is 640x360. The flip test checks for camera "1"'s range.
    private StreamerGLBuilder builder() {
        StreamerGLBuilder builder = new StreamerGLBuilder();
        builder.setContext(context);
        builder.setListener(listener);
        builder.setUserAgent("test");
        builder.setAudioConfig(new AudioConfig());
        VideoConfig videoConfig = new VideoConfig();
        videoConfig.videoSize = new Streamer.Size(640, 360);
        videoConfig.keyFrameInterval = 1;
        builder.setVideoConfig(videoConfig);
        builder.addCamera("0", null, new Streamer.Size(1280, 720), new Streamer.FpsRange(30, 30));
        builder.addCamera("1", null, new Streamer.Size(1280, 720), new Streamer.FpsRange(15, 30));
        return builder;
    }

    private StreamerGL startCapture(StreamerGLBuilder builder) {
        StreamerGL gl = builder.build();
        assertNotNull(gl);
        // The field is set before capture starts, because the listener calls
        // streamer.getMediaSource() from the STARTED callbacks and tearDown releases it.
        streamer = gl;
        gl.startVideoCapture();
        gl.startAudioCapture();
        await("video STARTED", "audio STARTED");
        return gl;
    }

    @Test
    public void camera2VideoAndAudioStartOnceTheirFormatsAreKnown() {
        StreamerGL gl = startCapture(builder());
        MediaSource.VideoFormat video = gl.getMediaSource().getVideoFormat();
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, video.mimeType);
        // 0x67 and 0x68 are the NAL header bytes of an H.264 SPS and PPS.
        assertEquals(0x67, video.sps[0] & 0xff);
        assertEquals(0x68, video.pps[0] & 0xff);
        MediaSource.AudioFormat2 audio = gl.getMediaSource().getAudioFormat();
        // Frequency index 4 (44.1 kHz) with a single channel.
        assertEquals(4, audio.sampleRateIndex);
        assertEquals(1, audio.channelConfig);
        assertEquals("0", gl.getActiveCameraId());
        // The active camera size is the requested capture size, not the 640x360 output size.
        assertEquals(new Streamer.Size(1280, 720).toString(), gl.getActiveCameraVideoSize().toString());
        idleFor(1500);
        assertTrue("fps " + gl.getFps(), gl.getFps() > 20);
        // sinceUs 0 counts every frame still in the buffer: [video, audio, key frames].
        int[] frames = countFrames(gl.getMediaSource(), 0);
        assertTrue(frames[0] + " video frames", frames[0] > 20);
        assertTrue(frames[1] + " audio frames", frames[1] > 20);
        assertTrue(frames[2] + " key frames", frames[2] >= 1);
    }

    @Test
    public void flipSwitchesToTheOtherCameraAndBack() {
        StreamerGL gl = startCapture(builder());
        gl.flip();
        assertEquals("1", gl.getActiveCameraId());
        // The switch happens later in the capture session, so the test polls the shadow's last
        // repeating request.
        awaitTrue("front camera repeating", () -> "1".equals(ShadowFrameCaptureSession.lastRepeatingCameraId()));
        assertEquals(new android.util.Range<>(15, 30),
                ShadowFrameCaptureSession.lastRepeatingRequest().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // The mark is taken after the switch, so only frames from the front camera are counted.
        long mark = nowUs();
        idleFor(500);
        assertTrue("frames after flip", countFrames(gl.getMediaSource(), mark)[0] > 5);
        gl.flip();
        assertEquals("0", gl.getActiveCameraId());
        awaitTrue("back camera repeating", () -> "0".equals(ShadowFrameCaptureSession.lastRepeatingCameraId()));
    }

    @Test
    public void pauseSendsBlackFramesAndResumes() {
        StreamerGL gl = startCapture(builder());
        // Passing nulls leaves no active camera. The test name and the frame count below show that
        // video keeps flowing as black frames.
        gl.flip(null, null);
        assertNull(gl.getActiveCameraId());
        // The 300 ms before the mark lets the switch settle before counting starts.
        idleFor(300);
        long mark = nowUs();
        idleFor(500);
        assertTrue("black frames while paused", countFrames(gl.getMediaSource(), mark)[0] > 5);
        gl.flip("0", null);
        assertEquals("0", gl.getActiveCameraId());
        idleFor(300);
        // Presentation times must rise strictly across the pause and the resume.
        assertIncreasingVideoTimes(gl.getMediaSource());
    }

    @Test
    public void zoomTorchAndFocusChangeTheRepeatingRequest() {
        StreamerGL gl = startCapture(builder());
        assertTrue(gl.isZoomSupported());
        assertEquals(DeviceStandIns.MAX_ZOOM, gl.getMaxZoom(), 0f);

        gl.zoomTo(2f);
        // The expected crop for zoom 2 is a 2000x1500 region at (1000, 750).
        Rect half = new Rect(1000, 750, 3000, 2250);
        awaitTrue("crop region", () -> half.equals(request(CaptureRequest.SCALER_CROP_REGION)));
        assertEquals(2f, gl.getZoom(), 0f);

        assertFalse(gl.isTorchOn());
        gl.toggleTorch();
        assertTrue(gl.isTorchOn());
        awaitTrue("torch", () -> Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(request(CaptureRequest.FLASH_MODE)));

        FocusMode focusMode = new FocusMode();
        focusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        focusMode.focusDistance = 2.5f;
        gl.focus(focusMode);
        awaitTrue("manual focus", () -> Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_OFF).equals(request(CaptureRequest.CONTROL_AF_MODE))
                && Float.valueOf(2.5f).equals(request(CaptureRequest.LENS_FOCUS_DISTANCE)));
        // The focus change keeps the earlier crop, so each new repeating request carries the
        // previous settings forward.
        assertEquals(half, request(CaptureRequest.SCALER_CROP_REGION));

        gl.changeFpsRange(new Streamer.FpsRange(15, 15));
        awaitTrue("frame rate range", () -> new Range<>(15, 15).equals(request(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)));

        List<TotalCaptureResult> results = new ArrayList<>();
        // The result arrives on the callback's handler, so the test polls until it has been
        // delivered.
        gl.getLensState(new Streamer.CaptureCallback() {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onCaptureCompleted(TotalCaptureResult result) {
                results.add(result);
            }
        });
        awaitTrue("lens state", () -> !results.isEmpty());
        // The lens state reflects the manual focus mode set above.
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_OFF), results.get(0).get(CaptureResult.CONTROL_AF_MODE));
    }

    @Test
    public void camera1StartsAndFlips() {
        StreamerGLBuilder builder = builder();
        // This selects the older camera API path instead of camera2.
        builder.setCamera2(false);
        StreamerGL gl = startCapture(builder);
        idleFor(500);
        assertTrue(countFrames(gl.getMediaSource(), 0)[0] > 5);
        gl.flip();
        assertEquals("1", gl.getActiveCameraId());
        // The wait lets the flip settle before the mark, as in the camera2 flip test.
        idleFor(200);
        long mark = nowUs();
        idleFor(500);
        assertTrue(countFrames(gl.getMediaSource(), mark)[0] > 5);
    }

    @Test
    public void concurrentCamerasStart() {
        StreamerGLBuilder builder = builder();
        // Picture-in-picture opens both cameras at once.
        builder.setConcurrentCameraMode(Streamer.CONCURRENT_CAMERA_MODE.PICTURE_IN_PICTURE);
        StreamerGL gl = startCapture(builder);
        idleFor(500);
        assertTrue(countFrames(gl.getMediaSource(), 0)[0] > 5);
    }

    @Test
    @Config(shadows = ShadowViewportGLES20.class)
    public void sideBySideCamerasEachTakeHalfTheWidth() {
        StreamerGLBuilder builder = builder();
        builder.setConcurrentCameraMode(Streamer.CONCURRENT_CAMERA_MODE.SIDE_BY_SIDE);
        startCapture(builder);
        idleFor(500);
        // Each camera fills half of the 640x360 output, 320 wide, one at x 0 and one at x 320.
        // contains() tolerates other viewports in the list.
        assertTrue(ShadowViewportGLES20.viewports.toString(), ShadowViewportGLES20.viewports.contains("0,0,320,360")
                && ShadowViewportGLES20.viewports.contains("320,0,320,360"));
    }

    @Test
    @Config(shadows = ShadowBusyCameraManager.class)
    public void concurrentCameraThatCannotOpenIsFailed() {
        StreamerGLBuilder builder = builder();
        builder.setConcurrentCameraMode(Streamer.CONCURRENT_CAMERA_MODE.PICTURE_IN_PICTURE);
        // startCapture is not used here, since STARTED never comes when neither camera opens.
        streamer = builder.build();
        streamer.startVideoCapture();
        await("video FAILED");
    }

    @Test
    public void connectionAfterStartedDeliversVideoAndAudio() throws Exception {
        StreamerGL gl = startCapture(builder());
        List<String> streams = publishToFfmpeg(gl, Streamer.MODE.AUDIO_VIDEO);
        assertTrue(streams.toString(), streams.contains("video") && streams.contains("audio"));
    }

    @Test
    public void radioModeDeliversAudioOnly() throws Exception {
        // Audio-only mode starts only audio capture, and the video format stays null.
        StreamerGL gl = builder().build(Streamer.MODE.AUDIO_ONLY);
        streamer = gl;
        gl.startAudioCapture();
        await("audio STARTED");
        assertNull(gl.getMediaSource().getVideoFormat());
        List<String> streams = publishToFfmpeg(gl, Streamer.MODE.AUDIO_ONLY);
        assertEquals(Collections.singletonList("audio"), streams);
    }

    @Test
    public void recordAndSplitWriteMp4FilesWithBothTracks() throws Exception {
        StreamerGL gl = startCapture(builder());
        File first = folder.newFile("first.mp4");
        File second = folder.newFile("second.mp4");
        // Plain files are reported with the LEGACY save method and a file: URI.
        assertTrue(gl.startRecord(first, Streamer.MODE.AUDIO_VIDEO));
        await("record STARTED " + Uri.fromFile(first) + " LEGACY");
        idleFor(1500);
        // A split both stops the first file and starts the second; the test waits for both events.
        assertTrue(gl.splitRecord(second));
        await("record STOPPED " + Uri.fromFile(first) + " LEGACY", "record STARTED " + Uri.fromFile(second) + " LEGACY");
        idleFor(1000);
        gl.stopRecord();
        await("record STOPPED " + Uri.fromFile(second) + " LEGACY");
        for (File file : new File[]{first, second}) {
            List<String> streams = ffprobe(file, "stream=codec_name");
            // Each file must hold H.264 then AAC and last more than 0.7 s, after about 1.5 s and 1
            // s of recording.
            assertEquals(file + " " + streams, List.of("h264", "aac"), streams);
            double duration = Double.parseDouble(ffprobe(file, "format=duration").get(0));
            assertTrue(file + " lasts " + duration, duration > 0.7);
        }
    }

    @Test
    public void snapshotWritesTheNextFrame() throws Exception {
        StreamerGL gl = startCapture(builder());
        File file = folder.newFile("snapshot.jpg");
        assertTrue(gl.takeSnapshot(file, Bitmap.CompressFormat.JPEG, 90));
        // STOPPED with the file's URI marks that the snapshot has been written.
        await("snapshot STOPPED " + Uri.fromFile(file) + " LEGACY");
        assertTrue(file.length() > 0);
    }

    @Test
    public void codecErrorIsEncoderFail() {
        // Registers an AVC encoder whose configure step throws, so setting up the video encoder
        // fails.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        // The exception is built through ReflectionHelpers because its constructor
                        // is not public API.
                        throw ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                                ClassParameter.from(int.class, -1), ClassParameter.from(int.class, 0),
                                ClassParameter.from(String.class, "no hardware"));
                    }
                }));
        StreamerGL gl = builder().build();
        streamer = gl;
        gl.startVideoCapture();
        await("video ENCODER_FAIL");
        assertFalse(events.contains("video STARTED"));
    }

    @Test
    public void surfaceStreamerStartsOnlyWithTheFirstFrame() {
        // The surface streamer has no camera; frames come from whatever the app draws into its
        // encoder surface.
        StreamerSurfaceBuilder builder = new StreamerSurfaceBuilder();
        builder.setContext(context);
        builder.setListener(listener);
        builder.setAudioConfig(new AudioConfig());
        VideoConfig videoConfig = new VideoConfig();
        videoConfig.videoSize = new Streamer.Size(320, 240);
        builder.setVideoConfig(videoConfig);
        StreamerSurface surfaceStreamer = builder.build();
        streamer = surfaceStreamer;
        surfaceStreamer.startVideoCapture();
        // The encoder surface exists as soon as capture starts, before any frame has been drawn.
        assertNotNull(surfaceStreamer.getEncoderSurface());
        idleFor(300);
        assertFalse("no frame drawn yet", events.contains("video STARTED"));
        assertNull(surfaceStreamer.getMediaSource().getVideoFormat());

        // A recordable EGL window surface on the encoder surface submits 10 timed frames about 33
        // ms apart.
        WindowSurface input = new WindowSurface(new EglCore(null, EglCore.FLAG_RECORDABLE), surfaceStreamer.getEncoderSurface(), false);
        for (int i = 0; i < 10; i++) {
            input.setPresentationTime(System.nanoTime());
            input.swapBuffers();
            idleFor(33);
        }
        await("video STARTED");
        // Each swap becomes exactly one encoded video frame.
        assertEquals(10, countFrames(surfaceStreamer.getMediaSource(), 0)[0]);
        // The surface streamer refuses snapshots and returns false.
        assertFalse(surfaceStreamer.takeSnapshot(new File(folder.getRoot(), "none.jpg"), Bitmap.CompressFormat.PNG, 100));
    }

    // --- helpers ---

    /** Records each GL viewport as "x,y,width,height". */
    @Implements(GLES20.class)
    public static class ShadowViewportGLES20 extends ShadowGLES20 {
        static final List<String> viewports = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            // Each call is stored as "x,y,width,height" for the side-by-side check.
            viewports.add(x + "," + y + "," + width + "," + height);
        }
    }

    /** Every camera is in use by another app. */
    @Implements(CameraManager.class)
    public static class ShadowBusyCameraManager extends ShadowCameraManager {
        @Implementation
        protected void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
            // Every open attempt fails as if another app held the camera.
            throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
        }
    }

    private static <T> T request(CaptureRequest.Key<T> key) {
        // The result is null until a repeating request exists, which lets awaitTrue keep polling.
        CaptureRequest request = ShadowFrameCaptureSession.lastRepeatingRequest();
        return request == null ? null : request.get(key);
    }

    private static long nowUs() {
        // Marks are compared with frame presentation times in countFrames, so both must use this
        // microsecond System.nanoTime base.
        return System.nanoTime() / 1000;
    }

    /**
     * Video frames, audio frames and video key frames in the buffer presented at sinceUs or later.
     */
    private static int[] countFrames(MediaSource source, long sinceUs) {
        int[] counts = new int[3];
        MediaFrame frame;
        // getFrame returns the oldest frame at or after a decode time, so asking for decode time +
        // 1 steps to the next frame until null ends the walk.
        for (long next = 0; (frame = source.getFrame(next)) != null; next = frame.getDecodeTime() + 1) {
            // Older frames are skipped without stopping, because audio and video interleave in
            // decode order.
            if (frame.getPresentationTime() < sinceUs) {
                continue;
            }
            if (frame.getType() == MediaFrame.FrameType.VIDEO) {
                counts[0]++;
                counts[2] += frame.isKeyFrame() ? 1 : 0;
            } else {
                counts[1]++;
            }
        }
        return counts;
    }

    private static void assertIncreasingVideoTimes(MediaSource source) {
        // Starting at -1 lets the first video frame pass at any time of 0 or more.
        long last = -1;
        MediaFrame frame;
        for (long next = 0; (frame = source.getFrame(next)) != null; next = frame.getDecodeTime() + 1) {
            if (frame.getType() == MediaFrame.FrameType.VIDEO) {
                assertTrue(frame.getPresentationTime() + " after " + last, frame.getPresentationTime() > last);
                last = frame.getPresentationTime();
            }
        }
    }

    /**
     * Publishes for two seconds over RTMP to ffmpeg and returns the codec types ffmpeg received.
     */
    private List<String> publishToFfmpeg(Streamer streamer, Streamer.MODE mode) throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a free port for ffmpeg to listen on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "rtmp://127.0.0.1:" + port + "/live/test";
        File received = new File(folder.getRoot(), "received.nut");
        File log = new File(folder.getRoot(), "ffmpeg.log");
        // With -listen 1, ffmpeg acts as the RTMP server and copies the streams into a nut file.
        // Its stderr goes to a log shown if nothing arrives.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-nostdin", "-listen", "1", "-i", url,
                "-c", "copy", "-f", "nut", received.getPath())
                .redirectOutput(new File("/dev/null")).redirectError(log).start();
        try {
            // The connection starts only once ffmpeg is listening; otherwise it would be refused.
            awaitTrue("ffmpeg listening", () -> isListening(port));
            ConnectionConfig config = new ConnectionConfig();
            config.uri = url;
            config.mode = mode;
            int id = streamer.createConnection(config);
            assertTrue(id >= 0);
            await("connection RECORD SUCCESS {}");
            idleFor(2000);
            // Releasing the connection ends ffmpeg's input, so it finishes writing and exits.
            streamer.releaseConnection(id);
            assertTrue("ffmpeg did not finish", ffmpeg.waitFor(20, TimeUnit.SECONDS));
        } finally {
            // This runs after failures too, so ffmpeg never outlives the test.
            ffmpeg.destroyForcibly();
        }
        List<String> types = ffprobe(received, "stream=codec_type");
        assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), types.isEmpty());
        // Each received stream needs more than 10 packets, not just a header.
        for (String packets : ffprobe(received, "stream=nb_read_packets")) {
            assertTrue("packets " + packets, Integer.parseInt(packets) > 10);
        }
        return types;
    }

    private static List<String> ffprobe(File file, String entries) throws IOException, InterruptedException {
        // -count_packets makes nb_read_packets available, and csv=p=0 prints bare values with one
        // line per stream.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries", entries,
                "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
        // Output is read fully before waitFor, with stderr merged, so a full pipe cannot stall
        // ffprobe.
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        probe.waitFor(20, TimeUnit.SECONDS);
        List<String> lines = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (!line.trim().isEmpty()) {
                // Trims a trailing comma that csv output can leave.
                lines.add(line.trim().replaceAll(",$", ""));
            }
        }
        return lines;
    }

    private static boolean isListening(int port) {
        try {
            // /proc/net/tcp writes ports as four uppercase hex digits after a colon, for example
            // 1935 as ":078F ". Lines begin with spaces, so the split starts with an empty element
            // and index 4 is the state, where 0A means LISTEN. Only IPv4 entries are read,
            // matching 127.0.0.1.
            String hex = String.format(Locale.US, ":%04X ", port);
            for (String line : Files.readAllLines(Paths.get("/proc/net/tcp"))) {
                if (line.contains(hex) && line.split("\\s+")[4].equals("0A")) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        // An unreadable file counts as not listening, so awaitTrue times out instead of throwing.
        return false;
    }

    private static void idleFor(long millis) {
        DeviceStandIns.idleFor(millis);
    }

    private void await(String... expected) {
        // Each event just has to be present at some point; the order among them is not checked.
        for (String event : expected) {
            awaitTrue(event + " in " + events, () -> events.contains(event));
        }
    }

    private static void awaitTrue(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idleFor(10);
        }
    }
}
