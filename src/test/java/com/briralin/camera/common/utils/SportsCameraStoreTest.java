/*
 * Round-trips two stores that share the device database: SportsCameraStore, keyed by BSSID, and
 * WifiInfoManager, keyed by Wi-Fi MAC. Rows stay between tests in the same process, so each test
 * first counts the rows it finds. It then saves twice under one key and checks three things: only
 * new keys add rows, a later save's fields replace the earlier ones, and a delete removes just
 * that key's row.
 */
package com.briralin.camera.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briralin.camera.common.dao.wifi.WifiInfo2;
import com.briralin.camera.common.device.protocol.OptionEntry;
import com.briralin.camera.common.store.WifiInfoManager;

import com.briralin.camera.TestDatabases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Round trips through the device database ("device_db") that CameraApplication opens. */
@RunWith(RobolectricTestRunner.class)
public class SportsCameraStoreTest {

    /**
     * Runs before each test, but the tests still measure against the row count they find rather
     * than assuming empty tables.
     */
    @Before
    public void openThisTestsDatabase() {
        TestDatabases.forget();
    }

    @Test
    public void knownCamerasAreKeptByBssid() {
        SportsCameraStore store = SportsCameraStore.getInstance(RuntimeEnvironment.getApplication());
        // The database stays open for the whole process, so other tests' rows may be there.
        int before = store.getAllCameras().size();
        // The first two saves share a BSSID, so three saves add only two rows.
        store.save(new OptionEntry("aa:bb:cc:00:00:01", "YI360_0001", "1234567890"));
        store.save(new OptionEntry("aa:bb:cc:00:00:01", "YI360_0001", "changed-pw"));
        store.save(new OptionEntry("aa:bb:cc:00:00:02", "YI360_0002", "1234567890"));

        assertEquals(before + 2, store.getAllCameras().size());
        // The label read back is the password of the second save, so that save overwrote the first
        // row instead of adding one.
        assertEquals("changed-pw", store.getById("aa:bb:cc:00:00:01").getLabel());
        // isSameCamera matches a name against a BSSID, and the name saved under ...:02 must not
        // match ...:01.
        assertTrue(store.isSameCamera("YI360_0001", "aa:bb:cc:00:00:01"));
        assertFalse(store.isSameCamera("YI360_0002", "aa:bb:cc:00:00:01"));

        // Of the two keys added here, only ...:02 stays, hence before + 1.
        store.removeById("aa:bb:cc:00:00:01");
        assertFalse(store.exists("aa:bb:cc:00:00:01"));
        assertNull(store.getById("aa:bb:cc:00:00:01"));
        assertEquals(before + 1, store.getAllCameras().size());
    }

    @Test
    public void liveNetworksAreKeptByMac() {
        int before = WifiInfoManager.getInstance().getAllWifiInfo().size();
        WifiInfo2 home = new WifiInfo2("11:22:33:44:55:66");
        home.setWifiName("home");
        home.setWifiPassword("secret12");
        // home is saved again further down under the same MAC after a password change, so three
        // saves add two rows.
        WifiInfoManager.getInstance().save(home);
        WifiInfo2 hotspot = new WifiInfo2("66:55:44:33:22:11");
        hotspot.setWifiName("phone");
        hotspot.setWifiType(1);
        WifiInfoManager.getInstance().save(hotspot);
        home.setWifiPassword("secret34");
        WifiInfoManager.getInstance().save(home);

        assertEquals(before + 2, WifiInfoManager.getInstance().getAllWifiInfo().size());
        WifiInfoManager.getInstance().deleteByWifiMac("11:22:33:44:55:66");
        List<WifiInfo2> all = WifiInfoManager.getInstance().getAllWifiInfo();
        assertEquals(before + 1, all.size());
        // Starts from the last row as a fallback and then takes the row with the hotspot's MAC, so
        // the check does not depend on the order getAllWifiInfo returns.
        WifiInfo2 kept = all.get(all.size() - 1);
        for (WifiInfo2 info : all) {
            if ("66:55:44:33:22:11".equals(info.getWifiMac())) {
                kept = info;
            }
        }
        // Name and type 1, set before saving, must come back unchanged from the database.
        assertEquals("phone", kept.getWifiName());
        assertEquals(1, kept.getWifiType());
    }
}
