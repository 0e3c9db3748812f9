/*
 * Binds the fragment_usb_camera_tally layout, exposing its ConstraintLayout root and two text
 * views. inflate creates the view tree, and bind looks up the children, building the holder only
 * when both are present. The tally field and getRoot() return the same root object.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class FragmentUsbCameraTallyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView cameraNo;

  /**
   * Same view as rootView: bind assigns the root here rather than searching for it by id.
   */
  @NonNull
  public final ConstraintLayout tally;

  @NonNull
  public final AppCompatTextView tallyStatusText;

  private FragmentUsbCameraTallyBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView cameraNo, @NonNull ConstraintLayout tally,
      @NonNull AppCompatTextView tallyStatusText) {
    this.rootView = rootView;
    this.cameraNo = cameraNo;
    this.tally = tally;
    this.tallyStatusText = tallyStatusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUsbCameraTallyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUsbCameraTallyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout root rather than the
    // parent, and bind's casts depend on that. Attaching is left to addView, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_usb_camera_tally, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUsbCameraTallyBinding bind(@NonNull View rootView) {
    int id;
    // Checks camera_no first, then casts the root, then checks tally_status_text. This order
    // decides which id appears in the error when more than one view is missing.
    missingId: {
      id = R.id.camera_no;
      TextView cameraNo = ViewBindings.findChildViewById(rootView, id);
      if (cameraNo == null) {
        break missingId;
      }

      // The cast sits between the two lookups, so a root that is not a ConstraintLayout throws
      // ClassCastException only if camera_no was found.
      ConstraintLayout tally = (ConstraintLayout) rootView;

      id = R.id.tally_status_text;
      AppCompatTextView tallyStatusText = ViewBindings.findChildViewById(rootView, id);
      if (tallyStatusText == null) {
        break missingId;
      }

      return new FragmentUsbCameraTallyBinding((ConstraintLayout) rootView, cameraNo, tally,
          tallyStatusText);
    }
    // Reached only through a break, with id holding the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
