/*
 * Wraps the view tree of the wizard layout and exposes each of its named children as a typed,
 * non-null public field, so callers can read widgets without their own lookups. Instances come
 * only from bind, either directly or through one of the two inflate overloads: inflate builds the
 * tree from R.layout.wizard, optionally adds it to a parent, and hands the root to bind. bind
 * looks up every child id in a fixed order and stops at the first one that is absent, throwing a
 * NullPointerException that names it; otherwise it passes all the views to the private
 * constructor.
 */
package cn.renridex.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBindings;

import cn.renridex.streamer.R;

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

/**
 * View Binding (wizard.xml)
 */
public final class WizardBinding implements androidx.viewbinding.ViewBinding {
  /**
   * Returned by getRoot. bind passes this same object both here and as frameContainer, so the two
   * fields always refer to one view.
   */
  @androidx.annotation.NonNull
  private final android.widget.FrameLayout rootView;

  /**
   * Each public field holds a view found under the root at bind time. bind returns only after
   * every lookup has succeeded, so none of these fields is null in a constructed binding. They are
   * final, so a binding keeps referring to the views it was built with.
   */
  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatEditText buffering;

  @androidx.annotation.NonNull
  public final com.google.android.material.textfield.TextInputLayout bufferingWrapper;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatButton cancelButton;

  /**
   * Label, spinner and RelativeLayout wrapper come in sets that share a prefix (cdn, mode,
   * pbkeylen, retransmitalgo, ristprofile, srtMode). Each member has its own lookup in bind, so a
   * layout missing any one of them makes bind throw.
   */
  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatTextView cdnLabel;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatSpinner cdnSpinner;

  @androidx.annotation.NonNull
  public final android.widget.RelativeLayout cdnWrapper;

  /**
   * The conn fields all have the same type, AppCompatEditText, so the compiler cannot catch two of
   * them being swapped in the constructor call. Only the id used for each lookup in bind decides
   * which view each field holds.
   */
  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatEditText connLatency;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatEditText connMaxbw;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatEditText connName;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatEditText connPassphrase;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatEditText connPassword;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatEditText connStreamid;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatEditText connUri;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatEditText connUsername;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout dialogButtonsWrapper;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatTextView docsLink;

  /**
   * Not a separate child: bind casts the root itself into this field without a lookup, so it is
   * the same view that getRoot returns.
   */
  @androidx.annotation.NonNull
  public final android.widget.FrameLayout frameContainer;

  @androidx.annotation.NonNull
  public final com.google.android.material.textview.MaterialTextView ipList;

  @androidx.annotation.NonNull
  public final com.google.android.material.textview.MaterialTextView latencyHint;

  @androidx.annotation.NonNull
  public final com.google.android.material.textfield.TextInputLayout latencyWrapper;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout linksWrapper;

  @androidx.annotation.NonNull
  public final com.google.android.material.textview.MaterialTextView maxbwHint;

  @androidx.annotation.NonNull
  public final com.google.android.material.textfield.TextInputLayout maxbwWrapper;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatTextView modeLabel;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatSpinner modeSpinner;

  @androidx.annotation.NonNull
  public final android.widget.RelativeLayout modeWrapper;

  @androidx.annotation.NonNull
  public final com.google.android.material.textfield.TextInputLayout nameWrapper;

  @androidx.annotation.NonNull
  public final com.google.android.material.textfield.TextInputLayout passphraseWrapper;

  @androidx.annotation.NonNull
  public final com.google.android.material.textfield.TextInputLayout passwordWrapper;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatTextView pbkeylenLabel;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatSpinner pbkeylenSpinner;

  @androidx.annotation.NonNull
  public final android.widget.RelativeLayout pbkeylenWrapper;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatTextView retransmitalgoLabel;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatSpinner retransmitalgoSpinner;

  @androidx.annotation.NonNull
  public final android.widget.RelativeLayout retransmitalgoWrapper;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatTextView ristTutorialLink;

  @androidx.annotation.NonNull
  public final com.google.android.material.textview.MaterialTextView ristprofileHint;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatTextView ristprofileLabel;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatSpinner ristprofileSpinner;

  @androidx.annotation.NonNull
  public final android.widget.RelativeLayout ristprofileWrapper;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatButton saveButton;

  @androidx.annotation.NonNull
  public final com.google.android.material.textview.MaterialTextView srtModeHint;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatTextView srtModeLabel;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatSpinner srtModeSpinner;

  @androidx.annotation.NonNull
  public final android.widget.RelativeLayout srtModeWrapper;

  @androidx.annotation.NonNull
  public final com.google.android.material.textfield.TextInputLayout streamidWrapper;

  @androidx.annotation.NonNull
  public final androidx.appcompat.widget.AppCompatTextView tutorialLink;

  @androidx.annotation.NonNull
  public final com.google.android.material.textfield.TextInputLayout urlWrapper;

  @androidx.annotation.NonNull
  public final com.google.android.material.textfield.TextInputLayout usernameWrapper;

  @androidx.annotation.NonNull
  public final com.google.android.material.textview.MaterialTextView wizardHint;

  @androidx.annotation.NonNull
  public final com.google.android.material.textview.MaterialTextView wizardHintTalkback;

  /**
   * Private, so bind is the only way to get an instance; each argument is stored unchanged. The
   * argument order must match the single call in bind exactly. Many neighbouring parameters share
   * a type, so a reordering there would still compile and would silently put views in the wrong
   * fields.
   */
  private WizardBinding(@androidx.annotation.NonNull android.widget.FrameLayout rootView,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatEditText buffering,
      @androidx.annotation.NonNull com.google.android.material.textfield.TextInputLayout bufferingWrapper,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatButton cancelButton,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatTextView cdnLabel,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatSpinner cdnSpinner,
      @androidx.annotation.NonNull android.widget.RelativeLayout cdnWrapper,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatEditText connLatency,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatEditText connMaxbw,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatEditText connName,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatEditText connPassphrase,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatEditText connPassword,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatEditText connStreamid,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatEditText connUri,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatEditText connUsername,
      @androidx.annotation.NonNull android.widget.LinearLayout dialogButtonsWrapper,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatTextView docsLink,
      @androidx.annotation.NonNull android.widget.FrameLayout frameContainer,
      @androidx.annotation.NonNull com.google.android.material.textview.MaterialTextView ipList,
      @androidx.annotation.NonNull com.google.android.material.textview.MaterialTextView latencyHint,
      @androidx.annotation.NonNull com.google.android.material.textfield.TextInputLayout latencyWrapper,
      @androidx.annotation.NonNull android.widget.LinearLayout linksWrapper,
      @androidx.annotation.NonNull com.google.android.material.textview.MaterialTextView maxbwHint,
      @androidx.annotation.NonNull com.google.android.material.textfield.TextInputLayout maxbwWrapper,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatTextView modeLabel,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatSpinner modeSpinner,
      @androidx.annotation.NonNull android.widget.RelativeLayout modeWrapper,
      @androidx.annotation.NonNull com.google.android.material.textfield.TextInputLayout nameWrapper,
      @androidx.annotation.NonNull com.google.android.material.textfield.TextInputLayout passphraseWrapper,
      @androidx.annotation.NonNull com.google.android.material.textfield.TextInputLayout passwordWrapper,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatTextView pbkeylenLabel,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatSpinner pbkeylenSpinner,
      @androidx.annotation.NonNull android.widget.RelativeLayout pbkeylenWrapper,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatTextView retransmitalgoLabel,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatSpinner retransmitalgoSpinner,
      @androidx.annotation.NonNull android.widget.RelativeLayout retransmitalgoWrapper,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatTextView ristTutorialLink,
      @androidx.annotation.NonNull com.google.android.material.textview.MaterialTextView ristprofileHint,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatTextView ristprofileLabel,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatSpinner ristprofileSpinner,
      @androidx.annotation.NonNull android.widget.RelativeLayout ristprofileWrapper,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatButton saveButton,
      @androidx.annotation.NonNull com.google.android.material.textview.MaterialTextView srtModeHint,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatTextView srtModeLabel,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatSpinner srtModeSpinner,
      @androidx.annotation.NonNull android.widget.RelativeLayout srtModeWrapper,
      @androidx.annotation.NonNull com.google.android.material.textfield.TextInputLayout streamidWrapper,
      @androidx.annotation.NonNull androidx.appcompat.widget.AppCompatTextView tutorialLink,
      @androidx.annotation.NonNull com.google.android.material.textfield.TextInputLayout urlWrapper,
      @androidx.annotation.NonNull com.google.android.material.textfield.TextInputLayout usernameWrapper,
      @androidx.annotation.NonNull com.google.android.material.textview.MaterialTextView wizardHint,
      @androidx.annotation.NonNull com.google.android.material.textview.MaterialTextView wizardHintTalkback) {
    // Plain assignments with no checks. The non-null guarantee comes from bind, which tests each
    // view before making this call.
    this.rootView = rootView;
    this.buffering = buffering;
    this.bufferingWrapper = bufferingWrapper;
    this.cancelButton = cancelButton;
    this.cdnLabel = cdnLabel;
    this.cdnSpinner = cdnSpinner;
    this.cdnWrapper = cdnWrapper;
    this.connLatency = connLatency;
    this.connMaxbw = connMaxbw;
    this.connName = connName;
    this.connPassphrase = connPassphrase;
    this.connPassword = connPassword;
    this.connStreamid = connStreamid;
    this.connUri = connUri;
    this.connUsername = connUsername;
    this.dialogButtonsWrapper = dialogButtonsWrapper;
    this.docsLink = docsLink;
    this.frameContainer = frameContainer;
    this.ipList = ipList;
    this.latencyHint = latencyHint;
    this.latencyWrapper = latencyWrapper;
    this.linksWrapper = linksWrapper;
    this.maxbwHint = maxbwHint;
    this.maxbwWrapper = maxbwWrapper;
    this.modeLabel = modeLabel;
    this.modeSpinner = modeSpinner;
    this.modeWrapper = modeWrapper;
    this.nameWrapper = nameWrapper;
    this.passphraseWrapper = passphraseWrapper;
    this.passwordWrapper = passwordWrapper;
    this.pbkeylenLabel = pbkeylenLabel;
    this.pbkeylenSpinner = pbkeylenSpinner;
    this.pbkeylenWrapper = pbkeylenWrapper;
    this.retransmitalgoLabel = retransmitalgoLabel;
    this.retransmitalgoSpinner = retransmitalgoSpinner;
    this.retransmitalgoWrapper = retransmitalgoWrapper;
    this.ristTutorialLink = ristTutorialLink;
    this.ristprofileHint = ristprofileHint;
    this.ristprofileLabel = ristprofileLabel;
    this.ristprofileSpinner = ristprofileSpinner;
    this.ristprofileWrapper = ristprofileWrapper;
    this.saveButton = saveButton;
    this.srtModeHint = srtModeHint;
    this.srtModeLabel = srtModeLabel;
    this.srtModeSpinner = srtModeSpinner;
    this.srtModeWrapper = srtModeWrapper;
    this.streamidWrapper = streamidWrapper;
    this.tutorialLink = tutorialLink;
    this.urlWrapper = urlWrapper;
    this.usernameWrapper = usernameWrapper;
    this.wizardHint = wizardHint;
    this.wizardHintTalkback = wizardHintTalkback;
  }

  /**
   * Satisfies ViewBinding with the narrower FrameLayout type, so callers can use FrameLayout
   * methods on the top of the inflated tree without casting.
   */
  @Override
  @androidx.annotation.NonNull
  public android.widget.FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a detached tree. With a null parent the inflater has nothing to build LayoutParams
   * from, so layout_ attributes on the XML root are not applied, and nothing is attached.
   */
  @androidx.annotation.NonNull
  public static WizardBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. When a parent is given it is still
   * passed to the inflater, which uses it to produce LayoutParams for the root.
   */
  @androidx.annotation.NonNull
  public static WizardBinding inflate(@androidx.annotation.NonNull LayoutInflater inflater,
      @androidx.annotation.Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the inflater returns the layout root rather than
    // the parent. Attaching is done by hand below, which keeps the returned view the one that bind
    // expects.
    View root = inflater.inflate(R.layout.wizard, parent, false);
    // When attachToParent is true the caller must supply a parent. With a null parent, addView is
    // called on null and throws NullPointerException before any binding exists.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so if a lookup fails here the exception is thrown with the
    // tree already added to the parent.
    return bind(root);
  }

  /**
   * Accepts a tree inflated elsewhere as well as one from inflate; it only searches and changes
   * nothing in the views. The root must be a FrameLayout that contains every id below, otherwise
   * bind throws.
   */
  @androidx.annotation.NonNull
  public static WizardBinding bind(@androidx.annotation.NonNull View rootView) {
    // Each lookup records its id so the error below can name the first missing view.
    int id;
    // A labeled block used as a forward jump. Each failed lookup breaks out, skips the return and
    // lands on the throw after the block, with id still set to the id that failed. For example, if
    // the layout lacks cdn_spinner, the first four lookups succeed, id is set to R.id.cdn_spinner
    // and the break fires. No later id is looked up, and the message names cdn_spinner.
    missingId: {
      id = R.id.buffering;
      // findChildViewById searches only below the root, never the root itself, and returns null
      // when the id is absent. The result is cast to the local's type on assignment, so a view
      // with the right id but a different class throws ClassCastException here instead of reaching
      // the missing-view error.
      AppCompatEditText buffering = ViewBindings.findChildViewById(rootView, id);
      if (buffering == null) {
        break missingId;
      }

      id = R.id.buffering_wrapper;
      TextInputLayout bufferingWrapper = ViewBindings.findChildViewById(rootView, id);
      if (bufferingWrapper == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.cdn_label;
      AppCompatTextView cdnLabel = ViewBindings.findChildViewById(rootView, id);
      if (cdnLabel == null) {
        break missingId;
      }

      // Spinners are only found here, not configured; bind sets no adapter or selection, so that
      // is left to the holder of the binding.
      id = R.id.cdn_spinner;
      AppCompatSpinner cdnSpinner = ViewBindings.findChildViewById(rootView, id);
      if (cdnSpinner == null) {
        break missingId;
      }

      id = R.id.cdn_wrapper;
      RelativeLayout cdnWrapper = ViewBindings.findChildViewById(rootView, id);
      if (cdnWrapper == null) {
        break missingId;
      }

      id = R.id.conn_latency;
      AppCompatEditText connLatency = ViewBindings.findChildViewById(rootView, id);
      if (connLatency == null) {
        break missingId;
      }

      id = R.id.conn_maxbw;
      AppCompatEditText connMaxbw = ViewBindings.findChildViewById(rootView, id);
      if (connMaxbw == null) {
        break missingId;
      }

      id = R.id.conn_name;
      AppCompatEditText connName = ViewBindings.findChildViewById(rootView, id);
      if (connName == null) {
        break missingId;
      }

      id = R.id.conn_passphrase;
      AppCompatEditText connPassphrase = ViewBindings.findChildViewById(rootView, id);
      if (connPassphrase == null) {
        break missingId;
      }

      id = R.id.conn_password;
      AppCompatEditText connPassword = ViewBindings.findChildViewById(rootView, id);
      if (connPassword == null) {
        break missingId;
      }

      id = R.id.conn_streamid;
      AppCompatEditText connStreamid = ViewBindings.findChildViewById(rootView, id);
      if (connStreamid == null) {
        break missingId;
      }

      id = R.id.conn_uri;
      AppCompatEditText connUri = ViewBindings.findChildViewById(rootView, id);
      if (connUri == null) {
        break missingId;
      }

      id = R.id.conn_username;
      AppCompatEditText connUsername = ViewBindings.findChildViewById(rootView, id);
      if (connUsername == null) {
        break missingId;
      }

      id = R.id.dialog_buttons_wrapper;
      LinearLayout dialogButtonsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonsWrapper == null) {
        break missingId;
      }

      id = R.id.docs_link;
      AppCompatTextView docsLink = ViewBindings.findChildViewById(rootView, id);
      if (docsLink == null) {
        break missingId;
      }

      // The root is not searched for but cast directly, and id is not updated. A root that is not
      // a FrameLayout therefore throws ClassCastException here, after the lookups above have
      // already run, rather than a missing-view error.
      FrameLayout frameContainer = (FrameLayout) rootView;

      id = R.id.ip_list;
      MaterialTextView ipList = ViewBindings.findChildViewById(rootView, id);
      if (ipList == null) {
        break missingId;
      }

      id = R.id.latency_hint;
      MaterialTextView latencyHint = ViewBindings.findChildViewById(rootView, id);
      if (latencyHint == null) {
        break missingId;
      }

      id = R.id.latency_wrapper;
      TextInputLayout latencyWrapper = ViewBindings.findChildViewById(rootView, id);
      if (latencyWrapper == null) {
        break missingId;
      }

      id = R.id.links_wrapper;
      LinearLayout linksWrapper = ViewBindings.findChildViewById(rootView, id);
      if (linksWrapper == null) {
        break missingId;
      }

      id = R.id.maxbw_hint;
      MaterialTextView maxbwHint = ViewBindings.findChildViewById(rootView, id);
      if (maxbwHint == null) {
        break missingId;
      }

      id = R.id.maxbw_wrapper;
      TextInputLayout maxbwWrapper = ViewBindings.findChildViewById(rootView, id);
      if (maxbwWrapper == null) {
        break missingId;
      }

      id = R.id.mode_label;
      AppCompatTextView modeLabel = ViewBindings.findChildViewById(rootView, id);
      if (modeLabel == null) {
        break missingId;
      }

      id = R.id.mode_spinner;
      AppCompatSpinner modeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (modeSpinner == null) {
        break missingId;
      }

      id = R.id.mode_wrapper;
      RelativeLayout modeWrapper = ViewBindings.findChildViewById(rootView, id);
      if (modeWrapper == null) {
        break missingId;
      }

      id = R.id.name_wrapper;
      TextInputLayout nameWrapper = ViewBindings.findChildViewById(rootView, id);
      if (nameWrapper == null) {
        break missingId;
      }

      id = R.id.passphrase_wrapper;
      TextInputLayout passphraseWrapper = ViewBindings.findChildViewById(rootView, id);
      if (passphraseWrapper == null) {
        break missingId;
      }

      id = R.id.password_wrapper;
      TextInputLayout passwordWrapper = ViewBindings.findChildViewById(rootView, id);
      if (passwordWrapper == null) {
        break missingId;
      }

      id = R.id.pbkeylen_label;
      AppCompatTextView pbkeylenLabel = ViewBindings.findChildViewById(rootView, id);
      if (pbkeylenLabel == null) {
        break missingId;
      }

      id = R.id.pbkeylen_spinner;
      AppCompatSpinner pbkeylenSpinner = ViewBindings.findChildViewById(rootView, id);
      if (pbkeylenSpinner == null) {
        break missingId;
      }

      id = R.id.pbkeylen_wrapper;
      RelativeLayout pbkeylenWrapper = ViewBindings.findChildViewById(rootView, id);
      if (pbkeylenWrapper == null) {
        break missingId;
      }

      id = R.id.retransmitalgo_label;
      AppCompatTextView retransmitalgoLabel = ViewBindings.findChildViewById(rootView, id);
      if (retransmitalgoLabel == null) {
        break missingId;
      }

      id = R.id.retransmitalgo_spinner;
      AppCompatSpinner retransmitalgoSpinner = ViewBindings.findChildViewById(rootView, id);
      if (retransmitalgoSpinner == null) {
        break missingId;
      }

      id = R.id.retransmitalgo_wrapper;
      RelativeLayout retransmitalgoWrapper = ViewBindings.findChildViewById(rootView, id);
      if (retransmitalgoWrapper == null) {
        break missingId;
      }

      id = R.id.rist_tutorial_link;
      AppCompatTextView ristTutorialLink = ViewBindings.findChildViewById(rootView, id);
      if (ristTutorialLink == null) {
        break missingId;
      }

      id = R.id.ristprofile_hint;
      MaterialTextView ristprofileHint = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileHint == null) {
        break missingId;
      }

      id = R.id.ristprofile_label;
      AppCompatTextView ristprofileLabel = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileLabel == null) {
        break missingId;
      }

      id = R.id.ristprofile_spinner;
      AppCompatSpinner ristprofileSpinner = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileSpinner == null) {
        break missingId;
      }

      id = R.id.ristprofile_wrapper;
      RelativeLayout ristprofileWrapper = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileWrapper == null) {
        break missingId;
      }

      // Buttons are found but not wired; bind attaches no click handling.
      id = R.id.save_button;
      AppCompatButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.srt_mode_hint;
      MaterialTextView srtModeHint = ViewBindings.findChildViewById(rootView, id);
      if (srtModeHint == null) {
        break missingId;
      }

      id = R.id.srt_mode_label;
      AppCompatTextView srtModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (srtModeLabel == null) {
        break missingId;
      }

      id = R.id.srt_mode_spinner;
      AppCompatSpinner srtModeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (srtModeSpinner == null) {
        break missingId;
      }

      id = R.id.srt_mode_wrapper;
      RelativeLayout srtModeWrapper = ViewBindings.findChildViewById(rootView, id);
      if (srtModeWrapper == null) {
        break missingId;
      }

      id = R.id.streamid_wrapper;
      TextInputLayout streamidWrapper = ViewBindings.findChildViewById(rootView, id);
      if (streamidWrapper == null) {
        break missingId;
      }

      id = R.id.tutorial_link;
      AppCompatTextView tutorialLink = ViewBindings.findChildViewById(rootView, id);
      if (tutorialLink == null) {
        break missingId;
      }

      id = R.id.url_wrapper;
      TextInputLayout urlWrapper = ViewBindings.findChildViewById(rootView, id);
      if (urlWrapper == null) {
        break missingId;
      }

      id = R.id.username_wrapper;
      TextInputLayout usernameWrapper = ViewBindings.findChildViewById(rootView, id);
      if (usernameWrapper == null) {
        break missingId;
      }

      id = R.id.wizard_hint;
      MaterialTextView wizardHint = ViewBindings.findChildViewById(rootView, id);
      if (wizardHint == null) {
        break missingId;
      }

      // Last check. Reaching the return means every local above is non-null, which matches the
      // NonNull contract on each constructor parameter.
      id = R.id.wizard_hint_talkback;
      MaterialTextView wizardHintTalkback = ViewBindings.findChildViewById(rootView, id);
      if (wizardHintTalkback == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout a second time and passed alongside frameContainer, which
      // is the same object, so getRoot and frameContainer stay interchangeable.
      return new WizardBinding((FrameLayout) rootView, buffering, bufferingWrapper, cancelButton,
          cdnLabel, cdnSpinner, cdnWrapper, connLatency, connMaxbw, connName, connPassphrase,
          connPassword, connStreamid, connUri, connUsername, dialogButtonsWrapper, docsLink,
          frameContainer, ipList, latencyHint, latencyWrapper, linksWrapper, maxbwHint,
          maxbwWrapper, modeLabel, modeSpinner, modeWrapper, nameWrapper, passphraseWrapper,
          passwordWrapper, pbkeylenLabel, pbkeylenSpinner, pbkeylenWrapper, retransmitalgoLabel,
          retransmitalgoSpinner, retransmitalgoWrapper, ristTutorialLink, ristprofileHint,
          ristprofileLabel, ristprofileSpinner, ristprofileWrapper, saveButton, srtModeHint,
          srtModeLabel, srtModeSpinner, srtModeWrapper, streamidWrapper, tutorialLink, urlWrapper,
          usernameWrapper, wizardHint, wizardHintTalkback);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry form, ending for example in id/cdn_spinner, so the message names the view
    // as it appears in the layout instead of as a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked exception, so callers are not forced to catch it. No binding is ever
    // half-built, because no object exists until every lookup has passed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
