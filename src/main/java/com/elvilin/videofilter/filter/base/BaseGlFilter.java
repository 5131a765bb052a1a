package com.elvilin.videofilter.filter.base;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A filter that draws a 2D texture over the whole output through one shader program; this base
 * class draws it unchanged. Subclasses change the shaders or the drawing. init() and every draw
 * need the GL context current.
 */
public class BaseGlFilter {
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
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    protected Context context;
    private final String vertexShader;
    private final String fragmentShader;
    protected int programId;
    protected int positionAttribute;
    protected int texCoordAttribute;
    protected int textureUniform;
    protected int oesTextureId = -1;
    protected int outputWidth;
    protected int outputHeight;
    protected boolean isInitialized = false;
    protected FloatBuffer vertexCoords = floatBuffer(QUAD);
    protected FloatBuffer textureCoords = floatBuffer(QUAD_TEXTURE);

    public BaseGlFilter(Context context) {
        this(context, VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public BaseGlFilter(Context context, String vertexShader, String fragmentShader) {
        this.context = context;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    protected static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** Compiles the program and looks up its inputs. */
    public void init() {
        programId = GlHelper.createProgram(vertexShader, fragmentShader);
        positionAttribute = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttribute = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        textureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        onInit();
        isInitialized = true;
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /** The program the filter draws with. */
    public int getProgram() {
        return programId;
    }

    protected void onInit() {
    }

    public void setTransformMatrix(float[] transformMatrix) {
    }

    /** Hands the texture transform to the program; the base shader has none. */
    protected void uploadTransform() {
    }

    /** Hook run right after the program is made current. */
    protected void runPendingTasks() {
    }

    /** Hook run after the quad is drawn, with the textures still bound. */
    protected void afterDraw() {
    }

    /** Draws the texture over the quad; -1 when not initialized yet, 1 once drawn. */
    public int drawFrame(int textureId, FloatBuffer vertex, FloatBuffer texture) {
        GLES20.glUseProgram(programId);
        runPendingTasks();
        if (!isInitialized) {
            return -1;
        }
        vertex.position(0);
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertex);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        texture.position(0);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, texture);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureUniform, 0);
        }
        uploadTransform();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(texCoordAttribute);
        afterDraw();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return 1;
    }

    /** Draws srcTextureId into the current framebuffer with this filter. */
    public int processFrame(int srcTextureId) {
        return drawFrame(srcTextureId, vertexCoords, textureCoords);
    }

    public void onPause() {
    }

    public void destroy() {
        isInitialized = false;
        onDestroy();
    }

    protected void onDestroy() {
        GLES20.glDeleteProgram(programId);
    }
}
