package com.briralin.camera.ui.setting.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briralin.camera.main.AppStarter;
import com.briralin.camera.stub.update.UpdateServer;
import com.briralin.camera.ui.setting.firmware.FirmwareCheckListener;
import com.briralin.camera.ui.setting.firmware.FirmwareDownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest {
    private static final String SN = "SN0042";
    private final byte[] image = new byte[200000];
    private AppStarter standIns;

    @Before
    public void setUp() throws Exception {
        standIns = AppStarter.withStandIns();
        Arrays.fill(image, (byte) 7);
        FirmwareUpdater.getInstance().saveLastConnectSn(SN);
        FirmwareUpdater.getInstance().saveLastConnectCameraVersion(SN, "1.1.0");
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void newerFirmwareIsFoundDownloadedAndItsMd5Checked() throws Exception {
        standIns.updateServer.publishFirmware("1.2.0", "Better stitching", image);
        assertEquals("[update]", check());
        assertEquals("[complete]", download());

        FirmwareUpdater updater = FirmwareUpdater.getInstance();
        assertEquals("1.2.0", updater.getUpdateVersion());
        assertTrue(updater.verifyFirmwareMd5(updater.getDownloadMd5(SN), SN));
        assertEquals("[downloaded]", check());
    }

    @Test
    public void firmwareNotMatchingItsMd5IsRefused() throws Exception {
        standIns.updateServer.publishFirmware("1.2.0", "Better stitching", image,
                UpdateServer.md5("another build".getBytes("UTF-8")));
        assertEquals("[update]", check());
        assertEquals("[complete]", download());

        FirmwareUpdater updater = FirmwareUpdater.getInstance();
        assertFalse(updater.verifyFirmwareMd5(updater.getDownloadMd5(SN), SN));
        assertFalse(updater.isFirmwareDownloaded(SN));
    }

    /** The check the home screen and the about page run. */
    private String check() throws Exception {
        final List<String> outcome = new ArrayList<>();
        FirmwareUpdater.getInstance().checkFirmwareVersion(false, new FirmwareCheckListener() {
            public void onNoCamera() { outcome.add("no camera"); }
            public void onNoUpdate() { outcome.add("no update"); }
            public void onVersionIgnored() { outcome.add("ignored"); }
            public void onFirmwareDownloaded() { outcome.add("downloaded"); }
            public void onUpdateAvailable() { outcome.add("update"); }
            public void onCheckFailed() { outcome.add("failed"); }
        });
        AppStarter.waitFor(() -> !outcome.isEmpty());
        return outcome.toString();
    }

    private String download() throws Exception {
        final List<String> outcome = new ArrayList<>();
        FirmwareUpdater.getInstance().setView(new FirmwareDownloadListener() {
            public void onProgress(int progress) { }
            public void onDownloadFailed() { outcome.add("failed"); }
            public void onDownloadComplete() { outcome.add("complete"); }
        });
        assertTrue(FirmwareUpdater.getInstance().startFirmwareDownload(RuntimeEnvironment.getApplication()));
        AppStarter.waitFor(() -> !outcome.isEmpty());
        FirmwareUpdater.getInstance().setView(null);
        return outcome.toString();
    }
}
