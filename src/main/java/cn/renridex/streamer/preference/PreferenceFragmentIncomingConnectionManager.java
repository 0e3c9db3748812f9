/*
 * Supplies the incoming-connection data to the base connection manager screen. A click on the add
 * entry opens the connection wizard, and a click on any other entry puts the matching
 * IncomingConnection into DataHolder.EDITED_CONNECTION before the base class goes on. get lists
 * the records sorted by name.
 */
package cn.renridex.streamer.preference;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.IncomingConnection_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceFragmentIncomingConnectionManager extends PreferenceFragmentConnectionManager {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // base class implementations
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean preferenceClick(String key) {
        // KEY_ADD is inherited from the base class; only this branch returns true.
        if (key.equals(KEY_ADD)) {
            openConnectionWizard(true);
            return true;
        }

        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // Any other key is the record id as a string, and the record is handed to the editor
        // through DataHolder.
        Connection incoming = box.get(Long.parseLong(key));
        DataHolder.getInstance().put(DataHolder.EDITED_CONNECTION, incoming);
        return false;
    }

    @Override
    protected List<Connection> get() {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        return new ArrayList<>(box.query().order(IncomingConnection_.name).build().find());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // metadata
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isIncomingConnection() {
        return true;
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_incoming_connection_manager;
    }
}
