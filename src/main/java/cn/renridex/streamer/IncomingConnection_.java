/*
 * Describes the IncomingConnection entity to ObjectBox. It holds its names, entity id 2, seventeen
 * Property descriptors, the factory for IncomingConnectionCursor, and an IdGetter for the id
 * field. The first sixteen properties repeat Connection's fields by name, and buffering comes
 * last. IncomingConnectionCursor reads each Property's id when writing values, and the EntityInfo
 * getters return these shared static objects without copying.
 */
package cn.renridex.streamer;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class IncomingConnection_ implements EntityInfo<IncomingConnection> {

public static final String __DB_NAME = "IncomingConnection";

/**
 * Entity id 2, distinct from Connection's 1 and ImageLayerConfig's 3.
 */
public static final int __ENTITY_ID = 2;
  
public static final String __ENTITY_NAME = "IncomingConnection";

public static final Class<IncomingConnection> __ENTITY_CLASS = IncomingConnection.class;

public static final CursorFactory<IncomingConnection> __CURSOR_FACTORY = new IncomingConnectionCursor.Factory();
  
static final IncomingConnectionIdGetter __ID_GETTER = new IncomingConnectionIdGetter();


/**
 * Placed above the Property fields because static fields initialize in text order and every
 * Property constructor receives this instance.
 */
public final static IncomingConnection_ __INSTANCE = new IncomingConnection_();
  
public final static Property<IncomingConnection> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

public final static Property<IncomingConnection> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

public final static Property<IncomingConnection> url = new Property<>(__INSTANCE, 2, 3, String.class, "url");

public final static Property<IncomingConnection> mode = new Property<>(__INSTANCE, 3, 4, int.class, "mode");

public final static Property<IncomingConnection> active = new Property<>(__INSTANCE, 4, 5, boolean.class, "active");

public final static Property<IncomingConnection> username = new Property<>(__INSTANCE, 5, 6, String.class, "username");

public final static Property<IncomingConnection> password = new Property<>(__INSTANCE, 6, 7, String.class, "password");

public final static Property<IncomingConnection> auth = new Property<>(__INSTANCE, 7, 8, int.class, "auth");

public final static Property<IncomingConnection> passphrase = new Property<>(__INSTANCE, 8, 9, String.class, "passphrase");

public final static Property<IncomingConnection> pbkeylen = new Property<>(__INSTANCE, 9, 10, int.class, "pbkeylen");

public final static Property<IncomingConnection> latency = new Property<>(__INSTANCE, 10, 11, int.class, "latency");

public final static Property<IncomingConnection> maxbw = new Property<>(__INSTANCE, 11, 12, int.class, "maxbw");

public final static Property<IncomingConnection> streamid = new Property<>(__INSTANCE, 12, 13, String.class, "streamid");

public final static Property<IncomingConnection> srtMode = new Property<>(__INSTANCE, 13, 14, int.class, "srtMode");

/**
 * Position 14 but property id 17. Connection's retransmitalgo uses id 16, so the same field name
 * does not share an id across the two entities. Keep the cursor tied to this id, not to
 * Connection_'s.
 */
public final static Property<IncomingConnection> retransmitalgo = new Property<>(__INSTANCE, 14, 17, int.class, "retransmitalgo");

public final static Property<IncomingConnection> ristProfile = new Property<>(__INSTANCE, 15, 15, int.class, "ristProfile");

/**
 * Position 16 with property id 16. It is the only field not inherited from Connection.
 */
public final static Property<IncomingConnection> buffering = new Property<>(__INSTANCE, 16, 16, int.class, "buffering");

/**
 * The entries follow positions 0 through 16 as passed to each Property above.
 */
@SuppressWarnings("unchecked")
public final static Property<IncomingConnection>[] __ALL_PROPERTIES = new Property[]{
    id,
    name,
    url,
    mode,
    active,
    username,
    password,
    auth,
    passphrase,
    pbkeylen,
    latency,
    maxbw,
    streamid,
    srtMode,
    retransmitalgo,
    ristProfile,
    buffering
};

public final static Property<IncomingConnection> __ID_PROPERTY = id;

@Override
public Class<IncomingConnection> getEntityClass() {
  return __ENTITY_CLASS;
}

@Override
public Property<IncomingConnection>[] getAllProperties() {
  return __ALL_PROPERTIES;
}

@Override
public Property<IncomingConnection> getIdProperty() {
  return __ID_PROPERTY;
}

@Override
public IdGetter<IncomingConnection> getIdGetter() {
  return __ID_GETTER;
}

@Override
public CursorFactory<IncomingConnection> getCursorFactory() {
  return __CURSOR_FACTORY;
}

@Override
public String getDbName() {
  return __DB_NAME;
}

@Override
public int getEntityId() {
  return __ENTITY_ID;
}

@Override
public String getEntityName() {
  return __ENTITY_NAME;
}

/**
 * Reads the public id field directly. A null object throws NullPointerException.
 */
static final class IncomingConnectionIdGetter implements IdGetter<IncomingConnection> {
  @Override
  public long getId(IncomingConnection object) {
    return object.id;
  }
}
 
}
