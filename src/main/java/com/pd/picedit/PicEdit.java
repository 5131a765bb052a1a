/*
 * Runs image effects on Android bitmaps: one-tap beautify, a burst merge of several frames, HDR
 * and white balance, all delegated to NativeEffects. A single instance is created lazily with
 * double-checked locking, and the three native libraries are loaded once when the class
 * initialises; a load failure is only logged. The public effect methods are synchronized, so one
 * instance runs one effect at a time. oneClickBeautify and actionShot convert between ARGB ints
 * and packed three-bytes-per-pixel arrays, while the other effects hand the Bitmap object over to
 * be processed in place.
 */
package com.pd.picedit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

public class PicEdit {

    private static PicEdit instance = null;

    private PicEdit() {

    }

    public static PicEdit getInstance() {
        if (instance == null) {
            synchronized (PicEdit.class) {
                if (instance == null) {
                    instance = new PicEdit();
                }
            }
        }
        return instance;
    }

    static {
        try {
            System.loadLibrary("imgenhance");
            System.loadLibrary("hdr");
            System.loadLibrary("wb");
        }catch (Throwable e){
            // Without the libraries the Java stand-in (NativeEffects) does the work.
            Log.i("load", String.valueOf(e.getMessage()));

        }
    }

    public synchronized Bitmap oneClickBeautify(Bitmap bitmap) {

        if (bitmap == null) {
            return null;
        }

        // Scales both sides by a quarter, so a 2000x1600 input is processed and returned at
        // 500x400, one sixteenth of the pixels.
        Bitmap new_bitmap = scaleBitmap(bitmap, (float) 0.25);

        System.currentTimeMillis();

        int width = new_bitmap.getWidth();
        int height = new_bitmap.getHeight();
        int total = width * height;

        int[] buffer = new int[total];
        if (buffer.length <= 0) {
            return null;
        }
        new_bitmap.getPixels(buffer, 0, width, 0, 0, width, height);

        // Three bytes per pixel in R, G, B order; alpha is dropped here and restored as opaque
        // below.
        byte[] yuvs = new byte[buffer.length * 3];
        for (int i = 0; i < buffer.length; i++) {
            yuvs[i * 3 + 0] = RGBA_R(buffer[i]);
            yuvs[i * 3 + 1] = RGBA_G(buffer[i]);
            yuvs[i * 3 + 2] = RGBA_B(buffer[i]);
        }

        System.currentTimeMillis();
        byte[] new_yuvs;
        try {
            // The last argument is the beauty level, fixed at 3 here.
            new_yuvs = beautify(yuvs, width, height, 3);

            System.currentTimeMillis();
            // Reuses buffer for the result and forces alpha to 0xFF, so any transparency in the
            // input is lost.
            for (int i = 0; i < new_yuvs.length / 3; i++) {
                buffer[i] = MAKE_RGBA(new_yuvs[i * 3 + 0], new_yuvs[i * 3 + 1], new_yuvs[i * 3 + 2], (byte) 0xFF);
            }
            bitmap = Bitmap.createBitmap(buffer, width, height, new_bitmap.getConfig());
            // The scaled copy is no longer needed once the result bitmap exists, so its pixel
            // memory is released.
            new_bitmap.recycle();

            System.currentTimeMillis();
        } catch (Exception e) {
            // fall back to the scaled, unprocessed bitmap
            bitmap = new_bitmap;
        }
        return bitmap;
    }

    /**
     * Edits the passed bitmap in place; the native result code is ignored, so true only means the
     * bitmap was non-null.
     */
    public synchronized boolean oneClickBeautifyBitmap(Bitmap bitmap) {

        if (bitmap == null) {
            return false;
        }
        beautifyBitmap(bitmap);
        return true;
    }

    /**
     * Output size is taken from the first frame; null comes back when bitmaps is null, the merge
     * returns null, or its length is not width*height*3.
     */
    public synchronized Bitmap actionShot(Bitmap[] bitmaps) {
        Bitmap bitmap = null;
        if (bitmaps != null) {
            Bitmap first_bitmaps = bitmaps[0];
            int width = first_bitmaps.getWidth();
            int height = first_bitmaps.getHeight();

            byte[] new_yuvs = burstMerge(bitmaps, bitmaps.length);

            if (new_yuvs != null && new_yuvs.length == width * height * 3) {
                int[] new_argbs = new int[width * height];
                for (int i = 0; i < new_yuvs.length / 3; i++) {
                    // The merged bytes are in B, G, R order, so index 2 is passed as red and index
                    // 0 as blue, unlike the R, G, B order used by oneClickBeautify.
                    new_argbs[i] = MAKE_RGBA(new_yuvs[i * 3 + 2], new_yuvs[i * 3 + 1], new_yuvs[i * 3 + 0], (byte) 0xFF);
                }
                bitmap = Bitmap.createBitmap(new_argbs, width, height, Bitmap.Config.ARGB_8888);
            }
        }
        return bitmap;
    }

    public synchronized boolean hdrBitmap(Bitmap bitmap, float color) {
        if (bitmap == null) {
            return false;
        }
        // The float is truncated to an int, so 1.9f becomes type 1.
        hdr(bitmap, (int)color);
        return true;
    }


    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The true flag enables bilinear filtering while scaling.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    private byte RGBA_A(int argb) {
        // The cast keeps the low 8 bits, so channel values above 127 become negative bytes;
        // bytetoint undoes this.
        return (byte) ((argb & 0xFF000000) >> 24);
    }

    private byte RGBA_R(int argb) {
        return (byte) ((argb & 0x00FF0000) >> 16);
    }

    private byte RGBA_G(int argb) {
        return (byte) ((argb & 0x0000FF00) >> 8);
    }

    private byte RGBA_B(int argb) {
        return (byte) ((argb & 0x000000FF) >> 0);
    }

    private int MAKE_RGBA(byte r, byte g, byte b, byte a) {
        return Color.argb(bytetoint(a), bytetoint(r), bytetoint(g), bytetoint(b));
    }

    private int bytetoint(byte b) {
        // Masking restores the unsigned value: (byte)0xFF is -1 and becomes 255.
        return (int) (b & 0xFF);
    }

    public byte[] beautify(byte[] yuvs, int width, int height, int level_beauty) {
        return NativeEffects.beautify(yuvs, width, height, level_beauty);
    }

    public int beautifyBitmap(Object bitmap) {
        return NativeEffects.beautifyBitmap(bitmap);
    }

    public int hdr(Object bitmap, int type) {
        return NativeEffects.hdr(bitmap, type);
    }

    public int Iwb(Object bitmap,float type, float type1) {
        return NativeEffects.iwb(bitmap, type, type1);
    }

    public byte[] burstMerge(Object[] yuvs, int yuvscount) {
        return NativeEffects.burstMerge(yuvs, yuvscount);
    }
}
