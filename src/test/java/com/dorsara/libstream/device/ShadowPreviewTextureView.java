package com.dorsara.libstream.device;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * A TextureView that gets its SurfaceTexture once a layout shows it, as on a phone's screen
 * (Robolectric draws without the hardware renderer that makes it); the listener hears of it then.
 */
@Implements(TextureView.class)
public class ShadowPreviewTextureView extends ShadowView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        // This replaces the real setter, so the field it would set is set by hand.
        ReflectionHelpers.setField(view, "mListener", listener);
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> view.post(() -> {
            // mSurface, set below, makes later layouts skip this, so the texture comes once;
            // hidden or zero-width views wait.
            if (view.getSurfaceTexture() == null && view.isShown() && view.getWidth() > 0) {
                SurfaceTexture texture = new SurfaceTexture(0);
                ReflectionHelpers.setField(view, "mSurface", texture);
                listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        }));
    }
}
