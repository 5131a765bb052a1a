package com.briralin.camera.ui.setting.firmware;

/**
 * Progress of a file sent to the camera. Callbacks arrive on the upload thread.
 */
public interface UploadProgressListener {

    /**
     * @param bytesWritten bytes sent so far, measured against the file's length
     */
    void onProgress(int bytesWritten);

    void onUploadFailed();
}
