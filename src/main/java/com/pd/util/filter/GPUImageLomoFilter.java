package com.pd.util.filter;

import android.graphics.Bitmap;

/**
 * Lomo look: the colour curve of the given map and a dark round vignette.
 */
public class GPUImageLomoFilter extends MapFilter {
    public GPUImageLomoFilter() {
        super(1f, 1f, 1,
                "  c = curve(inputImageTexture2, c);\n"
                + "  c = c * (1.0 - 0.8 * smoothstep(0.3, 0.75, distance(textureCoordinate, vec2(0.5))));\n");
    }

    public void setBitmap(Bitmap bitmap) {
        setMap(0, bitmap);
    }
}
