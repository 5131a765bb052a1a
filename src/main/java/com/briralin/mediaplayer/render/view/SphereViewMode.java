/*
 * Draws through a perspective projection with near plane 0.1 and far plane 1500, from an eye on
 * the z axis at distance depth. Face culling with counter-clockwise front faces is turned on each
 * time applyParams runs. Animations move depth to 900 and both gestures to 0. The field-of-view
 * target depends on orientation and on the surface shape, which come from the controller passed
 * in.
 */
package com.briralin.mediaplayer.render.view;

import android.animation.PropertyValuesHolder;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briralin.mediaplayer.render.OrientationController;

public class SphereViewMode extends ViewMode {

    @Override
    public void setViewport(int width, int height) {
        super.setViewport(width, height);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public void updateProjection() {
        Matrix.perspectiveM(params.rotationMatrix, 0, getFieldOfView(), (float) viewWidth / viewHeight, 0.1f, 1500.0f);
    }

    @Override
    public void updateView() {
        Matrix.setLookAtM(params.tempMatrix, 0, 0, 0, getEyeY(), 0f, 0f, 0f, 0f, 1.0f, 0.0f);
    }

    @Override
    public void applyParams(OrientationController params) {
        super.applyParams(params);
        // Culling is set after the matrices are built and is set again on every applyParams call.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CCW);
    }

    @Override
    public PropertyValuesHolder createPropertyHolder(String property, OrientationController params) {
        PropertyValuesHolder holder = null;
            switch (property) {
                case "eyeY":
                    holder = PropertyValuesHolder.ofFloat("eyeY", params.depth, 900);
                    break;
                case "fieldOfView":
                    // Landscape is read from the mode's current controller, while fov and the
                    // surface size come from the argument. Portrait examples: 1080x2340 gives a
                    // ratio of 2.17 and a target of 105, 1080x1600 gives 1.48 and a target of 90,
                    // and width 0 gives 90 without dividing.
                    if (this.params.landscape) {
                        holder = PropertyValuesHolder.ofFloat("fieldOfView", params.fov, 75);
                    } else {
                        // tall screens (height/width of 1.6 or more) get a wider field of view
                        if (params.surfaceWidth == 0 || (float) params.surfaceHeight / (float) params.surfaceWidth < 1.6)
                            holder = PropertyValuesHolder.ofFloat("fieldOfView", params.fov, 90);
                        else
                            holder = PropertyValuesHolder.ofFloat("fieldOfView", params.fov, 105);
                    }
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
