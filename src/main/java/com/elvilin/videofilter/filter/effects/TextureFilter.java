/*
 * Draws each frame with a second picture mixed in: the fragment shader samples the frame on
 * texture unit 0 and the overlay on unit 1. It blends the two by the overlay's alpha and writes an
 * opaque result. onInit runs inside init once the program exists, so it looks up the overlay
 * sampler and asks the subclass for the texture. uploadTransform binds that texture on every draw,
 * just before the quad is drawn.
 */
package com.elvilin.videofilter.filter.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.elvilin.videofilter.filter.base.BaseGlFilter;

/**
 * A filter that lays a picture over the video: where the picture is opaque it covers the frame,
 * where it is clear the frame shows. Subclasses name the picture.
 */
public abstract class TextureFilter extends BaseGlFilter {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D overlayTexture;\n" +
            "void main() {\n" +
            "    vec4 frame = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec4 overlay = texture2D(overlayTexture, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n" +
            "    gl_FragColor = vec4(mix(frame.rgb, overlay.rgb, overlay.a), 1.0);\n" +
            "}\n";

    private int overlayTexture;
    private int overlayUniform;

    public TextureFilter(Context context) {
        super(context, VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /** Uploads the overlay picture and returns its texture. */
    protected abstract int loadTexture();

    @Override
    protected void onInit() {
        overlayUniform = GLES20.glGetUniformLocation(programId, "overlayTexture");
        overlayTexture = loadTexture();
    }

    @Override
    protected void uploadTransform() {
        // The overlay goes on unit 1 so the frame that drawFrame bound to unit 0 stays. Unit 0 is
        // made active again so that the unbind at the end of drawFrame acts on the frame's unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        GLES20.glUniform1i(overlayUniform, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The base deletes the program; the overlay texture belongs to this filter and is freed
        // here.
        GLES20.glDeleteTextures(1, new int[]{overlayTexture}, 0);
    }
}
