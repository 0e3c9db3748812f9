/*
 * Binds the activity_choose layout: a ConstraintLayout root holding two text views, a spinner, an
 * image view and a settings button. Both inflate overloads end in bind, which resolves children by
 * ID one after another and stops at the first that cannot be found. A successful bind therefore
 * yields five non-null view fields plus the root; a failed one throws a NullPointerException
 * carrying the resource name of the absent ID.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class ActivityChooseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView chooseCamare;

  @NonNull
  public final Spinner connectionsSpinner;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button settingsBtn;

  @NonNull
  public final TextView txzb;

  private ActivityChooseBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView chooseCamare, @NonNull Spinner connectionsSpinner,
      @NonNull ImageView imageView, @NonNull Button settingsBtn, @NonNull TextView txzb) {
    this.rootView = rootView;
    this.chooseCamare = chooseCamare;
    this.connectionsSpinner = connectionsSpinner;
    this.imageView = imageView;
    this.settingsBtn = settingsBtn;
    this.txzb = txzb;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChooseBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates with no parent, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChooseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false leaves the root detached; it joins parent only through addView below, before
    // bind runs.
    View root = inflater.inflate(R.layout.activity_choose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChooseBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be reported.
    int id;
    missingId: {
      id = R.id.choose_camare;
      TextView chooseCamare = ViewBindings.findChildViewById(rootView, id);
      if (chooseCamare == null) {
        break missingId;
      }

      id = R.id.connections_spinner;
      Spinner connectionsSpinner = ViewBindings.findChildViewById(rootView, id);
      if (connectionsSpinner == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.settings_btn;
      Button settingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsBtn == null) {
        break missingId;
      }

      id = R.id.txzb;
      TextView txzb = ViewBindings.findChildViewById(rootView, id);
      if (txzb == null) {
        break missingId;
      }

      // The order of the earlier lookups decides which ID is named when several are absent:
      // chooseCamare is checked first and txzb last.
      return new ActivityChooseBinding((ConstraintLayout) rootView, chooseCamare,
          connectionsSpinner, imageView, settingsBtn, txzb);
    }
    // getResourceName gives the package-qualified name of the failing ID, which is appended after
    // the fixed prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
