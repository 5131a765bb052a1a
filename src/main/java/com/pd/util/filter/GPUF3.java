package com.pd.util.filter;

/**
 * Kelvin look: warm tone-curve map (2 maps, see GPUImageFilterTools).
 */
public class GPUF3 extends MapFilter {
    public GPUF3(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 2,
                "  c = curve(inputImageTexture3, c);\n");
    }
}
