// Stand-in for the GL renderer's full-frame blit with rotation, mirror and letterbox. There is no
// GL here: drawing does nothing; the frame reaches its consumer when the window surface is swapped.
package com.dorsara.libstream.gles;

public class FullFrameRectLetterbox {
    private Texture2dProgram mProgram;

    public FullFrameRectLetterbox(Texture2dProgram program) {
        mProgram = program;
    }

    public int createTextureObject() {
        return Texture2dProgram.createTextureObject();
    }

    public void drawFrameY(boolean flip, int textureId, float[] texMatrix, int orientation, float scale) {
    }

    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
    }
}
