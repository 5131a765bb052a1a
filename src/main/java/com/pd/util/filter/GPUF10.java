package com.pd.util.filter;

/**
 * Literary look: grey, then Walden curve and vignette (4 maps, see GPUImageFilterTools).
 */
public class GPUF10 extends MapFilter {
    public GPUF10(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 4,
                "  c = curve(inputImageTexture3, vec3(luma(c)));\n" +
                "  c = curve(inputImageTexture4, c);\n" +
                "  c = c * at(inputImageTexture5);\n");
    }
}
