/*
 * Draws a bitmap as a textured rectangle over an OpenGL surface, sized by a scale mode and placed
 * by a position mode. The setters only store values. draw() builds the drawable, sprite, shader
 * program and texture the first time it runs with an image set, computes the rectangle's pixel
 * size and position, and renders it through an orthographic matrix. setImage frees an existing
 * texture and program, so the next draw rebuilds them from the new bitmap.
 */
package com.dorsara.libstream;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dorsara.libstream.gles.Drawable2d;
import com.dorsara.libstream.gles.GlUtil;
import com.dorsara.libstream.gles.Sprite2d;
import com.dorsara.libstream.gles.Texture2dProgram;

public class SurfaceImage {

    private Drawable2d drawable;
    private Texture2dProgram program;
    private Sprite2d sprite;
    private Bitmap image;

    /**
     * Neither mode has a default and draw switches on both, so setPos and setSize must be called
     * before draw.
     */
    private StreamerGLBuilder.OverlayConfig.PosMode posMode;
    private StreamerGLBuilder.OverlayConfig.ScaleMode scaleMode;
    private float size = 0.1f;
    private float posX = -0.05f;
    private float posY = -0.05f;
    private String hash;
    /**
     * A value of -1 means no texture exists yet; setImage only releases GL objects when this is 0
     * or more.
     */
    private int textureId = -1;
    private int flags;

    public SurfaceImage() {
        flags = StreamerGLBuilder.OverlayConfig.DEFAULT_FLAGS;
    }

    public void updateHash(String uriStr) {
        hash = uriStr;
    }

    public String getHash() {
        return hash;
    }

    public void setPos(float x, float y, StreamerGLBuilder.OverlayConfig.PosMode mode) {
        posX = x;
        posY = y;
        posMode = mode;
    }

    public void setSize(float s, StreamerGLBuilder.OverlayConfig.ScaleMode mode) {
        size = s;
        scaleMode = mode;
    }

    public void setImage(Bitmap bitmap) {
        setImage(bitmap, null);
    }

    // Replaces the bitmap; GL resources of the previous image are released and recreated lazily in draw()
    public void setImage(Bitmap bitmap, String uriStr) {
        image = bitmap;
        hash = uriStr;
        if (textureId >= 0) {
            int[] temp = new int[1];
            temp[0] = textureId;
            GLES20.glDeleteTextures(1, temp, 0);
            program.release();

            sprite.setTexture(-1);
            textureId = -1;
            program = null;
            sprite = null;
            drawable = null;
        }
    }

    public void draw(int surfaceWidth, int surfaceHeight) {
        draw(surfaceWidth, surfaceHeight, 1, 1, false, 0);
    }

    public void draw(int surfaceWidth, int surfaceHeight, float ratioX, float ratioY, boolean bFlipX, int glImageFlags) {
        if (sprite == null) {
            if (image == null) {
                return;
            }
            drawable = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
            sprite = new Sprite2d(drawable);
            // The program type is fixed when the GL objects are built, so a later change to this
            // flag only takes effect after setImage forces a rebuild.
            if ((glImageFlags & StreamerGLBuilder.OverlayConfig.SEMI_TRANSPARENT) != 0) {
                program = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2DI);
            } else {
                program = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
            }
            textureId = GlUtil.createImageTexture(image);
            sprite.setTexture(textureId);
        }

        // The view is the part of the surface given by the ratios, for example 1920 * 0.5 = 960
        // pixels wide.
        int viewWidth = Math.round(surfaceWidth* ratioX);
        int viewHeight = Math.round(surfaceHeight * ratioY);
        float imgRatioWH = (float) image.getWidth() / image.getHeight();
        float maxH;

        // With a 1920x1080 view, a 400x200 image (ratio 2) and size 0.1, ScreenFit gives min(960,
        // 1080) * 0.1 = 96 px high and 192 px wide. Other modes scale the image's own height.
        switch (scaleMode) {
            case ScreenFit:
                maxH = Math.min(viewWidth / imgRatioWH, viewHeight) * size;
                break;
            case ScreenFill:
                maxH = Math.max(viewWidth / imgRatioWH, viewHeight) * size;
                break;
            default:
                maxH = image.getHeight() * size;
        }

        float finalX;
        float finalY;
        switch (posMode) {
            case Relative:
                // The sign of each coordinate picks the side it is measured from. With posX -0.05,
                // ratio 1 and the 192 px width, finalX = -96 + 0.95 * 1920 = 1728.
                float relNormX = posX < 0 ? -0.5f : 0.5f;
                float relNormY = posY < 0 ? -0.5f : 0.5f;
                finalX = relNormX * maxH * imgRatioWH + ((posX - relNormX) * ratioX + 0.5f) * surfaceWidth;
                finalY = relNormY * maxH + ((posY - relNormY) * ratioY + 0.5f) * surfaceHeight;
                break;
            case Normalized:
                // posX from 0 to 1 moves the x value from half the rectangle's width to the view
                // width minus half its width.
                float normX = (viewWidth - maxH * imgRatioWH) * posX / viewWidth - 0.5f;
                float normY = (viewHeight - maxH) * posY / viewHeight - 0.5f;
                finalX = 0.5f * surfaceWidth + normX * viewWidth + 0.5f * maxH * imgRatioWH;
                finalY = 0.5f * surfaceHeight + normY * viewHeight + maxH * 0.5f;
                break;
            default:
                finalX = posX;
                finalY = posY;
        }

        sprite.setPosition(finalX, finalY);
        sprite.setScale(imgRatioWH * maxH, maxH);


        float[] mvpMatrix = new float[16];
        // Maps pixel coordinates to clip space, with y rising from 0 at the bottom to
        // surfaceHeight at the top.
        Matrix.orthoM(mvpMatrix, 0, 0, surfaceWidth, 0, surfaceHeight, -1, 1);

        if (bFlipX) {
            // Translating and then negating x maps each x to surfaceWidth - x, which mirrors the
            // overlay horizontally.
            Matrix.translateM(mvpMatrix, 0, surfaceWidth, 0, 0);
            Matrix.scaleM(mvpMatrix, 0, -1, +1, 1);
        }

        sprite.draw(program, mvpMatrix);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
