package com.pd.util.filter;

/**
 * Sutro look: vignette, metal, soft light, edge burn and curves (6 maps, see GPUImageFilterTools).
 */
public class GPUF5 extends MapFilter {
    public GPUF5(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 6,
                "  c = c * at(inputImageTexture3);\n" +
                "  c = overlay(c, at(inputImageTexture4));\n" +
                "  c = mix(c, overlay(c, at(inputImageTexture5)), 0.5);\n" +
                "  c = c * at(inputImageTexture6);\n" +
                "  c = curve(inputImageTexture7, c);\n");
    }
}
