/*
 * Drives CameraActivity under Robolectric against a StandInCamera whose card is a temporary
 * folder, and checks each result where it can be seen: files in the card's DCIM/100MEDIA folder,
 * values read back through CameraScreens, the CameraController's recording flags, or the activity
 * started next. setUp and tearDown connect and disconnect the camera around every test. Each test
 * builds and sets up its own activity and ends with pause, stop and destroy. Asynchronous effects
 * are polled with CameraScreens.waitUntil, whose first argument names what is awaited.
 */
package com.briralin.camera.ui.camera.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.stub.camera.StandInCamera;
import com.briralin.camera.ui.camera.CameraScreens;
import com.briralin.camera.ui.camera.controller.mode.CameraController;
import com.briralin.camera.ui.main.widget.CustomHorizontalPickerView;
import com.briralin.camera.ui.setting.activity.FirmwareUploadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

/** The live control screen against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;
    private File media;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new card folder from TemporaryFolder, so the photo counts below start
        // on a card no earlier test has written to.
        File card = tmp.newFolder("card");
        camera = CameraScreens.connect(card);
        // Only a path is built here; list() returns null while the folder does not exist, which is
        // why the polled conditions check for null before reading the length.
        media = new File(card, "DCIM/100MEDIA");
    }

    @After
    public void tearDown() {
        CameraScreens.disconnect(camera);
    }

    @Test
    public void shutterInPhotoModeTakesAPicture() throws Exception {
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        screen.get().findViewById(R.id.shutter).performClick();
        // The photo lands on the card after the click returns, so the count is polled, and the
        // assertion then repeats the check on the settled folder.
        CameraScreens.waitUntil("a photo on the card", new Callable<Boolean>() {
            public Boolean call() {
                String[] files = media.list();
                return files != null && files.length == 1;
            }
        });
        assertEquals(1, media.list().length);
        screen.pause().stop().destroy();
    }

    @Test
    public void selfTimerCountsTwoSecondsBeforeTheShot() throws Exception {
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        screen.get().findViewById(R.id.param_timer).performClick();
        // The parameter view animates its timer choices in, and the 2s choice is only clicked once
        // its private animating flag, read by reflection, turns false.
        final Object params = screen.get().findViewById(R.id.camera_param_view);
        CameraScreens.waitUntil("timer choices shown", new Callable<Boolean>() {
            public Boolean call() {
                return !(Boolean) ReflectionHelpers.getField(params, "animating");
            }
        });
        screen.get().findViewById(R.id.camera_childer_param_timer_2s).performClick();
        // The choice reaches the camera asynchronously, so the test waits until the shared
        // SettingsManager holds "2" for precise_selftime; only then does the shutter click below
        // run with the timer set.
        CameraScreens.waitUntil("camera took the timer", new Callable<Boolean>() {
            public Boolean call() {
                return "2".equals(SettingsManager.getInstance().getString("precise_selftime"));
            }
        });
        // Taken just before the click, so the time measured once the photo appears covers the
        // whole countdown, which with a 2 second timer must be at least 2000 ms.
        long pressed = System.currentTimeMillis();
        screen.get().findViewById(R.id.shutter).performClick();
        CameraScreens.waitUntil("a photo on the card", new Callable<Boolean>() {
            public Boolean call() {
                String[] files = media.list();
                return files != null && files.length == 1;
            }
        });
        assertTrue(System.currentTimeMillis() - pressed >= 2000);
        screen.pause().stop().destroy();
    }

    @Test
    public void videoRecordsUntilTheCardIsPulled() throws Exception {
        // The camera is switched to record mode, and the reply awaited, before the activity is
        // built, so the screen opens in video mode and the shutter starts a recording.
        CameraScreens.Reply record = new CameraScreens.Reply();
        SettingsManager.getInstance().sendSetting("system_mode", "record", record);
        record.await();
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        // The recording state is read from the activity's private cameraController field by
        // reflection.
        final CameraController controller = ReflectionHelpers.getField(screen.get(), "cameraController");
        screen.get().findViewById(R.id.shutter).performClick();
        CameraScreens.waitUntil("recording", new Callable<Boolean>() {
            public Boolean call() {
                return controller.isVideoRecording();
            }
        });
        // Pulling the card during a recording is the event under test, and the controller must
        // clear its recording flag in response.
        camera.setCard("remove");
        CameraScreens.waitUntil("recording stopped", new Callable<Boolean>() {
            public Boolean call() {
                return !controller.isVideoRecording();
            }
        });
        screen.pause().stop().destroy();
    }

    @Test
    public void downloadedFirmwareIsOfferedForTheCamera() throws Exception {
        // Registers a 1000-byte downloaded firmware before the activity starts; on setup the
        // screen is expected to show a dialog whose right button opens FirmwareUploadActivity.
        CameraScreens.downloadedFirmware(new byte[1000]);
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraScreens.clickDialogButton(screen.get(), R.id.right_button);
        assertEquals(FirmwareUploadActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();
    }

    @Test
    public void pickerSwitchesTheCameraToVideo() throws Exception {
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        final CameraController controller = ReflectionHelpers.getField(screen.get(), "cameraController");
        CustomHorizontalPickerView picker = screen.get().findViewById(R.id.modelPicker);
        // Gives the picker explicit bounds of 300 by 40 pixels so the touch coordinates map to a
        // known spot; x = 260 falls in the right part of that width.
        picker.layout(0, 0, 300, 40);
        // a tap on the right neighbour of "photo"
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events use down time 0 and y = 10, inside the 40-pixel height, and the last
            // argument is the meta state.
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 260, 10, 0);
            picker.onTouchEvent(event);
            // obtain takes events from a shared pool, so each one is recycled once the picker has
            // handled it.
            event.recycle();
        }
        CameraScreens.waitUntil("video mode", new Callable<Boolean>() {
            public Boolean call() {
                return controller.isRecordMode();
            }
        });
        // Checks the camera side as well: the switch must reach the camera as system_mode
        // "record", not only change the controller.
        assertEquals("record", CameraScreens.cameraSetting("system_mode"));
        screen.pause().stop().destroy();
    }

    @Test
    public void previewPlaysTheCamerasLiveStream() throws Exception {
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
        // The fragment in preview_container keeps its player in a private mediaPlayer field, and
        // the player's url field is read by reflection to see what it plays.
        final Object player = ReflectionHelpers.getField(
                screen.get().getSupportFragmentManager().findFragmentById(R.id.preview_container), "mediaPlayer");
        // After the camera sends vf_start, the preview is expected to play the RTSP address on the
        // local host.
        camera.notify("vf_start", "");
        CameraScreens.waitUntil("preview playing", new Callable<Boolean>() {
            public Boolean call() {
                // Calling equals on the literal keeps a url that is still null false instead of
                // throwing.
                return "rtsp://127.0.0.1/live".equals(ReflectionHelpers.getField(player, "url"));
            }
        });
        screen.pause().stop().destroy();
    }
}
