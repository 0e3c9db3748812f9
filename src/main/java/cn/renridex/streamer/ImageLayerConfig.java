package cn.renridex.streamer;

/**
 * Stored image layer record. put() writes the assigned id back into id.
 */
public class ImageLayerConfig {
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
