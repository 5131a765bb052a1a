/*
 * Builds each preset's fragment shader from a shared head plus one sampler per map and the
 * preset's body, which turns the colour c. The map bitmaps become GL textures lazily in
 * onDrawArraysPre and are bound to texture units 3 and up. setBmpList or setMap swaps the bitmaps
 * and queues deletion of the old textures on the GL thread, so the next draw uploads the new ones.
 * strength mixes the result over the source colour.
 */
package com.pd.util.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Base of the preset filters: the picture plus a list of map bitmaps (tone curves in a row,
 * vignettes and overlays as images) bound as inputImageTexture2, 3, ... A preset's body turns the
 * colour c; strength (setParam 0..100) mixes the result over the picture.
 */
public abstract class MapFilter extends GPUImageFilter {

    /** Shared GLSL: curve() looks each channel up in a map row, overlay() and screen() blend. */
    private static final String HEAD = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform lowp float strength;\n"
            + "uniform highp float aspect;\n"
            + "%s"
            + "lowp vec3 curve(sampler2D t, lowp vec3 c) {\n"
            + "  return vec3(texture2D(t, vec2(c.r, 0.5)).r, texture2D(t, vec2(c.g, 0.5)).g, texture2D(t, vec2(c.b, 0.5)).b);\n"
            + "}\n"
            + "lowp vec3 overlay(lowp vec3 b, lowp vec3 o) {\n"
            + "  return mix(2.0 * b * o, 1.0 - 2.0 * (1.0 - b) * (1.0 - o), step(0.5, b));\n"
            + "}\n"
            + "lowp vec3 screen(lowp vec3 b, lowp vec3 o) { return 1.0 - (1.0 - b) * (1.0 - o); }\n"
            + "lowp vec3 at(sampler2D t) { return texture2D(t, textureCoordinate).rgb; }\n"
            + "lowp float luma(lowp vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n"
            + "void main() {\n"
            + "  lowp vec4 src = texture2D(inputImageTexture, textureCoordinate);\n"
            + "  lowp vec3 c = src.rgb;\n"
            + "%s\n"
            + "  gl_FragColor = vec4(mix(src.rgb, clamp(c, 0.0, 1.0), strength), src.a);\n"
            + "}\n";

    protected final float viewWidth;
    protected final float viewHeight;
    private final int mapCount;
    /**
     * Entries may be null or fewer than mapCount; such slots keep NO_TEXTURE.
     */
    private List<Bitmap> maps = new ArrayList<>();
    private int[] textures;
    private int[] textureLocations;
    private int strengthLocation;
    private int aspectLocation;
    private float strength = 1.0f;

    protected MapFilter(float viewWidth, float viewHeight, int mapCount, String body) {
        // shader runs before the fields are set, so it depends only on its arguments.
        super(NO_FILTER_VERTEX_SHADER, shader(mapCount, body));
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.mapCount = mapCount;
        textures = new int[mapCount];
        java.util.Arrays.fill(textures, OpenGlUtils.NO_TEXTURE);
    }

    private static String shader(int mapCount, String body) {
        StringBuilder samplers = new StringBuilder();
        // The samplers are numbered from 2, e.g. mapCount 3 declares inputImageTexture2, 3 and 4,
        // matching the names the bodies use.
        for (int i = 0; i < mapCount; i++) {
            samplers.append("uniform sampler2D inputImageTexture").append(i + 2).append(";\n");
        }
        return String.format(HEAD, samplers, body);
    }

    /** The maps in the preset's order (the first is always the shared map1977). */
    public void setBmpList(ArrayList<Bitmap> bmpList) {
        maps = bmpList;
        // Deletion runs through runOnDraw, on the thread that owns the textures, before the next
        // draw. Clearing the names makes onDrawArraysPre upload the new bitmaps.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glDeleteTextures(mapCount, textures, 0);
                java.util.Arrays.fill(textures, OpenGlUtils.NO_TEXTURE);
            }
        });
    }

    /** Sets one map (0 = inputImageTexture2) of the presets that take their maps one by one. */
    protected void setMap(int index, Bitmap map) {
        // Copies the current list and pads it with nulls up to index, e.g. setMap(1, b) on an
        // empty list gives [null, b], so the other slots keep their bitmaps.
        ArrayList<Bitmap> list = new ArrayList<>(maps);
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, map);
        setBmpList(list);
    }

    /** Strength in percent: 0 = the picture as it is, 100 = the full preset. */
    public void setParam(int percentage) {
        // e.g. 50 gives 0.5, half preset and half picture. The value is kept so that onInitialized
        // can resend it.
        strength = percentage / 100f;
        setFloat(strengthLocation, strength);
    }

    public float getStrength() {
        return strength;
    }

    @Override
    public void onInit() {
        super.onInit();
        textureLocations = new int[mapCount];
        for (int i = 0; i < mapCount; i++) {
            textureLocations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
        }
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
        aspectLocation = GLES20.glGetUniformLocation(getProgram(), "aspect");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(strengthLocation, strength);
        // A zero view height falls back to an aspect of 1 instead of dividing by zero.
        setFloat(aspectLocation, viewHeight == 0 ? 1f : viewWidth / viewHeight);
    }

    @Override
    protected void onDrawArraysPre() {
        // The loop stops at whichever is shorter, mapCount or the list, so a short list leaves the
        // higher samplers unbound.
        for (int i = 0; i < mapCount && i < maps.size(); i++) {
            Bitmap map = maps.get(i);
            // Only a present, unrecycled bitmap is uploaded, and only once until the texture is
            // cleared; otherwise the slot binds NO_TEXTURE.
            if (textures[i] == OpenGlUtils.NO_TEXTURE && map != null && !map.isRecycled()) {
                textures[i] = OpenGlUtils.loadTexture(map, OpenGlUtils.NO_TEXTURE, false);
            }
            // Map i goes to texture unit 3 + i, and the sampler uniform is pointed at that same
            // unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(textureLocations[i], 3 + i);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the map textures along with the program and resets the names, so a later init
        // uploads them again.
        GLES20.glDeleteTextures(mapCount, textures, 0);
        java.util.Arrays.fill(textures, OpenGlUtils.NO_TEXTURE);
    }
}
