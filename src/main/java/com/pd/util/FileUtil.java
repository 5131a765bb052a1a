package com.pd.util;

import android.content.Context;

import java.io.File;

/**
 * Folders of the picture editor under the app's storage.
 */
public class FileUtil {

    private static File dir(File parent, String name) {
        File file = new File(parent, name);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private static File filesRoot(Context context) {
        File root = context.getExternalFilesDir(null);
        return root != null ? root : context.getFilesDir();
    }

    /** Sticker images used for compositing. */
    public static File getEditStickerDir(Context context) {
        return dir(filesRoot(context), "edit_sticker");
    }

    /** Sticker and category preview images. */
    public static File getEditStickerPreviewDir(Context context) {
        return dir(filesRoot(context), "edit_sticker_preview");
    }

    /** Temporary output of an unmodified picture that is handed back for sharing. */
    public static File getPicEidtShareCache(Context context) {
        return dir(context.getCacheDir(), "pic_edit_share");
    }

    /** A path under the cache folder; the last part is not created. */
    public static File getDiskCacheDir(Context context, String subPath) {
        File cache = context.getExternalCacheDir();
        return new File(cache != null ? cache : context.getCacheDir(), subPath);
    }
}
