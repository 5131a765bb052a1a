/*
 * Calls the share handler that ShareConfig exposes to transcode an empty source file to a new
 * output path, then checks its callback protocol. Exactly one terminal answer arrives, possibly
 * from another thread. Under Robolectric that answer is the failure naming source and target, and
 * the source file is left in place.
 */
package com.briralin.camera.common.video.combine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yi.libshare.ShareConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageEffectsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shareHandlerRendersThroughTheEngineAndAnswersWithTheOutputPath() throws Exception {
        File source = tmp.newFile("VID_0001.mp4");
        final File output = new File(tmp.getRoot(), "share.mp4");
        // A CopyOnWriteArrayList because the handler's thread may add answers while the test
        // thread polls the list.
        final List<String> answers = new CopyOnWriteArrayList<>();
        ShareConfig.ShareCallback callback = new ShareConfig.ShareCallback() {
            public void onCancelled(String path) {
                answers.add("cancelled " + path);
            }

            // Progress is ignored, so the list holds only terminal answers.
            public void onStatus(String name, int progress) {
            }

            public void onFailed(String name, String path) {
                answers.add("failed " + name + " " + path);
            }

            public void onCompleted(String name, String path) {
                answers.add("done " + name + " " + path);
            }
        };

        // The application hands the album's share requests to the engine (width, height, range,
        // source, target); this host has no GL, so the render ends in the failure answer.
        ShareConfig.shareHandler.transcode(1920, 960, -1, -1, source.getPath(), output.getPath(), false, callback);
        // Polls up to 600 times at 50 ms, about 30 s in all, and stops as soon as any answer
        // arrives.
        for (int i = 0; i < 600 && answers.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // One answer at this point also means no completed or cancelled answer came alongside the
        // failure.
        assertEquals(1, answers.size());
        assertEquals("failed " + source.getPath() + " " + output.getPath(), answers.get(0));
        // A failed render must leave the source file on disk.
        assertTrue(source.exists());
    }
}
