package com.briralin.camera.ui.main.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn through its image matrix; it tells a pager whether the image can still pan.
 */
public class TouchImageView extends ImageView {

    private final float[] values = new float[9];

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * True when the image is wider than the view and can still show more on the side of
     * direction (negative: its left part, positive: its right part).
     */
    public boolean canPanHorizontally(int direction) {
        Drawable d = getDrawable();
        if (d == null) {
            return false;
        }
        Matrix matrix = getImageMatrix();
        matrix.getValues(values);
        float imageWidth = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float x = values[Matrix.MTRANS_X];
        int viewWidth = getWidth();
        if (imageWidth <= viewWidth) {
            return false;
        }
        if (direction < 0) {
            return x < 0;
        }
        return x + imageWidth > viewWidth;
    }
}
