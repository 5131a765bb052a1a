/*
 * Drives the firmware update flow against the update server held by standIns. A version check must
 * first report an update; FirmwareDownloadActivity's download button then fetches the image, and
 * its MD5 decides whether it is recorded as downloaded. setUp stores the last connected serial,
 * its camera version 1.1.0 and a sw_version setting, so a published 1.2.0 counts as newer. Checks
 * run through FirmwareUpdater's listener and are awaited with AppStarter.waitFor, and the download
 * button's label shows how the download ended.
 */
package com.briralin.camera.ui.setting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.main.AppStarter;
import com.briralin.camera.stub.update.UpdateServer;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.setting.firmware.FirmwareCheckListener;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloadActivityTest {
    /**
     * The same serial is used to store the camera version and to query download state, so every
     * lookup must use this key.
     */
    private static final String SN = "SN0042";
    private AppStarter standIns;
    /**
     * A 200000-byte image, filled with 7 in setUp, that tests publish as the firmware.
     */
    private final byte[] image = new byte[200000];

    @Before
    public void setUp() throws Exception {
        // withStandIns returns the handle whose updateServer the tests publish to; tearDown stops
        // it after every test.
        standIns = AppStarter.withStandIns();
        Arrays.fill(image, (byte) 7);
        // Both storage permissions are granted before any activity starts, so the flow runs
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FirmwareUpdater.getInstance().saveLastConnectSn(SN);
        FirmwareUpdater.getInstance().saveLastConnectCameraVersion(SN, "1.1.0");
        SettingsManager.getInstance().putString("sw_version", "YDXJ_1.1.0_v10");
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void newerFirmwareIsFoundDownloadedAndItsMd5Checked() throws Exception {
        // No digest is passed here; the test asserts the image is accepted, so the published
        // digest must match these bytes.
        standIns.updateServer.publishFirmware("1.2.0", "Better stitching", image);
        FirmwareDownloadActivity activity = checkThenDownload();

        // After a good download, the button moves on to the upgrade-start label, and a fresh check
        // reports downloaded instead of update.
        assertEquals(activity.getString(R.string.firmware_upgrade_start), text(activity));
        assertTrue(FirmwareUpdater.getInstance().isFirmwareDownloaded(SN));
        assertEquals("[downloaded]", check());
    }

    @Test
    public void firmwareNotMatchingItsMd5IsRefused() throws Exception {
        // The digest is computed over different bytes, so it cannot match the published image.
        standIns.updateServer.publishFirmware("1.2.0", "Better stitching", image,
                UpdateServer.md5("another build".getBytes("UTF-8")));
        FirmwareDownloadActivity activity = checkThenDownload();

        // A refused image leaves the button on the download-start label and nothing recorded as
        // downloaded for the serial.
        assertEquals(activity.getString(R.string.firmware_download_start), text(activity));
        assertFalse(FirmwareUpdater.getInstance().isFirmwareDownloaded(SN));
    }

    /** The check the home screen and the about page run. */
    private static String check() throws Exception {
        // Each listener method appends one label. Returning the whole list means a second callback
        // would show up as an extra element; a normal result looks like [update].
        final List<String> outcome = new ArrayList<>();
        FirmwareUpdater.getInstance().checkFirmwareVersion(false, new FirmwareCheckListener() {
            public void onNoCamera() { outcome.add("no camera"); }
            public void onNoUpdate() { outcome.add("no update"); }
            public void onVersionIgnored() { outcome.add("ignored"); }
            public void onFirmwareDownloaded() { outcome.add("downloaded"); }
            public void onUpdateAvailable() { outcome.add("update"); }
            public void onCheckFailed() { outcome.add("failed"); }
        });
        // The check completes asynchronously, so this polls until at least one callback has
        // arrived.
        AppStarter.waitFor(() -> !outcome.isEmpty());
        return outcome.toString();
    }

    /** The check finds the firmware, then the download screen's button (on mobile data: confirmed). */
    private FirmwareDownloadActivity checkThenDownload() throws Exception {
        // Precondition: a newer firmware must be reported before the download screen is opened.
        assertEquals("[update]", check());
        final FirmwareDownloadActivity activity = Robolectric.buildActivity(FirmwareDownloadActivity.class).setup().get();
        activity.findViewById(R.id.tvDownload).performClick();
        // Gives the click time to either start the download or raise a confirmation dialog.
        AppStarter.idleFor(100);
        // If a CustomCenterDialogFragment appeared, its right button confirms the download;
        // otherwise the loop does nothing.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof CustomCenterDialogFragment) {
                f.getView().findViewById(R.id.right_button).performClick();
            }
        }
        // While downloading, the button shows the cancel label. waitFor returns once the label
        // differs from it, whether the download succeeded or was refused.
        final String downloading = activity.getString(R.string.firmware_download_cancel);
        AppStarter.waitFor(() -> !downloading.equals(text(activity)));
        return activity;
    }

    private static String text(FirmwareDownloadActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvDownload)).getText().toString();
    }
}
