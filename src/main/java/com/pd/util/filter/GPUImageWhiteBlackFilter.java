package com.pd.util.filter;

import android.graphics.Bitmap;

/**
 * Black and white: the grey level through the given curve map.
 */
public class GPUImageWhiteBlackFilter extends MapFilter {
    public GPUImageWhiteBlackFilter() {
        super(1f, 1f, 1, "  c = curve(inputImageTexture2, vec3(luma(c)));\n");
    }

    public void setBitmap(Bitmap bitmap) {
        setMap(0, bitmap);
    }
}
