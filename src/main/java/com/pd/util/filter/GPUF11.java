package com.pd.util.filter;

/**
 * Hefe look: edge burn, curves, gradient, soft light and metal (6 maps, see GPUImageFilterTools).
 */
public class GPUF11 extends MapFilter {
    public GPUF11(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 6,
                "  c = c * at(inputImageTexture3);\n" +
                "  c = curve(inputImageTexture4, c);\n" +
                "  c = curve(inputImageTexture5, vec3(luma(c))) * 0.3 + c * 0.7;\n" +
                "  c = overlay(c, at(inputImageTexture6));\n" +
                "  c = mix(c, overlay(c, at(inputImageTexture7)), 0.5);\n");
    }
}
