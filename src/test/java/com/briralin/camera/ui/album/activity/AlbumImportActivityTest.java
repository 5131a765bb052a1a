/*
 * Tests that the album import screen lists gallery photos kept outside the app's own DCIM folder
 * and opens them. The test fills a fake media store with one photo under the device's DCIM/Camera
 * folder and one under the app's folder, then starts the activity. It runs the main looper until
 * the grid has an adapter, checks that exactly one item is listed, clicks it, and inspects the
 * detail intent. After each test, pending thumbnail loads are cancelled and drained so that no
 * work carries over.
 */
package com.briralin.camera.ui.album.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.briralin.camera.R;
import com.briralin.camera.common.cache2.ThumbnailCache;
import com.briralin.camera.ui.album.FakeMediaStore;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.main.widget.sticky.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlbumImportActivityTest {

    @After
    public void stopThumbnailLoads() throws InterruptedException {
        // the thumbnail thread outlives the test: let its pending loads finish on this looper
        ThumbnailCache.cancelAll();
        // About one second in all: 100 rounds of running the main looper, each followed by a 10 ms
        // sleep, so results the thumbnail thread posts late are still delivered here.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void galleryOutsideTheAppFolderIsListedAndOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/PANO_1.jpg");
        FakeMediaStore.add(app, camera, false, 1500000000L);
        FakeMediaStore.add(app, new File(StoragePaths.dcimDir, "YDXJ0001.jpg"), false, 1500000100L);

        AlbumImportActivity activity = Robolectric.buildActivity(AlbumImportActivity.class).setup().get();
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.gvPhotoList);
        // The adapter is attached asynchronously, so poll for up to 3000 rounds of 10 ms (about 30
        // s); if it never arrives, getAdapter() below returns null and the test fails there.
        for (int i = 0; i < 3000 && grid.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        int item = -1;
        int items = 0;
        // The grid mixes item rows with other rows; only positions whose getItemPosition is
        // non-negative count as items, and item keeps the last one found.
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            if (grid.getItemPosition(p) >= 0) {
                items++;
                item = p;
            }
        }
        // Only the DCIM/Camera photo is listed; the photo in the app's own folder is left out of
        // the import screen.
        assertEquals(1, items);

        grid.performItemClick(null, item, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check, since the import screen must pass
        // entrance 1.
        assertEquals(1, detail.getIntExtra("album_entrance", 0));
        LocalMediaInfo info = detail.getParcelableExtra("extra_local");
        assertEquals(camera.getPath(), info.filePath);
    }
}
