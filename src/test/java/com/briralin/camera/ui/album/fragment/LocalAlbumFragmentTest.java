/*
 * Tests the phone tab of the camera album: listing, selecting and deleting the app's own media.
 * The test fills a fake media store with a photo and a video from the app's DCIM folder and a
 * screenshot from its screenshot folder, then opens the album activity. It waits until the phone
 * tab fragment, nested inside the album fragment, has a non-empty list. Next it long-presses the
 * video and deletes it through the confirm dialog, checking the file, the media store, the grid
 * and the home title. Finally it switches the view mode. At the end it waits for the thumbnail
 * thread to finish so the next test starts clean.
 */
package com.briralin.camera.ui.album.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.ui.album.FakeMediaStore;
import com.briralin.camera.ui.album.activity.CameraAlbumActivity;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.main.widget.sticky.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalAlbumFragmentTest {

    @Test
    public void phoneTabListsSelectsAndDeletesTheAppsMedia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = new File(StoragePaths.dcimDir, "YDXJ0001.jpg");
        File video = new File(StoragePaths.dcimDir, "YDXJ0002.mp4");
        FakeMediaStore.add(app, photo, false, 1500000000L);
        FakeMediaStore.add(app, video, true, 1500000100L);
        // The screenshot is stored but not expected in the grid, which is why the count below is
        // 2.
        FakeMediaStore.add(app, new File(StoragePaths.screenShotDir, "ScreenShot_1.jpg"), false, 1500000200L);

        CameraAlbumActivity activity = Robolectric.buildActivity(CameraAlbumActivity.class).setup().get();
        LocalAlbumFragment local = null;
        // The phone tab is a child of the AlbumFragment, so both fragment managers are searched on
        // every round until the tab exists and its list is filled, for up to 3000 rounds of 10 ms.
        for (int i = 0; i < 3000 && (local == null || local.isListEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            for (Fragment home : activity.getSupportFragmentManager().getFragments()) {
                if (!(home instanceof AlbumFragment)) continue;
                for (Fragment f : home.getChildFragmentManager().getFragments()) {
                    if (f instanceof LocalAlbumFragment) local = (LocalAlbumFragment) f;
                }
            }
        }
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) local.getView().findViewById(R.id.gvPhotoListPlanet);
        // The photo and the video only; the screenshot is not listed.
        assertEquals(2, items(grid));

        // long press the newest item (the video), then delete the selection and confirm
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, gridPosition(grid, 0), 0);
        // the home's title follows the phone tab's selection
        View home = local.getParentFragment().getView();
        // While one item is selected, the home shows the selection bar with the count and hides
        // the user label.
        assertEquals(View.VISIBLE, home.findViewById(R.id.chosen_title_layout).getVisibility());
        assertEquals(app.getString(R.string.selected) + " : 1", ((TextView) home.findViewById(R.id.tvSelected)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.tvUserLabel).getVisibility());
        local.getView().findViewById(R.id.bottomMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm dialog is a framework DialogFragment held by the activity's framework
        // fragment manager, not the support one, so it is found there and its right button
        // confirms.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (!(f instanceof DialogFragment)) continue;
            assertEquals("Delete 1 file(s)?", ((TextView) f.getView().findViewById(R.id.tvMessage)).getText().toString());
            f.getView().findViewById(R.id.right_button).performClick();
        }
        // Deletion runs asynchronously; poll until the video file is gone, for up to about 30 s.
        for (int i = 0; i < 3000 && video.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more looper pass delivers UI updates posted after the file was removed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        assertTrue(photo.exists());
        // The video's media store row is removed as well, so the video table is now empty.
        assertEquals(0, app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null).getCount());
        // After the deletion only the photo remains, and selection mode has ended: the selection
        // bar is hidden and the user label is shown again.
        assertEquals(1, items(grid));
        assertEquals(View.GONE, home.findViewById(R.id.chosen_title_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvUserLabel).getVisibility());

        // grid view mode: kept in the profile and shown by the phone tab
        home.findViewById(R.id.viewMode).performClick();
        assertEquals(View.VISIBLE, local.getView().findViewById(R.id.gvPhotoList).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        // Switching the view mode stores 1 under "last_album_view_mode"; the default 0 makes a
        // missing value fail the check.
        assertEquals(1, ProfilePrefs.getInstance().getIntWithDefault("last_album_view_mode", 0));
        finishThumbnailLoads();
    }

    /**
     * The thumbnail thread outlives the test and hands its results over on the main looper: run
     * the looper until that thread has no work left, so the next test starts with none.
     */
    private static void finishThumbnailLoads() throws InterruptedException {
        // Up to 3000 rounds of 10 ms, stopping early once no thread named ThumbLoadThread is
        // alive.
        for (int i = 0; i < 3000 && thumbnailThreadAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The thread is found by name among all threads that currently have a stack trace.
     */
    private static boolean thumbnailThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("ThumbLoadThread".equals(thread.getName()) && thread.isAlive()) return true;
        }
        return false;
    }

    /**
     * Maps an item index to its grid position by scanning all positions; returns -1 if no position
     * holds that item, for example 0 gives the first item's position.
     */
    private static int gridPosition(StickyGridHeadersGridView grid, int item) {
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            if (grid.getItemPosition(p) == item) return p;
        }
        return -1;
    }

    /**
     * Counts positions whose getItemPosition is non-negative; other rows are skipped.
     */
    private static int items(StickyGridHeadersGridView grid) {
        int count = 0;
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            if (grid.getItemPosition(p) >= 0) count++;
        }
        return count;
    }
}
