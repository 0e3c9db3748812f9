/*
 * Loads the display preferences and keeps the safe-margin entries in step with the
 * show-safe-margins switch. The ratio list and the indent slider are visible only while that
 * switch is on, and the ratio list's summary names the selected ratios. updateSafeMargins runs
 * once at creation and again whenever either of the two safe-margin keys changes.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import cn.renridex.streamer.R;
import cn.renridex.streamer.SettingsUtils;

import java.util.Set;

/**
 * A {@code PreferenceFragment} for modifying {@code Display} preferences.
 */
public final class PreferenceFragmentDisplay extends PreferenceFragmentBase {


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_display, rootKey);
        Context ctx = getCtx();
        if (ctx == null) return;
        updateSafeMargins(ctx);
    }

    private void updateSafeMargins(Context ctx) {
        SwitchPreference show_safe_margins = findPreference(getString(R.string.show_safe_margins_key));
        MultiSelectListPreference safe_margins_ratios = findPreference(getString(R.string.safe_margins_ratios_key));
        SeekBarPreference safe_margin_indent = findPreference(getString(R.string.safe_margin_indent_key));
        // Nothing is updated unless all three preferences exist on the screen.
        if (show_safe_margins != null && safe_margins_ratios != null && safe_margin_indent != null) {
            Set<String> safeMarginsRatiosSet = SettingsUtils.safeMarginsRatios(ctx);
            Resources res = ctx.getResources();
            // The arrays are used in parallel: values[i] is the stored value and entries[i] is its
            // label.
            String[] values = res.getStringArray(R.array.safe_margins_ratios_values);
            String[] entries = res.getStringArray(R.array.safe_margins_ratios_entries);
            StringBuilder summary = new StringBuilder();
            // Walks the values in array order, so the summary follows the array and not the set.
            // For example, with values a, b, c and a stored set holding c and a, the summary is
            // the label for a, then ", ", then the label for c. An empty set gives an empty
            // summary.
            for (int i = 0; i < values.length; i++) {
                if (safeMarginsRatiosSet.contains(values[i])) {
                    if (summary.length() > 0) {
                        summary.append(", ");
                    }
                    summary.append(entries[i]);
                }
            }
            safe_margins_ratios.setSummary(summary.toString());
            safe_margins_ratios.setVisible(show_safe_margins.isChecked());
            safe_margin_indent.setVisible(show_safe_margins.isChecked());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base handling runs before the safe-margin refresh.
        super.onSharedPreferenceChanged(sharedPreferences, key);
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        // Only these two keys affect the summary or the visibility.
        if (ctx.getString(R.string.show_safe_margins_key).equals(key) ||
                ctx.getString(R.string.safe_margins_ratios_key).equals(key)) {
            updateSafeMargins(ctx);
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_display;
    }
}
