/*
 * Offers three shared executors: a bounded pool for general background work, a single preview
 * thread that can be replaced by a fresh one, and a single thread for image stitching. Callers
 * hand Runnables to the static execute methods. Tasks on the preview thread run one at a time in
 * submission order, as do those on the stitch thread, while the general pool runs tasks in
 * parallel.
 */
package com.briralin.camera.common.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncExecutors {

    private static final int CPU_COUNT;
    private static final int CORE_POOL_SIZE;
    private static final int MAX_POOL_SIZE;
    private static final ThreadFactory THREAD_FACTORY;
    private static final BlockingQueue<Runnable> POOL_QUEUE;

    static {
        // Static initialisers run in textual order, so this block must stay above asyncExecutor,
        // which reads these constants; with 4 processors the core size is 5 and the maximum is 9.
        CPU_COUNT = Runtime.getRuntime().availableProcessors();
        CORE_POOL_SIZE = CPU_COUNT + 1;
        MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

        THREAD_FACTORY = new ThreadFactory() {
            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "CustomAsyncThread #" + threadCounter.getAndIncrement());
            }
        };

        // The pool starts threads beyond the core size only once these 128 slots are full. When
        // the queue is full and the maximum number of threads are busy, execute throws
        // RejectedExecutionException.
        POOL_QUEUE = new LinkedBlockingQueue<Runnable>(128);
    }

    /**
     * Threads above the core count end after one idle second.
     */
    public static Executor asyncExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                                                                  MAX_POOL_SIZE,
                                                                  1,
                                                                  TimeUnit.SECONDS,
                                                                  POOL_QUEUE,
                                                                  THREAD_FACTORY);
    private static ExecutorService previewExecutor= Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "previewThread");
        }
    });

    private static ExecutorService stitchExecutor=Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ImageStitchThread");
        }
    });

    public static void executeAsync(Runnable r) {
        asyncExecutor.execute(r);
    }

    public static void executePreview(Runnable r) {
        previewExecutor.execute(r);
    }

    public static void executeRecreatingPreview(Runnable r, boolean force) {
        if(force)
            recreatePreviewThread();
        executePreview(r);
    }

    /**
     * shutdown lets tasks already queued on the old thread finish but accepts no new ones. Later
     * tasks go to the new executor, so the old and new preview threads may briefly run at the same
     * time.
     */
    private static void recreatePreviewThread() {
        if(previewExecutor!=null) {
            previewExecutor.shutdown();
        }
        previewExecutor= Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "previewThread");
            }
        });
    }

    public static void executeStitch(Runnable r){
        stitchExecutor.execute(r);
    }
}
