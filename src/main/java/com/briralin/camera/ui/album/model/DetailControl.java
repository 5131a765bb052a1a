package com.briralin.camera.ui.album.model;

/**
 * Callbacks for detail playback lifecycle, position, playing state and controls.
 */
public interface DetailControl {

    void onStart();

    void onPositionChanged(int progress);

    void onPlayingChanged(boolean isPlaying);

    void onStop();

    void onControlsChanged(boolean shown);

    void onReset();
}
