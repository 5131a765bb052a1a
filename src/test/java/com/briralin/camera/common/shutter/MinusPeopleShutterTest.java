/*
 * Checks that MinusPeopleShutter reports a failure when its composite cannot be saved. With
 * external storage set to unmounted, the test starts the shutter and hands three 4x4 PNG files to
 * its private albumListener as finished downloads. It then waits for recording to end. The
 * listener must see a success for the shutter command followed by a failure carrying the
 * composite-fail string, and no saved event. The finally block stops the shutter and detaches it
 * from the PhotoTakenReceiver and DownloadManager singletons, which would otherwise keep it for
 * later tests.
 */
package com.briralin.camera.common.shutter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.briralin.camera.R;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.cache2.FileItemCallback;
import com.briralin.camera.common.cache2.PhotoTakenReceiver;
import com.briralin.camera.common.module.FileItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MinusPeopleShutterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pictureThatCannotBeSavedIsReportedAsAFailedComposite() throws Exception {
        // Unmounted storage is what makes the save fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        MinusPeopleShutter shutter = new MinusPeopleShutter();
        shutter.setListener(new ShutterController.ShutterListener() {
            public void onShutterResult(boolean ret, int cmd, String info) { events.add(ret + " " + cmd + " " + info); }
            public void onProgress(int shotIndex, int countdown) { }
            public void onProcessing() { }
            public void onSaved(String path) { events.add("saved " + path); }
        });
        shutter.toggleShutter();
        // Read by reflection because albumListener is private; calling it directly stands in for a
        // finished camera download.
        FileItemCallback downloads = ReflectionHelpers.getField(shutter, "albumListener");
        try {
            // Each black image is written to a temporary file and reported as a successful
            // download with that saved path.
            for (String name : new String[] {"a", "b", "c"}) {
                BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
                File f = tmp.newFile(name + ".png");
                ImageIO.write(img, "png", f);
                FileItem item = new FileItem();
                item.setSavedPath(f.getPath());
                downloads.onDownloadSuccess(item);
            }
            // Polls up to 600 times at 50 ms, about 30 seconds, idling the main looper each pass
            // so posted results run.
            for (int i = 0; i < 600 && shutter.isRecording(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // One more idle delivers any result posted just as recording ended.
            shadowOf(Looper.getMainLooper()).idle();
            String failed = RuntimeEnvironment.getApplication().getString(R.string.minus_people_mode_composite_fail);
            // Exactly two events in this order, both with command code 769: success with null
            // info, then failure with the localized composite-fail text.
            assertEquals(Arrays.asList("true 769 null", "false 769 " + failed), events);
        } finally {
            shutter.stop();
            PhotoTakenReceiver.getInstance().unregister();
            DownloadManager.getInstance().removeListener(downloads);
        }
    }
}
