/*
 * Holds typed references to the views of the activity_usb layout, so callers avoid repeated
 * lookups. Callers get an instance through inflate, which inflates the layout and passes its root
 * to bind, or by calling bind on a view tree that is already inflated. bind looks up every
 * required child by id and only then runs the private constructor. The binding keeps the root for
 * getRoot and exposes each child as a final field, so the references never change afterwards. If
 * any id is absent from the tree, bind throws instead of returning a partial binding.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.AspectFrameLayout;
import cn.renridex.streamer.R;

public final class ActivityUsbBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatTextView broadcastTime;

  @NonNull
  public final AppCompatButton btnCapture;

  @NonNull
  public final AppCompatImageButton btnFlash;

  @NonNull
  public final AppCompatImageButton btnFlip;

  @NonNull
  public final AppCompatImageButton btnMute;

  @NonNull
  public final AppCompatImageButton btnSettings;

  @NonNull
  public final AppCompatImageButton btnShoot;

  @NonNull
  public final AppCompatToggleButton cameraButton;

  @NonNull
  public final AppCompatTextView connectionName;

  @NonNull
  public final AppCompatTextView connectionName1;

  @NonNull
  public final AppCompatTextView connectionName2;

  @NonNull
  public final AppCompatTextView connectionStatus;

  @NonNull
  public final AppCompatTextView connectionStatus1;

  @NonNull
  public final AppCompatTextView connectionStatus2;

  @NonNull
  public final AppCompatTextView fps;

  @NonNull
  public final AspectFrameLayout previewAfl;

  @NonNull
  public final LinearLayout recIndicator;

  @NonNull
  public final AppCompatTextView talkbackIndicator;

  @NonNull
  public final TextureView textureView;

  @NonNull
  public final AppCompatTextView zoomRatio;

  /**
   * Called only from bind, after all twenty lookups have succeeded, so a constructed binding never
   * holds a null view field.
   */
  private ActivityUsbBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatTextView broadcastTime, @NonNull AppCompatButton btnCapture,
      @NonNull AppCompatImageButton btnFlash, @NonNull AppCompatImageButton btnFlip,
      @NonNull AppCompatImageButton btnMute, @NonNull AppCompatImageButton btnSettings,
      @NonNull AppCompatImageButton btnShoot, @NonNull AppCompatToggleButton cameraButton,
      @NonNull AppCompatTextView connectionName, @NonNull AppCompatTextView connectionName1,
      @NonNull AppCompatTextView connectionName2, @NonNull AppCompatTextView connectionStatus,
      @NonNull AppCompatTextView connectionStatus1, @NonNull AppCompatTextView connectionStatus2,
      @NonNull AppCompatTextView fps, @NonNull AspectFrameLayout previewAfl,
      @NonNull LinearLayout recIndicator, @NonNull AppCompatTextView talkbackIndicator,
      @NonNull TextureView textureView, @NonNull AppCompatTextView zoomRatio) {
    this.rootView = rootView;
    this.broadcastTime = broadcastTime;
    this.btnCapture = btnCapture;
    this.btnFlash = btnFlash;
    this.btnFlip = btnFlip;
    this.btnMute = btnMute;
    this.btnSettings = btnSettings;
    this.btnShoot = btnShoot;
    this.cameraButton = cameraButton;
    this.connectionName = connectionName;
    this.connectionName1 = connectionName1;
    this.connectionName2 = connectionName2;
    this.connectionStatus = connectionStatus;
    this.connectionStatus1 = connectionStatus1;
    this.connectionStatus2 = connectionStatus2;
    this.fps = fps;
    this.previewAfl = previewAfl;
    this.recIndicator = recIndicator;
    this.talkbackIndicator = talkbackIndicator;
    this.textureView = textureView;
    this.zoomRatio = zoomRatio;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUsbBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is inflated detached and has no container to
    // supply layout params for its root element.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUsbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and adds the view by hand afterwards. With true,
    // LayoutInflater would return the parent instead of the layout root, and bind needs the layout
    // root.
    View root = inflater.inflate(R.layout.activity_usb, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUsbBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The labeled block makes each failed lookup break out with id still holding the id that
    // failed. A full set of lookups returns from inside the block, so the code after it runs only
    // on failure.
    missingId: {
      id = R.id.broadcast_time;
      // findChildViewById searches the descendants of rootView and yields null when nothing
      // matches. A match of a different view class fails the generic cast with a
      // ClassCastException rather than taking this null path.
      AppCompatTextView broadcastTime = ViewBindings.findChildViewById(rootView, id);
      if (broadcastTime == null) {
        break missingId;
      }

      id = R.id.btn_capture;
      AppCompatButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btn_flash;
      AppCompatImageButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btn_flip;
      AppCompatImageButton btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      AppCompatImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      AppCompatImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_shoot;
      AppCompatImageButton btnShoot = ViewBindings.findChildViewById(rootView, id);
      if (btnShoot == null) {
        break missingId;
      }

      id = R.id.camera_button;
      AppCompatToggleButton cameraButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.connection_name;
      AppCompatTextView connectionName = ViewBindings.findChildViewById(rootView, id);
      if (connectionName == null) {
        break missingId;
      }

      // The suffixed name and status views are separate ids, and each one is required like the
      // unsuffixed pair.
      id = R.id.connection_name1;
      AppCompatTextView connectionName1 = ViewBindings.findChildViewById(rootView, id);
      if (connectionName1 == null) {
        break missingId;
      }

      id = R.id.connection_name2;
      AppCompatTextView connectionName2 = ViewBindings.findChildViewById(rootView, id);
      if (connectionName2 == null) {
        break missingId;
      }

      id = R.id.connection_status;
      AppCompatTextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connection_status1;
      AppCompatTextView connectionStatus1 = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus1 == null) {
        break missingId;
      }

      id = R.id.connection_status2;
      AppCompatTextView connectionStatus2 = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus2 == null) {
        break missingId;
      }

      id = R.id.fps;
      AppCompatTextView fps = ViewBindings.findChildViewById(rootView, id);
      if (fps == null) {
        break missingId;
      }

      id = R.id.preview_afl;
      // The layout must declare the app's own AspectFrameLayout for this id, since the lookup is
      // typed to that class.
      AspectFrameLayout previewAfl = ViewBindings.findChildViewById(rootView, id);
      if (previewAfl == null) {
        break missingId;
      }

      id = R.id.rec_indicator;
      LinearLayout recIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recIndicator == null) {
        break missingId;
      }

      id = R.id.talkback_indicator;
      AppCompatTextView talkbackIndicator = ViewBindings.findChildViewById(rootView, id);
      if (talkbackIndicator == null) {
        break missingId;
      }

      id = R.id.texture_view;
      TextureView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.zoom_ratio;
      AppCompatTextView zoomRatio = ViewBindings.findChildViewById(rootView, id);
      if (zoomRatio == null) {
        break missingId;
      }

      // Reached only when every lookup above is non-null. The order of the arguments must match
      // the constructor's parameter list, because several neighbouring parameters share a type and
      // a swap would still compile.
      return new ActivityUsbBinding((RelativeLayout) rootView, broadcastTime, btnCapture, btnFlash,
          btnFlip, btnMute, btnSettings, btnShoot, cameraButton, connectionName, connectionName1,
          connectionName2, connectionStatus, connectionStatus1, connectionStatus2, fps, previewAfl,
          recIndicator, talkbackIndicator, textureView, zoomRatio);
    }
    // The resource name has the form package:type/entry. For example, if zoom_ratio were the first
    // id not found, the message would end in cn.renridex.streamer:id/zoom_ratio.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws NullPointerException rather than returning null, so callers of bind and inflate
    // either get a complete binding or an exception that names the missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
