package com.pd.util.filter;

/**
 * Earlybird look: curves, overlay, vignette, blowout and colour maps (6 maps, see GPUImageFilterTools).
 */
public class GPUF2 extends MapFilter {
    public GPUF2(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 6,
                "  c = curve(inputImageTexture3, c);\n" +
                "  c = overlay(c, at(inputImageTexture4));\n" +
                "  c = c * at(inputImageTexture5);\n" +
                "  c = c * at(inputImageTexture6);\n" +
                "  c = curve(inputImageTexture7, c);\n");
    }
}
