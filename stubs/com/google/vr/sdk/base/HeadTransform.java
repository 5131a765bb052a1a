// Stand-in for the Google VR SDK's HeadTransform (not served): the head's view matrix, which
// CustomCardboardView fills from the phone's rotation sensor.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class HeadTransform {
    private final float[] headView = new float[16];

    public HeadTransform() {
        Matrix.setIdentityM(headView, 0);
    }

    public void setHeadView(float[] matrix) {
        System.arraycopy(matrix, 0, headView, 0, 16);
    }

    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }
}
