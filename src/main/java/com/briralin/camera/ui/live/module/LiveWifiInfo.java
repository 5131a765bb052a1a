/*
 * Holds one saved Wi-Fi entry for live streaming, copied from a WifiInfo2 record, plus a four-step
 * signal level that starts at LEVEL_NONE. levelFromRssi buckets an RSSI into such a level, and
 * compareLevels orders two levels.
 */
package com.briralin.camera.ui.live.module;

import android.net.wifi.WifiManager;

import com.briralin.camera.common.dao.wifi.WifiInfo2;

public class LiveWifiInfo {
    public String wifiMac;
    public String ssid;
    public String password;
    public int wifiType;
    public WifiLevel level;

    public enum WifiLevel {LEVEL_FULL, LEVEL_MID, LEVEL_LOW, LEVEL_NONE}

    public LiveWifiInfo(WifiInfo2 wifiInfo2) {
        wifiMac = wifiInfo2.getWifiMac();
        ssid = wifiInfo2.getWifiName();
        password = wifiInfo2.getWifiPassword();
        wifiType = wifiInfo2.getWifiType();
        level = LiveWifiInfo.WifiLevel.LEVEL_NONE;
    }

    public static WifiLevel levelFromRssi(int rssi) {
        // calculateSignalLevel with 4 buckets gives 0 to 3, which map to NONE, LOW, MID and FULL
        // in rising order.
        int level = WifiManager.calculateSignalLevel(rssi, 4);
        if (level == 3) {
            return LiveWifiInfo.WifiLevel.LEVEL_FULL;
        } else if (level == 2) {
            return LiveWifiInfo.WifiLevel.LEVEL_MID;
        } else if (level == 1) {
            return LiveWifiInfo.WifiLevel.LEVEL_LOW;
        }

        return LiveWifiInfo.WifiLevel.LEVEL_NONE;
    }

    /**
     * Returns -1, 0 or 1 using the order NONE < LOW < MID < FULL. For example, (LOW, MID) passes
     * the first two checks and returns -1 at the third.
     */
    public static int compareLevels(WifiLevel level1, WifiLevel level2) {
        if (level1 == level2) return 0;

        if (level1 == LiveWifiInfo.WifiLevel.LEVEL_NONE || level2 == LiveWifiInfo.WifiLevel.LEVEL_FULL) {
            return -1;
        }

        if (level2 == LiveWifiInfo.WifiLevel.LEVEL_NONE || level1 == LiveWifiInfo.WifiLevel.LEVEL_FULL) {
            return 1;
        }

        if (level1 == LiveWifiInfo.WifiLevel.LEVEL_LOW || level2 == LiveWifiInfo.WifiLevel.LEVEL_MID) {
            return -1;
        }

        if (level2 == LiveWifiInfo.WifiLevel.LEVEL_LOW || level1 == LiveWifiInfo.WifiLevel.LEVEL_MID) {
            return 1;
        }

        return 0;
    }
}
