/*
 * Turns the activity_v2_main layout into one object with a typed, final field for each view the
 * screen needs, so callers look up each view once instead of calling findViewById again and again.
 * The inflate methods build the view tree from the layout resource, optionally attach it to a
 * parent, and hand the root to bind. bind resolves every required child by id in a fixed order and
 * builds the binding only when all of them are found. If a view is missing, binding stops with a
 * NullPointerException naming that view's resource id. The root must be a ConstraintLayout, and an
 * instance holds no state beyond these view references.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.AspectFrameLayout;
import cn.renridex.streamer.R;
import cn.renridex.streamer.ui.AudioLevelMeter;
import cn.renridex.streamer.ui.Battery;

/**
 * Holds one final reference per required view of the layout, and no other state. Nothing is looked
 * up again after bind returns, so a view that is later removed or replaced in the tree still
 * appears here as the old object.
 */
public final class ActivityV2MainBinding implements ViewBinding {
  /**
   * The root of the bound tree, returned by getRoot; it is the same object as mainFrame.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AudioLevelMeter audioLevelMeter;

  @NonNull
  public final LinearLayout battery;

  @NonNull
  public final Battery batteryProgressBar;

  @NonNull
  public final TextView batteryText;

  @NonNull
  public final AppCompatTextView broadcastTime;

  @NonNull
  public final AppCompatImageButton btnAntiShake;

  @NonNull
  public final AppCompatImageButton btnCapture;

  @NonNull
  public final AppCompatImageButton btnExposure;

  @NonNull
  public final AppCompatImageButton btnFlash;

  @NonNull
  public final AppCompatImageButton btnFlip;

  @NonNull
  public final AppCompatImageButton btnMute;

  @NonNull
  public final AppCompatImageButton btnShoot;

  @NonNull
  public final AppCompatImageView btnReset;

  @NonNull
  public final AppCompatTextView btnResolution;

  @NonNull
  public final AppCompatImageView btnSwitchAuthCode;

  @NonNull
  public final TextView cameraButton;

  @NonNull
  public final FragmentContainerView cameraNoFragment;

  @NonNull
  public final ConstraintLayout center;

  @NonNull
  public final ConstraintLayout centerTop;

  @NonNull
  public final ConstraintLayout connection;

  @NonNull
  public final ConstraintLayout connection1;

  @NonNull
  public final ConstraintLayout connection2;

  @NonNull
  public final AppCompatTextView connectionName;

  @NonNull
  public final AppCompatTextView connectionName1;

  @NonNull
  public final AppCompatTextView connectionName2;

  @NonNull
  public final AppCompatTextView connectionStatus;

  @NonNull
  public final AppCompatTextView connectionStatus1;

  @NonNull
  public final AppCompatTextView connectionStatus2;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final AppCompatSeekBar evSeekBar;

  @NonNull
  public final AppCompatTextView fps;

  @NonNull
  public final FrameLayout indicator;

  @NonNull
  public final ConstraintLayout left;

  @NonNull
  public final AppCompatTextView lock;

  /**
   * Not a separate child: bind fills it with the root view itself, cast to ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout mainFrame;

  @NonNull
  public final FragmentContainerView orgCodeFragment;

  @NonNull
  public final TextView orgName;

  @NonNull
  public final AspectFrameLayout previewAfl;

  @NonNull
  public final ScrollView quickSettings;

  @NonNull
  public final LinearLayout recIndicator;

  @NonNull
  public final ConstraintLayout right;

  @NonNull
  public final FragmentContainerView settingFragment;

  @NonNull
  public final ConstraintLayout streamInfo;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final AppCompatImageView talkback;

  @NonNull
  public final FragmentContainerView talkbackFragment;

  @NonNull
  public final AppCompatTextView talkbackIndicator;

  @NonNull
  public final FragmentContainerView tallyFragment;

  @NonNull
  public final ConstraintLayout tallyLight;

  @NonNull
  public final TextureView textureView;

  @NonNull
  public final FragmentContainerView tvuFragment;

  @NonNull
  public final LinearLayout wifiSim;

  private ActivityV2MainBinding(@NonNull ConstraintLayout rootView,
      @NonNull AudioLevelMeter audioLevelMeter, @NonNull LinearLayout battery,
      @NonNull Battery batteryProgressBar, @NonNull TextView batteryText,
      @NonNull AppCompatTextView broadcastTime, @NonNull AppCompatImageButton btnAntiShake,
      @NonNull AppCompatImageButton btnCapture, @NonNull AppCompatImageButton btnExposure,
      @NonNull AppCompatImageButton btnFlash, @NonNull AppCompatImageButton btnFlip,
      @NonNull AppCompatImageButton btnMute, @NonNull AppCompatImageButton btnShoot,
      @NonNull AppCompatImageView btnReset,
      @NonNull AppCompatTextView btnResolution, @NonNull AppCompatImageView btnSwitchAuthCode,
      @NonNull TextView cameraButton, @NonNull FragmentContainerView cameraNoFragment,
      @NonNull ConstraintLayout center, @NonNull ConstraintLayout centerTop,
      @NonNull ConstraintLayout connection, @NonNull ConstraintLayout connection1,
      @NonNull ConstraintLayout connection2, @NonNull AppCompatTextView connectionName,
      @NonNull AppCompatTextView connectionName1, @NonNull AppCompatTextView connectionName2,
      @NonNull AppCompatTextView connectionStatus, @NonNull AppCompatTextView connectionStatus1,
      @NonNull AppCompatTextView connectionStatus2, @NonNull LinearLayout container,
      @NonNull AppCompatSeekBar evSeekBar, @NonNull AppCompatTextView fps,
      @NonNull FrameLayout indicator, @NonNull ConstraintLayout left, @NonNull AppCompatTextView lock,
      @NonNull ConstraintLayout mainFrame, @NonNull FragmentContainerView orgCodeFragment,
      @NonNull TextView orgName, @NonNull AspectFrameLayout previewAfl,
      @NonNull ScrollView quickSettings, @NonNull LinearLayout recIndicator,
      @NonNull ConstraintLayout right, @NonNull FragmentContainerView settingFragment,
      @NonNull ConstraintLayout streamInfo, @NonNull SurfaceView surfaceView,
      @NonNull AppCompatImageView talkback, @NonNull FragmentContainerView talkbackFragment,
      @NonNull AppCompatTextView talkbackIndicator, @NonNull FragmentContainerView tallyFragment,
      @NonNull ConstraintLayout tallyLight, @NonNull TextureView textureView,
      @NonNull FragmentContainerView tvuFragment, @NonNull LinearLayout wifiSim) {
    // Plain stores with no checks; validation has already happened in bind.
    this.rootView = rootView;
    this.audioLevelMeter = audioLevelMeter;
    this.battery = battery;
    this.batteryProgressBar = batteryProgressBar;
    this.batteryText = batteryText;
    this.broadcastTime = broadcastTime;
    this.btnAntiShake = btnAntiShake;
    this.btnCapture = btnCapture;
    this.btnExposure = btnExposure;
    this.btnFlash = btnFlash;
    this.btnFlip = btnFlip;
    this.btnMute = btnMute;
    this.btnShoot = btnShoot;
    this.btnReset = btnReset;
    this.btnResolution = btnResolution;
    this.btnSwitchAuthCode = btnSwitchAuthCode;
    this.cameraButton = cameraButton;
    this.cameraNoFragment = cameraNoFragment;
    this.center = center;
    this.centerTop = centerTop;
    this.connection = connection;
    this.connection1 = connection1;
    this.connection2 = connection2;
    this.connectionName = connectionName;
    this.connectionName1 = connectionName1;
    this.connectionName2 = connectionName2;
    this.connectionStatus = connectionStatus;
    this.connectionStatus1 = connectionStatus1;
    this.connectionStatus2 = connectionStatus2;
    this.container = container;
    this.evSeekBar = evSeekBar;
    this.fps = fps;
    this.indicator = indicator;
    this.left = left;
    this.lock = lock;
    this.mainFrame = mainFrame;
    this.orgCodeFragment = orgCodeFragment;
    this.orgName = orgName;
    this.previewAfl = previewAfl;
    this.quickSettings = quickSettings;
    this.recIndicator = recIndicator;
    this.right = right;
    this.settingFragment = settingFragment;
    this.streamInfo = streamInfo;
    this.surfaceView = surfaceView;
    this.talkback = talkback;
    this.talkbackFragment = talkbackFragment;
    this.talkbackIndicator = talkbackIndicator;
    this.tallyFragment = tallyFragment;
    this.tallyLight = tallyLight;
    this.textureView = textureView;
    this.tvuFragment = tvuFragment;
    this.wifiSim = wifiSim;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a parent and is not attached
   * anywhere; the caller decides where it goes.
   */
  @NonNull
  public static ActivityV2MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it; with
   * false, parent only supplies layout params and may be null.
   */
  @NonNull
  public static ActivityV2MainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching is wanted, because inflating with
    // attach set to true returns the parent instead of the new root, and bind would then search
    // and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_v2_main, parent, false);
    // Adding the view by hand after inflation still uses the layout params the inflater built from
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding the freshly inflated root means any missing id here comes from the layout resource
    // itself, not from caller state.
    return bind(root);
  }

  /**
   * Works on a view that was already inflated, for example one created by setContentView with the
   * layout id. Each lookup walks the root's descendants, and the first missing view ends the
   * method; later ids are not checked, so one exception reports only one missing view.
   */
  @NonNull
  public static ActivityV2MainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Labeled block: every failed lookup breaks out to the code after the block, where id still
    // holds the id that failed. Example: if battery_text is absent, the three lookups before it
    // succeed, id is set to R.id.battery_text, its lookup returns null, and the throw below names
    // battery_text. Reaching the end of the block means every view was found and the method
    // returns from inside it.
    missingId: {
      id = R.id.audio_level_meter;
      // findChildViewById is generic and casts its result to the declared local type; a view with
      // this id but of another class throws ClassCastException here instead of being reported as
      // missing.
      AudioLevelMeter audioLevelMeter = ViewBindings.findChildViewById(rootView, id);
      if (audioLevelMeter == null) {
        // Skips every remaining lookup, so the order of these blocks decides which id is reported
        // when several are absent.
        break missingId;
      }

      id = R.id.battery;
      LinearLayout battery = ViewBindings.findChildViewById(rootView, id);
      if (battery == null) {
        break missingId;
      }

      id = R.id.battery_progress_bar;
      Battery batteryProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (batteryProgressBar == null) {
        break missingId;
      }

      id = R.id.battery_text;
      TextView batteryText = ViewBindings.findChildViewById(rootView, id);
      if (batteryText == null) {
        break missingId;
      }

      id = R.id.broadcast_time;
      AppCompatTextView broadcastTime = ViewBindings.findChildViewById(rootView, id);
      if (broadcastTime == null) {
        break missingId;
      }

      id = R.id.btn_anti_shake;
      AppCompatImageButton btnAntiShake = ViewBindings.findChildViewById(rootView, id);
      if (btnAntiShake == null) {
        break missingId;
      }

      id = R.id.btn_capture;
      AppCompatImageButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btn_exposure;
      AppCompatImageButton btnExposure = ViewBindings.findChildViewById(rootView, id);
      if (btnExposure == null) {
        break missingId;
      }

      id = R.id.btn_flash;
      AppCompatImageButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btn_flip;
      AppCompatImageButton btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      AppCompatImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_shoot;
      AppCompatImageButton btnShoot = ViewBindings.findChildViewById(rootView, id);
      if (btnShoot == null) {
        break missingId;
      }

      // The id is btnReset in camelCase, unlike most ids here; the XML id must keep exactly this
      // spelling or the lookup fails.
      id = R.id.btnReset;
      AppCompatImageView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btn_resolution;
      AppCompatTextView btnResolution = ViewBindings.findChildViewById(rootView, id);
      if (btnResolution == null) {
        break missingId;
      }

      id = R.id.btn_switch_auth_code;
      AppCompatImageView btnSwitchAuthCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchAuthCode == null) {
        break missingId;
      }

      id = R.id.camera_button;
      TextView cameraButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.camera_no_fragment;
      FragmentContainerView cameraNoFragment = ViewBindings.findChildViewById(rootView, id);
      if (cameraNoFragment == null) {
        break missingId;
      }

      id = R.id.center;
      ConstraintLayout center = ViewBindings.findChildViewById(rootView, id);
      if (center == null) {
        break missingId;
      }

      id = R.id.center_top;
      ConstraintLayout centerTop = ViewBindings.findChildViewById(rootView, id);
      if (centerTop == null) {
        break missingId;
      }

      id = R.id.connection;
      ConstraintLayout connection = ViewBindings.findChildViewById(rootView, id);
      if (connection == null) {
        break missingId;
      }

      id = R.id.connection1;
      ConstraintLayout connection1 = ViewBindings.findChildViewById(rootView, id);
      if (connection1 == null) {
        break missingId;
      }

      id = R.id.connection2;
      ConstraintLayout connection2 = ViewBindings.findChildViewById(rootView, id);
      if (connection2 == null) {
        break missingId;
      }

      id = R.id.connection_name;
      AppCompatTextView connectionName = ViewBindings.findChildViewById(rootView, id);
      if (connectionName == null) {
        break missingId;
      }

      id = R.id.connection_name1;
      AppCompatTextView connectionName1 = ViewBindings.findChildViewById(rootView, id);
      if (connectionName1 == null) {
        break missingId;
      }

      id = R.id.connection_name2;
      AppCompatTextView connectionName2 = ViewBindings.findChildViewById(rootView, id);
      if (connectionName2 == null) {
        break missingId;
      }

      id = R.id.connection_status;
      AppCompatTextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connection_status1;
      AppCompatTextView connectionStatus1 = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus1 == null) {
        break missingId;
      }

      id = R.id.connection_status2;
      AppCompatTextView connectionStatus2 = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus2 == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // Also a camelCase id (evSeekBar), matched as it stands.
      id = R.id.evSeekBar;
      AppCompatSeekBar evSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (evSeekBar == null) {
        break missingId;
      }

      id = R.id.fps;
      AppCompatTextView fps = ViewBindings.findChildViewById(rootView, id);
      if (fps == null) {
        break missingId;
      }

      id = R.id.indicator;
      FrameLayout indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.left;
      ConstraintLayout left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.lock;
      AppCompatTextView lock = ViewBindings.findChildViewById(rootView, id);
      if (lock == null) {
        break missingId;
      }

      // The root is taken directly instead of being searched, because a child lookup only searches
      // below the root and would not match the root's own id. A root that is not a
      // ConstraintLayout throws ClassCastException here, before the rest of the lookups run.
      ConstraintLayout mainFrame = (ConstraintLayout) rootView;

      id = R.id.org_code_fragment;
      FragmentContainerView orgCodeFragment = ViewBindings.findChildViewById(rootView, id);
      if (orgCodeFragment == null) {
        break missingId;
      }

      id = R.id.org_name;
      TextView orgName = ViewBindings.findChildViewById(rootView, id);
      if (orgName == null) {
        break missingId;
      }

      id = R.id.preview_afl;
      AspectFrameLayout previewAfl = ViewBindings.findChildViewById(rootView, id);
      if (previewAfl == null) {
        break missingId;
      }

      id = R.id.quick_settings;
      ScrollView quickSettings = ViewBindings.findChildViewById(rootView, id);
      if (quickSettings == null) {
        break missingId;
      }

      id = R.id.rec_indicator;
      LinearLayout recIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recIndicator == null) {
        break missingId;
      }

      id = R.id.right;
      ConstraintLayout right = ViewBindings.findChildViewById(rootView, id);
      if (right == null) {
        break missingId;
      }

      id = R.id.setting_fragment;
      FragmentContainerView settingFragment = ViewBindings.findChildViewById(rootView, id);
      if (settingFragment == null) {
        break missingId;
      }

      id = R.id.stream_info;
      ConstraintLayout streamInfo = ViewBindings.findChildViewById(rootView, id);
      if (streamInfo == null) {
        break missingId;
      }

      id = R.id.surface_view;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.talkback;
      AppCompatImageView talkback = ViewBindings.findChildViewById(rootView, id);
      if (talkback == null) {
        break missingId;
      }

      id = R.id.talkback_fragment;
      FragmentContainerView talkbackFragment = ViewBindings.findChildViewById(rootView, id);
      if (talkbackFragment == null) {
        break missingId;
      }

      id = R.id.talkback_indicator;
      AppCompatTextView talkbackIndicator = ViewBindings.findChildViewById(rootView, id);
      if (talkbackIndicator == null) {
        break missingId;
      }

      id = R.id.tally_fragment;
      FragmentContainerView tallyFragment = ViewBindings.findChildViewById(rootView, id);
      if (tallyFragment == null) {
        break missingId;
      }

      id = R.id.tally_light;
      ConstraintLayout tallyLight = ViewBindings.findChildViewById(rootView, id);
      if (tallyLight == null) {
        break missingId;
      }

      id = R.id.texture_view;
      TextureView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.tvu_fragment;
      FragmentContainerView tvuFragment = ViewBindings.findChildViewById(rootView, id);
      if (tvuFragment == null) {
        break missingId;
      }

      id = R.id.wifi_sim;
      LinearLayout wifiSim = ViewBindings.findChildViewById(rootView, id);
      if (wifiSim == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument, so rootView and mainFrame end up as the
      // same object. The argument order follows the constructor parameters exactly.
      return new ActivityV2MainBinding((ConstraintLayout) rootView, audioLevelMeter, battery,
          batteryProgressBar, batteryText, broadcastTime, btnAntiShake, btnCapture, btnExposure,
          btnFlash, btnFlip, btnMute, btnShoot, btnReset, btnResolution, btnSwitchAuthCode, cameraButton,
          cameraNoFragment, center, centerTop, connection, connection1, connection2, connectionName,
          connectionName1, connectionName2, connectionStatus, connectionStatus1, connectionStatus2,
          container, evSeekBar, fps, indicator, left, lock, mainFrame, orgCodeFragment, orgName,
          previewAfl, quickSettings, recIndicator, right, settingFragment, streamInfo, surfaceView,
          talkback, talkbackFragment, talkbackIndicator, tallyFragment, tallyLight, textureView,
          tvuFragment, wifiSim);
    }
    // Reached only through a break, so id is the last lookup tried. getResourceName gives the full
    // name in package:type/entry form, e.g. cn.renridex.streamer:id/battery_text for the example
    // above. An id unknown to these resources makes this call throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is used so a missing view fails at bind time, where the message names
    // the exact view, rather than as an anonymous null dereference later in the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
