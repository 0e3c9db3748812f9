/*
 * Binds the activity_export_grove layout, exposing its ConstraintLayout root along with two
 * buttons, a list view, a text view named linkText and an image view named qrImage. Callers obtain
 * an instance only through inflate or bind, and inflate always delegates to bind after any
 * attaching. bind checks the five children by ID from btn_mark through qr_image and throws at the
 * first missing one.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class ActivityExportGroveBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnMark;

  @NonNull
  public final Button btnShare;

  @NonNull
  public final ListView itemsTable;

  @NonNull
  public final TextView linkText;

  @NonNull
  public final ImageView qrImage;

  /**
   * Only stores references; every argument has already been null-checked in bind.
   */
  private ActivityExportGroveBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnMark,
      @NonNull Button btnShare, @NonNull ListView itemsTable, @NonNull TextView linkText,
      @NonNull ImageView qrImage) {
    this.rootView = rootView;
    this.btnMark = btnMark;
    this.btnShare = btnShare;
    this.itemsTable = itemsTable;
    this.linkText = linkText;
    this.qrImage = qrImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExportGroveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExportGroveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_export_grove, parent, false);
    // addView runs before bind, so the view is already in parent when its children are looked up;
    // a missing child then throws with the view left attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExportGroveBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be reported.
    int id;
    missingId: {
      id = R.id.btn_mark;
      Button btnMark = ViewBindings.findChildViewById(rootView, id);
      if (btnMark == null) {
        break missingId;
      }

      id = R.id.btn_share;
      Button btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.items_table;
      ListView itemsTable = ViewBindings.findChildViewById(rootView, id);
      if (itemsTable == null) {
        break missingId;
      }

      id = R.id.link_text;
      TextView linkText = ViewBindings.findChildViewById(rootView, id);
      if (linkText == null) {
        break missingId;
      }

      id = R.id.qr_image;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the root's cast to ConstraintLayout is not
      // checked beyond this point.
      return new ActivityExportGroveBinding((ConstraintLayout) rootView, btnMark, btnShare,
          itemsTable, linkText, qrImage);
    }
    // id still holds the ID that failed, because each break happens right after its own
    // assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
