package com.briralin.camera.common.store;

import com.briralin.camera.common.dao.wifi.WifiInfo2;
import com.briralin.camera.common.dao.wifi.WifiInfo2Dao;
import com.briralin.camera.main.CameraApplication;

import java.util.List;

/**
 * Persists the networks saved for live streaming, keyed by MAC, in the device database.
 */
public class WifiInfoManager {
    private static WifiInfoManager instance;
    private WifiInfo2Dao dao;

    private WifiInfoManager() {
        dao = CameraApplication.getDaoSession(CameraApplication.getInstance()).getWifiInfo2Dao();
    }

    public static synchronized WifiInfoManager getInstance() {
        if (instance == null) {
            instance = new WifiInfoManager();
        }
        return instance;
    }

    public List<WifiInfo2> getAllWifiInfo() {
        return dao.loadAll();
    }

    /** A network already saved under the same MAC is replaced. */
    public void save(WifiInfo2 wifiInfo) {
        dao.insertOrReplace(wifiInfo);
    }

    public void deleteByWifiMac(String wifiMac) {
        if (wifiMac != null) {
            dao.deleteByKey(wifiMac);
        }
    }
}
