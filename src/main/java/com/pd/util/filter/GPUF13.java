package com.pd.util.filter;

/**
 * Lomo look: curve map and vignette (3 maps, see GPUImageFilterTools).
 */
public class GPUF13 extends MapFilter {
    public GPUF13(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 3,
                "  c = curve(inputImageTexture3, c);\n" +
                "  c = c * at(inputImageTexture4);\n");
    }
}
