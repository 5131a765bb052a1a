/*
 * Draws through a perspective projection with near plane 10 and a far plane of 1100, from an eye
 * on the z axis at distance depth, looking at the origin. The viewport always covers the whole
 * view. Animations move depth to 450, the field of view to 155 and both gestures back to 0.
 */
package com.briralin.mediaplayer.render.view;

import android.animation.PropertyValuesHolder;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briralin.mediaplayer.render.OrientationController;

public class WideViewMode extends ViewMode {

    @Override
    public void setViewport(int width, int height) {
        super.setViewport(width, height);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public void updateProjection() {
        // The far plane of 1100 lies beyond the animated eye distance of 450; for a 1920x1080
        // view, the aspect is 1.78.
        Matrix.perspectiveM(params.rotationMatrix, 0, getFieldOfView(), (float) viewWidth / viewHeight, 10f, 1100);
    }

    @Override
    public void updateView() {
        Matrix.setLookAtM(params.tempMatrix, 0, 0, 0, getEyeY(), 0f, 0f, 0f, 0f, 1.0f, 0.0f);
    }

    @Override
    public PropertyValuesHolder createPropertyHolder(String property, OrientationController params) {
        PropertyValuesHolder holder = null;


            switch (property) {
                case "eyeY":
                    // Any property name outside these four returns null.
                    holder = PropertyValuesHolder.ofFloat("eyeY", params.depth, 450);
                    break;
                case "fieldOfView":
                    holder = PropertyValuesHolder.ofFloat("fieldOfView", params.fov, 155);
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
        return 1000;
    }
}
