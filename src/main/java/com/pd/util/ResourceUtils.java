/*
 * Loads assets either into a UTF-8 string or into a file at a given path, streaming through an 8
 * KB buffer; failures are printed and turned into null or false, and streams are closed quietly.
 */
package com.pd.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and copies files from the app's assets.
 */
public class ResourceUtils {

    /** The asset's text (UTF-8), or null when it cannot be read. */
    public static String getTextFromAssets(Context context, String assetPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole asset is buffered in memory before it is decoded, so any multi-byte
            // character is decoded intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block closes the stream on success and on failure alike; close skips a
            // null stream, which is the case when open itself threw.
            close(in);
        }
    }

    /** Copies an asset to destPath, creating its folder; false when the asset is missing. */
    public static boolean copyToSdcard(Context context, String assetPath, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetPath);
            File dest = new File(destPath);
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // below throws and the method returns false.
            dest.getParentFile().mkdirs();
            out = new FileOutputStream(dest);
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // The loop runs until read returns -1 and writes only the n bytes actually read.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
