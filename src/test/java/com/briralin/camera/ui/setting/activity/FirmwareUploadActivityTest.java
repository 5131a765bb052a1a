/*
 * Connects a camera through CameraScreens with a temporary folder as its card and registers a
 * 100000-byte firmware as already downloaded. The test then taps upgrade in FirmwareUploadActivity
 * and waits for a dialog to appear. It checks that the dialog shows the upgrading message and that
 * firmware.bin on the card matches the registered bytes exactly.
 */
package com.briralin.camera.ui.setting.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.stub.camera.StandInCamera;
import com.briralin.camera.ui.camera.CameraScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** A downloaded firmware goes to the camera, which then starts its upgrade. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUploadActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;
    private File card;
    private final byte[] firmware = new byte[100000];

    @Before
    public void setUp() throws Exception {
        // A fresh folder for each test; its contents are read back as what the camera received.
        card = tmp.newFolder("card");
        camera = CameraScreens.connect(card);
        // i * 31 cast to byte gives a varying pattern, so a reordered or truncated transfer cannot
        // compare equal. For example, i = 9 gives 279, which is stored as 23.
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 31);
        }
        CameraScreens.downloadedFirmware(firmware);
    }

    @After
    public void tearDown() {
        // Releases the connection opened in setUp after each test.
        CameraScreens.disconnect(camera);
    }

    @Test
    public void firmwareIsSentAndTheUpgradeStarts() throws Exception {
        final ActivityController<FirmwareUploadActivity> screen = Robolectric.buildActivity(FirmwareUploadActivity.class).setup();
        screen.get().findViewById(R.id.tvUpgrade).performClick();
        // Polls until the activity shows a dialog; the first argument only names what is awaited.
        CameraScreens.waitUntil("camera upgrading", new Callable<Boolean>() {
            public Boolean call() {
                return CameraScreens.lastDialog(screen.get()) != null;
            }
        });
        DialogFragment dialog = CameraScreens.lastDialog(screen.get());
        assertEquals(screen.get().getString(R.string.firmware_upgrading),
                ((TextView) dialog.getDialog().findViewById(R.id.tvMessage)).getText().toString());
        // firmware.bin in the card folder must hold exactly the bytes registered in setUp.
        assertArrayEquals(firmware, Files.readAllBytes(new File(card, "firmware.bin").toPath()));
        // The activity is taken through pause, stop and destroy so its lifecycle ends before
        // tearDown disconnects the camera.
        screen.pause().stop().destroy();
    }
}
