/*
 * Checks the FileUtils path helpers against StoragePaths, and its copy, MD5 and clear operations
 * on an app cache folder.
 */
package com.briralin.camera.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briralin.camera.ui.main.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void shareOutputsGoToTheShareFolderUnderTheirOwnName() {
        // Only the source's file name is kept, prefixed with Share_ and placed under shareDir; the
        // call leaves shareDir existing as a directory.
        String out = FileUtils.buildOutputPath("/sdcard/DCIM/YI360/YDXJ0001.jpg");
        assertEquals(StoragePaths.shareDir + "Share_YDXJ0001.jpg", out);
        assertTrue(new File(StoragePaths.shareDir).isDirectory());
        // Screenshot paths start with ScreenShot_ inside screenShotDir.
        assertTrue(FileUtils.getScreenshotPath().startsWith(StoragePaths.screenShotDir + "ScreenShot_"));
    }

    @Test
    public void copyKeepsTheBytesAndClearEmptiesTheFolder() throws IOException {
        File dir = FileUtils.getCacheDir(RuntimeEnvironment.getApplication(), "t");
        File src = new File(dir, "a.bin");
        FileOutputStream out = new FileOutputStream(src);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        File sub = new File(dir, "sub");
        sub.mkdirs();
        // copyFile returns true, and the copy must have the MD5 the test expects for the three
        // bytes abc.
        assertTrue(FileUtils.copyFile(src.getPath(), new File(sub, "b.bin").getPath()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getFileMd5(new File(sub, "b.bin")));
        // A missing source makes copyFile return false.
        assertFalse(FileUtils.copyFile(new File(dir, "missing").getPath(), new File(dir, "c").getPath()));

        // Clearing removes both the file and the sub folder but keeps dir itself.
        FileUtils.clearDirectory(dir.getPath());
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
    }
}
