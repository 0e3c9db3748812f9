/*
 * Writes Connection objects into the ObjectBox store at the cursor level. The nested Factory
 * creates a cursor for each transaction, and the static __ID_ fields cache each property's id from
 * Connection_. put splits the entity across three native collect calls: strings first, then ints,
 * and finally the remaining ints and the boolean together with the entity id. The last call
 * returns the stored id, which put writes back into the entity.
 */
package cn.renridex.streamer;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * ObjectBox generated Cursor implementation for "Connection".
 * Note that this is a low-level class: usually you should stick to the Box class.
 */
public final class ConnectionCursor extends Cursor<Connection> {
  static final class Factory implements CursorFactory<Connection> {
    @Override
    public Cursor<Connection> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new ConnectionCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }

  /**
   * Reads entity.id for getId.
   */
  private static final Connection_.ConnectionIdGetter ID_GETTER = Connection_.__ID_GETTER;

  private static final int __ID_name = Connection_.name.id;
  private static final int __ID_url = Connection_.url.id;
  private static final int __ID_mode = Connection_.mode.id;
  private static final int __ID_active = Connection_.active.id;
  private static final int __ID_username = Connection_.username.id;
  private static final int __ID_password = Connection_.password.id;
  private static final int __ID_auth = Connection_.auth.id;
  private static final int __ID_passphrase = Connection_.passphrase.id;
  private static final int __ID_pbkeylen = Connection_.pbkeylen.id;
  private static final int __ID_latency = Connection_.latency.id;
  private static final int __ID_maxbw = Connection_.maxbw.id;
  private static final int __ID_streamid = Connection_.streamid.id;
  private static final int __ID_srtMode = Connection_.srtMode.id;
  private static final int __ID_retransmitalgo = Connection_.retransmitalgo.id;
  private static final int __ID_ristProfile = Connection_.ristProfile.id;

  public ConnectionCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, Connection_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(Connection entity) {
    return ID_GETTER.getId(entity);
  }

  /**
   * Puts an object into its box.
   *
   * @return The ID of the object within its box.
   */
  @Override
  public long put(Connection entity) {
    String name = entity.name;
    // A null string is passed with property id 0, the same value used for the unused padding slots
    // below, so the call treats that slot as empty.
    int __id1 = name != null ? __ID_name : 0;
    String url = entity.url;
    int __id2 = url != null ? __ID_url : 0;
    String username = entity.username;
    int __id5 = username != null ? __ID_username : 0;
    String password = entity.password;
    int __id6 = password != null ? __ID_password : 0;
    collect400000(cursor, 0, 1, __id1, name, __id2, url, __id5, username, __id6, password);
    String passphrase = entity.passphrase;
    int __id8 = passphrase != null ? __ID_passphrase : 0;
    String streamid = entity.streamid;
    int __id12 = streamid != null ? __ID_streamid : 0;
    // Second batch: passphrase and streamid, two empty string slots, six int properties and two
    // empty int slots.
    collect313311(cursor, 0, 0,
            __id8, passphrase, __id12, streamid, 0, null, 0, null,
            __ID_mode, entity.mode,
            __ID_auth, entity.auth,
            __ID_pbkeylen, entity.pbkeylen,
            __ID_latency, entity.latency,
            __ID_maxbw, entity.maxbw,
            __ID_srtMode, entity.srtMode,
            0, 0, 0, 0);
    // Final batch: the entity id plus retransmitalgo, ristProfile and active stored as 1 or 0. The
    // return value is the id under which the record was stored.
    long __assignedId = collect004000(cursor, entity.id, 2,
            __ID_retransmitalgo, entity.retransmitalgo,
            __ID_ristProfile, entity.ristProfile,
            __ID_active, entity.active ? 1 : 0,
            0, 0);
    // The id is written back so that a later put of the same object updates this record instead of
    // adding another.
    entity.id = __assignedId;
    return __assignedId;
  }
}
