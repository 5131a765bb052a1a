package com.briralin.camera.ui.vrplayer.listener;

public interface PositionListener {
    /**
     * Receives each new position; the caller sets the unit.
     */
    void onPositionChanged(long currentPosition);
}
