/*
 * Stand-in for the native library PictureProcess (not to be had): keeps a copy of each frame's
 * pixels and composes the result as the per-pixel median of the frames, which leaves out
 * whatever moved between them.
 */
package com.pd.picedit.minuspeople;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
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
        int[] out = new int[width * height];
        int[] r = new int[n], g = new int[n], b = new int[n];
        for (int p = 0; p < out.length; p++) {
            for (int i = 0; i < n; i++) {
                r[i] = Color.red(all[i][p]);
                g[i] = Color.green(all[i][p]);
                b[i] = Color.blue(all[i][p]);
            }
            Arrays.sort(r);
            Arrays.sort(g);
            Arrays.sort(b);
            out[p] = Color.rgb(r[n / 2], g[n / 2], b[n / 2]);
        }
        result.setPixels(out, 0, width, 0, 0, width, height);
        return true;
    }
}
