/*
 * Wraps the view tree inflated from the fragment_talkback layout and hands out typed references to
 * its root and two children, so callers avoid repeated lookups. The static inflate overloads build
 * the tree and then pass it to bind, which finds each child once and stores it in a final field.
 * The object does not change after that. The root LinearLayout is exposed twice, through getRoot()
 * and through the talkback field.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

public final class FragmentTalkbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout talkback;

  @NonNull
  public final AppCompatImageView talkbackImage;

  @NonNull
  public final AppCompatTextView talkbackText;

  private FragmentTalkbackBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout talkback, @NonNull AppCompatImageView talkbackImage,
      @NonNull AppCompatTextView talkbackText) {
    this.rootView = rootView;
    this.talkback = talkback;
    this.talkbackImage = talkbackImage;
    this.talkbackText = talkbackText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTalkbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTalkbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater even when attachToParent is true, so the parent only supplies
    // layout params and the inflater returns this layout's root. The addView call below does the
    // attaching. parent must be non-null whenever attachToParent is true, because addView is
    // called on it directly.
    View root = inflater.inflate(R.layout.fragment_talkback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTalkbackBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup jump to the single error path with id still
    // holding the resource that was not found. For example, if talkback_text is missing, id equals
    // R.id.talkback_text and its resource name goes into the message.
    missingId: {
      // If the layout's root is not a LinearLayout, this cast throws ClassCastException rather
      // than the missing-view error.
      LinearLayout talkback = (LinearLayout) rootView;

      id = R.id.talkback_image;
      AppCompatImageView talkbackImage = ViewBindings.findChildViewById(rootView, id);
      if (talkbackImage == null) {
        break missingId;
      }

      id = R.id.talkback_text;
      AppCompatTextView talkbackText = ViewBindings.findChildViewById(rootView, id);
      if (talkbackText == null) {
        break missingId;
      }

      return new FragmentTalkbackBinding((LinearLayout) rootView, talkback, talkbackImage,
          talkbackText);
    }
    // Reached only through a break, so id is always assigned here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
