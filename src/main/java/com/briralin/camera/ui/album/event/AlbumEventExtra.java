package com.briralin.camera.ui.album.event;

/**
 * The phone's album changed: a download finished, an edit was saved (text = the new file's path)
 * or a fragment changed it itself (position = that fragment's hashCode, so it can skip its own
 * event).
 */
public class AlbumEventExtra {

    public int position;
    public String text;

    public AlbumEventExtra() {
    }

    public AlbumEventExtra(String text) {
        this.text = text;
    }

    public AlbumEventExtra(int position) {
        this.position = position;
    }
}
