/*
 * Drives a YouTube live broadcast through LivePlatformManager against a YouTubeServer, whose root
 * URL replaces YoutubeLivePlatform.rootUrl. The test checks that the broadcast is created, goes
 * live and is completed. A Google account and the youtubeAccountName preference are set to the
 * same name first. Callback events go into a thread-safe list. waitUntil idles the main looper and
 * polls a condition, because results are posted there. rootUrl is static, so finally resets it and
 * stops the server.
 */
package com.briralin.camera.common.live.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.stub.youtube.YouTubeServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class YoutubeLivePlatformTest {

    @Test
    public void youtubeLiveIsCreatedGoesLiveAndIsCompleted() throws Exception {
        final YouTubeServer youtube = YouTubeServer.start();
        YoutubeLivePlatform.rootUrl = youtube.getRootUrl();
        try {
            // The same name is added to AccountManager and stored as youtubeAccountName.
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
            ProfilePrefs.getInstance().putString("youtubeAccountName", "me@example.com");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // CopyOnWriteArrayList because callbacks may add while waitUntil reads from the test
            // thread.
            final List<String> events = new CopyOnWriteArrayList<>();
            BaseLivePlatform.LiveCallback callback = new BaseLivePlatform.LiveCallback() {
                public void onLiveCreated(boolean success, String result) {
                    events.add("created " + success + " " + result);
                }

                public void onLoginResult(boolean success, String message) {
                }

                public void onStatus(int status) {
                    events.add("status " + status);
                }

                public void onLiveInfo(boolean success, String url) {
                }
            };

            // Platform number 1 with title and description texts; the assertions below show the
            // first text becomes the title and the second the description.
            LivePlatformManager.getInstance().createLive(activity, 1, callback, "title", "My 360 live", 0);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !events.isEmpty();
                }
            });
            // The first event must be a successful creation whose result is the RTMP address for
            // the server's stream.
            assertEquals("created true rtmp://a.rtmp.youtube.com/live2/key-s2", events.get(0));
            // The new broadcast's id is read back from the live_last_id preference and used to
            // find it on the server.
            final String broadcastId = ProfilePrefs.getInstance().getString("live_last_id");
            assertEquals("My 360 live", youtube.broadcasts.get(broadcastId).getJSONObject("snippet").getString("description"));
            assertEquals("title", youtube.broadcasts.get(broadcastId).getJSONObject("snippet").getString("title"));
            assertEquals("360", youtube.broadcasts.get(broadcastId).getJSONObject("contentDetails").getString("projection"));

            // Once reportStatus delivers status 0, the server must show the broadcast as live.
            LivePlatformManager.getInstance().getPlatform().reportStatus(callback);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return events.contains("status 0");
                }
            });
            assertEquals("live", lifeCycle(youtube, broadcastId));

            // stopLive completes later, so the test waits until the server reports complete.
            LivePlatformManager.getInstance().stopLive(activity, 1);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "complete".equals(lifeCycle(youtube, broadcastId));
                }
            });
        } finally {
            YoutubeLivePlatform.rootUrl = null;
            youtube.stop();
        }
    }

    private static String lifeCycle(YouTubeServer youtube, String id) throws Exception {
        // Reads under the server object's monitor, so the check cannot interleave with code that
        // synchronizes on the server.
        synchronized (youtube) {
            JSONObject broadcast = youtube.broadcasts.get(id);
            return broadcast.getJSONObject("status").getString("lifeCycleStatus");
        }
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // 200 passes at 50 ms give about 10 seconds before the AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
