/*
 * Binds the fragment_camera_tally layout, in which the root ConstraintLayout itself serves as the
 * tally view. One AppCompatTextView with the id tally_status_text sits below it. inflate builds
 * the tree and calls bind, which casts the root for tally and searches only for the status text,
 * and the root field and tally end up as the same object.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class FragmentCameraTallyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout tally;

  @NonNull
  public final AppCompatTextView tallyStatusText;

  private FragmentCameraTallyBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout tally, @NonNull AppCompatTextView tallyStatusText) {
    this.rootView = rootView;
    this.tally = tally;
    this.tallyStatusText = tallyStatusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraTallyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraTallyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_camera_tally, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraTallyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // tally is taken by casting the root, not by a lookup, because findChildViewById searches
      // only below the root. The cast throws ClassCastException if the root is not a
      // ConstraintLayout.
      ConstraintLayout tally = (ConstraintLayout) rootView;

      // id is first assigned here, and the only break follows it. So whenever bind throws
      // NullPointerException, the message names tally_status_text.
      id = R.id.tally_status_text;
      AppCompatTextView tallyStatusText = ViewBindings.findChildViewById(rootView, id);
      if (tallyStatusText == null) {
        break missingId;
      }

      return new FragmentCameraTallyBinding((ConstraintLayout) rootView, tally, tallyStatusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
