package com.pd.util.filter;

/**
 * Hudson look: background, overlay and curve maps (4 maps, see GPUImageFilterTools).
 */
public class GPUF12 extends MapFilter {
    public GPUF12(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 4,
                "  c = overlay(c, at(inputImageTexture3));\n" +
                "  c = mix(c, overlay(c, at(inputImageTexture4)), 0.5);\n" +
                "  c = curve(inputImageTexture5, c);\n");
    }
}
