/*
 * Thread factory that names each thread with its prefix, a space, a hash sign and a counter
 * starting at 1; the atomic counter keeps the numbers distinct when threads are created
 * concurrently.
 */
package com.briralin.camera.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private final String threadNamePrefix;

    public NamedThreadFactory(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, threadNamePrefix + " #" + threadCounter.getAndIncrement());
    }
}
