// Stand-in for the GL renderer's window surface (an EGL surface over an Android Surface). There is
// no EGL here and nothing is drawn. A swap hands one frame to whatever consumes the Surface (an
// encoder's input surface takes it as one frame to encode) with the presentation time set before
// it, or the current System.nanoTime() when none was set, as EGL stamps such a frame.
package com.dorsara.libstream.gles;

import android.view.Surface;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class WindowSurface {
    /**
     * The consumer side of a Surface (e.g. a video encoder's input surface).
     */
    public interface FrameConsumer {
        void onFrame(long presentationTimeNs);
    }

    private static final Map<Surface, FrameConsumer> CONSUMERS = Collections.synchronizedMap(new WeakHashMap<>());

    private Surface mSurface;
    private final boolean mReleaseSurface;
    private long mPresentationTimeNs = -1;

    /**
     * Connects a Surface to what consumes its frames; null disconnects it.
     */
    public static void setFrameConsumer(Surface surface, FrameConsumer consumer) {
        if (consumer == null) {
            CONSUMERS.remove(surface);
        } else {
            CONSUMERS.put(surface, consumer);
        }
    }

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        if (surface == null) {
            throw new IllegalArgumentException("null surface");
        }
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
    }

    /**
     * The presentation time of the next frame swapped, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        mPresentationTimeNs = nsecs;
    }

    public boolean swapBuffers() {
        Surface surface = mSurface;
        if (surface == null || !surface.isValid()) {
            return false;
        }
        long pts = mPresentationTimeNs >= 0 ? mPresentationTimeNs : System.nanoTime();
        mPresentationTimeNs = -1;
        FrameConsumer consumer = CONSUMERS.get(surface);
        if (consumer != null) {
            consumer.onFrame(pts);
        }
        return true;
    }

    public void release() {
        if (mSurface != null && mReleaseSurface) {
            mSurface.release();
        }
        mSurface = null;
    }
}
