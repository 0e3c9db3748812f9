/*
 * Builds an editor screen at run time for one stored streaming connection, which is either
 * outgoing or incoming. The connection arrives through DataHolder and is rebuilt as a set of
 * non-persistent preferences; which rows appear depends on the URL scheme. Every edit passes
 * through one shared change listener. That listener trims and validates the value, writes it onto
 * mConnection, refreshes the row summaries and saves the object to its ObjectBox box. A URL edit
 * that changes the scheme clears and rebuilds the whole screen, and a worker thread fills in the
 * device IP addresses that the SRT rows use.
 */
package cn.renridex.streamer.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;

import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.Streamer;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Editor fragment whose preferences never persist on their own; mConnection and its box are the
 * only store, so every accepted change must end in save().
 */
public final class PreferenceFragmentConnectionEditor extends PreferenceFragmentBase {

    private final String TAG = "ConnectionEditor";
    private final String KEY_NAME = "name";
    private final String KEY_URL = "url";
    private final String KEY_MODE = "mode";
    private final String KEY_DELETE = "delete";
    private final String KEY_USERNAME = "username";
    private final String KEY_PASSWORD = "password";

    /**
     * Keys for the protocol-specific rows; the change listener switches on these same strings, so
     * a key must match across the builder methods and the listener.
     */
    private final String KEY_SRT_MODE = "srt_mode";
    private final String KEY_PASSPHRASE = "passphrase";
    private final String KEY_PBKEYLEN = "pbkeylen";
    private final String KEY_LATENCY = "latency";
    private final String KEY_MAXBW = "maxbw";
    private final String KEY_STREAMID = "streamid";
    private final String KEY_RETRANSMITALGO = "retransmitalgo";
    private final String KEY_RIST_PROFILE = "rist_profile";

    /**
     * Keys for read-only hint rows that show explanatory text and are never edited.
     */
    private final String KEY_AUTH_HINT = "auth_hint";
    private final String KEY_RTMP_HINT = "srt_hint";
    private final String KEY_LATENCY_HINT = "latency_hint";
    private final String KEY_MAXBW_HINT = "maxbw_hint";
    private final String KEY_RIST_HINT = "rist_hint";
    private final String KEY_RIST_PROFILE_HINT = "rist_profile_hint";
    private final String KEY_RIST_TUTORIAL = "rist_tutorial";

    private final String KEY_LISTENER_HINT = "listener_hint";
    private final String KEY_IP_LIST = "ip_list";
    private final String KEY_BUFFERING = "buffering";

    /**
     * The object being edited, typed Connection or IncomingConnection; listeners mutate it in
     * place and then persist it.
     */
    private Connection mConnection;

    /**
     * Device addresses from the background lookup in addPreferences; null until that lookup posts
     * its result, so a click before then passes null to the share intent builder.
     */
    private String[] mIps;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads a resource screen only to get a PreferenceScreen root; loadConnection then clears
        // it and fills it in code.
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);
        // The connection to edit is handed over through the shared DataHolder under
        // EDITED_CONNECTION, not through fragment arguments.
        Object obj = DataHolder.getInstance().get(DataHolder.EDITED_CONNECTION);
        if (obj != null) {
            mConnection = (Connection)obj;
            loadConnection();
        } else {
            // finish activity. No connection was found.
            Activity activity = getActivity();
            if (activity != null) {
                // With nothing to edit the host activity is closed instead of showing an empty
                // screen.
                activity.finish();
            }
        }
    }

    /**
     * Rebuilds the whole screen from mConnection; it runs at creation and again, posted, after a
     * URL edit changes the scheme.
     */
    private void loadConnection() {
        final PreferenceScreen prefScreen = getPreferenceScreen();
        if (prefScreen != null && mConnection != null) {
            // Clearing first stops a rebuild from adding a second row under the same key, which
            // findPreference lookups would otherwise confuse.
            prefScreen.removeAll();
            addPreferences(prefScreen);
        }
    }

    private void addPreferences(PreferenceScreen prefScreen) {
        Context context = getCtx();
        if (context == null) return;

        // The URL is parsed once here and the result picks the protocol sections below: RTMP or
        // RIST hints, SRT rows and RIST rows.
        SettingsUtils.UriResult uriResult = SettingsUtils.parseUrl(context, mConnection.url, isIncomingConnection());

        // The name row gets its text but no summary; its title shows the name, and for RTMP its
        // summary later shows the CDN type.
        EditTextPreference name = editPreference(context, KEY_NAME, mConnection.name, null, null);
        name.setTitle(mConnection.name);
        prefScreen.addPreference(name);

        prefScreen.addPreference(urlEditPreference(context, mConnection.url));
        if (uriResult.isRtmp()) {
            prefScreen.addPreference(hintPreference(context, KEY_RTMP_HINT, R.string.wizard_hint_rtmp_url, true));
        } else if (uriResult.isRist()) {
            prefScreen.addPreference(hintPreference(context, KEY_RIST_HINT, R.string.wizard_hint_rist_url, true));
        }

        // Only outgoing connections have a mode choice; incoming ones show a buffering row
        // instead.
        if (!isIncomingConnection()) {
            prefScreen.addPreference(
                listPreference(
                    context,
                    KEY_MODE,
                    R.string.connection_mode,
                    R.array.mode_values,
                    R.array.mode_entries,
                    mConnection.mode
                )
            );
        }

        boolean shouldAddAuth = false;

        if (!isIncomingConnection()) {
            // RTSP always shows login and password; RTMP shows them only when both are already
            // non-empty, and other schemes never show them.
            if (uriResult.isRtsp()) {
                // always ask for auth for RTSP
                shouldAddAuth = true;
            } else if (uriResult.isRtmp()) {
                // login and password already set
                shouldAddAuth = mConnection.username != null && !mConnection.username.isEmpty()
                    && mConnection.password != null && !mConnection.password.isEmpty();

                // Building the screen can write to the store: an RTMP connection that has
                // credentials but still DEFAULT auth is switched to plain RTMP auth and saved
                // right away.
                if (shouldAddAuth && mConnection.auth == Streamer.AUTH.DEFAULT.ordinal()) {
                    mConnection.auth = Streamer.AUTH.RTMP.ordinal();
                    save();
                }
            }

            if (uriResult.isRtmp()) {
                // Must follow the auth update above, so the CDN type shown reflects any switch
                // made there.
                name.setSummary(context.getString(R.string.cdn_type, context.getString(humanReadableAuth())));
            }

            if (shouldAddAuth) {
                prefScreen.addPreference(textEditPreference(context, KEY_USERNAME, R.string.connection_login, mConnection.username));
                prefScreen.addPreference(passwordEditPreference(context, KEY_PASSWORD, R.string.connection_password, mConnection.password));
            }

            if (uriResult.isRtmp()) {
                prefScreen.addPreference(hintPreference(context, KEY_AUTH_HINT, R.string.rtmp_auth_hint, true));
            }
        } else {
            // The cast is guarded by the isIncomingConnection branch; buffering is shown as text
            // and checked on edit by validateBufferingEdit.
            prefScreen.addPreference(numberEditPreference(context, KEY_BUFFERING, R.string.buffering, Integer.toString(((IncomingConnection)mConnection).buffering)));
        }

        if (uriResult.isSrt()) {
            prefScreen.addPreference(
                listPreference(
                    context,
                    KEY_SRT_MODE,
                    isIncomingConnection() ? R.string.srt_mode_talkback : R.string.srt_mode,
                    R.array.srt_mode_values,
                    R.array.srt_mode_entries,
                    mConnection.srtMode
                )
            );
            // The IP row shares the device addresses through a chooser; returning false lets
            // normal click handling go on.
            Preference ipListPreference = hintPreference(context, KEY_IP_LIST, R.string.ip_addresses, false);
            ipListPreference.setOnPreferenceClickListener(preference -> {
                if (mConnection != null) {
                    Intent intent = SettingsUtils.getShareDeviceIpsIntent(context, mIps, mConnection.url, isIncomingConnection());
                    if (intent != null) {
                        startActivity(Intent.createChooser(intent, null));
                    }
                }
                return false;
            });
            prefScreen.addPreference(ipListPreference);
            prefScreen.addPreference(hintPreference(context, KEY_LISTENER_HINT, R.string.wizard_hint_listener, false));
            // The address lookup runs off the main thread, and its result is posted back to the
            // main looper before any preference is touched.
            Runnable runnable = () -> {
                String[] ips = SettingsUtils.getDeviceIps(context);
                new Handler(Looper.getMainLooper()).post(() -> {
                    mIps = ips;
                    // The row is looked up again by key rather than captured, so a screen rebuilt
                    // in the meantime gets updated and a removed row is skipped.
                    Preference ipListPref = prefScreen.findPreference(KEY_IP_LIST);
                    if (ipListPref != null) {
                        ipListPref.setSummary(ips[0]);
                        // Listener-hint and IP-row visibility is first set here, so until the
                        // lookup finishes both rows stay visible whatever the SRT mode.
                        updateListenerPreference(prefScreen);
                    }
                });
            };
            new Thread(runnable).start();
            // Created with no text; updateLatencyPreference fills text and summary, and it must
            // run after addPreference because it finds the row by key.
            prefScreen.addPreference(numberEditPreference(context, KEY_LATENCY, R.string.latency, null));
            updateLatencyPreference(prefScreen);
            prefScreen.addPreference(hintPreference(context, KEY_LATENCY_HINT, R.string.wizard_hint_latency, false));
            prefScreen.addPreference(passwordEditPreference(context, KEY_PASSPHRASE, R.string.passphrase, mConnection.passphrase));

            // pbkeylen is stored as a key length in bytes and shown as a list index; for example
            // 24 maps to index 1, and any other stored value falls back to index 0.
            final Integer[] pbkeylens = {16, 24, 32};
            int index = Arrays.asList(pbkeylens).indexOf(mConnection.pbkeylen);
            if (index < 0) index = 0;
            prefScreen.addPreference(listPreference(context, KEY_PBKEYLEN, R.string.pbkeylen, R.array.pbkeylen_values, R.array.pbkeylen_entries, index));
            prefScreen.addPreference(textEditPreference(context, KEY_STREAMID, R.string.streamid, mConnection.streamid));
            prefScreen.addPreference(listPreference(context, KEY_RETRANSMITALGO, R.string.srt_retransmitalgo, R.array.retransmitalgo_values, R.array.retransmitalgo_entries, mConnection.retransmitalgo));
            // Same two-step pattern as latency: add the row, then let updateMaxbwPreference set
            // its text and its special-value summary.
            prefScreen.addPreference(numberEditPreference(context, KEY_MAXBW, R.string.maxbw, null));
            updateMaxbwPreference(prefScreen);
            prefScreen.addPreference(hintPreference(context, KEY_MAXBW_HINT, R.string.wizard_hint_maxbw, false));
        }

        if (uriResult.isRist()) {
            prefScreen.addPreference(listPreference(context, KEY_RIST_PROFILE, R.string.rist_profile, R.array.rist_profile_values, R.array.rist_profile_entries, mConnection.ristProfile));
            prefScreen.addPreference(hintPreference(context, KEY_RIST_PROFILE_HINT, R.string.wizard_hint_rist_profile, true));
            // Shows the URL together with any RIST warnings, such as an odd port or a secret with
            // no aes-type.
            updateUrlSummary(uriResult, context, prefScreen);
        }

        // The delete button's title includes the name, which the KEY_NAME handler rewrites when
        // the name changes.
        prefScreen.addPreference(buttonPreference(context, KEY_DELETE, context.getString(R.string.delete_connection, mConnection.name), mClickListener));
    }
    /**
     * maxbw has two special values: 0 shows the relative label, -1 shows the infinite label, and
     * anything else shows the number, so 5000 shows "5000". The row text always holds the raw
     * number for the edit dialog.
     */
    private void updateMaxbwPreference(PreferenceScreen prefScreen) {
        String summary = "";
        switch (mConnection.maxbw) {
            case 0: {
                summary = getString(R.string.srt_maxbw_relative);
                break;
            }
            case -1: {
                summary = getString(R.string.srt_maxbw_infinite);
                break;
            }
            default: {
                summary = Integer.toString(mConnection.maxbw);
                break;
            }
        }
        EditTextPreference pref = prefScreen.findPreference(KEY_MAXBW);
        pref.setText(Integer.toString(mConnection.maxbw));
        pref.setSummary(summary);
    }
    /**
     * A latency of 0 means the default is used and is labelled that way; any other value is shown
     * as its number.
     */
    private void updateLatencyPreference(PreferenceScreen prefScreen) {
        EditTextPreference pref = prefScreen.findPreference(KEY_LATENCY);
        pref.setText(Integer.toString(mConnection.latency));
        pref.setSummary(mConnection.latency == 0 ? getString(R.string.use_default) : Integer.toString(mConnection.latency));
    }

    /**
     * srtMode is the list index: 1 shows the listener hint and the IP row, 2 shows a rendezvous
     * hint (worded by direction) and hides the IPs, and any other value hides both.
     */
    private void updateListenerPreference(PreferenceScreen prefScreen) {
        Preference ips = prefScreen.findPreference(KEY_IP_LIST);
        Preference hint = prefScreen.findPreference(KEY_LISTENER_HINT);
        if (mConnection != null && ips != null && hint != null) {
            switch (mConnection.srtMode) {
                case 1: {
                    hint.setSummary(R.string.wizard_hint_listener);
                    hint.setVisible(true);
                    ips.setVisible(true);
                    break;
                }
                case 2: {
                    hint.setSummary(isIncomingConnection() ? R.string.wizard_hint_rendezvous_talckback : R.string.wizard_hint_rendezvous);
                    hint.setVisible(true);
                    ips.setVisible(false);
                    break;
                }
                default: {
                    hint.setVisible(false);
                    ips.setVisible(false);
                    break;
                }
            }
        }
    }

    @Override
    protected int getTitleRes() {
        return isIncomingConnection() ? R.string.pref_activity_header_incoming_connection_editor : R.string.pref_activity_header_connection_editor;
    }

    /**
     * Decided only by the runtime type of mConnection; a null connection counts as outgoing.
     */
    @Override
    protected boolean isIncomingConnection() {
        return mConnection instanceof IncomingConnection;
    }

    /**
     * Each subtype is put into its own box, so an incoming connection is stored as an
     * IncomingConnection entity.
     */
    private void save() {
        if (isIncomingConnection()) {
            ObjectBox.get().boxFor(IncomingConnection.class).put((IncomingConnection) mConnection);
        } else {
            ObjectBox.get().boxFor(Connection.class).put(mConnection);
        }
    }
    private void delete() {
        // The hand-over entry is cleared before the object is removed from its box.
        DataHolder.getInstance().remove(DataHolder.EDITED_CONNECTION);
        if (isIncomingConnection()) {
            ObjectBox.get().boxFor(IncomingConnection.class).remove((IncomingConnection) mConnection);
        } else {
            ObjectBox.get().boxFor(Connection.class).remove(mConnection);
        }
    }

    /**
     * Returning true lets the preference take the new value as its text, and false rejects it;
     * because nothing persists, the real state is whatever was written to mConnection and saved.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (final Preference preference, Object newValue) -> {
        Context context = getCtx();
        // Without a context the value is accepted but nothing is stored.
        if (context == null) return true;
        // Both EditTextPreference and ListPreference deliver their new value as a String.
        String value = (String)newValue;
        switch (preference.getKey()) {
            case KEY_USERNAME:
            case KEY_URL:
            case KEY_NAME:
            case KEY_PASSPHRASE:
            case KEY_PASSWORD:
            case KEY_STREAMID:{
                // Free-text fields are trimmed before the empty check, so a value of only spaces
                // counts as empty.
                value = value.trim();
                break;
            }
        }
        final PreferenceScreen prefScreen = getPreferenceScreen();
        // An empty value clears only some fields: streamid and passphrase become null, latency and
        // maxbw become 0, and RTSP credentials become null. Any other empty value reaches the
        // return false below and is rejected.
        if (value.isEmpty()) {
            switch (preference.getKey()) {
                case KEY_USERNAME:
                case KEY_PASSWORD: {
                    // Outside RTSP, credentials may not be blanked; the break leaves this switch
                    // and falls through to the rejection, with a toast explaining RTMP auth.
                    if (!SettingsUtils.UriResult.isRtsp(Uri.parse(mConnection.url).getScheme())) {
                        showToast(context.getString(R.string.rtmp_auth_hint));
                        break;
                    } else {
                        if (KEY_USERNAME.equals(preference.getKey())) {
                            mConnection.username = null;
                            prefScreen.findPreference(KEY_USERNAME).setSummary("");
                        } else {
                            mConnection.password = null;
                            prefScreen.findPreference(KEY_PASSWORD).setSummary("");
                        }
                        save();
                        return true;
                    }
                }

                case KEY_STREAMID: {
                    mConnection.streamid = null;
                    prefScreen.findPreference(KEY_STREAMID).setSummary("");
                    save();
                    return true;
                }
                case KEY_PASSPHRASE: {
                    mConnection.passphrase = null;
                    prefScreen.findPreference(KEY_PASSPHRASE).setSummary("");
                    save();
                    return true;
                }
                case KEY_LATENCY: {
                    mConnection.latency = 0;
                    updateLatencyPreference(prefScreen);
                    save();
                    return true;
                }
                case KEY_MAXBW: {
                    mConnection.maxbw = 0;
                    updateMaxbwPreference(prefScreen);
                    save();
                    return true;
                }
            }
            return false;
        }
        switch (preference.getKey()) {
            case KEY_NAME: {
                mConnection.name = value;
                prefScreen.findPreference(KEY_NAME).setTitle(mConnection.name);
                prefScreen.findPreference(KEY_DELETE).setTitle(context.getString(R.string.delete_connection, mConnection.name));
                save();
                break;
            }
            case KEY_USERNAME: {
                mConnection.username = value;
                prefScreen.findPreference(KEY_USERNAME).setSummary(mConnection.username);
                save();
                break;
            }
            case KEY_PASSWORD: {
                mConnection.password = value;
                prefScreen.findPreference(KEY_PASSWORD).setSummary(hide(mConnection.password));
                save();
                break;
            }

            case KEY_RETRANSMITALGO: {
                // The parsed value doubles as an index into the entries array, so the list values
                // must run 0, 1, 2 and so on in step with the entries.
                mConnection.retransmitalgo = Integer.parseInt(value);
                String[] vals = context.getResources().getStringArray(R.array.retransmitalgo_entries);
                prefScreen.findPreference(KEY_RETRANSMITALGO).setSummary(vals[mConnection.retransmitalgo]);
                save();
                break;
            }
            case KEY_RIST_PROFILE: {
                mConnection.ristProfile = Integer.parseInt(value);
                String[] vals = context.getResources().getStringArray(R.array.rist_profile_entries);
                prefScreen.findPreference(KEY_RIST_PROFILE).setSummary(vals[mConnection.ristProfile]);

                // The even-port warning depends on the profile, so the URL summary is rebuilt
                // after a profile change.
                SettingsUtils.UriResult uriResult = SettingsUtils.parseUrl(context, mConnection.url, isIncomingConnection());
                updateUrlSummary(uriResult, context, prefScreen);
                save();
                break;
            }
            case KEY_STREAMID: {
                Preference pref = prefScreen.findPreference(KEY_STREAMID);
                // A streamid over 512 characters shows a red error and keeps the stored value, yet
                // the listener still returns true.
                if (value.length() > 512) {
                    pref.setSummary(red(context.getString(R.string.streamid_too_long)));
                } else {
                    mConnection.streamid = value;
                    pref.setSummary(mConnection.streamid);
                    save();
                }
                break;
            }
            case KEY_PASSPHRASE: {
                Preference pref = prefScreen.findPreference(KEY_PASSPHRASE);
                // Accepted passphrase lengths are 10 to 79 inclusive; 9 characters is too short
                // and 80 too long, and a rejected value leaves the stored passphrase unchanged.
                if (value.length() < 10) {
                    pref.setSummary(red(context.getString(R.string.passphrase_too_short)));
                } else if (value.length() > 79) {
                    pref.setSummary(red(context.getString(R.string.passphrase_too_long)));
                } else {
                    mConnection.passphrase = value;
                    pref.setSummary(hide(mConnection.passphrase));
                    save();
                }
                break;
            }
            case KEY_SRT_MODE: {
                mConnection.srtMode = Integer.parseInt(value);
                String[] vals = context.getResources().getStringArray(R.array.srt_mode_entries);
                prefScreen.findPreference(KEY_SRT_MODE).setSummary(vals[mConnection.srtMode]);
                // Listener or rendezvous rows change visibility with the mode, so they are
                // refreshed before saving.
                updateListenerPreference(prefScreen);
                save();
                break;
            }
            case KEY_PBKEYLEN: {
                mConnection.pbkeylen = Integer.parseInt(value);
                prefScreen.findPreference(KEY_PBKEYLEN).setSummary(Integer.toString(mConnection.pbkeylen));
                save();
                break;
            }
            case KEY_LATENCY: {
                // Text that does not parse as a number is ignored without a message, and the
                // stored latency stays as it was.
                try {
                    mConnection.latency = Integer.parseInt(value);
                    updateLatencyPreference(prefScreen);
                    save();
                } catch (NumberFormatException ignored) {}
                break;
            }
            case KEY_BUFFERING: {
                try {
                    ((IncomingConnection)mConnection).buffering = validateBufferingEdit(context, Integer.parseInt(value));
                    save();
                } catch (NumberFormatException ignored) {}
                break;
            }
            case KEY_MAXBW: {
                try {
                    mConnection.maxbw = Integer.parseInt(value);
                    // Values below -1 are treated as 0 (relative); for example -5 becomes 0, while
                    // -1 stays and means infinite.
                    if (mConnection.maxbw < -1) mConnection.maxbw = 0;
                    updateMaxbwPreference(prefScreen);
                    save();
                } catch (NumberFormatException ignored) {}
                break;
            }
            case KEY_MODE: {
                mConnection.mode = Integer.parseInt(value);
                String[] vals = context.getResources().getStringArray(R.array.mode_entries);
                prefScreen.findPreference(KEY_MODE).setSummary(vals[mConnection.mode]);
                save();
                break;
            }
            case KEY_URL: {
                SettingsUtils.UriResult uriResult = SettingsUtils.parseUrl(context, value, isIncomingConnection());
                // A null uri marks a URL that failed to parse; the error is shown in red and the
                // stored URL is unchanged.
                if (uriResult.uri == null) {
                    prefScreen.findPreference(KEY_URL).setSummary(red(uriResult.error));
                } else {
                    SettingsUtils.UriResult oldResult = SettingsUtils.parseUrl(context, mConnection.url, isIncomingConnection());
                    boolean schemeChanged = !uriResult.scheme.equals(oldResult.scheme);
                    // Leaving for a non-RTMP scheme resets auth to DEFAULT; switching to RTMP
                    // keeps the current auth value.
                    if (schemeChanged && !uriResult.isRtmp()) {
                        mConnection.auth = Streamer.AUTH.DEFAULT.ordinal();
                    }
                    // The normalized uri from the parse result is stored, not the raw text that
                    // was typed.
                    mConnection.url = uriResult.uri;
                    save();
                    if (schemeChanged) {
                        // A scheme change alters which rows exist, so a full rebuild is posted to
                        // run after this listener returns instead of clearing the screen while the
                        // preference is still handling its change.
                        new Handler(Looper.getMainLooper()).post(this::loadConnection);
                    } else {
                        updateUrlSummary(uriResult, context, prefScreen);
                    }
                }
                break;
            }
        }
        return true;
    };

    /**
     * Only the delete button is handled; it asks for confirmation before anything is removed.
     */
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        Context ctx = getCtx();
        if (ctx == null) {
            return false;
        } else if (KEY_DELETE.equals(preference.getKey())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(R.string.delete_connection_cnf_title)
                .setMessage(ctx.getString(R.string.delete_connection_cnf_text, mConnection.name))
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    delete();
                    Activity activity = getActivity();
                    if (activity != null) {
                        // After deletion the screen is left through the back path, so the deleted
                        // connection is no longer shown.
                        activity.onBackPressed();
                    }
                }).setNegativeButton(android.R.string.no, null)
                .setCancelable(true);
            showDialog(builder);
            return true;
        } else {
            return false;
        }
    };

    /**
     * index is a position in both resource arrays, and the summary starts as the entry at that
     * position.
     */
    private ListPreference listPreference(Context context, String key, int title, int values, int entries, int index) {
        ListPreference pref = new ListPreference(context);
        pref.setKey(key);
        pref.setPersistent(false);
        pref.setOnPreferenceChangeListener(mChangeListener);
        pref.setTitle(title);
        pref.setEntryValues(values);
        pref.setEntries(entries);
        pref.setValueIndex(index);
        pref.setSummary(pref.getEntry());
        return pref;
    }
    private EditTextPreference textEditPreference(Context context, String key, int title, String text) {
        EditTextPreference pref = editPreference(context, key, text, text, null /*input*/);
        pref.setTitle(title);
        return pref;
    }
    /**
     * Only maxbw allows a sign, so that -1 (infinite) can be typed; other number rows accept
     * digits only.
     */
    private EditTextPreference numberEditPreference(Context context, String key, int title, String text) {
        int inputType = KEY_MAXBW.equals(key) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_NUMBER;
        EditTextPreference pref = editPreference(context, key, text, text, (editText) -> {
            editText.setInputType(inputType);
        });
        pref.setTitle(title);
        return pref;
    }
    private EditTextPreference passwordEditPreference(Context context, String key, int title, String text) {
        // The dialog text holds the real secret, while the summary shows it masked.
        EditTextPreference pref = editPreference(context, key, text, hide(text), (EditText editText) -> {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        });
        pref.setTitle(title);
        return pref;
    }
    private EditTextPreference urlEditPreference(Context context, String text) {
        EditTextPreference pref = editPreference(context, KEY_URL, text, text, (EditText editText) -> {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        });
        pref.setTitle(R.string.connection_url);
        return pref;
    }
    /**
     * A null value or summary leaves that attribute unset, and every row built here reports to
     * mChangeListener.
     */
    private EditTextPreference editPreference(Context context, String key, String value, String summary, EditTextPreference.OnBindEditTextListener listener) {
        EditTextPreference pref = new EditTextPreference(context);
        pref.setKey(key);
        pref.setPersistent(false);
        pref.setOnPreferenceChangeListener(mChangeListener);
        if (listener != null) {
            pref.setOnBindEditTextListener(listener);
        }
        if (value != null) {
            pref.setText(value);
        }
        if (summary != null) {
            pref.setSummary(summary);
        }
        return pref;
    }

    /**
     * Masks a secret with one asterisk per character, so "abc" becomes "***"; null stays null so
     * the row simply has no summary.
     */
    private String hide(String string) {
        if (string != null) {
            char[] chars = new char[string.length()];
            Arrays.fill(chars, '*');
            return new String(chars);
        } else {
            return null;
        }
    }

    /**
     * Colours the whole string with a single error colour span, used for validation messages.
     */
    private Spannable red(String string) {
        Spannable summary = new SpannableString(string);
        summary.setSpan(new ForegroundColorSpan(Color.parseColor("#B00020")), 0, summary.length(), 0);
        return summary;
    }

    /**
     * Clamps buffering to 100–3000 and sets the row to match: 50 becomes 100 with a red note, 300
     * stays with a plain warning, 4000 becomes 3000 with a red note, and 500–3000 just shows the
     * number.
     */
    private int validateBufferingEdit(Context context, int buffering) {
        Spannable summary = new SpannableString(Integer.toString(buffering));
        if (buffering < 100) {
            buffering = 100;
            summary = red(context.getString(R.string.buffering_100));
        } else if (buffering < 500) {
            summary = new SpannableString(context.getString(R.string.buffering_100_500));
        } else if (buffering > 3000) {
            buffering = 3000;
            summary = red(context.getString(R.string.buffering_3000));
        }
        Preference pref = getPreferenceScreen().findPreference(KEY_BUFFERING);
        if (pref != null) {
            ((EditTextPreference)pref).setText(Integer.toString(buffering));
            pref.setSummary(summary);
        }
        return buffering;
    }

    /**
     * Builds the URL summary from the stored URL plus one warning per line; it reads
     * mConnection.url but takes port and query from uriResult, so both must describe the same URL.
     */
    private void updateUrlSummary(SettingsUtils.UriResult uriResult, Context context, PreferenceScreen prefScreen) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(mConnection.url);

        if (uriResult.isRist()) {
            // With the SIMPLE profile an odd port, such as 1969, adds the even-port warning.
            if (mConnection.ristProfile == RistConfig.RIST_PROFILE.SIMPLE.ordinal() && uriResult.port % 2 != 0) {
                builder.append("\n").append(red(context.getString(R.string.need_even_port)));
            }
            try {
                Map<String, List<String>> params = SettingsUtils.splitQuery(new URI(uriResult.uri));
                // A secret given in the query without aes-type adds a warning; a query that cannot
                // be parsed adds nothing.
                if (params.containsKey("secret") && !params.containsKey("aes-type")) {
                    builder.append("\n").append(red(context.getString(R.string.need_aes_type)));
                }
            } catch (URISyntaxException | UnsupportedEncodingException ignored) {}
        }

        prefScreen.findPreference(KEY_URL).setSummary(builder);
    }

    @StringRes
    private int humanReadableAuth() {
        switch (Streamer.AUTH.values()[mConnection.auth]) {
            case AKAMAI: return R.string.akamai_cdn;
            case LLNW: return R.string.llnw_cdn;
            case PERISCOPE: return R.string.periscope_cdn;
            case RTMP: return R.string.rtmp_cdn;
            default: return R.string.default_cdn;
        }
    }
}
