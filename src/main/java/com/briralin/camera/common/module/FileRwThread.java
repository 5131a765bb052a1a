/*
 * Lazily starts one shared background HandlerThread and exposes a Handler on it; post queues
 * runnables to run one at a time, in posting order.
 */
package com.briralin.camera.common.module;

import android.os.Handler;
import android.os.HandlerThread;

public class FileRwThread {
    private static volatile Handler handler;
    private static HandlerThread handlerThread;
    public static Handler getHandler() {
        // Double-checked locking: handler is volatile, so only the first caller creates the
        // thread.
        if (handler == null) {
            synchronized (FileRwThread.class) {
                if (handler == null) {
                    handlerThread = new HandlerThread("XY_FILE_RW");
                    handlerThread.start();
                    handler = new Handler(handlerThread.getLooper());
                }
            }
        }
        return handler;
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }
}
