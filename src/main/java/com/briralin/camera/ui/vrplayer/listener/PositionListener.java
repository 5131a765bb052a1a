package com.briralin.camera.ui.vrplayer.listener;

public interface PositionListener {
    /**
     * Receives each new view direction in degrees (0 to 359).
     */
    void onDirectionChanged(long degrees);
}
