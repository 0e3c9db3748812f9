/*
 * Backs the base connection list with IncomingConnection records stored in ObjectBox. The base
 * class calls these hooks to list the records sorted by name, count the active ones, hand the
 * record being edited over through DataHolder.EDITED_CONNECTION, and save an active flag that was
 * toggled. connMax limits the number of active connections to a single one.
 */
package cn.renridex.streamer.preference;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.IncomingConnection_;
import cn.renridex.streamer.ObjectBox;
import cn.renridex.streamer.R;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceFragmentIncomingConnection extends PreferenceFragmentConnection {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // base class implementations
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected List<Connection> get() {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // Copied into a list of Connection because the base class works with the common supertype.
        return new ArrayList<>(box.query().order(IncomingConnection_.name).build().find());
    }

    @Override
    protected long activeNum() {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        QueryBuilder<IncomingConnection> builder = box.query().equal(IncomingConnection_.active, true);
        // Counts active records by fetching only their ids, so no entities are loaded.
        return builder.build().findIds().length;
    }

    @Override
    protected void setEdited(String key) {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // The key is the record id as a string; the record is placed in DataHolder for the editor
        // screen to read.
        Connection incoming = box.get(Long.parseLong(key));
        DataHolder.getInstance().put(DataHolder.EDITED_CONNECTION, incoming);
    }

    @Override
    protected void put(String key, boolean value) {
        // Loads the record, changes only its active flag and writes it back, which updates the
        // existing row.
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        IncomingConnection incoming = box.get(Long.parseLong(key));
        incoming.active = value;
        box.put(incoming);
    }

    // only one incoming connection is allowed
    @Override
    protected int connMax() {
        return 1;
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
        return R.string.pref_activity_header_incoming_connections;
    }
}
