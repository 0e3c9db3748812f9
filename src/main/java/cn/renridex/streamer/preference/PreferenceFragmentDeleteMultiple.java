/*
 * Shows every stored Connection, sorted by name, as an unchecked checkbox with its URL as the
 * summary. The checked ids go to delete, which removes them from the ObjectBox box in one call.
 * The base class supplies the change listener and the rest of the flow, and the texts for its
 * confirmation come from getCnfTitle and getCnfBody.
 */
package cn.renridex.streamer.preference;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.Connection_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.List;

public class PreferenceFragmentDeleteMultiple extends PreferenceFragmentBaseDeleteMultiple {
    @Override
    protected void loadItems() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Rows are rebuilt from the database on each load, so removed connections disappear.
        preferenceScreen.removeAll();
        List<Connection> connectionList = get();
        // With nothing left to delete, the fragment pops itself off the back stack at once and
        // skips the base loading.
        if (connectionList.size() == 0) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
            return;
        }
        for (Connection connection : connectionList) {
            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(ctx);
            checkBoxPreference.setTitle(connection.name);
            // The key holds the decimal Connection id.
            checkBoxPreference.setKey(Long.toString(connection.id));
            checkBoxPreference.setSummary(connection.url);
            checkBoxPreference.setChecked(false);
            // Not persisted, so the checked state lives only on screen and each load starts with
            // every box unchecked.
            checkBoxPreference.setPersistent(false);
            checkBoxPreference.setOnPreferenceChangeListener(mChangeListener);
            preferenceScreen.addPreference(checkBoxPreference);
        }
        // Called last, so the base step runs after all checkboxes are in place.
        super.loadItems();
    }

    protected List<Connection> get() {
        Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
        QueryBuilder<Connection> builder = connectionBox.query().order(Connection_.name);
        return builder.build().find();
    }


    @Override
    protected void delete(List<Long> idsToDelete) {
        Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
        connectionBox.removeByIds(idsToDelete);
    }

    @Override
    int getCnfBody() {
        return R.string.delete_connections_cnf_text;
    }

    @Override
    int getCnfTitle() {
        return R.string.delete_connections_cnf_title;
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connection_manager;
    }
}
