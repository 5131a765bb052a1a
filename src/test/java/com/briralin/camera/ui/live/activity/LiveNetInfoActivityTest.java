/*
 * Checks the saved-network screen end to end: adding the current Wi-Fi with a password returns its
 * name to the caller and stores it, and a long press on its row then deletes it. phoneOnHomeWifi()
 * is shared with LiveCreateActivityTest; it resets storage and makes the phone report a finished
 * connection to "HomeNet". Stored results show up later than the clicks, so waitUntil polls with
 * real sleeps while idling the main looper. dialog() finds whichever dialog the screen is
 * currently showing.
 */
package com.briralin.camera.ui.live.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.briralin.camera.R;
import com.briralin.camera.TestDatabases;
import com.briralin.camera.common.dao.wifi.WifiInfo2;
import com.briralin.camera.common.store.WifiInfoManager;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.live.module.LiveWifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LiveNetInfoActivityTest {

    /** Fresh databases, location granted, and the phone on the Wi-Fi "HomeNet" (11:22:33:44:55:66). */
    static Application phoneOnHomeWifi() {
        // Each test starts with empty stores, and clearing the static WifiUtils.wifiManager keeps
        // a manager from an earlier test from being reused instead of the one shadowed below.
        TestDatabases.forget();
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted because newer Android versions hide the connected network's SSID
        // from apps without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ReflectionHelpers.setStaticField(WifiUtils.class, "wifiManager", null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("11:22:33:44:55:66");
        // COMPLETED marks the association as finished, so the phone counts as connected to HomeNet
        // rather than still joining it.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return app;
    }

    @Test
    public void networkIsAddedWithItsPasswordThenDeleted() throws Exception {
        phoneOnHomeWifi();

        Activity add = Robolectric.buildActivity(LiveNetInfoActivity.class).setup().get();
        // Add opens a dialog whose left button leads to the password form; that form is itself a
        // dialog, so its fields are found through its window's decor view.
        add.findViewById(R.id.tvAdd).performClick();
        idle();
        dialog(add).getDialog().findViewById(R.id.left_button).performClick();
        idle();
        View form = dialog(add).getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.etPassWord)).setText("secret12");
        form.findViewById(R.id.tvSave).performClick();
        idle();
        // The screen finishes with the name in "current_networks" before the write is known to be
        // done, hence the wait for exactly one stored entry holding the password.
        assertTrue(add.isFinishing());
        assertEquals("HomeNet", shadowOf(add).getResultIntent().getStringExtra("current_networks"));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<WifiInfo2> saved = WifiInfoManager.getInstance().getAllWifiInfo();
                return saved.size() == 1 && "secret12".equals(saved.get(0).getWifiPassword());
            }
        });

        // Reloads LiveWifiManager's list with a null callback so that a second screen built
        // afterwards lists the new network.
        LiveWifiManager.getInstance().loadSavedWifi(null);
        final Activity list = Robolectric.buildActivity(LiveNetInfoActivity.class).setup().get();
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.list_view);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A RecyclerView creates child rows only when measured and laid out, and nothing
                // draws in a test, so a 720 x 1280 pass is forced on each poll until one row
                // exists.
                rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 720, 1280);
                return rows.getChildCount() == 1;
            }
        });
        // A long press on the row asks to delete it; the right button confirms, and the wait ends
        // once storage is empty.
        rows.getChildAt(0).findViewById(R.id.item).performLongClick();
        idle();
        dialog(list).getDialog().findViewById(R.id.right_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return WifiInfoManager.getInstance().getAllWifiInfo().isEmpty();
            }
        });
    }

    /**
     * Returns the last added DialogFragment in fragment order, or null if none is attached.
     */
    private static DialogFragment dialog(Activity activity) {
        DialogFragment shown = null;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.isAdded()) shown = (DialogFragment) fragment;
        }
        return shown;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 100 rounds of 50 ms, about 5 s, idling the main looper before each check.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            if (done.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
