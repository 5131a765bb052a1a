package com.briralin.mediaplayer.objects.base;

/**
 * Stitching parameters of a dual-fisheye source: the frame size, the grid step and the camera's
 * calibration files (core panorama params, each lens' ocam model and extrinsics), with the lens
 * data read from the media file when there is any.
 */
public class CombineParams {
    public final int width;
    public final int height;
    public final int gridStep;
    public final String coreParamsPath;
    public final String frontOcamModelPath;
    public final String rearOcamModelPath;
    public final String frontExtParamPath;
    public final String rearExtParamPath;
    public final byte[] lensData;

    public CombineParams(int width, int height, int gridStep, String coreParamsPath,
                         String frontOcamModelPath, String rearOcamModelPath,
                         String frontExtParamPath, String rearExtParamPath) {
        this(width, height, gridStep, coreParamsPath, frontOcamModelPath, rearOcamModelPath,
                frontExtParamPath, rearExtParamPath, null);
    }

    public CombineParams(int width, int height, int gridStep, String coreParamsPath,
                         String frontOcamModelPath, String rearOcamModelPath,
                         String frontExtParamPath, String rearExtParamPath, byte[] lensData) {
        this.width = width;
        this.height = height;
        this.gridStep = gridStep;
        this.coreParamsPath = coreParamsPath;
        this.frontOcamModelPath = frontOcamModelPath;
        this.rearOcamModelPath = rearOcamModelPath;
        this.frontExtParamPath = frontExtParamPath;
        this.rearExtParamPath = rearExtParamPath;
        this.lensData = lensData;
    }
}
