/*
 * Collects an outgoing or incoming (talkback) connection from a form and stores it with ObjectBox.
 * onCreate inflates the view binding, reads the incoming flag from the intent, and wires the
 * spinners, whose selection listeners copy each choice into the m-prefixed fields; it may also
 * prefill the URL from the clipboard. Every URL edit runs the text watcher, which parses the
 * scheme and shows only the fields that scheme uses. onSaveClick then checks the form against the
 * scheme and the chosen options, builds the Connection, stores it and finishes; any failed check
 * shows a toast and a field error and returns before anything is stored.
 */
package cn.renridex.streamer.preference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;
import cn.renridex.streamer.databinding.WizardBinding;

import com.dorsara.libstream.RistConfig.RIST_PROFILE;
import com.dorsara.libstream.Streamer.AUTH;
import com.dorsara.libstream.Streamer.MODE;

import io.objectbox.Box;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class ConnectionWizard extends AppCompatActivity {
    protected static final String TAG = "ConnectionWizard";
    /**
     * Intent extra key; when true the wizard builds an IncomingConnection instead of an outgoing
     * Connection and hides the fields that only outgoing connections use.
     */
    public static final String INCOMING_CONNECTION = "incoming_connection";

    protected WizardBinding binding;
    protected Toast mToast;
    protected boolean isIncomingConnection;
    /**
     * Device IP addresses, set on the main thread once the background lookup started in onCreate
     * completes; null until then.
     */
    protected String[] mIps;

    protected void showToast(int messageId) {
        showToast(Toast.makeText(this, messageId, Toast.LENGTH_LONG));
    }

    protected void showToast(String message) {
        showToast(Toast.makeText(this, message, Toast.LENGTH_LONG));
    }

    /**
     * Cancels any toast still showing so only one wizard message is visible at a time, and does
     * nothing once the activity is finishing.
     */
    protected void showToast(Toast toast) {
        if (isFinishing()) return;
        dismissToast();
        mToast = toast;
        mToast.show();
    }

    protected void dismissToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Looked up by spinner position, so the order has to match the entries of R.array.cdn_entries;
     * the chosen value is saved by its ordinal, and only for RTMP URLs.
     */
    protected static final AUTH[] mCdnArray = {
            AUTH.DEFAULT,
            AUTH.RTMP,
            AUTH.AKAMAI,
            AUTH.LLNW,
            AUTH.PERISCOPE
    };

    /**
     * Position-to-mode table for R.array.mode_entries; the chosen mode is saved as its ordinal,
     * for outgoing connections only.
     */
    protected static final MODE[] mModeArray = {
            MODE.AUDIO_VIDEO,
            MODE.VIDEO_ONLY,
            MODE.AUDIO_ONLY
    };

    /**
     * Key lengths offered for SRT, matched by position to R.array.pbkeylen_entries; 16 is also the
     * value kept if the spinner never reports a selection.
     */
    protected static final int[] mPbkeylenArray = {16, 24, 32};

    /**
     * Position 0 of the profile spinner maps to SIMPLE and position 1 to MAIN.
     */
    protected static final RIST_PROFILE[] mRistProfileArray = {RIST_PROFILE.SIMPLE, RIST_PROFILE.MAIN};

    protected AUTH mCdn = AUTH.DEFAULT;
    protected MODE mMode = MODE.AUDIO_VIDEO;
    // 0 = caller, 1 = listener, 2 = rendezvous
    private int mSrtMode = 0;
    /**
     * Spinner position equals the mode number, e.g. position 2 gives rendezvous.
     */
    private final int[] mSrtModeArray = {0, 1, 2};
    protected int mPbkeylen = 16;
    /**
     * Starts at 0 and changes only through the spinner; it is saved only for SRT URLs.
     */
    protected int mRetransmitalgo;
    private final int[] mRetransmitalgoArray = {0, 1};
    protected RIST_PROFILE mRistProfile = RIST_PROFILE.MAIN;

    /**
     * Hides the soft keyboard whenever one of the wired fields or spinners loses focus.
     */
    protected final View.OnFocusChangeListener mFosusListener = (view, hasFocus) -> {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    };

    protected final AdapterView.OnItemSelectedListener mCdnSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            mCdn = mCdnArray[position];
        }
    };

    protected final AdapterView.OnItemSelectedListener mModeSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            mMode = mModeArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mSrtModeSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Besides storing the mode, this re-runs showSupportedOptions with the current URL's
            // scheme, so the listener or rendezvous hint and the IP list follow the new mode
            // without the URL being edited.
            mSrtMode = mSrtModeArray[position];
            if (binding.connUri.getText() == null) {
                return;
            }
            try {
                String scheme = Uri.parse(binding.connUri.getText().toString().trim()).getScheme();
                showSupportedOptions(scheme);
            } catch (NullPointerException ignored) {

            }
        }
    };

    protected final AdapterView.OnItemSelectedListener mPbkeylenSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            mPbkeylen = mPbkeylenArray[position];
        }
    };

    protected final AdapterView.OnItemSelectedListener mRetransmitalgoListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            mRetransmitalgo = mRetransmitalgoArray[position];
        }
    };

    protected final AdapterView.OnItemSelectedListener mRistProfileSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            mRistProfile = mRistProfileArray[position];
        }
    };

    /**
     * No-op base so the listeners above only override onItemSelected; onNothingSelected leaves the
     * last stored choice unchanged.
     */
    private static class OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = WizardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The IP lookup runs on a worker thread and its result is posted to the main looper, so
        // mIps and the ipList view are only touched on the UI thread; the first address is the one
        // displayed.
        new Thread(() -> {
            final String[] ips = SettingsUtils.getDeviceIps(this);
            new Handler(Looper.getMainLooper()).post(() -> {
                mIps = ips;
                binding.ipList.setText(ips[0]);
            });
        }).start();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        isIncomingConnection = getIntent().getBooleanExtra(INCOMING_CONNECTION, false);
        // Incoming connections take no CDN, stream mode, login or RIST profile, so those wrappers
        // are hidden here and stay hidden because showSupportedOptions skips them for incoming
        // connections; the buffering field is shown only in this mode.
        if (isIncomingConnection) {
            setTitle(R.string.pref_activity_header_incoming_connection_wizard);
            binding.modeWrapper.setVisibility(View.GONE);
            binding.cdnWrapper.setVisibility(View.GONE);
            binding.usernameWrapper.setVisibility(View.GONE);
            binding.passwordWrapper.setVisibility(View.GONE);
            binding.ristprofileWrapper.setVisibility(View.GONE);
            binding.srtModeLabel.setText(R.string.srt_mode_talkback);
            binding.docsLink.setText(R.string.visit_talkback_page);
            binding.tutorialLink.setVisibility(View.GONE);
            binding.bufferingWrapper.setVisibility(View.VISIBLE);
        }

        binding.saveButton.setOnClickListener(view -> onSaveClick());
        binding.cancelButton.setOnClickListener(view -> finish());
        binding.ristTutorialLink.setMovementMethod(LinkMovementMethod.getInstance());
        binding.docsLink.setMovementMethod(LinkMovementMethod.getInstance());
        binding.tutorialLink.setMovementMethod(LinkMovementMethod.getInstance());
        binding.connName.setOnFocusChangeListener(mFosusListener);
        binding.connUri.setOnFocusChangeListener(mFosusListener);
        binding.modeSpinner.setOnFocusChangeListener(mFosusListener);
        binding.cdnSpinner.setOnFocusChangeListener(mFosusListener);
        binding.connUsername.setOnFocusChangeListener(mFosusListener);
        binding.connPassword.setOnFocusChangeListener(mFosusListener);
        binding.connPassphrase.setOnFocusChangeListener(mFosusListener);
        binding.pbkeylenSpinner.setOnFocusChangeListener(mFosusListener);
        binding.connLatency.setOnFocusChangeListener(mFosusListener);
        binding.connMaxbw.setOnFocusChangeListener(mFosusListener);
        binding.connStreamid.setOnFocusChangeListener(mFosusListener);
        binding.ristprofileSpinner.setOnFocusChangeListener(mFosusListener);

        setupSpinner(binding.cdnSpinner, R.array.cdn_entries, mCdnSelectListener);
        setupSpinner(binding.modeSpinner, R.array.mode_entries, mModeSelectListener);
        setupSpinner(binding.srtModeSpinner, R.array.srt_mode_entries, mSrtModeSelectListener);
        setupSpinner(binding.retransmitalgoSpinner, R.array.retransmitalgo_entries, mRetransmitalgoListener);
        setupSpinner(binding.pbkeylenSpinner, R.array.pbkeylen_entries, mPbkeylenSelectListener);
        setupSpinner(binding.ristprofileSpinner, R.array.rist_profile_entries, mRistProfileSelectListener);

        // The initial position comes from the enum ordinal, so it selects MAIN only while the
        // resource entries follow the enum order, keeping the spinner in step with the MAIN
        // default of mRistProfile.
        binding.ristprofileSpinner.setSelection(RIST_PROFILE.MAIN.ordinal());

        // The watcher is attached before maybePasteUrl so a pasted URL also goes through
        // afterTextChanged, which enables Save and reveals the matching fields.
        binding.connUri.addTextChangedListener(mUriChangeListener);
        binding.ipList.setOnClickListener(v -> shareListenerIps());

        maybePasteUrl();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    protected void setupSpinner(Spinner spinner, int entriesId, AdapterView.OnItemSelectedListener listener) {
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, entriesId,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
    }

    /**
     * Checks run in order: URL, then RTMP login and CDN rules, then SRT passphrase and stream id,
     * then RIST port and encryption parameters, then incoming buffering; nothing is written until
     * the final box.put, so every early return leaves the database untouched.
     */
    protected void onSaveClick() {
        // If any field reports null text, saving stops silently with no message.
        if (binding.connName.getText() == null
                || binding.connUri.getText() == null
                || binding.connUsername.getText() == null
                || binding.connPassword.getText() == null
                || binding.connPassphrase.getText() == null
                || binding.connLatency.getText() == null
                || binding.connMaxbw.getText() == null
                || binding.connStreamid.getText() == null
                || binding.buffering.getText() == null
        ) {
            return;
        }

        // parseUrl reports a bad URL as a null uri plus an error message, which is shown both as a
        // toast and on the URL field.
        final SettingsUtils.UriResult uriResult = SettingsUtils.parseUrl(this, binding.connUri.getText().toString().trim(), isIncomingConnection);
        if (uriResult.uri == null) {
            showToast(uriResult.error);
            binding.urlWrapper.setError(uriResult.error);
            return;
        }
        binding.urlWrapper.setError(null);

        // SRT and RIST carry no login, so text left in the hidden username and password fields is
        // cleared here and cannot reach the saved connection.
        if (uriResult.isSrt() || uriResult.isRist()) {
            binding.connUsername.setText("");
            binding.connPassword.setText("");
        }

        final String username = binding.connUsername.getText().toString().trim();
        final String password = binding.connPassword.getText().toString().trim();

        if (uriResult.isRtmp()) {
            // Username and password must be both filled or both empty, e.g. a username with no
            // password is rejected.
            if (username.isEmpty() != password.isEmpty()) {
                showToast(R.string.need_login_pass);
                binding.usernameWrapper.setError(getString(R.string.need_login_pass));
                return;
            }
            // Only the RTMP, LLNW and Akamai modes take credentials: a login with any other mode
            // is rejected, and so is one of these modes with an empty login.
            final boolean isAuth = mCdn == AUTH.RTMP || mCdn == AUTH.LLNW || mCdn == AUTH.AKAMAI;
            if (!username.isEmpty() && !isAuth) {
                showToast(R.string.need_set_auth);
                binding.usernameWrapper.setError(getString(R.string.need_set_auth));
                return;
            }
            if (username.isEmpty() && isAuth) {
                showToast(R.string.need_login_pass);
                binding.usernameWrapper.setError(getString(R.string.need_login_pass));
                return;
            }
        }
        binding.usernameWrapper.setError(null);

        String name = binding.connName.getText().toString().trim();
        // An empty name falls back to the URL host, written back into the field so the saved name
        // matches what the form shows.
        if (name.isEmpty()) {
            binding.connName.setText(uriResult.host);
            name = binding.connName.getText().toString();
        }

        final Connection connection;

        if (isIncomingConnection) {
            connection = SettingsUtils.newIncomingConnection(name, uriResult.uri);
        } else {
            connection = SettingsUtils.newConnection(name, uriResult.uri);
        }

        if (!username.isEmpty()) {
            connection.username = username;
        }

        if (!password.isEmpty()) {
            connection.password = password;
        }

        // The CDN choice applies only to RTMP; every other scheme is saved with DEFAULT.
        if (uriResult.isRtmp()) {
            connection.auth = mCdn.ordinal();
        } else {
            connection.auth = AUTH.DEFAULT.ordinal();
        }

        if (uriResult.isSrt()) {
            connection.srtMode = mSrtMode;
            connection.retransmitalgo = mRetransmitalgo;
            final String passphrase = binding.connPassphrase.getText().toString().trim();
            if (!passphrase.isEmpty()) {
                // An accepted passphrase is 10 to 79 characters long, e.g. 9 characters is
                // rejected and 10 accepted; an empty field sets no passphrase.
                if (passphrase.length() < 10) {
                    showToast(R.string.passphrase_too_short);
                    binding.passphraseWrapper.setError(getString(R.string.passphrase_too_short));
                    return;
                }
                if (passphrase.length() > 79) {
                    showToast(R.string.passphrase_too_long);
                    binding.passphraseWrapper.setError(getString(R.string.passphrase_too_long));
                    return;
                }
                connection.passphrase = passphrase;
                binding.passphraseWrapper.setError(null);
            }
            // The key length is saved for every SRT connection, even one without a passphrase.
            connection.pbkeylen = mPbkeylen;

            try {
                // Latency and max bandwidth are optional: negative numbers and text that is not an
                // integer are skipped, and the connection keeps the value it was created with.
                final int latency = Integer.parseInt(binding.connLatency.getText().toString());
                if (latency >= 0) {
                    connection.latency = latency;
                }
            } catch (final NumberFormatException ignored) {}

            try {
                final int maxbw = Integer.parseInt(binding.connMaxbw.getText().toString());
                if (maxbw >= 0) {
                    connection.maxbw = maxbw;
                }
            } catch (final NumberFormatException ignored) {}

            final String streamid = binding.connStreamid.getText().toString().trim();
            if (!streamid.isEmpty()) {
                // Stream ids of up to 512 characters are accepted, e.g. 513 characters is
                // rejected; an empty field sets none.
                if (streamid.length() > 512) {
                    showToast(R.string.streamid_too_long);
                    binding.streamidWrapper.setError(getString(R.string.streamid_too_long));
                    return;
                }
                connection.streamid = streamid;
                binding.streamidWrapper.setError(null);
            }
        }

        if (uriResult.isRist()) {
            connection.ristProfile = mRistProfile.ordinal();
            // The SIMPLE profile needs an even port: e.g. 5000 passes and 5001 is rejected.
            if (connection.ristProfile == RIST_PROFILE.SIMPLE.ordinal()) {
                if (uriResult.port % 2 != 0) {
                    showToast(R.string.need_even_port);
                    binding.urlWrapper.setError(getString(R.string.need_even_port));
                    return;
                }
            }
            try {
                // A "secret" query parameter without "aes-type" is rejected; if the URL cannot be
                // parsed again for this check, the check is skipped and saving goes on.
                final Map<String, List<String>> params = SettingsUtils.splitQuery(new URI(uriResult.uri));
                if (params.containsKey("secret")
                        && !params.containsKey("aes-type")
                ) {
                    showToast(R.string.need_aes_type);
                    binding.urlWrapper.setError(getString(R.string.need_aes_type));
                    return;
                }
            } catch (URISyntaxException | UnsupportedEncodingException e) {
                // ignore
            }
        }

        if (connection instanceof IncomingConnection) {
            final Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
            // Whichever connection is stored first in its box becomes the active one.
            if (box.count() == 0) {
                connection.active = true;
            }
            final IncomingConnection incomingConnection = (IncomingConnection) connection;
            // Example values: 50 is rejected, 250 is saved with a low-buffering notice, 1000 is
            // saved as is, and 5000 leaves a high-buffering notice and saves 3000. Notices go to
            // DataHolder.postWizardNotice instead of a toast, because the wizard finishes right
            // after saving.
            int buffering = 3000;
            try {
                final int value = Integer.parseInt(binding.buffering.getText().toString().trim());
                if (value < 100) {
                    showToast(R.string.wizard_buffering_100);
                    binding.bufferingWrapper.setError(getString(R.string.wizard_buffering_100));
                    return;
                } else if (value < 500) {
                    DataHolder.getInstance().postWizardNotice = getString(R.string.buffering_100_500);
                } else if (value > 3000) {
                    DataHolder.getInstance().postWizardNotice = getString(R.string.buffering_3000);
                }
                // values above 3000 keep the default
                if (value <= 3000) {
                    buffering = value;
                }
            } catch (NullPointerException | NumberFormatException ignored) {
                // unparsable input falls back to 500
                buffering = 500;
            }
            incomingConnection.buffering = buffering;
            box.put(incomingConnection);
        } else {
            final Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
            if (box.count() == 0) {
                connection.active = true;
            }
            // The stream mode is stored only on outgoing connections.
            connection.mode = mMode.ordinal();
            box.put(connection);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pending toast is cancelled when the wizard leaves the foreground.
        dismissToast();
    }

    protected void hideKeyboard(final View view) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows or hides each option group from the URL scheme; the four scheme checks are made once
     * and reused for every wrapper.
     */
    protected void showSupportedOptions(final String scheme) {
        final boolean isRtmp = SettingsUtils.UriResult.isRtmp(scheme);
        final boolean isRtsp = SettingsUtils.UriResult.isRtsp(scheme);
        final boolean isSrt = SettingsUtils.UriResult.isSrt(scheme);
        final boolean isRist = SettingsUtils.UriResult.isRist(scheme);

        if (!isIncomingConnection) {
            binding.cdnWrapper.setVisibility(isRtmp ? View.VISIBLE : View.GONE);
            binding.usernameWrapper.setVisibility(isRtmp || isRtsp ? View.VISIBLE : View.GONE);
            binding.passwordWrapper.setVisibility(isRtmp || isRtsp ? View.VISIBLE : View.GONE);
            binding.ristprofileWrapper.setVisibility(isRist ? View.VISIBLE : View.GONE);
            binding.ristTutorialLink.setVisibility(isRist ? View.VISIBLE : View.GONE);
        }
        binding.srtModeWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.latencyWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.streamidWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.passphraseWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.pbkeylenWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.maxbwWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        // The retransmission algorithm is offered only for outgoing SRT.
        binding.retransmitalgoWrapper.setVisibility(isSrt && !isIncomingConnection ? View.VISIBLE : View.GONE);

        // Once the scheme is supported the hint is hidden, and this method never shows it again.
        if (SettingsUtils.UriResult.isSupported(scheme, isIncomingConnection)) {
            binding.wizardHint.setVisibility(View.GONE);
        }

        // For SRT the hint and IP list follow mSrtMode: caller hides both, listener shows the
        // listener hint and the shareable IP list, rendezvous shows a hint chosen by direction;
        // any other value is handled like caller.
        if (isSrt) {
            switch (mSrtMode) {
                default:
                case 0:
                    binding.srtModeHint.setVisibility(View.GONE);
                    binding.ipList.setVisibility(View.GONE);
                    break;

                case 1:
                    binding.srtModeHint.setText(R.string.wizard_hint_listener);
                    binding.srtModeHint.setVisibility(View.VISIBLE);
                    binding.ipList.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    binding.srtModeHint.setText(isIncomingConnection ? R.string.wizard_hint_rendezvous_talckback : R.string.wizard_hint_rendezvous);
                    binding.srtModeHint.setVisibility(View.VISIBLE);
                    binding.ipList.setVisibility(View.GONE);
                    break;
            }
        } else {
            binding.srtModeHint.setVisibility(View.GONE);
            binding.ipList.setVisibility(View.GONE);
        }
    }

    protected void maybePasteUrl() {
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        final ClipData clipData = clipboard == null ? null : clipboard.getPrimaryClip();
        String uriString = null;
        if (clipData != null) {
            final ClipData.Item item = clipData.getItemAt(0);
            final Uri uri = item.getUri();
            if (uri != null && uri.getScheme() != null && SettingsUtils.UriResult.isSupported(uri.getScheme(), isIncomingConnection)) {
                uriString = uri.toString();
            } else {
                final CharSequence clipText = item.getText();
                if (clipText != null) {
                    final String[] words = clipText.toString().trim().split("\\s+");
                    if (words.length > 0
                            && SettingsUtils.UriResult.isSupported(Uri.parse(words[0]).getScheme(), isIncomingConnection)
                    ) {
                        uriString = words[0];
                    }
                }
            }
        }

        if (uriString != null) {
            binding.connUri.setText(uriString);
        }
    }

    protected final TextWatcher mUriChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

        @Override
        public void afterTextChanged(final Editable edit) {
            try {
                final String uriStr = edit.toString().trim();
                // Save is enabled only for a URL that is not blank; whitespace alone keeps it
                // disabled.
                binding.saveButton.setEnabled(!uriStr.isEmpty());
                final String scheme = Uri.parse(uriStr).getScheme();
                showSupportedOptions(scheme);
            } catch (NullPointerException ignored) {

            }
        }
    };

    /**
     * Builds a share intent from the device IPs and the current URL and opens a chooser, but only
     * when the helper returns an intent.
     */
    private void shareListenerIps() {
        if (binding.connUri.getText() == null) {
            return;
        }
        final Intent intent = SettingsUtils.getShareDeviceIpsIntent(this, mIps, binding.connUri.getText().toString().trim(), isIncomingConnection);
        if (intent != null) {
            startActivity(Intent.createChooser(intent, null));
        }
    }
}
