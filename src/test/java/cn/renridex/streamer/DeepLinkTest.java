/*
 * Tests the settings-link parser and importer. parse() feeds a query under the set/v1 path to
 * parseDeepLink and reads the private mParsedLink back as JSON text, so the tests pin the exact
 * parsed structure and key order. The other tests call isDeepLinkUrl, getSettingsInfo,
 * importSettings and getImportConfirmationBody directly. The ones that write connections first
 * assume that the ObjectBox native library loads.
 */
package cn.renridex.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The settings link's grammar: what a query parses to, which links are settings links, on-values. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String parse(String query) throws Exception {
        DeepLink link = new DeepLink();
        link.parseDeepLink(Uri.parse("larix://set/v1?" + query));
        // The parsed link is read by field name, so renaming mParsedLink breaks these tests only
        // when they run, not when they compile.
        return ReflectionHelpers.getField(link, "mParsedLink").toString();
    }

    @Test
    public void bracketsBuildRowsAndARepeatedKeyStartsTheNextRow() throws Exception {
        // Worked reading: conn[][url]=a and conn[][name] fill the first row, and the second
        // conn[][url] repeats a key, so it starts the second row. "novalue" and "=x" (no value,
        // empty key) leave nothing. In plain=v=w everything after the first "=" is kept.
        assertEquals("{\"conn\":[{\"url\":\"a\",\"name\":\"A B\"},{\"url\":\"b\"},{\"url\":\"c\"}],"
                        + "\"enc\":{\"vid\":{\"res\":\"1280x720\"},\"aud\":{\"bitrate\":\"128\"}},"
                        + "\"tag\":[\"x\",\"y\"],\"plain\":\"v=w\"}",
                parse("conn[][url]=a&conn[][name]=A%20B&conn[][url]=b&conn[][url]=c&enc[vid][res]=1280x720"
                        + "&enc[aud][bitrate]=128&tag[]=x&tag[]=y&plain=v=w&novalue&=x"));
    }

    @Test
    public void threeBracketLevelsAtMostAndOddGroupsIgnored() throws Exception {
        // a fourth level drops the value; a group with other characters is skipped
        assertEquals("{\"a\":{\"b\":{\"c\":{\"d\":\"3\"}}},\"e\":{\"b\":{\"c\":{}}},\"g\":\"5\"}",
                parse("a[b][c][d]=3&e[b][c][d][f]=4&g[x-y]=5"));
    }

    @Test
    public void onlyTheSchemeAndSetUrlMakeASettingsLink() {
        DeepLink link = new DeepLink();
        assertTrue(link.isDeepLinkUrl(context, Uri.parse("larix://set/v1?x=1")));
        assertTrue(link.isDeepLinkUrl(context, Uri.parse("larix://set/v1/more")));
        assertFalse(link.isDeepLinkUrl(context, Uri.parse("larix://set/v2?x=1")));
        assertFalse(link.isDeepLinkUrl(context, Uri.parse("https://set/v1?x=1")));
    }

    /** deleteConn counts as on only for 1, on, true and y; at most three imported rows stay active. */
    @Test
    public void onValuesAndTheActiveLimit() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        ObjectBox.get().boxFor(Connection.class).put(SettingsUtils.newConnection("Old", "srt://127.0.0.1:9000"));
        DeepLink link = new DeepLink();
        for (String value : new String[]{"1", "on", "true", "y", "0", "yes", "ON", "off"}) {
            // Only these four exact spellings count as on, so "yes" and the upper-case "ON" give 0
            // deleted items.
            int expected = value.matches("1|on|true|y") ? 1 : 0;
            assertEquals(value, expected, link.getSettingsInfo(new JSONObject().put("deleteConn", value)).deletedItems);
        }
        // The four identical rows all stay after the import and the old row is deleted, so the
        // store holds 4 rows, but only 3 of them are active.
        link.parseDeepLink(Uri.parse("larix://set/v1?deleteConn=on" + "&conn[][url]=srt://127.0.0.1:9001".repeat(4)));
        link.importSettings(context);
        assertEquals(4, ObjectBox.get().boxFor(Connection.class).count());
        assertEquals(3, SettingsUtils.connections().size());
    }

    @Test
    public void aPlainValueAmongTheRowsStillGivesTheConfirmation() throws Exception {
        ObjectBoxAssume.nativeLibraryLoads();
        DeepLink link = new DeepLink();
        link.parseDeepLink(Uri.parse("larix://set/v1?conn[][url]=srt://127.0.0.1:9001&conn[]=x"));
        assertTrue(link.getImportConfirmationBody(context).endsWith(context.getString(R.string.settings_import_connections_new, 2)));
    }
}
