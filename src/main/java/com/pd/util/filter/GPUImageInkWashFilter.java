package com.pd.util.filter;

import android.graphics.Bitmap;

/**
 * Ink wash: a soft grey picture laid over the paper texture of the given map.
 */
public class GPUImageInkWashFilter extends MapFilter {
    public GPUImageInkWashFilter(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 1,
                "  c = vec3(smoothstep(0.1, 0.9, luma(c)));\n  c = overlay(c, at(inputImageTexture2));\n");
    }

    public void setBitmap(Bitmap bitmap) {
        setMap(0, bitmap);
    }
}
