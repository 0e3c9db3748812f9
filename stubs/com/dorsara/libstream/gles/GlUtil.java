// Stand-in for the GL renderer's helpers. There is no GL here: an image "texture" is a new texture
// name; the pixels are not uploaded.
package com.dorsara.libstream.gles;

import android.graphics.Bitmap;

public final class GlUtil {
    private GlUtil() {
    }

    public static int createImageTexture(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("null bitmap");
        }
        return Texture2dProgram.createTextureObject();
    }
}
