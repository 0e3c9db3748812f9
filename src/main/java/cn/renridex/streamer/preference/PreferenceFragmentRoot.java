/*
 * Shows the top-level settings screen by inflating the root preference XML, with no listeners or
 * summary logic of its own.
 */
package cn.renridex.streamer.preference;

import android.os.Bundle;

import cn.renridex.streamer.R;

public final class PreferenceFragmentRoot extends PreferenceFragmentBase {
    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        setPreferencesFromResource(R.xml.prefs_root, rootKey);
    }
}
