// A plain stand-in for the Cardboard SDK's HeadTransform, which no registry serves: the head view
// of one frame.
package com.google.vrtoolkit.cardboard;

public class HeadTransform {
    final float[] headView = new float[16];

    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }
}
