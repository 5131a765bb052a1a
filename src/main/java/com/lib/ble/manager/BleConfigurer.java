/*
 * Sends each line to Logcat at once. After configure has named a folder, it also appends the line
 * to a per-day file, using one background thread so that entries keep their call order. The file
 * name is built from the call's timestamp and compared with the name stored in ProfilePreferences;
 * on a new day the previous file is deleted and the new name is recorded. Until configure runs,
 * lines reach only Logcat.
 */
package com.lib.ble.manager;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logging of the BLE link: each line goes to Logcat and, once configure has named the folder, to
 * a daily file there whose path is kept under "ble_last_log_file_name" for the feedback report.
 */
public class BleConfigurer {

    private static String logDir;
    /**
     * One worker thread, so file appends run one at a time and in the order they were submitted.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    public static void configure(String dir) {
        logDir = dir;
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    private static void write(final String level, final String tag, final String msg) {
        // Folder and time are taken on the calling thread, so a later configure or a slow queue
        // does not change where or when an entry is stamped; a null folder turns file output off.
        final String dir = logDir;
        if (dir == null) return;
        final long now = System.currentTimeMillis();
        writer.execute(new Runnable() {
            @Override
            public void run() {
                String day = new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date(now));
                String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(now));
                new File(dir).mkdirs();
                // The name is appended straight onto dir, so dir must end with a separator for the
                // file to land inside the folder.
                String fileName = dir + "Ble_" + day + ".log";
                String last = ProfilePreferences.getInstance().getString("ble_last_log_file_name");
                // Only the current day's file is kept.
                if (!fileName.equals(last)) {
                    if (!last.isEmpty()) new File(last).delete();
                    ProfilePreferences.getInstance().putString("ble_last_log_file_name", fileName);
                }
                FileOutputStream out = null;
                try {
                    // true opens the file in append mode, so all lines of one day collect in the
                    // same file.
                    out = new FileOutputStream(fileName, true);
                    out.write((day + " " + time + " " + level + "/" + tag + ": " + msg + "\n").getBytes("UTF-8"));
                } catch (IOException e) {
                    Log.w("BleConfigurer", "log write failed", e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        });
    }
}
