/*
 * Binds the settings_nav_panel_item layout, a LinearLayout holding a single TextView. inflate
 * builds the tree, and bind finds the text view, throwing if it is absent. The fields are final,
 * so each inflated item gets its own binding.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class SettingsNavPanelItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by navigation_item_text below the root; it is the only child this binding exposes.
   */
  @NonNull
  public final TextView navigationItemText;

  private SettingsNavPanelItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView navigationItemText) {
    this.rootView = rootView;
    this.navigationItemText = navigationItemText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsNavPanelItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsNavPanelItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attaching is done by addView rather than the inflater, inflate always returns this
    // item's root, even when it is added to parent. parent must be non-null in that case.
    View root = inflater.inflate(R.layout.settings_nav_panel_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsNavPanelItemBinding bind(@NonNull View rootView) {
    int id;
    // A missing navigation_item_text breaks out of this block to the code that builds the
    // exception message.
    missingId: {
      id = R.id.navigation_item_text;
      TextView navigationItemText = ViewBindings.findChildViewById(rootView, id);
      if (navigationItemText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new SettingsNavPanelItemBinding((LinearLayout) rootView, navigationItemText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
