/*
 * Turns a SpinAnimator's matrices and angles into one combined matrix, written back into that
 * state's tempMatrix. applyState updates the current state, switches to the given one, calls the
 * subclass hooks onDraw then onCreate, and finally runs applyRotation.
 */
package com.elvilin.videofilter.filter.effects;

import android.opengl.Matrix;
import android.util.Log;

public abstract class RotationRenderer{
    protected float[] rotationXMatrix = new float[16];
    protected float[] rotationZMatrix = new float[16];
    protected float[] tempMatrix = new float[16];
    SpinAnimator state = new SpinAnimator();
    protected int viewWidth = 0;
    protected int viewHeight = 0;

    protected void setState(SpinAnimator state){
        this.state = state;
    }

    public void reset() {
        // Acts on the state held before applyState swaps in the new one.
        state.update();
    }

    public void applyState(SpinAnimator state) {
        reset();
        setState(state);
        onDraw();
        onCreate();
        applyRotation();
    }

    public abstract void onDraw();
    public abstract void onCreate();

    public void setSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }
    /**
     * Computes projection * view * Rx(yAngle) * (model * Rz(-angle)), with angles in degrees as
     * Matrix.rotateM takes them. Each product writes to an array that is not one of its own
     * inputs, which multiplyMM needs, so reordering the four steps needs care.
     */
    protected void applyRotation() {
        Matrix.setIdentityM(rotationXMatrix, 0);
        Matrix.rotateM(rotationXMatrix, 0,state.yAngle, 1.0f,0,0);
        Matrix.setIdentityM(rotationZMatrix, 0);
        Matrix.rotateM(rotationZMatrix, 0, -state.angle, 0, 0, 1.0f);
        Log.i("angle","y:"+state.yAngle+" x:"+state.angle);
        Matrix.multiplyMM(tempMatrix, 0, state.modelMatrix, 0, rotationZMatrix, 0);
        Matrix.multiplyMM(rotationZMatrix,0, rotationXMatrix,0, tempMatrix,0);
        Matrix.multiplyMM(tempMatrix, 0, state.viewMatrix, 0, rotationZMatrix, 0);
        Matrix.multiplyMM(state.tempMatrix, 0, state.projectionMatrix, 0, tempMatrix, 0);
    }
    protected float getScale(){
        return state.tilt;
    }
    protected float getOffset(){
        return state.offset;
    }
}
