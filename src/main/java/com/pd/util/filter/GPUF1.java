package com.pd.util.filter;

/**
 * 1977 look: one tone-curve map (2 maps, see GPUImageFilterTools).
 */
public class GPUF1 extends MapFilter {
    public GPUF1(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 2,
                "  c = curve(inputImageTexture3, c);\n");
    }
}
