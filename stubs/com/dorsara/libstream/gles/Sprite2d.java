// Stand-in for the GL renderer's textured sprite (overlay images). There is no GL here: drawing
// does nothing.
package com.dorsara.libstream.gles;

public class Sprite2d {
    public Sprite2d(Drawable2d drawable) {
    }

    public void setTexture(int textureId) {
    }

    public void setPosition(float posX, float posY) {
    }

    public void setScale(float scaleX, float scaleY) {
    }

    public void draw(Texture2dProgram program, float[] projectionMatrix) {
    }
}
