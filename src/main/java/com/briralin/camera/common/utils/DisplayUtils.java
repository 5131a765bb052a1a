/*
 * Converts dp to pixels and measures the screen. The one-argument dpToPx caches the application's
 * display density after its first call.
 */
package com.briralin.camera.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import com.briralin.camera.main.CameraApplication;

public class DisplayUtils {
    /**
     * -1 marks the density as not yet read; a real density is positive, so the first dpToPx call
     * fills it and later calls reuse it.
     */
    private static float sDensity = -1f;
    private static float reservedFloatA = 0f;
    private static float reservedFloatB = 0f;

    public static int dpToPx(float dp) {
        final float density;
        if (sDensity < 0) {
            density = CameraApplication.getInstance().getResources()
                    .getDisplayMetrics().density;
            sDensity = density;
        } else {
            density = sDensity;
        }
        // The cast truncates: a density of 2.75 and 10 dp give 27.5, which is returned as 27.
        return (int) (density * dp);
    }

    /** Like dpToPx(float), with the density of the given context. */
    public static int dpToPx(Context context, float dp) {
        // Reads the given context's density on every call and never touches the cached value.
        return (int) (context.getResources().getDisplayMetrics().density * dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getNavigationBarHeight(Activity activity) {
        // 获取app窗口不包含虚拟按键区域大小
        Display display = activity.getWindowManager().getDefaultDisplay();

        Point point = new Point();
        Point point2 = new Point();
        display.getSize(point);
        // getRealSize includes the system bars and getSize excludes them; only the heights are
        // compared, so a bar that takes width instead of height gives 0.
        display.getRealSize(point2);
        // 虚拟栏的高度
        return point2.y - point.y;
    }
}
