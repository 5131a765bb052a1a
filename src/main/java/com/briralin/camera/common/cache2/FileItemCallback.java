package com.briralin.camera.common.cache2;

import com.briralin.camera.common.module.FileItem;

public abstract class FileItemCallback {
    private boolean enabled;
    protected boolean locked;

    public FileItemCallback() {
        enabled = false;
        locked = false;
    }

    public void setEnabled2(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void onItemCreated(FileItem item) {

    }

    public void onItemDeleted(FileItem item) {

    }

    public void onStart() {

    }

    public void onStop() {

    }

    public void onItemSelected(FileItem item) {

    }

    public void onItemRenamed(FileItem item, String newName) {

    }

    public void onItemUpdated(FileItem item) {

    }

    public void onItemProgress(FileItem item, int progress) {

    }

    public void onItemRemoved(FileItem item) {

    }
}
