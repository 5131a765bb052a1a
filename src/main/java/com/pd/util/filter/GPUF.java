package com.pd.util.filter;

/**
 * Brannan look: process curve, blowout vignette, contrast, luma and screen maps (6 maps, see GPUImageFilterTools).
 */
public class GPUF extends MapFilter {
    public GPUF(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 6,
                "  c = curve(inputImageTexture3, c);\n" +
                "  c = c * at(inputImageTexture4);\n" +
                "  c = mix(c, curve(inputImageTexture5, c), 0.5);\n" +
                "  c = curve(inputImageTexture6, vec3(luma(c))) * 0.3 + c * 0.7;\n" +
                "  c = screen(c, curve(inputImageTexture7, c) * 0.2);\n");
    }
}
