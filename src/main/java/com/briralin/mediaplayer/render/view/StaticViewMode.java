/*
 * Draws through a perspective projection with near plane 10 and far plane 550, from an eye at (0,
 * eyeY, 1) looking at the origin with y up. Every animation holder runs from a constant to the
 * same constant, fixing depth at 0, the field of view at 90 and the gestures at 0.
 */
package com.briralin.mediaplayer.render.view;

import android.animation.PropertyValuesHolder;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briralin.mediaplayer.render.OrientationController;

public class StaticViewMode extends ViewMode {

    @Override
    public void setViewport(int width, int height) {
        super.setViewport(width, height);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public void updateProjection() {
        Matrix.perspectiveM(params.rotationMatrix, 0, getFieldOfView(), (float) viewWidth / viewHeight, 10f, 550);
    }


    @Override
    public void updateView() {
        // The eye moves along y, not z, and stays 1 unit out on z; at eyeY 0 it looks from (0, 0,
        // 1).
        Matrix.setLookAtM(params.tempMatrix, 0, 0, getEyeY(), 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
    }

    @Override
    public PropertyValuesHolder createPropertyHolder(String property, OrientationController params) {
        PropertyValuesHolder holder = null;
            switch (property) {
                case "eyeY":
                    // The start equals the end, so the animated value stays constant whatever the
                    // controller holds.
                    holder = PropertyValuesHolder.ofFloat("eyeY", 0, 0);
                    break;
                case "fieldOfView":
                    holder = PropertyValuesHolder.ofFloat("fieldOfView", 90, 90);
                    break;
                case "gestureX":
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
