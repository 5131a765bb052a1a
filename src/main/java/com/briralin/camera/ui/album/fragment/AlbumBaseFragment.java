package com.briralin.camera.ui.album.fragment;

import com.briralin.camera.ui.main.widget.fragment.BaseTrackFragment;

/**
 * One page of the album home (camera or phone). AlbumFragment drives the visible page through
 * these calls.
 */
public abstract class AlbumBaseFragment extends BaseTrackFragment {

    /**
     * While selecting, leaves select mode and returns true (back consumed).
     */
    public abstract boolean handleBackPressed();

    /**
     * The page was left: drop select mode.
     */
    public abstract void onLeave();

    /**
     * The page was shown: load if needed and report the state to the listener.
     */
    public abstract void onSwitch();

    /**
     * Selects all, or none when all are already selected.
     */
    public abstract void toggleSelectAll();

    /**
     * True while the list is empty, so select and view-mode toggles are ignored.
     */
    public abstract boolean isListEmpty();

    public abstract void toggleSelectMode();
}
