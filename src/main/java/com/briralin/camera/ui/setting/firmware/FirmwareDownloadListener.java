package com.briralin.camera.ui.setting.firmware;

/**
 * Progress of a firmware download. Callbacks arrive on the download thread.
 */
public interface FirmwareDownloadListener {

    /**
     * @param progress bytes written so far, measured against the firmware's total size
     */
    void onProgress(int progress);

    void onDownloadFailed();

    void onDownloadComplete();
}
