// Stand-in for Tencent Bugly's CrashReport (crash reporting service, not served by a registry).
// Plain stand-in: it keeps the settings it is given and logs caught exceptions to logcat; nothing
// is uploaded anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    private static boolean enabled = true;
    private static String appId;

    public static class UserStrategy {
        private boolean uploadProcess = true;

        public UserStrategy(Context context) {
        }

        public void setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        CrashReport.appId = appId;
    }

    public static void postCatchedException(Throwable e) {
        if (enabled && appId != null) {
            Log.w("CrashReport", "caught exception", e);
        }
    }

    public static void enableBugly(boolean enabled) {
        CrashReport.enabled = enabled;
    }
}
