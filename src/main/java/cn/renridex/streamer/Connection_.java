/*
 * Describes the Connection entity to ObjectBox. It holds the database and entity names, the entity
 * id, one Property descriptor per stored field, the factory that builds ConnectionCursor
 * instances, and an IdGetter that reads the id field. The EntityInfo getters at the bottom return
 * these shared static values and never build new ones. Each Property's id is the number a cursor
 * uses to tag the value it writes for that field. The Property objects are also the handles used
 * to build queries on Connection.
 */
package cn.renridex.streamer;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Connection_ implements EntityInfo<Connection> {

public static final String __DB_NAME = "Connection";

/**
 * Entity id 1 in the model. IncomingConnection uses 2 and ImageLayerConfig uses 3, so each entity
 * keeps its own number.
 */
public static final int __ENTITY_ID = 1;
  
public static final String __ENTITY_NAME = "Connection";

public static final Class<Connection> __ENTITY_CLASS = Connection.class;

public static final CursorFactory<Connection> __CURSOR_FACTORY = new ConnectionCursor.Factory();
  
static final ConnectionIdGetter __ID_GETTER = new ConnectionIdGetter();


/**
 * Keep this above the Property fields. Static fields initialize in text order, and every Property
 * constructor below needs this instance to already exist.
 */
public final static Connection_ __INSTANCE = new Connection_();
  
/**
 * The arguments are the owning entity, the position in __ALL_PROPERTIES, the property id, the Java
 * type and the name. The extra true and "id" mark this as the id property and give its database
 * name.
 */
public final static Property<Connection> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

public final static Property<Connection> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

public final static Property<Connection> url = new Property<>(__INSTANCE, 2, 3, String.class, "url");

public final static Property<Connection> mode = new Property<>(__INSTANCE, 3, 4, int.class, "mode");

public final static Property<Connection> active = new Property<>(__INSTANCE, 4, 5, boolean.class, "active");

public final static Property<Connection> username = new Property<>(__INSTANCE, 5, 6, String.class, "username");

public final static Property<Connection> password = new Property<>(__INSTANCE, 6, 7, String.class, "password");

public final static Property<Connection> auth = new Property<>(__INSTANCE, 7, 8, int.class, "auth");

public final static Property<Connection> passphrase = new Property<>(__INSTANCE, 8, 9, String.class, "passphrase");

public final static Property<Connection> pbkeylen = new Property<>(__INSTANCE, 9, 10, int.class, "pbkeylen");

public final static Property<Connection> latency = new Property<>(__INSTANCE, 10, 11, int.class, "latency");

public final static Property<Connection> maxbw = new Property<>(__INSTANCE, 11, 12, int.class, "maxbw");

public final static Property<Connection> streamid = new Property<>(__INSTANCE, 12, 13, String.class, "streamid");

public final static Property<Connection> srtMode = new Property<>(__INSTANCE, 13, 14, int.class, "srtMode");

/**
 * Position 14 but property id 16, while ristProfile at position 15 has id 15. Ids do not follow
 * positions, so look a property up by its id field, not by its array index.
 */
public final static Property<Connection> retransmitalgo = new Property<>(__INSTANCE, 14, 16, int.class, "retransmitalgo");

public final static Property<Connection> ristProfile = new Property<>(__INSTANCE, 15, 15, int.class, "ristProfile");

/**
 * The order matches the position arguments 0 through 15 given to the Property constructors above.
 */
@SuppressWarnings("unchecked")
public final static Property<Connection>[] __ALL_PROPERTIES = new Property[]{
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
    ristProfile
};

public final static Property<Connection> __ID_PROPERTY = id;

@Override
public Class<Connection> getEntityClass() {
  return __ENTITY_CLASS;
}

@Override
public Property<Connection>[] getAllProperties() {
  return __ALL_PROPERTIES;
}

@Override
public Property<Connection> getIdProperty() {
  return __ID_PROPERTY;
}

@Override
public IdGetter<Connection> getIdGetter() {
  return __ID_GETTER;
}

@Override
public CursorFactory<Connection> getCursorFactory() {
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
 * Reads the public id field directly, so a null object throws NullPointerException. An object
 * whose id was never set returns the long default of 0.
 */
static final class ConnectionIdGetter implements IdGetter<Connection> {
  @Override
  public long getId(Connection object) {
    return object.id;
  }
}
 
}
