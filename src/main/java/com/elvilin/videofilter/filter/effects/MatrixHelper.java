/*
 * Holds process-wide static matrix state: a model matrix with a push/pop stack, view and
 * projection matrices, a texture flip matrix, and direct float buffers for the eye and light
 * positions. initMatrices must run before pushMatrix, rotate or getModelMatrix, because
 * modelMatrix is null until then. A draw pushes a copy, rotates the live model matrix and reads
 * it. It then pops to put the saved copy back.
 */
package com.elvilin.videofilter.filter.effects;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Stack;

public class MatrixHelper {

    private static float[] projectionMatrix = new float[16];
    public static FloatBuffer eyeBuffer, lightBuffer;
    private static float[] modelMatrix;
    private static float[] viewMatrix = new float[16];
    private static float[] flipMatrix = new float[16];
    public static float[] lightPosition = new float[]{0,0,0};

    public static void initMatrices(){
        modelMatrix = new float[16];
        // A rotation of 0 degrees yields the identity matrix.
        Matrix.setRotateM(modelMatrix, 0, 0, 1,0,0);
        // In column-major order this maps texture (x, y, 0, 1) to (x, 1 - y, 0, 1): index 5
        // negates y and index 13 adds 1. For example, y = 0.25 becomes 0.75.
        flipMatrix[0] = 1;
        flipMatrix[1] = 0;
        flipMatrix[2] = 0;
        flipMatrix[3] = 0;
        flipMatrix[4] = 0;
        flipMatrix[5] = -1;
        flipMatrix[6] = 0;
        flipMatrix[7] = 0;
        flipMatrix[8] = 0;
        flipMatrix[9] = 0;
        flipMatrix[10] = 1;
        flipMatrix[11] = 0;
        flipMatrix[12] = 0;
        flipMatrix[13] = 1;
        flipMatrix[14] = 0;
        flipMatrix[15] = 1;
    }
    public static Stack<float[]> matrixStack = new Stack<float[]>();
    public static void pushMatrix() {
        // A clone is pushed, so later rotations of the live matrix leave the saved copy unchanged.
        matrixStack.push(modelMatrix.clone());
    }
    public static void popMatrix() {
        // Throws EmptyStackException when there is no matching push. The popped array replaces the
        // reference, so an array handed out earlier by getModelMatrix keeps its rotated values.
        modelMatrix = matrixStack.pop();
    }
    public static void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(modelMatrix, 0, angle, x, y, z);
    }
    public static float[] getModelMatrix() {
        // Returns the live array, not a copy, so a caller sees later rotate calls until the next
        // popMatrix.
        return modelMatrix;
    }
    public static void setLookAt(float eyeX, float eyeY, float eyeZ, float lookAtX,
                                 float lookAtY, float lookAtZ, float upX, float upY, float upZ) {
        Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ,
                lookAtX, lookAtY, lookAtZ,
                upX, upY, upZ);
        float[] eyes = new float[]{eyeX, eyeY, eyeZ};
        // A direct, native-order buffer of three floats, rewound so GL reads from the start. Each
        // call allocates a new buffer rather than refilling the old one.
        ByteBuffer ebb = ByteBuffer.allocateDirect(eyes.length * 4);
        ebb.order(ByteOrder.nativeOrder());
        eyeBuffer = ebb.asFloatBuffer();
        eyeBuffer.put(eyes);
        eyeBuffer.position(0);
    }

    public static void setFrustum(float left, float right, float bottom,
                                  float top, float near, float far) {
        Matrix.frustumM(projectionMatrix, 0, left, right,
                bottom, top, near, far);
    }

    public static float[] getFlipMatrix(){
        return flipMatrix;
    }
    public static void setLightPosition(float x,float y,float z){
        lightPosition[0] = x;
        lightPosition[1] = y;
        lightPosition[2] = z;
        // Same layout as eyeBuffer, and the public lightPosition array is overwritten as well.
        ByteBuffer lbb = ByteBuffer.allocateDirect(lightPosition.length * 4);
        lbb.order(ByteOrder.nativeOrder());
        lightBuffer = lbb.asFloatBuffer();
        lightBuffer.put(lightPosition);
        lightBuffer.position(0);
    }
}
