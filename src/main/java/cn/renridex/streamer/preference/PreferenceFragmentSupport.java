/*
 * Builds the help and support screen by attaching click actions to five preferences. Two of them
 * open links through openLink, one sends camera information, one resets all settings after a
 * confirmation dialog, and one shows an about dialog. The link, diagnostics, quit and dialog
 * helpers come from PreferenceFragmentBase, and both dialogs are shown through showDialog.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.BuildConfig;
import cn.renridex.streamer.R;

public final class PreferenceFragmentSupport extends PreferenceFragmentBase {
    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        setPreferencesFromResource(R.xml.prefs_support, rootKey);

        final Preference documentation = findPreference(getString(R.string.docs_key));
        final Preference faq = findPreference(getString(R.string.faq_key));
        final Preference sendDiagnostics = findPreference(getString(R.string.send_diagnostics_key));
        final Preference resetSettings = findPreference(getString(R.string.reset_app_settings_key));
        final Preference aboutUs = findPreference(getString(R.string.about_us_key));

        // If any of the five preferences is missing from the XML, none of them get click
        // listeners.
        if (documentation == null
                || faq == null
                || sendDiagnostics == null
                || resetSettings == null
                || aboutUs == null)
            return;

        documentation.setOnPreferenceClickListener(preference -> {
            openLink(R.string.docs_link);
            // Returning true marks the click as handled, so the preference runs no default click
            // behaviour.
            return true;
        });
        faq.setOnPreferenceClickListener(preference -> {
            openLink(R.string.faq_link);
            return true;
        });
        sendDiagnostics.setOnPreferenceClickListener(preference -> {
            sendCameraInfo();
            return true;
        });
        resetSettings.setOnPreferenceClickListener(preference -> {
            final Context context = getCtx();

            AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.reset_app_settings)
                    .setMessage(R.string.reset_app_settings_info)
                    .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                        // commit writes the cleared preferences synchronously rather than in the
                        // background, so they are saved before quitApp is called.
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .clear()
                                .commit();
                        quitApp();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(true);
            showDialog(dialog);
            return true;
        });
        aboutUs.setOnPreferenceClickListener(preference -> {
            showAboutDialog();
            return true;
        });
    }

    private void showAboutDialog() {
        final Context context = getCtx();
        if (context == null) return;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent because the dialog supplies its own container
        // through setView.
        View content = inflater.inflate(R.layout.about_us, null);

        TextView version = content.findViewById(R.id.version);
        TextView promo = content.findViewById(R.id.promo);
        // The version name and build number are passed into the format string.
        version.setText(getString(R.string.version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        // LinkMovementMethod lets links inside the promo text respond to taps.
        promo.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true);
        showDialog(dialog);
    }

    @Override
    protected @StringRes int getTitleRes() {
        return R.string.pref_fragment_header_help_and_support;
    }
}
