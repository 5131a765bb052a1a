/*
 * Drives a custom-URL live broadcast from the set-up screen to a running count page under
 * Robolectric, then either stops it or drops the Bluetooth link. The phone is put on the saved
 * Wi-Fi "HomeNet". The start button's LE scan is handed one device. A BleCamera object is then
 * installed as the GATT callback so it can answer the commands the app sends. goLive() sets the
 * gatt and camera fields, and each test uses them afterwards, so it must run first. runBleCommands
 * runs each queued BleSendMessageService intent on the test thread, because Robolectric only
 * records started services without running them.
 */
package com.briralin.camera.ui.live.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.dao.wifi.WifiInfo2;
import com.briralin.camera.common.store.WifiInfoManager;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.stub.ble.BleCamera;
import com.briralin.camera.ui.live.module.LiveController;
import com.lib.ble.manager.BleManager;
import com.lib.ble.manager.BleSendMessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveCreateActivityTest {
    /**
     * The one scanned device gets this address, and notifyConnection and notifyDisconnection reuse
     * it so the GATT events match the device the app connected to.
     */
    private static final String CAMERA_MAC = "58:70:C6:00:00:01";
    private Application app;
    /**
     * Null until goLive() has found the app's GATT connection and built the camera on it.
     */
    private BluetoothGatt gatt;
    private BleCamera camera;

    /**
     * Saves "HomeNet" with its password so the set-up screen can fill its network row and the
     * camera commands can carry the password; Bluetooth is turned on before BleManager starts.
     */
    @Before
    public void phoneOnHomeWifi() {
        app = LiveNetInfoActivityTest.phoneOnHomeWifi();
        WifiInfo2 home = new WifiInfo2("11:22:33:44:55:66");
        home.setWifiName("HomeNet");
        home.setWifiPassword("secret12");
        home.setWifiType(0);
        WifiInfoManager.getInstance().save(home);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The main screen sets up the BLE link when the app starts.
        BleManager.getInstance().init(app);
    }

    @Test
    public void customUrlLiveGoesOnAirThroughTheCameraAndStops() throws Exception {
        ActivityController<LiveCountActivity> count = goLive();
        // The camera reported 3840 (1280 wide at the highest quality, bits per 1/8 s): the screen shows it per second.
        assertEquals("480.00K/s", ((TextView) count.get().findViewById(R.id.tvBitrate)).getText().toString());
        // Only checks that some running time is shown, since its exact text depends on elapsed
        // looper time.
        assertFalse(((TextView) count.get().findViewById(R.id.tvTime)).getText().toString().isEmpty());

        // Stopping asks for confirmation in a framework DialogFragment; its right button confirms,
        // and 6 s of looper time let the delayed stop steps run before the camera and page are
        // checked.
        count.get().findViewById(R.id.tvStopLive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Fragment dialog : count.get().getFragmentManager().getFragments()) {
            if (dialog instanceof android.app.DialogFragment) {
                ((android.app.DialogFragment) dialog).getDialog().findViewById(R.id.right_button).performClick();
            }
        }
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(camera.isStreaming());
        assertTrue(count.get().isFinishing());
    }

    @Test
    public void countPageShowsTheLostBluetoothLink() throws Exception {
        ActivityController<LiveCountActivity> count = goLive();
        // Reports the camera's link as lost, and idling the main looper lets the page react before
        // its error row is read.
        shadowOf(gatt).notifyDisconnection(CAMERA_MAC);
        shadowOf(Looper.getMainLooper()).idle();
        TextView error = (TextView) count.get().findViewById(R.id.tvDisconnectError);
        assertTrue(error.isShown());
        assertEquals(app.getString(R.string.live_ble_disconnect_while_living), error.getText().toString());
        count.destroy();
        // The drop started LiveController's reconnect checker; the app stops it on exit.
        LiveController.getInstance().release();
    }

    /** Starts a custom-URL live at the highest quality from the set-up screen through the camera: its count page. */
    private ActivityController<LiveCountActivity> goLive() throws Exception {
        // Preselects what the set-up screen restores on open: platform 0 and quality 2, the
        // custom-URL, highest-quality case the method comment names, plus the push URL under its
        // key as spelled.
        ProfilePrefs.getInstance().putInt("live_last_platform", 0);
        ProfilePrefs.getInstance().putInt("live_last_quality", 2);
        ProfilePrefs.getInstance().putString("liva_last_user_push_url", "rtmp://127.0.0.1/live/stream1");
        ActivityController<LiveCreateActivity> create = Robolectric.buildActivity(LiveCreateActivity.class).setup();
        // The network row fills asynchronously, so the test polls it until it reads "HomeNet".
        waitFor(create.get(), R.id.tvLiveNet, "HomeNet");
        // The description was not edited: the live carries the default one as its title.
        assertEquals(app.getString(R.string.live_default_description), BleManager.getInstance().getLiveConfig().description);

        // Tapping start begins an LE scan, and every registered scan callback gets the one device
        // with RSSI -40 and an empty scan record, named with the wifi_ssid_header string plus a
        // suffix.
        create.get().findViewById(R.id.tvStartLive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(CAMERA_MAC);
        shadowOf(device).setName(app.getString(R.string.wifi_ssid_header) + "0001");
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(device, -40, new byte[0]);
        }
        // The only camera found is connected to after 3 s.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        camera = new BleCamera(shadowOf(gatt).getGattCallback(),
                Collections.singletonMap("HomeNet", "secret12"), "127.0.0.1");
        shadowOf(gatt).addDiscoverableService(camera.service());
        shadowOf(gatt).setGattCallback(camera);
        shadowOf(gatt).notifyConnection(CAMERA_MAC);

        // The first activity started must be LiveCountActivity, and the camera's recorded commands
        // must hold the password and the URL with each slash written as \/ in the JSON text.
        Intent countPage = runBleCommands(create.get());
        assertNotNull("the count page opens", countPage);
        assertEquals(LiveCountActivity.class.getName(), countPage.getComponent().getClassName());
        assertTrue(camera.isStreaming());
        assertTrue(camera.commands().toString(), camera.commands().toString().contains("\"password\":\"secret12\""));
        assertTrue(camera.commands().toString().contains("rtmp:\\/\\/127.0.0.1\\/live\\/stream1"));

        // The count page is built from the exact intent the set-up screen sent, and 2 s of looper
        // time let its delayed work run before the tests read its views.
        ActivityController<LiveCountActivity> count = Robolectric.buildActivity(LiveCountActivity.class, countPage).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return count;
    }

    /** Runs the BLE commands the screens queue, as BleSendMessageService does, until a page opens. */
    private Intent runBleCommands(LiveCreateActivity screen) {
        // Up to 50 rounds, each running one queued service intent if there is one, then idling the
        // main looper so posted replies are handled; it returns null if no page opened in that
        // time.
        for (int i = 0; i < 50; i++) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                // onHandleIntent is protected in IntentService, so it is called by reflection on a
                // service that was only created, and the command runs synchronously here.
                BleSendMessageService service = Robolectric.buildIntentService(BleSendMessageService.class, next).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, next));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null) return started;
        }
        return null;
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 s of real time, idling the main looper each
     * round so results posted to it reach the view; it fails naming the awaited text.
     */
    private static void waitFor(LiveCreateActivity screen, int viewId, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (text.equals(((TextView) screen.findViewById(viewId)).getText().toString())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("never showed " + text);
    }
}
