/*
 * Loads camera pictures with ImageLoader.getBitmap from StandInCamera, which serves a temporary
 * folder as the SD card over HTTP on 127.0.0.1. The load helper runs the blocking getBitmap on a
 * worker thread while the test thread keeps the main looper idling. tearDown stops the camera
 * after each test.
 */
package com.priberex.common.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.stub.camera.StandInCamera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Camera pictures load through the OkHttp loader from the camera's HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;

    @After
    public void tearDown() {
        camera.stop();
    }

    private Bitmap load(final String url) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        Future<Bitmap> bitmap = Executors.newSingleThreadExecutor().submit(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return ImageLoader.getBitmap(context, url);
            }
        });
        // Glide hands results over on the main thread.
        for (int i = 0; i < 1500 && !bitmap.isDone(); i++) {
            // At most 1500 rounds of idling plus a 20 ms sleep cap the wait at about 30 seconds.
            // After that, get allows one more second and throws TimeoutException if the load is
            // still running.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return bitmap.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void cameraThumbnailLoadsAndMissingFileGivesNull() throws Exception {
        File card = tmp.newFolder("card");
        File media = new File(card, "DCIM/100MEDIA");
        media.mkdirs();
        ImageIO.write(new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB), "jpg", new File(media, "YDXJ0001.jpg"));
        camera = new StandInCamera(card).start().pointClientHere();
        ImageLoader.init(RuntimeEnvironment.getApplication());

        Bitmap thumb = load(SettingsManager.getDcimUrl() + "100MEDIA/YDXJ0001.jpg?type=thumb");
        assertNotNull(thumb);
        assertEquals(2, thumb.getWidth() / thumb.getHeight());
        assertNull(load(SettingsManager.getDcimUrl() + "100MEDIA/YDXJ0002.jpg?type=thumb"));
    }
}
