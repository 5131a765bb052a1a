/*
 * Fades a view from one alpha to another while sliding it between two absolute offsets. The
 * framework calls initialize with the view and parent sizes first, which resolves every configured
 * value into pixels and stores it in the resolved fields. applyTransformation then reads those
 * stored start and target offsets on each frame, so it depends on initialize having run.
 */
package com.briralin.camera.ui.camera.controller.widget;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PointTranslateAnimation extends Animation {

    private float fromX = 0.0f;
    private float toX = 0.0f;

    private float fromY = 0.0f;
    private float toY = 0.0f;

    private int fromXType = ABSOLUTE;
    private int toXType = ABSOLUTE;

    private int fromYType = ABSOLUTE;
    private int toYType = ABSOLUTE;

    private float pivotX = 0.0f;
    private float pivotY = 0.0f;

    private int pivotXType = ABSOLUTE;
    private int pivotYType = ABSOLUTE;

    private float currentX;
    private float targetX;
    private float resolvedPivotX;
    private float currentY;
    private float targetY;
    private float resolvedPivotY;

    private float startValue;
    private float endValue;

    /**
     * All four translation values are taken as absolute pixels, and the pivot is fixed at the
     * centre of the view: half its width and half its height once resolved.
     */
    public PointTranslateAnimation(float fromX, float toX, float fromY, float toY, float startValue, float endValue) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
        fromXType = ABSOLUTE;
        toXType = ABSOLUTE;
        fromYType = ABSOLUTE;
        toYType = ABSOLUTE;
        this.startValue = startValue;
        this.endValue = endValue;
        pivotX = 0.5f;
        pivotXType = RELATIVE_TO_SELF;
        pivotY = 0.5f;
        pivotYType = RELATIVE_TO_SELF;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Alpha moves linearly with the interpolated time; going from 1 to 0, a time of 0.25 gives
        // 0.75.
        float alpha = startValue + (endValue - startValue) * interpolatedTime;
        transformation.setAlpha(alpha);

        // Each axis starts at its resolved start offset and is interpolated only when its target
        // differs; with a start of 0 and a target of 100, a time of 0.25 gives a shift of 25
        // pixels.
        float dx = currentX;
        float dy = currentY;
        if (currentX != targetX) {
            dx = currentX + (targetX - currentX) * interpolatedTime;
        }

        if (currentY != targetY) {
            dy = currentY + (targetY - currentY) * interpolatedTime;
        }

        Matrix matrix = transformation.getMatrix();
        // postTranslate applies the shift after whatever the matrix already holds, so it composes
        // with other transformations on the same Transformation.
        matrix.postTranslate(dx, dy);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // For the absolute type resolveSize returns the value unchanged, so the offsets equal the
        // constructor arguments; the self-relative pivot becomes half the view's size, e.g. 100
        // for a width of 200.
        currentX = resolveSize(fromXType, fromX, width, parentWidth);
        targetX = resolveSize(toXType, toX, width, parentWidth);
        currentY = resolveSize(fromYType, fromY, height, parentHeight);
        targetY = resolveSize(toYType, toY, height, parentHeight);
        resolvedPivotX = resolveSize(pivotXType, pivotX, width, parentWidth);
        resolvedPivotY = resolveSize(pivotYType, pivotY, height, parentHeight);
    }
}
