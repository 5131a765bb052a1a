package com.briralin.mediaplayer.objects.filters;

import com.briralin.mediaplayer.objects.base.BaseFilter;
import com.briralin.mediaplayer.objects.base.CombineParams;

/**
 * Draws the whole source frame over the output (a quad from -1 to 1), for a source that is
 * already a panorama of the params' size. The lens stitching of the calibration files is native
 * work of the camera maker and is not done here.
 */
public class ParamsFilter extends BaseFilter {
    private final CombineParams params;

    public ParamsFilter(int width, int height, CombineParams params) {
        super(width, height);
        this.params = params;
    }

    @Override
    protected void buildMesh() {
        vertexCount = 6;
        vertices = toBuffer(new float[]{-1, -1, 0, 1, -1, 0, -1, 1, 0, -1, 1, 0, 1, -1, 0, 1, 1, 0});
        texCoords = toBuffer(new float[]{0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 1});
    }
}
