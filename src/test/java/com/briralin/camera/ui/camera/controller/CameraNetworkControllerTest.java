/*
 * Tests how CameraNetworkController moves the phone off the camera's Wi-Fi. The first test binds
 * the process to a camera network, asks the activity to open a web page, and confirms the
 * disconnect dialog. It waits until the process is unbound and a Wi-Fi observer is registered,
 * then broadcasts a connection to another network and expects the web page activity to start. The
 * second test checks that, with no Wi-Fi available, two switches scheduled one after the other
 * each end in failure. Static state in the controller, WifiUtils and WifiStateMonitor is reset so
 * that nothing carries over between tests.
 */
package com.briralin.camera.ui.camera.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.camera.CameraScreens;
import com.briralin.camera.ui.camera.connect.monitor.WifiStateMonitor;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.setting.activity.SnsWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Observable;
import java.util.concurrent.Callable;

/** "Disconnect from the camera?" moves the phone back to another Wi-Fi before a web page opens. */
@RunWith(RobolectricTestRunner.class)
public class CameraNetworkControllerTest {

    /**
     * Builds a Wi-Fi connection in the COMPLETED state with the given SSID and network id.
     */
    private static WifiInfo wifi(String ssid, int id) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(id);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        return info;
    }

    @Test
    public void confirmedSwitchLeavesTheCameraWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the monitor's receiver so that register below installs a new one on this test's
        // application.
        ReflectionHelpers.setStaticField(WifiStateMonitor.class, "receiver", null);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // this test's WifiManager, not one an earlier test's thread cached; no switch round left over
        ReflectionHelpers.setStaticField(WifiUtils.class, "wifiManager", wifiManager);
        // Resets the retry count and drops callbacks that an earlier switch left pending.
        ReflectionHelpers.setStaticField(CameraNetworkController.class, "retryCount", 0);
        ((List<?>) ReflectionHelpers.getStaticField(CameraNetworkController.class, "pendingCallbacks")).clear();
        // With the controller's observer removed, the observer count only rises again once this
        // test's switch registers one.
        WifiStateMonitor.removeObserver(CameraNetworkController.wifiObserver);
        final Observable wifiChanges = ReflectionHelpers.getStaticField(WifiStateMonitor.class, "observable");
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // on the camera's Wi-Fi, with the process bound to it
        shadowOf(wifiManager).setConnectionInfo(wifi(app.getString(R.string.wifi_ssid_header) + "A1B2C3", 1));
        // Network id 1 matches the camera connection set just above.
        connectivity.bindProcessToNetwork(ShadowNetwork.newInstance(1));
        WifiStateMonitor.register(app);

        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.openWebPage("http://127.0.0.1/help", "Help");
        // The web page request first asks whether to disconnect from the camera; the right button
        // confirms.
        CameraScreens.clickDialogButton(activity, R.id.right_button);

        // The broadcast must not be sent until the switch is waiting for it, otherwise the network
        // change would go unnoticed.
        CameraScreens.waitUntil("process unbound from the camera network, switch result awaited", new Callable<Boolean>() {
            public Boolean call() {
                return connectivity.getBoundNetworkForProcess() == null && wifiChanges.countObservers() > 0;
            }
        });
        // Network id 2 with an SSID that lacks the camera prefix, so it counts as another network.
        WifiInfo home = wifi("HomeWifi", 2);
        shadowOf(wifiManager).setConnectionInfo(home);
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        changed.putExtra(WifiManager.EXTRA_WIFI_INFO, home);
        // Sent like the platform's network-state broadcast, so that the registered monitor reports
        // the change to the waiting switch.
        app.sendBroadcast(changed);

        final Intent[] page = new Intent[1];
        CameraScreens.waitUntil("page opened on the other network", new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity consumes the intent, so it is stored for the checks after
                // the wait.
                page[0] = shadowOf(activity).getNextStartedActivity();
                return page[0] != null;
            }
        });
        assertEquals(SnsWebViewActivity.class.getName(), page[0].getComponent().getClassName());
        assertEquals("http://127.0.0.1/help", page[0].getStringExtra("url"));
    }

    @Test
    public void aSwitchAfterATimedOutOneAlsoEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ReflectionHelpers.setStaticField(WifiUtils.class, "wifiManager", wifiManager);
        ReflectionHelpers.setStaticField(CameraNetworkController.class, "retryCount", 0);
        // no Wi-Fi to switch to: each switch ends by its time-out
        WifiInfo none = ShadowWifiInfo.newInstance();
        shadowOf(none).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifiManager).setConnectionInfo(none);
        final int[] failures = new int[1];
        CameraNetworkController.SwitchResultCallback callback = new CameraNetworkController.SwitchResultCallback() {
            public void onSuccess() {
            }

            public void onFailure() {
                failures[0]++;
            }
        };
        // Each scheduled switch reports its failure through the callback; the counter tells the
        // two rounds apart.
        CameraNetworkController.scheduleInternetSwitch(0, 100, callback);
        CameraScreens.waitUntil("first switch timed out", () -> failures[0] == 1);
        // Scheduled only after the first switch has failed; it must also reach onFailure, bringing
        // the count to 2 instead of hanging.
        CameraNetworkController.scheduleInternetSwitch(0, 100, callback);
        CameraScreens.waitUntil("second switch timed out", () -> failures[0] == 2);
    }
}
