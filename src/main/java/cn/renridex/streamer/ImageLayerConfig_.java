/*
 * Describes the ImageLayerConfig entity to ObjectBox. It holds its names, entity id 3, one
 * Property per field, the factory for ImageLayerConfigCursor, and an IdGetter for the id field.
 * ImageLayerConfigCursor reads each Property's id to tag the values it writes, and the EntityInfo
 * getters return these shared static objects.
 */
package cn.renridex.streamer;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class ImageLayerConfig_ implements EntityInfo<ImageLayerConfig> {
  
  public static final String __DB_NAME = "ImageLayerConfig";

  public static final int __ENTITY_ID = 3;
  
  public static final String __ENTITY_NAME = "ImageLayerConfig";

  public static final Class<ImageLayerConfig> __ENTITY_CLASS = ImageLayerConfig.class;

  public static final CursorFactory<ImageLayerConfig> __CURSOR_FACTORY = new ImageLayerConfigCursor.Factory();
  
  static final ImageLayerConfigIdGetter __ID_GETTER = new ImageLayerConfigIdGetter();


  /**
   * Declared before the Property fields because static initializers run in text order and each
   * Property constructor takes this instance.
   */
  public final static ImageLayerConfig_ __INSTANCE = new ImageLayerConfig_();
  
  public final static Property<ImageLayerConfig> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  public final static Property<ImageLayerConfig> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

  public final static Property<ImageLayerConfig> url = new Property<>(__INSTANCE, 2, 3, String.class, "url");

  /**
   * Position 3 but property id 9, while the fields after it have ids equal to their positions:
   * active is 4/4 and displayPosY is 8/8. The cursor writes using the id, so these two numbers
   * must not be swapped.
   */
  public final static Property<ImageLayerConfig> cacheUrl = new Property<>(__INSTANCE, 3, 9, String.class, "cacheUrl");

  public final static Property<ImageLayerConfig> active = new Property<>(__INSTANCE, 4, 4, boolean.class, "active");

  public final static Property<ImageLayerConfig> zIndex = new Property<>(__INSTANCE, 5, 5, int.class, "zIndex");

  public final static Property<ImageLayerConfig> displaySize = new Property<>(__INSTANCE, 6, 6, float.class, "displaySize");

  public final static Property<ImageLayerConfig> displayPosX = new Property<>(__INSTANCE, 7, 7, float.class, "displayPosX");

  public final static Property<ImageLayerConfig> displayPosY = new Property<>(__INSTANCE, 8, 8, float.class, "displayPosY");

  /**
   * The entries follow positions 0 through 8 as given to each Property above.
   */
  @SuppressWarnings("unchecked")
  public final static Property<ImageLayerConfig>[] __ALL_PROPERTIES = new Property[]{
      id,
      name,
      url,
      cacheUrl,
      active,
      zIndex,
      displaySize,
      displayPosX,
      displayPosY
  };

  public final static Property<ImageLayerConfig> __ID_PROPERTY = id;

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

  @Override
  public Class<ImageLayerConfig> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public Property<ImageLayerConfig>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<ImageLayerConfig> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<ImageLayerConfig> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<ImageLayerConfig> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  /**
   * Returns the public id field. A null object throws NullPointerException.
   */
  static final class ImageLayerConfigIdGetter implements IdGetter<ImageLayerConfig> {
    @Override
    public long getId(ImageLayerConfig object) {
      return object.id;
    }
  }
 
}
