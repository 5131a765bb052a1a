/*
 * Stand-in for the native effect libraries imgenhance, hdr and wb (not to be had): plain Java
 * versions that let PicEdit's effects run. beautify lifts the tones softly, hdr raises local
 * contrast, Iwb whitens and smooths skin, burstMerge takes the per-pixel median of the frames.
 */
package com.pd.picedit;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

public final class NativeEffects {

    private NativeEffects() {
    }

    private static int lift(int v, float amount) {
        float x = v / 255f;
        return Math.round(255f * (x + amount * x * (1f - x)));
    }

    /** RGB bytes in, RGB bytes out: a soft tone lift of level steps. */
    static byte[] beautify(byte[] rgb, int width, int height, int level) {
        byte[] out = new byte[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            out[i] = (byte) lift(rgb[i] & 0xFF, 0.1f * level);
        }
        return out;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return px;
    }

    private static int store(Bitmap bitmap, int[] px) {
        if (!bitmap.isMutable()) {
            return -1;
        }
        bitmap.setPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return 0;
    }

    /** Box blur of radius 1 (the neighbourhood mean). */
    private static int[] blur(int[] px, int w, int h) {
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                        int c = px[yy * w + xx];
                        r += Color.red(c);
                        g += Color.green(c);
                        b += Color.blue(c);
                        n++;
                    }
                }
                out[y * w + x] = Color.argb(Color.alpha(px[y * w + x]), r / n, g / n, b / n);
            }
        }
        return out;
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    static int beautifyBitmap(Object bitmap) {
        Bitmap bmp = (Bitmap) bitmap;
        int[] px = pixels(bmp);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = Color.argb(Color.alpha(c), lift(Color.red(c), 0.3f), lift(Color.green(c), 0.3f), lift(Color.blue(c), 0.3f));
        }
        return store(bmp, px);
    }

    /** Adds type/20 times the detail (picture minus its blur) back onto the picture. */
    static int hdr(Object bitmap, int type) {
        Bitmap bmp = (Bitmap) bitmap;
        int[] px = pixels(bmp);
        int[] soft = blur(px, bmp.getWidth(), bmp.getHeight());
        float k = type / 20f;
        for (int i = 0; i < px.length; i++) {
            int c = px[i], s = soft[i];
            px[i] = Color.argb(Color.alpha(c), clamp(Color.red(c) + k * (Color.red(c) - Color.red(s))),
                    clamp(Color.green(c) + k * (Color.green(c) - Color.green(s))),
                    clamp(Color.blue(c) + k * (Color.blue(c) - Color.blue(s))));
        }
        return store(bmp, px);
    }

    /** whiten (0..1) lifts the tones, skin (0..1) mixes in the smoothed picture. */
    static int iwb(Object bitmap, float whiten, float skin) {
        Bitmap bmp = (Bitmap) bitmap;
        int[] px = pixels(bmp);
        int[] soft = blur(px, bmp.getWidth(), bmp.getHeight());
        for (int i = 0; i < px.length; i++) {
            int c = px[i], s = soft[i];
            float r = Color.red(c) + skin * (Color.red(s) - Color.red(c));
            float g = Color.green(c) + skin * (Color.green(s) - Color.green(c));
            float b = Color.blue(c) + skin * (Color.blue(s) - Color.blue(c));
            px[i] = Color.argb(Color.alpha(c), lift(clamp(r), whiten), lift(clamp(g), whiten), lift(clamp(b), whiten));
        }
        return store(bmp, px);
    }

    /** The per-pixel median of same-sized frames, as B, G, R bytes. */
    static byte[] burstMerge(Object[] frames, int count) {
        Bitmap first = (Bitmap) frames[0];
        int w = first.getWidth(), h = first.getHeight();
        int[][] all = new int[count][];
        for (int i = 0; i < count; i++) {
            all[i] = pixels((Bitmap) frames[i]);
        }
        int[] median = median(all, w * h);
        byte[] out = new byte[w * h * 3];
        for (int p = 0; p < w * h; p++) {
            out[p * 3] = (byte) Color.blue(median[p]);
            out[p * 3 + 1] = (byte) Color.green(median[p]);
            out[p * 3 + 2] = (byte) Color.red(median[p]);
        }
        return out;
    }

    /** The per-pixel median of the frames' first size pixels, each channel on its own (opaque). */
    public static int[] median(int[][] frames, int size) {
        int n = frames.length;
        int[] out = new int[size];
        int[] r = new int[n], g = new int[n], b = new int[n];
        for (int p = 0; p < size; p++) {
            for (int i = 0; i < n; i++) {
                r[i] = Color.red(frames[i][p]);
                g[i] = Color.green(frames[i][p]);
                b[i] = Color.blue(frames[i][p]);
            }
            Arrays.sort(r);
            Arrays.sort(g);
            Arrays.sort(b);
            out[p] = Color.rgb(r[n / 2], g[n / 2], b[n / 2]);
        }
        return out;
    }
}
