/*
 * Reads the IsInternational boolean from the application's manifest meta-data once and caches it
 * in a static three-state field, so later calls skip PackageManager.
 */
package com.briralin.camera.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.briralin.camera.common.utils.AppLogger;

public class RegionChecker {

    // -1: not read yet, 1: international, 0: domestic
    private static int regionState = -1;

    public static boolean isInternational(Context context) {
        boolean isInter = true;
        // Only the first call reads the manifest, and the context is used only then.
        if (regionState == -1) {
            isInter = readMetaBoolean(context, "IsInternational");
            if (isInter) {
                regionState = 1;
            } else {
                regionState = 0;
            }
        } else if (regionState != 1) {
            isInter = false;
        }
        return isInter;
    }

    private static boolean readMetaBoolean(Context context, String key) {
        boolean value = false;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName()
                    , PackageManager.GET_META_DATA);
            // Missing meta-data or a missing key yields false (domestic), and a failed package
            // lookup is logged and also yields false.
            if (info.metaData != null) {
                value = info.metaData.getBoolean(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logDebug("get manifest meta data error", String.valueOf(e));
        }

        return value;
    }
}
