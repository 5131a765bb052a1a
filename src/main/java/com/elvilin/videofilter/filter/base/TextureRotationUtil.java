package com.elvilin.videofilter.filter.base;

import java.nio.FloatBuffer;

/**
 * Fits a source picture into an output frame by rewriting a filter's quad: the vertex
 * coordinates give its place in the frame, the texture coordinates its turn and flips.
 */
public class TextureRotationUtil {

    public enum ScaleType {
        /** The whole picture shows, letterboxed where the shapes differ. */
        CENTER_INSIDE
    }

    public static void adjustSize(ScaleType scaleType, int srcWidth, int srcHeight, int outWidth, int outHeight,
                                  int rotation, boolean flipHorizontal, boolean flipVertical,
                                  FloatBuffer vertexCoords, FloatBuffer textureCoords) {
        if (rotation == 90 || rotation == 270) {
            int swap = srcWidth;
            srcWidth = srcHeight;
            srcHeight = swap;
        }
        float scaleX = 1f;
        float scaleY = 1f;
        if (srcWidth > 0 && srcHeight > 0 && outWidth > 0 && outHeight > 0) {
            float ratio = Math.min((float) outWidth / srcWidth, (float) outHeight / srcHeight);
            scaleX = srcWidth * ratio / outWidth;
            scaleY = srcHeight * ratio / outHeight;
        }
        float[] vertices = {
                -scaleX, -scaleY,
                scaleX, -scaleY,
                -scaleX, scaleY,
                scaleX, scaleY,
        };
        // Texture corners in the same order as the vertices, turned by the rotation.
        float[][] corners = {{0f, 0f}, {1f, 0f}, {0f, 1f}, {1f, 1f}};
        int turns = (rotation / 90) % 4;
        float[] texture = new float[8];
        for (int i = 0; i < 4; i++) {
            float u = corners[i][0];
            float v = corners[i][1];
            for (int t = 0; t < turns; t++) {
                float nu = v;
                v = 1f - u;
                u = nu;
            }
            texture[i * 2] = flipHorizontal ? 1f - u : u;
            texture[i * 2 + 1] = flipVertical ? 1f - v : v;
        }
        vertexCoords.clear();
        vertexCoords.put(vertices).position(0);
        textureCoords.clear();
        textureCoords.put(texture).position(0);
    }
}
