/*
 * Exercises the SettingsManager singleton against a StandInCamera that serves a temporary card
 * folder. The tests cover session start and stop, setting writes and read-backs, directory
 * listings, error replies, the shutter broadcast, and transfers over the data channel and HTTP.
 * Each test starts a session through startSession, which blocks on a Reply latch until the client
 * calls back; Reply records which callback ran and the JSON it received. Because the client is
 * shared, tearDown disconnects it, clears its cached settings and stops the camera, so no session
 * or cached value reaches the next test. AppConfig.cameraConnected is global state that the tests
 * read to see the link go up and down.
 */
package com.briralin.camera.common.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.briralin.camera.common.device.model.EmptyState;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.stub.camera.StandInCamera;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The camera client against the stand-in camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    /**
     * Gives each test a fresh card folder, so files written by one test are gone in the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInCamera camera;
    private File media;
    /**
     * Every test gets the same instance, which is why tearDown must reset it.
     */
    private final SettingsManager client = SettingsManager.getInstance();

    /** Waits for one reply or error. */
    static class Reply implements CameraMessageListener {
        /**
         * Set to one count, so only the first callback releases await; a later callback cannot
         * lower it further.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the callback thread writes it and the test thread reads it after await.
         */
        volatile JSONObject json;
        /**
         * Set only by onError; json is then whatever onError received, which is null when no
         * camera answered.
         */
        volatile boolean failed;

        @Override
        public void onReply(CameraMessage msg, JSONObject reply) {
            json = reply;
            done.countDown();
        }

        @Override
        public void onError(CameraMessage msg, JSONObject reply) {
            json = reply;
            failed = true;
            done.countDown();
        }

        /**
         * Fails the test if neither callback fires within 30 seconds, and returns this so callers
         * can chain .failed or .json.
         */
        Reply await() throws InterruptedException {
            assertTrue("camera answered", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    public static class SessionEvents {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);

        @Subscribe
        public void onEvent(EmptyState e) {
            started.countDown();
        }

        @Subscribe
        public void onEvent(FlagHolder e) {
            stopped.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        File card = tmp.newFolder("card");
        // Media goes here, and the listing test expects DCIM to hold exactly this one folder, so
        // mkdirs must succeed.
        media = new File(card, "DCIM/100MEDIA");
        assertTrue(media.mkdirs());
        camera = new StandInCamera(card).start().pointClientHere();
    }

    @After
    public void tearDown() {
        // The client is disconnected before the camera stops, and its cache is cleared so the next
        // test's getString starts from empty strings.
        client.disconnect();
        client.clearSettings();
        camera.stop();
    }

    /**
     * Even callers that ignore the result still get the 30 second answer check.
     */
    private Reply startSession() throws InterruptedException {
        Reply start = new Reply();
        client.startSession(start);
        return start.await();
    }

    @Test
    public void sessionStartsCachesSettingsAndStops() throws Exception {
        SessionEvents events = new SessionEvents();
        // Registered before the session starts so the start event is not missed, and unregistered
        // in finally so a failed assert leaves no subscriber on the default bus.
        EventBus.getDefault().register(events);
        try {
            assertFalse(startSession().failed);
            assertTrue(events.started.await(30, TimeUnit.SECONDS));
            assertTrue(AppConfig.cameraConnected);

            // Before any refresh, an unknown key reads as the empty string, not null.
            assertEquals("", client.getString("video_resolution"));
            Reply all = new Reply();
            client.refreshAllSettings(all);
            assertFalse(all.await().failed);
            // These values only appear after refreshAllSettings replies, so the refresh is what
            // fills the cache.
            assertEquals("2560x1280 30P 2:1", client.getString("video_resolution"));
            assertEquals("insert", client.getString("sd_card_status"));

            // Disconnect alone must post the stop event and clear cameraConnected.
            client.disconnect();
            assertTrue(events.stopped.await(30, TimeUnit.SECONDS));
            assertFalse(AppConfig.cameraConnected);
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void settingChangeIsReadBackFromTheCamera() throws Exception {
        startSession();
        Reply set = new Reply();
        // An accepted write updates the cache at once, before any read-back.
        client.sendSetting("iq_photo_wb", "native", set);
        assertFalse(set.await().failed);
        assertEquals("native", client.getString("iq_photo_wb"));

        // With the cache cleared, the registered listener's reply carries native in param and the
        // cache is refilled, so the value comes from the camera and not from the earlier write.
        client.clearSettings();
        Reply read = new Reply();
        client.registerListener("iq_photo_wb", read);
        assertEquals("native", read.await().json.getString("param"));
        assertEquals("native", client.getString("iq_photo_wb"));
    }

    @Test
    public void listingShowsMediaFoldersAndTwoFiles() throws Exception {
        // Sizes 1234 and 1 check both the plural bytes and the singular byte wording in the
        // listing.
        write(new File(media, "YDXJ0001.jpg"), 1234);
        write(new File(media, "YDXJ0002.MP4"), 1);
        startSession();

        Reply root = new Reply();
        // The -D -S options travel inside the path string, and the root listing must hold only the
        // 100MEDIA/ folder.
        client.listDirectory("/tmp/fuse_d/DCIM/ -D -S", root);
        JSONArray folders = root.await().json.getJSONArray("listing");
        assertEquals(1, folders.length());
        assertTrue(folders.getJSONObject(0).has("100MEDIA/"));

        Reply dir = new Reply();
        client.listDirectory("/tmp/fuse_d/DCIM/100MEDIA/ -D -S", dir);
        JSONArray files = dir.await().json.getJSONArray("listing");
        assertEquals(2, files.length());
        // Each entry maps a name to its size and a yyyy-MM-dd HH:mm:ss time joined by a pipe;
        // entry 0 is YDXJ0001.jpg and entry 1 is YDXJ0002.MP4.
        assertTrue(files.getJSONObject(0).getString("YDXJ0001.jpg")
                .matches("1234 bytes\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(files.getJSONObject(1).getString("YDXJ0002.MP4").startsWith("1 byte|"));
    }

    @Test
    public void errorReplyAndMissingCameraReachTheErrorCallback() throws Exception {
        startSession();
        Reply bad = new Reply();
        // An unaccepted value gives an error reply with a negative rval, and the key's cache entry
        // stays empty.
        client.sendSetting("iq_photo_wb", "purple", bad);
        assertTrue(bad.await().failed);
        assertTrue(bad.json.getInt("rval") < 0);
        assertEquals("", client.getString("iq_photo_wb"));

        Reply gone = new Reply();
        // Deleting a file that was never written also ends in onError.
        client.deleteFile("/tmp/fuse_d/DCIM/100MEDIA/YDXJ0009.jpg", gone);
        assertTrue(gone.await().failed);

        client.disconnect();
        camera.stop();
        Reply none = new Reply();
        // With the camera stopped, the command still ends in onError, but with null JSON because
        // there is no reply to pass on.
        client.triggerShutter(none);
        assertTrue(none.await().failed);
        assertNull(none.json);
        // cameraConnected may clear only after the failure, so this polls up to 1500 times at 20
        // ms, about 30 seconds.
        for (int i = 0; i < 1500 && AppConfig.cameraConnected; i++) {
            Thread.sleep(20);
        }
        assertFalse(AppConfig.cameraConnected);
    }

    @Test
    public void shutterAddsAFileAndBroadcastsPhotoTaken() throws Exception {
        // A one-slot array lets the anonymous receiver hand the intent back to the test thread.
        final Intent[] got = new Intent[1];
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got[0] = intent;
            }
        }, new IntentFilter("com.briralin.camera.photo_taken"));
        startSession();

        Reply shot = new Reply();
        client.triggerShutter(shot);
        assertFalse(shot.await().failed);
        Reply last = new Reply();
        client.requestLastFile(last);
        String path = last.await().json.getString("param");
        // Broadcasts run on the main looper, which Robolectric only advances when idled, so each
        // pass drains it before sleeping.
        for (int i = 0; i < 1500 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(got[0]);
        assertEquals(path, got[0].getStringExtra("param"));
        // The broadcast path's file name must exist in the media folder, and msize must equal that
        // file's length as a decimal string.
        File file = new File(media, new File(path).getName());
        assertTrue(file.isFile());
        assertEquals(String.valueOf(file.length()), got[0].getStringExtra("msize"));
        assertNotNull(got[0].getStringExtra("mdate"));
    }

    @Test
    public void cameraFilesComeOverTheDataChannelAndResumableHttp() throws Exception {
        write(new File(media, "YDXJ0001.jpg"), 5000);
        startSession();

        Reply fetch = new Reply();
        client.fetchFile("/tmp/SD0/yi_v10_log/rtos.log", 0L, 0L, fetch);
        // The reply's rem_size gives how many bytes to read from the log stream.
        long size = fetch.await().json.getLong("rem_size");
        assertTrue(size > 0);
        java.io.InputStream in = LogStreamProvider.openLogStream();
        byte[] log = new byte[(int) size];
        int read = 0;
        // read may return fewer bytes than asked, so the loop runs until size bytes arrive or the
        // stream ends; the assert below catches a short read.
        for (int n; read < size && (n = in.read(log, read, log.length - read)) > 0; ) {
            read += n;
        }
        LogStreamProvider.closeLogStream();
        assertEquals(size, read);
        assertTrue(new String(log, "UTF-8").contains("\"msg_id\":1285"));

        // A range from byte 1000 of the 5000-byte file must give 206 Partial Content with the
        // remaining 4000 bytes.
        okhttp3.Response part = com.priberex.common.http.OkHttpManager.getInstance()
                .newRangeCall(SettingsManager.getDcimUrl() + "100MEDIA/YDXJ0001.jpg", 1000).execute();
        assertEquals(206, part.code());
        assertEquals(4000, part.body().bytes().length);
        part.close();
    }

    /**
     * Writes size zero bytes, which is enough where only names and lengths are checked.
     */
    private static void write(File f, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
    }
}
