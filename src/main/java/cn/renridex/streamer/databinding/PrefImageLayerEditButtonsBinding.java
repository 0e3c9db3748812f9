/*
 * Binds the pref_image_layer_edit_buttons layout, a LinearLayout holding delete and save buttons.
 * It follows the same inflate-then-bind flow as PrefImageLayerButtonsBinding, but its first button
 * comes from layer_delete_button instead of a cancel button. bind throws rather than return a
 * holder with a missing button.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class PrefImageLayerEditButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found under layer_delete_button; bind fails rather than leave it null.
   */
  @NonNull
  public final AppCompatButton layerDeleteButton;

  @NonNull
  public final AppCompatButton layerSaveButton;

  private PrefImageLayerEditButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton layerDeleteButton, @NonNull AppCompatButton layerSaveButton) {
    this.rootView = rootView;
    this.layerDeleteButton = layerDeleteButton;
    this.layerSaveButton = layerSaveButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefImageLayerEditButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the caller must add getRoot() to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrefImageLayerEditButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching is wanted, so the inflater returns this layout's root. The
    // addView below then attaches it, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.pref_image_layer_edit_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrefImageLayerEditButtonsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run delete first, then save. The first null breaks out with id naming that view.
    missingId: {
      id = R.id.layer_delete_button;
      AppCompatButton layerDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (layerDeleteButton == null) {
        break missingId;
      }

      id = R.id.layer_save_button;
      AppCompatButton layerSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (layerSaveButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both lookups succeed.
      return new PrefImageLayerEditButtonsBinding((LinearLayout) rootView, layerDeleteButton,
          layerSaveButton);
    }
    // Runs only after a break; id then holds the resource that failed to resolve.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
