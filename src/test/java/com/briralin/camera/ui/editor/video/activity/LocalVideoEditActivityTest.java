/*
 * Robolectric tests of LocalVideoEditActivity trimming a clip. open writes a real MP4 into
 * StoragePaths.dcimDir with mp4parser, fakes mounted external storage with free space and a media
 * content provider, and starts the activity with the clip as the "LocalInfo" extra. It then calls
 * onPrepared as the player would. The tests drive DragSelectionAreaView with synthetic touches,
 * using its private leftX and areaHeight to hit the left handle, and then tap llRight. The first
 * test opens the cut file to check its name, folder, length and uuid box. The others check the
 * editChanged flag and the toast shown for a clip that is too short.
 */
package com.briralin.camera.ui.editor.video.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.cache2.CameraAlbumEngineTest;
import com.briralin.camera.ui.album.activity.LibFilterActivity;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.editor.video.widget.DragSelectionAreaView;
import com.briralin.camera.ui.main.StoragePaths;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoEditActivityTest {

    @Test
    public void trimmedSelectionIsCutIntoAnEditFileOfThatSpan() throws Exception {
        LocalVideoEditActivity screen = open(5000);
        DragSelectionAreaView selection = (DragSelectionAreaView) screen.findViewById(R.id.dragView);
        // leftX and areaHeight are private, so they are read by reflection to place the touch on
        // the left handle at half the area's height.
        int leftX = ReflectionHelpers.getField(selection, "leftX");
        int areaHeight = ReflectionHelpers.getField(selection, "areaHeight");
        int width = selection.getWidth();
        // The press lands 2 px left of leftX. The later check that the start moved shows that this
        // grabs the left handle.
        touch(selection, MotionEvent.ACTION_DOWN, leftX - 2, areaHeight / 2);
        touch(selection, MotionEvent.ACTION_MOVE, leftX + width / 4, areaHeight / 2);
        touch(selection, MotionEvent.ACTION_UP, leftX + width / 4, areaHeight / 2);
        // The start time is in milliseconds, and the length check below relies on that.
        int start = selection.getLeftSelectTime();
        assertTrue("the start moved: " + start, start > 0);

        // the title bar shows back, the title and the cut (save) button
        assertNotNull(screen.findViewById(R.id.tvLeftTitle).getBackground());
        assertEquals(screen.getString(R.string.video_edit_title), ((TextView) screen.findViewById(R.id.tvMiddleTitle)).getText().toString());
        assertEquals(screen.getString(R.string.save), ((TextView) screen.findViewById(R.id.tvRightTitle)).getText().toString());
        screen.findViewById(R.id.llRight).performClick();
        Intent filter = null;
        // The cut finishes asynchronously, so this loop polls up to 600 times with 50 ms sleeps,
        // about 30 s. Each pass idles the main looper and looks for the LibFilterActivity start.
        for (int i = 0; i < 600 && filter == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            filter = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("the filter screen opens", filter);
        assertEquals(LibFilterActivity.class.getName(), filter.getComponent().getClassName());
        File cut = new File(filter.getStringExtra(LibFilterActivity.EXTRA_SRC_PATH));
        // The cut file is named Edit_VID_0001_ plus any suffix, taken from the VID_0001.mp4
        // source.
        assertTrue(cut.getName(), cut.getName().matches("Edit_VID_0001_.+\\.mp4"));
        // Both paths are compared in canonical form, so relative parts or links do not make the
        // same folder look different.
        assertEquals(new File(StoragePaths.dcimDir).getCanonicalPath(), cut.getParentFile().getCanonicalPath());
        Movie movie = MovieCreator.build(cut.getPath());
        long units = 0;
        // The sample durations are summed in track timescale units, which are 25 per second for
        // this clip.
        for (long delta : movie.getTracks().get(0).getSampleDurations()) units += delta;
        // Each unit is 40 ms, so units * 1000 / 25 gives milliseconds. If start is 1240, the
        // expected 3760 ms is 94 frames. The 40 ms tolerance allows for one frame of rounding.
        assertEquals(5000 - start, units * 1000 / 25, 40);
        // The clip is marked as a 360° video (spherical uuid box in its track).
        assertNotNull(com.googlecode.mp4parser.util.Path.getPath(new com.coremedia.iso.IsoFile(cut.getPath()), "moov/trak/uuid"));
    }

    @Test
    public void handleMovedWithoutMoveEventsMarksTheSelectionChanged() throws Exception {
        LocalVideoEditActivity screen = open(5000);
        DragSelectionAreaView selection = (DragSelectionAreaView) screen.findViewById(R.id.dragView);
        int leftX = ReflectionHelpers.getField(selection, "leftX");
        int areaHeight = ReflectionHelpers.getField(selection, "areaHeight");
        touch(selection, MotionEvent.ACTION_DOWN, leftX - 2, areaHeight / 2);
        // This test sends only DOWN and UP with no MOVE, so the UP position alone has to move the
        // handle and mark the edit.
        touch(selection, MotionEvent.ACTION_UP, leftX + selection.getWidth() / 4, areaHeight / 2);
        assertTrue(selection.getLeftSelectTime() > 0);
        // editChanged is a private field on the activity and is read by reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(screen, "editChanged"));
    }

    @Test
    public void selectionUnderOneSecondIsRefused() throws Exception {
        // An 800 ms clip is 20 frames, so the whole selection is shorter than a second and the
        // save must be refused.
        LocalVideoEditActivity screen = open(800);
        screen.findViewById(R.id.llRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.video_edit_video_length_too_short), ShadowToast.getTextOfLatestToast());
        // The refusal leaves the editor open.
        assertFalse(screen.isFinishing());
    }

    /** Opens the editor on a stitched clip of the given length, as the album detail does. */
    private static LocalVideoEditActivity open(int durationMs) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering 100000 total, free and available blocks for external storage makes
        // free-space checks pass.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // CameraAlbumEngineTest.MediaStoreProvider is registered under the "media" authority, so
        // media store calls made by the activity reach this test provider.
        Robolectric.setupContentProvider(CameraAlbumEngineTest.MediaStoreProvider.class, "media");
        File dcim = new File(StoragePaths.dcimDir);
        dcim.mkdirs();
        File source = new File(dcim, "VID_0001.mp4");
        // Frames = durationMs * 25 / 1000, so 5000 ms gives 125 frames and 800 ms gives 20 frames.
        writeClip(source, durationMs * 25 / 1000);
        LocalMediaInfo info = new LocalMediaInfo();
        info.displayName = source.getName();
        info.filePath = source.getPath();
        info.size = source.length();
        info.dimensions = new int[]{1920, 960};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalVideoEditActivity.class).putExtra("LocalInfo", info);
        LocalVideoEditActivity screen = Robolectric.buildActivity(LocalVideoEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The player reports the clip ready with its length.
        screen.onPrepared(durationMs, 25);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void touch(DragSelectionAreaView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch, because MotionEvent.obtain takes it from a shared
        // pool.
        event.recycle();
    }

    /** A video track of 25 frames a second, every frame a key frame. */
    private static void writeClip(File file, final int frames) throws Exception {
        final List<Sample> samples = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[1000];
            // Writing the index into the first byte makes each sample's bytes differ.
            frame[0] = (byte) i;
            samples.add(new SampleImpl(ByteBuffer.wrap(frame)));
        }
        final long[] durations = new long[frames];
        // Each sample lasts one tick of the timescale of 25, so every frame is 40 ms and the track
        // lasts frames / 25 seconds.
        Arrays.fill(durations, 1);
        final TrackMetaData meta = new TrackMetaData();
        meta.setTimescale(25);
        meta.setWidth(1920);
        meta.setHeight(960);
        final SampleDescriptionBox stsd = new SampleDescriptionBox();
        VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
        entry.setWidth(1920);
        entry.setHeight(960);
        // Index 1 refers to the first data reference entry, because the ISO format counts these
        // from 1.
        entry.setDataReferenceIndex(1);
        stsd.addBox(entry);
        Track track = new AbstractTrack("video") {
            public SampleDescriptionBox getSampleDescriptionBox() {
                return stsd;
            }

            public long[] getSampleDurations() {
                return durations;
            }

            public TrackMetaData getTrackMetaData() {
                return meta;
            }

            public String getHandler() {
                // The "vide" handler type marks the track as video in the written file.
                return "vide";
            }

            public List<Sample> getSamples() {
                return samples;
            }

            public void close() {
            }
        };
        Movie movie = new Movie();
        movie.addTrack(track);
        // DefaultMp4Builder lays the movie out as an MP4 container, and writeContainer then writes
        // it through the file's channel.
        Container container = new DefaultMp4Builder().build(movie);
        FileOutputStream out = new FileOutputStream(file);
        container.writeContainer(out.getChannel());
        out.close();
    }
}
