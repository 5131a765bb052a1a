/*
 * Checks that tapping the Facebook row on the platform screen starts the Facebook SDK's login
 * activity; the started intent is only read back from the shadow and never launched.
 */
package com.briralin.camera.ui.live.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.briralin.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePlatformActivityTest {

    @Test
    public void facebookOpensItsLogin() {
        LivePlatformActivity screen = Robolectric.buildActivity(LivePlatformActivity.class).setup().get();
        screen.findViewById(R.id.llFacebook).performClick();
        // Idling the main looper runs any click work posted to it before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertNotNull("Facebook's login opens", login);
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
    }
}
