package com.briralin.mediaplayer.common;

/**
 * What the renderer reports to its player: that a surface is ready and each drawn frame.
 */
public class PlayerState {

    public interface Listener {
        void onSurfaceReady();
    }

    private final Listener listener;
    private volatile boolean surfaceReady;
    private volatile long frameCount;
    private volatile long lastFrameTime;

    public PlayerState(Listener listener) {
        this.listener = listener;
    }

    /** Called for each frame drawn (and on surface changes). */
    public void update() {
        frameCount++;
        lastFrameTime = System.currentTimeMillis();
    }

    public void onSurfaceReady() {
        surfaceReady = true;
        if (listener != null) {
            listener.onSurfaceReady();
        }
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public long getFrameCount() {
        return frameCount;
    }

    public long getLastFrameTime() {
        return lastFrameTime;
    }
}
