/*
 * Holds one saved network row (MAC, name, password and type) with plain getters and setters and no
 * checks; WifiInfo2Dao reads and writes its four fields as the columns of WIFI_INFO2.
 */
package com.briralin.camera.common.dao.wifi;

/**
 * A Wi-Fi network or phone hotspot saved for live streaming, keyed by its MAC.
 */
public class WifiInfo2 {

    /**
     * Primary key of the table; WifiInfo2Dao.getKey returns it.
     */
    private String wifiMac;
    private String wifiName;
    private String wifiPassword;
    /** 0 a Wi-Fi network, 1 the phone's hotspot. */
    private int wifiType;

    /**
     * Name and password stay null and wifiType stays 0.
     */
    public WifiInfo2(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    /**
     * The argument order matches the column order that WifiInfo2Dao.readEntity reads.
     */
    public WifiInfo2(String wifiMac, String wifiName, String wifiPassword, int wifiType) {
        this.wifiMac = wifiMac;
        this.wifiName = wifiName;
        this.wifiPassword = wifiPassword;
        this.wifiType = wifiType;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public int getWifiType() {
        return wifiType;
    }

    public void setWifiType(int wifiType) {
        this.wifiType = wifiType;
    }
}
