/*
 * Runs the centre-calibration screen from shutter press to result against StandInCamera, which
 * serves a temporary card folder, with AfterSaleCalibration shadowed. A MediaStore provider,
 * mounted external storage and registered StatFs figures are set up first for saving the
 * downloaded shot. A camera session is then opened and all settings are refreshed, each awaited
 * through the same listener. The shutter is pressed, and the test waits for either the success or
 * the failure view. Success depends on the shot decoding, because the shadow returns data only for
 * a decodable photo.
 */
package com.briralin.camera.ui.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;

import com.briralin.camera.R;
import com.briralin.camera.common.cache2.CameraAlbumEngineTest;
import com.briralin.camera.common.calibration.AfterSaleCalibration;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.main.AppStarter;
import com.briralin.camera.stub.camera.StandInCamera;
import com.briralin.mediaplayer.objects.base.CombineParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CenterCalibrationActivityTest.StandInCalibration.class)
public class CenterCalibrationActivityTest {

    /**
     * Stand-in for the native after-sale calibration libraries (lmdriver, Calibration), which can't be
     * had: nothing native loads, and a photo that decodes gives centred lenses (no offset).
     */
    @Implements(AfterSaleCalibration.class)
    public static class StandInCalibration {
        /**
         * An empty __staticInitializer__ replaces the class's static initializer under
         * Robolectric, so its library loading is skipped.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        public static double[] getCalibrationData(String photo, CombineParams params) {
            // Null when the file does not decode as an image, otherwise four zeros, so the outcome
            // depends on a real image having been downloaded.
            return BitmapFactory.decodeFile(photo) == null ? null : new double[]{0, 0, 0, 0};
        }
    }

    /**
     * Holds the card folder and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;

    @After
    public void tearDown() {
        SettingsManager.getInstance().disconnect();
        camera.stop();
    }

    @Test
    public void shotIsDownloadedCalibratedAndTheResultsSentToTheCamera() throws Exception {
        Robolectric.setupContentProvider(CameraAlbumEngineTest.MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        File card = tmp.newFolder("card");
        // DCIM/100MEDIA gives the camera a folder for the shot it takes.
        assertTrue(new File(card, "DCIM/100MEDIA").mkdirs());
        camera = new StandInCamera(card).start().pointClientHere();
        final List<String> replies = new ArrayList<>();
        CameraMessageListener started = new CameraMessageListener() {
            public void onReply(CameraMessage msg, JSONObject reply) { replies.add("ok"); }
            public void onError(CameraMessage msg, JSONObject reply) { replies.add("failed"); }
        };
        // One listener serves both calls, so replies.size() counts them: 1 after the session
        // starts, 2 after the refresh, and both must be "ok".
        SettingsManager.getInstance().startSession(started);
        AppStarter.waitFor(() -> replies.size() == 1);
        SettingsManager.getInstance().refreshAllSettings(started);
        AppStarter.waitFor(() -> replies.size() == 2);
        assertEquals("[ok, ok]", replies.toString());
        assertTrue(AppConfig.cameraConnected);

        final CenterCalibrationActivity activity = Robolectric.buildActivity(CenterCalibrationActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llStepShoot).getVisibility());
        activity.findViewById(R.id.shutter).performClick();

        // Each poll advances the main looper 50 ms so the screen's timed steps move on, and
        // waiting for either outcome lets a failure show up in the assertion rather than as a
        // timeout.
        AppStarter.waitFor(() -> {
            AppStarter.idleFor(50);
            return activity.findViewById(R.id.llSuccess).isShown() || activity.findViewById(R.id.llFail).isShown();
        });
        assertTrue(activity.findViewById(R.id.llSuccess).isShown());
    }
}
