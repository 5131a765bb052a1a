package com.briralin.camera.ui.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;

import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.stub.camera.StandInCamera;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import com.briralin.camera.common.cache2.CameraFileControl;

import java.util.Map;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test support for the camera screens: the stand-in camera with a session, and waiting on the UI. */
public final class CameraScreens {

    /**
     * Holds static helpers only; no instances.
     */
    private CameraScreens() {
    }

    /** One camera reply (or error reply). */
    public static class Reply implements CameraMessageListener {
        /**
         * Counted down once, by whichever callback arrives first; await blocks on it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the thread that delivers the reply and read by the test thread, hence
         * volatile.
         */
        public volatile JSONObject json;
        public volatile boolean failed;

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
         * Fails the test with "camera answered" if no reply or error arrives within 30 s; returns
         * this so the call can be chained to read json.
         */
        public Reply await() throws InterruptedException {
            assertTrue("camera answered", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    /** A stand-in camera whose SD card is the given folder (with DCIM/100MEDIA), session open, settings cached. */
    public static StandInCamera connect(File card) throws Exception {
        // a fresh album engine: an earlier test's may be bound to that test's application
        ReflectionHelpers.setStaticField(CameraFileControl.class, "instance", null);
        // mkdirs returns false when the folder already exists, so the card folder must not yet
        // contain DCIM/100MEDIA.
        assertTrue(new File(card, "DCIM/100MEDIA").mkdirs());
        StandInCamera camera = new StandInCamera(card).start().pointClientHere();
        Reply start = new Reply();
        // The session is started and awaited before all settings are refreshed, so the refresh
        // runs inside an open session.
        SettingsManager.getInstance().startSession(start);
        start.await();
        Reply all = new Reply();
        SettingsManager.getInstance().refreshAllSettings(all);
        all.await();
        // The connected flag may be set later than the replies, so the main looper is run until it
        // is true.
        waitUntil("session up", new Callable<Boolean>() {
            public Boolean call() {
                return AppConfig.cameraConnected;
            }
        });
        return camera;
    }

    /**
     * The order is: end the session, clear cached settings, drop the listeners, stop the camera,
     * and only then reset the connected flag.
     */
    public static void disconnect(StandInCamera camera) {
        SettingsManager.getInstance().disconnect();
        SettingsManager.getInstance().clearSettings();
        // the test's screens are gone: they must not hear the next test's camera
        ((Map<?, ?>) ReflectionHelpers.getField(SettingsManager.getInstance(), "keyListeners")).clear();
        ReflectionHelpers.setField(SettingsManager.getInstance(), "eventListener", null);
        ReflectionHelpers.setField(SettingsManager.getInstance(), "replyListener", null);
        camera.stop();
        AppConfig.cameraConnected = false;
    }

    /** Leaves a verified firmware download of a newer version for the connected camera, as the firmware screen does. */
    public static void downloadedFirmware(byte[] firmware) throws Exception {
        // Created if missing; the assertion fails only when the folder neither exists nor can be
        // made.
        File dir = new File(StoragePaths.firmwareDir);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File download = new File(dir, "download.tmp");
        FileOutputStream out = new FileOutputStream(download);
        out.write(firmware);
        out.close();
        // The file name carries the MD5 of the content, firmware_<md5>.bin, and the same MD5 is
        // saved as the expected download checksum below.
        File file = new File(dir, "firmware_" + FileUtils.getFileMd5(download) + ".bin");
        assertTrue(download.renameTo(file));
        // The serial number comes from the cached settings, so connect must have run first.
        String sn = SettingsManager.getInstance().getString("serial_number");
        FirmwareUpdater updater = FirmwareUpdater.getInstance();
        updater.saveLastConnectSn(sn);
        updater.saveDownloadMd5(sn, FileUtils.getFileMd5(file));
        updater.saveDownloadFileName(sn, file.getName());
        updater.saveUpdateVersion(sn, "1.2.0");
    }

    /** A setting as the camera holds it now. */
    public static String cameraSetting(String key) throws Exception {
        Reply reply = new Reply();
        // The registered listener receives the camera's current value; optString returns an empty
        // string when the reply has no "param".
        SettingsManager.getInstance().registerListener(key, reply);
        return reply.await().json.optString("param");
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Deadline 30 s. Each round advances the looper clock by 20 ms, checks the condition, and
        // sleeps 20 ms of real time. The condition is checked before the deadline, so a condition
        // that holds late still passes.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Clicks a button of the dialog the activity shows last. */
    public static void clickDialogButton(final Activity activity, int buttonId) throws Exception {
        waitUntil("dialog shown", new Callable<Boolean>() {
            public Boolean call() {
                return lastDialog(activity) != null;
            }
        });
        DialogFragment dialog = lastDialog(activity);
        // The button is looked up in the dialog's window first, then in the fragment's own view.
        View button = dialog.getDialog() != null ? dialog.getDialog().findViewById(buttonId) : null;
        if (button == null) {
            button = dialog.getView().findViewById(buttonId);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static DialogFragment lastDialog(Activity activity) {
        // Runs pending fragment transactions so that a dialog shown just now is already in the
        // list.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment last = null;
        // Keeps the last added DialogFragment in list order; returns null when there is none.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isAdded()) {
                last = (DialogFragment) f;
            }
        }
        return last;
    }
}
