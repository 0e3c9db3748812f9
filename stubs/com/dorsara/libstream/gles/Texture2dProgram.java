// Stand-in for the GL renderer's texture shader program. There is no GL here: no shader is
// compiled; texture names come from a counter so callers (SurfaceTexture, sprites) get distinct
// ids.
package com.dorsara.libstream.gles;

import java.util.concurrent.atomic.AtomicInteger;

public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_2DI, TEXTURE_EXT
    }

    private static final AtomicInteger sTextureNames = new AtomicInteger();

    public Texture2dProgram(ProgramType programType) {
    }

    public void release() {
    }

    /**
     * A new texture name, as glGenTextures would give.
     */
    static int createTextureObject() {
        return sTextureNames.incrementAndGet();
    }
}
