package com.briralin.camera.ui.album.model;

import com.briralin.camera.ui.album.fragment.AlbumBaseFragment;

/**
 * Callbacks for album loading, download progress, fragment switches and visibility.
 */
public interface AlbumListener {

    void onLoadingChanged(boolean isLoading);

    void onProgressChanged(boolean isDownloading, int id);

    void onFragmentChanged(boolean triggered, AlbumBaseFragment fragment);

    void onVisibilityChanged(boolean shown);
}
