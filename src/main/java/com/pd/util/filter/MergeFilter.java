package com.pd.util.filter;

/**
 * AI style blend: the source (second map) and the processed picture (third map) mixed by strength (3 maps, see GPUImageFilterTools).
 */
public class MergeFilter extends MapFilter {
    public MergeFilter(float viewWidth, float viewHeight) {
        super(viewWidth, viewHeight, 3,
                "  src = vec4(at(inputImageTexture3), 1.0);\n" +
                "  c = at(inputImageTexture4);\n");
    }
}
