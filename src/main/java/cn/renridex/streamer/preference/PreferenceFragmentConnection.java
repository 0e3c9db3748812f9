/*
 * Lists saved connections as checkboxes that switch each connection's active flag in the ObjectBox
 * database. The change listener caps how many can be active at once, one for incoming and two
 * otherwise, by disabling the remaining unchecked boxes once the cap is reached. Each resume
 * rebuilds the list from the database, which picks up changes made in the editor or manager
 * screens. Choosing a connection stores it in DataHolder and opens the editor fragment.
 */
package cn.renridex.streamer.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.Connection_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;

import io.objectbox.Box;

import java.util.List;

public class PreferenceFragmentConnection extends PreferenceFragmentBase {
    private static final String KEY_ADD = "add_connection";
    private static final String KEY_TUTORIAL = "watch_tutorial";
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, checked) -> {
        String key = preference.getKey();

        if (key == null)
            return false;

        // The listener runs before the new value is stored, so this loop counts checked boxes as
        // they were before the click.
        int num = 0;

        for (int it = 0; it < getPreferenceScreen().getPreferenceCount(); it++) {
            Preference preference1 = getPreferenceScreen().getPreference(it);

            if (preference1 instanceof CheckBoxPreference && ((CheckBoxPreference) preference1).isChecked()) {
                num++;
            }
        }

        num += (boolean) checked ? 1 : -1;
        // Writes the new active flag to the database immediately.
        put(preference.getKey(), (boolean) checked);

        for (int it = 0; it < getPreferenceScreen().getPreferenceCount(); it++) {
            Preference preference1 = getPreferenceScreen().getPreference(it);

            if (preference1 instanceof CheckBoxPreference) {
                // Below the cap, every box is enabled again. At the cap, only unchecked boxes are
                // disabled, excluding the one being toggled, which is still unchecked at this
                // point. Example with a cap of 2: one is checked and a second is checked, so num
                // becomes 2, and every other unchecked box is disabled.
                if (num < connMax()) {
                    preference1.setEnabled(true);
                } else if (
                        !((CheckBoxPreference) preference1).isChecked() &&
                        !key.equals(preference1.getKey())
                ) {
                    preference1.setEnabled(false);
                }
            }
        }

        return true;
    };
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        String key = preference.getKey();

        if (KEY_ADD.equals(key)) {
            openConnectionWizard(isIncomingConnection());
        } else if(KEY_TUTORIAL.equals(key)) {
            openLink(R.string.tutorial_link);
        }

        return false;
    };


    @Override
    public void onCreatePreferences(@Nullable Bundle bundle, @Nullable String s) {
        addPreferencesFromResource(R.xml.pref_dummy);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadConnections();
    }

    private void loadConnections() {
        Context context = getCtx();

        if (context == null)
            return;

        PreferenceScreen screen = getPreferenceScreen();

        // Cleared so that each resume shows current database contents without duplicates.
        screen.removeAll();

        List<Connection> connections = get();
        long connNum = activeNum();

        for (Connection connection: connections) {
            ConnectionPreference preference = new ConnectionPreference(context, key -> {
                FragmentActivity activity = getActivity();

                if (activity == null)
                    return;

                // The editor reads the connection from DataHolder, so it must be stored before the
                // fragment transaction.
                setEdited(key);

                activity.getSupportFragmentManager().beginTransaction().replace(
                        R.id.settings,
                        new PreferenceFragmentConnectionEditor()
                ).addToBackStack(null).commit();
            });

            preference.setTitle(connection.name);
            // The key holds the database id in decimal. setEdited and put parse it back with
            // Long.parseLong.
            preference.setKey(Long.toString(connection.id));
            preference.setSummary(connection.url);
            preference.setChecked(connection.active);

            // When the cap is already reached at load time, only active connections stay
            // toggleable.
            if (connNum >= connMax()) {
                preference.setEnabled(connection.active);
            }

            preference.setPersistent(false);
            preference.setOnPreferenceChangeListener(mChangeListener);
            screen.addPreference(preference);
        }

        screen.addPreference(buttonPreference(context, KEY_ADD, R.string.pref_add_connection_title, mClickListener));

        PreferenceScreen managerScreen = getPreferenceManager().createPreferenceScreen(context);
        // Selecting this screen opens the named fragment class; incoming and outgoing connections
        // have separate managers.
        managerScreen.setFragment(
                isIncomingConnection() ?
                        PreferenceFragmentIncomingConnectionManager.class.getName() :
                        PreferenceFragmentConnectionManager.class.getName()
        );

        managerScreen.setTitle(getString(R.string.pref_connection_manager_title));
        managerScreen.setPersistent(false);
        screen.addPreference(managerScreen);
    }

    protected List<Connection> get() {
        // Sorted by name, which sets the display order of the checkboxes.
        return ObjectBox.get().boxFor(Connection.class).query().order(Connection_.name).build().find();
    }

    protected long activeNum() {
        return ObjectBox.get().boxFor(Connection.class)
                .query()
                .equal(Connection_.active, true)
                .build().findIds().length;
    }

    protected void setEdited(String key) {
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);

        DataHolder.getInstance().put(
                DataHolder.EDITED_CONNECTION,
                box.get(Long.parseLong(key))
        );
    }

    protected void put(String key, boolean active) {
        Box<Connection> box = ObjectBox.get().boxFor(Connection.class);

        Connection connection = box.get(Long.parseLong(key));
        connection.active = active;
        // Saves the changed connection back under the same id.
        box.put(connection);
    }

    protected int connMax() {
        // Maximum number of connections that can be active at the same time.
        return isIncomingConnection() ? 1 : 2;
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connections;
    }
}
