/*
 * Supplies the incoming-connection data to the base multi-delete screen. get lists the
 * IncomingConnection records sorted by name for selection, and delete removes the selected ids
 * from ObjectBox.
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

public final class PreferenceFragmentIncomingDeleteMultiple extends PreferenceFragmentDeleteMultiple {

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
    protected void delete(List<Long> delete) {
        Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
        // Removes all the selected records in one call by their ids.
        box.removeByIds(delete);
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
