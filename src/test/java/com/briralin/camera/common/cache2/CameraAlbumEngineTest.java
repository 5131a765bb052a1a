/*
 * Robolectric tests that drive the album engines and screens against a StandInCamera serving a
 * temporary card folder. setUp clears the engine, database and thumbnail singletons, writes a card
 * with a photo, an MP4 header and two frames of one burst, and empties the phone's save folder. It
 * then starts the camera and waits for a settings session before registering the recorder with
 * both engines. Engine callbacks are recorded as strings and awaited by polling: each round idles
 * the main looper, where posted callbacks run, then sleeps. tearDown destroys any opened screen,
 * lets the thumbnail thread finish, unregisters and stops the camera.
 */
package com.briralin.camera.common.cache2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.briralin.camera.ui.album.activity.BurstAlbumActivity;
import com.briralin.camera.ui.album.activity.CameraAlbumActivity;
import com.briralin.camera.ui.album.fragment.CameraAlbumFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.VideoMetadataLoader;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import org.robolectric.RuntimeEnvironment;
import com.briralin.camera.R;
import com.briralin.camera.TestDatabases;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.stub.camera.StandInCamera;
import com.briralin.camera.ui.main.StoragePaths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * The camera album (camera tab, burst screen) and its engines against the stand-in camera:
 * listing, delete on the camera, download to the phone's DCIM folder, thumbnails, durations.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraAlbumEngineTest {
    /**
     * A new card folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInCamera camera;
    private File media;
    /**
     * Synchronized because engine callbacks may add entries from other threads while the test
     * thread polls the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every callback becomes "verb name", for example "saved YDXJ0002.mp4"; awaitEvent matches
     * these whole strings.
     */
    private final FileItemCallback recorder = new FileItemCallback() {
        @Override public void onLoadComplete() { events.add("loaded"); }
        @Override public void onDeleteSuccess(FileItem item) { events.add("deleted " + item.getName()); }
        @Override public void onDeleteFailed(FileItem item) { events.add("delete failed " + item.getName()); }
        @Override public void onDownloadSuccess(FileItem item) { events.add("saved " + item.getName()); }
        @Override public void onDownloadFailed(FileItem item, int code) { events.add("download failed " + item.getName()); }
    };

    /** The phone's media store as far as the scanner needs it: every scanned file gets a row. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Whatever the scanner asks through call gets a content URI whose last segment comes from
         * the argument's hash, so one path always maps to the same URI; queries return nothing and
         * updates report one row.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + Math.abs(arg.hashCode())));
            return result;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
    }

    @Before
    public void setUp() throws Exception {
        // Done before anything opens a database, so the singletons reopen it in this test's
        // application.
        TestDatabases.forget();
        // fresh engines: an earlier test's screen may still hold the old ones, with a load in flight
        ReflectionHelpers.setStaticField(CameraFileControl.class, "instance", null);
        // With the static instances nulled, getInstance builds new engines, and these are the ones
        // this test registers with.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        // an earlier test's thumbnail thread may still wait on an image its (since reset) main looper never delivered
        ThumbnailCache.cancelAll();
        // Interrupting frees a thread still blocked on that image so it does not carry over into
        // this test.
        Thread thumbs = ReflectionHelpers.getStaticField(ThumbnailCache.class, "loadThread");
        if (thumbs != null) {
            thumbs.interrupt();
        }
        File card = tmp.newFolder("card");
        media = new File(card, "DCIM/100MEDIA");
        assertTrue(media.mkdirs());
        // Contents are random but seeded by size: the photo gets 2048 bytes, and the two burst
        // frames get identical 1024-byte bodies.
        write(new File(media, "YDXJ0001.jpg"), 2048);
        writeVideo(new File(media, "YDXJ0002.mp4"));
        // Two frames with the common YDXJ0003_C001 prefix, which the listing shows as a single
        // burst tile.
        write(new File(media, "YDXJ0003_C001_000001.jpg"), 1024);
        write(new File(media, "YDXJ0003_C001_000002.jpg"), 1024);
        // Makes calls on the "media" authority reach MediaStoreProvider when the scanner asks for
        // them.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Files saved by earlier tests are deleted so a download's target name is free and no
        // listing starts out already saved.
        File[] saved = new File(StoragePaths.dcimDir).listFiles();
        for (int i = 0; saved != null && i < saved.length; i++) {
            saved[i].delete();
        }
        // Downloads see mounted external storage with free space registered for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        camera = new StandInCamera(card).start().pointClientHere();
        // A one-element array lets the listener set the flag; onError is ignored, so a failed
        // session shows up as await's assertion failing after its 30 s.
        final boolean[] started = new boolean[1];
        SettingsManager.getInstance().startSession(new CameraMessageListener() {
            @Override public void onReply(CameraMessage msg, JSONObject reply) { started[0] = true; }
            @Override public void onError(CameraMessage msg, JSONObject reply) { }
        });
        await(started);
        // Both engines report to the same recorder, so all events land in one list.
        CameraFileControl.getInstance().registerController(recorder);
        DownloadManager.getInstance().addListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        // Set only by openCameraTab; the screen is destroyed first so its lifecycle ends before
        // the engines and the session are torn down.
        if (hostController != null) {
            hostController.pause().stop().destroy();
        }
        // a thumbnail still on its way is handed over on the main looper: let it land
        ThumbnailCache.cancelAll();
        Field loader = ThumbnailCache.class.getDeclaredField("loadThread");
        loader.setAccessible(true);
        // At most 100 rounds of 50 ms, 5 s in all; the field is re-read each round because it may
        // be null.
        for (int i = 0; i < 100 && loader.get(null) != null && ((Thread) loader.get(null)).isAlive(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        DownloadManager.getInstance().removeListener(recorder);
        CameraFileControl.getInstance().unregisterController(recorder);
        SettingsManager.getInstance().disconnect();
        camera.stop();
    }

    /** The loaders hold their views weakly, as a screen does: the test holds them like the screen would. */
    private final List<View> onScreen = new ArrayList<>();

    private static void write(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: equal sizes give equal bytes.
        new Random(size).nextBytes(bytes);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    private static void writePicture(File file) throws Exception {
        // A 64 x 32 JPEG, all black as a new image is, which the thumbnailer can decode, unlike
        // random bytes.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "jpg", file);
    }

    /** A playable-looking MP4 header: 65 s, 3840x1920. */
    private static void writeVideo(File file) throws Exception {
        // Only a moov box is written: an mvhd duration of 65000 at timescale 1000 is 65000 / 1000
        // = 65 s, and the single track's header carries 3840 x 1920.
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setTimescale(1000);
        mvhd.setDuration(65000);
        mvhd.setCreationTime(new Date());
        mvhd.setModificationTime(new Date());
        moov.addBox(mvhd);
        TrackBox trak = new TrackBox();
        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setWidth(3840);
        tkhd.setHeight(1920);
        tkhd.setCreationTime(new Date());
        tkhd.setModificationTime(new Date());
        trak.addBox(tkhd);
        moov.addBox(trak);
        FileOutputStream out = new FileOutputStream(file);
        // getBox writes the box and its children to the file's channel.
        moov.getBox(out.getChannel());
        out.close();
    }

    private void awaitEvent(String event) throws InterruptedException {
        // Up to 600 rounds of 50 ms, 30 s in all; each round idles the main looper so callbacks
        // posted there run. The failure message lists every event seen.
        for (int i = 0; i < 600 && !events.contains(event); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(events + " has no " + event, events.contains(event));
    }

    private static void await(boolean[] flag) throws InterruptedException {
        // The same 30 s bound, for a one-element flag set by an anonymous listener.
        for (int i = 0; i < 600 && !flag[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(flag[0]);
    }

    private List<FileItem> load() throws InterruptedException {
        // An earlier load's "loaded" is removed first, so the wait needs this load's own event.
        events.remove("loaded");
        CameraFileControl.getInstance().startLoading();
        awaitEvent("loaded");
        return CameraFileControl.getInstance().getDisplayFileItems();
    }

    /**
     * Returns the first item whose name matches; the AssertionError lists what was there instead.
     */
    private static FileItem named(List<FileItem> items, String name) {
        for (FileItem item : items) {
            if (name.equals(item.getName())) {
                return item;
            }
        }
        throw new AssertionError(name + " not in " + items);
    }

    @Test
    public void listingShowsTheCardsFilesWithABurstAsOneTile() throws Exception {
        List<FileItem> items = load();
        // Four card files give three tiles: the photo, the video, and one burst for the two
        // frames, listed first.
        assertEquals(3, items.size());
        FileItem burst = items.get(0);
        assertTrue(burst.isBurstPhoto());
        // The burst's unique id leads back to both of its frames.
        assertEquals(2, CameraFileControl.getInstance().getFilesByUniqueId(burst.getUniqueId()).size());
        FileItem video = named(items, "YDXJ0002.mp4");
        assertTrue(video.isVideo());
        // The listed size must equal the file's length on the card.
        assertEquals(new File(media, "YDXJ0002.mp4").length(), video.getFileSize());
    }

    @Test
    public void cardWithoutMediaFolderLoadsEmpty() throws Exception {
        for (File f : media.listFiles()) {
            assertTrue(f.delete());
        }
        // Emptied and renamed, the card still has DCIM but no 100MEDIA, and that must load as an
        // empty list.
        assertTrue(media.renameTo(new File(media.getParentFile(), "MISC")));
        assertTrue(load().isEmpty());
    }

    @Test
    public void deleteRemovesTheFileOnTheCameraAndAMissingOneFails() throws Exception {
        FileItem photo = named(load(), "YDXJ0001.jpg");
        CameraFileControl.getInstance().deleteFile(photo);
        awaitEvent("deleted YDXJ0001.jpg");
        assertFalse(new File(media, "YDXJ0001.jpg").exists());
        // The engine drops the item from the display list, so three tiles become two.
        assertEquals(2, CameraFileControl.getInstance().getDisplayFileItems().size());

        // the same file again: the camera no longer has it
        CameraFileControl.getInstance().deleteFile(photo);
        // The camera no longer has the file, and the second delete must come back as a failure for
        // the same name.
        awaitEvent("delete failed YDXJ0001.jpg");
    }

    @Test
    public void downloadWritesTheSameBytesAndTheNextListingShowsItSaved() throws Exception {
        FileItem video = named(load(), "YDXJ0002.mp4");
        // an earlier attempt failed and left its temp file behind: the retry starts over
        File stale = new File(StoragePaths.dcimDir, "YDXJ0002.tmp");
        // Its 5000 bytes differ from the video's, so a download that kept them would fail the byte
        // comparison below.
        stale.getParentFile().mkdirs();
        write(stale, 5000);
        video.setLocalPath(stale.getAbsolutePath());
        DownloadManager.getInstance().addItem(video);
        awaitEvent("saved YDXJ0002.mp4");
        File saved = new File(StoragePaths.dcimDir, "YDXJ0002.mp4");
        // The saved copy must match the card's file byte for byte, and the item's saved path must
        // point at it in DCIM.
        assertArrayEquals(Files.readAllBytes(new File(media, "YDXJ0002.mp4").toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getAbsolutePath(), new File(video.getSavedPath()).getAbsolutePath());

        FileItem listed = named(load(), "YDXJ0002.mp4");
        // A fresh listing must find the saved copy and mark the item SAVED and complete.
        assertEquals(FileItem.DownLoadState.SAVED, listed.getDownloadState());
        assertTrue(listed.isComplete());
    }

    @Test
    public void minusPeopleShotIsDownloadedUnderItsName() throws Exception {
        // With this mode on, a shutter press on the camera must end in an automatic download of
        // the new shot.
        ProfilePrefs.getInstance().putBoolean("is_in_minus_people_mode", true);
        PhotoTakenReceiver.getInstance().register();
        SettingsManager.getInstance().triggerShutter(null);
        String shot = null;
        for (int i = 0; i < 600 && shot == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            for (String event : events.toArray(new String[0])) {
                // "saved " is 6 characters, so substring(6) leaves the file name; each pass keeps
                // the last such event it sees.
                shot = event.startsWith("saved ") ? event.substring(6) : shot;
            }
        }
        // Unregistered before the asserts, so a failing assert still leaves the receiver off for
        // later tests.
        PhotoTakenReceiver.getInstance().unregister();
        assertNotNull(events.toString(), shot);
        // The new shot must exist on the card and, under the same name, in DCIM.
        assertTrue(new File(media, shot).exists());
        assertTrue(new File(StoragePaths.dcimDir, shot).exists());
    }

    @Test
    public void videoDurationComesFromTheCamera() throws Exception {
        final VideoMetadataLoader.VideoMetadata[] loaded = new VideoMetadataLoader.VideoMetadata[1];
        // A failed load also ends the wait, and the assertions below then fail.
        final boolean[] done = new boolean[1];
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        onScreen.add(label);
        VideoMetadataLoader.getInstance().loadMetadata(named(load(), "YDXJ0002.mp4"),
                label, new VideoMetadataLoader.MetadataListener() {
                    @Override public void onLoadStarted(long id, View view) { }
                    @Override public void onMetadataLoaded(long id, View view, VideoMetadataLoader.VideoMetadata metadata) {
                        loaded[0] = metadata;
                        done[0] = true;
                    }
                    @Override public void onLoadFailed(long id, View view) { done[0] = true; }
                });
        await(done);
        // 65 s and 3840 wide, as writeVideo put them in the MP4 header.
        assertEquals(65, loaded[0].duration);
        assertEquals(3840, loaded[0].width);
    }

    @Test
    public void thumbnailIsFetchedFromTheCamera() throws Exception {
        // Replaced with a decodable JPEG before listing, so the thumbnail has real image data.
        writePicture(new File(media, "YDXJ0001.jpg"));
        FileItem photo = named(load(), "YDXJ0001.jpg");
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        onScreen.add(view);
        // The view is tagged with the photo's stable id under camera_imageview_key, the same id
        // passed to loadThumbnail.
        view.setTag(R.integer.camera_imageview_key, photo.getStableId());
        final Bitmap[] thumb = new Bitmap[1];
        final boolean[] done = new boolean[1];
        ThumbnailCache.loadThumbnail(photo.getStableId(), photo.getThumbUrl(), view, 0, false,
                new ThumbnailCache.ThumbLoadListener() {
                    @Override public void onThumbLoaded(Bitmap bitmap, long key, String path, ImageView imageView) {
                        thumb[0] = bitmap;
                        done[0] = true;
                    }
                });
        await(done);
        assertNotNull(thumb[0]);
    }

    private CameraAlbumActivity host;
    private ActivityController<CameraAlbumActivity> hostController;

    private CameraAlbumFragment openCameraTab() throws Exception {
        // The activity is built with display_camera set to true, and setup takes it through
        // create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraAlbumActivity.class).putExtra("display_camera", true);
        hostController = Robolectric.buildActivity(CameraAlbumActivity.class, intent).setup();
        host = hostController.get();
        CameraAlbumFragment tab = null;
        // Polls for up to 30 s until the child fragments of "CameraAlbumActvityAlbumFragment"
        // include a CameraAlbumFragment whose grid has tiles.
        for (int i = 0; i < 600 && (tab == null || tiles(tab).isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            for (Fragment f : host.getSupportFragmentManager().findFragmentByTag("CameraAlbumActvityAlbumFragment").getChildFragmentManager().getFragments()) {
                tab = f instanceof CameraAlbumFragment ? (CameraAlbumFragment) f : tab;
            }
        }
        assertFalse("camera tab listed nothing", tab == null || tiles(tab).isEmpty());
        // embedded: the back button replaces the user icon and its "Me" word
        assertEquals(View.GONE, host.findViewById(R.id.tvUserLabel).getVisibility());
        return tab;
    }

    /** The tiles of the grid on screen, in order. */
    private static List<FileItem> tiles(CameraAlbumFragment tab) {
        // The tiles are in whichever of the two grids is visible, and gvPhotoListPlanet is checked
        // first. Null adapter entries are skipped.
        GridView grid = tab.getView().findViewById(R.id.gvPhotoListPlanet);
        if (grid.getVisibility() != View.VISIBLE) {
            grid = tab.getView().findViewById(R.id.gvPhotoList);
        }
        List<FileItem> items = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) != null) {
                items.add((FileItem) grid.getAdapter().getItem(i));
            }
        }
        return items;
    }

    private CustomCenterDialogFragment dialog() {
        // The confirm dialog lives in the platform fragment manager, not the support one; null
        // when none is shown.
        for (android.app.Fragment f : host.getFragmentManager().getFragments()) {
            if (f instanceof CustomCenterDialogFragment) {
                return (CustomCenterDialogFragment) f;
            }
        }
        return null;
    }

    @Test
    public void cameraTabListsDeletesAndDownloadsItsFiles() throws Exception {
        // Granted before the screen opens, for the download below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraAlbumFragment tab = openCameraTab();
        List<FileItem> shown = tiles(tab);
        assertEquals(3, shown.size());

        // delete with nothing selected: nothing is asked and nothing goes
        tab.toggleSelectMode();
        // In select mode with nothing chosen, leftButtonText, the delete button here, must open no
        // dialog; select mode is then left again.
        tab.getView().findViewById(R.id.leftButtonText).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dialog());
        tab.toggleSelectMode();

        // long press the photo, delete, confirm
        int photo = shown.indexOf(named(shown, "YDXJ0001.jpg"));
        // A long press selects the photo; its grid position doubles as the item id argument.
        tab.onItemLongClick(null, null, photo, photo);
        tab.getView().findViewById(R.id.leftButtonText).performClick();
        ShadowLooper.idleMainLooper();
        // right_button on the dialog confirms; the tab is then polled for up to 30 s until two
        // tiles remain.
        dialog().getView().findViewById(R.id.right_button).performClick();
        for (int i = 0; i < 600 && tiles(tab).size() != 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertFalse(new File(media, "YDXJ0001.jpg").exists());
        assertEquals(2, tiles(tab).size());

        // select the video, download it: the tile is marked saved
        shown = tiles(tab);
        int video = shown.indexOf(named(shown, "YDXJ0002.mp4"));
        tab.onItemLongClick(null, null, video, video);
        // rightButtonText downloads the selected video; after the event, one more idle lets the
        // tab refresh its tiles.
        tab.getView().findViewById(R.id.rightButtonText).performClick();
        awaitEvent("saved YDXJ0002.mp4");
        ShadowLooper.idleMainLooper();
        assertEquals(FileItem.DownLoadState.SAVED, named(tiles(tab), "YDXJ0002.mp4").getDownloadState());
        assertArrayEquals(Files.readAllBytes(new File(media, "YDXJ0002.mp4").toPath()),
                Files.readAllBytes(new File(StoragePaths.dcimDir, "YDXJ0002.mp4").toPath()));
    }

    @Test
    public void burstTileOpensItsFrames() throws Exception {
        CameraAlbumFragment tab = openCameraTab();
        // Position 0 is the burst tile, first in the listing; tapping it starts
        // BurstAlbumActivity, which is rebuilt here from that intent.
        tab.onItemClick(null, null, 0, 0);
        Intent burst = shadowOf(host).getNextStartedActivity();
        BurstAlbumActivity frames = Robolectric.buildActivity(BurstAlbumActivity.class, burst).setup().get();
        // The frames screen must show both burst frames under the burst mode title.
        assertEquals(2, ((GridView) frames.findViewById(R.id.grid_view)).getAdapter().getCount());
        assertEquals(frames.getString(R.string.v10_mode_burst), ((TextView) frames.findViewById(R.id.tvMiddleTitle)).getText().toString());
        // the title bar's Select enters selection mode on the first tap
        frames.findViewById(R.id.llRight).performClick();
        assertEquals(View.VISIBLE, frames.findViewById(R.id.chosen_title_layout).getVisibility());
    }
}
