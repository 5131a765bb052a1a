/*
 * Tests CameraSDCardActivity with one large photo on the camera's card: the used capacity shown
 * must match the photo's size, and formatting through the confirm dialog must delete the file and
 * bring the shown capacity back to zero. setUp connects a StandInCamera to a temporary card folder
 * and writes the file, and tearDown disconnects it.
 */
package com.briralin.camera.ui.camera.controller.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.stub.camera.StandInCamera;
import com.briralin.camera.ui.camera.CameraScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

/** SD card screen: capacity shown, format empties the card and the screen shows it empty. */
@RunWith(RobolectricTestRunner.class)
public class CameraSDCardActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;
    private File photo;

    @Before
    public void setUp() throws Exception {
        File card = tmp.newFolder("card");
        camera = CameraScreens.connect(card);
        photo = new File(card, "DCIM/100MEDIA/YDXJ0001.jpg");
        // RandomAccessFile creates the file but not its folders, so DCIM/100MEDIA must already
        // exist on the card once connect returns.
        RandomAccessFile big = new RandomAccessFile(photo, "rw");
        // 200L << 20 is 200 × 1,048,576 = 209,715,200 bytes, and the long literal keeps the shift
        // in long arithmetic; setLength gives the file that size without writing any data.
        big.setLength(200L << 20);
        big.close();
    }

    @After
    public void tearDown() {
        CameraScreens.disconnect(camera);
    }

    @Test
    public void formatEmptiesTheCard() throws Exception {
        final ActivityController<CameraSDCardActivity> screen = Robolectric.buildActivity(CameraSDCardActivity.class).setup();
        // The format button is used as the sign that the screen has loaded the card's capacity, so
        // the text checked below is filled in by then.
        CameraScreens.waitUntil("capacity shown", new Callable<Boolean>() {
            public Boolean call() {
                return screen.get().findViewById(R.id.formatSDCard).isShown();
            }
        });
        final TextView used = screen.get().findViewById(R.id.cap_used_text);
        // The 209,715,200-byte file is expected to read "0.2" in the sdcard_size_format string.
        assertEquals(screen.get().getString(R.string.sdcard_size_format, "0.2"), used.getText().toString());
        screen.get().findViewById(R.id.formatSDCard).performClick();
        CameraScreens.clickDialogButton(screen.get(), R.id.right_button);
        // The photo disappearing is the camera's side of the format; the screen's text is awaited
        // separately because it updates after that.
        CameraScreens.waitUntil("card formatted", new Callable<Boolean>() {
            public Boolean call() {
                return !photo.exists();
            }
        });
        final String empty = screen.get().getString(R.string.sdcard_size_format, "0.0");
        CameraScreens.waitUntil("an empty card shown", new Callable<Boolean>() {
            public Boolean call() {
                return empty.equals(used.getText().toString());
            }
        });
        screen.pause().stop().destroy();
    }
}
