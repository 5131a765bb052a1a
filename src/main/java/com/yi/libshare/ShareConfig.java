/*
 * Process-wide static settings for sharing: an app context, index and position values, and a
 * pluggable ShareHandler that transcodes a source file to a destination and reports through
 * ShareCallback. An optional ProgressCallback receives progress and total values. All fields are
 * plain mutable statics with no synchronization, so readers see whatever was last assigned.
 */
package com.yi.libshare;

import android.content.Context;

public class ShareConfig {

    public interface ShareHandler {
        void transcode(int width, int height, int start, int end, String src, String dst, final boolean useParams, final ShareCallback cb);

        void cancelTranscode(String src);
    }

    public static Context appContext = null;
    public static int currentIndex = -1;
    public static int startIndex = -1;
    public static int endIndex = -1;
    public static int frameCount = 0;
    public static float startX = 0;
    public static float startY = 0;
    public static ShareHandler shareHandler = null;

    public interface ProgressCallback{
        void onProgress(float progress, float total);
    }
    public static ProgressCallback progressListener = null;
    public static int maxFrames = 0;

    public static int shareMode = 0;

    public interface ShareCallback{
        void onCancelled(String path);
        void onStatus(String status, int progress);
        void onFailed(String name, String path);
        void onCompleted(String name, String path);

    }
}
