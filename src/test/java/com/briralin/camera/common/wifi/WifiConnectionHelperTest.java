/*
 * Runs a whole direct connection against a StandInCamera on the local host. The shadow WifiManager
 * reports the phone as already on a network whose SSID starts with the app's camera SSID prefix,
 * and the helper is asked to connect directly. The test then runs the main looper until the
 * listener reports success or any failure. It checks the connected entry (BSSID as key, SSID as
 * value), the global connected flag, and two settings read from the camera. tearDown resets the
 * shared state that later tests would otherwise inherit.
 */
package com.briralin.camera.common.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.protocol.OptionEntry;
import com.briralin.camera.common.utils.SportsCameraStore;
import com.briralin.camera.stub.camera.StandInCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

/** Joining a camera whose Wi-Fi the phone is already on: the whole session handshake. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectionHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;
    private WifiConnectionHelper helper;

    @After
    public void tearDown() {
        // Removes any SportsCameraStore row under the test BSSID, so tests that count stored
        // cameras find no leftover.
        helper.close();
        SportsCameraStore.getInstance(RuntimeEnvironment.getApplication()).removeById("02:11:22:33:44:55");
        SettingsManager.getInstance().disconnect();
        camera.stop();
    }

    @Test
    public void directConnectStartsSessionReadsSettingsAndCalibration() throws Exception {
        camera = new StandInCamera(tmp.newFolder("card")).start().pointClientHere();
        Context context = RuntimeEnvironment.getApplication();
        // The SSID is the wifi_ssid_header resource plus a suffix, and the same string must come
        // back as the connected entry's value.
        String ssid = context.getString(R.string.wifi_ssid_header) + "5A3C21";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:11:22:33:44:55");
        shadowOf(info).setNetworkId(3);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        // One-element arrays let the anonymous listener hand results to the loop and the asserts
        // below.
        final OptionEntry[] connected = new OptionEntry[1];
        final String[] failed = new String[1];
        helper = new WifiConnectionHelper();
        helper.setListener(new WifiConnectionHelper.CameraConnectionListener() {
            public void onCameraConnected(OptionEntry c) { connected[0] = c; }
            // Every failure callback writes failed[0], so the loop stops at the first failure and
            // its text shows up in the assertNull failure.
            public void onConnectFailed(boolean disconnect, String msg) { failed[0] = msg; }
            public void onScanResults(List<ScanResult> results) { }
            public void onConnectTimeout() { failed[0] = "timeout"; }
            public void onScanTimeout() { }
            public void onPasswordWrong(OptionEntry c) { failed[0] = "password"; }
            public void onConnecting() { }
        });
        helper.requestDirectConnect();
        // Up to 1500 rounds of 20 ms, about 30 s in all. Each round runs the main looper's pending
        // tasks so callbacks posted there get delivered.
        for (int i = 0; i < 1500 && connected[0] == null && failed[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(failed[0]);
        assertNotNull(connected[0]);
        assertEquals(ssid, connected[0].getValue());
        assertEquals("02:11:22:33:44:55", connected[0].getKey());
        assertTrue(AppConfig.cameraConnected);
        SettingsManager client = SettingsManager.getInstance();
        assertEquals("1.1.42", client.getString("sw_version"));
        // The calibration setting must hold the camera reply carrying this msg_id.
        assertTrue(client.getString("fisheye_back_extparam").contains("\"msg_id\":268505093"));
    }
}
