/*
 * Tests the SD recovery flow driven by the camera's notifications. enter_mvrecover must make the
 * app start SdRecoveryActivity, and the back button must not close it. mvrecover_view_update must
 * then make it finish. The started intent is read from the application's shadow, because the start
 * happens outside any activity the test built.
 */
package com.briralin.camera.ui.camera.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** The camera repairing its SD card blocks the app until it reports the end. */
@RunWith(RobolectricTestRunner.class)
public class SdRecoveryActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = CameraScreens.connect(tmp.newFolder("card"));
    }

    @After
    public void tearDown() {
        CameraScreens.disconnect(camera);
    }

    @Test
    public void recoveryScreenOpensAndClosesWithTheCamera() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        camera.notify("enter_mvrecover", "");
        // getNextStartedActivity removes the intent it returns, so the polled value is kept in
        // this one-element array for use after the wait; the anonymous Callable can only write
        // through such a final reference.
        final Intent[] started = new Intent[1];
        CameraScreens.waitUntil("recovery screen started", new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(SdRecoveryActivity.class.getName(), started[0].getComponent().getClassName());

        // The recovery screen is built from the exact intent the app started, so it receives the
        // same extras.
        final ActivityController<SdRecoveryActivity> screen =
                Robolectric.buildActivity(SdRecoveryActivity.class, started[0]).setup();
        screen.get().onBackPressed();
        // onBackPressed would normally finish an activity, so isFinishing staying false shows that
        // this screen ignores back.
        assertFalse("back is refused", screen.get().isFinishing());

        camera.notify("mvrecover_view_update", "");
        // The screen finishes asynchronously after the notification, so the test polls for it.
        CameraScreens.waitUntil("screen closed", new Callable<Boolean>() {
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });
        screen.destroy();
    }
}
