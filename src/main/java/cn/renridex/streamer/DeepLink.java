/*
 * Turns the query string of a custom-scheme link into a JSON tree and applies it to the app's
 * stored connection records and shared preferences. Callers check the link with isDeepLinkUrl,
 * call parseDeepLink to build the tree and a preview count, show getImportConfirmationBody, then
 * run importSettings and read getImportResultBody, which clears the result. Camera, video size and
 * frame rate from the link are held in fields instead of preferences. They wait there until
 * updateCameraParameters or the matching getters compare them with the device's camera
 * capabilities, and each is cleared once used. One shared instance from getInstance carries this
 * state between the steps.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.cameramanager.CameraManager;

import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.Streamer;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling streamer deep links
 */

public class DeepLink {
    /**
     * Values of the enc[vid][camera] field that pick the rear or the front lens; any other number
     * falls back to the first listed camera in getActiveCameraInfo.
     */
    private static final int IMPORTED_CAMERA_REAR = 0;
    private static final int IMPORTED_CAMERA_FRONT = 1;

    private static final String TAG = "DeepLink";

    /**
     * Negative keys in the import error map for whole settings sections, kept apart from
     * connection errors, which use their 0-based array index. Sorting the keys ascending lists
     * record, audio, then video errors before any connection error.
     */
    private static final int VIDEO_ERROR_INDEX = -1;
    private static final int AUDIO_ERROR_INDEX = -2;
    private static final int RECORD_ERROR_INDEX = -3;

    /**
     * Lookup tables from short link values to app values; a value missing from the SRT mode or
     * RIST profile table is reported as a wrong value, while an unknown mode is ignored and an
     * unknown target gives null.
     */
    private static final Map<String, Streamer.MODE> CONFIG_STREAMER_MODES_MAP = createStremerModesMap();
    private static final Map<String, Streamer.AUTH> CONFIG_AUTH_MODES_MAP = createStreamerAuthModesMap();
    private static final Map<String, Integer> CONFIG_SRT_MODE_MAP = createSrtModesMap();
    private static final Map<String, Integer> CONFIG_RIST_PROFILE_MAP = createRistProfilesMap();

    private static Map<String, Streamer.MODE> createStremerModesMap() {
        Map<String, Streamer.MODE> result = new HashMap<>();

        result.put("av", Streamer.MODE.AUDIO_VIDEO);
        result.put("a", Streamer.MODE.AUDIO_ONLY);
        result.put("v", Streamer.MODE.VIDEO_ONLY);

        return result;
    }

    /**
     * Maps the target code for RTMP authentication to a Streamer.AUTH value; importConnections
     * requires a login for three of these codes and rejects a login given with the fourth.
     */
    private static Map<String, Streamer.AUTH> createStreamerAuthModesMap() {
        Map<String, Streamer.AUTH> result = new HashMap<>();

        result.put("lime", Streamer.AUTH.LLNW);
        result.put("peri", Streamer.AUTH.PERISCOPE);
        result.put("rtmp", Streamer.AUTH.RTMP);
        result.put("aka", Streamer.AUTH.AKAMAI);

        return result;
    }

    /**
     * SRT connection modes stored in Connection.srtMode: c, l and r give 0, 1 and 2.
     */
    private static Map<String, Integer> createSrtModesMap() {
        Map<String, Integer> result = new HashMap<>();

        result.put("c", 0);
        result.put("l", 1);
        result.put("r", 2);

        return result;
    }

    /**
     * RIST profiles by short or long name; the advanced names store 1, the same as main, so only
     * simple (0) stores a different value.
     */
    private static Map<String, Integer> createRistProfilesMap() {
        Map<String, Integer> result = new HashMap<>();

        result.put("s", 0);
        result.put("m", 1); // default
        result.put("a", 1);

        result.put("simple", 0);
        result.put("main", 1); // default
        result.put("advanced", 1);

        return result;
    }

    /**
     * Case-sensitive: only the exact strings 1, on, true and y count as on, so On, yes or an
     * absent field (the empty string from optString) all count as off.
     */
    private static boolean isOn(@Nullable String str) {
        return ("1".equals(str) || "on".equals(str) || "true".equals(str) || "y".equals(str));
    }

    /**
     * Raw parameter tree from the last parseDeepLink; importSettings and getExistingConnCount read
     * it, and reset clears it.
     */
    private JSONObject mParsedLink;
    /**
     * Preview counts computed from mParsedLink before anything is written, used for the
     * confirmation text.
     */
    private ImportedSettingsInfo mParsedSettingsInfo;

    /**
     * Counts and flags describing either a planned import (from getSettingsInfo) or a finished one
     * (from importSettings), plus per-item error messages.
     */
    public static class ImportedSettingsInfo {
        /**
         * Records that reused an existing record of the same name; each one is also counted in
         * connections or talkback, because both counters rise in the same branch.
         */
        public int updatedConnections;
        public int updatedTalkback;
        public int connections;
        public int talkback;
        public int deletedItems;
        public boolean hasVideo;
        public boolean hasAudio;
        public boolean hasRecord;
        /**
         * Set when the link switches the foreground service or audio-only mode away from its
         * stored value.
         */
        public boolean needRestart;
        /**
         * Error text keyed by the 0-based position of a connection in its array, or by a negative
         * section index; a second error for the same key replaces the first, so only the last
         * problem of an entry is kept.
         */
        private final Map<Integer,String> mImportErrors = new HashMap<>();

        /**
         * Errors alone make the info non-empty, so a link whose items all failed still produces a
         * result message.
         */
        public boolean isEmpty() {
            return connections == 0 && talkback == 0 && deletedItems == 0
                    && !hasVideo && !hasAudio && !hasRecord && mImportErrors.isEmpty();
        }
    }

    /**
     * Outcome of the last importSettings; getImportResultBody reads and then clears it.
     */
    private ImportedSettingsInfo mImportedSettingsInfo;
    /**
     * Pending one-shot values from the link; -1 and null mean nothing is pending. The camera, size
     * and fps steps each clear their own value after use.
     */
    private int mImportedCameraId = -1;
    private Streamer.Size mImportedVideoSize;
    private int mImportedFps = -1;

    /**
     * Accepted adaptiveBitrate values, compared as exact strings.
     */
    private final String[] ADAPTIVE_BITRATE_MODES = {"0","1", "2"};

    /**
     * Working stacks for parseNestedParams: slot n holds the container reached after n bracket
     * groups and the key name that led to it, with slot 0 being the root and the base name.
     */
    private static class ParseContext {

        /**
         * Bracket groups are stored from level 1, so at most three groups per name fit; a fourth
         * makes parseNestedParams drop the whole parameter.
         */
        private final int MAX_OBJECT_LEVEL = 4;
        Object[] objStack = new Object[MAX_OBJECT_LEVEL];
        String[] nameStack = new String[MAX_OBJECT_LEVEL];

    }

    /**
     * Created at the start of parseDeepLink and set to null when it completes.
     */
    private ParseContext mParseCtx;

    private static DeepLink instance;
    /**
     * Lazily creates the single instance that keeps parse, import and pending camera state between
     * calls.
     */
    public static DeepLink getInstance() {
        if (instance == null) {
            instance = new DeepLink();
        }
        return instance;
    }

    /**
     * Clears the parsed link and both summaries; pending camera, size and fps values are left in
     * place.
     */
    public void reset() {
        mParsedLink = null;
        mParsedSettingsInfo = null;
        mImportedSettingsInfo = null;
    }

    /**
     * Accepts the link only when its scheme equals the deep_link_scheme resource exactly and host
     * followed directly by path starts with the deep_link_set_url resource. A null context or uri,
     * or a missing scheme, host or path, gives false.
     */
    public boolean isDeepLinkUrl(Context context, @Nullable Uri uri) {
        if (context != null && uri != null){
            String scheme = context.getString(R.string.deep_link_scheme);
            String uriScheme = uri.getScheme();
            if (uriScheme != null && uriScheme.equals(scheme) &&
                uri.getHost() != null && uri.getPath() != null) {
                String urlString = uri.getHost() + uri.getPath();
                String action = context.getString(R.string.deep_link_set_url);
                return urlString.startsWith(action);
            }
        }
        return false;
    }

    /**
     * Builds mParsedLink from the query string, then derives the preview in mParsedSettingsInfo. A
     * link with no query returns at once and leaves the previous parse untouched.
     */
    public void parseDeepLink(@Nullable Uri uri) throws JSONException {
        if (uri.getQuery() == null)
            return;

        mParseCtx  = new ParseContext();

        JSONObject root = new JSONObject();
        String encQuery = uri.getEncodedQuery();
        // Splits the still-encoded query on & and decodes each name and value afterwards, so an
        // encoded %26 inside a value stays part of that value instead of splitting the parameter.
        String[] params = encQuery.split("&");
        for (String theParam: params) {
            // Only the first = separates name from value, so values may contain =; a parameter
            // with no =, or with nothing before it, is skipped.
            int seppos = theParam.indexOf('=');
            if (seppos <= 0) {
                continue;
            }
            String name = Uri.decode(theParam.substring(0, seppos));
            String value = Uri.decode(theParam.substring(seppos + 1));
            // Bracketed names such as conn[][url] go into nested objects and arrays; plain names
            // become string fields of the root, and a repeated plain name keeps the last value.
            if (name.contains("[")) {
                parseNestedParams(root, name, value);
            } else {
                root.put(name, value);
            }
        }
        mParsedLink = root;
        // The preview queries stored records, so it reflects the database at parse time; with
        // deleteConn on it counts what would be removed before anything is removed.
        mParsedSettingsInfo = getSettingsInfo(mParsedLink);
        mParseCtx = null;
    }

    /**
     * Walks each bracket group of the name, creating or reusing containers, and stores the value
     * in the last one. Example: conn[][name]=A then conn[][url]=B. The first creates root.conn as
     * an array holding one object with name A; the second finds that array, sees its last object
     * has no url and adds url B to it. A third conn[][name]=C finds name already present and
     * starts a new object, so a repeated key marks the start of the next array element.
     */
    private void parseNestedParams(JSONObject root, String name, String value) throws JSONException {
        // regex json brackets
        Pattern pat = Pattern.compile("\\[[a-zA-Z0-9_]*\\]", Pattern.CASE_INSENSITIVE);
        // Only groups made of letters, digits and underscores match; other bracket text is passed
        // over by find and adds no level.
        Matcher matcher = pat.matcher(name);

        // The base name is the text before the first bracket, so enc[vid][res] starts from enc.
        int startPos = name.indexOf('[');
        if (startPos > 0) {
            name = name.substring(0, startPos);
        }

        int level = 1;
        Object parentObj = root;
        mParseCtx.objStack[0] = root;
        mParseCtx.nameStack[0] = name;

        matcher.reset();
        while(matcher.find()) {
            if (level >= mParseCtx.objStack.length) {
                return; // nesting deeper than supported, skip this parameter
            }
            String mapName = matcher.group();
            name = mapName.substring(1, mapName.length()-1);
            String parentName = mParseCtx.nameStack[level - 1];

            if (name.isEmpty()) { // array at idx level-1
                // An empty group means the previous key names an array in the container one level
                // up; the empty name stored next tells the following group to look inside that
                // array.
                parentObj = getArrayParent(root, parentName, level);
                mParseCtx.nameStack[level] = ""; // special case for last nested array
            } else { // hash
                // A named group after an empty one addresses an object element of that array;
                // otherwise the previous key names an object inside the container one level up,
                // created if absent.
                if (parentName.isEmpty()) { // array at idx level-2
                    parentObj = getMapParentArray(name, level);
                }
                else {
                    parentObj = getMapParentObject(parentName, level);
                }
                mParseCtx.nameStack[level] = name;
            }

            // Recording the container for this level lets the next group find its parent.
            mParseCtx.objStack[level] = parentObj;
            level++;
        }

        // After the loop name holds the last group's key: an array gets the value appended, an
        // object gets it under that key. Example: enc[vid][res]=1280x720 ends with
        // root.enc.vid.res set to 1280x720. If a key was first set as a plain string, the helpers
        // return that string or null, and the value is dropped.
        if (parentObj != null) {
            if (parentObj instanceof JSONArray) {
                JSONArray arrVal = (JSONArray) parentObj;
                arrVal.put(value);
            }
            else if (parentObj instanceof JSONObject) {
                JSONObject objVal = (JSONObject) parentObj;
                objVal.put(name, value);
            }
        }

    }

    /**
     * Returns the value stored under name in the container one level up, adding an empty array if
     * the key is absent; an existing value of another type is returned unchanged, and a parent
     * that is not an object gives null.
     */
    private Object getArrayParent(JSONObject root, String name, int level) throws JSONException {
        Object parentObj = mParseCtx.objStack[level - 1];
        Object arrVal = null;
        if (parentObj instanceof JSONObject) {
            JSONObject objVal = (JSONObject) parentObj;
            if (objVal.has(name)) {
                // already read array parent
                arrVal = objVal.get(name);
            }
            else {
                arrVal = new JSONArray();
                objVal.put(name, arrVal);
            }
        }

        return arrVal;
    }

    /**
     * Picks the object inside the array one level up that should receive key name: the last
     * element if it lacks that key, otherwise a new object appended to the array. An empty array
     * also gets a new object, and a parent that is not an array gives null.
     */
    private Object getMapParentArray(String name, int level) throws JSONException {
        Object parentObj = mParseCtx.objStack[level - 1];
        JSONObject objVal = null;
        if (parentObj instanceof JSONArray) {
            JSONArray arrVal = (JSONArray) parentObj;
            int count = arrVal.length();
            boolean newMap = count <= 0;
            if (count > 0) {
                // last object in array
                objVal = arrVal.getJSONObject(count - 1);
                // check if value for key exists in parent container
                if (objVal != null) {
                    if (objVal.has(name)) {
                        newMap = true;
                        // this map already contains the key
                        objVal = null;
                    }
                }
            }

            if (newMap) {
                objVal = new JSONObject();
                arrVal.put(objVal);
            }
        }

        return objVal;
    }

    /**
     * Returns the value under name in the container one level up, adding an empty object if
     * absent; a parent that is not an object gives null.
     */
    private Object getMapParentObject(String name, int level) throws JSONException {
        Object parentObj = mParseCtx.objStack[level - 1];
        Object objVal = null;
        if (parentObj instanceof JSONObject) {
            JSONObject parentObject = (JSONObject) parentObj;
            if (parentObject.has(name)) {
                objVal = parentObject.get(name);
            }
            else {
                objVal = new JSONObject();
                parentObject.put(name, objVal);
            }
        }

        return objVal;
    }

    /**
     * Counts what a parsed tree would import without writing anything: the lengths of the conn and
     * tb arrays, whether enc holds vid, aud and record objects, and, when deleteConn is on, how
     * many stored records would be removed. Entries that later fail validation are still counted
     * here.
     */
    public ImportedSettingsInfo getSettingsInfo(@NonNull JSONObject jsonObject) {
        ImportedSettingsInfo info = new ImportedSettingsInfo();

        if (jsonObject.has("conn")) {
            JSONArray conn = jsonObject.optJSONArray("conn");
            if (conn != null) {
                info.connections = conn.length();
            }
        }

        if (jsonObject.has("tb")) {
            JSONArray tbconn = jsonObject.optJSONArray("tb");
            if (tbconn != null) {
                info.talkback = tbconn.length();
            }
        }

        JSONObject encoder = jsonObject.optJSONObject("enc");
        if (encoder != null) {
            info.hasVideo = encoder.optJSONObject("vid") != null;
            info.hasAudio = encoder.optJSONObject("aud") != null;
            info.hasRecord = encoder.optJSONObject("record") != null;
        }

        String deleteConn = jsonObject.optString("deleteConn");
        if (isOn(deleteConn)) {
            info.deletedItems = (int) ObjectBox.get().boxFor(Connection.class).count();
            info.deletedItems += (int) ObjectBox.get().boxFor(IncomingConnection.class).count();
        }

        return info;
    }

    /**
     * Counts stored records whose name matches, ignoring case, a name in the parsed conn or tb
     * array that has overwrite on; these are the ones an import would update instead of adding.
     * Any other type gives 0. Example: two parsed entries with overwrite on naming Cam1 and Cam2,
     * and only Cam1 stored, gives 1.
     */
    private int getExistingConnCount(@NonNull String type) {
        long result = 0;
        if ("conn".equals(type) || "tb".equals(type)) {
            List<String> names = new ArrayList<>();
            if (mParsedLink.has(type)) {
                JSONArray connections = mParsedLink.optJSONArray(type);
                for (int i = 0; i < connections.length(); i++) {
                    JSONObject connData = connections.optJSONObject(i);
                    if (connData == null) {
                        continue;
                    }
                    String name = connData.optString("name").trim();
                    String overwrite = connData.optString("overwrite");

                    if (!name.isEmpty() && isOn(overwrite)) {
                        names.add(name);
                    }
                }

                String[] strings = new String[names.size()];
                names.toArray(strings);

                if ("conn".equals(type)) {
                    Box<Connection> connBox = ObjectBox.get().boxFor(Connection.class);
                    result = connBox.query().in(Connection_.name, strings, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findIds().length;
                }
                else {
                    Box<IncomingConnection> connBox = ObjectBox.get().boxFor(IncomingConnection.class);
                    result = connBox.query().in(IncomingConnection_.name, strings, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findIds().length;
                }
            }
        }
        return (int)result;
    }
    /**
     * Applies mParsedLink in order: optional removal of all records, then connections, talkback
     * connections and the video, audio and record sections, each adding to a fresh
     * mImportedSettingsInfo. A null context or no parsed link leaves that info empty.
     */
    public void importSettings(@Nullable Context context) {
        mImportedSettingsInfo = new ImportedSettingsInfo();

        if (context == null || mParsedLink == null)
            return;

        Box<Connection> connBox = ObjectBox.get().boxFor(Connection.class);
        Box<IncomingConnection> tbBox = ObjectBox.get().boxFor(IncomingConnection.class);

        // Each count is read just before its removeAll, so deletedItems is the number actually
        // removed.
        if (mParsedLink.has("deleteConn") && isOn(mParsedLink.optString("deleteConn"))) {
            mImportedSettingsInfo.deletedItems = (int) connBox.count();
            connBox.removeAll();
            mImportedSettingsInfo.deletedItems += (int) tbBox.count();
            tbBox.removeAll();
        }

        if (mParsedLink.has("conn")) {
            JSONArray conn = mParsedLink.optJSONArray("conn");
            if (conn != null) {

                // Existing records are switched off first so that only entries activated by this
                // import end up active; an empty array leaves them as they were.
                if (conn.length() > 0 && connBox.count() > 0) {
                    // deactivate all active connections
                    List<Connection> list = connBox.getAll();
                    for (Connection c: list) c.active = false;
                    connBox.put(list);
                }

                mImportedSettingsInfo.connections = importConnections("conn", conn, context);
            }
        }

        if (mParsedLink.has("tb")) {
            JSONArray tbconn = mParsedLink.optJSONArray("tb");
            if (tbconn != null) {
                if (tbconn.length() > 0 && tbBox.count() > 0) {
                    List<IncomingConnection> list = tbBox.getAll();
                    for (IncomingConnection c: list) c.active = false;
                    tbBox.put(list);
                }

                mImportedSettingsInfo.talkback = importConnections("tb", tbconn, context);
            }
        }

        JSONObject encoder = mParsedLink.optJSONObject("enc");
        if (encoder != null) {
            JSONObject videoSettins = encoder.optJSONObject("vid");
            if (videoSettins != null) {
                mImportedSettingsInfo.hasVideo = importVideoSettings(videoSettins, context);
            }

            JSONObject audioSettings = encoder.optJSONObject("aud");
            if (audioSettings != null) {
                mImportedSettingsInfo.hasAudio = importAudioSettings(audioSettings, context);
            }

            JSONObject recordSettings = encoder.optJSONObject("record");
            if (recordSettings != null) {
                mImportedSettingsInfo.hasRecord = importRecordSettings(recordSettings, context);
            }
        }
    }

    /**
     * Creates or updates one record per valid array entry and returns how many were saved. Errors
     * are recorded under the entry's index. A missing url, an unparseable url or a login problem
     * skips the entry, while a bad stream id, passphrase, key length, SRT mode or RIST profile
     * only records an error and leaves that field unchanged. The local active counter limits how
     * many entries from this array are switched on.
     */
    private int importConnections(String type, @NonNull JSONArray array, @NonNull Context context) {
        if (!"conn".equals(type) && !"tb".equals(type)) {
            return 0;
        }

        Box<Connection> connBox = ObjectBox.get().boxFor(Connection.class);
        Box<IncomingConnection> tbBox = ObjectBox.get().boxFor(IncomingConnection.class);
        Connection connData;
        int ret = 0;
        int active = 0;

        for (int i = 0; i < array.length(); i++) {
            JSONObject connJson = array.optJSONObject(i);
            if (connJson == null) {
                mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.settings_parse_failed));
                continue;
            }

            String id = connJson.optString("id");
            String name = connJson.optString("name").trim();
            String url = connJson.optString("url");

            if (url.isEmpty()) {
                mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.no_url));
                continue;
            }

            // The third argument marks the entry as talkback; on failure the result carries the
            // message stored for this entry.
            SettingsUtils.UriResult uriResult = SettingsUtils.parseUrl(context, url, "tb".equals(type));
            if (uriResult.uri == null) {
                mImportedSettingsInfo.mImportErrors.put(i, uriResult.error);
                continue;
            }

            boolean isNew = true;
            List<Connection> existing;
            connData = null;
            // Without an id, the current time formatted as yyyyMMdd-HHmmss serves as id, and as
            // name when name is also empty.
            if (id.isEmpty()) {
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                id = sdf.format(date);
            }

            if (name.isEmpty()) {
                name = id;
            }

            String overwrite = connJson.optString("overwrite");
            // With overwrite on, the first stored record whose name matches ignoring case is
            // reused; only its url and the fields set below change. Without a match the entry is
            // added as new.
            if (isOn(overwrite)) {
                if ("conn".equals(type)) {
                    existing =
                            connBox.query().equal(Connection_.name, name, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find();
                    if (!existing.isEmpty()) {
                        isNew = false;
                        connData = existing.get(0);
                    }
                }
                else {
                    List<IncomingConnection> existingTb =
                            tbBox.query().equal(IncomingConnection_.name, name, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find();
                    if (!existingTb.isEmpty()) {
                        isNew = false;
                        connData = existingTb.get(0);
                    }
                }

                if (!isNew) {
                    connData.url = url;
                }
            }

            // New names are made unique among outgoing connections, e.g. Cam becomes Cam 2 when
            // Cam is stored.
            if (isNew) {
                name= validateConnectionName(name);
                if ("conn".equals(type))
                    connData = SettingsUtils.newConnection(name, uriResult.uri);
                else connData = SettingsUtils.newIncomingConnection(name, uriResult.uri);
            }

            if (uriResult.isSrt()) {
                String lat = connJson.optString("srtlatency");
                if (!lat.isEmpty()) {
                    // Latency or bandwidth text that is not a number stores 0.
                    int latency = parseIntSafe(lat, 0);
                    connData.latency = latency;
                }

                String bw = connJson.optString("srtmaxbw");
                if (!bw.isEmpty()) {
                    connData.maxbw = parseIntSafe(bw, 0);
                }

                String streamid = connJson.optString("srtstreamid");
                if (!streamid.isEmpty()) {
                    // Stream id may be up to 512 characters and the passphrase 10 to 79;
                    // out-of-range text records an error but the entry is still saved with its
                    // existing or default value.
                    if (streamid.length() > 512) {
                        mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.streamid_too_long));
                    }
                    else connData.streamid = streamid;
                }

                String passphrase = connJson.optString("srtpass");
                if (!passphrase.isEmpty()) {
                    if (passphrase.length() < 10) {
                        mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.passphrase_too_short));
                    }
                    else if (passphrase.length() > 79) {
                        mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.passphrase_too_long));
                    }
                    else connData.passphrase = passphrase;
                }

                String keylen = connJson.optString("srtpbkl");
                if (!keylen.isEmpty()) {
                    // Only 16, 24 or 32 are accepted; text that is not a number parses to 0 and
                    // fails.
                    int pbkl = parseIntSafe(keylen, 0);
                    if (pbkl != 16 && pbkl != 24 && pbkl != 32) {
                        mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.settings_wrong_value, "srtpbkl"));
                    }
                    else connData.pbkeylen = pbkl;
                }

                String smode = connJson.optString("srtmode");
                if (!smode.isEmpty()) {
                    if (CONFIG_SRT_MODE_MAP.containsKey(smode)) {
                        connData.srtMode = CONFIG_SRT_MODE_MAP.get(smode);
                    }
                    else {
                        mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.settings_wrong_value, "srtmode"));
                    }
                }
            }

            String rProfile = "";
            if (uriResult.isRist()) {
                rProfile = connJson.optString("ristProfile");
                if (!rProfile.isEmpty()) {
                    if (CONFIG_RIST_PROFILE_MAP.containsKey(rProfile)) {
                        connData.ristProfile = CONFIG_RIST_PROFILE_MAP.get(rProfile);
                    }
                    else {
                        mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.settings_wrong_value, "ristProfile"));
                    }
                }

                // Checked after ristProfile is applied, so it uses the imported profile or, when
                // none was given, the record's existing or default one. An odd port such as 5001
                // under the simple profile records an error, but the entry is still saved.
                if (connData.ristProfile == RistConfig.RIST_PROFILE.SIMPLE.ordinal()) {
                    if (uriResult.port % 2 != 0){
                        mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.need_even_port));
                    }
                }
            }

            // Activation is on unless active is exactly 0 or off; an absent field counts as on.
            String act = connJson.optString("active");
            boolean doActivate = (!act.equals("0") && !act.equals("off"));

            if (connData instanceof IncomingConnection) {
                IncomingConnection tbConn = (IncomingConnection) connData;
                String buffer = connJson.optString("buffer");
                if (!buffer.isEmpty()) {
                    // Buffer must be 100 to 3000; numbers outside that are ignored, while text
                    // that is not a number falls back to 500, which is in range, so buffer=abc
                    // sets 500.
                    int value = parseIntSafe(buffer, 500);
                    if (value >= 100 && value <= 3000) {
                        tbConn.buffering = value;
                    }
                }

                // active counts entries from this array already switched on, so only the first
                // activatable talkback entry is turned on.
                tbConn.active = doActivate && active < 1;

                // put returns the stored id; a positive id counts the entry as saved, and as
                // updated when it reused a record.
                if (tbBox.put(tbConn) > 0) {
                    ret++;
                    if (!isNew) {
                        mImportedSettingsInfo.updatedTalkback++;
                    }
                }
            }
            else {
                // Unknown mode codes are ignored, keeping the existing or default mode.
                String modeStr = connJson.optString("mode");
                if (!modeStr.isEmpty()) {
                    if (CONFIG_STREAMER_MODES_MAP.containsKey(modeStr)) {
                        connData.mode = CONFIG_STREAMER_MODES_MAP .get(modeStr).ordinal();
                    }
                }

                // need login
                String user = connJson.optString("user");
                String password = connJson.optString("pass");
                boolean haveLogin = !user.isEmpty() && !password.isEmpty();
                // RTSP takes the login directly; RTMP stores it only together with a target below.
                if ((uriResult.isRtsp()) && haveLogin) {
                    connData.username = user;
                    connData.password = password;
                }

                // Exactly one of user and pass given is an error for RTMP and RTSP, and the entry
                // is not saved; for other protocols the lone value is ignored.
                if (user.isEmpty() != password.isEmpty()) {
                    if (uriResult.isRtmp() || uriResult.isRtsp()) {
                        mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.need_login_pass));
                        continue;
                    }
                }

                String targetStr = connJson.optString("target");
                // A missing or unknown target gives null. For RTMP: targets lime, rtmp and aka
                // need both user and pass; a login with any other target, including peri, is an
                // error; peri without a login only sets auth; no target and no login leaves auth
                // unchanged.
                Streamer.AUTH auth = CONFIG_AUTH_MODES_MAP.get(targetStr);
                if (uriResult.isRtmp()) {
                    if (auth == Streamer.AUTH.LLNW || auth == Streamer.AUTH.RTMP || auth == Streamer.AUTH.AKAMAI) {
                        if (haveLogin) {
                            connData.username = user;
                            connData.password = password;
                            connData.auth = auth.ordinal();
                        }
                        else {
                            mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.need_login_pass));
                            continue;
                        }
                    }
                    else if (haveLogin) {
                        mImportedSettingsInfo.mImportErrors.put(i, context.getResources().getString(R.string.need_set_auth));
                        continue;
                    }
                    else if (auth == Streamer.AUTH.PERISCOPE) {
                        connData.auth = auth.ordinal();
                    }
                }


                // Up to three entries from this array are activated: with four default entries the
                // first three are on and the fourth is off.
                if (doActivate && active < 3)
                    connData.active = true;
                else connData.active = false;

                if (connBox.put(connData) > 0) {
                    ret++;
                    if (!isNew) {
                        mImportedSettingsInfo.updatedConnections++;
                    }
                }
            }

            // Skipped entries never reach this line, so they do not use up an activation slot.
            if (connData.active) {
                active++;
            }
        }

        return ret;
    }

    /**
     * Writes valid video fields through one editor and gathers the wrong ones into a single error
     * under VIDEO_ERROR_INDEX. res, camera and fps go into fields for the later camera steps
     * instead of preferences. Returns the commit result, or true when nothing was written, so a
     * section holding only res, camera or fps, or only invalid fields, still counts as imported.
     */
    private boolean importVideoSettings(@NonNull JSONObject settings, @Nullable Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean commit = false;
        String err = "";

        String res = settings.optString("res");
        if (!res.isEmpty()) {
            // res must be two integers joined by x, e.g. 1280x720; 1280x or 1280x720x1 gives other
            // part counts and is reported as wrong.
            String[] parts = res.split("x");
            boolean wrongValue = true;
            if (parts.length == 2) {
                try {
                    mImportedVideoSize = new Streamer.Size(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                    wrongValue = false;
                } catch (NumberFormatException e) {
                    mImportedVideoSize = null;
                }
            }
            if (wrongValue) {
                String e = context.getResources().getString(R.string.settings_wrong_value, "res");
                err = e + " ";
            }
        }

        String camera = settings.optString("camera");
        if (!camera.isEmpty()) {
            // 0 picks the rear lens and 1 the front; text that is not a number gives -1, meaning
            // no camera is pending.
            mImportedCameraId = parseIntSafe(camera, -1);
        }

        SharedPreferences.Editor pedit = pref.edit();

        String orientation = settings.optString("orientation");
        if (!orientation.isEmpty()) {
            // Only vertical gives portrait; any other value gives landscape.
            int orientationKey = orientation.equals("vertical") ?
                                R.string.video_orientation_value_portrait :
                                R.string.video_orientation_value_landscape;
            pedit.putString(context.getString(R.string.video_orientation_key), context.getString(orientationKey));
            commit = true;
        }

        String rotation = settings.optString("liveRotation");
        if (!rotation.isEmpty()) {
            // Anything other than off turns live rotation on.
            boolean value = !rotation.equals("off");
            pedit.putBoolean(context.getString(R.string.live_rotation_key), value);
            commit = true;
        }

        String fps = settings.optString("fps");
        if (!fps.isEmpty()) {
            mImportedFps = parseIntSafe(fps, -1);
        }

        String bitrate = settings.optString("bitrate");
        if (!bitrate.isEmpty()) {
            boolean valid;
            // A custom bitrate must be 3 to 5 digits without a leading zero, e.g. 2500; 0 alone
            // switches back to the bitrate table, and values like 01000 or 100000 are errors.
            if (bitrate.charAt(0) == '0' || !bitrate.matches("\\d{3,5}")) {
                valid = false;
            }
            else valid = true;

            if (valid) {
                pedit.putBoolean(context.getString(R.string.use_bitrate_table_key), false);
                pedit.putString(context.getString(R.string.bitrate_key), bitrate);
                commit = true;
            } else if (bitrate.equals("0")) {
                pedit.putBoolean(context.getString(R.string.use_bitrate_table_key), true);
                commit = true;
            } else {
                String val = context.getResources().getString(R.string.settings_wrong_value, "bitrate");
                err = err + val + " ";
            }
        }

        String adaptiveBitrate = settings.optString("adaptiveBitrate");
        if (!adaptiveBitrate.isEmpty()) {

            List<String> list = Arrays.asList(ADAPTIVE_BITRATE_MODES);
            if (list.contains(adaptiveBitrate)) {
                pedit.putString(context.getString(R.string.adaptive_bitrate_key), adaptiveBitrate);
                commit = true;
            } else {
                String val = context.getResources().getString(R.string.settings_wrong_value, "adaptiveBitrate");
                err = err + val + " ";
            }
        }

        String adaptiveFps = settings.optString("adaptiveFps");
        if (!adaptiveFps.isEmpty()) {
            boolean value = isOn(adaptiveFps);
            pedit.putBoolean(context.getString(R.string.adaptive_fps_key), value);
            commit = true;
        }

        String keyFrame = settings.optString("keyframe");
        if (!keyFrame.isEmpty()) {
            boolean valid;
            // The key frame interval must be 1 to 99 with no leading zero.
            if (keyFrame.charAt(0) == '0' || !keyFrame.matches("\\d{1,2}")) {
                valid = false;
            }
            else valid = true;

            if (valid) {
                pedit.putString(context.getString(R.string.key_frame_interval_key), keyFrame);
                commit = true;
            } else {
                String val = context.getResources().getString(R.string.settings_wrong_value, "keyframe");
                err = err + val + " ";
            }
        }

        String format = settings.optString("format");
        if (!format.isEmpty()) {
            // The value gets a video/ prefix and must appear in the video_codec_values array, e.g.
            // format=avc checks video/avc.
            String codec = "video/" + format;
            String[] codecValues = context.getResources().getStringArray(R.array.video_codec_values);
            String keyCodec = context.getString(R.string.video_codec_key);
            if (ArrayUtils.contains(codecValues, codec)) {
                pedit.putString(keyCodec, codec);
                commit = true;
            } else {
                String val = context.getResources().getString(R.string.settings_wrong_value, "format");
                err = err + val + " ";
            }
        }

        String keyBack = context.getString(R.string.foreground_service_key);
        String background = settings.optString("background");
        if (!background.isEmpty()) {
            boolean value = isOn(background);
            if (value != pref.getBoolean(keyBack, false)) { // changing the background service needs a restart
                mImportedSettingsInfo.needRestart = true;
            }
            pedit.putBoolean(keyBack, value);
            if (value) { // background service turns radio mode and USB camera off
                pedit.putBoolean(context.getString(R.string.radio_mode_key), false);
                pedit.remove(context.getString(R.string.usb_camera_key));
            }
            commit = true;
        }

        // Any written video setting also clears the concurrent camera mode preference.
        if (commit) {
            pedit.remove(context.getString(R.string.concurrent_camera_mode_key));
        }

        if (!err.isEmpty()) {
            mImportedSettingsInfo.mImportErrors.put(VIDEO_ERROR_INDEX, err);
        }
        // commit writes synchronously and returns whether the write succeeded.
        return commit ? pedit.commit() : true;
    }

    /**
     * Checks audio fields against the device's AAC encoder capabilities, writes the valid ones and
     * gathers errors under AUDIO_ERROR_INDEX; the return value follows the same rule as
     * importVideoSettings.
     */
    private boolean importAudioSettings(@NonNull JSONObject settings, @NonNull Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor pedit = pref.edit();
        MediaCodecInfo codec;
        String err = "";
        boolean commit = false;

        int[] supportedSampleRates = {44100};
        int maxInputChannelCount = 1;

        // Before Lollipop the encoder is not queried and the limits stay at 44100 Hz and one
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            codec = SettingsUtils.selectCodec(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaCodecInfo.AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();
            supportedSampleRates = audioCapabilities.getSupportedSampleRates();
            maxInputChannelCount = audioCapabilities.getMaxInputChannelCount();
        }

        String bitrate = settings.optString("bitrate");
        if (!bitrate.isEmpty()) {
            // Link bitrates are given in thousands: 128 becomes 128000 before lookup in
            // audio_bitrate_values, while 0 is looked up unchanged.
            if (!bitrate.equals("0")) {
                bitrate += "000";
            }
            String[] bitrateValues = context.getResources().getStringArray(R.array.audio_bitrate_values);
            if (ArrayUtils.contains(bitrateValues, bitrate)) {
                pedit.putString(context.getString(R.string.audio_bitrate_key), bitrate);
                commit = true;
            } else {
                String val = context.getResources().getString(R.string.settings_wrong_value, "bitrate");
                err += val + " ";
            }
        }

        String channels = settings.optString("channels");
        if (!channels.isEmpty()) {

            int channelCount = parseIntSafe(channels, -1);
            // The channel count must be from 1 to the encoder's maximum input channels; text that
            // is not a number gives -1 and fails.
            if (channelCount > 0 & channelCount <= maxInputChannelCount) {
                pedit.putString(context.getString(R.string.channel_count_key), channels);
                commit = true;
            } else {
                String val = context.getResources().getString(R.string.settings_wrong_value, "channels");
                err += val + " ";
            }
        }

        String samples = settings.optString("samples");
        if (!samples.isEmpty()) {
            int rate = parseIntSafe(samples, -1);

            // The sample rate must be one the encoder lists, e.g. only 44100 on the pre-Lollipop
            // path.
            if (ArrayUtils.contains(supportedSampleRates, rate)) {
                pedit.putString(context.getString(R.string.sample_rate_key), samples);
                commit = true;
            } else {
                String val = context.getResources().getString(R.string.settings_wrong_value, "samples");
                err += val + " ";
            }
        }

        String audioOnly = settings.optString("audioOnly");
        if (!audioOnly.isEmpty()) {
            boolean value = isOn(audioOnly);

            String keyRadio = context.getString(R.string.radio_mode_key);
            if (value != pref.getBoolean(keyRadio, false)) { // changing audio only mode needs a restart
                mImportedSettingsInfo.needRestart = true;
            }

            pedit.putBoolean(keyRadio, value);
            if (value) { // radio mode turns the foreground service on and the USB camera off
                pedit.putBoolean(context.getString(R.string.foreground_service_key), true);
                pedit.remove(context.getString(R.string.usb_camera_key));
            }
            commit = true;
        }
        if (!err.isEmpty()) {
            mImportedSettingsInfo.mImportErrors.put(AUDIO_ERROR_INDEX, err);
        }
        return commit ? pedit.commit() : true;
    }

    /**
     * Sets whether recording is on; duration is read only when this same link sets enable on, and
     * otherwise it is ignored without an error.
     */
    private boolean importRecordSettings(@NonNull JSONObject settings, @NonNull Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor pedit = pref.edit();
        String err = "";
        boolean commit = false;
        boolean enabled = false;

        String enable = settings.optString("enable");
        if (!enable.isEmpty()) {
            enabled = isOn(enable);
            pedit.putBoolean(context.getString(R.string.mp4rec_key), enabled);
            commit = true;
        }

        if (enabled) { // other settings apply only if recording is on

            String duration = settings.optString("duration");
            if (!duration.isEmpty()) {
                // Duration is in minutes from 0 to 1439; text that is not a number gives -1 and is
                // reported.
                int min = parseIntSafe(duration, -1);
                if (min >= 0 && min < 24 * 60) { // up to 24 hours
                    pedit.putString(context.getString(R.string.record_duration_key), duration);
                    commit = true;
                } else {
                    String val = context.getResources().getString(R.string.settings_wrong_value, "duration");
                    err += val + " ";
                }
            }
        }

        if (!err.isEmpty()) {
            mImportedSettingsInfo.mImportErrors.put(RECORD_ERROR_INDEX, err);
        }

        return commit ? pedit.commit() : true;
    }

    /**
     * True when the last parse found anything to import.
     */
    public boolean hasParsedSettings() {
        return mParsedSettingsInfo != null && !mParsedSettingsInfo.isEmpty();
    }

    /**
     * Builds the confirmation text from the preview counts, starting from settings_import_body and
     * appending one clause per kind. When deleteConn is on every entry counts as new; otherwise
     * stored overwrite matches are split out. Example: 5 connections with 2 matching stored names
     * gives 3 added and 2 existing; if every entry matched, only the updated clause appears.
     * Returns an empty string for a null context or nothing to import.
     */
    public String getImportConfirmationBody(@Nullable Context context) {
        String body = "";
        if (context != null && mParsedSettingsInfo != null && !mParsedSettingsInfo.isEmpty()) {

            body = context.getString(R.string.settings_import_body);
            if (mParsedSettingsInfo.deletedItems > 0) {
                body += context.getString(R.string.settings_import_remove_existing, mParsedSettingsInfo.deletedItems);
            }
            if (mParsedSettingsInfo.connections > 0) {

                int existing = mParsedSettingsInfo.deletedItems > 0 ? 0 : getExistingConnCount("conn");
                if (existing > 0) {
                    int add = mParsedSettingsInfo.connections - existing;
                    if (add > 0)
                        body += context.getString(R.string.settings_import_connections, add, existing);
                    else body += context.getString(R.string.settings_import_connections_updated, existing);
                }
                else body += context.getString(R.string.settings_import_connections_new, mParsedSettingsInfo.connections);
            }
            if (mParsedSettingsInfo.talkback > 0) {

                int existing = mParsedSettingsInfo.deletedItems > 0 ? 0 : getExistingConnCount("tb");
                if (existing > 0) {
                    int add = mParsedSettingsInfo.talkback - existing;
                    if (add > 0)
                        body += context.getString(R.string.settings_import_talkback, add, existing);
                    else body += context.getString(R.string.settings_import_talkback_updated, existing);
                }
                else body += context.getString(R.string.settings_import_talkback_new, mParsedSettingsInfo.talkback);
            }
            if (mParsedSettingsInfo.hasVideo) {
                // Section names are joined by a line-break tag rather than a newline character.
                body += "<br>" + context.getString(R.string.pref_fragment_header_video);
            }
            if (mParsedSettingsInfo.hasAudio) {
                body += "<br>" + context.getString(R.string.pref_fragment_header_audio);
            }
            if (mParsedSettingsInfo.hasRecord) {
                body += "<br>" + context.getString(R.string.pref_fragment_header_mp4rec);
            }
        }
        return body;
    }

    /**
     * True when the last import changed anything or recorded an error.
     */
    public boolean hasImportedSettings() {
        return mImportedSettingsInfo != null && !mImportedSettingsInfo.isEmpty();
    }

    /**
     * Stays readable until getImportResultBody clears the import info.
     */
    public boolean needRestart() {
        return mImportedSettingsInfo != null && mImportedSettingsInfo.needRestart;
    }

    /**
     * Builds the result message from mImportedSettingsInfo and then clears it, so a second call
     * returns an empty string. Section names become one phrase, connection counts a total, and any
     * errors are appended in key order.
     */
    public String getImportResultBody(Context context, boolean enabledRestart) {
        if (mImportedSettingsInfo == null) {
            return "";
        }

        String body = "";
        if (context != null && mImportedSettingsInfo != null && !mImportedSettingsInfo.isEmpty()) { // imported

            List<String> names = new ArrayList<>();
            String skinnyBody = "";
            if (mImportedSettingsInfo.hasAudio) {
                names.add(context.getString(R.string.settings_imported_audio));
            }
            if (mImportedSettingsInfo.hasVideo) {
                names.add(context.getString(R.string.settings_imported_video));
            }
            if (mImportedSettingsInfo.hasRecord) {
                names.add(context.getString(R.string.settings_imported_record));
            }
            // Names are added in audio, video, record order; with none, skinnyBody stays empty.
            switch (names.size()) {
                case 1:
                    skinnyBody = names.get(0);
                    break;
                case 2:
                    skinnyBody = context.getString(R.string.settings_imported_2, names.get(0), names.get(1));
                    break;
                case 3:
                    skinnyBody = context.getString(R.string.settings_imported_3, names.get(0), names.get(1), names.get(2));
            }

            if (mImportedSettingsInfo.connections <= 0 && mImportedSettingsInfo.talkback <= 0) {
                body = context.getString(R.string.settings_imported_settings, skinnyBody);
            }
            else { // there are conn and/or tb
                String conn = context.getString(R.string.settings_imported_new, mImportedSettingsInfo.connections);
                // Chooses between all new, all updated, or a mix; e.g. 4 saved with 1 updated
                // reports 4 in total, 3 added and 1 updated.
                if (mImportedSettingsInfo.updatedConnections > 0 &&
                        mImportedSettingsInfo.updatedConnections == mImportedSettingsInfo.connections) {
                    conn = context.getString(R.string.settings_imported_updated, mImportedSettingsInfo.connections);
                }
                else if (mImportedSettingsInfo.updatedConnections > 0) {
                    int added = mImportedSettingsInfo.connections - mImportedSettingsInfo.updatedConnections;
                    conn = context.getString(R.string.settings_imported_new_updated,
                            mImportedSettingsInfo.connections,
                            added,
                            mImportedSettingsInfo.updatedConnections);
                }

                String tb = context.getString(R.string.settings_imported_new_talkback, mImportedSettingsInfo.talkback);
                if (mImportedSettingsInfo.updatedTalkback > 0 &&
                        mImportedSettingsInfo.updatedTalkback == mImportedSettingsInfo.talkback) {
                    tb = context.getString(R.string.settings_imported_updated_talkback, mImportedSettingsInfo.talkback);
                }
                else if (mImportedSettingsInfo.updatedTalkback > 0) {
                    int added = mImportedSettingsInfo.talkback - mImportedSettingsInfo.updatedTalkback;
                    tb = context.getString(R.string.settings_imported_new_updated_talkback,
                            mImportedSettingsInfo.talkback,
                            added,
                            mImportedSettingsInfo.updatedTalkback);
                }

                String total = context.getString(R.string.settings_imported_total, conn, tb);
                if (!skinnyBody.isEmpty()) {
                    body = context.getString(R.string.settings_imported_connections_and_settings, total, skinnyBody);
                } else body = context.getString(R.string.settings_imported_connections, total);
            }
        }

        // After the ascending sort, negative section keys come first (record, audio, video), then
        // connections by position; positions are shown 1-based, so the entry at index 0 appears as
        // 1.
        if (!mImportedSettingsInfo.mImportErrors.isEmpty()) {
            String errors = "";
            Set<Integer> keys = mImportedSettingsInfo.mImportErrors.keySet();
            Integer[] indices = keys.toArray(new Integer[0]);
            Arrays.sort(indices);

            for (Integer idx: indices) {
                String error = mImportedSettingsInfo.mImportErrors.get(idx);
                switch (idx) {
                    case VIDEO_ERROR_INDEX:
                        errors += context.getString(R.string.settings_error_video, error);
                        break;
                    case AUDIO_ERROR_INDEX:
                        errors += context.getString(R.string.settings_error_audio, error);
                        break;
                    case RECORD_ERROR_INDEX:
                        errors += context.getString(R.string.settings_error_record, error);
                        break;
                    default:
                        errors += context.getString(R.string.settings_error_connection, idx + 1, error);
                }
            }
            body += context.getString(R.string.settings_has_errors, errors);
        }

        // The restart note is added only when the caller allows it.
        if (enabledRestart && mImportedSettingsInfo.needRestart) {
            body += "\n" + context.getString(R.string.service_restart_info);
        }

        mImportedSettingsInfo = null;

        return body;
    }

    /**
     * Returns name, or name plus one more than the highest number found on stored outgoing
     * connections named name plus a trailing number. The query finds names containing name
     * ignoring case, but the exact-match and prefix checks are case-sensitive. Example: stored
     * Cam, Cam 2 and Cam 5 turn Cam into Cam 6; only Cam stored gives Cam 2; only My Cam stored
     * leaves Cam unchanged.
     */
    private static String validateConnectionName(String name) {
        long lastIndex = -1;
        Pattern pat = Pattern.compile("\\s*\\d+$");

        List<Connection> currentConn =
                ObjectBox.get().boxFor(Connection.class)
                        .query().contains(Connection_.name, name, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find();
        if (currentConn.isEmpty()) {
            return name;
        }

        for (Connection conn: currentConn) {
            String existingName = conn.name;
            if (existingName.equals(name)) {
                // An exact match counts as number 1, so the suffix added is at least 2.
                lastIndex = Math.max(lastIndex, 1);
            }
            else {
                Matcher matcher = pat.matcher(existingName);
                matcher.reset();
                if (matcher.find()) {
                    String grp = matcher.group();
                    String prefix = existingName.substring(0, matcher.start());
                    if (prefix.equals(name)) {
                        long index = parseIntSafe(grp.trim(), 0);
                        if (index > lastIndex) {
                            lastIndex = index;
                        }
                    }
                }
            }
        }

        if (lastIndex >= 0) {
            // A highest number of 0, e.g. from Cam0, gives Cam 2 rather than Cam 1.
            return name + String.format(" %d", lastIndex == 0 ? 2 : (lastIndex + 1));
        }

        return name;
    }

    /**
     * Returns defaultValue for anything Integer.parseInt rejects: null, empty text, spaces,
     * decimals, or values beyond int range such as 3000000000.
     */
    private static int parseIntSafe(String val, int defaultValue) {
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean hasImportedActiveCamera() {
        return mImportedCameraId >= 0;
    }

    /**
     * Picks the listed camera whose lens faces the imported direction, saves its id under cam_key
     * and clears the imported id. With no match, such as an id other than 0 or 1, the first listed
     * camera is returned and nothing is saved. Returns null when no camera was imported or the
     * list is empty; in the empty case the imported id stays pending.
     */
    public CameraInfo getActiveCameraInfo(@Nullable List<CameraInfo> cameras, Context context) {

        if (!hasImportedActiveCamera()) {
            return null;
        }

        CameraInfo activeCameraInfo;

        if (cameras == null || cameras.size() == 0) {
            Log.e(TAG, "no camera found");

            activeCameraInfo = null;
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            activeCameraInfo = null;

            // rear camera has lens facing 1, front camera has lens facing 0
            for (CameraInfo camInfo : cameras) {
                if (mImportedCameraId == IMPORTED_CAMERA_REAR && camInfo.lensFacing == CameraCharacteristics.LENS_FACING_BACK ||
                        mImportedCameraId == IMPORTED_CAMERA_FRONT && camInfo.lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    activeCameraInfo = camInfo;
                    break;
                }
            }

            if (activeCameraInfo != null) {
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putString(context.getString(R.string.cam_key), activeCameraInfo.cameraId);
                ed.apply();
            }
            // Cleared even when no camera matched, so an unusable id is not tried again.
            mImportedCameraId = -1;
            if (activeCameraInfo == null) {
                activeCameraInfo = cameras.get(0);
            }
        }
        return  activeCameraInfo;

    }

    public boolean hasImportedVideoSize() {
        return mImportedVideoSize != null;
    }

    /**
     * Matches the imported size against the camera's record sizes within 9 pixels in each
     * dimension, e.g. 1920x1080 matches 1920x1088, and saves the matched index under
     * video_size_key. Without a match the first record size is used. Returns null, leaving the
     * import pending, when no size was imported or the camera has no record sizes.
     */
    public Streamer.Size getVideoSize(CameraInfo activeCameraInfo, Context context) {
        if (activeCameraInfo == null ||
                activeCameraInfo.recordSizes == null ||
                activeCameraInfo.recordSizes.length == 0) {
            return null;
        }

        if (!hasImportedVideoSize()) {
            return null;
        }

        String sizeKey = context.getString(R.string.video_size_key);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Streamer.Size size = null;
        int sizeIndex;

        for (sizeIndex = 0; sizeIndex < activeCameraInfo.recordSizes.length; sizeIndex++) {
            size = activeCameraInfo.recordSizes[sizeIndex];

            if (Math.abs(size.width - mImportedVideoSize.width) < 10 &&
                    Math.abs(size.height - mImportedVideoSize.height) < 10) { // found
                String recordSize = Integer.toString(sizeIndex);

                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putString(sizeKey, recordSize);
                ed.apply();
                break;
            }
        }

        if (sizeIndex >= activeCameraInfo.recordSizes.length) { // not found
            size = activeCameraInfo.recordSizes[0];
        }

        mImportedVideoSize = null;
        if (size.width > 1920 || size.height > 1088) { // prefer 1080p over larger sizes
            // Only a size exactly 1920 wide and 1080 or 1088 high replaces the larger one; without
            // such a size the larger one is kept.
            for (Streamer.Size next: activeCameraInfo.recordSizes) {
                if (next.width == 1920 && (next.height == 1080 || next.height == 1088)) {
                    Log.d(TAG, "Reduce 4K to " + next.height + "p");
                    size = next;
                    break;
                }
            }
        }

        return size;
    }

    public boolean hasImportedFpsRange() {
        return mImportedFps > 0;
    }

    /**
     * Finds the device range nearest the imported fps, saves its min, max and 1-based position,
     * and clears the import. Needs at least two ranges; with fewer, null is returned and the
     * import stays pending.
     */
    public Streamer.FpsRange findFpsRange(Context context, Streamer.FpsRange[] fpsRanges) {
        Streamer.FpsRange range = null;

        if (fpsRanges != null && fpsRanges.length >= 2) {
            // search fps range
            if (!hasImportedFpsRange()) {
                return range; // null
            }

            Float fr = mImportedFps * 1.0f;

            // A first range with a maximum above 1000 means the ranges are scaled by 1000, so 30
            // fps is searched as 30000.
            if (fpsRanges[0].fpsMax > 1000) {
                fr *= 1000.0f;
            }

            range = nearestFpsRange(fpsRanges, fr);

            if (range != null) {
                SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor pedit = ps.edit();
                pedit.putInt(context.getString(R.string.fps_range_min_key), range.fpsMin);
                pedit.putInt(context.getString(R.string.fps_range_max_key), range.fpsMax);

                // range is an element of this same array, so the loop finds its position; the
                // stored value is that position plus one.
                for (int rangeIndex = 0; rangeIndex < fpsRanges.length; rangeIndex++) {
                    if (fpsRanges[rangeIndex].equals(range)) {
                        String rangeValue = Integer.toString(rangeIndex + 1);

                        pedit.putString(context.getString(R.string.fps_range_key), rangeValue);
                        break;
                    }
                }
                pedit.apply();
            }

            mImportedFps = -1;
        }

        return range;
    }

    /**
     * Considers only ranges that contain value and scores each as the distance to its minimum plus
     * the squared distance to its maximum, so a close upper bound matters most. Example for 30:
     * [30,30] scores 0 and is returned at once; [15,30] scores 15; [24,60] scores 906. Returns
     * null if no range contains value.
     */
    public Streamer.FpsRange nearestFpsRange(Streamer.FpsRange[] fpsRanges, float value) {

        float nearestDelta = 1E10f;
        Streamer.FpsRange result = null;

        for (Streamer.FpsRange fpsRange : fpsRanges) {

            if (fpsRange.fpsMin > value || fpsRange.fpsMax < value)
                continue;

            float curDelta = Math.abs(fpsRange.fpsMin - value) +
                    (fpsRange.fpsMax - value) * (fpsRange.fpsMax - value);

            if (curDelta < nearestDelta) {
                if (curDelta < 0.01f) {
                    return fpsRange;
                }
                nearestDelta = curDelta;
                result = fpsRange;
            }
        }

        return result;
    }

    /**
     * Applies pending size and fps imports to the camera chosen by the saved settings, listing
     * cameras through the API selected in settings. Does nothing without pending imports or
     * without cameras. The imported camera id is not read here; only getActiveCameraInfo applies
     * it.
     */
    public void updateCameraParameters(Context context) {
        if (!hasImportedActiveCamera() &&
            !hasImportedVideoSize() &&
            !hasImportedFpsRange()) {
            return;
        }

        boolean useCamera2Api = SettingsUtils.isUsingCamera2(context);

        List<CameraInfo> cameras = CameraManager.getCameraList(context, useCamera2Api);
        if (cameras == null || cameras.size() == 0) {
            return;
        }

        CameraInfo currentCameraInfo = SettingsUtils.getActiveCameraInfo(context, cameras);

        // apply imported settings
        if (hasImportedVideoSize()) {
            getVideoSize(currentCameraInfo, context);
        }

        if (hasImportedFpsRange()) {
            findFpsRange(context, currentCameraInfo.fpsRanges);
        }
    }
}
