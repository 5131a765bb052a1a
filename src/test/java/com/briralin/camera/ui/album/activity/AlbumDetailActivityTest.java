/*
 * Opens AlbumDetailActivity through the intents of its entrances and checks which buttons each one
 * shows. The entrances are a local file, a camera file from the camera album or the preview
 * thumbnail, and a community item. It then drives the panorama view by hand: video duration on the
 * seek bar, cycling render modes, and a screenshot that starts ScreenShotActivity. The
 * album_entrance extra selects the entrance: 1 for local, 2 for the camera album, 3 for the
 * preview thumbnail, 4 for community. Local files are written under StoragePaths.dcimDir.
 */
package com.briralin.camera.ui.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.briralin.camera.R;
import com.briralin.camera.common.community.model.CommunityModel;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.ui.album.fragment.PictureDetailFragment;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.vrplayer.view.CustomCardboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlbumDetailActivityTest {

    /**
     * Writes a real, decodable 64x32 JPEG; each call rewrites the same file name.
     */
    private static File localPicture() throws Exception {
        File file = new File(StoragePaths.dcimDir, "YDXJ0001.jpg");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * setup runs create, start and resume. Then 50 rounds of running the main looper with 10 ms
     * sleeps, about half a second, let work posted from background threads reach the views.
     */
    private static AlbumDetailActivity open(Intent intent) throws Exception {
        AlbumDetailActivity activity = Robolectric.buildActivity(AlbumDetailActivity.class, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    /**
     * mediaType 1 goes with a picture file here, while the video test uses 0; dateAdded is in
     * milliseconds.
     */
    private static Intent localIntent(File file) {
        LocalMediaInfo info = new LocalMediaInfo();
        info.filePath = file.getPath();
        info.displayName = file.getName();
        info.mediaType = 1;
        info.dateAdded = 1500000000000L;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity.class);
        intent.putExtra("album_entrance", 1);
        intent.putExtra("extra_local", info);
        intent.putExtra("media_position", 0);
        return intent;
    }

    private static Intent cameraIntent(String name, int entrance) {
        FileItem item = new FileItem();
        item.setName(name);
        item.setHttpPath("http://127.0.0.1:9/DCIM/100MEDIA/" + name);
        item.setDate(new Date(1500000000000L));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity.class);
        intent.putExtra("album_entrance", entrance);
        intent.putExtra("file_item", item);
        return intent;
    }

    @Test
    public void eachEntranceGetsItsHandler() throws Exception {
        // local file: editable, nothing to download
        AlbumDetailActivity local = open(localIntent(localPicture()));
        // A local picture gets the picture page, with edit shown and download hidden.
        assertTrue(local.detailFragment instanceof PictureDetailFragment);
        assertEquals(View.VISIBLE, local.detailFragment.getView().findViewById(R.id.editBtn).getVisibility());
        assertEquals(View.GONE, local.detailFragment.downloadButton.getVisibility());

        // camera file from the preview thumbnail: download, a link to the album, no share
        AlbumDetailActivity fromCamera = open(cameraIntent("YDXJ0002.jpg", 3));
        // From the preview entrance the link back to the album is shown and share is hidden.
        assertEquals(View.VISIBLE, fromCamera.findViewById(R.id.album_entrance).getVisibility());
        assertEquals(View.GONE, fromCamera.shareButton.getVisibility());
        assertEquals(View.VISIBLE, fromCamera.detailFragment.downloadButton.getVisibility());

        // someone's community media: download, no delete
        CommunityModel model = new CommunityModel();
        model.setMediaId("42");
        model.setMediaType(0);
        model.setMediaUrl("http://127.0.0.1:9/vr/42.jpg");
        model.setCreatedTime("1500000000000");
        Intent community = new Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity.class);
        community.putExtra("album_entrance", 4);
        community.putExtra("extra_model", model);
        AlbumDetailActivity fromCommunity = open(community);
        // A community item has no delete, but it can be shared.
        assertEquals(View.GONE, fromCommunity.detailFragment.deleteButton.getVisibility());
        assertEquals(View.VISIBLE, fromCommunity.shareButton.getVisibility());
    }

    @Test
    public void cameraAlbumEntranceShowsNoShotButton() throws Exception {
        // Entrance 2, the camera album, hides the screenshot button.
        assertEquals(View.GONE, open(cameraIntent("YDXJ0004.jpg", 2)).findViewById(R.id.ivShot).getVisibility());
    }

    @Test
    public void localVideoPlaysAndShowsItsDuration() throws Exception {
        File video = new File(StoragePaths.dcimDir, "YDXJ0003.mp4");
        video.getParentFile().mkdirs();
        // An empty file is enough, because ShadowMediaPlayer answers from the info registered for
        // this path: a 5000 ms duration and no preparation delay.
        new FileOutputStream(video).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        LocalMediaInfo info = new LocalMediaInfo();
        info.filePath = video.getPath();
        info.displayName = video.getName();
        info.mediaType = 0;
        info.dimensions[0] = 3840;
        info.dimensions[1] = 1920;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity.class);
        intent.putExtra("album_entrance", 1);
        intent.putExtra("extra_local", info);
        AlbumDetailActivity activity = open(intent);
        View page = activity.detailFragment.getView();
        CustomCardboardView view = (CustomCardboardView) page.findViewById(R.id.surfaceView);
        // Robolectric has no GL surface, so the surface callbacks are called by hand with null GL
        // objects to start the render path.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 64, 32);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The seek bar's max must equal the 5000 ms duration registered above.
        assertEquals(5000, ((SeekBar) page.findViewById(R.id.seekBar)).getMax());
    }

    @Test
    public void renderModeButtonSwitchesTheRenderer() throws Exception {
        AlbumDetailActivity activity = open(localIntent(localPicture()));
        CustomCardboardView view = (CustomCardboardView) activity.detailFragment.getView().findViewById(R.id.surfaceView);
        // Each click on the render mode button steps the mode: 1, then 2, then 5.
        assertEquals(1, view.getCustomRenderMode());
        activity.detailFragment.getView().findViewById(R.id.renderModeBtn).performClick();
        assertEquals(2, view.getCustomRenderMode());
        activity.detailFragment.getView().findViewById(R.id.renderModeBtn).performClick();
        assertEquals(5, view.getCustomRenderMode());
    }

    @Test
    public void screenshotIsSavedForTheShotScreen() throws Exception {
        AlbumDetailActivity activity = open(localIntent(localPicture()));
        CustomCardboardView view = (CustomCardboardView) activity.detailFragment.getView().findViewById(R.id.surfaceView);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 64, 32);
        // The click only requests a shot. The next drawn frame writes the file and starts the shot
        // screen, so onDrawFrame must follow the click.
        activity.findViewById(R.id.ivShot).performClick();
        view.onDrawFrame(null);
        Intent shot = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), shot.getComponent().getClassName());
        File saved = new File(shot.getStringExtra("path"));
        // The saved file must be non-empty and inside StoragePaths.screenShotDir.
        assertTrue(saved.length() > 0);
        assertTrue(saved.getPath().startsWith(StoragePaths.screenShotDir));

        // a second shot a moment later, within the same second: a file of its own
        for (long now = System.currentTimeMillis(); now == System.currentTimeMillis(); ) { }
        activity.findViewById(R.id.ivShot).performClick();
        view.onDrawFrame(null);
        File second = new File(shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
        // The paths must differ and both files must exist, so the second shot did not overwrite
        // the first.
        assertNotEquals(saved, second);
        assertTrue(saved.exists() && second.exists());
    }
}
