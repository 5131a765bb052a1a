package com.briralin.mediaplayer.common;

/**
 * Process-wide player set-up, done once: until a GL surface reports its texture size limit,
 * pictures are sized for the limit every GL ES 2 device has.
 */
public class PlayerEnvironment {
    private static boolean initialized;

    public static synchronized void init() {
        if (!initialized) {
            initialized = true;
            if (GlDebug.maxSize <= 0) {
                GlDebug.maxSize = GlDebug.DEFAULT_MAX_SIZE;
            }
        }
    }
}
