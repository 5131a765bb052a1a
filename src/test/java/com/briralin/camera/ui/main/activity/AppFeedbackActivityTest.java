package com.briralin.camera.ui.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;

import com.briralin.camera.R;
import com.briralin.camera.main.AppStarter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppFeedbackActivityTest {
    private AppStarter standIns;

    @Before
    public void setUp() throws Exception {
        standIns = AppStarter.withStandIns();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void reportIsZippedUploadedAndSavedWithTheMemo() throws Exception {
        final AppFeedbackActivity activity = Robolectric.buildActivity(AppFeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etContact)).setText("me@example.org");
        ((EditText) activity.findViewById(R.id.etFeedbackMemo)).setText("The preview froze");
        activity.findViewById(R.id.titleBar).findViewById(R.id.llRight).performClick();

        AppStarter.waitFor(() -> activity.isFinishing());
        JSONObject saved = standIns.communityServer.appLogs().get(0);
        assertEquals("Android_v10. The preview froze", saved.getString("memo"));
        assertTrue(saved.getLong("size") > 0);
    }
}
