// Stand-in for the GL renderer's full-frame blit. There is no GL here: drawing does nothing; the
// frame reaches its consumer when the window surface is swapped.
package com.dorsara.libstream.gles;

public class FullFrameRect {
    public FullFrameRect(Texture2dProgram program) {
    }

    public int createTextureObject() {
        return Texture2dProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }

    public void release(boolean doEglCleanup) {
    }
}
