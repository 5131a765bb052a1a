/*
 * Maps the picture into polar form around texture coordinate (0.5, 1.0): the angle picks the
 * source column and the distance picks the row. scale stretches the radius, and type above zero
 * flips the rows. Both values are kept in fields and sent to the shader in onInitialized.
 */
package com.pd.util.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Half planet: the 360° picture bent round a point below the middle; scale sets how far the
 * picture reaches, type above zero flips it.
 */
public class GPUImageHalfPolarFilter extends GPUImageFilter {
    /**
     * r = length(p) * 10 / scale, e.g. scale 10 makes a distance of 1 reach r = 1. r is clamped to
     * 0..1 for the row, and max(scale, 0.1) keeps a scale of 0 from dividing by zero. The angle,
     * measured from straight up, gives the column a / 2π + 0.5.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float scale;\n"
            + "uniform highp float type;\n"
            + "#define PI 3.141592653589793\n"
            + "void main() {\n"
            + "  highp vec2 p = textureCoordinate - vec2(0.5, 1.0);\n"
            + "  highp float r = length(p) * 10.0 / max(scale, 0.1);\n"
            + "  highp float a = atan(p.x, -p.y);\n"
            + "  highp vec2 uv = vec2(a / (2.0 * PI) + 0.5, 1.0 - clamp(r, 0.0, 1.0));\n"
            + "  if (type > 0.0) uv.y = 1.0 - uv.y;\n"
            + "  gl_FragColor = texture2D(inputImageTexture, uv);\n"
            + "}\n";

    private float type;
    private float scale;
    private int typeLocation;
    private int scaleLocation;

    public GPUImageHalfPolarFilter(float type, float scale) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
        this.type = type;
        this.scale = scale;
    }

    @Override
    public void onInit() {
        super.onInit();
        typeLocation = GLES20.glGetUniformLocation(getProgram(), "type");
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(typeLocation, type);
        // Going through setScaleRation keeps the scale field and the uniform in step.
        setScaleRation(scale);
    }

    public void setScaleRation(float scale) {
        this.scale = scale;
        setFloat(scaleLocation, scale);
    }

    public float getScaleRation() {
        return scale;
    }
}
