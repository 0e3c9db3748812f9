/*
 * Binds the fragment_org_code layout: a ConstraintLayout root with descendants btn_scan, an image
 * button, and version, a text view. inflate builds the tree and calls bind. bind looks up both ids
 * in that order and either returns the filled binding or throws a NullPointerException naming the
 * first missing id.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class FragmentOrgCodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton btnScan;

  @NonNull
  public final TextView version;

  private FragmentOrgCodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton btnScan, @NonNull TextView version) {
    this.rootView = rootView;
    this.btnScan = btnScan;
    this.version = version;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOrgCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOrgCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root LayoutParams derived from parent without attaching
    // it. The explicit addView below requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_org_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrgCodeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // btn_scan is searched before version, so if both are absent, the error names btn_scan.
      id = R.id.btn_scan;
      AppCompatImageButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only at this point, so a root of another class fails
      // with ClassCastException even when both children were found.
      return new FragmentOrgCodeBinding((ConstraintLayout) rootView, btnScan, version);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
