/*
 * Binds the fragment_setting layout, whose root is a LinearLayout rather than a ConstraintLayout.
 * It keeps an image button with the id btn_settings and four AppCompatTextView fields with the ids
 * latency, resolution, video_bitrate and video_bitrate_mode. Every instance is created through the
 * same chain: inflate, then bind, then the private constructor. bind checks each id in a fixed
 * order and throws a NullPointerException carrying the resource name of the first missing one.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class FragmentSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton btnSettings;

  @NonNull
  public final AppCompatTextView latency;

  @NonNull
  public final AppCompatTextView resolution;

  @NonNull
  public final AppCompatTextView videoBitrate;

  @NonNull
  public final AppCompatTextView videoBitrateMode;

  /**
   * Four parameters share the type AppCompatTextView. Swapping two of them in the call from bind
   * would compile but put the wrong views in the wrong fields.
   */
  private FragmentSettingBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton btnSettings, @NonNull AppCompatTextView latency,
      @NonNull AppCompatTextView resolution, @NonNull AppCompatTextView videoBitrate,
      @NonNull AppCompatTextView videoBitrateMode) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.latency = latency;
    this.resolution = resolution;
    this.videoBitrate = videoBitrate;
    this.videoBitrateMode = videoBitrateMode;
  }

  /**
   * Narrows the View return type of the interface to LinearLayout, which matches the cast in bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so the root gets LayoutParams based on parent.
    // addView then runs only when attachToParent is true, and in that case parent must be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in this order: btn_settings, latency, resolution, video_bitrate,
      // video_bitrate_mode. If only resolution and video_bitrate are missing, id still equals
      // R.id.resolution when the block is left, so resolution is the name reported.
      id = R.id.btn_settings;
      AppCompatImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.latency;
      AppCompatTextView latency = ViewBindings.findChildViewById(rootView, id);
      if (latency == null) {
        break missingId;
      }

      id = R.id.resolution;
      AppCompatTextView resolution = ViewBindings.findChildViewById(rootView, id);
      if (resolution == null) {
        break missingId;
      }

      id = R.id.video_bitrate;
      AppCompatTextView videoBitrate = ViewBindings.findChildViewById(rootView, id);
      if (videoBitrate == null) {
        break missingId;
      }

      id = R.id.video_bitrate_mode;
      AppCompatTextView videoBitrateMode = ViewBindings.findChildViewById(rootView, id);
      if (videoBitrateMode == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. A root of another class throws
      // ClassCastException here, after all five lookups have succeeded.
      return new FragmentSettingBinding((LinearLayout) rootView, btnSettings, latency, resolution,
          videoBitrate, videoBitrateMode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
