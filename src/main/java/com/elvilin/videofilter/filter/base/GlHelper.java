/*
 * Turns shader sources into a linked program, raw resources into text and asset pictures into 2D
 * textures, and makes the external texture that a SurfaceTexture fills. createProgram compiles
 * both stages through loadShader and returns 0 on any compile or link failure, logging the
 * driver's message. loadTexture likewise returns 0 when the asset can't be opened or decoded.
 * Callers have to check for 0 themselves, since nothing here throws on a GL failure.
 */
package com.elvilin.videofilter.filter.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shader, program and texture helpers of the video filters. Each call needs a current GL context.
 */
public class GlHelper {
    private static final String TAG = "GlHelper";

    /**
     * Reads the whole resource and decodes it as UTF-8; on a read error it logs and returns an
     * empty string instead of throwing.
     */
    public static String readRawResource(Context context, int rawId) {
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1 at the end of the stream, so a
            // resource of any size is read whole.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "raw resource " + rawId + " unreadable", e);
            return "";
        } finally {
            // Closes the stream whether reading worked or not; an error on close is dropped
            // because the text is already read or the failure already logged.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Makes a texture for the GL_TEXTURE_EXTERNAL_OES target, the kind a SurfaceTexture writes
     * decoded frames into, with linear filtering and edge clamping; no pixels are uploaded here.
     */
    public static int createOesTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /** Uploads an asset picture as a 2D texture; 0 when the asset can't be read. */
    public static int loadTexture(Context context, String assetPath) {
        Bitmap bitmap;
        try {
            InputStream in = context.getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "asset " + assetPath + " unreadable", e);
            return 0;
        }
        // decodeStream gives null for data it can't decode, which is treated like an unreadable
        // asset.
        if (bitmap == null) return 0;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // texImage2D copies the pixels into GL, so the bitmap can be recycled right after without
        // losing the texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return textures[0];
    }

    /**
     * Returns a linked program id, or 0 when either stage fails to compile or the link fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // When only one stage compiled, the other is still deleted; GL ignores a delete of 0, so
        // both calls are made unconditionally.
        if (vertex == 0 || fragment == 0) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Shaders that are attached to a program stay alive until it goes, so they can be flagged
        // for deletion right after linking, whether the link worked or not.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Compiles one stage and returns its id, or 0 after logging the info log when compilation
     * fails.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
