/*
 * Base for the view modes that build the camera's matrices from an OrientationController.
 * applyParams calls updateFrame on the current controller and then adopts the given one. The
 * subclass writes the projection into its rotationMatrix and the view into its tempMatrix, and
 * computeMatrices merges these with viewMatrix, gestures and accelerometer angles into
 * accumMatrix. Subclasses also set the viewport, blending, segment count and animation holders.
 */
package com.briralin.mediaplayer.render.view;

import android.animation.PropertyValuesHolder;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briralin.mediaplayer.render.OrientationController;

public abstract class ViewMode {
    /**
     * A default controller, so that updateParams works before the first applyParams.
     */
    OrientationController params = new OrientationController();
    /**
     * These are scratch matrices that computeMatrices overwrites and reuses on every call.
     */
    protected float[] pitchMatrix = new float[16];
    protected float[] yawMatrix = new float[16];
    protected float[] tempMatrix = new float[16];
    protected int viewWidth = 0;
    protected int viewHeight = 0;
    protected void setParams(OrientationController params) {
        this.params = params;
    }
    public void updateParams() {
        params.updateFrame();
    }

    public void applyParams(OrientationController params) {
        // updateFrame runs on the previous controller before the new one is adopted; on the first
        // call, that is the default one.
        updateParams();
        setParams(params);
        updateProjection();
        updateView();
        computeMatrices();
    }

    public void setViewport(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void beginFrame(boolean stereo) {

    }

    /**
     * Only mono frames turn blending off, matching the subclasses' beginFrame, which turns it on
     * only for mono frames.
     */
    public void setBlending(boolean stereo) {
        if (!stereo) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    public abstract int getSegmentCount();

    public abstract void updateProjection();

    public abstract void updateView();

    public abstract PropertyValuesHolder createPropertyHolder(String name, OrientationController params);

    /**
     * Both gesture angles are negated. The result is accumMatrix =
     * projection·view·Rx(-pitch)·viewMatrix·Ry(-yaw)·Ry(accelX)·Rx(accelY)·Rz(accelZ)·Ry(-90).
     */
    protected void computeMatrices() {
        Matrix.setIdentityM(pitchMatrix, 0);
        Matrix.rotateM(pitchMatrix, 0, -params.pitch, 1.0f, 0, 0);
        Matrix.setIdentityM(yawMatrix, 0);
        Matrix.rotateM(yawMatrix, 0, -params.yaw, 0, 1.0f, 0);
        Matrix.multiplyMM(tempMatrix, 0, params.viewMatrix, 0, yawMatrix, 0);
        Matrix.multiplyMM(yawMatrix, 0, pitchMatrix, 0, tempMatrix, 0);
        Matrix.multiplyMM(tempMatrix, 0, params.tempMatrix, 0, yawMatrix, 0);
        Matrix.multiplyMM(yawMatrix, 0, params.rotationMatrix, 0, tempMatrix, 0);
        Matrix.setRotateM(pitchMatrix, 0, params.accelX, 0f, 1f, 0f);
        Matrix.rotateM(pitchMatrix, 0, params.accelY, 1f, 0, 0);
        Matrix.rotateM(pitchMatrix, 0, params.accelZ, 0, 0, 1f);
        Matrix.rotateM(pitchMatrix, 0, -90.0f, 0, 1.0f, 0);
        Matrix.multiplyMM(params.accumMatrix, 0, yawMatrix, 0, pitchMatrix, 0);
    }

    protected float getFieldOfView() {
        return params.fov;
    }

    protected float getEyeY() {
        return params.depth;
    }
}
