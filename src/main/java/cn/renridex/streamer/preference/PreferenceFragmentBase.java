package cn.renridex.streamer.preference;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;
import cn.renridex.streamer.cameramanager.CameraInfo;
import cn.renridex.streamer.cameramanager.CameraManager;

import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * Base of every settings page: follows the default SharedPreferences while resumed, titles the
 * activity, and builds the button and hint rows the pages add in code.
 */
public abstract class PreferenceFragmentBase extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The one dialog this page shows at a time.
     */
    private AlertDialog mDialog;

    protected Context getCtx() {
        // Before API 23 the activity is used as the context.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getContext() : getActivity();
    }

    /**
     * The page title; the root page keeps the app name.
     */
    protected @StringRes int getTitleRes() {
        return R.string.app_name;
    }

    protected boolean isIncomingConnection() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context ctx = getCtx();
        if (ctx == null) return;
        // Registered here and unregistered in onPause, so summaries follow changes only while the
        // page is visible.
        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getTitleRes());
        }
        // The connection wizard leaves its notice for the page it returns to.
        DataHolder holder = DataHolder.getInstance();
        // The notice is shown once and then cleared, so the next page does not repeat it.
        if (holder.postWizardNotice != null) {
            showToast(holder.postWizardNotice);
            holder.postWizardNotice = null;
        }
    }

    @Override
    public void onPause() {
        Context ctx = getCtx();
        if (ctx != null) {
            PreferenceManager.getDefaultSharedPreferences(ctx).unregisterOnSharedPreferenceChangeListener(this);
        }
        // The dialog is dismissed on pause, so none outlives the visible page.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // super.onPause runs after the own cleanup.
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSummary(key);
    }

    /**
     * A list shows its chosen entry, a text field its text; other preferences are left as they are.
     * Clearing the preferences reports a null key, which is ignored.
     */
    protected void updateSummary(String key) {
        if (key == null) return;
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            // getEntry is null when the stored value is not among the entries, which leaves the
            // summary empty.
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(((EditTextPreference) preference).getText());
        }
    }

    protected Preference buttonPreference(Context context, String key, @StringRes int title,
                                          Preference.OnPreferenceClickListener listener) {
        return buttonPreference(context, key, context.getString(title), listener);
    }

    protected Preference buttonPreference(Context context, String key, CharSequence title,
                                          Preference.OnPreferenceClickListener listener) {
        Preference preference = new Preference(context);
        preference.setKey(key);
        preference.setTitle(title);
        // Buttons and hints are not persistent, so they never write to SharedPreferences.
        preference.setPersistent(false);
        preference.setOnPreferenceClickListener(listener);
        return preference;
    }

    /**
     * A row that only shows text as its summary; showIcon marks it with the info icon.
     */
    protected Preference hintPreference(Context context, String key, @StringRes int summary,
                                        boolean showIcon) {
        Preference preference = new Preference(context);
        preference.setKey(key);
        preference.setSummary(summary);
        preference.setPersistent(false);
        if (showIcon) {
            preference.setIcon(android.R.drawable.ic_dialog_info);
        }
        return preference;
    }

    /**
     * Only one dialog is shown at a time; it is dismissed when the page pauses.
     */
    protected void showDialog(AlertDialog.Builder builder) {
        if (mDialog != null) {
            // An open dialog is dismissed before the new one replaces it.
            mDialog.dismiss();
        }
        mDialog = builder.show();
    }

    protected void showToast(String message) {
        Context ctx = getCtx();
        if (ctx != null) {
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
        }
    }

    protected void showToast(@StringRes int message) {
        Context ctx = getCtx();
        if (ctx != null) {
            showToast(ctx.getString(message));
        }
    }

    protected void showRestartDialog(@StringRes int message) {
        FragmentActivity activity = getActivity();
        // Nothing is shown when the page is hosted by another activity than SettingsActivity.
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).showRestartDialog(message);
        }
    }

    protected void quitApp() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).quitApp();
        }
    }

    protected void openLink(@StringRes int url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url))));
        } catch (ActivityNotFoundException ignored) {
            // No app can open the link.
        }
    }

    /**
     * The only way into the connection wizard; two-pane layouts open it through its tablet holder.
     */
    protected void openConnectionWizard(boolean incoming) {
        Context ctx = getCtx();
        if (ctx == null) return;
        // has_two_panes is a resource flag, so the choice follows the current configuration.
        Class<?> wizard = ctx.getResources().getBoolean(R.bool.has_two_panes)
                ? ConnectionWizardTabletHolder.class : ConnectionWizard.class;
        Intent intent = new Intent(ctx, wizard);
        // The wizard reads this flag to set up a talkback source instead of an outgoing
        // connection.
        intent.putExtra(ConnectionWizard.INCOMING_CONNECTION, incoming);
        startActivity(intent);
    }

    /**
     * Shares the camera list, as JSON, through ACTION_SEND.
     */
    protected void sendCameraInfo() {
        Context ctx = getCtx();
        if (ctx == null) return;
        List<CameraInfo> cameras = CameraManager.getCameraList(ctx, SettingsUtils.isUsingCamera2(ctx));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // Pretty-printed JSON of the same camera list the streamer would use, camera2 or not.
        intent.putExtra(Intent.EXTRA_TEXT, new GsonBuilder().setPrettyPrinting().create().toJson(cameras));
        try {
            startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException ignored) {
            // Nothing can receive the text.
        }
    }
}
