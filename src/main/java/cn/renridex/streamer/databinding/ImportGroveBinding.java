/*
 * Binds the import_grove layout, a LinearLayout root holding an EditText and a TextView. The
 * inflate overloads build the tree and delegate to bind. bind finds both children by id and throws
 * an exception naming the first one that is absent.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class ImportGroveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Text input found by the editUrl id; reads and writes go straight to the inflated widget.
   */
  @NonNull
  public final EditText editUrl;

  @NonNull
  public final TextView textAbout;

  private ImportGroveBinding(@NonNull LinearLayout rootView, @NonNull EditText editUrl,
      @NonNull TextView textAbout) {
    this.rootView = rootView;
    this.editUrl = editUrl;
    this.textAbout = textAbout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImportGroveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImportGroveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument only supplies layout params here. Attaching is done by the addView
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.import_grove, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImportGroveBinding bind(@NonNull View rootView) {
    int id;
    // editUrl is checked before textAbout, so if both are absent the exception names editUrl.
    missingId: {
      id = R.id.editUrl;
      EditText editUrl = ViewBindings.findChildViewById(rootView, id);
      if (editUrl == null) {
        break missingId;
      }

      id = R.id.textAbout;
      TextView textAbout = ViewBindings.findChildViewById(rootView, id);
      if (textAbout == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both children are found.
      return new ImportGroveBinding((LinearLayout) rootView, editUrl, textAbout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
