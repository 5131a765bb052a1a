package com.pd.util.filter;

/**
 * Rise look: blackboard, overlay and curve maps (4 maps, see GPUImageFilterTools).
 */
public class GPUF14 extends MapFilter {
    public GPUF14(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 4,
                "  c = mix(c, c * at(inputImageTexture3), 0.5);\n" +
                "  c = overlay(c, at(inputImageTexture4));\n" +
                "  c = curve(inputImageTexture5, c);\n");
    }
}
