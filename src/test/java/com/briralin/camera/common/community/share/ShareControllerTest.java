/*
 * Runs ShareController against a local CommunityServer with a signed-in account, a bare Activity
 * as host and network state faked through Robolectric shadows. The shared listener appends what it
 * hears to events in order: Integer error codes, the string "paused" and ShareInfo results, while
 * ignoring progress. A successful share must leave exactly one media id on the server and a share
 * URL ending in that id. The other tests cover sharing offline, a video paused on mobile data and
 * then resumed, and cancelling mid-upload.
 */
package com.briralin.camera.common.community.share;

import static com.briralin.camera.ui.community.CommunityTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.briralin.camera.TestDatabases;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.community.model.ShareInfo;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.stub.community.CommunityServer;
import com.briralin.camera.ui.community.CommunityTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ShareControllerTest {
    private CommunityServer server;
    private Activity activity;
    private final List<Object> events = new ArrayList<>();

    private final ShareController.ShareListener listener = new ShareController.ShareListener() {
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError(int error) {
            events.add(error);
        }

        @Override
        public void onPaused() {
            events.add("paused");
        }

        @Override
        public void onResult(ShareInfo info) {
            events.add(info);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Database singletons and WifiUtils' static WifiManager are cleared so they bind to this
        // test's application rather than the first test's.
        TestDatabases.forget();
        // WifiUtils keeps the first test's WifiManager
        Field wifi = WifiUtils.class.getDeclaredField("wifiManager");
        wifi.setAccessible(true);
        wifi.set(null, null);
        // Each test gets a fresh server and a new account signed in on it, so mediaIds counts only
        // this test's uploads.
        server = CommunityTestSupport.startServer();
        CommunityTestSupport.signIn(server.addAccount("13800000011", "hash", "sharer"));
        activity = Robolectric.setupActivity(Activity.class);
        setOnline(true);
    }

    @After
    public void tearDown() {
        CommunityTestSupport.stopServer(server);
    }

    /** Online means a home Wi-Fi network; mobile data is off either way. */
    private void setOnline(boolean online) {
        // Mobile network info is removed, and the Wi-Fi connection reports COMPLETED or
        // DISCONNECTED on the same SSID.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeWifi");
        shadowOf(wifi).setSupplicantState(online ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    private File file(String name, int size) throws Exception {
        // A zero-filled file of the given size in the app's files directory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** A video the thumbnailer can read: its size, its length (1 s) and its middle frame. */
    private File video(int size) throws Exception {
        // The duration is 1000 ms, and the frame is registered at 500000 microseconds, 0.5 s, the
        // middle of that length, with a matching size of 320 x 160.
        File file = file("VID_0001.mp4", size);
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(source, 500000, Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888));
        return file;
    }

    private ShareController share(File file, Argument.FileType type) {
        // The file's path is passed both as the path and as the argument's third value; the
        // platform and description are set before startShare, which runs at once.
        Argument argument = new Argument(file.getPath(), type, file.getPath(), Argument.Origin.LOCALPATH);
        argument.setPlatform(Argument.Platform.WECHAT);
        argument.setDescription("my share");
        ShareController controller = new ShareController(activity, argument);
        controller.setListener(listener);
        controller.startShare();
        return controller;
    }

    private void assertSharedToCommunity() {
        // The first event must be a ShareInfo; with one media id, say 7, the URL must end in
        // "?id=7".
        ShareInfo info = (ShareInfo) events.get(0);
        List<Integer> ids = server.mediaIds();
        assertEquals(1, ids.size());
        assertTrue(info.getShareUrl(), info.getShareUrl().endsWith("?id=" + ids.get(0)));
    }

    @Test
    public void localPhotoAndVideoLandOnTheCommunityWithTheirShareUrl() throws Exception {
        ShareController photo = share(file("IMG_0001.jpg", 4000), Argument.FileType.IMAGE);
        await(() -> !events.isEmpty());
        assertSharedToCommunity();
        photo.unregisterEvents();

        events.clear();
        // The server is restarted with a new account, so the video's upload is the only media id
        // counted.
        server.stop();
        server = CommunityTestSupport.startServer();
        CommunityTestSupport.signIn(server.addAccount("13800000012", "hash", "sharer2"));
        // 6 MiB, which is 6291456 bytes.
        ShareController clip = share(video(6 * 1024 * 1024), Argument.FileType.VIDEO);
        await(() -> !events.isEmpty());
        assertSharedToCommunity();
        clip.unregisterEvents();
    }

    @Test
    public void shareWhileOfflineReportsNoNetwork() throws Exception {
        setOnline(false);
        share(file("IMG_0002.jpg", 100), Argument.FileType.IMAGE).unregisterEvents();
        // Checked with no wait, so the error code must already be recorded when share and
        // unregisterEvents return.
        assertEquals(1002, events.get(0));
    }

    @Test
    public void videoHeldBackOnMobileDataGoesOnWhenResumed() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data is now reported connected alongside setUp's Wi-Fi state, and the video share
        // must pause before anything is uploaded.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ShareController controller = share(video(1000), Argument.FileType.VIDEO);
        await(() -> !events.isEmpty());
        assertEquals("paused", events.remove(0));
        assertTrue(server.mediaIds().isEmpty());

        // Resuming the same controller must finish the share just as an ordinary one would.
        controller.resumeShare();
        await(() -> !events.isEmpty());
        controller.unregisterEvents();
        assertSharedToCommunity();
    }

    @Test
    public void cancelStopsAVideoUploadAfterItsCurrentPart() throws Exception {
        final ShareController[] controller = new ShareController[1];
        final boolean[] cancelled = new boolean[1];
        // 11 MiB, which is 11534336 bytes, with no third value in the argument.
        Argument argument = new Argument(video(11 * 1024 * 1024).getPath(), Argument.FileType.VIDEO, null,
                Argument.Origin.LOCALPATH);
        argument.setPlatform(Argument.Platform.WECHAT);
        controller[0] = new ShareController(activity, argument);
        controller[0].setListener(new ShareController.ShareListener() {
            @Override
            public void onProgress(int progress) {
                // The first progress report cancels, once; later reports are ignored.
                if (!cancelled[0]) {
                    cancelled[0] = true;
                    controller[0].cancel();
                }
            }

            @Override
            public void onError(int error) {
                // Forwarding to the shared listener keeps its recording, so events sees anything
                // reported after the cancel.
                listener.onError(error);
            }

            @Override
            public void onPaused() {
                listener.onPaused();
            }

            @Override
            public void onResult(ShareInfo info) {
                listener.onResult(info);
            }
        });
        controller[0].startShare();
        await(() -> cancelled[0]);
        // About a second of idling the main looper lets any late callback land before the test
        // asserts that none came.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        controller[0].unregisterEvents();
        assertTrue(events.toString(), events.isEmpty());
        // Cancelling must leave nothing on the server and report no error, pause or result.
        assertTrue(server.mediaIds().isEmpty());
    }
}
