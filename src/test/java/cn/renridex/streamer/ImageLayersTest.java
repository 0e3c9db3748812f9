/*
 * Tests image layers from end to end. A loopback HTTP server supplies the images, and layers are
 * either written straight into the ObjectBox store or added through Settings → Overlays on the
 * launched screen. The tests check the preference rows, the "Test layers" report, the pruning of
 * the standby and pause choices, and the preview. Live tests start the streamer in the foreground
 * service and count its private overlay list while quick settings, pause and standby switch
 * layers. The last test drives OverlayLoader directly through its listener to check the order of
 * failure reports and the completion call.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.SurfaceImage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.renridex.streamer.overlay.OverlayLoader;
import cn.renridex.streamer.overlay.OverlayLoaderListener;
import cn.renridex.streamer.overlay.OverlayPreviewActivity;
import cn.renridex.streamer.preference.SettingsActivity;

import io.objectbox.Box;

/**
 * Image layers: added, checked and previewed in Settings → Overlays, drawn on the stream as quick
 * settings, pause and standby choose them; the loader's failures. The layers live in the store.
 */
public class ImageLayersTest extends CameraScreenTestBase {
    /**
     * Created in serveImages and stopped after each test.
     */
    private HttpServer http;
    private String base;

    /** A loopback http server: /logo.png is an image, /text.png is not, anything else is 404. */
    @Before
    public void serveImages() throws IOException {
        // The assumption comes before the server is created, so when the store is missing, http
        // stays null and stopServer must tolerate that.
        ObjectBoxAssume.nativeLibraryLoads();
        // Port 0 lets the system choose a free port; the actual port is read back for base.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A null body stands for 404; the "text.png" body is plain text, for the not-an-image
            // case.
            byte[] body = path.equals("/logo.png") ? png() : path.equals("/text.png") ? "text".getBytes() : null;
            // A length of -1 tells HttpServer that the 404 response has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (http != null) {
            // stop(0) closes the server without waiting for open exchanges.
            http.stop(0);
        }
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty 16×16 bitmap is enough for a real PNG; PNG compression ignores the quality
        // argument.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Box<ImageLayerConfig> box() {
        return ObjectBox.get().boxFor(ImageLayerConfig.class);
    }

    /**
     * Stored directly in the box, so the id is filled in by put and can serve as the preference
     * key.
     */
    private static ImageLayerConfig storeLayer(String name, String url, boolean active) {
        ImageLayerConfig layer = new ImageLayerConfig();
        layer.name = name;
        layer.url = url;
        layer.active = active;
        layer.displaySize = 0.25f;
        box().put(layer);
        return layer;
    }

    private static List<SurfaceImage> overlays(StreamerGL streamer) {
        // The overlay list is read by reflection; it is null until a first set of layers is
        // applied, and then counts as empty.
        List<SurfaceImage> images = ReflectionHelpers.getField(streamer, "mOverlays");
        return images == null ? List.of() : images;
    }

    /**
     * Settings is reached from the launched camera screen, so each caller also gets the capture
     * started by launch().
     */
    private void openOverlays() throws InterruptedException {
        launch();
        device.tap("btn_settings");
        device.tap(string(R.string.pref_fragment_header_overlays));
    }

    /** Add layer, the URL typed (none if null), Save. */
    private void addLayer(String url) {
        device.tap(string(R.string.pref_add_layer_title));
        if (url != null) {
            device.tap(string(R.string.pref_title_layer_url));
            // "edit" is the text field in the URL dialog that OK then confirms.
            device.type("edit", url);
            device.tap(string(android.R.string.ok));
        }
        device.tap("layer_save_button");
    }

    /** "Test layers" and the report it shows. */
    private String testLayers() throws InterruptedException {
        device.tap(string(R.string.pref_title_layers_check));
        // The report appears in a dialog whose "message" view exists only once the layer checks
        // are done.
        waitUntil("report", () -> text("message") != null, 10000);
        return text("message").getText().toString();
    }

    private static String loaded(String name) {
        // The report lines are joined with nothing in between, so the expected text is these
        // strings added in store order.
        return String.format(string(R.string.layer_test_success), name);
    }

    @Test
    public void layersFromHttpAndContentAreListedCheckedAndLoad() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.png");
        // Inserting into MediaStore gives a content URI whose stream then receives a real PNG,
        // like a user's photo.
        Uri photo = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(photo)) {
            out.write(png());
        }
        openOverlays();
        addLayer(base + "/logo.png");
        device.tap(string(R.string.pref_add_layer_title));
        device.tap(string(R.string.pref_title_layer_select_file));
        // Choosing a file hands off to the system document picker; answer() returns the photo's
        // URI as its result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, device.foreign().getAction());
        device.answer(photo.toString());
        device.tap("layer_save_button");

        List<ImageLayerConfig> layers = box().getAll();
        assertEquals(2, layers.size());
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) ((SettingsActivity) device.front())
                .getSupportFragmentManager().findFragmentById(R.id.settings);
        for (ImageLayerConfig layer : layers) {
            // Each layer's checkbox row is keyed by its id; new layers come out active, so every
            // row must be checked and titled with the layer's name.
            CheckBoxPreference row = page.findPreference(Long.toString(layer.id));
            assertTrue(layer.name, row.isChecked() && layer.name.contentEquals(row.getTitle()));
        }
        // The HTTP layer is named after its URL's last segment and the content layer after its
        // URI's last path segment.
        assertEquals(loaded("logo.png") + loaded(photo.getLastPathSegment()), testLayers());
    }

    @Test
    public void emptyUrlIsRefusedAndBadUrlIsReported() throws Exception {
        openOverlays();
        // With no URL, Save is refused with a toast, nothing is stored and the dialog stays open,
        // so it is cancelled before the next add.
        addLayer(null);
        assertEquals(string(R.string.layer_invalid_url), toast());
        assertEquals(0, box().count());
        device.tap("layer_cancel_button");

        addLayer(base + "/missing.png");
        // A 404 is reported under the layer's name with "HTTP 404" as the error.
        assertEquals(String.format(string(R.string.layer_test_error), "missing.png", "HTTP 404"), testLayers());
    }

    @Test
    public void aDeletedLayerLeavesTheOtherStandbyAndPauseChoices() throws Exception {
        String a = Long.toString(storeLayer("A", base + "/logo.png", true).id);
        String b = Long.toString(storeLayer("B", base + "/logo.png", false).id);
        // The id right after B's, which no stored layer has, plays a layer that was deleted.
        String deleted = Long.toString(Long.parseLong(b) + 1);
        prefs().edit().putStringSet(string(R.string.layers_standby_list_key), Set.of(a, b, deleted))
                .putStringSet(string(R.string.layers_pause_list_key), Set.of(a, deleted)).commit();
        openOverlays();
        // Opening the overlays page removes ids without a stored layer from both choice sets and
        // leaves the rest.
        assertEquals(Set.of(a, b), prefs().getStringSet(string(R.string.layers_standby_list_key), null));
        assertEquals(Set.of(a), prefs().getStringSet(string(R.string.layers_pause_list_key), null));
    }

    @Test
    public void previewShowsTheCameraWithTheLayers() throws Exception {
        storeLayer("Logo", base + "/logo.png", true);
        openOverlays();
        device.tap(string(R.string.pref_title_layers_preview));
        assertTrue("front: " + device.front(), device.front() instanceof OverlayPreviewActivity);
        StreamerGL streamer = ReflectionHelpers.getField(device.front(), "mStreamer");
        waitUntil("layer on the preview", () -> overlays(streamer).size() == 1, 10000);
    }

    /** Live in the service: quick settings toggle the layers, pause and standby show their sets. */
    private StreamerGL goLiveInTheService() throws Exception {
        // With the foreground service on, the streamer lives in StreamerService, and the live
        // tests read it from there.
        prefs().edit().putBoolean(string(R.string.foreground_service_key), true).commit();
        Receiver srt = srtReceiverAndConnection("Cam SRT");
        launch();
        device.tap("btn_capture");
        // Live means the SRT receiver has seen both H.264 video and AAC audio.
        waitUntil("live", srt::hasVideoAndAudio, 30000);
        return device.service(StreamerService.class).getStreamer();
    }

    @Test
    public void liveActiveLayersFollowQuickSettings() throws Exception {
        ImageLayerConfig logo = storeLayer("Logo", base + "/logo.png", true);
        storeLayer("Badge", base + "/logo.png", false);
        StreamerGL streamer = goLiveInTheService();
        waitUntil("logo on the stream", () -> overlays(streamer).size() == 1, 10000);

        // This button opens the quick settings panel, where the active layer list is toggled.
        device.tap("btn_anti_shake");
        device.tap(string(R.string.layers_active_list_title));
        device.tap("Badge");
        waitUntil("both on the stream", () -> overlays(streamer).size() == 2, 10000);
        device.tap("Logo");
        waitUntil("only the badge", () -> overlays(streamer).size() == 1, 10000);
        // Unchecking in quick settings is written back to the store, not just applied to the
        // stream.
        assertFalse(box().get(logo.id).active);
    }

    @Test
    public void pauseAndStandbyShowTheirLayers() throws Exception {
        storeLayer("Logo", base + "/logo.png", true);
        ImageLayerConfig standby = storeLayer("Standby", base + "/logo.png", false);
        ImageLayerConfig pause = storeLayer("Pause", base + "/logo.png", false);
        storeLayer("Other", base + "/logo.png", false);
        prefs().edit().putStringSet(string(R.string.layers_standby_list_key), Set.of(Long.toString(standby.id)))
                .putStringSet(string(R.string.layers_pause_list_key), Set.of(Long.toString(pause.id), Long.toString(standby.id)))
                .commit();
        StreamerGL streamer = goLiveInTheService();
        waitUntil("the active layer", () -> overlays(streamer).size() == 1, 10000);
        // A copy is taken because the live list changes; equals later compares the same image
        // objects in the same order.
        List<SurfaceImage> active = new ArrayList<>(overlays(streamer));

        // A long tap while live pauses, which shows the pause set: the two layers named in it.
        device.longTap("btn_capture");
        waitUntil("the pause layers", () -> overlays(streamer).size() == 2, 10000);
        device.longTap("btn_capture");
        waitUntil("the active layer again", () -> overlays(streamer).equals(active), 10000);

        // stopped, then paused: standby
        device.tap("btn_capture");
        // A long tap after stopping gives standby, whose set has one layer, different from the
        // active one.
        device.longTap("btn_capture");
        assertTrue(device.service(StreamerService.class).isPaused());
        waitUntil("the standby layer", () -> overlays(streamer).size() == 1 && !overlays(streamer).equals(active), 10000);
        device.longTap("btn_capture");
        waitUntil("the active layer after standby", () -> overlays(streamer).equals(active), 10000);
    }

    @Test
    public void loaderReportsEachFailureThenCompletes() throws Exception {
        // Three failures: a body that is not an image, an unsupported scheme, and a content URI
        // with no row behind it.
        storeLayer("Text", base + "/text.png", true);
        storeLayer("Ftp", "ftp://127.0.0.1/a.png", true);
        storeLayer("Gone", "content://media/external/images/media/999", true);
        List<String> reports = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        OverlayLoader loader = new OverlayLoader(RuntimeEnvironment.getApplication());
        loader.setListener(new OverlayLoaderListener() {
            @Override
            public void onImageLoadComplete(OverlayLoader overlayLoader) {
                done.countDown();
            }

            @Override
            public void onImageLoaded(String layerName) {
                reports.add(layerName);
            }

            @Override
            public void onLoadError(String layerName, String error) {
                reports.add(layerName + ": " + error);
            }
        });
        loader.loadAll();
        // Completion is still signalled after every layer has failed; 60 seconds bounds the wait.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Reports come in store order, and the failed content URI is reported with the URI itself
        // as the error text.
        assertEquals(List.of("Text: " + string(R.string.layer_not_image), "Ftp: " + string(R.string.layer_invalid_url),
                "Gone: content://media/external/images/media/999"), reports);
    }
}
