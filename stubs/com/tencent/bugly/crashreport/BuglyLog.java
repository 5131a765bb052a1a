// Stand-in for Tencent Bugly's BuglyLog (crash-report log attachments, not served by a registry).
// Plain stand-in: the line goes to logcat.
package com.tencent.bugly.crashreport;

import android.util.Log;

public class BuglyLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg == null ? "" : msg);
    }
}
