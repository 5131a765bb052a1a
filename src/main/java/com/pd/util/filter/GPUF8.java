package com.pd.util.filter;

/**
 * Black and white: grey level through the inkwell map (2 maps, see GPUImageFilterTools).
 */
public class GPUF8 extends MapFilter {
    public GPUF8(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 2,
                "  c = curve(inputImageTexture3, vec3(luma(c)));\n");
    }
}
