/*
 * Opens CameraSDCardActivity as a setting screen, stops the camera and confirms the dialog that
 * follows. The screen must then start CameraActivity with the CAMERA_ACTIVITY_NEED_RESTART extra
 * set to true, and finish itself.
 */
package com.briralin.camera.ui.camera.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.briralin.camera.R;
import com.briralin.camera.stub.camera.StandInCamera;
import com.briralin.camera.ui.camera.CameraScreens;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A setting screen that loses the camera offers to reconnect through the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingBaseActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;

    @After
    public void tearDown() {
        CameraScreens.disconnect(camera);
    }

    @Test
    public void lostCameraLeadsToReconnect() throws Exception {
        // The camera is connected inside the test rather than in a setUp method, and tearDown
        // disconnects whatever was stored in the field.
        camera = CameraScreens.connect(tmp.newFolder("card"));
        ActivityController<CameraSDCardActivity> screen = Robolectric.buildActivity(CameraSDCardActivity.class).setup();
        // Stopping the camera cuts the screen off from it, and the dialog confirmed next is
        // expected to follow from that.
        camera.stop();
        CameraScreens.clickDialogButton(screen.get(), R.id.right_button);
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // getBooleanExtra falls back to false, so this passes only if the extra was put as true.
        assertTrue(next.getBooleanExtra("CAMERA_ACTIVITY_NEED_RESTART", false));
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }
}
