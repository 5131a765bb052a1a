package com.pd.util.filter;

/**
 * Sierra look: vignette, overlay and curve maps (4 maps, see GPUImageFilterTools).
 */
public class GPUF4 extends MapFilter {
    public GPUF4(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 4,
                "  c = c * at(inputImageTexture3);\n" +
                "  c = overlay(c, at(inputImageTexture4));\n" +
                "  c = curve(inputImageTexture5, c);\n");
    }
}
