package com.pd.util.filter;

/**
 * Walden look: curve map and vignette (3 maps, see GPUImageFilterTools).
 */
public class GPUF9 extends MapFilter {
    public GPUF9(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 3,
                "  c = curve(inputImageTexture3, c);\n" +
                "  c = c * at(inputImageTexture4);\n");
    }
}
