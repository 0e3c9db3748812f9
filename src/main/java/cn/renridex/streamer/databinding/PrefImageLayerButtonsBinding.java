/*
 * Holds the two buttons of the pref_image_layer_buttons layout, a cancel button and a save button
 * inside a LinearLayout. inflate creates the views, and bind finds both buttons by id before
 * building the holder. Callers then reach the buttons through the public final fields.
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

public final class PrefImageLayerButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found under layer_cancel_button. It is always non-null once the binding exists, because bind
   * throws instead of returning a partly filled object.
   */
  @NonNull
  public final AppCompatButton layerCancelButton;

  /**
   * Uses the layer_save_button id, the same id name that PrefImageLayerEditButtonsBinding looks
   * up. Each class searches only its own inflated tree.
   */
  @NonNull
  public final AppCompatButton layerSaveButton;

  private PrefImageLayerButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton layerCancelButton, @NonNull AppCompatButton layerSaveButton) {
    this.rootView = rootView;
    this.layerCancelButton = layerCancelButton;
    this.layerSaveButton = layerSaveButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefImageLayerButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrefImageLayerButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is this layout's root. Attaching, when
    // asked for, happens through addView and requires a non-null parent.
    View root = inflater.inflate(R.layout.pref_image_layer_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrefImageLayerButtonsBinding bind(@NonNull View rootView) {
    int id;
    // The cancel button is checked first, so the exception names layer_cancel_button when both are
    // absent.
    missingId: {
      id = R.id.layer_cancel_button;
      AppCompatButton layerCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (layerCancelButton == null) {
        break missingId;
      }

      id = R.id.layer_save_button;
      AppCompatButton layerSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (layerSaveButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout last, after both buttons are found.
      return new PrefImageLayerButtonsBinding((LinearLayout) rootView, layerCancelButton,
          layerSaveButton);
    }
    // getResourceName turns the saved int id back into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
