/*
 * Checks that per-file part progress maps saved through DownloadRecordManager read back intact. It
 * also checks that updates and deletes touch only the named file, and that a deleted file reads
 * back as an empty map.
 */
package com.briralin.camera.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.briralin.camera.TestDatabases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadRecordManagerTest {

    @Before
    public void openThisTestsDatabase() {
        // Runs before every test in this class, ahead of its first getInstance call.
        TestDatabases.forget();
    }

    @Test
    public void partProgressRoundTripsThroughTheDatabase() {
        DownloadRecordManager records = DownloadRecordManager.getInstance(RuntimeEnvironment.getApplication());
        Map<Integer, Integer> parts = new HashMap<>();
        // Keys are part indexes and values their progress, for example part 1 at 40; the same map
        // is saved for two files so later steps can show they stay apart.
        parts.put(0, 100);
        parts.put(1, 40);
        records.saveProgress("YDXJ0001.mp4", parts);
        records.saveProgress("YDXJ0002.mp4", parts);
        assertEquals(parts, records.getProgressMap("YDXJ0001.mp4"));

        // Updating part 1 of the first file to 90 must leave the second file's part 1 at 40.
        records.updateProgress("YDXJ0001.mp4", 1, 90);
        assertEquals(Integer.valueOf(90), records.getProgressMap("YDXJ0001.mp4").get(1));
        assertEquals(Integer.valueOf(40), records.getProgressMap("YDXJ0002.mp4").get(1));

        records.deleteRecords("YDXJ0001.mp4");
        // A deleted file reads back as an empty map, not null, while the other file keeps both
        // parts.
        assertTrue(records.getProgressMap("YDXJ0001.mp4").isEmpty());
        assertEquals(2, records.getProgressMap("YDXJ0002.mp4").size());
    }
}
