/*
 * Stored image layer: id, name, two URLs, an active flag, a stacking index, and a float display
 * size and position.
 */
package cn.renridex.streamer;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class ImageLayerConfig {
    @Id
    public long id;

    public String name;

    public String url;

    public String cacheUrl;

    public boolean active;

    public int zIndex;
    public float displaySize;
    public float displayPosX;
    public float displayPosY;
}
