/*
 * Holds the app's storage paths, file name prefixes and extensions, and preview size as static
 * fields. Each path is joined once, during class initialisation, from the app's private files
 * directory or the external storage root plus fixed sub-paths. So CameraApplication.getInstance()
 * must already return an instance before any field is first read.
 */
package com.briralin.camera.ui.main;

import android.os.Environment;

import com.briralin.camera.main.CameraApplication;

public class StoragePaths {
    private static String appFilesDir = CameraApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
    public static String logDir = appFilesDir + "/log/";

    private static String externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String dcimSubPath = "/DCIM/YI360/";
    /**
     * The derived paths below are built once from the values current at class load, so reassigning
     * dcimSubPath or dcimDir later does not change shareDir, videoEditDir, screenShotDir or
     * blendMaskFile.
     */
    public static String dcimDir = externalRootDir + dcimSubPath;
    public static String shareDir = dcimDir + "Share/";
    public static String videoEditDir = dcimDir + "VideoEdit/";
    public static String screenShotDir = dcimDir + "ScreenShot/";

    public static String yi360Dir = externalRootDir + "/YI360/";
    public static String blendMaskFile = dcimDir + "blend_mask.dat";
    public static String firmwareDir = yi360Dir + "firmware/";
    public static String firmwareFileName = "firmware.bin";
    public static String yi360LogDir = yi360Dir + "/log/";
    public static String logFileExtension = ".log";

    public static String tempDbDir = yi360Dir + "/tempDB";

    public static String ydxjPrefix = "YDXJ";
    public static String yivrPrefix = "YIVR";
    public static String tmpFileExtension = ".tmp";
    public static String mp4Extension = ".mp4";
    public static String jpgExtension = ".jpg";
    public static String panoPrefix = "PANO_";
    public static String editPrefix = "Edit_";
    public static String commPrefix = "Comm_";
    public static String sharePrefix = "Share_";

    /**
     * Preview size has a 2:1 aspect ratio (640 by 320).
     */
    public static int previewWidth = 640;
    public static int previewHeight = 320;
}
