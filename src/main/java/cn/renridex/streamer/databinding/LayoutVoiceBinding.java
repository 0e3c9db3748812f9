/*
 * Wraps the layout_voice view tree: an image view and a text view inside a LinearLayout root.
 * Callers either inflate a fresh tree, optionally adding it to a parent, or bind an existing one.
 * Both paths end in bind, which looks up the two children once and keeps them in final fields.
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

public final class LayoutVoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by the voice id anywhere below the root, not necessarily as a direct child.
   */
  @NonNull
  public final AppCompatImageView voice;

  @NonNull
  public final AppCompatTextView voiceIndicator;

  private LayoutVoiceBinding(@NonNull LinearLayout rootView, @NonNull AppCompatImageView voice,
      @NonNull AppCompatTextView voiceIndicator) {
    this.rootView = rootView;
    this.voice = voice;
    this.voiceIndicator = voiceIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is created unattached and without a
    // container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_voice, parent, false);
    // parent is @Nullable but must be non-null when attachToParent is true, since addView is
    // called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVoiceBinding bind(@NonNull View rootView) {
    int id;
    // A break out of this labelled block skips the return and leaves id set to the child that
    // could not be found. The code after the block turns that id into the exception message.
    missingId: {
      id = R.id.voice;
      AppCompatImageView voice = ViewBindings.findChildViewById(rootView, id);
      if (voice == null) {
        break missingId;
      }

      id = R.id.voice_indicator;
      AppCompatTextView voiceIndicator = ViewBindings.findChildViewById(rootView, id);
      if (voiceIndicator == null) {
        break missingId;
      }

      return new LayoutVoiceBinding((LinearLayout) rootView, voice, voiceIndicator);
    }
    // For example, a missing voice_indicator makes the message end with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
