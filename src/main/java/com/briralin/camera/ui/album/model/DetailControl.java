package com.briralin.camera.ui.album.model;

/**
 * Callbacks from the detail fragment to its activity: button clicks, full screen, orientation
 * requests and the loading indicator.
 */
public interface DetailControl {

    void onDownloadClicked();

    void onOrientationRequested(int orientation);

    void onFullScreenChanged(boolean fullScreen);

    void onDeleteClicked();

    void onLoadingChanged(boolean shown);

    void onEditClicked();
}
