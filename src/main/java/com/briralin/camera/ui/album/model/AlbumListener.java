package com.briralin.camera.ui.album.model;

import com.briralin.camera.ui.album.fragment.AlbumBaseFragment;

/**
 * Callbacks of an album page: select mode, selection, page state and header visibility.
 */
public interface AlbumListener {

    void onSelectModeChanged(boolean selectMode);

    void onSelectionChanged(boolean allSelected, int selectedCount);

    void onFragmentChanged(boolean triggered, AlbumBaseFragment fragment);

    void onVisibilityChanged(boolean shown);
}
