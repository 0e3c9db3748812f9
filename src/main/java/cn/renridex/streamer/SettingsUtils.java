/*
 * Turns stored settings into the values the streamer and screens use. Small readers (getString,
 * getBoolean, getInt, fromOrdinal) turn preference strings into numbers and enums with defaults.
 * The public methods build audio and video configs, lens setups, frame rates, bitrates and buffer
 * sizes from them, and convert stored Connection rows into SRT, RIST and generic connection
 * configs. Choices that depend on the encoder (resolution, profile level, bitrate mode) ask the
 * first matching MediaCodec encoder through selectCodec. parseUrl checks and normalises connection
 * URLs for both directions, and its UriResult carries the answer and the scheme tests the class
 * reuses.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import androidx.preference.PreferenceManager;

import cn.renridex.streamer.cameramanager.CameraInfo;

import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.VideoConfig;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The settings as the app uses them: read from the default SharedPreferences under the keys the
 * preference screens (and DeepLink) write, plus the active connections from the data store.
 */
public final class SettingsUtils {

    /**
     * Only static members; the class is never instantiated.
     */
    private SettingsUtils() {
    }

    // Preference values of the white balance and anti-flicker lists (arrays.xml) to camera modes.
    public static final Map<Integer, Integer> AWB_MAP_21 = new LinkedHashMap<>();
    /**
     * The old Camera API has no white balance off, so key 0 is absent and readDefaultLensSetup
     * falls back to auto for it.
     */
    public static final Map<Integer, String> AWB_MAP_16 = new LinkedHashMap<>();
    /**
     * In both anti-flicker maps, keys 0..3 are off, 50 Hz, 60 Hz and auto.
     */
    public static final Map<Integer, Integer> ANTIBANDING_MAP_21 = new LinkedHashMap<>();
    public static final Map<Integer, String> ANTIBANDING_MAP_16 = new LinkedHashMap<>();
    // Encoder profile and level constants to their names.
    public static final Map<Integer, String> AVC_PROFILES = new LinkedHashMap<>();
    /**
     * Insertion order is kept, so anything listing these maps shows profiles and levels in the
     * order they are put below.
     */
    public static final Map<Integer, String> HEVC_PROFILES = new LinkedHashMap<>();
    public static final Map<Integer, String> AVC_LEVELS = new LinkedHashMap<>();
    /**
     * Each HEVC level appears twice, once per tier, named like "Main 4.1" and "High 4.1".
     */
    public static final Map<Integer, String> HEVC_LEVELS = new LinkedHashMap<>();

    @SuppressWarnings("deprecation")
    private static void initCameraMaps() {
        // Keys are the values stored by the white balance list: 0 off, 1 auto, then the fixed
        // light sources.
        AWB_MAP_21.put(0, CameraMetadata.CONTROL_AWB_MODE_OFF);
        AWB_MAP_21.put(1, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        AWB_MAP_21.put(2, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT);
        AWB_MAP_21.put(3, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT);
        AWB_MAP_21.put(4, CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT);
        AWB_MAP_21.put(5, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT);
        AWB_MAP_21.put(6, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
        AWB_MAP_21.put(7, CameraMetadata.CONTROL_AWB_MODE_TWILIGHT);
        AWB_MAP_21.put(8, CameraMetadata.CONTROL_AWB_MODE_SHADE);

        AWB_MAP_16.put(1, Camera.Parameters.WHITE_BALANCE_AUTO);
        AWB_MAP_16.put(2, Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
        AWB_MAP_16.put(3, Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
        AWB_MAP_16.put(4, Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
        AWB_MAP_16.put(5, Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        AWB_MAP_16.put(6, Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
        AWB_MAP_16.put(7, Camera.Parameters.WHITE_BALANCE_TWILIGHT);
        AWB_MAP_16.put(8, Camera.Parameters.WHITE_BALANCE_SHADE);

        ANTIBANDING_MAP_21.put(0, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF);
        ANTIBANDING_MAP_21.put(1, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ);
        ANTIBANDING_MAP_21.put(2, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_60HZ);
        ANTIBANDING_MAP_21.put(3, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO);

        ANTIBANDING_MAP_16.put(0, Camera.Parameters.ANTIBANDING_OFF);
        ANTIBANDING_MAP_16.put(1, Camera.Parameters.ANTIBANDING_50HZ);
        ANTIBANDING_MAP_16.put(2, Camera.Parameters.ANTIBANDING_60HZ);
        ANTIBANDING_MAP_16.put(3, Camera.Parameters.ANTIBANDING_AUTO);
    }

    private static void initCodecMaps() {
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileBaseline, "Baseline");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileConstrainedBaseline, "Constrained Baseline");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileMain, "Main");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileExtended, "Extended");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileHigh, "High");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileConstrainedHigh, "Constrained High");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileHigh10, "High 10");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileHigh422, "High 4:2:2");
        AVC_PROFILES.put(CodecProfileLevel.AVCProfileHigh444, "High 4:4:4");

        HEVC_PROFILES.put(CodecProfileLevel.HEVCProfileMain, "Main");
        HEVC_PROFILES.put(CodecProfileLevel.HEVCProfileMain10, "Main 10");
        HEVC_PROFILES.put(CodecProfileLevel.HEVCProfileMainStill, "Main Still");
        HEVC_PROFILES.put(CodecProfileLevel.HEVCProfileMain10HDR10, "Main 10 HDR10");
        HEVC_PROFILES.put(CodecProfileLevel.HEVCProfileMain10HDR10Plus, "Main 10 HDR10+");

        // Levels and names are paired by position, so both arrays must keep the same length and
        // order.
        int[] avcLevels = {CodecProfileLevel.AVCLevel1, CodecProfileLevel.AVCLevel1b, CodecProfileLevel.AVCLevel11,
                CodecProfileLevel.AVCLevel12, CodecProfileLevel.AVCLevel13, CodecProfileLevel.AVCLevel2,
                CodecProfileLevel.AVCLevel21, CodecProfileLevel.AVCLevel22, CodecProfileLevel.AVCLevel3,
                CodecProfileLevel.AVCLevel31, CodecProfileLevel.AVCLevel32, CodecProfileLevel.AVCLevel4,
                CodecProfileLevel.AVCLevel41, CodecProfileLevel.AVCLevel42, CodecProfileLevel.AVCLevel5,
                CodecProfileLevel.AVCLevel51, CodecProfileLevel.AVCLevel52, CodecProfileLevel.AVCLevel6,
                CodecProfileLevel.AVCLevel61, CodecProfileLevel.AVCLevel62};
        String[] avcNames = {"1", "1b", "1.1", "1.2", "1.3", "2", "2.1", "2.2", "3", "3.1", "3.2", "4", "4.1",
                "4.2", "5", "5.1", "5.2", "6", "6.1", "6.2"};
        for (int i = 0; i < avcLevels.length; i++) {
            AVC_LEVELS.put(avcLevels[i], avcNames[i]);
        }

        int[] hevcMain = {CodecProfileLevel.HEVCMainTierLevel1, CodecProfileLevel.HEVCMainTierLevel2,
                CodecProfileLevel.HEVCMainTierLevel21, CodecProfileLevel.HEVCMainTierLevel3,
                CodecProfileLevel.HEVCMainTierLevel31, CodecProfileLevel.HEVCMainTierLevel4,
                CodecProfileLevel.HEVCMainTierLevel41, CodecProfileLevel.HEVCMainTierLevel5,
                CodecProfileLevel.HEVCMainTierLevel51, CodecProfileLevel.HEVCMainTierLevel52,
                CodecProfileLevel.HEVCMainTierLevel6, CodecProfileLevel.HEVCMainTierLevel61,
                CodecProfileLevel.HEVCMainTierLevel62};
        int[] hevcHigh = {CodecProfileLevel.HEVCHighTierLevel1, CodecProfileLevel.HEVCHighTierLevel2,
                CodecProfileLevel.HEVCHighTierLevel21, CodecProfileLevel.HEVCHighTierLevel3,
                CodecProfileLevel.HEVCHighTierLevel31, CodecProfileLevel.HEVCHighTierLevel4,
                CodecProfileLevel.HEVCHighTierLevel41, CodecProfileLevel.HEVCHighTierLevel5,
                CodecProfileLevel.HEVCHighTierLevel51, CodecProfileLevel.HEVCHighTierLevel52,
                CodecProfileLevel.HEVCHighTierLevel6, CodecProfileLevel.HEVCHighTierLevel61,
                CodecProfileLevel.HEVCHighTierLevel62};
        String[] hevcNames = {"1", "2", "2.1", "3", "3.1", "4", "4.1", "5", "5.1", "5.2", "6", "6.1", "6.2"};
        // The loop runs over the names; each index gives the main tier and the high tier constant
        // of the same level.
        for (int i = 0; i < hevcNames.length; i++) {
            HEVC_LEVELS.put(hevcMain[i], "Main " + hevcNames[i]);
            HEVC_LEVELS.put(hevcHigh[i], "High " + hevcNames[i]);
        }
    }

    static {
        // Static initialisers run in text order, so this block runs after the map fields above are
        // created; above them, the puts would hit null maps.
        initCameraMaps();
        initCodecMaps();
    }

    /**
     * The frame rate used when neither the settings nor the camera give one, and the cap findFps
     * applies.
     */
    private static final float DEFAULT_FPS = 30;
    /**
     * Seconds of frames the send buffer holds unless a custom duration is set.
     */
    private static final int DEFAULT_BUFFER_SECONDS = 3;
    /**
     * Percent at or below which an unplugged battery counts as critical.
     */
    private static final int CRITICAL_BATTERY_PERCENT = 5;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String getString(Context context, int keyId, String defaultValue) {
        return prefs(context).getString(context.getString(keyId), defaultValue);
    }

    private static boolean getBoolean(Context context, int keyId, boolean defaultValue) {
        return prefs(context).getBoolean(context.getString(keyId), defaultValue);
    }

    /**
     * List and text preferences hold numbers as strings; a missing or broken value gives the
     * default.
     */
    private static int getInt(Context context, int keyId, int defaultValue) {
        try {
            // Trimmed before parsing, so " 25 " gives 25; "abc" or "" give the default.
            return Integer.parseInt(getString(context, keyId, Integer.toString(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static <T> T fromOrdinal(T[] values, int ordinal) {
        // An ordinal outside the enum, such as -1 or 7 for an enum of three constants, gives the
        // first constant.
        return values[ordinal >= 0 && ordinal < values.length ? ordinal : 0];
    }

    public static String codecDisplayName(String mime) {
        // Other MIME types are shown as they are.
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            return "H.264";
        } else if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
            return "HEVC";
        }
        return mime;
    }

    /**
     * The colour temperature slider (0..100 for 2000..10000 K) as white balance gains that make
     * light of that temperature neutral; the smallest gain is 1.
     */
    public static RggbChannelVector computeTemperature(int value) {
        // The slider maps to hundreds of kelvin: 0 gives t 20, 50 gives 60, and 100 gives 100.
        double t = (2000 + Math.max(0, Math.min(100, value)) * 80) / 100.0;
        // Colour of a black body at t * 100 K, on a 0..255 scale.
        double r = t <= 66 ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
        // Green follows a log curve up to t 66 and a power curve above it. Red is full up to 66,
        // and blue is full from 66 and zero up to 19.
        double g = t <= 66 ? 99.4708025861 * Math.log(t) - 161.1195681661 : 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        double b = t >= 66 ? 255 : t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        // Clamped to 1..255, so the ratios below never divide by zero.
        r = Math.max(1, Math.min(255, r));
        g = Math.max(1, Math.min(255, g));
        b = Math.max(1, Math.min(255, b));
        // min is the smallest of g/r, 1 and g/b, and dividing by it brings the smallest gain to 1.
        // Slider 50 (6000 K) gives r 255, g about 246 and b about 237, hence gains R 1.00, G 1.04,
        // B 1.08.
        double min = Math.min(g / r, Math.min(1, g / b));
        // Both green channels get the same gain.
        return new RggbChannelVector((float) (g / r / min), (float) (1 / min), (float) (1 / min), (float) (g / b / min));
    }

    public static Streamer.CONCURRENT_CAMERA_MODE concurrentCameraMode(Context context) {
        // Stored as an ordinal string; an unknown value gives the first mode.
        return fromOrdinal(Streamer.CONCURRENT_CAMERA_MODE.values(), getInt(context, R.string.concurrent_camera_mode_key, 0));
    }

    public static boolean isUsingCamera2(Context context) {
        // Any stored value other than "camera2" selects the old Camera API.
        return "camera2".equals(getString(context, R.string.camera_api_key, "camera2"));
    }

    public static boolean liveRotation(Context context) {
        return getBoolean(context, R.string.live_rotation_key, false);
    }

    /**
     * Live rotation mode 1: the orientation is locked when the stream starts.
     */
    public static boolean lockOrientationOnStreamStart(Context context) {
        return getInt(context, R.string.live_rotation_mode_key, 0) == 1;
    }

    public static boolean verticalVideo(Context context, boolean concurrent) {
        // Concurrent cameras keep their own orientation setting. With nothing stored, the default
        // is landscape.
        String value = getString(context, concurrent ? R.string.concurrent_cam_video_orientation_key : R.string.video_orientation_key,
                context.getString(R.string.video_orientation_value_landscape));
        // Only the exact portrait value counts as vertical.
        return context.getString(R.string.video_orientation_value_portrait).equals(value);
    }

    public static boolean fullScreenPreview(Context context) {
        return getBoolean(context, R.string.full_screen_preview_key, false);
    }

    public static int channelCount(Context context) {
        // Defaults to stereo.
        return getInt(context, R.string.channel_count_key, 2);
    }

    public static boolean showAudioMeter(Context context) {
        return getBoolean(context, R.string.show_audio_meter_key, true);
    }

    public static boolean useBluetooth(Context context) {
        return getBoolean(context, R.string.use_bluetooth_key, false);
    }

    /**
     * 0 volume, 1 start/stop, 2 zoom, 3 flip.
     */
    public static int volumeKeysAction(Context context) {
        return getInt(context, R.string.volume_keys_action_key, 0);
    }

    /**
     * The active outgoing connections.
     */
    public static List<Connection> connections() {
        // Queries the store on every call; ObjectBox.get opens the store on its first call.
        return ObjectBox.get().boxFor(Connection.class).query().equal(Connection_.active, true).build().find();
    }

    public static boolean record(Context context) {
        return getBoolean(context, R.string.mp4rec_key, false);
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 5 % or less and not plugged in.
     */
    public static boolean isBatteryLevelCritical(Context context) {
        // ACTION_BATTERY_CHANGED is sticky, so registering a null receiver returns its last intent
        // without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Missing extras (level -1 or a non-positive scale) count as not critical. The percentage
        // uses integer division: level 59 of scale 1000 gives 5, which is critical when unplugged.
        return level >= 0 && scale > 0 && plugged == 0 && level * 100 / scale <= CRITICAL_BATTERY_PERCENT;
    }

    /**
     * Minutes after which a recording is split into a new file, 0 for no split.
     */
    public static int recordIntervalMin(Context context) {
        if (!getBoolean(context, R.string.split_record_key, false)) {
            return 0;
        }
        int minutes = getInt(context, R.string.record_duration_key, 30);
        // A split with no valid length uses 30 minutes.
        return minutes > 0 ? minutes : 30;
    }

    /**
     * An IPv6 literal becomes its full form, as the player's SRT config takes it.
     */
    private static String srtHost(URI uri) throws URISyntaxException {
        String host = uri.getHost();
        // A URL the URI class parses without a host is reported to the caller as a syntax error.
        if (host == null) {
            throw new URISyntaxException(uri.toString(), "no host");
        }
        // asAddress gives null for a host name, which is kept as written; IPv4 literals are kept
        // too.
        IPAddress address = new HostName(host).asAddress();
        // For example, "::1" comes out with all eight segments written in full.
        return address != null && address.isIPv6() ? address.toFullString() : host;
    }

    public static SrtConfig toSrtConfig(Connection connection) throws URISyntaxException {
        URI uri = new URI(connection.url);
        SrtConfig config = new SrtConfig();
        // Stored ordinals become enums through fromOrdinal, so a bad value gives the first
        // constant.
        config.mode = fromOrdinal(Streamer.MODE.values(), connection.mode);
        config.host = srtHost(uri);
        // -1 when the URL has no port.
        config.port = uri.getPort();
        config.connectMode = connection.srtMode;
        // An empty or missing passphrase leaves the config's default.
        if (connection.passphrase != null && !connection.passphrase.isEmpty()) {
            config.passphrase = connection.passphrase;
        }
        // Only 16, 24 and 32 are accepted; any other stored value, 0 included, leaves the config's
        // default.
        if (connection.pbkeylen == 16 || connection.pbkeylen == 24 || connection.pbkeylen == 32) {
            config.pbkeylen = connection.pbkeylen;
        }
        // 0 keeps the default latency
        if (connection.latency > 0) {
            config.latency = connection.latency;
        }
        // maxbw and retransmitalgo are copied as stored, without checks.
        config.maxbw = connection.maxbw;
        // As with the passphrase, an empty stream id leaves the default.
        if (connection.streamid != null && !connection.streamid.isEmpty()) {
            config.streamid = connection.streamid;
        }
        config.retransmitalgo = connection.retransmitalgo;
        return config;
    }

    public static RistConfig toRistConfig(Connection connection) throws URISyntaxException {
        RistConfig config = new RistConfig();
        // Parsing through URI rejects a malformed URL with URISyntaxException before it reaches
        // the config.
        config.uri = new URI(connection.url).toString();
        config.mode = fromOrdinal(Streamer.MODE.values(), connection.mode);
        config.profile = fromOrdinal(RistConfig.RIST_PROFILE.values(), connection.ristProfile);
        return config;
    }

    public static ConnectionConfig toConnectionConfig(Connection connection) throws URISyntaxException {
        ConnectionConfig config = new ConnectionConfig();
        config.uri = new URI(connection.url).toString();
        config.mode = fromOrdinal(Streamer.MODE.values(), connection.mode);
        // An out-of-range auth value gives the first AUTH constant.
        config.auth = fromOrdinal(Streamer.AUTH.values(), connection.auth);
        config.username = connection.username;
        config.password = connection.password;
        return config;
    }

    public static boolean radioMode(Context context) {
        return getBoolean(context, R.string.radio_mode_key, false);
    }

    /**
     * Audio bitrate 0 ("Auto") gives 64 kbps a channel.
     */
    public static AudioConfig audioConfig(Context context) {
        AudioConfig config = new AudioConfig();
        // 44100 Hz unless set.
        config.sampleRate = getInt(context, R.string.sample_rate_key, 44100);
        config.channelCount = channelCount(context);
        int bitRate = getInt(context, R.string.audio_bitrate_key, 128000);
        // For example, 0 with two channels gives 128000.
        config.bitRate = bitRate > 0 ? bitRate : 64000 * config.channelCount;
        return config;
    }

    /**
     * The codec chosen in the settings; size, rate and bitrate are filled in by the caller.
     */
    public static VideoConfig newVideoConfig(Context context) {
        VideoConfig config = new VideoConfig();
        config.type = videoType(context);
        return config;
    }

    /**
     * The lens settings of the video screen: focus (0 continuous, 1 infinity, 2 manual at
     * infinity), white balance, anti-flicker, exposure compensation, and with Camera2 the
     * stabilization and noise reduction modes.
     */
    public static void readDefaultLensSetup(Context context, FocusMode focusMode, boolean camera2) {
        // The defaults are 0 (continuous focus), 1 (auto white balance) and 3 (auto anti-flicker).
        int focus = getInt(context, R.string.focus_mode_key, 0);
        int awb = getInt(context, R.string.awb_mode_key, 1);
        int antibanding = getInt(context, R.string.antibanding_mode_key, 3);
        focusMode.exposureCompensation = getInt(context, R.string.exposure_compensation_key, 0);
        if (camera2) {
            // Any focus value other than 0 turns autofocus off with distance 0, which Camera2
            // takes as infinity.
            focusMode.focusMode = focus == 0 ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_OFF;
            focusMode.focusDistance = 0;
            // Values missing from the maps fall back to auto.
            focusMode.awbMode = AWB_MAP_21.getOrDefault(awb, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            focusMode.antibandingMode = ANTIBANDING_MAP_21.getOrDefault(antibanding, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
            focusMode.videoStabilizationMode = getInt(context, R.string.video_stabilization_mode_key, 0);
            focusMode.opticalStabilizationMode = getInt(context, R.string.optical_stabilization_mode_key, 0);
            // The three Camera2 mode numbers are passed as stored, without mapping.
            focusMode.noiseReductionMode = getInt(context, R.string.noise_reduction_mode_key, 1);
        } else {
            // On the old API, any focus value other than 0 selects infinity.
            focusMode.focusMode16 = focus == 0 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_INFINITY;
            focusMode.awbMode16 = AWB_MAP_16.getOrDefault(awb, Camera.Parameters.WHITE_BALANCE_AUTO);
            focusMode.antibandingMode16 = ANTIBANDING_MAP_16.getOrDefault(antibanding, Camera.Parameters.ANTIBANDING_AUTO);
        }
    }

    /**
     * The camera chosen in the settings, or the first one.
     */
    public static CameraInfo getActiveCameraInfo(Context context, List<CameraInfo> cameras) {
        if (cameras == null || cameras.isEmpty()) {
            return null;
        }
        // A null or unknown stored id matches no camera, so the first camera is returned.
        String id = getString(context, R.string.cam_key, null);
        for (CameraInfo info : cameras) {
            if (info.cameraId.equals(id)) {
                return info;
            }
        }
        return cameras.get(0);
    }

    /**
     * The stored video size is a position in the camera's record sizes; without one, 1920x1080
     * when the camera offers it, else its first size.
     */
    public static Streamer.Size findVideoSize(Context context, CameraInfo cameraInfo) {
        Streamer.Size[] sizes = cameraInfo.recordSizes;
        // A camera without record sizes gets 1280x720.
        if (sizes == null || sizes.length == 0) {
            return new Streamer.Size(1280, 720);
        }
        // -1 when unset, and then the search for 1920x1080 runs; a stored index past the end of
        // the list does the same.
        int index = getInt(context, R.string.video_size_key, -1);
        if (index >= 0 && index < sizes.length) {
            return sizes[index];
        }
        for (Streamer.Size size : sizes) {
            if (size.width == 1920 && size.height == 1080) {
                return size;
            }
        }
        return sizes[0];
    }

    /**
     * The concurrent size is stored by its height; those sizes are 16:9.
     */
    public static Streamer.Size concurrentCameraVideoSize(Context context) {
        int height = getInt(context, R.string.concurrent_cam_video_size_key, 720);
        // Zero or negative heights fall back to 720.
        if (height <= 0) {
            height = 720;
        }
        // The width is 16/9 of the height, rounded: 720 gives 1280, and 480 gives 853.
        return new Streamer.Size(Math.round(height * 16 / 9f), height);
    }

    /**
     * Fits the size into what the encoder of mime takes, keeping the aspect ratio.
     */
    public static Streamer.Size verifyResolution(String mime, Streamer.Size size) {
        MediaCodecInfo codec = selectCodec(mime);
        // With no encoder for the codec, or no video capabilities, the size is kept.
        if (codec == null) {
            return size;
        }
        MediaCodecInfo.VideoCapabilities caps = codec.getCapabilitiesForType(mime).getVideoCapabilities();
        if (caps == null || caps.isSizeSupported(size.width, size.height)) {
            return size;
        }
        // One scale for both sides, never above 1, so the ratio is kept and only oversized
        // pictures shrink.
        double scale = Math.min(1.0, Math.min((double) caps.getSupportedWidths().getUpper() / size.width,
                (double) caps.getSupportedHeights().getUpper() / size.height));
        // Each side is then rounded down to the encoder's alignment: 3840x2160 with maxima
        // 1920x1088 and alignment 2 scales by 0.5 to 1920x1080.
        int width = (int) (size.width * scale) / caps.getWidthAlignment() * caps.getWidthAlignment();
        int height = (int) (size.height * scale) / caps.getHeightAlignment() * caps.getHeightAlignment();
        // If the encoder still refuses the shrunk size, the original size is returned.
        return caps.isSizeSupported(width, height) ? new Streamer.Size(width, height) : size;
    }

    /**
     * The range chosen in the settings (or by a settings link), when the camera offers it.
     */
    public static Streamer.FpsRange fpsRange(Context context) {
        SharedPreferences prefs = prefs(context);
        String minKey = context.getString(R.string.fps_range_min_key);
        String maxKey = context.getString(R.string.fps_range_max_key);
        // Both ends must be stored; they are read with getInt, so they are kept as ints, not
        // strings.
        if (!prefs.contains(minKey) || !prefs.contains(maxKey)) {
            return null;
        }
        return new Streamer.FpsRange(prefs.getInt(minKey, 0), prefs.getInt(maxKey, 0));
    }

    public static float fps(int value) {
        // Legacy cameras report thousandths.
        return value >= 1000 ? value / 1000f : value;
    }

    /**
     * The top of the chosen frame rate range; without one, 30 or the camera's highest rate below.
     */
    public static float findFps(Context context, Streamer.FpsRange[] fpsRanges) {
        Streamer.FpsRange range = fpsRange(context);
        // The chosen range is used when the camera lists no ranges or lists this one; otherwise
        // the camera's own ranges decide.
        if (range != null && (fpsRanges == null || fpsRanges.length == 0 || Arrays.asList(fpsRanges).contains(range))) {
            return fps(range.fpsMax);
        }
        // With no stored range and no camera ranges, the result is 30.
        if (fpsRanges == null || fpsRanges.length == 0) {
            return DEFAULT_FPS;
        }
        // The highest top of all ranges, capped at 30: tops 15 and 24 give 24, and tops 30 and 60
        // give 30.
        float highest = 0;
        for (Streamer.FpsRange r : fpsRanges) {
            highest = Math.max(highest, fps(r.fpsMax));
        }
        return Math.min(DEFAULT_FPS, highest);
    }

    public static float concurrentCameraFps(Context context) {
        try {
            // Stored as a decimal string; a value that does not parse gives 30.
            return Float.parseFloat(getString(context, R.string.concurrent_cam_fps_key, context.getString(R.string.default_fps)));
        } catch (NumberFormatException e) {
            return DEFAULT_FPS;
        }
    }

    public static String videoType(Context context) {
        // H.264 unless another codec is chosen.
        return getString(context, R.string.video_codec_key, MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    /**
     * The profile chosen for the codec at the highest level the encoder has for it; null when
     * none is chosen.
     */
    public static CodecProfileLevel profileLevel(Context context, String mime) {
        int key = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime) ? R.string.hevc_codec_profile_key : R.string.avc_codec_profile_key;
        // The none option's value is parsed as an int; a profile of zero or less means no profile
        // was chosen.
        int profile = getInt(context, key, Integer.parseInt(context.getString(R.string.option_value_none)));
        if (profile <= 0) {
            return null;
        }
        CodecProfileLevel result = new CodecProfileLevel();
        result.profile = profile;
        MediaCodecInfo codec = selectCodec(mime);
        if (codec != null) {
            for (CodecProfileLevel pl : codec.getCapabilitiesForType(mime).profileLevels) {
                // Level constants grow with the level, so the largest value the encoder lists for
                // this profile is its highest level. If the encoder lists the profile at no level,
                // or there is no encoder, level stays 0.
                if (pl.profile == profile && pl.level > result.level) {
                    result.level = pl.level;
                }
            }
        }
        return result;
    }

    /**
     * Seconds between key frames.
     */
    public static int keyFrameInterval(Context context) {
        int interval = getInt(context, R.string.key_frame_interval_key, 2);
        // A zero or negative interval gives 2 seconds.
        return interval > 0 ? interval : 2;
    }

    /**
     * MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR (1) or _CBR (2); VBR where the encoder
     * lacks the chosen mode.
     */
    public static int videoBitRateMode(Context context, String mime) {
        int mode = getInt(context, R.string.video_bitrate_mode_key, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        MediaCodecInfo codec = selectCodec(mime);
        if (codec != null) {
            MediaCodecInfo.EncoderCapabilities caps = codec.getCapabilitiesForType(mime).getEncoderCapabilities();
            // Falls back to VBR only when the encoder reports its capabilities and refuses the
            // mode; without an encoder the stored mode is returned as it is.
            if (caps != null && !caps.isBitrateModeSupported(mode)) {
                return MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
            }
        }
        return mode;
    }

    /**
     * Bits per second: from the bitrate table for the config's codec, size and rate, or the
     * bitrate typed in (kbps).
     */
    public static int videoBitRate(Context context, VideoConfig videoConfig) {
        boolean table = getBoolean(context, R.string.use_bitrate_table_key,
                Boolean.parseBoolean(context.getString(R.string.use_bitrate_table_default)));
        if (table) {
            // The table is keyed by the short side, so 1080x1920 portrait and 1920x1080 landscape
            // get the same rate.
            int shortSide = Math.min(videoConfig.videoSize.width, videoConfig.videoSize.height);
            // Reads videoSize, type and fps, so the config must have all three set first.
            return recommendedBitrateKbps(videoConfig.type, shortSide, videoConfig.fps) * 1000;
        }
        int kbps = getInt(context, R.string.bitrate_key, 2000);
        // A zero or negative entry gives 2000 kbps.
        return (kbps > 0 ? kbps : 2000) * 1000;
    }

    /**
     * Upper bounds of the table rows. TABLE_KBPS has one more entry, for pictures taller than
     * 1440.
     */
    private static final int[] TABLE_HEIGHTS = {240, 360, 480, 540, 720, 1080, 1440};
    private static final int[] TABLE_KBPS = {500, 800, 1200, 1500, 2500, 4500, 9000, 16000};

    /**
     * The bitrate table: H.264 up to 30 fps by picture height (the short side); half as much again
     * above 30 fps, 70 % of it for HEVC.
     */
    public static int recommendedBitrateKbps(String mime, int height, float fps) {
        int row = 0;
        // Stops at the first row whose height is at least the given one: 1080 gives row 5 (4500
        // kbps), 1081 gives row 6, and anything above 1440 gives the last row.
        while (row < TABLE_HEIGHTS.length && height > TABLE_HEIGHTS[row]) {
            row++;
        }
        int kbps = TABLE_KBPS[row];
        if (fps > 30) {
            // 1080 at 60 fps turns 4500 into 6750. As HEVC, 6750 * 7 / 10 gives 4725, integer
            // division rounding down.
            kbps = kbps * 3 / 2;
        }
        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
            kbps = kbps * 7 / 10;
        }
        return kbps;
    }

    /**
     * Frames the send buffer holds: 3 s (or the custom duration) of audio frames (1024 samples
     * each) and video frames.
     */
    public static int maxBufferItems(Context context, AudioConfig audioConfig, VideoConfig videoConfig) {
        int seconds = DEFAULT_BUFFER_SECONDS;
        if (getBoolean(context, R.string.use_custom_buffer_duration_key, false)) {
            // A custom duration of zero or less falls back to 3 seconds.
            int custom = getInt(context, R.string.circular_buffer_duration_key, DEFAULT_BUFFER_SECONDS);
            seconds = custom > 0 ? custom : DEFAULT_BUFFER_SECONDS;
        }
        // Audio at 44100 Hz gives about 43.07 frames a second. With 30 fps video, 3 seconds make
        // ceil(219.2) = 220 items.
        double perSecond = (audioConfig == null ? 0 : audioConfig.sampleRate / 1024.0)
                + (videoConfig == null ? 0 : videoConfig.fps);
        // At least 1, even with no audio and no video.
        return Math.max(1, (int) Math.ceil(seconds * perSecond));
    }

    /**
     * Milliseconds the service keeps the camera while no screen is bound and nothing streams.
     */
    public static long idleTimeoutMillis(Context context) {
        // Fixed at one minute; the context is not read.
        return 60000;
    }

    public static boolean picturesAsPreviewed(Context context) {
        return getBoolean(context, R.string.pictures_as_previewed_key, false);
    }

    /**
     * Standby shows while layers are chosen for it.
     */
    public static boolean standbyEnabled(Context context) {
        Set<String> layers = prefs(context).getStringSet(context.getString(R.string.layers_standby_list_key), null);
        // An empty or missing set means standby is off.
        return layers != null && !layers.isEmpty();
    }

    /**
     * Steps of about 25 % from 1x up to maxZoom.
     */
    public static void fillZoomSteps(List<Float> steps, float maxZoom) {
        // The list is filled in place and cleared first.
        steps.clear();
        float zoom = 1;
        while (zoom < maxZoom) {
            steps.add(zoom);
            // Each step is 1.25 times the last, rounded to tenths: 1, 1.3, 1.6, 2.0, 2.5, 3.1,
            // 3.9; a max of 4 then adds 4.
            zoom = Math.round(zoom * 12.5f) / 10f;
        }
        // Max zoom ends the list; a max of 1 or less gives just [1].
        steps.add(Math.max(1, maxZoom));
    }

    public static float findNextZoom(boolean in, List<Float> steps, float maxZoom, float current) {
        if (in) {
            for (float step : steps) {
                // Steps within 0.01 of the current zoom are skipped, so at 1.6 zooming in goes to
                // 2.0, and zooming out goes to 1.3.
                if (step > current + 0.01f) {
                    return step;
                }
            }
            // Past the last step the result is max zoom, and below the first step it is 1.
            return maxZoom;
        }
        for (int i = steps.size() - 1; i >= 0; i--) {
            if (steps.get(i) < current - 0.01f) {
                return steps.get(i);
            }
        }
        return 1;
    }

    public static Set<String> safeMarginsRatios(Context context) {
        // Copied, because the set SharedPreferences returns must not be modified.
        return new HashSet<>(prefs(context).getStringSet(context.getString(R.string.safe_margins_ratios_key), Collections.emptySet()));
    }

    /**
     * The first encoder for mime, or null.
     */
    public static MediaCodecInfo selectCodec(String mime) {
        // REGULAR_CODECS lists codecs for regular use; decoders are skipped below, and the first
        // encoder in list order wins.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // MIME types are compared without regard to case.
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The device's addresses, IPv4 first; when there is none, the "not connected" text.
     */
    public static String[] getDeviceIps(Context context) {
        List<String> v4 = new ArrayList<>();
        List<String> v6 = new ArrayList<>();
        try {
            // getNetworkInterfaces can return null, which is treated as no interfaces.
            List<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces() == null
                    ? Collections.emptyList() : Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                // Interfaces that are down, and loopback interfaces, are skipped, as are loopback
                // and link-local addresses below.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    String text = address.getHostAddress();
                    // A scope suffix such as "%wlan0" is cut off, leaving the bare address.
                    int zone = text.indexOf('%');
                    (address instanceof Inet4Address ? v4 : v6).add(zone < 0 ? text : text.substring(0, zone));
                }
            }
        } catch (SocketException ignored) {
            // no addresses
        }
        // IPv6 addresses follow the IPv4 ones in the same list.
        v4.addAll(v6);
        if (v4.isEmpty()) {
            // Callers always get at least one entry. This text is no address, so
            // getShareDeviceIpsIntent skips it.
            v4.add(context.getString(R.string.not_connected));
        }
        return v4.toArray(new String[0]);
    }

    /**
     * The URL once for each device address, for the other side of a listener connection; null
     * when the URL is not valid or there is no address.
     */
    public static Intent getShareDeviceIpsIntent(Context context, String[] ips, String url, boolean incoming) {
        // The URL is checked first, and only its scheme, port and query are used; each device
        // address replaces its host.
        UriResult result = parseUrl(context, url, incoming);
        if (ips == null || result.uri == null) {
            return null;
        }
        String query = URI.create(result.uri).getRawQuery();
        StringBuilder text = new StringBuilder();
        for (String ip : ips) {
            IPAddressString address = new IPAddressString(ip);
            // Entries that are not IP addresses, such as the "not connected" text, are skipped.
            if (!address.isIPAddress()) {
                continue;
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(result.scheme).append("://").append(address.isIPv6() ? "[" + ip + "]" : ip)
                    .append(':').append(result.port).append(query == null ? "" : "?" + query);
        }
        // No usable address means there is nothing to share.
        if (text.length() == 0) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        return intent;
    }

    /**
     * Query parameters, decoded, each with its values in order; a name without '=' has "".
     */
    public static Map<String, List<String>> splitQuery(URI uri) throws UnsupportedEncodingException {
        Map<String, List<String>> result = new LinkedHashMap<>();
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // URLDecoder turns + into a space and %xx into characters: "a=1&a=2&b" gives a [1, 2]
            // and b [""].
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static final String[] OUTGOING_SCHEMES = {"rtmp", "rtmps", "rtsp", "rtsps", "srt", "rist"};
    private static final String[] INCOMING_SCHEMES = {"srt", "sldp", "sldps", "ws", "wss", "rtmp", "rtmps"};
    /**
     * SRT and RIST have no default port, so their URLs must give one.
     */
    private static final Map<String, Integer> DEFAULT_PORTS = new HashMap<>();

    static {
        DEFAULT_PORTS.put("rtmp", 1935);
        DEFAULT_PORTS.put("rtmps", 443);
        DEFAULT_PORTS.put("rtsp", 554);
        DEFAULT_PORTS.put("rtsps", 322);
        DEFAULT_PORTS.put("sldp", 80);
        DEFAULT_PORTS.put("ws", 80);
        DEFAULT_PORTS.put("sldps", 443);
        DEFAULT_PORTS.put("wss", 443);
    }

    /**
     * Checks a connection URL and gives it back with the scheme and host in lower case and a bare
     * "/" path dropped. Outgoing: rtmp(s), rtsp(s), srt, rist; incoming (talkback): srt,
     * sldp(s)/ws(s), rtmp(s). SRT and RIST need a port, RTMP an application and a stream name.
     */
    public static UriResult parseUrl(Context context, String url, boolean incoming) {
        UriResult result = new UriResult();
        URI uri;
        try {
            // A null URL is parsed as empty and then fails the scheme check; surrounding spaces
            // are dropped.
            uri = new URI(url == null ? "" : url.trim());
        } catch (URISyntaxException e) {
            result.error = context.getString(R.string.url_invalid);
            return result;
        }
        // The scheme is lower-cased before every check, so "RTMP" passes.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if (!UriResult.isSupported(scheme, incoming)) {
            result.error = context.getString(R.string.url_unsupported_scheme,
                    String.join(", ", incoming ? INCOMING_SCHEMES : OUTGOING_SCHEMES));
            return result;
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            result.error = context.getString(R.string.url_no_host);
            return result;
        }
        host = host.toLowerCase(Locale.US);
        Integer defaultPort = DEFAULT_PORTS.get(scheme);
        // An explicit port wins; otherwise the scheme's default; otherwise 0, which fails the
        // check below.
        int port = uri.getPort() != -1 ? uri.getPort() : defaultPort == null ? 0 : defaultPort;
        if (port <= 0 || port > 65535) {
            result.error = context.getString(R.string.url_no_port);
            return result;
        }
        // A bare "/" path is dropped; any other path is kept raw, still encoded.
        String path = uri.getRawPath() == null || "/".equals(uri.getRawPath()) ? "" : uri.getRawPath();
        if (UriResult.isRtmp(scheme)) {
            String appAndName = path.startsWith("/") ? path.substring(1) : path;
            int slash = appAndName.lastIndexOf('/');
            // RTMP needs a slash that is neither first nor last, with the application before it
            // and the stream name after: /live/key passes, while /live, /live/ and //key fail.
            if (slash <= 0 || slash == appAndName.length() - 1) {
                result.error = context.getString(R.string.url_no_stream_name);
                return result;
            }
        }
        result.scheme = scheme;
        result.host = host;
        result.port = port;
        result.uri = scheme + "://"
                + (uri.getRawUserInfo() == null ? "" : uri.getRawUserInfo() + "@")
                + host
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort())
                + path
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        return result;
    }

    public static Connection newConnection(String name, String uri) {
        return initConnection(new Connection(), name, uri);
    }

    /**
     * Talkback buffers 500 ms by default.
     */
    public static IncomingConnection newIncomingConnection(String name, String uri) {
        IncomingConnection connection = initConnection(new IncomingConnection(), name, uri);
        // Other fields are set as for an outgoing connection.
        connection.buffering = 500;
        return connection;
    }

    /**
     * Audio and video, no login, SRT caller with 16-byte keys and default latency, RIST main
     * profile; not active.
     */
    private static <T extends Connection> T initConnection(T connection, String name, String uri) {
        // Fields not set here keep their Java defaults, among them latency 0, which toSrtConfig
        // leaves at the SRT default, and active false.
        connection.name = name;
        connection.url = uri;
        connection.mode = Streamer.MODE.AUDIO_VIDEO.ordinal();
        connection.auth = Streamer.AUTH.DEFAULT.ordinal();
        connection.pbkeylen = 16;
        connection.ristProfile = RistConfig.RIST_PROFILE.MAIN.ordinal();
        return connection;
    }

    /**
     * A checked connection URL: uri is the normalised URL, or null with error saying why.
     */
    public static class UriResult {
        /**
         * The normalised URL, or null when error is set.
         */
        public String uri;
        public String error;
        public String host;
        /**
         * Includes the scheme's default port when the URL gives none.
         */
        public int port;
        public String scheme;

        public boolean isSrt() {
            return isSrt(scheme);
        }

        public boolean isRist() {
            return isRist(scheme);
        }

        public boolean isRtmp() {
            return isRtmp(scheme);
        }

        public boolean isRtsp() {
            return isRtsp(scheme);
        }

        public static boolean isSrt(String scheme) {
            // The scheme tests ignore case, so they accept raw schemes as well as the lower-case
            // ones parseUrl stores.
            return "srt".equalsIgnoreCase(scheme);
        }

        public static boolean isRist(String scheme) {
            return "rist".equalsIgnoreCase(scheme);
        }

        public static boolean isRtmp(String scheme) {
            return "rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme);
        }

        public static boolean isRtsp(String scheme) {
            return "rtsp".equalsIgnoreCase(scheme) || "rtsps".equalsIgnoreCase(scheme);
        }

        /**
         * The player's SLDP schemes, WebSocket included.
         */
        public static boolean isSldp(String scheme) {
            return "sldp".equalsIgnoreCase(scheme) || "sldps".equalsIgnoreCase(scheme)
                    || "ws".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme);
        }

        /**
         * Outgoing schemes.
         */
        public static boolean isSupported(String scheme) {
            return isSupported(scheme, false);
        }

        public static boolean isSupported(String scheme, boolean incoming) {
            // RIST and RTSP are accepted only for outgoing connections, and SLDP and WebSocket
            // only for incoming ones.
            return incoming ? isSrt(scheme) || isSldp(scheme) || isRtmp(scheme)
                    : isSrt(scheme) || isRist(scheme) || isRtmp(scheme) || isRtsp(scheme);
        }
    }
}
