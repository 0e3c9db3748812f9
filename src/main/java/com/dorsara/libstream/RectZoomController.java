/*
 * Turns the inherited zoom factor into a crop rectangle centered on the crop region's size, and
 * passes each rectangle to a listener whenever the zoom is applied.
 */
package com.dorsara.libstream;

import android.graphics.Rect;

class RectZoomController extends ZoomBase {
    private ZoomRectListener listener;
    private Rect cropRegion;

    interface ZoomRectListener {
        void zoomStep(Rect rect);
    }

    RectZoomController(ZoomRectListener listener) {
        this.listener = listener;
    }

    void setCropRegion(Rect cropRegion) {
        this.cropRegion = cropRegion;
    }

    @Override
    protected void applyZoom() {
        super.applyZoom();
        listener.zoomStep(computeZoomRect());
    }

    /**
     * Needs setCropRegion first; the center comes from width and height alone, so coordinates
     * start at 0 rather than at the region's left and top.
     */
    Rect computeZoomRect() {
        int centerX = cropRegion.width() / 2;
        int centerY = cropRegion.height() / 2;
        // With width 4000 at zoom 2, delta is 1000, giving left 1000 and right 3000.
        int deltaX = Math.round(cropRegion.width() * 0.5f / zoom);
        int deltaY = Math.round(cropRegion.height() * 0.5f / zoom);

        return new Rect(
                centerX - deltaX,
                centerY - deltaY,
                centerX + deltaX,
                centerY + deltaY
        );
    }

}
