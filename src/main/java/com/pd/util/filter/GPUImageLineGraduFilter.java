package com.pd.util.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Softens the left/right seam of a 360° picture before it is bent into a planet: near either
 * edge the colour fades into the colour of the other edge.
 */
public class GPUImageLineGraduFilter extends GPUImageFilter {
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "  highp vec2 uv = textureCoordinate;\n"
            + "  lowp vec4 c = texture2D(inputImageTexture, uv);\n"
            + "  lowp vec4 other = texture2D(inputImageTexture, vec2(1.0 - uv.x, uv.y));\n"
            + "  lowp float w = 0.5 * (1.0 - smoothstep(0.0, 0.05, min(uv.x, 1.0 - uv.x)));\n"
            + "  gl_FragColor = mix(c, other, w);\n"
            + "}\n";

    public GPUImageLineGraduFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }
}
