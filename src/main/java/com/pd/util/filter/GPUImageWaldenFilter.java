package com.pd.util.filter;

import android.graphics.Bitmap;

/**
 * Walden look: the colour curve of the first map, darkened by the vignette of the second.
 */
public class GPUImageWaldenFilter extends MapFilter {
    public GPUImageWaldenFilter() {
        super(1f, 1f, 2, "  c = curve(inputImageTexture2, c);\n  c = c * at(inputImageTexture3);\n");
    }

    public void setBitmap(Bitmap bitmap) {
        setMap(0, bitmap);
    }

    public void setThirdBitmap(Bitmap bitmap) {
        setMap(1, bitmap);
    }
}
