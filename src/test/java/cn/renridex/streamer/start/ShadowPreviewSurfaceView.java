package cn.renridex.streamer.start;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Device stand-in: a SurfaceView that has a surface while it is shown in a window, as on a phone.
 * After a layout that shows it, its holder's callbacks get surfaceCreated and surfaceChanged (with
 * the laid-out size); when it is hidden or leaves the window, surfaceDestroyed. Robolectric's own
 * SurfaceView never has a surface.
 */
@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final PreviewHolder holder = new PreviewHolder();
    private boolean listening;

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // onAttachedToWindow runs on every attach, so this flag keeps the layout and detach
        // listeners from being added a second time when the view is attached again.
        if (!listening) {
            listening = true;
            // after the layout pass, not inside it: a callback may bind a service, which runs the looper
            view.getViewTreeObserver().addOnGlobalLayoutListener(() -> view.post(this::sync));
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    holder.destroy();
                }
            });
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /**
     * Hidden or zero-sized views lose the surface. A first show creates one. A later layout
     * reports surfaceChanged only if the size differs, so repeated layouts at the same size send
     * no callbacks.
     */
    private void sync() {
        boolean shown = view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
        if (!shown) {
            holder.destroy();
        } else if (holder.surface == null) {
            holder.create(view.getWidth(), view.getHeight());
        } else if (holder.width != view.getWidth() || holder.height != view.getHeight()) {
            holder.changed(view.getWidth(), view.getHeight());
        }
    }

    /** The holder with the surface; its callbacks are those Robolectric's holder keeps. */
    static final class PreviewHolder extends FakeSurfaceHolder {
        private Surface surface;
        private int width;
        private int height;

        void create(int w, int h) {
            surface = new Surface(new SurfaceTexture(0));
            // The callbacks are iterated over a copy, so a callback that adds or removes a
            // callback during the loop does not disturb it.
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceCreated(this);
            }
            // As on a device, surfaceCreated is always followed by surfaceChanged with the
            // laid-out size.
            changed(w, h);
        }

        void changed(int w, int h) {
            width = w;
            height = h;
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
            }
        }

        void destroy() {
            // This returns without callbacks when there is no surface, so being hidden and then
            // detached sends surfaceDestroyed only once.
            if (surface == null) {
                return;
            }
            for (Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceDestroyed(this);
            }
            // The surface is released only after every callback has had surfaceDestroyed, since
            // callbacks may still use it there.
            surface.release();
            surface = null;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            // Before the first create, width and height are 0, so this frame is empty.
            return new Rect(0, 0, width, height);
        }
    }
}
