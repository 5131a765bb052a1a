package com.pd.util.filter;

/**
 * Toaster look: metal, soft light, curves, warm overlay and colour shift (6 maps, see GPUImageFilterTools).
 */
public class GPUF6 extends MapFilter {
    public GPUF6(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 6,
                "  c = overlay(c, at(inputImageTexture3));\n" +
                "  c = mix(c, overlay(c, at(inputImageTexture4)), 0.5);\n" +
                "  c = curve(inputImageTexture5, c);\n" +
                "  c = c * at(inputImageTexture6);\n" +
                "  c = curve(inputImageTexture7, c);\n");
    }
}
