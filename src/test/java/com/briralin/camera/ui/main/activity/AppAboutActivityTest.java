/*
 * Tests the about screen's rows against local servers that AppStarter.withStandIns() starts before
 * each test and stops after it. Clearing the cache goes through a confirmation dialog before files
 * are removed. The app and firmware rows are each expected to end their update check with the
 * latest-version toast and no progress showing. This holds when the policy server is down, when it
 * answers without an Android entry, and when nothing is published. Results arrive asynchronously,
 * so each check waits through AppStarter.waitFor.
 */
package com.briralin.camera.ui.main.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityUrls;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.main.AppStarter;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AppAboutActivityTest {
    /**
     * Gives tests access to the running servers, such as updateServer, and is stopped after every
     * test.
     */
    private AppStarter standIns;

    @Before
    public void setUp() throws Exception {
        standIns = AppStarter.withStandIns();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void clearCacheEmptiesTheCacheAfterConfirming() throws Exception {
        final AppAboutActivity activity = Robolectric.buildActivity(AppAboutActivity.class).setup().get();
        // A file created inside the "thumbs" cache folder; after confirming, both the file and its
        // folder must be gone.
        final File cached = new File(FileUtils.getCacheDir(activity, "thumbs"), "a.jpg");
        assertTrue(cached.createNewFile());

        activity.findViewById(R.id.llClearCache).performClick();
        // Lets the click show its dialog before the fragment list is searched for it.
        AppStarter.idleFor(100);
        CustomCenterDialogFragment confirm = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof CustomCenterDialogFragment) {
                confirm = (CustomCenterDialogFragment) f;
            }
        }
        // The right button confirms, and the deletion then runs asynchronously, hence the wait.
        confirm.getView().findViewById(R.id.right_button).performClick();

        AppStarter.waitFor(() -> !cached.exists());
        assertFalse(cached.getParentFile().exists());
    }

    @Test
    public void appRowEndsItsCheckWhenThePolicyServerIsDown() throws Exception {
        // With the update server stopped the policy request fails, yet the check must still end
        // with the latest-version toast and the progress hidden.
        standIns.updateServer.stop();
        AppAboutActivity activity = Robolectric.buildActivity(AppAboutActivity.class).setup().get();
        activity.findViewById(R.id.llApp).performClick();

        AppStarter.waitFor(() -> activity.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isProgressShowing());
    }

    @Test
    public void firmwareRowSaysLatestWhenNothingIsPublished() throws Exception {
        // A last connected serial and a camera version are stored so the firmware check has a
        // device to ask about.
        FirmwareUpdater.getInstance().saveLastConnectSn("SN1");
        SettingsManager.getInstance().putString("sw_version", "YDXJ_1.1.0_v10");
        AppAboutActivity activity = Robolectric.buildActivity(AppAboutActivity.class).setup().get();
        activity.findViewById(R.id.llFirmware).performClick();

        AppStarter.waitFor(() -> activity.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isProgressShowing());
    }

    @Test
    public void appRowEndsItsCheckWhenThePolicyHasNoAndroidEntry() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the policy URL;
        // every path gets a 200 JSON reply whose configInfo has no entries.
        HttpServer policy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        policy.createContext("/", ex -> {
            byte[] body = "{\"configInfo\":{}}".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        policy.start();
        // Overwriting the static CommunityUrls.vrPolicyUrl points the app at this server, and the
        // finally block stops the server even when an assertion fails.
        CommunityUrls.vrPolicyUrl = "http://127.0.0.1:" + policy.getAddress().getPort() + "/appconfig/vr_policy";
        try {
            AppAboutActivity activity = Robolectric.buildActivity(AppAboutActivity.class).setup().get();
            activity.findViewById(R.id.llApp).performClick();

            AppStarter.waitFor(() -> activity.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(activity.isProgressShowing());
        } finally {
            policy.stop(0);
        }
    }
}
