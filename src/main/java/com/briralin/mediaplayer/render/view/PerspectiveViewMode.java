/*
 * Draws through a perspective projection with near plane 10 and far plane 550, from an eye on the
 * z axis at distance depth, looking at the origin with y up. Each frame resets the viewport to the
 * full view, turns on additive blending for mono output and culls faces. Animations return depth
 * to 1, the field of view to 90 and both gestures to 0.
 */
package com.briralin.mediaplayer.render.view;

import android.animation.PropertyValuesHolder;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briralin.mediaplayer.render.OrientationController;

public class PerspectiveViewMode extends ViewMode {

    @Override
    public void setViewport(int width, int height) {
        super.setViewport(width, height);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public void updateProjection() {
        // The aspect is taken as a float; for example, 1920x1080 gives 1.78.
        Matrix.perspectiveM(params.rotationMatrix, 0, getFieldOfView(), (float) viewWidth / viewHeight, 10f, 550);
    }

    @Override
    public void updateView() {
        Matrix.setLookAtM(params.tempMatrix, 0, 0, 0, getEyeY(), 0f, 0f, 0f, 0f, 1.0f, 0.0f);
    }

    @Override
    public void beginFrame(boolean stereo) {
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        // Additive ONE, ONE blending is turned on only for mono frames; ViewMode.setBlending turns
        // it off again.
        if (!stereo) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        }
        // Counter-clockwise triangles are front faces, so only clockwise ones are culled.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CCW);
    }

    @Override
    public PropertyValuesHolder createPropertyHolder(String property, OrientationController params) {
        PropertyValuesHolder holder = null;
            // Any other property name returns null.
            switch (property) {
                case "eyeY":
                    holder = PropertyValuesHolder.ofFloat("eyeY", params.depth, 1);
                    break;
                case "fieldOfView":
                    holder = PropertyValuesHolder.ofFloat("fieldOfView", params.fov, 90);
                    break;
                case "gestureX":
                    holder = PropertyValuesHolder.ofFloat("gestureX", params.yaw, 0);
                    break;
                case "gestureY":
                    holder = PropertyValuesHolder.ofFloat("gestureY", params.pitch, 0);
                    break;
            }
        return holder;
    }

    public int getSegmentCount() {
        return 500;
    }

}
