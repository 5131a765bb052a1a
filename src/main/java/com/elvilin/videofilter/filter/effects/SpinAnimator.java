package com.elvilin.videofilter.filter.effects;

import android.opengl.Matrix;

/**
 * The camera state of the spinning sphere filters: the turn of the scene (angle, about the view
 * axis, one degree per frame), its tilt (yAngle), the field of view (tilt) and the eye distance
 * (offset), with the matrices a RotationRenderer builds from them.
 */
public class SpinAnimator {
    float yAngle = 0;
    float angle = 0;
    float tilt = 90;
    float offset = 1;
    int width;
    int height;
    float[] modelMatrix = new float[16];
    float[] viewMatrix = new float[16];
    float[] projectionMatrix = new float[16];
    float[] tempMatrix = new float[16];

    public SpinAnimator() {
        resetModelMatrix();
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(tempMatrix, 0);
    }

    /** Advances the spin by one frame. */
    public void update() {
        angle = (angle + 1) % 360;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void resetModelMatrix() {
        Matrix.setIdentityM(modelMatrix, 0);
    }
}
