/*
 * Tests the filter screen when it is opened with a clip path in EXTRA_SRC_PATH, as the video
 * editor opens it. Each test hands it a new empty file from the temporary folder, so the clip
 * never has a video track. The tests check that such a clip closes the screen with the
 * analyse-failure toast, that a pause and resume keeps the same filter list adapter, and that a
 * permission result with empty arrays finishes the screen without throwing.
 */
package com.briralin.camera.ui.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.briralin.camera.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The filter screen as the video editor opens it. */
@RunWith(RobolectricTestRunner.class)
public class LibFilterActivityTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so each clip name is
     * used only once.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void clipWithoutAVideoTrackFinishesTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // newFile creates a zero-length file, which gives the screen nothing to analyse.
        File clip = tmp.newFile("Edit_VID_0001.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibFilterActivity.class)
                .putExtra(LibFilterActivity.EXTRA_SRC_PATH, clip.getPath());
        LibFilterActivity screen = Robolectric.buildActivity(LibFilterActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
        // The toast text is compared with the string resource rather than a literal, so the check
        // holds in any locale.
        assertEquals(screen.getString(R.string.video_edit_analyse_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumingKeepsTheScreenItWasShowing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibFilterActivity.class)
                .putExtra(LibFilterActivity.EXTRA_SRC_PATH, tmp.newFile("Edit_VID_0002.mp4").getPath());
        ActivityController<LibFilterActivity> controller = Robolectric.buildActivity(LibFilterActivity.class, intent).setup();
        RecyclerView filters = controller.get().findViewById(R.id.rv_filter);
        RecyclerView.Adapter<?> adapter = filters.getAdapter();
        // assertSame checks identity: the resume must reuse the existing adapter instead of
        // building a new one.
        controller.pause().resume();
        assertSame(adapter, filters.getAdapter());
    }

    @Test
    public void interruptedPermissionRequestDoesNotCrash() throws Exception {
        // No storage permissions are granted in this test, unlike the other two.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibFilterActivity.class)
                .putExtra(LibFilterActivity.EXTRA_SRC_PATH, tmp.newFile("Edit_VID_0003.mp4").getPath());
        LibFilterActivity screen = Robolectric.buildActivity(LibFilterActivity.class, intent).setup().get();
        // Empty permission and result arrays, as delivered when a permission request is
        // interrupted; the screen must finish instead of reading a missing result.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(screen.isFinishing());
    }
}
