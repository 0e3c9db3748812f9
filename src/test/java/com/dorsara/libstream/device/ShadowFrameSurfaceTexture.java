package com.dorsara.libstream.device;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/**
 * A SurfaceTexture that receives frames (from a camera): each frame calls its frame listener, and
 * updateTexImage() latches the newest one with its timestamp.
 */
@Implements(SurfaceTexture.class)
public class ShadowFrameSurfaceTexture extends ShadowSurfaceTexture {
    @RealObject
    private SurfaceTexture realTexture;
    private long queuedTimestamp = -1;
    private long timestamp;
    private volatile boolean released;

    /**
     * A frame taken at timestampNs arrives; false once the texture is released.
     */
    public boolean postFrame(long timestampNs) {
        if (released) {
            return false;
        }
        synchronized (this) {
            queuedTimestamp = timestampNs;
        }
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(realTexture)));
        return true;
    }

    @Implementation
    protected synchronized void nativeUpdateTexImage() {
        if (queuedTimestamp >= 0) {
            timestamp = queuedTimestamp;
            queuedTimestamp = -1;
        }
    }

    @Implementation
    protected synchronized long nativeGetTimestamp() {
        return timestamp;
    }

    @Implementation
    protected void nativeGetTransformMatrix(float[] matrix) {
        Matrix.setIdentityM(matrix, 0);
    }

    @Implementation
    protected void nativeRelease() {
        released = true;
    }

    @Implementation
    protected boolean nativeIsReleased() {
        return released;
    }
}
