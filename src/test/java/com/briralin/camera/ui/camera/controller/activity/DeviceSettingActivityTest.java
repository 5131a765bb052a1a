/*
 * Tests DeviceSettingActivity and the SettingValueActivity it opens. Rows must show the camera's
 * values, and a value picked from the option list must be written to the camera. A confirmed
 * factory reset must restore photo_size to 16M, and the first open with the init flag cleared must
 * set the camera clock. The helpers find rows by key, so the tests do not depend on row order.
 */
package com.briralin.camera.ui.camera.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.system.module.constants.CameraConstants;
import com.briralin.camera.common.utils.ProfilePrefs;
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

/** Camera settings: the rows show the camera's values, a value picked from the list reaches the camera, factory reset. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {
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

    /**
     * Items are either CameraSettingItem, matched by key, or plain values such as the options on
     * the value screen, matched by their String.valueOf text. The first match wins: on a list of
     * two size options, row(list, "8M") returns the index whose text is 8M. A missing key throws
     * an AssertionError that names it.
     */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            String key = row instanceof CameraSettingItem ? ((CameraSettingItem) row).key : String.valueOf(row);
            if (text.equals(key)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void clickRow(ListView list, String text) {
        int i = row(list, text);
        // The position is passed as the id too, and no row view is supplied.
        list.performItemClick(null, i, i);
    }

    private static View rowView(ListView list, String key) {
        // Asks the adapter for a new view of the row without a convertView, so the view reflects
        // the adapter's current data.
        return list.getAdapter().getView(row(list, key), null, list);
    }

    @Test
    public void pickedPhotoSizeIsSetOnTheCamera() throws Exception {
        // The extra gives the camera mode the screen opens for, and the photo rows checked below
        // are expected under CaptureMode.
        Intent start = new Intent().putExtra("extra_camera_mode", CameraConstants.CameraMode.CaptureMode);
        ActivityController<DeviceSettingActivity> settings =
                Robolectric.buildActivity(DeviceSettingActivity.class, start).setup();
        ListView rows = settings.get().findViewById(R.id.listView);
        assertEquals("16M", ((TextView) rowView(rows, "photo_size").findViewById(R.id.tvValue)).getText().toString());
        // The stitch_mode_set row carries a switch, which is expected to be on for the camera's
        // starting values.
        assertTrue(((CompoundButton) rowView(rows, "stitch_mode_set").findViewById(R.id.switcher)).isChecked());
        clickRow(rows, "photo_size");
        // Clicking the row does not change the camera; it only starts SettingValueActivity, and
        // that intent is reused to build the value screen.
        Intent pick = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(SettingValueActivity.class.getName(), pick.getComponent().getClassName());

        final ActivityController<SettingValueActivity> values = Robolectric.buildActivity(SettingValueActivity.class, pick).setup();
        final ListView list = values.get().findViewById(R.id.listView);
        CameraScreens.waitUntil("options from the camera", new Callable<Boolean>() {
            public Boolean call() {
                // The options come from the camera, so the count is polled until both expected
                // sizes are listed.
                return list.getAdapter().getCount() == 2;
            }
        });
        clickRow(list, "8M");
        CameraScreens.waitUntil("camera holds the new size", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "8M".equals(CameraScreens.cameraSetting("photo_size"));
            }
        });
        // The value screen is only destroyed, while the settings screen goes through pause, stop
        // and destroy.
        values.destroy();
        settings.pause().stop().destroy();
    }

    @Test
    public void factoryResetBringsBackTheCameraDefaults() throws Exception {
        CameraScreens.Reply changed = new CameraScreens.Reply();
        // photo_size is moved off its default first, so getting back to 16M can only come from the
        // reset.
        SettingsManager.getInstance().sendSetting("photo_size", "8M", changed);
        changed.await();
        ActivityController<DeviceSettingActivity> settings = Robolectric.buildActivity(DeviceSettingActivity.class).setup();
        clickRow((ListView) settings.get().findViewById(R.id.listView), "restore_factory_settings");
        CameraScreens.clickDialogButton(settings.get(), R.id.right_button);
        CameraScreens.waitUntil("camera back at its defaults", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "16M".equals(CameraScreens.cameraSetting("photo_size"));
            }
        });
        settings.pause().stop().destroy();
    }

    @Test
    public void firstOpenSetsTheCameraClock() throws Exception {
        CameraScreens.Reply old = new CameraScreens.Reply();
        SettingsManager.getInstance().sendSetting("camera_clock", "2000-01-01 00:00:00", old);
        old.await();
        // ProfilePrefs keeps its values across tests, so the flag is cleared here to make this
        // open count as the first one.
        ProfilePrefs.getInstance().putBoolean("already_init_time", false);
        ActivityController<DeviceSettingActivity> settings = Robolectric.buildActivity(DeviceSettingActivity.class).setup();
        final String today = TimeUtil.formatTime(System.currentTimeMillis()).substring(0, 10);
        CameraScreens.waitUntil("camera clock set to today", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return CameraScreens.cameraSetting("camera_clock").startsWith(today);
            }
        });
        settings.pause().stop().destroy();
    }
}
