package com.briralin.camera.ui.album.event;

import com.briralin.camera.common.module.FileItem;

/**
 * Something happened on the phone to a file of the camera's album (for example its downloaded
 * copy was deleted), so the camera album must show that item anew.
 */
public class UpdateCameraAlbumEvent {

    public enum UpdateOperation {
        DELETE_LOCAL
    }

    private final FileItem file;
    private final UpdateOperation operation;

    public UpdateCameraAlbumEvent(FileItem file, UpdateOperation operation) {
        this.file = file;
        this.operation = operation;
    }

    public FileItem getFile() {
        return file;
    }

    public UpdateOperation getOperation() {
        return operation;
    }
}
