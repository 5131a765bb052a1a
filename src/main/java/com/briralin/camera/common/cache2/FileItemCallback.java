package com.briralin.camera.common.cache2;

import com.briralin.camera.common.module.FileItem;

/**
 * Listener of CameraFileControl (listing, camera delete) and DownloadManager (download to the
 * phone).
 */
public abstract class FileItemCallback {
    private boolean paused;
    protected boolean locked;

    public FileItemCallback() {
        paused = false;
        locked = false;
    }

    /**
     * A paused (background) listener that is locked lets CameraFileControl mark a new camera file
     * as pending instead of reloading at once.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void onDeleteSuccess(FileItem item) {

    }

    public void onDeleteFailed(FileItem item) {

    }

    public void onLoadComplete() {

    }

    public void onLoadStart() {

    }

    public void onDownloadStart(FileItem item) {

    }

    public void onDownloadProgress(FileItem item, String speed) {

    }

    public void onDownloadSuccess(FileItem item) {

    }

    /**
     * errorCode 1: not enough space, 2: download or media scan failed.
     */
    public void onDownloadFailed(FileItem item, int errorCode) {

    }

    /**
     * A null item means every download was cancelled.
     */
    public void onDownloadCanceled(FileItem item) {

    }
}
