/*
 * Wraps Bugly crash reporting. init sets Bugly up only when RegionChecker reports a
 * non-international install; the other static methods forward caught exceptions, log lines and an
 * enable switch straight to Bugly. During setup, uploads are allowed only from the main process.
 * That process is found by comparing the name read from /proc for the current pid with the package
 * name.
 */
package com.briralin.camera.ui.main.crash;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.briralin.camera.main.RegionChecker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Crash reporting helper class. Initializes the library and reports crashes to Bugly.
 */
public class CrashHelper {
    public static void init(Context context) {
        if (!RegionChecker.isInternational(context)) {
            initBugly(context);
        }
    }

    /**
     * Sends an exception that was caught by the app to Bugly as a report, without terminating the
     * process.
     */
    public static void reportException(Throwable e) {
        CrashReport.postCatchedException(e);
    }

    public static void logInfo(String tag, String msg) {
        BuglyLog.i(tag, msg);
    }

    private static void initBugly(Context context) {
        String packageName = context.getPackageName();
        String processName = readProcessName(android.os.Process.myPid());

        // Configure Bugly crash reporting
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // A null name means the read failed; that case is treated as the main process, so
        // uploading stays enabled.
        boolean isMainProcess = (processName == null ||
                processName.equals(packageName));
        strategy.setUploadProcess(isMainProcess);
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
    }

    // Reads the process name from /proc/<pid>/cmdline
    private static String readProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline holds the process name padded with NUL characters. trim() removes them
            // because it strips every character up to U+0020.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public static void setBuglyEnabled(boolean enabled) {
        CrashReport.enableBugly(enabled);
    }
}
