// A plain stand-in for the Cardboard SDK's FieldOfView, which no registry serves: the four
// half-angles of an eye's view, in degrees.
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class FieldOfView {
    private final float left, right, bottom, top;

    public FieldOfView(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getTop() {
        return top;
    }

    public void toPerspectiveMatrix(float near, float far, float[] perspective, int offset) {
        Matrix.frustumM(perspective, offset,
                -near * tan(left), near * tan(right), -near * tan(bottom), near * tan(top), near, far);
    }

    private static float tan(float degrees) {
        return (float) Math.tan(Math.toRadians(degrees));
    }
}
