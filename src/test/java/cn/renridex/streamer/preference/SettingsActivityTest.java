/*
 * Drives the settings screens end to end through the inherited device, launch(), prefs(), toast()
 * and storeConnection(). Each test opens settings with the gear, moves between pages by the
 * visible header titles, and types into wizard or editor fields. It then checks what the screen
 * shows and what landed in shared preferences or the ObjectBox store. Tests that touch the store
 * call ObjectBoxAssume.nativeLibraryLoads() first. Helpers find pages and preferences by the
 * fragment in the R.id.settings container, so they only work while a SettingsActivity is in front.
 */
package cn.renridex.streamer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import cn.renridex.streamer.CameraScreenTestBase;
import cn.renridex.streamer.Connection;
import cn.renridex.streamer.Connection_;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.IncomingConnection_;
import cn.renridex.streamer.MainActivity;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.ObjectBoxAssume;
import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;

/**
 * The settings screens opened from the camera screen's gear, one test per job, through the pages.
 * Pages that list connections need the store (ObjectBox).
 */
public class SettingsActivityTest extends CameraScreenTestBase {

    /**
     * The assertion guarantees that the SettingsActivity casts in page() and pref() hold
     * afterwards.
     */
    private void openSettings() throws InterruptedException {
        launch();
        device.tap("btn_settings");
        assertTrue("front: " + device.front(), device.front() instanceof SettingsActivity);
    }

    private Fragment page() {
        // Whatever fragment currently fills R.id.settings, which is the page the user sees.
        return ((SettingsActivity) device.front()).getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private Preference pref(String key) {
        // Only valid on preference pages; findPreference returns null for an unknown key.
        return ((PreferenceFragmentCompat) page()).findPreference(key);
    }

    private void header(int header) {
        // Taps the header by its title text from HEADERS_MAP, so this works only while that title
        // is on screen.
        device.tap(string(SettingsActivity.HEADERS_MAP.get(header)));
    }

    /** The wizard from the page in front: the fields given as id, text pairs, then Save. */
    private void wizard(String... fields) {
        // The wizard must come to the front; otherwise the test fails before any field is typed.
        device.tap(string(R.string.pref_add_connection_title));
        assertTrue(device.front() instanceof ConnectionWizard);
        fill(fields);
    }

    /** Fields typed into the open wizard, then Save. */
    private void fill(String... fields) {
        // Fields come in id, text pairs; an odd count runs past the end of the array.
        for (int i = 0; i < fields.length; i += 2) {
            device.type(fields[i], fields[i + 1]);
        }
        device.tap("save_button");
    }

    private static String string(int id, Object... args) {
        // Formats the resource with args, such as a connection name in a delete prompt.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static List<Connection> connections() {
        // Sorted by name, so index 0 is "Cam A", index 1 "Cam B" and so on, whatever order they
        // were stored in.
        return ObjectBox.get().boxFor(Connection.class).query().order(Connection_.name).build().find();
    }

    @Test
    public void gearOpensSettingsEveryHeaderItsPageAndUpBackReturn() throws Exception {
        openSettings();
        // At the root, the title is the app name.
        assertEquals(string(R.string.app_name), device.front().getTitle().toString());
        // Each header constant paired with the fragment class its page must show.
        Object[][] pages = {{SettingsActivity.GROVE, PreferenceFragmentGrove.class},
                {SettingsActivity.VIDEO, PreferenceFragmentVideo.class}, {SettingsActivity.AUDIO, PreferenceFragmentAudio.class},
                {SettingsActivity.RECORDING, PreferenceFragmentRecord.class}, {SettingsActivity.DISPLAY, PreferenceFragmentDisplay.class},
                {SettingsActivity.ADV_OPTIONS, PreferenceFragmentDevOptions.class}, {SettingsActivity.HELP, PreferenceFragmentSupport.class}};
        for (Object[] p : pages) {
            header((Integer) p[0]);
            assertEquals(p[1], page().getClass());
            // A page's title comes from its getTitleRes().
            assertEquals(string(((PreferenceFragmentBase) page()).getTitleRes()), device.front().getTitle().toString());
            device.back();
            // Back from any page must return to the root list.
            assertEquals(PreferenceFragmentRoot.class, page().getClass());
        }
        // one pane: Up pops a page, and at the root leaves settings
        header(SettingsActivity.VIDEO);
        // "Navigate up" is the content description of the toolbar's Up button, which find()
        // matches as a label.
        device.tap("Navigate up");
        assertEquals(PreferenceFragmentRoot.class, page().getClass());
        device.tap("Navigate up");
        assertTrue(device.front() instanceof MainActivity);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void twoPanesTheNavPanelSwitchesPagesAndBackLeaves() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        openSettings();
        assertTrue(device.find("navigation_list") != null);
        // In two panes, the connections page shows first without any tap.
        assertEquals(PreferenceFragmentConnection.class, page().getClass());
        wizard("conn_name", "Cam A", "conn_uri", "srt://127.0.0.1:9001"); // through its holder, once
        assertTrue("front: " + device.front(), device.front() instanceof SettingsActivity);
        assertEquals("Cam A", connections().get(0).name);
        // Tapping a title in the navigation list swaps the detail page; TALKBACK's page is the
        // incoming-connection list.
        for (int header : new int[]{SettingsActivity.VIDEO, SettingsActivity.TALKBACK, SettingsActivity.HELP}) {
            device.tap(string(SettingsActivity.HEADERS_MAP.get(header)));
            assertEquals(header == SettingsActivity.VIDEO ? PreferenceFragmentVideo.class : header == SettingsActivity.HELP
                    ? PreferenceFragmentSupport.class : PreferenceFragmentIncomingConnection.class, page().getClass());
        }
        // In two panes, one back press leaves settings altogether.
        device.back();
        assertTrue(device.front() instanceof MainActivity);
    }

    @Test
    public void wizardAddsSrtConnectionCheckedAndTheActiveLimitRefusesAThird() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        openSettings();
        header(SettingsActivity.CONNECTIONS);
        // Latency is typed as text and must be stored as the int 1500.
        wizard("conn_name", "Cam A", "conn_uri", "srt://127.0.0.1:9001", "conn_latency", "1500",
                "conn_passphrase", "longenough123");
        Connection a = connections().get(0);
        assertEquals("srt://127.0.0.1:9001", a.url);
        assertEquals(1500, a.latency);
        assertEquals("longenough123", a.passphrase);
        // A connection's checkbox preference is keyed by its id as a string; a new connection
        // starts active and checked.
        assertTrue(a.active && ((CheckBoxPreference) pref(Long.toString(a.id))).isChecked());

        wizard("conn_name", "Cam B", "conn_uri", "srt://127.0.0.1:9002");
        wizard("conn_name", "Cam C", "conn_uri", "srt://127.0.0.1:9003");
        // Tapping a connection's title toggles its checkbox.
        device.tap("Cam B");
        device.tap("Cam C");
        List<Connection> all = connections();
        assertTrue(all.get(1).active);
        // With A and B active, C is refused: it stays inactive and its preference is disabled, so
        // two active connections is the limit.
        assertFalse("a third active one is refused", all.get(2).active);
        assertFalse(pref(Long.toString(all.get(2).id)).isEnabled());
    }

    @Test
    public void editorEditsPersistDeleteAsksAndDeleteMultipleRemoves() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        storeConnection("Cam A", "srt://127.0.0.1:9001");
        storeConnection("Cam B", "srt://127.0.0.1:9002");
        storeConnection("Cam C", "srt://127.0.0.1:9003");
        openSettings();
        header(SettingsActivity.CONNECTIONS);
        // A long tap on a connection opens its editor rather than toggling it.
        device.longTap("Cam A");
        assertEquals(PreferenceFragmentConnectionEditor.class, page().getClass());
        device.tap("Cam A");
        // "edit" is the id name of the text-preference dialog's input field.
        device.type("edit", "Cam A2");
        device.tap(string(android.R.string.ok));
        assertEquals("Cam A2", connections().get(0).name);

        // Delete asks first; the prompt text carries the name, and yes removes the row and returns
        // to the list.
        device.tap(string(R.string.delete_connection, "Cam A2"));
        assertTrue(device.find(string(R.string.delete_connection_cnf_text, "Cam A2")) != null);
        device.tap(string(android.R.string.yes));
        assertEquals(2, connections().size());
        assertEquals(PreferenceFragmentConnection.class, page().getClass());

        device.tap(string(R.string.pref_connection_manager_title));
        // Multiple delete: pick rows by name, then confirm once.
        device.tap(string(R.string.delete_multiple));
        device.tap("Cam B");
        device.tap(string(R.string.delete));
        device.tap(string(android.R.string.yes));
        assertEquals("Cam C", connections().get(0).name);
        assertEquals(1, connections().size());
    }

    @Test
    public void talkbackLimitIsOneAndBufferingIsClampedWithTheNotice() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        openSettings();
        header(SettingsActivity.TALKBACK);
        // A buffering of 50 is refused with a notice, and the wizard stays open.
        wizard("conn_name", "Back A", "conn_uri", "srt://127.0.0.1:9100", "buffering", "50");
        assertEquals(string(R.string.wizard_buffering_100), toast());
        // 5000 is saved as 3000; the notice shows on the page returned to, and the holder's
        // pending notice is cleared once shown.
        fill("buffering", "5000");
        assertEquals(PreferenceFragmentIncomingConnection.class, page().getClass());
        assertEquals("the notice on the page returned to", string(R.string.buffering_3000), toast());
        assertNull(DataHolder.getInstance().postWizardNotice);

        // 200 is kept as typed but brings a notice about the 100 to 500 range.
        wizard("conn_name", "Back B", "conn_uri", "srt://127.0.0.1:9101", "buffering", "200");
        assertEquals(string(R.string.buffering_100_500), toast());
        device.tap("Back B");
        List<IncomingConnection> all = ObjectBox.get().boxFor(IncomingConnection.class).query()
                .order(IncomingConnection_.name).build().find();
        assertEquals(3000, all.get(0).buffering);
        assertEquals(200, all.get(1).buffering);
        assertTrue(all.get(0).active);
        // With Back A active, tapping Back B leaves it inactive: at most one talkback connection
        // is active.
        assertFalse("one active talkback at most", all.get(1).active);
    }

    @Test
    public void wizardShowsTheErrorAndStoresNothingForInvalidInput() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        openSettings();
        header(SettingsActivity.CONNECTIONS);
        // An http URL is refused; the toast repeats the error set on the URL field's wrapper.
        wizard("conn_uri", "http://127.0.0.1/live");
        assertEquals(((TextInputLayout) device.find("url_wrapper")).getError().toString(), toast());
        fill("conn_uri", "srt://127.0.0.1:9001", "conn_passphrase", "short");
        assertEquals(string(R.string.passphrase_too_short), toast());
        // An odd port with the RIST Simple profile needs an even port.
        device.type("conn_uri", "rist://127.0.0.1:9001");
        device.tap("ristprofile_spinner");
        device.tap("Simple");
        device.tap("save_button");
        assertEquals(string(R.string.need_even_port), toast());
        // An RTMP URL with a username and password in the fields is refused with need_set_auth.
        fill("conn_uri", "rtmp://127.0.0.1/live/s", "conn_username", "user", "conn_password", "pass");
        assertEquals(string(R.string.need_set_auth), toast());
        assertTrue(device.front() instanceof ConnectionWizard);
        // Each refusal kept the wizard open, and none of them stored a row.
        assertEquals(0, ObjectBox.get().boxFor(Connection.class).count());
    }

    @Test
    public void pageChangesShowInSummariesAndTheCameraUsesThemOnItsNextStart() throws Exception {
        openSettings();
        header(SettingsActivity.VIDEO);
        device.tap(string(R.string.pref_title_video_size));
        // A list preference's chosen entry becomes its summary.
        device.tap("640x360");
        assertEquals("640x360", pref(string(R.string.video_size_key)).getSummary().toString());
        // The bitrate table is switched by tapping it, and then a custom bitrate is typed in kbps.
        device.tap(string(R.string.pref_title_use_bitrate_table));
        device.tap(string(R.string.pref_title_bitrate));
        device.type("edit", "3000");
        device.tap(string(android.R.string.ok));
        assertEquals(string(R.string.kbps, "3000"), pref(string(R.string.bitrate_key)).getSummary().toString());
        device.back();
        header(SettingsActivity.AUDIO);
        device.tap(string(R.string.pref_title_audio_bitrate));
        device.tap("64 kbps");
        device.tap(string(R.string.pref_title_channel_count));
        device.tap("Mono");
        assertEquals("Mono", pref(string(R.string.channel_count_key)).getSummary().toString());
        device.back();
        header(SettingsActivity.RECORDING);
        device.tap(string(R.string.pref_title_mp4rec));
        device.back();
        header(SettingsActivity.DISPLAY);
        device.tap(string(R.string.pref_title_show_grid));
        device.back();
        device.back();

        // Closing every screen and service, then launching again, shows what the camera reads at
        // its next start.
        device.close();
        launch();
        assertEquals(string(R.string.video_info_camera2, "H.264", "640x360"), toast());
        assertEquals(64000, SettingsUtils.audioConfig(device.front()).bitRate);
        assertEquals(1, SettingsUtils.audioConfig(device.front()).channelCount);
        // 3000 kbps is applied as 3,000,000 bits per second.
        assertEquals(3000 * 1000, SettingsUtils.videoBitRate(device.front(), SettingsUtils.newVideoConfig(device.front())));
        assertTrue(prefs().getBoolean(string(R.string.mp4rec_key), false));
        assertTrue(prefs().getBoolean(string(R.string.show_grid_key), false));
    }

    @Test
    public void resetOnTheHelpPageClearsSettingsAndQuits() throws Exception {
        // The key is set first so that its removal shows the reset worked.
        prefs().edit().putBoolean(string(R.string.show_grid_key), true).commit();
        openSettings();
        header(SettingsActivity.HELP);
        device.tap(string(R.string.reset_app_settings));
        device.tap(string(android.R.string.ok));
        assertFalse(prefs().contains(string(R.string.show_grid_key)));
        assertTrue(device.front() instanceof MainActivity);
    }
}
