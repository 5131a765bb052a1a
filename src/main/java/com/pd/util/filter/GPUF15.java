package com.pd.util.filter;

/**
 * Valencia look: curve and gradient maps (3 maps, see GPUImageFilterTools).
 */
public class GPUF15 extends MapFilter {
    public GPUF15(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 3,
                "  c = curve(inputImageTexture3, c);\n" +
                "  c = curve(inputImageTexture4, vec3(luma(c))) * 0.3 + c * 0.7;\n");
    }
}
