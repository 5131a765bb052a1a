/*
 * Shows a short toast from any thread and posts it to the main Looper when called elsewhere; a
 * null context or a null or empty message shows nothing.
 */
package com.briralin.camera.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Context context, String message) {
        if (context != null && !TextUtils.isEmpty(message)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } else {
                // A new main-Looper Handler is made on each call; the captured context and message
                // are used once the main thread runs the post.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    public static void showToast(Context context, int strId) {
        if (context != null) {
            // An unknown id makes getString throw Resources.NotFoundException before the
            // empty-message check is reached.
            String msg = context.getResources().getString(strId);
            showToast(context, msg);
        }
    }
}
