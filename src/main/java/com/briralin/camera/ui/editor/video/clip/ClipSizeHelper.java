package com.briralin.camera.ui.editor.video.clip;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.briralin.camera.ui.album.model.LocalMediaInfo;

/**
 * 视频编辑:裁切视频尺寸处理
 */
public class ClipSizeHelper {
    /**
     * On the LG-D858, halves the media dimensions until the width is at most 1280.
     *
     * @param mediaInfo local info of raw file, may be {@code null}
     */
    public static void resizeForClip(LocalMediaInfo mediaInfo) {
        // Null or invalid info is left untouched.
        if (mediaInfo != null && !mediaInfo.isInvalid()) {
            // Integer halving truncates odd values. Example: 3840x2160 becomes 1920x1080, then
            // 960x540, where width 960 is at most 1280.
            while (TextUtils.equals(Build.MODEL, "LG-D858") && mediaInfo.dimensions[0] > 1280) {
                Log.i("debug_clip", "preJudgeToFilter: lg resize to clip");
                mediaInfo.dimensions[0] /= 2;
                mediaInfo.dimensions[1] /= 2;
            }
        }
    }

    /**
     * On the LG-D858, halves the media dimensions until the width is at most 1920.
     *
     * @param mediaInfo local info of raw file, may be {@code null}
     * @return {@code true} if the dimensions were resized, {@code false} otherwise
     */
    public static boolean resizeForFilter(LocalMediaInfo mediaInfo) {
        boolean willResize = false;
        // Returns true only when at least one halving happened. Example: 3840x2160 becomes
        // 1920x1080 and stops, since 1920 is not above 1920.
        if (mediaInfo != null && TextUtils.equals(Build.MODEL, "LG-D858")
                && mediaInfo.dimensions[0] > 1920 && mediaInfo.dimensions[0] > 1920) {
            Log.i("debug_clip", "preJudgeToFilter: lg resize to filter");
            while (mediaInfo.dimensions[0] > 1920) {
                mediaInfo.dimensions[0] /= 2;
                mediaInfo.dimensions[1] /= 2;
            }
            willResize = true;
        }
        return willResize;
    }
}
