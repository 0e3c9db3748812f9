/*
 * Binds the settings_nav_panel_view layout, a ScrollView root containing a LinearLayout,
 * navigationList, that is found by id. inflate builds the tree, and bind checks for the list
 * before wrapping the root.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class SettingsNavPanelViewBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Found by the navigation_list id anywhere below the ScrollView root.
   */
  @NonNull
  public final LinearLayout navigationList;

  private SettingsNavPanelViewBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout navigationList) {
    this.rootView = rootView;
    this.navigationList = navigationList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsNavPanelViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsNavPanelViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here. The addView below attaches the root and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.settings_nav_panel_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsNavPanelViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If navigation_list is absent, id keeps this value and the exception names it.
      id = R.id.navigation_list;
      LinearLayout navigationList = ViewBindings.findChildViewById(rootView, id);
      if (navigationList == null) {
        break missingId;
      }

      // Cast to ScrollView after the list is found; a root of another type throws
      // ClassCastException.
      return new SettingsNavPanelViewBinding((ScrollView) rootView, navigationList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
