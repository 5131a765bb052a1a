package com.briralin.mediaplayer.common;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

/**
 * GL helpers: the error check, the external (OES) texture used for video frames, and the texture
 * size limit of the device's GL (GL_MAX_TEXTURE_SIZE).
 */
public class GlDebug {
    private static final String TAG = "GlDebug";

    /** The texture size every GL ES 2 phone supports; the limit until the GL reports its own. */
    public static final int DEFAULT_MAX_SIZE = 4096;

    public static int maxSize = DEFAULT_MAX_SIZE;

    public static void checkError() {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            log("glError 0x" + Integer.toHexString(error));
        }
    }

    public static int createExternalTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkError();
        return textures[0];
    }

    /** Reads GL_MAX_TEXTURE_SIZE of the current GL context into maxSize. */
    public static void readMaxSize() {
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        if (size[0] > 0) {
            maxSize = size[0];
        }
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
