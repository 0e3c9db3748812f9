/*
 * Builds a quick camera-settings panel in code inside a given LinearLayout and reports each user
 * choice to a CameraOptionsListener. The constructor takes the starting state from a FocusMode
 * snapshot, the per-lens LensSettings and shared preferences, picks a background colour from the
 * night-mode flag, and then calls addAll to add the rows. Each builder creates its views, stores
 * generated view ids in fields, and returns or records them; later handlers find those views again
 * with findViewById on the container, so a lookup only finds a view whose builder has already run.
 * Image layer checkboxes write the active flag straight to the ObjectBox store as well as
 * notifying the listener.
 */
package cn.renridex.streamer.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import cn.renridex.streamer.ImageLayerConfig;
import cn.renridex.streamer.ImageLayerConfig_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;
import cn.renridex.streamer.cameramanager.CameraInfo;

import com.dorsara.libstream.FocusMode;

import io.objectbox.Box;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One instance serves one panel. The lens it describes is named by mCamId plus mPhysicalId, which
 * are combined through CameraInfo.uuid to find capabilities and through LensSettingsHolder to find
 * per-lens settings.
 */
public class QuickSettingsPopup {
    private final String TAG = "PopupCameraOptions";
    private final Context mContext;
    private final LinearLayout mContainer;
    private final CameraOptionsListener mListener;
    /**
     * Ids of the image layers that are currently active. addLayersBar fills it, and the checkbox
     * handlers change this same set in place and pass it to onOptionSetChange, so a listener that
     * keeps the reference sees later changes.
     */
    private final HashSet<Long> mOverlays = new HashSet<>();
    /**
     * Callbacks raised by the panel. onCameraOptionChange receives a preference key and a string
     * taken from an entry-values array, onOptionChange a switch key and its new state, and
     * onOptionSetChange the live layer id set.
     */
    public interface CameraOptionsListener {
        void onOptionChange(String key, boolean value);
        void onCameraOptionChange(String key, String value);
        void onOptionSetChange(String key, HashSet<Long> value);
        /**
         * The mode is a CaptureRequest CONTROL_AF_MODE constant. A distance of 0 means infinity,
         * and larger values focus closer; the panel shows 1 divided by the distance as metres.
         */
        void onFocus(int focusMode21, float focusDistance21); // API21+
        void onZoom(float zoom);
        /**
         * Carries no on or off value; it only signals that the user flipped the torch switch.
         */
        void flashClick();
    }

    /**
     * Keyed by CameraInfo.uuid(cameraId, physicalId), the same key that getActiveCameraInfo uses.
     * A lens that is absent from the map yields null.
     */
    private final Map<String, CameraInfo> mCameraInfoMap;
    private String mCamId;
    private String mPhysicalId;
    /**
     * Per-lens settings for the active lens. awbFactor supplies the starting colour temperature
     * and is written back by that slider, and focusLocked decides whether the focus controls are
     * hidden.
     */
    private LensSettings mSettingsHolder;
    private final boolean mUseCamera2;
    /**
     * Display density, used to turn dp into pixels as dp * density + 0.5 truncated. For example, 4
     * dp at density 2.75 gives 11.5, which becomes 11 px.
     */
    private final float mScale;
    /**
     * Set only when the container's direct parent is a ScrollView. It is used to scroll to the
     * bottom when the layer list opens; when it is null that scroll is skipped.
     */
    private final ScrollView mParentScroll;
    /**
     * Maximum of the focus distance slider. Progress from 0 to this value is divided by it and
     * passed through seekbarScaling.
     */
    private final int MANUAL_FOCUS_STEPS = 1000;

    // toggles
    public final String focusKey;
    /**
     * Preference keys and values read from string resources in the constructor. The radio handlers
     * compare them with equals against the entry values, so the resource values must match the
     * entry-value arrays exactly.
     */
    public final String focusAuto;
    public final String focusInfinity;
    public final String focusManual;
    public final String awbKey;
    public final String awbOff;
    public final String antiFlickerKey;

    public final String exposureKey;
    public final String colorTemperatureKey;

    /**
     * Keys of the three tap-lock switches. lockExposureKey also drives the coupling in addSwitch,
     * where turning on the exposure lock forces the other two locks.
     */
    public String lockFocusKey;
    public String lockExposureKey;
    public String lockWbKey;

    public final String gridKey;
    public final String safeMarginsKey;

    /**
     * A literal key rather than a resource. A radio group built with this key is treated by its
     * click handler as the Camera2 focus selector.
     */
    public final String focusCamera2Key = "focus_mode_camera2";

    // option id's
    private int mLockFocusSwitchId;
    /**
     * View ids from View.generateViewId, each stored by the builder that creates the view. A field
     * stays 0 until its builder runs.
     */
    private int mLockAeSwitchId;
    private int mLockAwbSwitchId;
    private int mColorTemperatureSectionId;
    private int mColorTemperatureSliderId;
    private int mFocusDistanceSectionId;
    private int mFocusDistanceSliderId;
    private int mFocusDistanceMetersId;
    private int mFixedFocusHintId;
    private int mLockedFocusHintId;
    private int mLockedAwbHintId;
    private int mExposureSliderId;
    private int mZoomSliderId;
    private int mZoomRatioId;
    /**
     * Upper end of the zoom range, copied from CameraInfo in addZoomBar. The zoom slider maps
     * progress 0..100 onto zoom 1..mMaxZoom.
     */
    private float mMaxZoom;
    private int mTorchSwitchId;
    /**
     * When set, the torch listener ignores one change and clears the flag. This lets code call
     * setChecked on the switch without triggering flashClick.
     */
    private boolean mBypassTorchChange;
    private int mFocusModeSelectorId;
    private int mAwbSelectorId;
    private int mAntiFlickerSelectorId;
    private int mCameraInfoId;

    // current preference values
    private String focusValue;
    private String awbValue;
    private String antiFlickerValue;
    private int exposureValue;
    private int colorTemperatureValue;
    private boolean gridValue;
    private boolean safeMarginsValue;
    /**
     * Camera2 autofocus mode and distance. They start from the FocusMode snapshot and are reset by
     * the focus radio handler before it calls onFocus.
     */
    private int mFocusMode21;
    private float mFocusDistance21;

    public QuickSettingsPopup(Context context,
                              LinearLayout container,
                              CameraOptionsListener listener,
                              List<CameraInfo> cameraInfos,
                              String cameraId,
                              String physicalId,
                              boolean flashOn,
                              boolean useCamera2,
                              FocusMode fm)
    {
        System.out.println("QuickSettingsPopup - QuickSettingsPopup");
        mContext = context;
        mContainer = container;
        mListener = listener;
        mUseCamera2 = useCamera2;

        // Copied before anything else because findFocusModePreferenceValue and the radio handlers
        // read these values.
        mFocusMode21 = fm.focusMode;
        mFocusDistance21 = fm.focusDistance;

        ViewParent parent = mContainer.getParent();
        // Any other parent type leaves this null, which turns off auto-scrolling for the layer
        // list.
        mParentScroll = parent instanceof ScrollView ? (ScrollView) parent : null;
        mScale = context.getResources().getDisplayMetrics().density;

        // Built before getActiveCameraSettings and the builders run, since they look the active
        // lens up by its uuid.
        mCameraInfoMap = CameraInfo.toMap(cameraInfos, true);
        mCamId = cameraId;
        mPhysicalId = physicalId;

        // Needs mCamId and mPhysicalId, which are assigned just above, because the holder is keyed
        // by both.
        mSettingsHolder = getActiveCameraSettings();

        // The focus and white-balance strings are needed before the try block below, whose helpers
        // return these exact instances.
        focusKey = context.getString(R.string.focus_mode_key);
        focusAuto = context.getString(R.string.focus_mode_continuous_video);
        focusInfinity = context.getString(R.string.focus_mode_infinity);
        focusManual = context.getString(R.string.focus_mode_manual);

        awbKey = context.getString(R.string.awb_mode_key);
        awbOff = context.getString(R.string.awb_mode_off);

        antiFlickerKey = context.getString(R.string.antibanding_mode_key);

        exposureKey = context.getString(R.string.exposure_compensation_key);
        colorTemperatureKey = context.getString(R.string.color_temperature_factor);

        lockFocusKey = context.getString(R.string.tap_locks_focus_key);
        lockExposureKey = context.getString(R.string.tap_locks_exposure_key);
        lockWbKey = context.getString(R.string.tap_locks_wb_key);

        gridKey = context.getString(R.string.show_grid_key);
        safeMarginsKey = context.getString(R.string.show_safe_margins_key);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // If a NumberFormatException stops this block, every field not yet assigned keeps its Java
        // default: null for strings, 0 for ints and false for booleans.
        try {
            // These helpers read mUseCamera2 and the focusAuto, focusInfinity and focusManual
            // strings, so they must run after those are assigned.
            focusValue = findFocusModePreferenceValue(fm);
            awbValue = findAwbPreferenceValue(fm);
            antiFlickerValue = findAntiFlickerPreferenceValue(fm);
            exposureValue = fm.exposureCompensation;
            colorTemperatureValue  = mSettingsHolder.awbFactor;
            // The grid and safe-margin flags come from default shared preferences. The fallback is
            // the resource default parsed with parseBoolean, so any text other than "true",
            // ignoring case, gives false.
            gridValue = sharedPrefs.getBoolean(gridKey,
                Boolean.parseBoolean(context.getString(R.string.show_grid_default)));
            safeMarginsValue = sharedPrefs.getBoolean(safeMarginsKey,
                Boolean.parseBoolean(context.getString(R.string.show_safe_margins_default)));
        } catch (NumberFormatException e) {
            // do nothing
        }

        final int light;
        final int dark;

        // Context.getColor(int) exists from API 23. Older versions go through the deprecated
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            light = context.getColor(android.R.color.background_light);
            dark = context.getColor(android.R.color.background_dark);
        } else {
            light = context.getResources().getColor(android.R.color.background_light);
            dark = context.getResources().getColor(android.R.color.background_dark);
        }

        // Only the YES and NO night-mode flags change the background. An undefined night mode
        // leaves the container's existing background as it is.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                container.setBackgroundColor(dark);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                container.setBackgroundColor(light);
                break;
        }

        // Runs last because the builders read fields set above, such as antiFlickerValue,
        // mCameraInfoMap and mUseCamera2.
        addAll(flashOn);
    }

    /**
     * Only zoom, the torch, the image layers and anti-flicker are built here, so the ids for the
     * other controls stay at 0. Anything that looks them up, such as onLock, finds nothing.
     */
    private void addAll(boolean flashOn){
        // The order of these calls is the order of the rows in the container.
        addZoomBar();
        addTorch(flashOn);
        try {
            addLayersBar();
        } catch (LinkageError e) {
            // without ObjectBox's native library there is no store, so no layer list
        }
        // The stored id belongs to the wrapper LinearLayout. Its child 0 is the header switch and
        // child 1 is the RadioGroup.
        mAntiFlickerSelectorId = addOptionsGroup(
            antiFlickerKey, R.string.antibanding_mode_title, R.array.antibanding_mode_entries, R.array.antibanding_mode_values, antiFlickerValue);
    }

@SuppressWarnings("unchecked")
 private int addOptionsGroup(String key, int titleId, int entriesId, int entryValuesId, String currentValue) {
  Resources res = mContext.getResources();
        return addOptionsGroup(key, res.getString(titleId), res.getStringArray(entriesId), res.getStringArray(entryValuesId), currentValue);
        }

@SuppressWarnings("unchecked")
 private int addOptionsGroup(String key, String title, String[] entries, String[] entryValues, String currentValue) {
  final RadioGroup group = new RadioGroup(mContext);
        group.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Falls back to the first button when no entry value equals currentValue.
        int currentValueIndex = 0;
  for (int i=0; i<entries.length; i++) {
  final RadioButton button = new AppCompatRadioButton(mContext);
            button.setText(entries[i]);
  // Captured for each button, so every click handler reports its own entry value.
  final String value = entryValues[i];
  
            button.setOnClickListener(new View.OnClickListener() {
                @Override
    public void onClick(View v) {
                    // With Camera2 on Lollipop or later, white balance and focus get extra local
                    // handling. White balance then falls through to onCameraOptionChange, while
                    // focus returns early and reports only through onFocus.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mUseCamera2) {
                        // The colour temperature slider is enabled only while the awbOff value is
                        // selected. The choice is still reported to the listener afterwards.
                        if (awbKey.equals(key)) {
                            awbValue = value;
  SeekBar slider = mContainer.findViewById(mColorTemperatureSliderId);
   slider.setEnabled(awbOff.equals(awbValue));
                } else if (focusCamera2Key.equals(key)) {
                            // Any focus choice resets the slider and text to infinity. focusAuto
                            // maps to CONTINUOUS_VIDEO and every other value to AF_MODE_OFF with
                            // distance 0. For example, picking manual sends (OFF, 0), which
                            // focuses at infinity until the slider is moved.
                            focusValue = value;
  SeekBar focusSlider = mContainer.findViewById(mFocusDistanceSliderId);
   TextView focusText = mContainer.findViewById(mFocusDistanceMetersId);
   boolean manualFocus = focusManual.equals(focusValue);
                            focusSlider.setEnabled(manualFocus);
                            focusText.setVisibility(manualFocus ? View.VISIBLE : View.INVISIBLE);
                            focusSlider.setProgress(0);
                            focusText.setText(mContext.getString(R.string.focus_manual_inf));
                            mFocusMode21 = focusAuto.equals(value) ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_OFF;
                            mFocusDistance21 = 0.0f;
                            mListener.onFocus(mFocusMode21, mFocusDistance21);
  // Skips onCameraOptionChange so that focus is reported only once, through onFocus.
  return;
                }
                    }
  // call listener for other options or when Camera2 API not enabled
                    mListener.onCameraOptionChange(key, value);
                }
            });
  group.addView(button);
            // If several entry values are equal, the last matching index wins.
            if (currentValue.equals(value)) {
                currentValueIndex = i;
            }
        }
        // RadioGroup gives an id to any child added without one, so getId works here. check does
        // not fire the click listeners, so the initial selection reports nothing.
        group.check(group.getChildAt(currentValueIndex).getId());

        // group header is a switch, group expand/collapse is on/off of switch
  SwitchCompat switchButton = new SwitchCompat(mContext);
        switchButton.setText(title);
  // The custom button drawable and the removed thumb make the switch act as a collapsible header.
  // It starts checked, so the group opens expanded.
  Drawable drawable_on = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.option_switch, null);
        switchButton.setButtonDrawable(drawable_on);
        switchButton.setThumbDrawable(null);
        switchButton.setChecked(true);

        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Collapsing hides the group. With Camera2, it also hides the colour temperature
                // or focus distance section that belongs to that key.
                final int mode = isChecked ? View.VISIBLE : View.GONE;
                if (mUseCamera2) {
                    if (awbKey.equals(key)) {
                        LinearLayout section = mContainer.findViewById(mColorTemperatureSectionId);
                        section.setVisibility(mode);
                    } else if (focusCamera2Key.equals(key)) {
                        LinearLayout section = mContainer.findViewById(mFocusDistanceSectionId);
                        section.setVisibility(mode);
                    }
                }
                group.setVisibility(mode);
            }
        });

        LinearLayout layout = new LinearLayout(mContext);
  // The id is put on the wrapper and returned. onLock relies on this layout and reads the header
  // switch as child 0.
  final int id = View.generateViewId();
        layout.setId(id);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(switchButton);

        group.setVisibility(View.VISIBLE);
        layout.addView(group);

        System.out.println("addView");
        mContainer.addView(layout);
        return id;
    }


    @SuppressWarnings("unchecked")
    private int addSwitch(LinearLayout parent, String key, int id, boolean value) {
        // Returns the new switch's id. Every change is reported through onOptionChange before the
        // exposure-lock coupling runs. Because setChecked happens before the listener is attached,
        // the initial value is not reported.
        SwitchCompat sw = new SwitchCompat(mContext);
        final int viewId = View.generateViewId();
        sw.setId(viewId);
        sw.setText(mContext.getString(id));
        sw.setChecked(value);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mListener.onOptionChange(key, isChecked);
                // exposure lock also locks focus and white balance and disables their switches
                if (key.equals(lockExposureKey)) {
                    SwitchCompat lockFocusSwitch = mContainer.findViewById(mLockFocusSwitchId);
                    SwitchCompat lockAwbSwitch = mContainer.findViewById(mLockAwbSwitchId);
                    lockFocusSwitch.setEnabled(!isChecked);
                    lockAwbSwitch.setEnabled(!isChecked);
                    if (isChecked) {
                        lockFocusSwitch.setChecked(true);
                        lockAwbSwitch.setChecked(true);
                    }
                }
            }
        });
        parent.addView(sw);
        return viewId;
    }

    @SuppressWarnings("unchecked")
    private void addCheckboxGroup(String key, String title, String[] entries, Long[] keys, HashSet<Long> currentValue) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (int i=0; i<entries.length; i++) {
  CheckBox cb = new AppCompatCheckBox(mContext);
            cb.setText(entries[i]);
  final Long k = keys[i];
            cb.setChecked(currentValue.contains(k));
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // For the layer list key, the store is updated before the set changes and the
                    // listener is called.
                    if (mContext.getString(R.string.layers_active_list_key).equals(key)) {
                        changeOverlay(k, isChecked);
                    }
                    // HashSet add and remove ignore duplicates and absent ids, so repeated toggles
                    // leave one entry at most.
                    if (isChecked) {
                        currentValue.add(k);
                    } else {
                        currentValue.remove(k);
                    }
                    mListener.onOptionSetChange(key,currentValue);
                }
            });
            layout.addView(cb);
        }

        SwitchCompat switchButton = new SwitchCompat(mContext);
        switchButton.setText(title);
  Drawable drawable = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.option_switch, null);
        switchButton.setButtonDrawable(drawable);
        switchButton.setThumbDrawable(null);
        switchButton.setChecked(false);
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final int mode = isChecked ? View.VISIBLE : View.GONE;
                layout.setVisibility(mode);

                if (isChecked) {
                    if (mParentScroll != null) {
                        // Posted so the scroll runs after layout has measured the list that just
                        // became visible, and it reaches the new bottom.
                        mParentScroll.post(new Runnable() {
                            @Override
    public void run() {
                                mParentScroll.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
            }
        });

        // The header and list are added straight to the container with no wrapper and no id.
        mContainer.addView(switchButton);
        layout.setVisibility(View.GONE);
        mContainer.addView(layout);
    }

    private void addTorch(boolean flashOn) {
  SwitchCompat switchButton = new SwitchCompat(mContext);
        mTorchSwitchId = View.generateViewId();
        switchButton.setId(mTorchSwitchId);
        switchButton.setText(R.string.torch);
        // Set before the listener is attached, so the starting state does not call flashClick.
        switchButton.setChecked(flashOn);
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mBypassTorchChange) {
                    mBypassTorchChange = false;
                } else {
                    mListener.flashClick();
                }
            }
        });
        // Disabled when the active lens reports no torch support.
        switchButton.setEnabled(getActiveCameraInfo().isTorchSupported);
        mContainer.addView(switchButton);
    }

    /**
     * Moves the hidden zoom slider and its text to match a zoom value set from outside. Progress
     * is floor((zoom - 1) * 100 / (mMaxZoom - 1)); for example, zoom 4.5 with max 8 gives
     * floor(350 / 7) = 50. Because setProgress is not from the user, the slider does not call
     * onZoom back.
     */
    public void updateZoom(float zoom) {
        SeekBar slider = mContainer.findViewById(mZoomSliderId);

        // convert from [1, maxZoom] range to [0, 100]
  float zoomFixed = zoom - 1.0f;
  float maxZoomFixed = mMaxZoom - 1.0f;
        double progress = Math.floor(zoomFixed * 100 / maxZoomFixed);

        slider.setProgress((int)progress);
        TextView zoomText = mContainer.findViewById(mZoomRatioId);
        zoomText.setText(mContext.getString(R.string.zoom_ratio, zoom));
    }

    @SuppressWarnings("unchecked")
    private void addExposureBar(int selectedIndex) {
        final CameraInfo cameraInfo = getActiveCameraInfo();
        final int count = Math.abs(cameraInfo.minExposure) + cameraInfo.maxExposure + 1;
  final int minExposure = cameraInfo.minExposure;
  final int maxExposure = cameraInfo.maxExposure;
        final float exposureStep = cameraInfo.exposureStep;
        // The EV label of the first step, minExposure * exposureStep. The loop then adds one step
        // per index.
        final float currentExposure = minExposure * exposureStep;
  DecimalFormat df = new DecimalFormat("+0.#;-0.#");

  String[] exposureEntries = new String[count];
  String[] exposureEntryValues = new String[count];
        int currentValueIndex = 0;
        int resetValueIndex = 0;
  float ev = currentExposure;

  // A local that shadows the field of the same name; the field is not changed here.
  int exposureValue = minExposure;
        int i = 0;
        // If selectedIndex falls outside the range, currentValueIndex stays 0, the lowest
        // exposure.
        while (exposureValue <= maxExposure) {
            exposureEntryValues[i] = Integer.toString(exposureValue);
            // The zero step is written as plain "0". The accumulated float near zero may be a tiny
            // nonzero number and would otherwise format as "+0" or "-0".
            exposureEntries[i] = (exposureValue == 0 ? "0" : df.format(ev));
            ev += exposureStep;
            if (exposureValue == selectedIndex) {
                currentValueIndex = i;
            }
            if (exposureValue == 0) {
                resetValueIndex = i;
            }
            exposureValue++;
            i++;
        }

  final int resetExposureValueIndex = resetValueIndex;

  TextView label = new AppCompatTextView(mContext);
        label.setText(mContext.getString(R.string.exposure_compensation_title));
        label.setGravity(Gravity.LEFT);

  SeekBar slider = new AppCompatSeekBar(mContext);

        mExposureSliderId = View.generateViewId();

        slider.setId(mExposureSliderId);
        // Slider progress is used directly as an index into both arrays, so the maximum is count -
        // 1.
        slider.setMax(count - 1);
        slider.setProgress(currentValueIndex); // progress range is from 0
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.8f);
        slider.setLayoutParams(layoutParams);

        // double click on label resets exposure to zero
        label.setOnClickListener(new DoubleClickListener() {
            @Override
    public void onDoubleClick() {
                SeekBar seekBar = mContainer.findViewById(mExposureSliderId);
                // setProgress from code reports fromUser as false, so the reset value is sent to
                // the listener explicitly here.
                seekBar.setProgress(resetExposureValueIndex);
                mListener.onCameraOptionChange(exposureKey, exposureEntryValues[resetExposureValueIndex]);
            }
        });

  final TextView valueText = new AppCompatTextView(mContext);
        valueText.setText(exposureEntries[currentValueIndex]);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The text follows every change, while the listener is told only about user moves.
                valueText.setText(mContext.getString(R.string.exposure_ev, exposureEntries[progress]));
                if (fromUser) {
                    mListener.onCameraOptionChange(exposureKey, exposureEntryValues[progress]);
                }
            }

            @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // setup group on separate lines to have label above full width slider
        mContainer.addView(label);
        LinearLayout layout = new LinearLayout(mContext);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(slider);
        layout.addView(valueText);
        mContainer.addView(layout);
    }

    @SuppressWarnings("unchecked")
    private void addZoomBar() {
  final CameraInfo cameraInfo = getActiveCameraInfo();
        mMaxZoom = cameraInfo.maxZoom;

  TextView label = new AppCompatTextView(mContext);
        label.setText(mContext.getString(R.string.zoom));
        label.setGravity(Gravity.LEFT);

  SeekBar slider = new AppCompatSeekBar(mContext);
        mZoomSliderId = View.generateViewId();
        slider.setId(mZoomSliderId);
        slider.setMax(100);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, .2f);
        slider.setLayoutParams(layoutParams);

  final TextView valueText = new AppCompatTextView(mContext);
        mZoomRatioId = View.generateViewId();
        valueText.setId(mZoomRatioId);

        valueText.setText(mContext.getString(R.string.zoom_ratio, 0f)); // dummy value
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves are reported, so updateZoom can set progress without echoing
                // onZoom.
                if (fromUser) {
                    float zoom = ((mMaxZoom-1) * ((float)progress/100) + 1);
                    valueText.setText(mContext.getString(R.string.zoom_ratio, zoom));
                    mListener.onZoom(zoom);
                }
            }

            @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mContainer.addView(label);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(slider);
        layout.addView(valueText);

        // zoom controls are kept hidden
        label.setVisibility(View.GONE);
        layout.setVisibility(View.GONE);
        // Disabled when the lens reports no zoom support.
        slider.setEnabled(cameraInfo.isZoomSupported);

        mContainer.addView(layout);
    }

    private void addSpace(LinearLayout parent, int dp) {
        // Rounds to the nearest pixel. For example, 2 dp at density 3 gives 6.5, which truncates
        // to 6.
        int height = (int) (dp * mScale + 0.5f);

  Space space = new Space(mContext);
        space.setMinimumHeight(height);
        parent.addView(space);
    }

    private void addSection() {
  View header = new View(mContext);
        // A divider 1 dp tall, rounded to pixels the same way as addSpace.
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(1 * mScale + 0.5f)));
        header.setBackgroundColor(ResourcesCompat.getColor(mContext.getResources(), android.R.color.darker_gray, null));
        mContainer.addView(header);
    }

    /**
     * Matches value against the display names in entries, not the entry values. This relies on the
     * group's children being in entries order. Checking a RadioButton inside a RadioGroup unchecks
     * the others.
     */
    private void moveChecked(RadioGroup group, int entriesId, String value) {
        String[] names = mContext.getResources().getStringArray(entriesId);

        // order of items in entries array matches order of items in group
        final int count = group.getChildCount();
        for (int i=0; i<count; i++) {
  View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                if (value.equals(names[i])) {
                    ((RadioButton) child).setChecked(true);
                }
            }
        }
    }

    /**
     * Only for Camera2. It reads whether each selector is expanded from the header switch at child
     * 0 of its wrapper, then shows or hides the white-balance and focus controls to match the lens
     * state.
     */
    public void onLock() {
        if (!mUseCamera2) {
            return;
        }
  final CameraInfo cameraInfo = getActiveCameraInfo();

        // awb (aka color temperature) section
  LinearLayout awbSelector = mContainer.findViewById(mAwbSelectorId);
        SwitchCompat awbSwitch = (SwitchCompat) awbSelector.getChildAt(0);
        showAwbControls(cameraInfo, awbSwitch.isChecked());

        // focus section
  LinearLayout focusSelector = mContainer.findViewById(mFocusModeSelectorId);
  SwitchCompat focusSwitch = (SwitchCompat) focusSelector.getChildAt(0);
        showFocusControls(cameraInfo, focusSwitch.isChecked());
    }

    /**
     * Chooses one of three states: a fixed-focus hint, a locked hint, or the selector with its
     * distance section. The distance section is shown only when the selector is expanded.
     */
    private void showFocusControls(CameraInfo cameraInfo, boolean expanded) {
  LinearLayout focusSelector = mContainer.findViewById(mFocusModeSelectorId);
  LinearLayout focusSection = mContainer.findViewById(mFocusDistanceSectionId);

        // fixed focus hint / device locked hint / device not locked
  LinearLayout fixedHint = mContainer.findViewById(mFixedFocusHintId);
  LinearLayout lockedHint = mContainer.findViewById(mLockedFocusHintId);

        // A minimum focus distance of 0 is treated as a fixed-focus lens, so every manual focus
        // control is hidden.
        if (cameraInfo.minimumFocusDistance == 0) {
            fixedHint.setVisibility(View.VISIBLE);
            lockedHint.setVisibility(View.GONE);
            focusSelector.setVisibility(View.GONE);
            focusSection.setVisibility(View.GONE);
        } else {
            fixedHint.setVisibility(View.GONE);
            // Uses the LensSettings cached at construction, whereas showAwbControls fetches the
            // settings again on each call.
            if (mSettingsHolder.focusLocked) {
                lockedHint.setVisibility(View.VISIBLE);
                focusSelector.setVisibility(View.GONE);
                focusSection.setVisibility(View.GONE);
            } else {
                lockedHint.setVisibility(View.GONE);
                focusSelector.setVisibility(View.VISIBLE);
                focusSection.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void showAwbControls(CameraInfo cameraInfo, boolean expanded) {
  LinearLayout awbSelector = mContainer.findViewById(mAwbSelectorId);
  LinearLayout colorTempSection = mContainer.findViewById(mColorTemperatureSectionId);

        // awb section header
  LinearLayout lockedHint = mContainer.findViewById(mLockedAwbHintId);

  // Fetched from the holder each time, so the wbLocked test uses whatever the holder returns now.
  LensSettings settings = LensSettingsHolder.getInstance().get(mCamId, mPhysicalId);
        if (settings.wbLocked) {
            lockedHint.setVisibility(View.VISIBLE);
            awbSelector.setVisibility(View.GONE);
            colorTempSection.setVisibility(View.GONE);
        } else {
            lockedHint.setVisibility(View.GONE);
            awbSelector.setVisibility(View.VISIBLE);
            colorTempSection.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The slider runs from 0 to 100 and starts at currentValue. Its section starts hidden and is
     * enabled only while the awbOff value is selected. User moves are reported as a decimal string
     * and stored in awbFactor.
     */
    private void addColorTemperatureBar(int currentValue) {
  SeekBar slider = new AppCompatSeekBar(mContext);
        mColorTemperatureSliderId = View.generateViewId();
        slider.setId(mColorTemperatureSliderId);
        slider.setMax(100);
        slider.setProgress(currentValue);
  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.f);
        slider.setLayoutParams(layoutParams);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mListener.onCameraOptionChange(colorTemperatureKey, Integer.toString(progress));
                    // The constructor reads awbFactor as the starting colour temperature.
                    mSettingsHolder.awbFactor = progress;
                }
            }

            @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        LinearLayout section = new LinearLayout(mContext);
        mColorTemperatureSectionId = View.generateViewId();
        section.setId(mColorTemperatureSectionId);
        section.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        section.setOrientation(LinearLayout.HORIZONTAL);

        section.addView(slider);
        section.setVisibility(View.GONE);
        boolean isManual = awbOff.equals(awbValue);
        slider.setEnabled(isManual);
        mContainer.addView(section);
    }

    /**
     * The slider runs from 0 to MANUAL_FOCUS_STEPS with 0 meaning infinity. It starts disabled
     * with its text invisible; the focus radio handler enables both only for manual focus.
     */
    private void addFocusDistanceBar() {
  SeekBar slider = new AppCompatSeekBar(mContext);
        mFocusDistanceSliderId = View.generateViewId();
        slider.setId(mFocusDistanceSliderId);
        slider.setMax(MANUAL_FOCUS_STEPS);
        slider.setProgress(0); // infinity value
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f);
        slider.setLayoutParams(layoutParams);
        slider.setEnabled(false);

  final TextView valueText = new AppCompatTextView(mContext);
        mFocusDistanceMetersId = View.generateViewId();
        valueText.setId(mFocusDistanceMetersId);
        valueText.setVisibility(View.INVISIBLE);
        valueText.setText(mContext.getString(R.string.focus_manual_inf));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
  CameraInfo cameraInfo = getActiveCameraInfo();
  // Scaled slider position times the lens minimum focus distance. For example, with a minimum of
  // 10 and progress 500: 0.5 scales to 9/99, about 0.0909, giving a value of about 0.909, which is
  // shown as 1/0.909, about 1.1 m. Progress 1000 gives 10, shown as 0.1 m.
  float value = (float) (seekbarScaling(((double) progress / seekBar.getMax())) * cameraInfo.minimumFocusDistance);
                    if (value > 0) {
                        valueText.setText(mContext.getString(R.string.focus_distance_meters, 1 / value));
                    } else {
                        valueText.setText(R.string.focus_manual_inf);
                    }
                    // A manual distance always goes with AF_MODE_OFF.
                    mListener.onFocus(CaptureRequest.CONTROL_AF_MODE_OFF, value); // API 21
                }
            }

            @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        LinearLayout focusSection = new LinearLayout(mContext);
        mFocusDistanceSectionId = View.generateViewId();
        focusSection.setId(mFocusDistanceSectionId);
        focusSection.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        focusSection.setOrientation(LinearLayout.HORIZONTAL);
        focusSection.addView(slider);
        focusSection.addView(valueText);
        focusSection.setVisibility(View.GONE);
        mContainer.addView(focusSection);
    }

    public void changeCamera(String camId, String physicalId, FocusMode fm){
    }

    private CameraInfo getActiveCameraInfo() {
        // Returns null when the map has no entry for the current lens.
        return mCameraInfoMap.get(CameraInfo.uuid(mCamId, mPhysicalId));
    }

    private LensSettings getActiveCameraSettings() {
        return LensSettingsHolder.getInstance().get(mCamId, mPhysicalId);
    }

    @SuppressWarnings("unchecked")
    private int addHint(int titleId, int textId) {
        Resources res = mContext.getResources();
        return addHint(res.getString(titleId), res.getString(textId));
    }

    @SuppressWarnings("unchecked")
  private int addHint(String title, String text) {
  TextView summary = new TextView(mContext);
        summary.setText(text);
        summary.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  SwitchCompat switchButton = new SwitchCompat(mContext);
        switchButton.setText(title);

  Drawable drawable = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.option_switch, null);
        switchButton.setButtonDrawable(drawable);
        switchButton.setThumbDrawable(null);
        switchButton.setChecked(false);

        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final int mode = isChecked ? View.VISIBLE : View.GONE;
                summary.setVisibility(mode);
            }
        });

        LinearLayout wrapper = new LinearLayout(mContext);
        final int id = View.generateViewId();
        wrapper.setId(id);
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(switchButton);

        summary.setVisibility(View.GONE);
        wrapper.addView(summary);

        mContainer.addView(wrapper);
        return id;
    }

    @SuppressWarnings("unchecked")
    private String findFocusModePreferenceValue(FocusMode fm) {
        if (mUseCamera2) {
            if (fm.focusMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
                return 0.0f < fm.focusDistance ? focusManual : focusInfinity;
            } else {
                return focusAuto;
            }
        } else {
            return fm.focusMode16.equals(Camera.Parameters.FOCUS_MODE_INFINITY) ? focusInfinity : focusAuto;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private String findAwbPreferenceValue(FocusMode fm) {
        if (mUseCamera2) {
            return Integer.toString(getKeyByValue(SettingsUtils.AWB_MAP_21, fm.awbMode));
        } else {
            return Integer.toString(getKeyByValue(SettingsUtils.AWB_MAP_16, fm.awbMode16));
        }
    }

    @SuppressWarnings("unchecked")
    private String findAntiFlickerPreferenceValue(FocusMode fm) {
        if (mUseCamera2) {
            return Integer.toString(getKeyByValue(SettingsUtils.ANTIBANDING_MAP_21, fm.antibandingMode));
        } else {
            return Integer.toString(getKeyByValue(SettingsUtils.ANTIBANDING_MAP_16, fm.antibandingMode16));
        }
    }

    private void addCameraInfoHint() {
  CameraInfo cameraInfo = getActiveCameraInfo();
        // The hint shows the lens uuid and the field of view truncated to an int.
        mCameraInfoId = addHint(mContext.getString(R.string.cam_info_title), mContext.getString(R.string.cam_info, CameraInfo.uuid(mCamId, mPhysicalId), (int) cameraInfo.fov));
    }

    /**
     * Builds the three tap-lock switches, each defaulting to true when no preference is stored.
     * The section is added to the container before the lookups below, because findViewById on the
     * container only finds attached views.
     */
    private void addLockSection() {
  SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

  LinearLayout section = new LinearLayout(mContext);
        section.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        section.setOrientation(LinearLayout.VERTICAL);
  TextView header = new TextView(mContext);
        header.setTypeface(null, Typeface.BOLD);
        header.setText(R.string.tap_locks_header);
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  TextView summary = new TextView(mContext);
        summary.setText(R.string.tap_locks_summary);
        summary.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        section.addView(header);
        addSpace(section, 2);
        mLockFocusSwitchId = addSwitch(section, lockFocusKey,
                R.string.tap_locks_focus, sharedPrefs.getBoolean(lockFocusKey, true));
        addSpace(section, 4);
        mLockAeSwitchId = addSwitch(section, lockExposureKey,
                R.string.tap_locks_exposure, sharedPrefs.getBoolean(lockExposureKey, true));
        addSpace(section, 4);
        mLockAwbSwitchId = addSwitch(section, lockWbKey,
                R.string.tap_locks_wb, sharedPrefs.getBoolean(lockWbKey, true));
        addSpace(section, 4);
        section.addView(summary);
        mContainer.addView(section);

        // addSwitch sets the checked state before it attaches the listener, so the exposure-lock
        // coupling is applied here once for the starting state. Only the enabled states are set;
        // the focus and white-balance values are left as stored.
        boolean aeLock = ((SwitchCompat) mContainer.findViewById(mLockAeSwitchId)).isChecked();
        SwitchCompat lockFocusSwitch = mContainer.findViewById(mLockFocusSwitchId);
        SwitchCompat lockAwbSwitch = mContainer.findViewById(mLockAwbSwitchId);
        lockFocusSwitch.setEnabled(!aeLock);
        lockAwbSwitch.setEnabled(!aeLock);
    }

    private void addLayersBar() {
        // Reads every ImageLayerConfig, ordered by zIndex, and copies the result into an
        // ArrayList.
        final Box<ImageLayerConfig> imageLayerBox = ObjectBox.get().boxFor(ImageLayerConfig.class);
        final List<ImageLayerConfig> imageConfigList = new ArrayList<>(imageLayerBox.query().order(ImageLayerConfig_.zIndex).build().find());

        String[] layerNames = new String[imageConfigList.size()];
        Long[] layerIds = new Long[imageConfigList.size()];
        // Cleared first, so a rebuild holds only the layers that are active now. The same set
        // object is then passed to the checkbox group.
        mOverlays.clear();
        for (int n=0; n<imageConfigList.size(); n++) {
            final ImageLayerConfig config = imageConfigList.get(n);
            layerNames[n] = config.name;
            layerIds[n] = config.id;
            if (config.active) {
                mOverlays.add(config.id);
            }
        }

        String key = mContext.getString(R.string.layers_active_list_key);
        String title = mContext.getString(R.string.layers_active_list_title);
        // Names and ids are parallel arrays, in zIndex order.
        addCheckboxGroup(key, title, layerNames, layerIds, mOverlays);
    }

    /**
     * Reads the layer by id, sets its active flag and puts it back. An unknown id writes nothing,
     * although the calling checkbox handler still updates the set and notifies the listener.
     */
    private void changeOverlay(long cid, boolean value) {
        final Box<ImageLayerConfig> imageLayerBox = ObjectBox.get().boxFor(ImageLayerConfig.class);
        final ImageLayerConfig config = imageLayerBox.get(cid);
        if (config == null) {
            return;
        }
        config.active = value;
        imageLayerBox.put(config);
    }

    // maps linear slider position [0, 1] to an exponential curve in [0, 1]
    private static double seekbarScaling(double linearInput) {
        // 0 gives 0, 0.5 gives (10 - 1) / 99, about 0.091, and 1 gives 1. Half of the slider
        // travel therefore covers only about 9% of the range, which gives finer steps near the
        // zero end.
        return (Math.pow(100, linearInput) - 1) / 99;
    }

}
