package com.briralin.camera.ui.setting.firmware;

/**
 * Outcome of a firmware check by FirmwareUpdater; exactly one callback per check.
 */
public interface FirmwareCheckListener {

    /** No camera has been connected yet, so there is no version to compare. */
    void onNoCamera();

    /** The camera already runs the latest firmware. */
    void onNoUpdate();

    /** A newer firmware exists, but the user chose to ignore this version. */
    void onVersionIgnored();

    /** A newer firmware is already downloaded and verified: ready to send to the camera. */
    void onFirmwareDownloaded();

    /** A newer firmware exists and has not been downloaded yet. */
    void onUpdateAvailable();

    /** The firmware server could not be asked or gave no usable answer. */
    void onCheckFailed();
}
