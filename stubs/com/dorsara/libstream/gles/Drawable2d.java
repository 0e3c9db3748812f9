// Stand-in for the GL renderer's vertex shapes. There is no GL here: a shape holds no vertices.
package com.dorsara.libstream.gles;

public class Drawable2d {
    public enum Prefab {
        RECTANGLE
    }

    public Drawable2d(Prefab shape) {
    }
}
