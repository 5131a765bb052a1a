package com.briralin.camera.ui.album.model;

import com.briralin.camera.ui.album.fragment.AlbumBaseFragment;

/**
 * Callbacks from an album page to AlbumFragment: select mode, selection count, the page's empty
 * state and the bottom bar's visibility.
 */
public interface AlbumListener {

    void onSelectModeChanged(boolean selectMode);

    void onSelectionChanged(boolean allSelected, int selectedCount);

    void onPageStateChanged(boolean empty, AlbumBaseFragment fragment);

    void onVisibilityChanged(boolean shown);
}
