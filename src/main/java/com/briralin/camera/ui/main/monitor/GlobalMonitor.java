package com.briralin.camera.ui.main.monitor;

/**
 * App-wide state of the camera Wi-Fi link, set by WifiStateMonitor when the link drops and when it
 * comes back.
 */
public class GlobalMonitor {
    private static volatile boolean disconnected = false;

    public static void setDisconnected(boolean isDisconnected) {
        disconnected = isDisconnected;
    }
}
