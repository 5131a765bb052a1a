/*
 * Tests the camera Wi-Fi screen. It waits for the camera's password to appear, tries a refused
 * password and an accepted one through the edit dialog, and saves. It then starts a new session to
 * read the password back from the camera. The enter helper types into whatever dialog the screen
 * showed last and confirms it, so the password dialog must be open before each call.
 */
package com.briralin.camera.ui.camera.controller.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Camera Wi-Fi: a password outside the camera's rule is refused, a good one is saved on the camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraWifiSettingActivityTest {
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
     * Fills the etContent field of the most recent dialog and presses that dialog's right button;
     * the dialog must already be shown.
     */
    private static void enter(CameraWifiSettingActivity screen, String password) throws Exception {
        ((EditText) CameraScreens.lastDialog(screen).getDialog().findViewById(R.id.etContent)).setText(password);
        CameraScreens.clickDialogButton(screen, R.id.right_button);
    }

    @Test
    public void wrongPasswordIsRefusedAndAGoodOneSaved() throws Exception {
        final ActivityController<CameraWifiSettingActivity> screen =
                Robolectric.buildActivity(CameraWifiSettingActivity.class).setup();
        final TextView password = screen.get().findViewById(R.id.tvPassword);
        CameraScreens.waitUntil("camera Wi-Fi shown", new Callable<Boolean>() {
            public Boolean call() {
                // The password field fills in once the camera answers, so the test polls for the
                // value the camera holds at the start.
                return "1234567890".equals(password.getText().toString());
            }
        });
        screen.get().findViewById(R.id.llPassword).performClick();
        // ivClear empties the dialog's field before the first password is typed.
        CameraScreens.clickDialogButton(screen.get(), R.id.ivClear);
        // "abc 12" contains a space and is six characters long; the test only requires it to be
        // refused with password_format_error while the shown password stays unchanged.
        enter(screen.get(), "abc 12");
        assertEquals(screen.get().getString(R.string.password_format_error), ShadowToast.getTextOfLatestToast());
        assertEquals("1234567890", password.getText().toString());

        enter(screen.get(), "newpass123");
        // The accepted password changes only the screen's text here; it is sent to the camera
        // after llRight is pressed and its dialog confirmed.
        assertEquals("newpass123", password.getText().toString());
        screen.get().findViewById(R.id.llRight).performClick();
        CameraScreens.clickDialogButton(screen.get(), R.id.right_button);
        // Saving makes the app drop its camera connection, so AppConfig.cameraConnected turning
        // false marks the save as done.
        CameraScreens.waitUntil("app left the camera to let it restart", new Callable<Boolean>() {
            public Boolean call() {
                return !AppConfig.cameraConnected;
            }
        });
        // The save dropped the connection, so a new session is started and awaited before the
        // password is read back from the camera.
        CameraScreens.Reply session = new CameraScreens.Reply();
        SettingsManager.getInstance().startSession(session);
        session.await();
        assertEquals("newpass123", CameraScreens.cameraSetting("wifi_password"));
        screen.pause().stop().destroy();
    }
}
