/*
 * Wraps the about_us layout, giving typed access to its root LinearLayout and three text views
 * named company, promo and version. Callers either inflate the layout through inflate, which ends
 * in bind, or pass an already inflated view straight to bind. bind looks up each child by ID in a
 * fixed order and throws on the first one absent, so the fields are never null once a binding
 * exists.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class AboutUsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView company;

  @NonNull
  public final AppCompatTextView promo;

  @NonNull
  public final AppCompatTextView version;

  private AboutUsBinding(@NonNull LinearLayout rootView, @NonNull AppCompatTextView company,
      @NonNull AppCompatTextView promo, @NonNull AppCompatTextView version) {
    this.rootView = rootView;
    this.company = company;
    this.promo = promo;
    this.version = version;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutUsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed with attach set to false so a non-null parent can supply the root's layout
    // params; attaching is done separately below, and attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.about_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutUsBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be reported.
    int id;
    missingId: {
      id = R.id.company;
      AppCompatTextView company = ViewBindings.findChildViewById(rootView, id);
      if (company == null) {
        break missingId;
      }

      id = R.id.promo;
      AppCompatTextView promo = ViewBindings.findChildViewById(rootView, id);
      if (promo == null) {
        break missingId;
      }

      id = R.id.version;
      AppCompatTextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type fails here with
      // ClassCastException.
      return new AboutUsBinding((LinearLayout) rootView, company, promo, version);
    }
    // getResourceName turns the failing ID into its package-qualified name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
