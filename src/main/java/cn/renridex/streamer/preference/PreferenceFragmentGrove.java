/*
 * Builds a screen with a short hint and three buttons for importing, scanning a QR code and
 * exporting, all served by one click listener. Import reads the clipboard for a link with the
 * expected scheme and passes it, or an empty value, to the import dialog of SettingsActivity.
 * Scanning is handed to the host SettingsActivity, and export starts ExportGroveActivity.
 */
package cn.renridex.streamer.preference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import cn.renridex.streamer.R;

public final class PreferenceFragmentGrove extends PreferenceFragmentBase {
    private static final String KEY_IMPORT = "import_grove";
    private static final String KEY_EXPORT = "export_grove";
    private static final String KEY_DESCRIPTION = "read_description";
    private static final String KEY_TUTORIAL = "watch_tutorial";
    private static final String KEY_SCAN_QR = "scan_qr";
    private static final String KEY_SCAN_QR_HINT = "scan_qr_hint";

    private static final String KEY_BRIEF = "brief_info";
    /**
     * Matches the clicked key against the constants, and a key that matches none does nothing. It
     * always returns false, which leaves the click marked as unhandled.
     */
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        String key = preference.getKey();
        if (KEY_IMPORT.equals(key)) {
            showImportGrove();
        } else if (KEY_SCAN_QR.equals(key)) {
            // The QR scan is run by the host activity, cast here to SettingsActivity.
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity != null) {
                activity.scanQRCode();
            }
        } else if (KEY_EXPORT.equals(key)) {
            Context ctx = getCtx();
            if (ctx != null) {
                startActivity(new Intent(ctx, ExportGroveActivity.class));
            }
        } else if (KEY_DESCRIPTION.equals(key)) {
            openLink(R.string.read_grove_description_link);
        } else if (KEY_TUTORIAL.equals(key)) {
            openLink(R.string.grove_tutorial_link);
        }
        return false;
    };

    private void showImportGrove() {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        // If there is no clipboard service or no primary clip, lastReceived stays empty.
        ClipboardManager clipboard = (ClipboardManager) ctx
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        String lastReceived = "";
        if (clip != null) {
            // Only the first clip item is examined.
            ClipData.Item item = clip.getItemAt(0);
            Uri uri = item.getUri();
            // A URI item is accepted only when its scheme matches the checked one exactly, with
            // case counted; otherwise the item's text is tried.
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("larix")) {
                lastReceived = uri.toString();
            } else {
                CharSequence csq = item.getText();
                // The text must be longer than eight characters, the length of the required
                // prefix. After trimming it must start with that prefix: text with leading spaces
                // still passes, and anything else resets the value to empty.
                if (csq != null && csq.length() > 8) {
                    lastReceived = csq.toString().trim();
                    if (!lastReceived.startsWith("larix://")) {
                        lastReceived = "";
                    }
                }
            }
        }
        // The import dialog opens only when the host is a SettingsActivity; otherwise the value
        // read from the clipboard is dropped.
        FragmentActivity activity = getActivity();
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).showGroveImportDialog(lastReceived);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource only supplies a root screen for the buttons added below.
        addPreferencesFromResource(R.xml.pref_dummy);
        Context ctx = getCtx();
        if (ctx == null) return;
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        preferenceScreen.addPreference(hintPreference(ctx, KEY_BRIEF, R.string.grove_brief_info, false));
        preferenceScreen.addPreference(buttonPreference(ctx, KEY_IMPORT, R.string.import_grove, mClickListener));
        preferenceScreen.addPreference(buttonPreference(ctx, KEY_SCAN_QR, R.string.scan_qr_code, mClickListener));
        preferenceScreen.addPreference(buttonPreference(ctx, KEY_EXPORT, R.string.export_grove, mClickListener));
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_grove;
    }


}
