/*
 * Binds the activity_v2_usb layout so callers can reach its views through final public fields
 * instead of repeated lookups. It can either inflate the layout or take a root that is already
 * inflated. Every instance is created through the same chain of calls: inflate, then bind, then
 * the private constructor. As a result, each instance holds a complete set of non-null views. If a
 * required id is absent, bind stops at the first missing id in lookup order and throws a
 * NullPointerException that names it. The root must be a ConstraintLayout, and the root also
 * serves as the mainFrame field.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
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
 * Instances never change: all fields are final and set once by the private constructor, and no
 * method reassigns them.
 */
public final class ActivityV2UsbBinding implements ViewBinding {
  /**
   * This is the root that was inflated or passed to bind, and getRoot returns it. It is the same
   * object as mainFrame.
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
  public final AppCompatImageButton btnCapture;

  @NonNull
  public final AppCompatImageView btnSwitchAuthCode;

  @NonNull
  public final TextView cameraButton;

  /**
   * Like the other FragmentContainerView fields, this binding only holds the container view and
   * attaches no fragment to it.
   */
  @NonNull
  public final FragmentContainerView cameraNoFragment;

  @NonNull
  public final TextView captureText;

  @NonNull
  public final ConstraintLayout captureWrap;

  @NonNull
  public final ConstraintLayout center;

  @NonNull
  public final ConstraintLayout centerLeft;

  @NonNull
  public final ConstraintLayout centerRight;

  @NonNull
  public final AppCompatTextView connectionName;

  /**
   * This is a separate view from connectionName and is bound to its own id, connection_name1. The
   * two views are looked up independently and can fail independently.
   */
  @NonNull
  public final AppCompatTextView connectionName1;

  @NonNull
  public final AppCompatTextView connectionStatus;

  @NonNull
  public final AppCompatTextView connectionStatus1;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final AppCompatTextView fps;

  @NonNull
  public final FrameLayout indicator;

  @NonNull
  public final ConstraintLayout left;

  /**
   * This field is not looked up by id: bind assigns the root view itself here, so mainFrame and
   * getRoot() return the same object.
   */
  @NonNull
  public final ConstraintLayout mainFrame;

  @NonNull
  public final ConstraintLayout middle;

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
  public final AppCompatImageView talkback;

  @NonNull
  public final FragmentContainerView talkbackFragment;

  @NonNull
  public final AppCompatTextView talkbackIndicator;

  @NonNull
  public final FragmentContainerView tallyFragment;

  @NonNull
  public final TextureView textureView;

  @NonNull
  public final FragmentContainerView tvuFragment;

  @NonNull
  public final LinearLayout wifiSim;

  /**
   * The constructor is private, so an instance can only be obtained through bind, directly or
   * through inflate, and bind passes only views that passed its null checks. Many parameters share
   * a type, such as ConstraintLayout, AppCompatTextView and FragmentContainerView. Two swapped
   * arguments would therefore still compile but bind the wrong views, so the argument order in
   * bind must match this parameter list exactly.
   */
  private ActivityV2UsbBinding(@NonNull ConstraintLayout rootView,
      @NonNull AudioLevelMeter audioLevelMeter, @NonNull LinearLayout battery,
      @NonNull Battery batteryProgressBar, @NonNull TextView batteryText,
      @NonNull AppCompatTextView broadcastTime, @NonNull AppCompatImageButton btnCapture,
      @NonNull AppCompatImageView btnSwitchAuthCode, @NonNull TextView cameraButton,
      @NonNull FragmentContainerView cameraNoFragment, @NonNull TextView captureText,
      @NonNull ConstraintLayout captureWrap, @NonNull ConstraintLayout center,
      @NonNull ConstraintLayout centerLeft, @NonNull ConstraintLayout centerRight,
      @NonNull AppCompatTextView connectionName, @NonNull AppCompatTextView connectionName1,
      @NonNull AppCompatTextView connectionStatus, @NonNull AppCompatTextView connectionStatus1,
      @NonNull LinearLayout container, @NonNull AppCompatTextView fps,
      @NonNull FrameLayout indicator, @NonNull ConstraintLayout left,
      @NonNull ConstraintLayout mainFrame, @NonNull ConstraintLayout middle,
      @NonNull FragmentContainerView orgCodeFragment, @NonNull TextView orgName,
      @NonNull AspectFrameLayout previewAfl, @NonNull ScrollView quickSettings,
      @NonNull LinearLayout recIndicator, @NonNull ConstraintLayout right,
      @NonNull FragmentContainerView settingFragment, @NonNull AppCompatImageView talkback,
      @NonNull FragmentContainerView talkbackFragment, @NonNull AppCompatTextView talkbackIndicator,
      @NonNull FragmentContainerView tallyFragment, @NonNull TextureView textureView,
      @NonNull FragmentContainerView tvuFragment, @NonNull LinearLayout wifiSim) {
    this.rootView = rootView;
    this.audioLevelMeter = audioLevelMeter;
    this.battery = battery;
    this.batteryProgressBar = batteryProgressBar;
    this.batteryText = batteryText;
    this.broadcastTime = broadcastTime;
    this.btnCapture = btnCapture;
    this.btnSwitchAuthCode = btnSwitchAuthCode;
    this.cameraButton = cameraButton;
    this.cameraNoFragment = cameraNoFragment;
    this.captureText = captureText;
    this.captureWrap = captureWrap;
    this.center = center;
    this.centerLeft = centerLeft;
    this.centerRight = centerRight;
    this.connectionName = connectionName;
    this.connectionName1 = connectionName1;
    this.connectionStatus = connectionStatus;
    this.connectionStatus1 = connectionStatus1;
    this.container = container;
    this.fps = fps;
    this.indicator = indicator;
    this.left = left;
    this.mainFrame = mainFrame;
    this.middle = middle;
    this.orgCodeFragment = orgCodeFragment;
    this.orgName = orgName;
    this.previewAfl = previewAfl;
    this.quickSettings = quickSettings;
    this.recIndicator = recIndicator;
    this.right = right;
    this.settingFragment = settingFragment;
    this.talkback = talkback;
    this.talkbackFragment = talkbackFragment;
    this.talkbackIndicator = talkbackIndicator;
    this.tallyFragment = tallyFragment;
    this.textureView = textureView;
    this.tvuFragment = tvuFragment;
    this.wifiSim = wifiSim;
  }

  /**
   * Narrows the View return type of the ViewBinding interface to ConstraintLayout, which matches
   * the cast done in bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). Without a parent, LayoutInflater builds no
   * LayoutParams for the root, so whoever later adds the view must supply them.
   */
  @NonNull
  public static ActivityV2UsbBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityV2UsbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets LayoutInflater create the root's LayoutParams from parent
    // while deferring the attach. The view is added below only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_v2_usb, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the same root whether or not it was attached, because the search starts from
    // root and not from parent.
    return bind(root);
  }

  @NonNull
  public static ActivityV2UsbBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup just failed. Each step assigns id before searching, which keeps that value exact.
    int id;
    // Breaking out of missingId skips the constructor call and falls through to the exception. The
    // return at the end of the block is the only normal exit.
    missingId: {
      id = R.id.audio_level_meter;
      // findChildViewById searches below the root and returns null when no view has the id. The
      // result is cast to the declared type, so a view of another class under this id fails with
      // ClassCastException instead of reaching the null check.
      AudioLevelMeter audioLevelMeter = ViewBindings.findChildViewById(rootView, id);
      if (audioLevelMeter == null) {
        break missingId;
      }

      // Lookups run in field order, and each one breaks on its own. If both battery and fps were
      // missing, id would still be R.id.battery when the block is left, so battery is the one
      // reported.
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

      id = R.id.btn_capture;
      AppCompatImageButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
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

      id = R.id.capture_text;
      TextView captureText = ViewBindings.findChildViewById(rootView, id);
      if (captureText == null) {
        break missingId;
      }

      id = R.id.capture_wrap;
      ConstraintLayout captureWrap = ViewBindings.findChildViewById(rootView, id);
      if (captureWrap == null) {
        break missingId;
      }

      id = R.id.center;
      ConstraintLayout center = ViewBindings.findChildViewById(rootView, id);
      if (center == null) {
        break missingId;
      }

      id = R.id.center_left;
      ConstraintLayout centerLeft = ViewBindings.findChildViewById(rootView, id);
      if (centerLeft == null) {
        break missingId;
      }

      id = R.id.center_right;
      ConstraintLayout centerRight = ViewBindings.findChildViewById(rootView, id);
      if (centerRight == null) {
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

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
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

      // The root is cast instead of searched, because findChildViewById looks only below the root
      // and would not match the root's own id. The cast throws ClassCastException if the root is
      // not a ConstraintLayout.
      ConstraintLayout mainFrame = (ConstraintLayout) rootView;

      id = R.id.middle;
      ConstraintLayout middle = ViewBindings.findChildViewById(rootView, id);
      if (middle == null) {
        break missingId;
      }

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

      // Reached only when every lookup has succeeded. rootView is cast again for the root field,
      // so that field and mainFrame hold the same object.
      return new ActivityV2UsbBinding((ConstraintLayout) rootView, audioLevelMeter, battery,
          batteryProgressBar, batteryText, broadcastTime, btnCapture, btnSwitchAuthCode,
          cameraButton, cameraNoFragment, captureText, captureWrap, center, centerLeft, centerRight,
          connectionName, connectionName1, connectionStatus, connectionStatus1, container, fps,
          indicator, left, mainFrame, middle, orgCodeFragment, orgName, previewAfl, quickSettings,
          recIndicator, right, settingFragment, talkback, talkbackFragment, talkbackIndicator,
          tallyFragment, textureView, tvuFragment, wifiSim);
    }
    // Turns the failing numeric id into its full resource name in package:type/entry form. For
    // example, a missing fps view produces a message ending in id/fps.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is reported as a NullPointerException before any binding is constructed, so callers
    // never receive a partly filled instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
