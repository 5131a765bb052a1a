/*
 * Glide configuration applied while Glide is being built. It sizes the memory cache and bitmap
 * pool, runs resizing on a two-thread pool whose threads lower themselves to background priority,
 * and prefers full-colour bitmaps. registerComponents adds nothing; the OkHttp loader is
 * registered in ImageLoader.init instead.
 */
package com.priberex.common.imageloader;

import android.content.Context;
import android.os.Process;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.executor.FifoPriorityThreadPoolExecutor;
import com.bumptech.glide.module.GlideModule;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class CameraGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 5 * 1024 * 1024 = 5,242,880 bytes of decoded resources held in memory.
        builder.setMemoryCache(new LruResourceCache(5 * 1024 * 1024));

        // Core and maximum are both 2 with keep-alive 0, so exactly two threads do resize work;
        // uncaught throwables are logged rather than rethrown.
        FifoPriorityThreadPoolExecutor executor =
                new FifoPriorityThreadPoolExecutor(2, 2, 0,
                        TimeUnit.MILLISECONDS, new GlideThreadFactory(),
                        FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG);
        builder.setResizeService(executor);

        // set bitmap pool size
        builder.setBitmapPool(new LruBitmapPool(15 * 1024 * 1024));

        // ARGB_8888 takes 4 bytes per pixel, so a 1000x1000 image is about 4 MB and the 15 MB pool
        // holds roughly three.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

    class GlideThreadFactory implements ThreadFactory {
        /**
         * Only used to number thread names: glide-pool-thread-0, glide-pool-thread-1, and so on.
         */
        int threadCount = 0;

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "glide-pool-thread-" + threadCount) {
                @Override
                public void run() {
                    // Set inside run so the priority applies to the pool thread itself rather than
                    // the thread that created it.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    super.run();
                }
            };
            threadCount++;
            return t;
        }
    }
}
