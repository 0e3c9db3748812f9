/*
 * Lists every stored Connection, read from ObjectBox and sorted by name, as a row that opens
 * PreferenceFragmentConnectionEditor, then adds an add button and an entry that opens a
 * delete-several fragment. The list is rebuilt in onResume, so edits and deletions made in those
 * child fragments show up on return. Clicking a connection row first stores that Connection in the
 * DataHolder singleton under EDITED_CONNECTION and then lets the row open its editor fragment.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.Connection_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.List;

/**
 * The main {@code PreferenceFragment} for managing existing {@link Connection}s.
 */
public class PreferenceFragmentConnectionManager extends PreferenceFragmentBase {
    private final String TAG = "ConnectionManager";
    protected static final String KEY_ADD = "add_connection";
    /**
     * Shared by every connection row and the add button; a preference with no key is treated as
     * unhandled, so its default handling still runs.
     */
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        String key = preference.getKey();
        return (key != null) && preferenceClick(key);
    };

    /**
     * Returns true only for the add button, which consumes the click and opens the wizard. Any
     * other key is a decimal connection id set in onResume, so parsing it gives the box id.
     * Returning false after filling DataHolder leaves the click unhandled, so the row goes on to
     * open the fragment set on it.
     */
    protected boolean preferenceClick(String key) {
        if (key.equals(KEY_ADD)) {
            openConnectionWizard(false);
            return true;
        }
        Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
        Connection connection = connectionBox.get(Long.parseLong(key));
        DataHolder.getInstance().put(DataHolder.EDITED_CONNECTION, connection);

        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource only supplies a root screen; all rows are added in onResume.
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);
    }

    protected List<Connection> get() {
        Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
        QueryBuilder<Connection> builder = connectionBox.query().order(Connection_.name);
        return builder.build().find();
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connection_manager;
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Cleared first so that repeated resumes don't duplicate rows; if the context is gone, the
        // screen stays empty.
        preferenceScreen.removeAll();
        Context ctx = getCtx();
        if (ctx == null) return;

        List<Connection> connectionList = get();
        for (Connection connection : connectionList) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(ctx);
            screen.setFragment(PreferenceFragmentConnectionEditor.class.getName());
            screen.setTitle(connection.name);
            // preferenceClick parses this id back out of the key.
            screen.setKey(Long.toString(connection.id));
            screen.setPersistent(false);
            screen.setOnPreferenceClickListener(mClickListener);
            preferenceScreen.addPreference(screen);
        }
        preferenceScreen.addPreference(buttonPreference(ctx, KEY_ADD, R.string.pref_add_connection_title, mClickListener));
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(ctx);
        // isIncomingConnection from the base class decides which delete fragment this entry opens.
        screen.setFragment(isIncomingConnection() ?
                PreferenceFragmentIncomingDeleteMultiple.class.getName() :
                PreferenceFragmentDeleteMultiple.class.getName());
        screen.setTitle(getString(R.string.delete_multiple));
        screen.setPersistent(false);
        // With no connections the delete entry is still listed but disabled.
        screen.setEnabled(connectionList.size() > 0);
        preferenceScreen.addPreference(screen);
    }
}
