/*
 * Writes IncomingConnection objects for ObjectBox. It caches the seventeen property ids from
 * IncomingConnection_ and spreads one put over three collect calls that must run in order: start,
 * middle, complete. The nested Factory is the CursorFactory returned by IncomingConnection_.
 */
package cn.renridex.streamer;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class IncomingConnectionCursor extends Cursor<IncomingConnection> {
    private static final IncomingConnection_.IncomingConnectionIdGetter ID_GETTER = IncomingConnection_.__ID_GETTER;
    private static final int __ID_name = IncomingConnection_.name.id;
    private static final int __ID_url = IncomingConnection_.url.id;
    private static final int __ID_mode = IncomingConnection_.mode.id;
    private static final int __ID_active = IncomingConnection_.active.id;
    private static final int __ID_username = IncomingConnection_.username.id;
    private static final int __ID_password = IncomingConnection_.password.id;
    private static final int __ID_auth = IncomingConnection_.auth.id;
    private static final int __ID_passphrase = IncomingConnection_.passphrase.id;
    private static final int __ID_pbkeylen = IncomingConnection_.pbkeylen.id;
    private static final int __ID_latency = IncomingConnection_.latency.id;
    private static final int __ID_maxbw = IncomingConnection_.maxbw.id;
    private static final int __ID_streamid = IncomingConnection_.streamid.id;
    private static final int __ID_srtMode = IncomingConnection_.srtMode.id;
    private static final int __ID_retransmitalgo = IncomingConnection_.retransmitalgo.id;
    private static final int __ID_ristProfile = IncomingConnection_.ristProfile.id;
    private static final int __ID_buffering = IncomingConnection_.buffering.id;

    public IncomingConnectionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, IncomingConnection_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(IncomingConnection entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(IncomingConnection entity) {
        String name = entity.name;
        // For each string, a null value pairs with property id 0 so that its slot is skipped and
        // not stored.
        int __id_name = name != null ? __ID_name : 0;
        String url = entity.url;
        int __id_url = url != null ? __ID_url : 0;
        String username = entity.username;
        int __id_username = username != null ? __ID_username : 0;
        String password = entity.password;
        int __id_password = password != null ? __ID_password : 0;

        // Flag 1 starts the put. This call carries name, url, username and password, with entity
        // id 0 because the id is only sent on the completing call.
        collect400000(cursor, 0, 1, __id_name, name, __id_url, url, __id_username, username, __id_password, password);
        String passphrase = entity.passphrase;
        int __id_passphrase = passphrase != null ? __ID_passphrase : 0;
        String streamid = entity.streamid;
        int __id_streamid = streamid != null ? __ID_streamid : 0;
        // Flag 0 continues the same put. It carries passphrase, streamid, two empty string slots,
        // an empty byte-array slot, mode, auth and pbkeylen in long slots, and latency, maxbw and
        // srtMode in int slots.
        collect313311(cursor, 0, 0, __id_passphrase, passphrase, __id_streamid, streamid, 0, null, 0, null, __ID_mode, entity.mode, __ID_auth, entity.auth, __ID_pbkeylen, entity.pbkeylen, __ID_latency, entity.latency, __ID_maxbw, entity.maxbw, __ID_srtMode, entity.srtMode, 0, 0, 0, 0);
        // Flag 2 completes the put with retransmitalgo, ristProfile, buffering, and active as 1 or
        // 0. Only this call takes entity.id and returns the stored id. An id of 0 creates a new
        // object, and the returned id is written back so that later puts update it.
        long __assignedId = collect004000(cursor, entity.id, 2, __ID_retransmitalgo, entity.retransmitalgo, __ID_ristProfile, entity.ristProfile, __ID_buffering, entity.buffering, __ID_active, entity.active ? 1 : 0);
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements CursorFactory<IncomingConnection> {
        @Override
        public Cursor<IncomingConnection> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new IncomingConnectionCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
