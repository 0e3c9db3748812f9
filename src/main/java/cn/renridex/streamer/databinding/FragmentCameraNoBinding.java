/*
 * Binds the fragment_camera_no layout. Its root must be a ConstraintLayout with descendants that
 * have the ids camera_no_spinner and camera_no_spinner_text. inflate builds the view tree and
 * passes it to bind. bind then either returns a binding holding both views or throws a
 * NullPointerException naming the first id it could not find.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class FragmentCameraNoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatSpinner cameraNoSpinner;

  @NonNull
  public final TextView cameraNoSpinnerText;

  private FragmentCameraNoBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatSpinner cameraNoSpinner, @NonNull TextView cameraNoSpinnerText) {
    this.rootView = rootView;
    this.cameraNoSpinner = cameraNoSpinner;
    this.cameraNoSpinnerText = cameraNoSpinnerText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraNoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraNoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so the root receives LayoutParams based on
    // parent. The root is attached only when attachToParent is true, and in that case parent must
    // be non-null.
    View root = inflater.inflate(R.layout.fragment_camera_no, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraNoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The spinner is looked up first, so if both views are missing, the error names
      // camera_no_spinner.
      id = R.id.camera_no_spinner;
      AppCompatSpinner cameraNoSpinner = ViewBindings.findChildViewById(rootView, id);
      if (cameraNoSpinner == null) {
        break missingId;
      }

      id = R.id.camera_no_spinner_text;
      TextView cameraNoSpinnerText = ViewBindings.findChildViewById(rootView, id);
      if (cameraNoSpinnerText == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout root. Any other root class throws
      // ClassCastException even after both lookups have succeeded.
      return new FragmentCameraNoBinding((ConstraintLayout) rootView, cameraNoSpinner,
          cameraNoSpinnerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
