/*
 * Builds a latitude–longitude sphere of radius 500, with 32 stacks and 64 slices, as separate
 * triangles. Texture coordinates run linearly with longitude and latitude, so an equirectangular
 * frame wraps around it once.
 */
package com.briralin.mediaplayer.objects.filters;

import com.briralin.mediaplayer.objects.base.BaseFilter;

/**
 * An equirectangular texture on the inside of a sphere of radius 500 (the view modes' depth
 * ranges are set for it).
 */
public class SimpleFilter extends BaseFilter {
    private static final float RADIUS = 500f;
    private static final int STACKS = 32;
    private static final int SLICES = 64;

    public SimpleFilter(int width, int height) {
        super(width, height);
    }

    @Override
    protected void buildMesh() {
        // 32 × 64 quads × 2 triangles × 3 vertices = 12288 vertices. There is no index buffer, so
        // shared corners are repeated.
        vertexCount = STACKS * SLICES * 6;
        float[] xyz = new float[vertexCount * 3];
        float[] st = new float[vertexCount * 2];
        int v = 0;
        for (int i = 0; i < STACKS; i++) {
            for (int j = 0; j < SLICES; j++) {
                // Each quad is split along its diagonal into two triangles, listed corner by
                // corner.
                int[][] corners = {{i, j}, {i + 1, j}, {i, j + 1}, {i, j + 1}, {i + 1, j}, {i + 1, j + 1}};
                for (int[] c : corners) {
                    // theta runs from 0 at the top pole (y = +500) to π at the bottom. phi runs
                    // from 0 to 2π, so the last column meets the first in position but with s = 1,
                    // which closes the seam without a jump in texture.
                    double theta = Math.PI * c[0] / STACKS;
                    double phi = 2 * Math.PI * c[1] / SLICES;
                    xyz[v * 3] = (float) (RADIUS * Math.sin(theta) * Math.cos(phi));
                    xyz[v * 3 + 1] = (float) (RADIUS * Math.cos(theta));
                    xyz[v * 3 + 2] = (float) (RADIUS * Math.sin(theta) * Math.sin(phi));
                    st[v * 2] = (float) c[1] / SLICES;
                    st[v * 2 + 1] = (float) c[0] / STACKS;
                    v++;
                }
            }
        }
        vertices = toBuffer(xyz);
        texCoords = toBuffer(st);
    }
}
