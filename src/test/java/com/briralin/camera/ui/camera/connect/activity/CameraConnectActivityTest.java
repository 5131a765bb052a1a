package com.briralin.camera.ui.camera.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.stub.camera.StandInCamera;
import com.briralin.camera.ui.camera.CameraScreens;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** The phone already on a camera's Wi-Fi: the connect screen opens the session by itself. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Assigned in the test and released by tearDown.
     */
    private StandInCamera camera;

    @After
    public void tearDown() {
        CameraScreens.disconnect(camera);
    }

    @Test
    public void cameraWifiConnectsByItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Unlike CameraScreens.connect, no session is started here; opening it is left to the
        // screen.
        camera = new StandInCamera(tmp.newFolder("card")).start().pointClientHere();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Marks the first connection as already done in the profile.
        ProfilePrefs.getInstance().putBoolean("first_connect", false);
        // Clears the cached WifiManager so that WifiUtils fetches this test's shadowed manager.
        ReflectionHelpers.setStaticField(WifiUtils.class, "wifiManager", null);
        // The camera SSID prefix from resources plus a six-character suffix, for example the
        // prefix followed by 5A3C21.
        final String ssid = app.getString(R.string.wifi_ssid_header) + "5A3C21";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("58:70:c6:00:00:01");
        shadowOf(info).setNetworkId(1);
        // COMPLETED marks the association as finished, so the Wi-Fi counts as connected.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(ShadowNetwork.newInstance(1));

        final ActivityController<CameraConnectActivity> screen = Robolectric.buildActivity(CameraConnectActivity.class).setup();
        CameraScreens.waitUntil("connected and closed", new Callable<Boolean>() {
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });
        // On success the screen returns OK and passes the connected SSID back under "wifi_ssid".
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertEquals(ssid, shadowOf(screen.get()).getResultIntent().getStringExtra("wifi_ssid"));
        assertEquals(true, AppConfig.cameraConnected);
        // The activity is destroyed before tearDown disconnects the camera.
        screen.pause().stop().destroy();
    }
}
