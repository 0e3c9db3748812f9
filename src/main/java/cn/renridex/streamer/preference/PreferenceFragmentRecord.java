/*
 * Builds the recording settings screen: it picks a save folder through the Storage Access
 * Framework, keeps the record-duration field enabled only while split recording is on, and keeps
 * the summaries current. onCreate registers the folder-picker launcher. Clicking the SAF switch or
 * the custom-folder entry launches that picker, and onChooseFolderResult stores the granted tree
 * URI under the SAF URI key in the default shared preferences. onResume derives the switch state
 * again from whether that URI is stored. updateSummary builds the folder summary from the stored
 * URI, from fixed media folders on Q and above, or from the StorageUtils directory on older
 * versions.
 */
package cn.renridex.streamer.preference;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.StringRes;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import cn.renridex.streamer.R;
import cn.renridex.streamer.StorageUtils;

import java.io.File;

public final class PreferenceFragmentRecord extends PreferenceFragmentBase {

    private ActivityResultLauncher<Uri> mChooseSaveFolderActivityResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registerForActivityResult has to run while the fragment is being created. Below Lollipop
        // the launcher stays null, so openFolderChooserDialogSAF does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mChooseSaveFolderActivityResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.OpenDocumentTree(),
                    this::onChooseFolderResult
            );
        }
    }

    @Override
    protected @StringRes int getTitleRes() {
        return R.string.pref_activity_header_record;
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        setPreferencesFromResource(R.xml.prefs_record, rootKey);

        Context context = getCtx();
        if (context == null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        final Preference customDirPreference = findPreference(getString(R.string.custom_dir_key));
        final SwitchPreference useSafPreference = findPreference(getString(R.string.use_saf_key));
        final EditTextPreference recordDurationPreference = findPreference(getString(R.string.record_duration_key));
        final SwitchPreference splitRecordPreference = findPreference(context.getString(R.string.split_record_key));

        // If the preference XML lacks any of these four entries, no listeners are attached and
        // none of the summaries below are refreshed at creation.
        if(customDirPreference == null
                || useSafPreference == null
                || splitRecordPreference == null
                || recordDurationPreference == null)
            return;

        recordDurationPreference.setOnBindEditTextListener(editText -> {
            // This only brings up a digit keyboard. It does not stop empty or zero values, which
            // updateSummary handles by removing the stored duration.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        });
        // This sets the initial state only; later changes to the split switch are applied in
        // onSharedPreferenceChanged.
        recordDurationPreference.setEnabled(splitRecordPreference.isChecked());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            useSafPreference.setOnPreferenceClickListener(preference -> {
                // The switch toggles the stored URI. With no URI stored, the picker opens. With a
                // URI stored, the URI is removed, the switch is unchecked, and the folder summary
                // falls back to the path that does not use SAF.
                if (sp.getString(getString(R.string.saf_uri_key), null) == null) {
                    openFolderChooserDialogSAF();
                } else {
                    sp.edit().remove(getString(R.string.saf_uri_key)).apply();
                    useSafPreference.setChecked(false);
                    updateSummary(getString(R.string.custom_dir_key));
                }
                return false;
            });
            // Choosing a custom folder also goes through the SAF picker, so it shares the same
            // result handler and URI key.
            customDirPreference.setOnPreferenceClickListener(preference -> {
                openFolderChooserDialogSAF();
                return false;
            });
        } else {
            // Below Oreo the SAF switch is hidden and the custom folder cannot be chosen, so the
            // folder summary only shows the default location.
            useSafPreference.setEnabled(false);
            useSafPreference.setVisible(false);
            customDirPreference.setEnabled(false);
        }

        updateSummary(getString(R.string.record_duration_key));
        updateSummary(getString(R.string.pref_snapshot_format_key));
        updateSummary(getString(R.string.snapshot_quality_key));
    }

    @Override
    protected void updateSummary(final String key) {
        Context context = getCtx();
        if (context == null) return;

        if (getString(R.string.custom_dir_key).equals(key)) {
            Preference textPreference = findPreference(key);
            if (textPreference == null) {
                return;
            }

            // Try uriSAF first on Oreo or above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                final String uriSAF = sp.getString(getString(R.string.saf_uri_key), null);
                if (uriSAF != null) {
                    textPreference.setSummary(uriSAF);
                    return;
                }
            }

            // On Q and above the summary lists two public media directories, DCIM and Podcasts,
            // each with the same fixed subfolder appended, giving "DCIM/<folder>,
            // Podcasts/<folder>".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final String path = "/".concat("LarixBroadcaster");
                textPreference.setSummary(Environment.DIRECTORY_DCIM
                        .concat(path)
                        .concat(", ")
                        .concat(Environment.DIRECTORY_PODCASTS)
                        .concat(path));
            } else {
                File directory = StorageUtils.getDirectory();
                // Below Q the absolute path is shown only when the directory exists. Otherwise the
                // summary is left as it was.
                if (directory != null
                        && directory.isDirectory()
                        && directory.exists()) {
                    textPreference.setSummary(directory.getAbsolutePath());
                }
            }
        } else if (getString(R.string.pref_snapshot_format_key).equals(key)) {
            final ListPreference formatPref = findPreference(getString(R.string.pref_snapshot_format_key));
            final ListPreference qualityPref = findPreference(getString(R.string.snapshot_quality_key));
            // The format summary is refreshed only when both the format list and the quality list
            // are present.
            if (formatPref == null || qualityPref == null) return;
            super.updateSummary(key);
        } else if (getString(R.string.record_duration_key).equals(key)) {
            final EditTextPreference editTextPreference = findPreference(getString(R.string.record_duration_key));
            if(editTextPreference == null) return;
            try {
                String editTextPreferenceText = editTextPreference.getText();
                // Empty text and zero are treated like unparsable text: "", "0" and "abc" all
                // reach the catch block. "15" is kept.
                if(editTextPreferenceText.isEmpty()) {
                    throw new NumberFormatException();
                }
                final int i = Integer.parseInt(editTextPreferenceText);
                if(i == 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                // Removing the key deletes the stored duration, so later reads of this key find no
                // saved value.
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
            }
            super.updateSummary(key);
        } else {
            super.updateSummary(key);
        }
    }

    @Override
    public void onResume() {
        // The picker result can arrive while the fragment is paused, so the switch and folder
        // summary are synced again each time it resumes.
        super.onResume();

        Context context = getCtx();
        if (context == null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        final SwitchPreference useSafPreference = findPreference(getString(R.string.use_saf_key));
        if (useSafPreference == null) return;

        // The switch is checked exactly when a SAF URI is stored, whatever its previous visual
        // state.
        useSafPreference.setChecked(sp.getString(getString(R.string.saf_uri_key), null) != null);
        updateSummary(getString(R.string.custom_dir_key));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        final Context context = getCtx();
        if (context == null) return;
        // Only a change to the split-record key affects the duration field's enabled state; the
        // superclass handles the other keys.
        if (context.getString(R.string.split_record_key).equals(key)) {
            final SwitchPreference splitRecordPreference = findPreference(context.getString(R.string.split_record_key));
            final EditTextPreference recordDurationPreference = findPreference(context.getString(R.string.record_duration_key));
            if(splitRecordPreference == null
                    || recordDurationPreference == null) {
                return;
            }
            recordDurationPreference.setEnabled(splitRecordPreference.isChecked());
        }
    }

    /**
     * The picker is launched with no initial folder. If no activity can handle the request, the
     * exception is swallowed and nothing happens.
     */
    public void openFolderChooserDialogSAF() {
        if (mChooseSaveFolderActivityResultLauncher != null) {
            try {
                // Open SAF dialog
                mChooseSaveFolderActivityResultLauncher.launch(null);
            } catch (ActivityNotFoundException ignored) {}
        }
    }

    private void onChooseFolderResult(final Uri uri) {
        // A null URI means the user closed the picker without choosing, so the stored URI is left
        // untouched.
        if (uri == null) return;
        Context context = getCtx();
        if (context == null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Taking a persistable read/write grant keeps the URI usable after restarts. If the
            // grant fails, the stored URI is removed and a toast is shown, so the switch reads
            // unchecked on the next resume.
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            sp.edit().putString(getString(R.string.saf_uri_key), uri.toString()).apply();
        } catch (SecurityException e) {
            Toast.makeText(context, R.string.saf_permission_failed, Toast.LENGTH_LONG).show();
            sp.edit().remove(getString(R.string.saf_uri_key)).apply();
        }
    }
}
