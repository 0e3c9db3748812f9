/*
 * Base activity for the streaming screens: it builds a full-screen window and inflates the main
 * layout binding, creates the view models and fragments, and routes buttons, hardware keys,
 * gestures and quick-settings events to hooks that subclasses supply for a particular camera.
 * Button, key and gesture handlers forward to methods that either throw here or are abstract, so a
 * subclass must override the ones its layout can reach. Camera option state lives in mFocusMode,
 * which the quick-settings popup receives when it is built and which option changes then update.
 * Preference fields are filled by readPreferences, which must run before initialOrientation reads
 * them, and binding exists only after onCreate.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.databinding.ActivityV2MainBinding;
import cn.renridex.streamer.fragment.CameraNoSpinnerFragment;
import cn.renridex.streamer.fragment.CameraTallyFragment;
import cn.renridex.streamer.fragment.OrgCodeFragment;
import cn.renridex.streamer.fragment.SettingFragment;
import cn.renridex.streamer.fragment.TalkbackFragment;
import cn.renridex.streamer.fragment.TvuFragment;
import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.ui.Battery;
import cn.renridex.streamer.ui.GridOverlay;
import cn.renridex.streamer.ui.QuickSettingsPopup;
import cn.renridex.streamer.viewmodels.CommonViewModel;
import cn.renridex.streamer.viewmodels.ConnectionViewModel;
import cn.renridex.streamer.viewmodels.ToastViewModel;
import cn.renridex.streamer.viewmodels.TvuViewModel;

import com.blankj.utilcode.util.SPStaticUtils;
import com.tvunetworks.android.anywhere.routerlite.TVURouterManager;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.VideoConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public abstract class ActivityCommons extends AppCompatActivity implements
        QuickSettingsPopup.CameraOptionsListener {

    /**
     * Set in onCreate; every method that touches views goes through it, so none of them may run
     * before onCreate.
     */
    protected ActivityV2MainBinding binding;
    protected CommonActivity commonActivity;
    protected Streamer.Size mGridSize;
    protected Toast mToast;
    protected QuickSettingsPopup mQuickSettings;
    protected Formatter mFormatter;
    // the camera the quick settings are built for
    protected List<CameraInfo> mCameraList;
    protected String mCameraId;
    protected String mPhysicalCameraId;
    protected boolean mTorchOn;
    protected GridOverlay mGrid;

    // rotation live preference
    protected boolean mLiveRotation;
    // orientation lock preference
    protected boolean mLockOrientation;
    // vertical camera preference
    protected boolean mVerticalVideo;
    // Camera2 preference
    protected boolean mUseCamera2;
    // camera preview view mode preference
    protected boolean mFullView;

    /**
     * Kept in step with mConnectionName: index 0 is the main connection and 1 and 2 follow, so
     * entry i of each list belongs to the same connection.
     */
    protected List<TextView> mConnectionStatus = new ArrayList<>();
    protected List<TextView> mConnectionName = new ArrayList<>();

    protected Timer mBatteryTimer = null;
    private int clickCount = 0;      // 快速点击次数
    private long lastClickTime = 0;      // 上次点击时间
    protected Intent batteryStatus;
    protected Battery batteryBar;
    protected TextView batteryText;
    protected IntentFilter ifilter;

    /**
     * Shared with the quick-settings popup, which receives this object; option changes write into
     * it, so the popup and the camera code see the same settings.
     */
    protected FocusMode mFocusMode = new FocusMode();
    protected GestureDetectorCompat mDetector;
    /**
     * Chooses what the volume keys do in onKeyDown: 0 leaves them to the system, 2 zooms, 3 flips
     * the camera, and any other value, including the default 1, starts or stops the broadcast.
     */
    protected int mVolumeKeysAction = 1;
    /**
     * Stays OFF until readPreferences sets it from the settings.
     */
    protected Streamer.CONCURRENT_CAMERA_MODE mConcurrentCameraMode = Streamer.CONCURRENT_CAMERA_MODE.OFF;
    protected String authCode;
    protected SocketUtils socketUtils;
    protected CommonViewModel commonViewModel;
    protected ConnectionViewModel connectionViewModel;
    protected ToastViewModel toastViewModel;
    protected TvuViewModel tvuViewModel;
    protected CameraTallyFragment tallyFragment;
    protected CameraNoSpinnerFragment cameraNoFragment;
    protected TvuFragment tvuFragment;
    protected OrgCodeFragment orgCodeFragment;
    protected TalkbackFragment talkbackFragment;
    protected SettingFragment settingFragment;

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            startActivity(new Intent(ActivityCommons.this, UsbCameraActivity.class));
        }
    };

    /**
     * Returns the text to show in the lock indicator; a null or empty result hides it.
     */
    abstract String lock(boolean af, boolean ae, boolean awb);

    abstract boolean zoom(float zoomBy);

    /**
     * Its result becomes onKeyDown's result, so returning false passes the volume key on to the
     * system.
     */
    abstract boolean zoomClick(int keyCode);

    abstract void focus(int mode, float distance);

    /**
     * 切换摄像头
     *
     */
    protected void flipClick() {
        // Subclasses must override this, since the flip button and the volume-key flip action call
        // it.
        throw new UnsupportedOperationException();
    }

    protected void muteClick() {
        throw new UnsupportedOperationException();
    }

    /**
     * Opens the settings only after a burst of rapid taps: each tap within 1000 ms of the previous
     * one raises clickCount, and a slower tap resets it to 0. A first tap leaves the count at 0,
     * so ten more quick taps bring it to 10 and the eleventh tap in all launches; because the
     * count is not reset on launch, each further quick tap launches again.
     */
    protected void settingsClick() {
        if (mSettingsActivityResultLauncher != null) {
            if(System.currentTimeMillis() - lastClickTime < 1000){
                clickCount++;
            }else{
                clickCount = 0;
            }
            if(clickCount >= 10){
                mSettingsActivityResultLauncher.launch(new Intent(this, SettingsActivity.class));
            }
            lastClickTime = System.currentTimeMillis();
        }
    }

    /**
     * 快速设置，曝光/白平衡/聚焦亮度等
     *
     */
    protected void quickSettingsClick() {
        System.out.println("quickSettingsClick 1");
        // Toggles the panel: true means it is hidden now and is about to be shown.
        boolean visible = binding.quickSettings.getVisibility() != View.VISIBLE;
        // The popup is built lazily, only when opening with a known camera list, and it snapshots
        // the current camera id, torch and API choice; releaseQuickSettings clears it so the next
        // opening rebuilds it with fresh values.
        if (visible && mQuickSettings == null && mCameraList != null) {
            mQuickSettings = new QuickSettingsPopup(this, binding.container, this, mCameraList, mCameraId,
                    mPhysicalCameraId, mTorchOn, mUseCamera2, mFocusMode);
        }
        binding.quickSettings.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected void shootClick() {
        throw new UnsupportedOperationException();
    }

    protected void broadcastClick() {
        throw new UnsupportedOperationException();
    }

    protected void showToast(final String message) {
        if (isFinishing()) {
            return;
        }
        // Cancelling the previous toast first keeps at most one on screen, so a new message
        // replaces an old one at once.
        dismissToast();
        mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * showToast
     * @param resId string's id
     */
    protected void showToast(int resId) {
        showToast(getString(resId));
    }

    protected void dismissToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    protected boolean isPortrait() {
        int orientation;
        // device in multi-window
        // screen orientation depends on window dimensions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            WindowManager manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            //noinspection ConstantConditions
            Display display = manager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            orientation = Configuration.ORIENTATION_PORTRAIT;
            if (displayMetrics.heightPixels < displayMetrics.widthPixels) {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        } else {
            // Any value other than ORIENTATION_PORTRAIT, such as undefined, yields false below.
            orientation = getResources().getConfiguration().orientation;
        }
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected int videoOrientation() {
        if (isPortrait()) {
            return StreamerGL.ORIENTATIONS.PORTRAIT;
        } else {
            return StreamerGL.ORIENTATIONS.LANDSCAPE;
        }
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected int displayRotation() {
        Display display;
        // Activity.getDisplay exists only from Android R, so older releases use the window
        // manager's default display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            display = getWindowManager().getDefaultDisplay(); 
        } else {
            display = getDisplay();
        }
        if (display != null) {
            return display.getRotation(); 
        } else {
            // Without a display, a 90-degree rotation is assumed.
            return Surface.ROTATION_90;
        }
    }

    protected void updatePreviewRatio(AspectFrameLayout previewLayout, Streamer.Size vs) {
        if ((previewLayout != null) && (vs != null)) {
            // Landscape uses the size's own ratio and portrait the vertical one; with a null
            // layout or size nothing changes.
            if (!isPortrait()) {
                previewLayout.setAspectRatio(vs.getRatio());
            } else {
                previewLayout.setAspectRatio(vs.getVerticalRatio());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flags and requestWindowFeature come before setContentView, since Android
        // rejects feature requests made after content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The binding has to exist before subscribe, which writes the org name into it.
        binding = ActivityV2MainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        authCode = SPStaticUtils.getString("auth_code");
        commonViewModel = new ViewModelProvider(this).get(CommonViewModel.class);
        connectionViewModel = new ViewModelProvider(this).get(ConnectionViewModel.class);
        connectionViewModel.observe(this, commonViewModel);
        toastViewModel = new ViewModelProvider(this).get(ToastViewModel.class);
        tvuViewModel = new ViewModelProvider(this).get(TvuViewModel.class);
        subscribe();

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them itself, and these fields then stay null in this class.
        if (savedInstanceState == null) {
            System.out.println("savedInstanceState 2");
            tallyFragment = new CameraTallyFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tally_fragment, tallyFragment, "camera_tally_fragment").commit();
            cameraNoFragment = new CameraNoSpinnerFragment("camera");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.camera_no_fragment, cameraNoFragment, "camera_no_fragment").commit();
            tvuFragment = new TvuFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tvu_fragment, tvuFragment, "tvu_fragment").commit();
            orgCodeFragment = new OrgCodeFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.org_code_fragment, orgCodeFragment, "org_code_fragment").commit();
            settingFragment = new SettingFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setting_fragment, settingFragment, "setting_fragment").commit();
        }


        binding.btnFlip.setOnClickListener(view -> flipClick());
        binding.btnShoot.setOnClickListener(view -> shootClick());
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());
        mGrid = new GridOverlay(this);
        // The grid overlay sits inside the preview frame so it is laid out over the camera image.
        binding.previewAfl.addView(mGrid);
        binding.btnMute.setOnClickListener(view -> muteClick());
        binding.btnAntiShake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("btnAntiShake click");
                quickSettingsClick();
            }
        });
        binding.btnCapture.setOnClickListener(view -> broadcastClick());
        binding.btnCapture.setOnLongClickListener(view -> pauseBroadcastClick());
        binding.btnSwitchAuthCode.setOnClickListener(view -> { startActivity(new Intent(this, AuthActivity.class)); });

        // The lists are filled in index order so that status and name views at the same index pair
        // up.
        mConnectionStatus.add(0, binding.connectionStatus);
        mConnectionName.add(0, binding.connectionName);
        mConnectionStatus.add(binding.connectionStatus1);
        mConnectionName.add(binding.connectionName1);
        mConnectionStatus.add(binding.connectionStatus2);
        mConnectionName.add(binding.connectionName2);

        binding.cameraButton.setOnClickListener(view -> {
            // USB camera mode is refused while the router runs; otherwise the choice is saved so
            // later launches use the USB camera, and this activity finishes so only one camera
            // screen remains.
            if (TVURouterManager.isRunning) {
                showToast(R.string.close_router_tip);
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.usb_camera_key), true).apply();
                startActivity(new Intent(this, UsbCameraActivity.class));
                finish();
            }
        });

        mFormatter = new Formatter(this);

        // Registering in onCreate satisfies the rule that result launchers be registered before
        // the activity starts; settingsClick checks the launcher for null.
        mSettingsActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSettingsActivityResult);

        ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery-changed intent.
        batteryStatus = registerReceiver(null, ifilter);
        batteryBar = findViewById(R.id.battery_progress_bar);
        batteryText = findViewById(R.id.battery_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connections and the grid are refreshed on each resume so changes made in the settings
        // screen take effect on return.
        connectionViewModel.initConnectionsV2(commonViewModel);
        refreshGrid();
    }

    /** The grid and safe margins over the preview, as the display settings say. */
    protected void refreshGrid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Grid and safe margins default to off, and the margin indent defaults to 5.
        mGrid.refresh(prefs.getBoolean(getString(R.string.show_grid_key), false),
                prefs.getBoolean(getString(R.string.show_safe_margins_key), false),
                SettingsUtils.safeMarginsRatios(this), prefs.getInt(getString(R.string.safe_margin_indent_key), 5));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (mVolumeKeysAction == 0) {
                    return super.onKeyDown(keyCode, event);
                } else if (mVolumeKeysAction == 2) { 
                    return zoomClick(keyCode);
                } else if (mVolumeKeysAction == 3) { 
                    flipClick();
                    return true;
                }
                // other volume key actions start/stop the broadcast like the camera key
            case KeyEvent.KEYCODE_CAMERA:
                // Repeats from a held key are ignored, so one press toggles the broadcast exactly
                // once.
                if (event.getRepeatCount() == 0) {
                    broadcastClick();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    // Media keys control the broadcast only while a wired headset is connected;
                    // otherwise, or with no audio service, control falls through to default and
                    // the system handles the key.
                    if (audioManager.isWiredHeadsetOn()) { 
                        if (event.getRepeatCount() == 0) { 
                            broadcastClick();
                        }
                        return true; 
                    }
                }
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void enableButton(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        // Even an enabled button stays at 0.3 alpha; disabled ones drop to 0.1.
        button.setAlpha(enabled ? 0.3f : 0.1f);
    }

    protected void enableCameraButton(TextView button, boolean enabled) {
        System.out.println("enableCameraButton -");
        button.setEnabled(enabled);
        // Camera text buttons are fully opaque when enabled and 0.3 when disabled.
        button.setAlpha(enabled ? 1.0f : 0.3f);
    }

    protected void enableSpinner(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    protected void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled views dim only slightly, to 0.8.
        view.setAlpha(enabled ? 1.0f : 0.8f);
    }

    protected void updateMuteButton(boolean mute) {
        // Muted shows the inverse background at full opacity; unmuted returns to the plain, faded
        // button.
        if (mute) {
            binding.btnMute.setAlpha(1.0f);
            binding.btnMute.setBackgroundResource(R.drawable.button_inverse);
            binding.btnMute.setImageResource(R.drawable.button_mute_on);
        } else {
            binding.btnMute.setAlpha(0.3f);
            binding.btnMute.setBackgroundResource(R.drawable.button);
            binding.btnMute.setImageResource(R.drawable.button_mute_off);
        }
    }

    protected ActivityResultLauncher<Intent> mSettingsActivityResultLauncher;

    protected void onSettingsActivityResult(ActivityResult result) {
        // Only RESULT_QUIT ends this activity; other result codes are ignored.
        if (result.getResultCode() == SettingsActivity.RESULT_QUIT) {
           finish();
        }
    }

    protected void showVideoInfo(VideoConfig videoConfig, boolean asynchronousBehavior) {
        String videoCodec = SettingsUtils.codecDisplayName(videoConfig.type);
        // AVC profile names are the default and HEVC names replace them for "video/hevc"; a
        // profile missing from the map gives null and the shorter message without a profile.
        Map<Integer, String> profilesMap = SettingsUtils.AVC_PROFILES;
        if ("video/hevc".equals(videoConfig.type)) {
            profilesMap = SettingsUtils.HEVC_PROFILES;
        }
        String videoProfile;
        // A profile of 0 or below, or no profile level, also gives the message without a profile.
        if (videoConfig.profileLevel != null && videoConfig.profileLevel.profile > 0) {
            videoProfile = profilesMap.get(videoConfig.profileLevel.profile);
        } else {
            videoProfile = null;
        }
        String videoInfo = null;
        if (videoProfile == null) {
            // asynchronousBehavior picks the Camera2 wording of each message.
            videoInfo = getString(asynchronousBehavior ? R.string.video_info_camera2 : R.string.video_info,
                    videoCodec, videoConfig.videoSize);
        } else {
            videoInfo = getString(asynchronousBehavior ? R.string.video_info_codec_profile_camera2 : R.string.video_info_codec_profile,
                videoCodec, videoProfile, videoConfig.videoSize);
        }
        // Imported deep-link settings are reported once, above the video info and separated by a
        // blank line, then reset so later calls show only the video info.
        if (DeepLink.getInstance().hasImportedSettings()) {
            String deepLinkMessage = DeepLink.getInstance().getImportResultBody(this, false);
            if (deepLinkMessage != null) {
                videoInfo = deepLinkMessage + "\n\n" + videoInfo;
            }
            DeepLink.getInstance().reset();
        }
        showToast(videoInfo);
    }

    /**
     * The flip and mute buttons follow the capture-paused state, while the camera button and
     * capture icon follow the broadcast state. Quick settings are always hidden here.
     */
    protected void updatePaused(boolean capturePaused, boolean broadcastOn) {
        enableButton(binding.btnFlip, !capturePaused);
        enableButton(binding.btnMute, !capturePaused);
        enableCameraButton(binding.cameraButton, !broadcastOn);
        // When not broadcasting the capture button is white with the active icon; while
        // broadcasting it is red.
        if (!broadcastOn) {
            binding.btnCapture.setBackgroundResource(R.drawable.button_white);
            binding.btnCapture.setImageResource(R.drawable.btn_capture_active);
        } else {
            binding.btnCapture.setBackgroundResource(R.drawable.button_red);
            binding.btnCapture.setImageResource(R.drawable.btn_capture);
        }
        binding.quickSettings.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCameraOptionChange(String key, String value) {
        // Options that arrive before the popup is built, or without a focus mode, are dropped.
        if ((mQuickSettings == null) || (mFocusMode == null)) {
            return;
        }
        // Values come as strings; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int intValue = Integer.parseInt(value);
        // The API-specific handler sets the focus, white-balance and anti-flicker fields; exposure
        // and colour temperature below are stored the same way for both APIs.
        if (mUseCamera2) {
            onCamera2OptionChange(key, intValue);
        } else {
            onCameraOptionChange(key, intValue);
        }
        if (key.equals(mQuickSettings.exposureKey)) {
            mFocusMode.exposureCompensation = intValue;
        } else if (key.equals(mQuickSettings.colorTemperatureKey)) {
            // Colour temperature becomes colour correction gains, and the handlers above change
            // the white-balance mode to match.
            mFocusMode.colorCorrectionGains = SettingsUtils.computeTemperature(intValue);
        }
    }

    protected void onCameraOptionChange(String key, int intValue) {
        if (key.equals(mQuickSettings.focusKey)) {
            // For the legacy API a value of 1 selects infinity focus and any other value
            // continuous video focus.
            mFocusMode.focusMode16 = (intValue == 1 ? Camera.Parameters.FOCUS_MODE_INFINITY
                    : Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (key.equals(mQuickSettings.awbKey)) {
            // A value missing from the map stores null.
            mFocusMode.awbMode16 = SettingsUtils.AWB_MAP_16.get(intValue);
        } else if (key.equals(mQuickSettings.colorTemperatureKey)) {
            // The legacy handler resets white balance to auto when colour temperature is chosen.
            mFocusMode.awbMode16 = Camera.Parameters.WHITE_BALANCE_AUTO;
        } else if (key.equals(mQuickSettings.antiFlickerKey)) {
            mFocusMode.antibandingMode16 = SettingsUtils.ANTIBANDING_MAP_16.get(intValue);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCamera2OptionChange(String key, int intValue) {
        if (key.equals(mQuickSettings.focusKey)) {
            if (intValue == 1) {
                // Manual focus uses distance 0, which Camera2 treats as infinity, the same choice
                // as the legacy handler's value 1.
                mFocusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                mFocusMode.focusDistance = 0;
            } else {
                mFocusMode.focusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            }
        } else if (key.equals(mQuickSettings.awbKey)) {
            mFocusMode.awbMode = SettingsUtils.AWB_MAP_21.get(intValue);
        } else if (key.equals(mQuickSettings.colorTemperatureKey)) {
            // Camera2 applies manual colour correction gains only with auto white balance off, so
            // choosing a temperature switches it off.
            mFocusMode.awbMode = CameraMetadata.CONTROL_AWB_MODE_OFF;
        } else if (key.equals(mQuickSettings.antiFlickerKey)) {
            mFocusMode.antibandingMode = SettingsUtils.ANTIBANDING_MAP_21.get(intValue);
        }
    }

    protected void releaseQuickSettings() {
        binding.quickSettings.setVisibility(View.INVISIBLE);
        // Removing the popup's views and dropping the reference makes the next quickSettingsClick
        // build a new popup.
        binding.container.removeAllViews();
        mQuickSettings = null;
    }

    @Override
    public void onOptionChange(String key, boolean value) {
        // The switch's value is saved; the grid and safe margins follow it at once.
        SharedPreferences.Editor Ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        Ed.putBoolean(key, value);
        Ed.apply();
        // apply() updates the in-memory preferences at once, so refreshGrid already reads the new
        // value even before it is written to disk.
        refreshGrid();
    }

    @Override
    public void flashClick() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onZoom(float zoomBy) {
        zoom(zoomBy);
    }

    @Override
    public void onFocus(int mode, float distance) {
        focus(mode, distance);
    }

    protected boolean pauseBroadcastClick() {
        // Returning false leaves the long press unconsumed, so the button's ordinary click,
        // broadcastClick, still runs when the finger lifts; subclasses may return true to handle
        // it themselves.
        return false;
    }

    protected void showLockIndicator(String message) {
        // A null or empty message hides the indicator.
        if (!TextUtils.isEmpty(message)) {
            binding.lock.setText(message);
            binding.lock.setVisibility(View.VISIBLE);
        } else {
            binding.lock.setVisibility(View.INVISIBLE);
        }
    }

    protected void readPreferences() {
        // initialOrientation depends on the fields set here, so this must run before it.
        mConcurrentCameraMode = SettingsUtils.concurrentCameraMode(this);
        if (mConcurrentCameraMode == Streamer.CONCURRENT_CAMERA_MODE.OFF) {
            mUseCamera2 = SettingsUtils.isUsingCamera2(this);
            mLiveRotation = SettingsUtils.liveRotation(this);
            mLockOrientation = SettingsUtils.lockOrientationOnStreamStart(this);
            mVerticalVideo = SettingsUtils.verticalVideo(this, false);
            mFullView = SettingsUtils.fullScreenPreview(this);
        } else {
            // concurrent cameras require Camera2 and a fixed orientation
            mUseCamera2 = true;
            mLiveRotation = false;
            mLockOrientation = false;
            mVerticalVideo = SettingsUtils.verticalVideo(this, true);
            mFullView = false;
        }
    }

    protected int initialOrientation() {
        // Live rotation follows the sensor; otherwise the orientation is fixed, portrait for
        // vertical video and landscape for horizontal.
        if (mLiveRotation) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        return mVerticalVideo ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    protected void subscribe() {
        System.out.println("subscribe.1");
        // Messages from the toast view model are shown directly and do not replace the activity's
        // own mToast.
        toastViewModel.message.observe(this, message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        // The auth-code switch is disabled while the stream is live.
        commonViewModel.isLiveOn.observe(this, isLiveOn -> binding.btnSwitchAuthCode.setEnabled(!isLiveOn));
        // The config server's refusal, and the org name it sends with its targets.
        commonViewModel.getToastMessage().observe(this, message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        // The stored org name is shown at once, and the live data replaces it when the config
        // server sends a new one.
        binding.orgName.setText(SPStaticUtils.getString("org_name"));
        commonViewModel.getOrgName().observe(this, binding.orgName::setText);
    }

    /**
     * Receives the touch events that mDetector passes on; long press locks camera controls and a
     * single tap hides overlays.
     */
    protected class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";

        @Override
        public void onLongPress(MotionEvent event) {
            SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(ActivityCommons.this);
            String keyFocus = getString(R.string.tap_locks_focus_key);
            String keyExposure = getString(R.string.tap_locks_exposure_key);
            String keyWb = getString(R.string.tap_locks_wb_key);
            // Each lock defaults to on when its preference has never been set, so by default a
            // long press locks focus, exposure and white balance together.
            boolean af = prefs.getBoolean(keyFocus, true);
            boolean ae = prefs.getBoolean(keyExposure, true);
            boolean wb = prefs.getBoolean(keyWb, true);
            String message = lock(af, ae, wb);
            showLockIndicator(message);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // A tap on the preview hides the quick settings, the reset button and the exposure
            // seek bar, and returns false so the tap is not consumed.
            binding.quickSettings.setVisibility(View.INVISIBLE);
            binding.btnReset.setVisibility(View.INVISIBLE);
            binding.evSeekBar.setVisibility(View.INVISIBLE);

            return false;
        }

    }
}
