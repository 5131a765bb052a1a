/*
 * Checks that AppLogger appends lines in call order to the current day's Command_ log file,
 * whether written directly or by writeLogAsync with format arguments. It also checks that the
 * earlier day's file named in last_log_file_name is deleted and the preference then holds today's
 * path.
 */
package com.briralin.camera.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briralin.camera.ui.main.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {

    @Test
    public void linesGoToTheDaysFileAndYesterdaysIsDropped() throws Exception {
        // A file from an earlier date, recorded as the last log file, so the logger meets a day
        // change.
        File yesterday = new File(StoragePaths.logDir, "Command_2000_01_01.log");
        yesterday.getParentFile().mkdirs();
        yesterday.createNewFile();
        ProfilePrefs.getInstance().putString("last_log_file_name", yesterday.getPath());

        AppLogger.appendToLogFile("debug_wifi", "first");
        AppLogger.writeLogAsync("debug_wifi", "second %d", 2);

        // Built with the yyyy_MM_dd pattern and logFileExtension; a run that crosses midnight
        // would look for the wrong file.
        File today = new File(StoragePaths.logDir + "Command_"
                + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + StoragePaths.logFileExtension);
        String text = "";
        // The async line may arrive late, so the file is reread up to 1500 times at 20 ms until
        // second 2 shows.
        for (int i = 0; i < 1500 && !text.contains("second 2"); i++) {
            Thread.sleep(20);
            text = today.exists() ? new String(Files.readAllBytes(today.toPath()), "UTF-8") : "";
        }
        // The file text is the assert message, so a failure prints it; each entry is the tag,
        // three spaces, then the message.
        assertTrue(text, text.indexOf("debug_wifi   first") < text.indexOf("debug_wifi   second 2"));
        assertFalse(yesterday.exists());
        assertEquals(today.getPath(), ProfilePrefs.getInstance().getString("last_log_file_name"));
    }
}
