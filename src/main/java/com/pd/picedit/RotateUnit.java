/*
 * Returns a new, filtered bitmap made through Matrix.postRotate(90); width and height swap, so
 * 400×300 comes out as 300×400.
 */
package com.pd.picedit;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Turns the picture a quarter turn clockwise.
 */
public class RotateUnit implements PicEditUnit {

    @Override
    public Bitmap execute(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
