package cn.renridex.streamer.overlay;

/**
 * Results of an OverlayLoader run, one call per layer and then the completion. The calls come on
 * the loader's own thread, not the main thread.
 */
public interface OverlayLoaderListener {
    /**
     * Called last, after the calls for every layer and only when the run was not cancelled;
     * mLoaded is complete by then.
     */
    void onImageLoadComplete(OverlayLoader overlayLoader);

    void onImageLoaded(String layerName);

    void onLoadError(String layerName, String error);
}
