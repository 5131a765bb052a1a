/*
 * Lazily creates one shared cache on the "thumbnails" folder inside the app's cache directory.
 * Each key and type maps to a file such as "2_15.jpg" for type 2 and key 15. All access methods
 * lock the instance, so a read, write or delete of a file never overlaps another in this process.
 */
package com.briralin.camera.common.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briralin.camera.main.CameraApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps kept as JPEG files in the app's cache folder, one file per key and type.
 */
public class DiskBitmapCache {
    private static DiskBitmapCache instance;
    private final File dir;

    private DiskBitmapCache(File dir) {
        this.dir = dir;
    }

    public static synchronized DiskBitmapCache getInstance() {
        if (instance == null) {
            instance = new DiskBitmapCache(new File(CameraApplication.getInstance().getCacheDir(), "thumbnails"));
        }
        return instance;
    }

    private File fileOf(long key, int type) {
        return new File(dir, type + "_" + key + ".jpg");
    }

    /**
     * Null when nothing is stored for the key.
     */
    public synchronized Bitmap getBitmap(long key, int type) {
        File file = fileOf(key, type);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public synchronized void putBitmap(long key, int type, Bitmap bitmap) {
        // A null bitmap is ignored; the folder is created on the first write, and nothing is
        // stored if that fails.
        if (bitmap == null || (!dir.exists() && !dir.mkdirs())) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(fileOf(key, type))) {
            // JPEG at quality 90, so any transparency is lost when the bitmap is read back.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void removeBitmap(long key, int type) {
        fileOf(key, type).delete();
    }
}
