/*
 * Writes ImageLayerConfig objects for ObjectBox. It caches the property ids from ImageLayerConfig_
 * once, and put sends the field values in two collect calls. The nested Factory is the
 * CursorFactory that ImageLayerConfig_ hands out, creating one cursor per transaction and native
 * handle.
 */
package cn.renridex.streamer;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ImageLayerConfigCursor extends Cursor<ImageLayerConfig> {
    private static final ImageLayerConfig_.ImageLayerConfigIdGetter ID_GETTER = ImageLayerConfig_.__ID_GETTER;
    private static final int __ID_name = ImageLayerConfig_.name.id;
    private static final int __ID_url = ImageLayerConfig_.url.id;
    private static final int __ID_cacheUrl = ImageLayerConfig_.cacheUrl.id;
    private static final int __ID_active = ImageLayerConfig_.active.id;
    private static final int __ID_zIndex = ImageLayerConfig_.zIndex.id;
    private static final int __ID_displaySize = ImageLayerConfig_.displaySize.id;
    private static final int __ID_displayPosX = ImageLayerConfig_.displayPosX.id;
    private static final int __ID_displayPosY = ImageLayerConfig_.displayPosY.id;

    public ImageLayerConfigCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ImageLayerConfig_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ImageLayerConfig entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Null strings are passed with property id 0 so that their slot is left unwritten. The first
     * call passes id 0 and flag 1 to start the put. It carries the three strings, an unused
     * byte-array slot, zIndex and active (as 1 or 0) in long slots, and displaySize in a float
     * slot.
     */
    @Override
    public long put(ImageLayerConfig entity) {
        String name = entity.name;
        int __id_name = name != null ? __ID_name : 0;
        String url = entity.url;
        int __id_url = url != null ? __ID_url : 0;
        String cacheUrl = entity.cacheUrl;
        int __id_cacheUrl = cacheUrl != null ? __ID_cacheUrl : 0;

        collect313311(cursor, 0, 1, __id_name, name, __id_url, url, __id_cacheUrl, cacheUrl, 0, null, __ID_zIndex, entity.zIndex, __ID_active, entity.active ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_displaySize, entity.displaySize, 0, 0);
        // Flag 2 completes the put, and only this call carries the entity id and returns the
        // resulting id. An id of 0 stores a new object. Writing the returned id back means a later
        // put of the same object updates it instead of inserting a copy.
        long __assignedId = collect002033(cursor, entity.id, 2, 0, 0, 0, 0, __ID_displayPosX, entity.displayPosX, __ID_displayPosY, entity.displayPosY, 0, 0, 0, 0, 0, 0, 0, 0);
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements CursorFactory<ImageLayerConfig> {
        @Override
        public Cursor<ImageLayerConfig> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ImageLayerConfigCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
