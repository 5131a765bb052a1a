/*
 * Stand-in for the native library PictureProcess (not to be had): keeps a copy of each frame's
 * pixels and composes the result as the per-pixel median of the frames, which leaves out
 * whatever moved between them.
 */
package com.pd.picedit.minuspeople;

import android.graphics.Bitmap;

import com.pd.picedit.NativeEffects;

import java.util.TreeMap;

final class NativePictureProcess {
    private final TreeMap<Integer, int[]> frames = new TreeMap<>();
    private int width, height;

    boolean copy(Bitmap bitmap, int index) {
        if (bitmap == null) return false;
        if (!frames.isEmpty() && (bitmap.getWidth() != width || bitmap.getHeight() != height)) return false;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] px = new int[width * height];
        bitmap.getPixels(px, 0, width, 0, 0, width, height);
        frames.put(index, px);
        return true;
    }

    boolean compose(Bitmap result) {
        int n = frames.size();
        if (n < 3 || result.getWidth() != width || result.getHeight() != height || !result.isMutable()) return false;
        int[][] all = frames.values().toArray(new int[n][]);
        result.setPixels(NativeEffects.median(all, width * height), 0, width, 0, 0, width, height);
        return true;
    }
}
