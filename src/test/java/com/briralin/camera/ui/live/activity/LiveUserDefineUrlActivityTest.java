/*
 * Checks which push URLs the custom-URL screen accepts through confirmUrl(). An http URL, and an
 * rtmp URL with nothing after the scheme, both keep the screen open. An rtmp URL with a host and
 * stream path, padded with spaces, is trimmed, stored under "liva_last_user_push_url" and returned
 * with RESULT_OK.
 */
package com.briralin.camera.ui.live.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.ProfilePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveUserDefineUrlActivityTest {

    @Test
    public void onlyAnRtmpUrlWithAStreamIsKept() {
        // Removing any stored URL first keeps a value left by another test from passing the final
        // check.
        ProfilePrefs.getInstance().remove("liva_last_user_push_url");
        LiveUserDefineUrlActivity screen = Robolectric.buildActivity(LiveUserDefineUrlActivity.class).setup().get();
        EditText url = (EditText) screen.findViewById(R.id.etDescription);

        url.setText("http://127.0.0.1/live");
        screen.confirmUrl();
        assertEquals(screen.getString(R.string.live_create_url_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // For this case only the open screen is checked, not the message shown.
        url.setText("rtmp://");
        screen.confirmUrl();
        assertFalse(screen.isFinishing());

        url.setText("  rtmp://127.0.0.1/live/stream1 ");
        screen.confirmUrl();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("rtmp://127.0.0.1/live/stream1", ProfilePrefs.getInstance().getString("liva_last_user_push_url"));
    }
}
