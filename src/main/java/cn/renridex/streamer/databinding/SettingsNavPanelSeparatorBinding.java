/*
 * Binds the settings_nav_panel_separator layout, which exposes no child views, so the binding
 * carries only the root view. bind accepts a root of any View type.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.renridex.streamer.R;

public final class SettingsNavPanelSeparatorBinding implements ViewBinding {
  /**
   * Typed as plain View, so bind performs no cast and accepts any root class.
   */
  @NonNull
  private final View rootView;

  private SettingsNavPanelSeparatorBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsNavPanelSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsNavPanelSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens after inflation through addView, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.settings_nav_panel_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsNavPanelSeparatorBinding bind(@NonNull View rootView) {
    // With no lookup or cast after it, nothing else here would reject a null root. Without this
    // check, the binding would hold null despite the @NonNull contract.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SettingsNavPanelSeparatorBinding(rootView);
  }
}
