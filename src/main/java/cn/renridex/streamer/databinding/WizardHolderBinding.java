/*
 * Wraps the root of the wizard_holder layout, a LinearLayout, and exposes only that root. It looks
 * up no child views, so bind cannot fail on a missing id, only on a null or wrongly typed root.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.renridex.streamer.R;

/**
 * View Binding (wizard_holder.xml)
 */
public final class WizardHolderBinding implements androidx.viewbinding.ViewBinding {
  @androidx.annotation.NonNull
  private final android.widget.LinearLayout rootView;

  private WizardHolderBinding(@androidx.annotation.NonNull android.widget.LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @androidx.annotation.NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  @androidx.annotation.NonNull
  public static WizardHolderBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @androidx.annotation.NonNull
  public static WizardHolderBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater,
      @androidx.annotation.Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and then attached by hand, so the returned view is the layout root even
    // when attachToParent is true. A null parent combined with true fails at addView.
    View root = inflater.inflate(R.layout.wizard_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @androidx.annotation.NonNull
  public static WizardHolderBinding bind(@androidx.annotation.NonNull View rootView) {
    // Gives a NullPointerException that names rootView. A root that is not a LinearLayout instead
    // throws ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new WizardHolderBinding((LinearLayout) rootView);
  }
}
