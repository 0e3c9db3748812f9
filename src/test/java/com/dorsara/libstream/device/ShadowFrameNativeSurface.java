package com.dorsara.libstream.device;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * With GraphicsMode NATIVE (the start's, for window pictures): a Surface made from a SurfaceTexture
 * (a camera's output, an encoder's input, a preview) is valid until released and knows its texture,
 * as with the legacy graphics shadows, and a frame drawn into it (unlockCanvasAndPost, as a USB
 * camera's library does) reaches that texture. Robolectric's native Surface has none of this.
 */
@Implements(Surface.class)
public class ShadowFrameNativeSurface extends ShadowNativeSurface {
    /** Handles of our own, below any native pointer. */
    private static final AtomicLong NEXT = new AtomicLong(Long.MIN_VALUE / 2);
    private static final Map<Long, SurfaceTexture> TEXTURES = new ConcurrentHashMap<>();
    @RealObject
    private Surface realSurface;

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        long handle = NEXT.incrementAndGet();
        TEXTURES.put(handle, texture);
        return handle;
    }

    @Implementation
    protected static boolean nativeIsValid(long handle) {
        return TEXTURES.containsKey(handle) || (handle > 0 && ShadowNativeSurface.nativeIsValid(handle));
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        if (TEXTURES.remove(handle) == null && handle > 0) {
            ShadowNativeSurface.nativeRelease(handle);
        }
    }

    @Implementation
    protected static long nativeLockCanvas(long handle, Canvas canvas, Rect dirty) {
        return TEXTURES.containsKey(handle) ? handle : ShadowNativeSurface.nativeLockCanvas(handle, canvas, dirty);
    }

    @Override
    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        SurfaceTexture texture = textureOf(realSurface);
        if (texture == null) {
            super.unlockCanvasAndPost(canvas);
            return;
        }
        ReflectionHelpers.setField(realSurface, "mLockedObject", 0L);
        ((ShadowFrameSurfaceTexture) Shadow.extract(texture)).postFrame(System.nanoTime());
    }

    /** The texture behind a surface, with either graphics mode; null when it has none. */
    public static SurfaceTexture textureOf(Surface surface) {
        Object shadow = Shadow.extract(surface);
        if (shadow instanceof ShadowSurface) {
            return ((ShadowSurface) shadow).getSurfaceTexture();
        }
        Long handle = ReflectionHelpers.getField(surface, "mNativeObject");
        return handle == null ? null : TEXTURES.get(handle);
    }
}
