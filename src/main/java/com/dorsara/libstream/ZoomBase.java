package com.dorsara.libstream;

/**
 * A zoom factor (1 = no zoom) that subclasses apply to the camera.
 */
abstract class ZoomBase {
    protected float zoom = 1f;
    protected float maxZoom = 1f;

    float getZoom() {
        return zoom;
    }

    void setMaxZoom(float maxZoom) {
        // A max below 1 becomes 1, so the range 1..maxZoom that zoomTo clamps to is never empty.
        this.maxZoom = Math.max(1f, maxZoom);
    }

    /**
     * Takes the factor as it is and applies it.
     */
    void setZoom(float zoom) {
        this.zoom = zoom;
        applyZoom();
    }

    /**
     * Applies the factor, kept within 1..maxZoom.
     */
    void zoomTo(float zoom) {
        setZoom(Math.max(1f, Math.min(zoom, maxZoom)));
    }

    /**
     * Empty here; setZoom calls it after every change of the factor.
     */
    protected void applyZoom() {
    }
}
