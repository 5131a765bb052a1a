package com.briralin.camera.common.video.combine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.yi.libshare.ShareConfig;
import com.briralin.camera.common.utils.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The share and edit engine: renders a video through a VideoCombineTask on its own thread, and
 * does the picture work around sharing and downloads.
 * <p>
 * Results reach the ShareCallback as the album's screens read them: onStatus(source, percent)
 * while rendering, onCompleted(source, outputPath) when the output is complete, onFailed(source,
 * outputPath) when rendering failed and onCancelled(outputPath) when it was cancelled.
 */
public class ImageEffects {
    private static final String TAG = "ImageEffects";
    private static final Map<String, VideoCombineTask> tasks = new HashMap<>();

    /**
     * Renders src into dst at width x height. start and end limit the clip (microseconds, -1 for
     * the whole clip); useParams stitches a dual-fisheye source with its calibration.
     */
    public static void transcode(final String src, final String dst, int start, int end, int width, int height,
                                 boolean useParams, final ShareConfig.ShareCallback callback) {
        final VideoCombineTask task = new VideoCombineTask(width, height, start, end, src, dst, useParams, callback);
        synchronized (tasks) {
            tasks.put(src, task);
            tasks.put(dst, task);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    AppLogger.logDebugWithTag(TAG, "render failed: " + src + " " + e.getMessage());
                    if (callback != null) {
                        callback.onFailed(src, dst);
                    }
                } finally {
                    synchronized (tasks) {
                        if (tasks.get(src) == task) {
                            tasks.remove(src);
                        }
                        if (tasks.get(dst) == task) {
                            tasks.remove(dst);
                        }
                    }
                }
            }
        }, "ImageEffects").start();
    }

    /** Cancels the rendering of src, or into that output path, if one runs; its callback then gets onCancelled. */
    public static void cancelTransform(String src) {
        VideoCombineTask task;
        synchronized (tasks) {
            task = tasks.get(src);
        }
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Fits a portrait picture into a 2:1 panorama frame of the given height: scaled to that height
     * and centred on black. A landscape picture is returned as it is.
     */
    public static Bitmap processPortrait(Bitmap bitmap, int targetHeight) {
        if (bitmap == null || bitmap.getWidth() >= bitmap.getHeight() || targetHeight <= 0) {
            return bitmap;
        }
        int scaledWidth = bitmap.getWidth() * targetHeight / bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(targetHeight * 2, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.BLACK);
        int left = (result.getWidth() - scaledWidth) / 2;
        canvas.drawBitmap(bitmap, null, new Rect(left, 0, left + scaledWidth, targetHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /** Turns a portrait picture a quarter to landscape, scaled to the given height. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int height) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        float scale = (float) height / bitmap.getWidth();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Multiplies the picture at src by the mask, both at width x height, and writes the result to
     * dst as a JPEG. False when either picture can't be read or dst can't be written.
     */
    public static boolean applyBlendMask(String src, String dst, String mask, int width, int height) {
        Bitmap source = BitmapFactory.decodeFile(src);
        Bitmap maskBitmap = BitmapFactory.decodeFile(mask);
        if (source == null || maskBitmap == null) {
            return false;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect frame = new Rect(0, 0, width, height);
        canvas.drawBitmap(source, null, frame, new Paint(Paint.FILTER_BITMAP_FLAG));
        Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(maskBitmap, null, frame, maskPaint);
        source.recycle();
        maskBitmap.recycle();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            return result.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            AppLogger.logDebugWithTag(TAG, "blend mask write failed: " + e.getMessage());
            return false;
        } finally {
            result.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
