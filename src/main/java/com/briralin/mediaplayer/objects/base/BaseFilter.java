/*
 * Subclasses fill the mesh in buildMesh. draw builds the mesh on first use, then compiles and
 * links a program whose fragment shader is chosen by textureTarget, and draws vertexCount vertices
 * as triangles with the caller's MVP matrix and texture matrix. Nothing is drawn until
 * setTextureId gives an id of 0 or more. draw, release and setTextureTarget make GL calls and need
 * the GL context current on the calling thread. Changing the texture target deletes the program,
 * so the next draw recompiles with the matching sampler.
 */
package com.briralin.mediaplayer.objects.base;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.briralin.mediaplayer.common.GlDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture (external OES by default, or 2D) on a mesh the subclass builds, with an MVP
 * matrix and a texture-coordinate matrix. The GL program is made on the first draw, on the GL
 * thread.
 */
public abstract class BaseFilter {
    /**
     * Positions go through uMvp; texture coordinates go through uTexMatrix, and only x and y are
     * kept.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvp;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMvp * aPosition;\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    /**
     * External OES textures need this extension line and samplerExternalOES; a sampler2D shader
     * cannot read them.
     */
    private static final String FRAGMENT_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }\n";
    private static final String FRAGMENT_2D =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }\n";

    protected final int width;
    protected final int height;
    /**
     * -1 means no texture yet; draw returns before any GL work.
     */
    protected int textureId = -1;
    protected int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    protected FloatBuffer vertices;
    protected FloatBuffer texCoords;
    protected int vertexCount;
    /**
     * 0 means no program. GL never returns 0 for a created program, so 0 also marks a failed
     * build.
     */
    private int program;
    /**
     * Used in place of a null texMatrix, so texture coordinates pass unchanged.
     */
    private final float[] identity = new float[16];

    protected BaseFilter(int width, int height) {
        this.width = width;
        this.height = height;
        Matrix.setIdentityM(identity, 0);
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /** GLES11Ext.GL_TEXTURE_EXTERNAL_OES (video frames) or GLES20.GL_TEXTURE_2D (pictures). */
    public void setTextureTarget(int textureTarget) {
        // The program was compiled for the other sampler type, so it is dropped here and rebuilt
        // by the next draw. Setting the same target keeps the program.
        if (this.textureTarget != textureTarget) {
            release();
        }
        this.textureTarget = textureTarget;
    }

    /** Fills vertices (x, y, z) and texCoords (s, t) and sets vertexCount, drawn as triangles. */
    protected abstract void buildMesh();

    protected static FloatBuffer toBuffer(float[] data) {
        // 4 bytes per float, in a direct buffer with native byte order, which the client-side
        // pointers passed to GL need.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound for GL to read from the first
        // float.
        buffer.put(data).position(0);
        return buffer;
    }

    public void draw(float[] mvpMatrix, float[] texMatrix, int mvpOffset) {
        if (textureId < 0) return;
        // The mesh is built once; vertices stays non-null after that.
        if (vertices == null) buildMesh();
        if (program == 0) program = createProgram();
        // A failed build leaves program at 0, so each later draw tries to compile again and then
        // returns without drawing.
        if (program == 0) return;
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        // mvpOffset picks a matrix inside a larger array: offset 16 reads the second 4×4 matrix.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvpMatrix, mvpOffset);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false,
                texMatrix != null ? texMatrix : identity, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // 3 floats per vertex and 2 per texture coordinate, tightly packed with stride 0.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        // The attribute arrays are disabled again so the next GL user does not read from these
        // buffers.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GlDebug.checkError();
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private int createProgram() {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER,
                textureTarget == GLES20.GL_TEXTURE_2D ? FRAGMENT_2D : FRAGMENT_OES);
        // One shader failed. GL silently ignores glDeleteShader(0), so both deletes are harmless.
        if (vertex == 0 || fragment == 0) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        int id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, vertex);
        GLES20.glAttachShader(id, fragment);
        GLES20.glLinkProgram(id);
        // Attached shaders are only flagged here and freed with the program; the program keeps
        // working after the link.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            GlDebug.log("link failed: " + GLES20.glGetProgramInfoLog(id));
            GLES20.glDeleteProgram(id);
            return 0;
        }
        return id;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Status 0 is GL_FALSE: the compile failed.
        if (status[0] == 0) {
            GlDebug.log("compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
