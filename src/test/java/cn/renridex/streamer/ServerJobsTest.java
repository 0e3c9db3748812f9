/*
 * Drives the phone camera screen against the servers StandInServers controls, checking pairing,
 * the config fetch on resume, tally, camera number, quick toggles and the update check. Each test
 * seeds preferences through SPStaticUtils before launch(), acts through device taps, and then
 * waits on a condition with a timeout, because server answers arrive asynchronously. Results are
 * read back from the Connection box, SPStaticUtils and the visible texts. Tests that touch the
 * store begin with ObjectBoxAssume; the two tally tests join by org code and do not. As these
 * tests read it, a camera listed in a director switch shows program, one not listed shows preview,
 * and an error shows disconnect.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.cameramanager.CameraManager;
import cn.renridex.streamer.fragment.CameraTallyFragment;
import cn.renridex.streamer.start.Device;
import cn.renridex.streamer.upgrade.custom.CustomUpdateParser;
import cn.renridex.streamer.viewmodels.CommonViewModel;

import com.blankj.utilcode.util.SPStaticUtils;

/**
 * The jobs that talk to the stand-in servers (stubs/servers, data in orgs.txt and update.txt):
 * pairing by auth code and org QR, the config fetch on resume, tally, camera number, quick
 * toggles and the update check, through the phone camera screen.
 */
public class ServerJobsTest extends CameraScreenTestBase {

    private static List<String> names() {
        // One entry per stored Connection in getAll order, with "+" appended when it is active.
        // For example, an active row named 1号机 becomes "1号机+", so a single string comparison
        // checks order, names and which row is active.
        return ObjectBox.get().boxFor(Connection.class).getAll().stream().map(c -> c.name + (c.active ? "+" : "")).collect(Collectors.toList());
    }

    private void tally(int text) throws InterruptedException {
        // Polls for up to 15 s until tally_status_text shows the given string resource;
        // contentEquals compares the CharSequence from getText without converting it first.
        waitUntil("tally " + string(text), () -> string(text).contentEquals(text("tally_status_text").getText()), 15000);
    }

    /** Paired by auth code 123456 before the start (orgs.txt: Demo Campus, cameras 1-3). */
    private static void pairedByAuthCode() {
        SPStaticUtils.put("auth_type", 2);
        SPStaticUtils.put("auth_code", "123456");
    }

    @Test
    public void authScreenRefusesMalformedAndUnknownCodes() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        launch();
        device.tap("btn_switch_auth_code");
        // This code is refused before anything is sent: the toast is there at once, and the auth
        // screen stays in front.
        device.type("auth_code", "12ab");
        device.tap("btn_connect");
        assertEquals("授权码不合法", toast());
        assertTrue(device.front() instanceof AuthActivity);
        // This code passes the local check but is unknown to the server, so the refusal arrives
        // later and must be waited for.
        device.type("auth_code", "999999");
        device.tap("btn_connect");
        waitUntil("the server's refusal", () -> ShadowToast.showedToast("授权码无效"), 15000);
        // A refused code stores no connection, so capture below has no target and shows the no_uri
        // toast.
        assertTrue(names().isEmpty());
        device.tap("btn_capture");
        assertEquals(string(R.string.no_uri), toast());
    }

    @Test
    public void configOnResumeReplacesConnectionsAndShowsTheOrg() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        pairedByAuthCode();
        // Stored before launch; it is missing from the list below, which shows that the fetched
        // config replaces the stored connections rather than adding to them.
        storeConnection("Manual", "srt://127.0.0.1:9");
        launch();
        waitUntil("the org's connections", () -> names().contains("1号机+"), 15000);
        // Six rows, two per camera, with only the first 1号机 active; the manual row is gone.
        assertEquals("[1号机+, 1号机, 2号机, 2号机, 3号机, 3号机]", names().toString());
        assertEquals("1号机", ObjectBox.get().boxFor(IncomingConnection.class).getAll().get(0).name);
        assertEquals("Demo Campus", text("org_name").getText().toString());
        assertEquals("Demo Campus", SPStaticUtils.getString("org_name"));
        assertEquals("123456", SPStaticUtils.getString("auth_code"));

        // an unknown code, then the server down: the next resumes keep what was stored
        SPStaticUtils.put("auth_code", "999999");
        // Leaving for the auth screen and coming back resumes the camera screen, which starts a
        // fresh config fetch.
        device.tap("btn_switch_auth_code");
        device.back();
        waitUntil("the server's refusal", () -> ShadowToast.showedToast("授权码无效"), 15000);
        // The refused fetch leaves the six stored rows untouched.
        assertEquals(6, names().size());
        // From here on the fetch fails to connect; that case has nothing to wait for, so a fixed 2
        // s pause follows.
        StandInServers.stop();
        device.tap("btn_switch_auth_code");
        device.back();
        device.waitFor(2000);
        assertEquals(6, names().size());
        assertEquals("Demo Campus", text("org_name").getText().toString());
    }

    @Test
    public void orgQrPairsAndAMalformedOneIsRefused() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        launch();
        device.tap("btn_scan");
        // Scanned text holds a name and a code separated by "|"; this code is refused, and the one
        // below is accepted and saved as org_code.
        device.type("Scanned text", "Demo Campus|dem0");
        device.tap("OK");
        assertTrue(ShadowToast.showedToast(string(R.string.institution_code_is_invalid)));
        device.tap("btn_scan");
        device.type("Scanned text", "Demo Campus|DEMOCAMPUS01");
        device.tap("OK");
        assertTrue(ShadowToast.showedToast(string(R.string.institution_connection_pairing_succeeded)));
        assertEquals("DEMOCAMPUS01", SPStaticUtils.getString("org_code"));
        waitUntil("the org's connections", () -> names().contains("1号机+"), 15000);
        waitUntil("org name", () -> "Demo Campus".contentEquals(text("org_name").getText()), 5000);
        tally(R.string.tally_preview); // joined the org's tally
    }

    @Test
    public void tallyFollowsTheDirector() throws Exception {
        // joined by org code, not fetching the config (no store needed)
        SPStaticUtils.put("org_code", "DEMOCAMPUS01");
        SPStaticUtils.put("camera_no", 2);
        launch();
        // A camera that has just joined shows preview before any switch arrives.
        tally(R.string.tally_preview);
        // Camera 2 is among those listed, so it goes to program; in the next switch it is absent
        // and returns to preview.
        StandInServers.director("switch", "DEMOCAMPUS01", 1, 2);
        tally(R.string.tally_program);
        StandInServers.director("switch", "DEMOCAMPUS01", 1);
        tally(R.string.tally_preview);
        // A director error shows disconnect, not the last known state.
        StandInServers.director("error", "DEMOCAMPUS01");
        tally(R.string.tally_disconnect);
        StandInServers.director("switch", "DEMOCAMPUS01");
    }

    @Test
    public void aTallyViewAddedAgainFollowsTheDirectorAlone() throws Exception {
        SPStaticUtils.put("org_code", "DEMOCAMPUS01");
        SPStaticUtils.put("camera_no", 2);
        launch();
        tally(R.string.tally_preview);
        ((FragmentActivity) device.front()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.tally_fragment, new CameraTallyFragment(), "camera_tally_fragment").commitNow();
        StandInServers.director("switch", "DEMOCAMPUS01", 2);
        tally(R.string.tally_program);
        StandInServers.director("switch", "DEMOCAMPUS01");
    }

    @Test
    public void aRemovedCameraNumberViewIgnoresNewConnections() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        pairedByAuthCode();
        launch();
        waitUntil("the org's connections", () -> names().contains("1号机+"), 15000);
        FragmentManager fragments = ((FragmentActivity) device.front()).getSupportFragmentManager();
        // Removed synchronously before the next fetch, so the config arrives while no camera
        // number view exists.
        fragments.beginTransaction().remove(fragments.findFragmentByTag("camera_no_fragment")).commitNow();
        // The id of the current first row; a different first id later shows that the rows were
        // replaced.
        long first = ObjectBox.get().boxFor(Connection.class).getAll().get(0).id;
        device.tap("btn_switch_auth_code"); // back on the camera screen: the config fetched again
        device.back();
        waitUntil("new connections", () -> ObjectBox.get().boxFor(Connection.class).getAll().get(0).id != first, 15000);
        // Keeps the test running 500 ms after the new rows appear, so any work that follows the
        // replacement happens inside it.
        device.waitFor(500);
    }

    @Test
    public void cameraNumberChangeReannouncesAndActivatesItsConnection() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        pairedByAuthCode();
        SPStaticUtils.put("camera_no", 1);
        launch();
        waitUntil("the org's connections", () -> names().contains("1号机+"), 15000);
        tally(R.string.tally_preview);
        // This phone is camera 1 and the switch names camera 2, so its tally stays on preview.
        StandInServers.director("switch", "DEMOCAMPUS01", 2);
        tally(R.string.tally_preview);
        ((Spinner) device.find("camera_no_spinner")).setSelection(1);
        device.settle();
        // joined again as camera 2: the server replays the switch to it
        tally(R.string.tally_program);
        // The active mark has moved from the first 1号机 row to the first 2号机 row.
        assertEquals("[1号机, 1号机, 2号机+, 2号机, 3号机, 3号机]", names().toString());
        // Both sides are boxed so that the Object overload of assertEquals is used.
        assertEquals((Integer) 2, (Integer) SPStaticUtils.getInt("camera_no"));
        StandInServers.director("switch", "DEMOCAMPUS01");
    }

    @Test
    public void quickTogglesChangeWhatTheNextBroadcastUses() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        pairedByAuthCode();
        launch();
        waitUntil("the org's connections", () -> names().contains("1号机+"), 15000);
        // Each tap moves the latency to its next value: the first shows 2s and gives the first
        // connection's SRT config 2000 ms, and the second gives 5000 ms.
        device.tap("latency");
        assertEquals("2s", text("latency").getText().toString());
        assertEquals(2000, SettingsUtils.toSrtConfig(SettingsUtils.connections().get(0)).latency);
        device.tap("latency");
        assertEquals(5000, SettingsUtils.toSrtConfig(SettingsUtils.connections().get(0)).latency);

        device.tap("resolution");
        device.tap("resolution");
        assertEquals("720P", text("resolution").getText().toString());
        Context c = RuntimeEnvironment.getApplication();
        // Resolves the active camera the way the settings code does, so the video size checked is
        // the one a broadcast would use.
        CameraInfo camera = SettingsUtils.getActiveCameraInfo(c, CameraManager.getCameraList(c, SettingsUtils.isUsingCamera2(c)));
        assertEquals(720, SettingsUtils.findVideoSize(c, camera).height);
        device.tap("video_bitrate_mode");
        assertEquals("CBR", text("video_bitrate_mode").getText().toString());
        assertEquals(2, SettingsUtils.videoBitRateMode(c, "video/avc"));
        device.tap("video_bitrate");
        assertEquals("3M", text("video_bitrate").getText().toString());
        assertEquals(3000000, SettingsUtils.videoBitRate(c, null));
        // A ViewModelProvider on the front activity returns the CommonViewModel that activity
        // already holds, so the values the toggles wrote can be read from it.
        CommonViewModel common = new ViewModelProvider((FragmentActivity) device.front()).get(CommonViewModel.class);
        assertEquals("2", common.videoSizeList.getValue());
        assertEquals("3000", common.videoBitrate.getValue());
    }

    @Test
    public void newerVersionIsOfferedAndUpdateOpensTheDownload() throws Exception {
        device = Device.launch();
        // The update check answers asynchronously, so the test waits up to 20 s for the update
        // button to appear.
        waitUntil("update prompt", () -> device.find(string(R.string.update_now)) != null, 20000);
        assertTrue(device.views().contains(RuntimeEnvironment.getApplication().getString(R.string.update_title, "2.1.3")));
        device.tap(string(R.string.update_now));
        // foreign() yields the intent sent outside the app; the download is an ACTION_VIEW on the
        // APK address.
        Intent download = device.foreign();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://media.streamer.example/app/update.backhaul/backhaul-2.1.3.apk", download.getDataString());
    }

    @Test
    public void sameVersionOrAMalformedAnswerOffersNothing() throws Exception {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Changes the installed version code before launch; by the test's name it equals the
        // version on offer, so no prompt should appear.
        info.setLongVersionCode(100000011);
        launch();
        // The absence of a prompt cannot be waited on, so the test pauses a fixed 3 s and then
        // looks.
        device.waitFor(3000);
        assertFalse(device.views().contains(string(R.string.update_now)));
        // The parser returns null for a body that is not JSON.
        assertNull(new CustomUpdateParser().parseJson("<html>not json</html>"));
    }
}
