/*
 * Keeps one shared store of saved camera entries, keyed by BSSID, in a DAO obtained from the
 * application's DAO session. Lookups, saves and deletes go straight to the DAO. isSameCamera
 * checks that a scanned network's SSID equals the value saved for its BSSID.
 */
package com.briralin.camera.common.utils;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.briralin.camera.common.dao.devicedao.DaoSession;
import com.briralin.camera.common.dao.devicedao.SportsCameraDao;
import com.briralin.camera.common.device.protocol.OptionEntry;
import com.briralin.camera.main.CameraApplication;

import java.util.List;

public class SportsCameraStore {
    private static SportsCameraStore instance;
    private DaoSession session;
    private SportsCameraDao dao;

    private SportsCameraStore(Context context) {
        session = CameraApplication.getDaoSession(context);
        dao = session.getSportsCameraDao();
    }

    public static SportsCameraStore getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; later calls return the same store whatever
            // context they pass.
            instance = new SportsCameraStore(context.getApplicationContext());
        }
        return instance;
    }

    public List<OptionEntry> getAllCameras() {
        return dao.loadAll();
    }

    public void save(OptionEntry entry) {
        // Loads every stored entry to decide the path: an entry already present by OptionEntry
        // equality is updated, and anything else is inserted or replaced.
        List<OptionEntry> list = getAllCameras();
        if (list != null && list.contains(entry)) {
            dao.update(entry);
        } else {
            dao.insertOrReplace(entry);
        }
    }

    public void update(OptionEntry entry) {
        dao.update(entry);
    }

    public void delete(OptionEntry entry) {
        dao.delete(entry);
    }

    public void removeById(String bssid) {
        if (bssid != null)
            dao.deleteByKey(bssid);
    }

    public OptionEntry getById(String bssid) {
        return dao.load(bssid);
    }

    public boolean exists(String bssid) {
        return dao.load(bssid) != null;
    }

    public boolean matchesScanResult(ScanResult res) {
        return isSameCamera(res.SSID, res.BSSID);
    }

    public boolean isSameCamera(String ssid, String bssid) {
        // An unknown BSSID returns false; otherwise the SSID must equal the stored value exactly,
        // including case.
        OptionEntry stored = dao.load(bssid);
        if (stored == null)
            return false;
        String storedValue = stored.getValue();
        return storedValue.equals(ssid);
    }
}
