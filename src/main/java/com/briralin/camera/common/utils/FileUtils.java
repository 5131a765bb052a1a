package com.briralin.camera.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.main.StoragePaths;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The app's working folders and plain file operations.
 */
public class FileUtils {

    /** The app's cache folder, on external storage when there is one. */
    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    /** A folder under the cache folder; an empty name gives the cache folder itself. */
    public static File getCacheDir(Context context, String name) {
        return makeDir(new File(getCacheDir(context), name));
    }

    /** Files made ready for sharing; emptied by each share task. */
    public static File getShareCacheDir(Context context) {
        return getCacheDir(context, "share");
    }

    /** Picked and cropped pictures before upload. */
    public static File getTempDir(Context context) {
        return getCacheDir(context, "temp");
    }

    /** Thumbnails made for sharing. */
    public static File getThumbnailDir(Context context) {
        return getCacheDir(context, "thumbnail");
    }

    /** Photos the camera app takes for the account picture. */
    public static File getPhotoDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "photo");
        }
        return makeDir(dir);
    }

    /** Where a copy of the given media is written for sharing: the share folder, "Share_" + name. */
    public static String buildOutputPath(String path) {
        makeDir(new File(StoragePaths.shareDir));
        return StoragePaths.shareDir + StoragePaths.sharePrefix + new File(path).getName();
    }

    /** A new screenshot file name in the screenshot folder. */
    public static String getScreenshotPath() {
        makeDir(new File(StoragePaths.screenShotDir));
        long now = System.currentTimeMillis();
        return StoragePaths.screenShotDir + "ScreenShot_" + TimeUtil.formatTimestamp(now)
                + String.format(Locale.US, "_%03d", now % 1000) + StoragePaths.jpgExtension;
    }

    /** The file path behind a file: or content: Uri, or null when there is none. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /** Writes a raw resource to destPath unless that file is already there. */
    public static void copyRawToFile(String destPath, int rawResId) {
        File dest = new File(destPath);
        if (dest.exists()) {
            return;
        }
        makeDir(dest.getParentFile());
        InputStream in = null;
        try {
            in = CameraApplication.getInstance().getResources().openRawResource(rawResId);
            write(in, dest);
        } catch (IOException e) {
            e.printStackTrace();
            dest.delete();
        } finally {
            close(in);
        }
    }

    /** Copies a file; false when the source is missing or writing fails. */
    public static boolean copyFile(String srcPath, String destPath) {
        File src = new File(srcPath);
        if (!src.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            write(in, new File(destPath));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteFile(String path) {
        File file = new File(path);
        clearDirectory(path);
        file.delete();
    }

    /** Deletes everything inside a folder and keeps the folder. */
    public static void clearDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteFile(file.getAbsolutePath());
        }
    }

    /** The MD5 of a file's bytes as 32 lowercase hex digits, or null when it cannot be read. */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    private static File makeDir(File dir) {
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static void write(InputStream in, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    /** Closes in if it is not null; a failure to close is only printed. */
    public static void close(Closeable in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
