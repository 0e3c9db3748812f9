// Stand-in for the GL renderer's EGL core (display, config and context of the libstream gles
// helpers). There is no EGL here: no context is made and nothing is drawn; the surfaces made
// with it only pass frames on (see WindowSurface).
package com.dorsara.libstream.gles;

import android.opengl.EGLContext;

public final class EglCore {
    /**
     * The surfaces feed a video encoder.
     */
    public static final int FLAG_RECORDABLE = 0x01;

    public EglCore(EGLContext sharedContext, int flags) {
    }

    public void release() {
    }
}
