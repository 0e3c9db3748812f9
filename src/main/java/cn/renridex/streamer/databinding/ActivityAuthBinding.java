/*
 * Binds the activity_auth layout to typed fields: a ConstraintLayout root, two LinearLayouts, a
 * code edit field, a label, a connect button and a paste image view. inflate loads the layout and
 * hands the result to bind, and bind can also be called on a view inflated elsewhere. Each child
 * is found by ID in declaration order, and the first absent one aborts the whole bind with a
 * NullPointerException naming it, so a returned binding never holds a null field.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class ActivityAuthBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout auth;

  @NonNull
  public final LinearLayout authBox;

  @NonNull
  public final AppCompatEditText authCode;

  @NonNull
  public final TextView authLabel;

  @NonNull
  public final AppCompatButton btnConnect;

  @NonNull
  public final AppCompatImageView btnPaste;

  /**
   * Private so that every instance comes from bind, which has already checked each view for null.
   */
  private ActivityAuthBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout auth,
      @NonNull LinearLayout authBox, @NonNull AppCompatEditText authCode,
      @NonNull TextView authLabel, @NonNull AppCompatButton btnConnect,
      @NonNull AppCompatImageView btnPaste) {
    this.rootView = rootView;
    this.auth = auth;
    this.authBox = authBox;
    this.authCode = authCode;
    this.authLabel = authLabel;
    this.btnConnect = btnConnect;
    this.btnPaste = btnPaste;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only so the inflater can build layout params for the root; attaching happens
    // below, and attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be reported.
    int id;
    missingId: {
      id = R.id.auth;
      LinearLayout auth = ViewBindings.findChildViewById(rootView, id);
      if (auth == null) {
        break missingId;
      }

      id = R.id.auth_box;
      LinearLayout authBox = ViewBindings.findChildViewById(rootView, id);
      if (authBox == null) {
        break missingId;
      }

      id = R.id.auth_code;
      AppCompatEditText authCode = ViewBindings.findChildViewById(rootView, id);
      if (authCode == null) {
        break missingId;
      }

      id = R.id.auth_label;
      TextView authLabel = ViewBindings.findChildViewById(rootView, id);
      if (authLabel == null) {
        break missingId;
      }

      id = R.id.btn_connect;
      AppCompatButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btn_paste;
      AppCompatImageView btnPaste = ViewBindings.findChildViewById(rootView, id);
      if (btnPaste == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout; a layout with another root type fails here rather
      // than at any lookup.
      return new ActivityAuthBinding((ConstraintLayout) rootView, auth, authBox, authCode,
          authLabel, btnConnect, btnPaste);
    }
    // Only the first missing ID is reported, because the lookups after it never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
