/*
 * Cuts the rectangle given to the constructor out of the source bitmap with Bitmap.createBitmap
 * and returns it.
 */
package com.pd.picedit;

import android.graphics.Bitmap;

public class CropUnit implements PicEditUnit {
    private int left;
    private int top;
    private int width;
    private int height;

    public CropUnit(int left, int top, int width, int height){
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
    
    public Bitmap execute(Bitmap srcBmp){
        Bitmap bmpCropped = decodeRegionCrop(srcBmp, left, top, width, height);
        return bmpCropped;
    }
    
    private Bitmap decodeRegionCrop(Bitmap origBmp, int left, int top, int width, int height) {
        // The rectangle must lie inside the source, so left+width must not exceed its width and
        // top+height its height, or createBitmap throws IllegalArgumentException. A full-size
        // rectangle at 0,0 on an immutable source may return the source itself.
        Bitmap bmpCropped = Bitmap.createBitmap(origBmp, left, top, width, height);

        return bmpCropped;
    }
}
