/*
 * Checks what WXEntryActivity posts on the default EventBus under Robolectric. Creating it must
 * finish the activity and post one LoginResultEvent, and destroying it must post a second.
 */
package com.briralin.camera.common.community.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briralin.camera.v10.wxapi.WXEntryActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginResultEventTest {

    public static class LoginScreen {
        final List<String> results = new ArrayList<>();

        @Subscribe
        public void onEvent(LoginResultEvent event) {
            // Each event becomes "code/errorCode"; string concatenation writes a null code as
            // "null".
            results.add(event.getCode() + "/" + event.getErrorCode());
        }
    }

    @Test
    public void weChatMissingPostsAFailureThenTheFinalEvent() {
        LoginScreen screen = new LoginScreen();
        EventBus.getDefault().register(screen);
        try {
            ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class).create();
            assertTrue(controller.get().isFinishing());
            assertEquals("[null/1]", screen.results.toString());
            controller.destroy();
            assertEquals("[null/1, /-1]", screen.results.toString());
        } finally {
            // Unregistered in finally so the process-wide default bus never keeps this subscriber
            // for later tests.
            EventBus.getDefault().unregister(screen);
        }
    }
}
