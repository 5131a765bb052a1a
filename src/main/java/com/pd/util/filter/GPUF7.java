package com.pd.util.filter;

/**
 * Nashville look: tone-curve map (2 maps, see GPUImageFilterTools).
 */
public class GPUF7 extends MapFilter {
    public GPUF7(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 2,
                "  c = curve(inputImageTexture3, c);\n");
    }
}
