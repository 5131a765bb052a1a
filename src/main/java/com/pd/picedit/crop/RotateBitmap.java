package com.pd.picedit.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with a rotation in degrees (multiple of 90); width and height are those as shown.
 */
public class RotateBitmap {
    private final Bitmap bitmap;
    private final int rotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private boolean isSideways() {
        return rotation / 90 % 2 != 0;
    }

    public int getWidth() {
        return bitmap == null ? 0 : isSideways() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : isSideways() ? bitmap.getWidth() : bitmap.getHeight();
    }

    /** Turns the bitmap about its centre so that it fills (0,0)-(getWidth,getHeight). */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (bitmap != null && rotation != 0) {
            matrix.preTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postRotate(rotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }
}
