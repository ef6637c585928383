// A plain stand-in for the Cardboard SDK's Eye, which no registry serves: one eye's type, view,
// viewport and field of view.
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class Eye {

    public static class Type {
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    /** Half the distance between the eyes, in the view's units. */
    private static final float HALF_IPD = 0.03f;

    private final int type;
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];
    private final Viewport viewport = new Viewport();
    private final FieldOfView fov = new FieldOfView(40f, 40f, 40f, 40f);

    public Eye(int type) {
        this.type = type;
        Matrix.setIdentityM(eyeView, 0);
    }

    public int getType() {
        return type;
    }

    /** The eye's view: the head view moved sideways by half the eye distance. */
    void setHeadView(float[] headView, int side) {
        float[] offset = new float[16];
        Matrix.setIdentityM(offset, 0);
        Matrix.translateM(offset, 0, side * HALF_IPD, 0, 0);
        Matrix.multiplyMM(eyeView, 0, offset, 0, headView, 0);
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        fov.toPerspectiveMatrix(zNear, zFar, perspective, 0);
        return perspective;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public FieldOfView getFov() {
        return fov;
    }
}
