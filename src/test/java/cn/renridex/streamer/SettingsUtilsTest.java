/*
 * Tests SettingsUtils under Robolectric in five areas: URL parsing for outgoing and talkback
 * connections, turning a stored Connection into the library's SRT, RIST and RTMP configs, bitrate
 * lookup, video size and fps lookup, and the query for active connections in the ObjectBox store.
 * The preference tests write to the default shared preferences through edit() and then expect
 * SettingsUtils' answers to change. Error cases are compared with the app's own localized strings,
 * so the expected text follows the resources.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cn.renridex.streamer.cameramanager.CameraInfo;

import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.VideoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilsTest {
    /**
     * parseUrl gets this context to build its error messages, and the tests build the expected
     * text from it with getString.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Callers must end the chain with commit or apply, or the values never reach the preferences
     * SettingsUtils reads.
     */
    private SharedPreferences.Editor edit() {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * Passing url as the assertNull message makes a failure name the input that was wrongly
     * rejected; port is either the explicit one or the scheme's default.
     */
    private void assertAccepted(String url, boolean incoming, String normalised, String scheme, String host, int port) {
        SettingsUtils.UriResult r = SettingsUtils.parseUrl(context, url, incoming);
        assertNull(url, r.error);
        assertEquals(normalised, r.uri);
        assertEquals(scheme, r.scheme);
        assertEquals(host, r.host);
        assertEquals(port, r.port);
    }

    /**
     * An accepted URL would carry a uri, so a null uri together with the exact error text proves
     * the rejection and its reason.
     */
    private void assertRejected(String url, boolean incoming, String error) {
        SettingsUtils.UriResult r = SettingsUtils.parseUrl(context, url, incoming);
        assertNull(url, r.uri);
        assertEquals(url, error, r.error);
    }

    @Test
    public void parseUrlNormalisesEachScheme() {
        // The surrounding spaces are trimmed, and only the scheme and host are lowercased while
        // path and query keep their case; with no port, rtmp gets 1935.
        assertAccepted(" RTMP://Live.Example.com/app/key?x=1 ", false, "rtmp://live.example.com/app/key?x=1", "rtmp", "live.example.com", 1935);
        // The explicit port 4443 replaces the default, and "Key" keeps its capital.
        assertAccepted("rtmps://example.com:4443/live/Key", false, "rtmps://example.com:4443/live/Key", "rtmps", "example.com", 4443);
        // The user info "user:Pw" keeps its case, since only the host part is lowercased; rtsp
        // defaults to 554.
        assertAccepted("rtsp://user:Pw@Cam.local/stream", false, "rtsp://user:Pw@cam.local/stream", "rtsp", "cam.local", 554);
        // rtsps defaults to 322, not to rtsp's 554.
        assertAccepted("rtsps://example.com/s", false, "rtsps://example.com/s", "rtsps", "example.com", 322);
        // The bare "/" path before the query is dropped, so "9000/?streamid" becomes
        // "9000?streamid".
        assertAccepted("SRT://10.0.0.5:9000/?streamid=cam1", false, "srt://10.0.0.5:9000?streamid=cam1", "srt", "10.0.0.5", 9000);
        // The host field of an IPv6 literal keeps its brackets.
        assertAccepted("srt://[::1]:9000", false, "srt://[::1]:9000", "srt", "[::1]", 9000);
        assertAccepted("rist://example.com:5000?secret=abc&aes-type=128", false, "rist://example.com:5000?secret=abc&aes-type=128", "rist", "example.com", 5000);
        // talkback sources
        assertAccepted("srt://example.com:9001", true, "srt://example.com:9001", "srt", "example.com", 9001);
        // With incoming true, sldp is accepted and defaults to port 80, while wss on the next line
        // defaults to 443.
        assertAccepted("sldp://Example.com/live/tb", true, "sldp://example.com/live/tb", "sldp", "example.com", 80);
        assertAccepted("wss://example.com/live/tb", true, "wss://example.com/live/tb", "wss", "example.com", 443);
        // rtmp is the one scheme here that passes in both directions.
        assertAccepted("rtmp://example.com/live/tb", true, "rtmp://example.com/live/tb", "rtmp", "example.com", 1935);

        // The scheme predicates are exclusive: an srt result answers true only to isSrt.
        SettingsUtils.UriResult srt = SettingsUtils.parseUrl(context, "srt://h:1", false);
        assertTrue(srt.isSrt());
        assertFalse(srt.isRist() || srt.isRtmp() || srt.isRtsp());
        assertTrue(SettingsUtils.parseUrl(context, "rist://h:2", false).isRist());
        assertTrue(SettingsUtils.parseUrl(context, "rtsps://h/s", false).isRtsp());
        // isSldp is static and counts the WebSocket scheme "ws" as SLDP as well.
        assertTrue(SettingsUtils.UriResult.isSldp("ws"));
        // A null scheme yields false rather than an exception.
        assertFalse(SettingsUtils.UriResult.isSupported(null));
    }

    @Test
    public void parseUrlRejectsTheRest() {
        // The message embeds the list of schemes allowed in each direction: outgoing has no sldp
        // or ws, and incoming has no rist or rtsp.
        String outgoing = context.getString(R.string.url_unsupported_scheme, "rtmp, rtmps, rtsp, rtsps, srt, rist");
        String incoming = context.getString(R.string.url_unsupported_scheme, "srt, sldp, sldps, ws, wss, rtmp, rtmps");
        assertRejected("sldp://example.com/live/a", false, outgoing);
        assertRejected("http://example.com/a", false, outgoing);
        assertRejected("example.com/live/a", false, outgoing);
        assertRejected("rist://example.com:5000", true, incoming);
        assertRejected("rtsp://example.com/a", true, incoming);
        // The space makes the URL unparsable, so the generic url_invalid is reported before host
        // or port are checked.
        assertRejected("srt://exa mple.com:9000", false, context.getString(R.string.url_invalid));
        assertRejected("srt://:9000", false, context.getString(R.string.url_no_host));
        // Unlike rtmp, srt has no default port, so leaving it out is an error.
        assertRejected("srt://example.com", false, context.getString(R.string.url_no_port));
        // 70000 is above 65535 and is reported the same way as a missing port.
        assertRejected("rist://example.com:70000", false, context.getString(R.string.url_no_port));
        // An RTMP path needs an app and a non-empty stream name: "/live" has no name, and "/live/"
        // has an empty one.
        assertRejected("rtmp://example.com/live", false, context.getString(R.string.url_no_stream_name));
        assertRejected("rtmp://example.com/live/", false, context.getString(R.string.url_no_stream_name));
    }

    /**
     * Every field gets a non-default value, so each conversion below can tell a carried field from
     * a library default.
     */
    private static void fill(Connection c) {
        c.mode = Streamer.MODE.VIDEO_ONLY.ordinal();
        c.auth = Streamer.AUTH.LLNW.ordinal();
        c.username = "user";
        c.password = "secret";
        c.passphrase = "0123456789ab";
        c.pbkeylen = 32;
        c.latency = 3000;
        c.maxbw = 20000;
        c.streamid = "#!::r=live/cam";
        c.srtMode = 2;
        c.retransmitalgo = 1;
        c.ristProfile = RistConfig.RIST_PROFILE.SIMPLE.ordinal();
    }

    @Test
    public void configsCarryEveryStoredField() throws Exception {
        Connection c = SettingsUtils.newConnection("cam", "srt://[2001:db8::1]:9000");
        fill(c);
        SrtConfig srt = SettingsUtils.toSrtConfig(c);
        // The bracketed host comes out as the fully expanded IPv6 form: brackets removed and each
        // of the eight groups padded to four hex digits.
        assertEquals("2001:0db8:0000:0000:0000:0000:0000:0001", srt.host);
        assertEquals(9000, srt.port);
        assertEquals(Streamer.MODE.VIDEO_ONLY, srt.mode);
        // The stored srtMode value 2 arrives as connectMode.
        assertEquals(2, srt.connectMode);
        assertEquals("0123456789ab", srt.passphrase);
        assertEquals(32, srt.pbkeylen);
        assertEquals(3000, srt.latency);
        assertEquals(20000, srt.maxbw);
        assertEquals("#!::r=live/cam", srt.streamid);
        assertEquals(1, srt.retransmitalgo);

        // The same row is reused with only the url changed, so every other field still comes from
        // fill.
        c.url = "rist://example.com:5000";
        RistConfig rist = SettingsUtils.toRistConfig(c);
        // RIST keeps the whole URL as uri instead of splitting it into host and port.
        assertEquals("rist://example.com:5000", rist.uri);
        assertEquals(Streamer.MODE.VIDEO_ONLY, rist.mode);
        assertEquals(RistConfig.RIST_PROFILE.SIMPLE, rist.profile);

        c.url = "rtmp://example.com/live/key";
        // RTMP carries the uri plus the auth enum, rebuilt from its ordinal, and the credentials.
        ConnectionConfig rtmp = SettingsUtils.toConnectionConfig(c);
        assertEquals("rtmp://example.com/live/key", rtmp.uri);
        assertEquals(Streamer.MODE.VIDEO_ONLY, rtmp.mode);
        assertEquals(Streamer.AUTH.LLNW, rtmp.auth);
        assertEquals("user", rtmp.username);
        assertEquals("secret", rtmp.password);

        // a new connection's zero latency keeps the SRT default
        assertEquals(new SrtConfig().latency, SettingsUtils.toSrtConfig(SettingsUtils.newConnection("n", "srt://h:1")).latency);
        // A new talkback row starts with buffering 500.
        assertEquals(500, SettingsUtils.newIncomingConnection("tb", "srt://h:1").buffering);
    }

    @Test
    public void bitrateTableAndManualBitrate() {
        // Table values in kbps: avc 1080p at 30 fps is 4500, and at 60 fps it is 6750, which is
        // 1.5 times as much.
        assertEquals(4500, SettingsUtils.recommendedBitrateKbps("video/avc", 1080, 30));
        assertEquals(6750, SettingsUtils.recommendedBitrateKbps("video/avc", 1080, 60));
        // hevc at 720p and 30 fps needs 1750 kbps.
        assertEquals(1750, SettingsUtils.recommendedBitrateKbps("video/hevc", 720, 30));
        // A 2160-line picture at 25 fps gives 16000 kbps.
        assertEquals(16000, SettingsUtils.recommendedBitrateKbps("video/avc", 2160, 25));

        // For 720x1280 the short side 720 selects the row, and 2500 kbps comes back as 2500000
        // bit/s, scaled by 1000.
        VideoConfig portrait = new VideoConfig();
        portrait.videoSize = new Streamer.Size(720, 1280);
        portrait.fps = 30;
        // the table is the default; a portrait picture is looked up by its short side
        assertEquals(2500000, SettingsUtils.videoBitRate(context, portrait));

        // DeepLink's manual bitrate: the table off and the kbps text
        edit().putBoolean(context.getString(R.string.use_bitrate_table_key), false)
                .putString(context.getString(R.string.bitrate_key), "3500").commit();
        // With the table off, the stored text "3500" in kbps becomes 3500000 bit/s.
        assertEquals(3500000, SettingsUtils.videoBitRate(context, portrait));
    }

    @Test
    public void findVideoSizeAndFpsPickWhatDeepLinkStored() {
        // The record sizes run from largest to smallest, so a stored size index points into this
        // order.
        CameraInfo camera = new CameraInfo();
        camera.cameraId = "0";
        camera.recordSizes = new Streamer.Size[]{new Streamer.Size(3840, 2160), new Streamer.Size(1920, 1080), new Streamer.Size(1280, 720)};
        camera.fpsRanges = new Streamer.FpsRange[]{new Streamer.FpsRange(15, 30), new Streamer.FpsRange(30, 30), new Streamer.FpsRange(60, 60)};

        // nothing stored: 1080p and 30 fps
        assertEquals(1080, SettingsUtils.findVideoSize(context, camera).height);
        // The delta is 0 because an exact float is expected.
        assertEquals(30f, SettingsUtils.findFps(context, camera.fpsRanges), 0);

        // as DeepLink.getVideoSize and findFpsRange write them
        edit().putString(context.getString(R.string.video_size_key), "2")
                .putInt(context.getString(R.string.fps_range_min_key), 60)
                .putInt(context.getString(R.string.fps_range_max_key), 60)
                .putString(context.getString(R.string.fps_range_key), "3").apply();
        // The stored video size "2" gives 1280x720, the entry at index 2 of recordSizes.
        Streamer.Size size = SettingsUtils.findVideoSize(context, camera);
        assertEquals(1280, size.width);
        assertEquals(720, size.height);
        // 60 fps matches the stored min and max of 60.
        assertEquals(60f, SettingsUtils.findFps(context, camera.fpsRanges), 0);

        // legacy cameras report thousandths
        Streamer.FpsRange[] legacy = {new Streamer.FpsRange(24000, 24000)};
        edit().putInt(context.getString(R.string.fps_range_min_key), 24000)
                .putInt(context.getString(R.string.fps_range_max_key), 24000).apply();
        // 24000 thousandths is 24000 / 1000 = 24 fps.
        assertEquals(24f, SettingsUtils.findFps(context, legacy), 0);
    }

    @Test
    public void connectionsAreTheActiveOutgoingRows() {
        ObjectBoxAssume.nativeLibraryLoads();
        // The Connection box is emptied so that only the rows put below count.
        ObjectBox.get().boxFor(Connection.class).removeAll();
        Connection on = SettingsUtils.newConnection("on", "srt://h:1");
        on.active = true;
        Connection off = SettingsUtils.newConnection("off", "srt://h:2");
        // Only "on" has active set, so "off" must be left out.
        ObjectBox.get().boxFor(Connection.class).put(on, off);
        // This talkback row is active but lives in the IncomingConnection box, so connections()
        // must not return it.
        IncomingConnection talkback = SettingsUtils.newIncomingConnection("tb", "srt://h:3");
        talkback.active = true;
        ObjectBox.get().boxFor(IncomingConnection.class).put(talkback);

        // Of the three rows, only the active outgoing one is expected.
        List<Connection> active = SettingsUtils.connections();
        assertEquals(1, active.size());
        assertEquals("on", active.get(0).name);
    }
}
