/*
 * Blurs the picture by distance from pos in texture coordinates. The distance is measured either
 * round pos or across a line through pos turned by angle. Each setter stores its value and sends
 * it to the shader, and onInitialized resends all stored values once the uniform locations exist.
 */
package com.pd.util.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Tilt shift: sharp inside a band (isradius = 0) or circle (isradius > 0) of the given radius
 * round pos, blurred beyond radius + underradius; angle turns the band.
 */
public class GPUImageFilterShift extends GPUImageFilter {
    /**
     * With isradius above 0, dist is the distance from pos; otherwise it is the distance across a
     * line through pos along (cos angle, sin angle). The blur step is 0 up to radius and rises
     * smoothly to 0.01 at radius + underradius. The 5 x 5 samples span ±2 steps, so inside radius
     * all 25 samples read the same texel and the pixel is unchanged.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp vec2 pos;\n"
            + "uniform highp float radius;\n"
            + "uniform highp float isradius;\n"
            + "uniform highp float underradius;\n"
            + "uniform highp float angle;\n"
            + "void main() {\n"
            + "  highp vec2 d = textureCoordinate - pos;\n"
            + "  highp float dist = isradius > 0.0 ? length(d) : abs(dot(d, vec2(-sin(angle), cos(angle))));\n"
            + "  highp float blur = smoothstep(radius, radius + underradius, dist) * 0.01;\n"
            + "  lowp vec4 sum = vec4(0.0);\n"
            + "  for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++)\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * blur);\n"
            + "  gl_FragColor = sum / 25.0;\n"
            + "}\n";

    private float angle;
    private float[] pos;
    private float radius;
    private float isradius;
    private float underradius;
    private int angleLocation, posLocation, radiusLocation, isradiusLocation, underradiusLocation;

    public GPUImageFilterShift(float angle, float[] pos, float radius, float isradius, float underradius) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
        this.angle = angle;
        this.pos = pos;
        this.radius = radius;
        this.isradius = isradius;
        this.underradius = underradius;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The locations are looked up by the exact uniform names declared in FRAGMENT; they are
        // valid only after super.onInit has built the program.
        angleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
        posLocation = GLES20.glGetUniformLocation(getProgram(), "pos");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        isradiusLocation = GLES20.glGetUniformLocation(getProgram(), "isradius");
        underradiusLocation = GLES20.glGetUniformLocation(getProgram(), "underradius");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setAngle(angle);
        setpos(pos);
        setradius(radius);
        setisraidus(isradius);
        // underradius has no setter, so it is sent straight from the constructor value.
        setFloat(underradiusLocation, underradius);
    }

    public void setAngle(float angle) {
        this.angle = angle;
        setFloat(angleLocation, angle);
    }

    public void setpos(float[] pos) {
        this.pos = pos;
        setFloatVec2(posLocation, pos);
    }

    public void setradius(float radius) {
        this.radius = radius;
        setFloat(radiusLocation, radius);
    }

    public void setisraidus(float isradius) {
        this.isradius = isradius;
        setFloat(isradiusLocation, isradius);
    }
}
