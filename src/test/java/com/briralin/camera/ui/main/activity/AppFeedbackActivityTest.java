/*
 * Tests the feedback screen against AppStarter's servers. Sending a report with a contact and a
 * memo must finish the screen and leave one app log on the community server, with a positive size
 * and a memo that is the typed text after an "Android_v10. " prefix. The second test opens a
 * camera session through SettingsManager before the screen is built. It then taps the camera-log
 * hint's clickable span and waits for the copy to land as rtos.log in StoragePaths.logDir.
 */
package com.briralin.camera.ui.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.main.AppStarter;
import com.briralin.camera.ui.main.StoragePaths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppFeedbackActivityTest {
    private AppStarter standIns;

    @Before
    public void setUp() throws Exception {
        standIns = AppStarter.withStandIns();
        // External storage writes are granted for the report and log files the screen saves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Ends the camera session the second test opens, before the servers stop.
        SettingsManager.getInstance().disconnect();
        standIns.stop();
    }

    @Test
    public void reportIsZippedUploadedAndSavedWithTheMemo() throws Exception {
        final AppFeedbackActivity activity = Robolectric.buildActivity(AppFeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etContact)).setText("me@example.org");
        ((EditText) activity.findViewById(R.id.etFeedbackMemo)).setText("The preview froze");
        // Send sits in the title bar's right area, and the screen finishes only after the upload,
        // so the app log can be read right after the wait.
        activity.findViewById(R.id.titleBar).findViewById(R.id.llRight).performClick();

        AppStarter.waitFor(() -> activity.isFinishing());
        JSONObject saved = standIns.communityServer.appLogs().get(0);
        assertEquals("Android_v10. The preview froze", saved.getString("memo"));
        assertTrue(saved.getLong("size") > 0);
    }

    @Test
    public void cameraLogIsCopiedFromTheConnectedCamera() throws Exception {
        final List<String> replies = new ArrayList<>();
        // Both outcomes are recorded only to know the camera answered, and
        // AppConfig.cameraConnected then confirms the session.
        SettingsManager.getInstance().startSession(new CameraMessageListener() {
            public void onReply(CameraMessage msg, JSONObject reply) { replies.add("ok"); }
            public void onError(CameraMessage msg, JSONObject reply) { replies.add("failed"); }
        });
        AppStarter.waitFor(() -> !replies.isEmpty());
        assertTrue(AppConfig.cameraConnected);
        // Clearing the stored last download time keeps an earlier value from satisfying the wait
        // on tvCameraLogTime below.
        ProfilePrefs.getInstance().remove("last_camera_log_download_time");

        final AppFeedbackActivity activity = Robolectric.buildActivity(AppFeedbackActivity.class).setup().get();
        TextView hint = (TextView) activity.findViewById(R.id.tvCameraLogHint);
        Spanned text = (Spanned) hint.getText();
        // The first clickable span is the link, and calling its onClick directly avoids needing
        // touch coordinates on the text.
        ClickableSpan link = text.getSpans(0, hint.length(), ClickableSpan.class)[0];
        assertTrue(text.getSpanEnd(link) > text.getSpanStart(link)); // the link has words to tap
        link.onClick(hint);

        final File log = new File(StoragePaths.logDir, "rtos.log");
        final TextView time = (TextView) activity.findViewById(R.id.tvCameraLogTime);
        // The time row fills once the copy ends, and the copied file must then contain "1285".
        AppStarter.waitFor(() -> time.length() > 0);
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("1285"));
    }
}
