/*
 * Checks settings links from four entry points: opened from outside, typed into the import dialog,
 * scanned, and exported and then opened again. Every import shows a confirmation; confirm()
 * accepts it, returns the result text and closes it. Imported connections are checked in the
 * Connection and IncomingConnection boxes, and video and audio settings in preferences. Each test
 * that touches the store begins with ObjectBoxAssume.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.cameramanager.CameraManager;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.start.Device;

/**
 * Settings links: opened from outside, typed into the import dialog, scanned, and exported. The
 * imported connections live in the store.
 */
public class SettingsLinkTest extends CameraScreenTestBase {
    /**
     * One connection A with SRT latency 500, plus video 1280x720 and audio bitrate 128; each
     * conn[][] key belongs to one connection in the list.
     */
    private static final String LINK = "larix://set/v1?conn[][url]=srt://127.0.0.1:9000&conn[][name]=A"
            + "&conn[][srtlatency]=500&enc[vid][res]=1280x720&enc[aud][bitrate]=128";
    /**
     * The result text LINK produces: one connection, no talkback, and audio and video settings.
     */
    private static final String RESULT_A = "Imported: 1 connections added, 0 talkback sources added; audio and video settings.";

    private static List<String> names() {
        return ObjectBox.get().boxFor(Connection.class).getAll().stream().map(c -> c.name).collect(Collectors.toList());
    }

    /** The confirmation is shown; Yes imports; returns the result shown, then closes it. */
    private String confirm() {
        // Checks that the shown dialog is the import confirmation before pressing Yes, so that a
        // different dialog fails here rather than later.
        assertEquals(string(R.string.settings_import_title), text("alertTitle").getText().toString());
        device.tap(string(android.R.string.yes));
        String result = text("message").getText().toString();
        device.tap(string(android.R.string.ok));
        return result;
    }

    /** Connection A with latency 500 is stored, video 1280x720 and audio 128 kbps are set. */
    private static void assertImportedA() {
        // findFirst().get() throws if no row is named A, which fails the test.
        Connection a = ObjectBox.get().boxFor(Connection.class).getAll().stream().filter(x -> x.name.equals("A")).findFirst().get();
        assertEquals("srt://127.0.0.1:9000", a.url);
        assertEquals(500, a.latency);
        Context c = RuntimeEnvironment.getApplication();
        CameraInfo camera = SettingsUtils.getActiveCameraInfo(c, CameraManager.getCameraList(c, SettingsUtils.isUsingCamera2(c)));
        // Non-null means the size was written by the import, not taken from the default that
        // findVideoSize would otherwise fall back to.
        assertNotNull("stored, not the default", prefs().getString(string(R.string.video_size_key), null));
        assertEquals("1280x720", SettingsUtils.findVideoSize(c, camera).toString());
        // The 128 in the link is stored as 128000, which is 1000 times the given value.
        assertEquals("128000", prefs().getString(string(R.string.audio_bitrate_key), null));
    }

    private void openGrove() throws InterruptedException {
        launch();
        device.tap("btn_settings");
        device.tap(string(R.string.pref_fragment_header_grove));
    }

    @Test
    public void linkOpenedFromOutsideImportsAfterConfirmation() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        storeConnection("Old", "srt://127.0.0.1:9100");
        launch();
        // The link arrives as an intent and brings SettingsActivity to the front.
        device.open(LINK);
        assertTrue("front: " + device.front(), device.front() instanceof SettingsActivity);
        assertEquals(RESULT_A, confirm());
        assertImportedA();
        // The link has no deleteConn, so Old is kept and A is appended after it.
        assertEquals(List.of("Old", "A"), names());

        // an import that needs a restart closes the settings and the camera screen
        device.open("larix://set/v1?enc[vid][background]=on");
        // The result ends with the restart notice, and afterwards no activity is in front.
        assertTrue(confirm().endsWith(string(R.string.service_restart_info)));
        assertNull("front: " + device.front(), device.front());
    }

    @Test
    public void importDialogDeletesFirstAndReportsABadUrlByIndex() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        storeConnection("Old", "srt://127.0.0.1:9100");
        storeTalkback("Talk", "srt://127.0.0.1:9101");
        // deleteConn=on clears the stored rows first; B has a scheme the parser refuses, and C is
        // valid.
        String link = "larix://set/v1?deleteConn=on&conn[][url]=bogus://x&conn[][name]=B"
                + "&conn[][url]=srt://127.0.0.1:9002&conn[][name]=C";
        Context c = RuntimeEnvironment.getApplication();
        ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
        openGrove();
        device.tap(string(R.string.import_grove));
        assertEquals(link, text("editUrl").getText().toString());
        device.tap(string(android.R.string.ok));
        // The expected error is taken from the same parser the import uses, so the assertion does
        // not repeat its wording.
        String error = SettingsUtils.parseUrl(c, "bogus://x", false).error;
        // The bad URL is reported with index 1, the position of B, the first connection in the
        // link.
        assertTrue(confirm().endsWith(String.format(string(R.string.settings_has_errors),
                String.format(string(R.string.settings_error_connection), 1, error))));
        // Only C remains: Old was deleted first and B was refused.
        assertEquals(List.of("C"), names());
        // deleteConn also removed the stored talkback source.
        assertEquals(0, ObjectBox.get().boxFor(IncomingConnection.class).count());
    }

    @Test
    public void scannedQrCodeImports() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        openGrove();
        device.tap(string(R.string.scan_qr_code));
        // Scanning sends an intent with Device.SCAN, and answer() returns LINK as the scan result.
        assertEquals(Device.SCAN, device.foreign().getAction());
        device.answer(LINK);
        assertEquals(RESULT_A, confirm());
        assertImportedA();
    }

    @Test
    public void exportedLinkRecreatesTheConnections() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        Connection a = storeConnection("A", "srt://127.0.0.1:9000");
        a.latency = 500;
        // The latency change is stored only when the row is put again.
        ObjectBox.get().boxFor(Connection.class).put(a);
        storeConnection("B", "rtmp://127.0.0.1/live/b");
        openGrove();
        device.tap(string(R.string.export_grove));
        device.tap("btn_mark");
        String link = text("link_text").getText().toString();
        assertNotNull(((ImageView) device.find("qr_image")).getDrawable());
        device.tap("btn_share");
        // Sharing sends a chooser whose EXTRA_INTENT holds the send intent, and that intent's
        // EXTRA_TEXT is the exported link.
        assertEquals(link, device.foreign().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        device.cancel();

        // Empties the box so that every row read afterwards comes from the reopened link.
        ObjectBox.get().boxFor(Connection.class).removeAll();
        device.open(link);
        confirm();
        List<Connection> rows = ObjectBox.get().boxFor(Connection.class).getAll();
        // Latency is compared only for SRT rows; B is RTMP, so only its name and URL are checked.
        assertEquals(List.of("A srt://127.0.0.1:9000 500", "B rtmp://127.0.0.1/live/b"), rows.stream()
                .map(r -> r.name + " " + r.url + (r.url.startsWith("srt") ? " " + r.latency : "")).collect(Collectors.toList()));
    }
}
