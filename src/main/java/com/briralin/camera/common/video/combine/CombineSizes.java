package com.briralin.camera.common.video.combine;

/**
 * Output sizes of a combined (2:1 panorama) video, largest first: when the encoder refuses one
 * size, the task retries with the next smaller one.
 */
public class CombineSizes {
    public static final int[][] SIZES = {
            {3840, 1920},
            {2880, 1440},
            {1920, 960},
            {1440, 720},
            {1280, 640},
    };
}
