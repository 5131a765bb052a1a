/*
 * Draws with identity projection and view matrices, so the final matrix is the pitch, head view,
 * yaw and accelerometer rotation alone. Drawing goes into a band centred vertically whose height
 * is half the width, set both in applyParams and in beginFrame. The accelerometer turn uses its
 * own order and signs, without the base class's extra quarter turn. Gesture animations are fixed
 * at 0, and mono frames blend additively.
 */
package com.briralin.mediaplayer.render.view;

import android.animation.PropertyValuesHolder;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briralin.mediaplayer.render.OrientationController;

public class SplitViewMode extends ViewMode {

    @Override
    public void setViewport(int width, int height) {
        // No glViewport call is made here; the band is set in applyParams and beginFrame instead.
        super.setViewport(width, height);
    }

    @Override
    public void updateProjection() {
        Matrix.setIdentityM(params.rotationMatrix, 0);
    }

    @Override
    public void updateView() {
        Matrix.setIdentityM(params.tempMatrix, 0);
    }

    @Override
    protected void computeMatrices() {
        Matrix.setIdentityM(pitchMatrix, 0);
        Matrix.rotateM(pitchMatrix, 0, -params.pitch, 1.0f, 0, 0);
        Matrix.setIdentityM(yawMatrix, 0);
        Matrix.rotateM(yawMatrix, 0, -params.yaw, 0, 1.0f, 0);
        Matrix.multiplyMM(tempMatrix, 0, params.viewMatrix, 0, yawMatrix, 0);
        Matrix.multiplyMM(yawMatrix, 0, pitchMatrix, 0, tempMatrix, 0);
        Matrix.multiplyMM(tempMatrix, 0, params.tempMatrix, 0, yawMatrix, 0);
        Matrix.multiplyMM(yawMatrix, 0, params.rotationMatrix, 0, tempMatrix, 0);
        // The result is Rz(-accelZ)·Rx(accelY)·Ry(accelX), the reverse of the base order, with Z
        // negated and no -90 turn about y.
        Matrix.setRotateM(pitchMatrix, 0, -params.accelZ, 0, 0, 1);
        Matrix.rotateM(pitchMatrix, 0, params.accelY, 1, 0, 0);
        Matrix.rotateM(pitchMatrix, 0, params.accelX, 0, 1, 0);
        // The result is accumMatrix = I·I·Rx(-pitch)·viewMatrix·Ry(-yaw)·accel rotation.
        Matrix.multiplyMM(params.accumMatrix, 0, yawMatrix, 0, pitchMatrix, 0);
    }

    @Override
    public void applyParams(OrientationController params) {
        // The viewport is set before the matrices are rebuilt, using the size from the last
        // setViewport.
        updateViewport();
        super.applyParams(params);
    }

    // a band of half the width in height, centred vertically
    private void updateViewport() {
        // For 1080x1920, the band is 540 high at y = (1920 - 540) / 2 = 690. For 1920x1080, it is
        // 960 high at y = 60. Integer division rounds both values down.
        GLES20.glViewport(0, (viewHeight - viewWidth / 2) / 2, viewWidth, viewWidth / 2);
    }

    @Override
    public void beginFrame(boolean stereo) {
        updateViewport();
        if (!stereo) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        }
    }

    @Override
    public PropertyValuesHolder createPropertyHolder(String property, OrientationController params) {
        PropertyValuesHolder holder = null;

            switch (property) {
                case "eyeY":
                    holder = PropertyValuesHolder.ofFloat("eyeY", params.depth, 1);
                    break;
                case "fieldOfView":
                    holder = PropertyValuesHolder.ofFloat("fieldOfView", params.fov, 90);
                    break;
                case "gestureX":
                    // The gestures animate from 0 to 0, so any current yaw or pitch jumps to 0
                    // instead of easing back.
                    holder = PropertyValuesHolder.ofFloat("gestureX", 0, 0);
                    break;
                case "gestureY":
                    holder = PropertyValuesHolder.ofFloat("gestureY", 0, 0);
                    break;
            }

        return holder;
    }

    public int getSegmentCount() {
        return 10;
    }
}
