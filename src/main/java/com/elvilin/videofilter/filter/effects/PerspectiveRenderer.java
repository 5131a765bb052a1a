package com.elvilin.videofilter.filter.effects;

import android.opengl.Matrix;

/**
 * Looks at the sphere through a perspective lens: the state's tilt is the field of view and its
 * offset the distance of the eye from the centre.
 */
public class PerspectiveRenderer extends RotationRenderer {

    /** The projection of the frame's shape. */
    @Override
    public void onDraw() {
        float aspect = viewHeight > 0 ? (float) viewWidth / viewHeight : 1f;
        Matrix.perspectiveM(state.projectionMatrix, 0, getScale(), aspect, 1f, 2200f);
    }

    /** The eye on the view axis, looking at the centre. */
    @Override
    public void onCreate() {
        Matrix.setLookAtM(state.viewMatrix, 0, 0, 0, getOffset(), 0f, 0f, 0f, 0f, 1f, 0f);
    }
}
