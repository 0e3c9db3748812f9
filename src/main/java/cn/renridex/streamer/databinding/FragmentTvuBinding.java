/*
 * Gives typed access to the views of the fragment_tvu layout: a progress bar, four text views, an
 * image view and a linear layout under a ConstraintLayout root. inflate creates the tree and
 * delegates to bind. bind finds each of the seven children by id in a fixed order and stops at the
 * first one that is absent. All references are final, so one instance stays tied to one inflated
 * tree.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class FragmentTvuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final TextView net1Tv;

  @NonNull
  public final TextView net2Tv;

  @NonNull
  public final TextView net3Tv;

  @NonNull
  public final TextView net4Tv;

  @NonNull
  public final AppCompatImageView switchTvu;

  @NonNull
  public final LinearLayout tvuStatus;

  private FragmentTvuBinding(@NonNull ConstraintLayout rootView, @NonNull ProgressBar loadingBar,
      @NonNull TextView net1Tv, @NonNull TextView net2Tv, @NonNull TextView net3Tv,
      @NonNull TextView net4Tv, @NonNull AppCompatImageView switchTvu,
      @NonNull LinearLayout tvuStatus) {
    this.rootView = rootView;
    this.loadingBar = loadingBar;
    this.net1Tv = net1Tv;
    this.net2Tv = net2Tv;
    this.net3Tv = net3Tv;
    this.net4Tv = net4Tv;
    this.switchTvu = switchTvu;
    this.tvuStatus = tvuStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTvuBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTvuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; the view is added below with addView instead.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_tvu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTvuBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order and stop at the first null. When several views are absent,
    // only the first one is named in the exception; for example, if loadingBar and net2Tv are both
    // missing, the message names loadingBar.
    missingId: {
      id = R.id.loadingBar;
      // findChildViewById searches the descendants of rootView. If a match has a different type
      // than declared, this assignment fails with ClassCastException rather than the missing-view
      // message.
      ProgressBar loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      id = R.id.net1Tv;
      TextView net1Tv = ViewBindings.findChildViewById(rootView, id);
      if (net1Tv == null) {
        break missingId;
      }

      id = R.id.net2Tv;
      TextView net2Tv = ViewBindings.findChildViewById(rootView, id);
      if (net2Tv == null) {
        break missingId;
      }

      id = R.id.net3Tv;
      TextView net3Tv = ViewBindings.findChildViewById(rootView, id);
      if (net3Tv == null) {
        break missingId;
      }

      id = R.id.net4Tv;
      TextView net4Tv = ViewBindings.findChildViewById(rootView, id);
      if (net4Tv == null) {
        break missingId;
      }

      id = R.id.switch_tvu;
      AppCompatImageView switchTvu = ViewBindings.findChildViewById(rootView, id);
      if (switchTvu == null) {
        break missingId;
      }

      id = R.id.tvu_status;
      LinearLayout tvuStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvuStatus == null) {
        break missingId;
      }

      // The root is cast only after all children are found, so a wrong root type is reported only
      // when no child is missing.
      return new FragmentTvuBinding((ConstraintLayout) rootView, loadingBar, net1Tv, net2Tv, net3Tv,
          net4Tv, switchTvu, tvuStatus);
    }
    // Turns the numeric id saved before the failing lookup into its resource name in
    // package:type/entry form, so the message names the view rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
