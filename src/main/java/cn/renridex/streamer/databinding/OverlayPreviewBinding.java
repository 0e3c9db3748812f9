/*
 * Binds the overlay_preview layout, whose ConstraintLayout root contains an AspectFrameLayout and
 * a SurfaceView. bind finds both children by id. mainFrame and getRoot() both refer to the root
 * view passed in.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.AspectFrameLayout;
import cn.renridex.streamer.R;

public final class OverlayPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; bind takes it from the root cast rather than from an id lookup.
   */
  @NonNull
  public final ConstraintLayout mainFrame;

  /**
   * Typed as AspectFrameLayout, so the view under preview_afl must be that class, or the
   * assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final AspectFrameLayout previewAfl;

  @NonNull
  public final SurfaceView surfaceView;

  private OverlayPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout mainFrame, @NonNull AspectFrameLayout previewAfl,
      @NonNull SurfaceView surfaceView) {
    this.rootView = rootView;
    this.mainFrame = mainFrame;
    this.previewAfl = previewAfl;
    this.surfaceView = surfaceView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, this returns the layout root rather than the parent, and the
    // casts in bind depend on that. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.overlay_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayPreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // First statement in the block, so a root that is not a ConstraintLayout fails with
      // ClassCastException before any id is checked.
      ConstraintLayout mainFrame = (ConstraintLayout) rootView;

      id = R.id.preview_afl;
      AspectFrameLayout previewAfl = ViewBindings.findChildViewById(rootView, id);
      if (previewAfl == null) {
        break missingId;
      }

      id = R.id.surface_view;
      // Looked up after preview_afl, so if both are absent the error names preview_afl.
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      return new OverlayPreviewBinding((ConstraintLayout) rootView, mainFrame, previewAfl,
          surfaceView);
    }
    // Every path that reaches here has assigned id just before its failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
