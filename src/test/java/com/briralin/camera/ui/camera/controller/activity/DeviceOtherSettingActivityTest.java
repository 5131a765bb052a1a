/*
 * Tests DeviceOtherSettingActivity: the serial number row must show the camera's value, and
 * clicking the clock row and confirming must set the camera clock to the phone's date. setUp first
 * sets the camera clock to a fixed past date so that the sync has a visible effect.
 */
package com.briralin.camera.ui.camera.controller.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.stub.camera.StandInCamera;
import com.briralin.camera.ui.camera.CameraScreens;
import com.briralin.camera.ui.camera.controller.widget.CameraSettingItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Other settings: the serial number shown, the camera clock is set to the phone's time. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOtherSettingActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = CameraScreens.connect(tmp.newFolder("card"));
        CameraScreens.Reply old = new CameraScreens.Reply();
        // With the clock at 2000-01-01, a value that starts with today's date can only come from
        // the sync.
        SettingsManager.getInstance().sendSetting("camera_clock", "2000-01-01 00:00:00", old);
        old.await();
    }

    @After
    public void tearDown() {
        CameraScreens.disconnect(camera);
    }

    @Test
    public void clockSyncSetsThePhoneTime() throws Exception {
        final ActivityController<DeviceOtherSettingActivity> screen =
                Robolectric.buildActivity(DeviceOtherSettingActivity.class).setup();
        final ListView list = screen.get().findViewById(R.id.listView);
        CameraScreens.waitUntil("clock row listed", new Callable<Boolean>() {
            public Boolean call() {
                // Rows arrive after the camera answers, and a count above three is taken as the
                // point where the clock row is listed.
                return list.getAdapter().getCount() > 3;
            }
        });
        // Visits every row once, checking the serial row against the camera and clicking the clock
        // row; that click opens the confirm dialog handled after the loop.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String key = ((CameraSettingItem) list.getAdapter().getItem(i)).key;
            if ("serial_number".equals(key)) {
                // getView with a null convertView builds a fresh row, and its tvValue text is
                // compared with the serial_number the camera reports.
                assertEquals(CameraScreens.cameraSetting("serial_number"), ((TextView) list.getAdapter()
                        .getView(i, null, list).findViewById(R.id.tvValue)).getText().toString());
            } else if ("camera_clock".equals(key)) {
                // performItemClick takes a null view here and passes the position as both position
                // and id.
                list.performItemClick(null, i, i);
            }
        }
        CameraScreens.clickDialogButton(screen.get(), R.id.right_button);
        // Only the first ten characters, the date part, are compared: for "2000-01-01 00:00:00"
        // that is "2000-01-01", so the camera's time of day does not have to match.
        final String today = TimeUtil.formatTime(System.currentTimeMillis()).substring(0, 10);
        CameraScreens.waitUntil("camera clock set to today", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return CameraScreens.cameraSetting("camera_clock").startsWith(today);
            }
        });
        screen.pause().stop().destroy();
    }
}
