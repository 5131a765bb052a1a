/*
 * Robolectric test of ShareEditActivity sharing a local video to Argument.Platform.WECHAT. setUp
 * starts a CommunityServer and signs in an account. It then fakes Wi-Fi as connected with no
 * mobile network, after clearing the static WifiManager that WifiUtils holds so the shadowed one
 * is read. The test writes a file and registers its metadata and one frame with
 * ShadowMediaMetadataRetriever under the file's path. It starts the activity with the platform and
 * the media as extras, taps the right title button and waits for the activity to finish. It then
 * expects exactly one media on the server and the not-installed toast.
 */
package com.briralin.camera.ui.community.activity;

import static com.briralin.camera.ui.community.CommunityTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.briralin.camera.R;
import com.briralin.camera.TestDatabases;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.stub.community.CommunityServer;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.community.CommunityTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ShareEditActivityTest {
    private CommunityServer server;

    @Before
    public void setUp() throws Exception {
        TestDatabases.forget();
        server = CommunityTestSupport.startServer();
        CommunityTestSupport.signIn(server.addAccount("13800000021", "hash", "editor"));
        // on a home Wi-Fi network, mobile data off (WifiUtils keeps the first test's WifiManager)
        Field cached = WifiUtils.class.getDeclaredField("wifiManager");
        cached.setAccessible(true);
        // Reflection writes null into the private static field, so WifiUtils obtains the
        // WifiManager again from this test's context.
        cached.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The COMPLETED supplicant state makes the shadowed Wi-Fi connection appear fully
        // associated.
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @After
    public void tearDown() {
        CommunityTestSupport.stopServer(server);
    }

    @Test
    public void localVideoIsUploadedThenHandedToWechatWhichIsNotInstalled() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "VID_0002.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds 300000 zero bytes. Width, height, duration and the frame all come
            // from the ShadowMediaMetadataRetriever entries registered below for this path.
            out.write(new byte[300000]);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame time is in microseconds, so 500000 is 500 ms, the middle of the 1000 ms
        // duration registered above.
        ShadowMediaMetadataRetriever.addFrame(source, 500000, Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888));
        // a 1920x960 video: shared as it is, without transcoding
        LocalMediaInfo media = new LocalMediaInfo();
        media.mediaType = 0;
        media.displayName = file.getPath();
        media.filePath = file.getPath();
        media.dimensions = new int[]{1920, 960};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareEditActivity.class)
                .putExtra("extra_platform", Argument.Platform.WECHAT).putExtra("extra_local", media);
        final ShareEditActivity activity = Robolectric.buildActivity(ShareEditActivity.class, intent).setup().get();

        // llRight is the title bar's right button. Tapping it starts the upload, and the activity
        // finishing marks the end of the flow.
        activity.findViewById(R.id.llRight).performClick();
        await(activity::isFinishing);

        // Exactly one media on the server shows that the upload finished before the handoff to the
        // platform was attempted.
        assertEquals(1, server.mediaIds().size());
        // The handoff fails because no app for the platform is installed under Robolectric, and
        // the latest toast must carry that message.
        assertEquals(activity.getString(R.string.share_community_fail_app_not_install), ShadowToast.getTextOfLatestToast());
    }
}
