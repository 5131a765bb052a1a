/*
 * Copies a log stream from the camera into a local rtos.log file on the shared FileRwThread
 * handler. downloadLog gates each request by size, by the last start time kept in ProfilePrefs and
 * by the downloading flag, then records the start time and posts a LogDownloadTask. The task reads
 * LogStreamProvider's stream in 2048-byte chunks, reports cumulative bytes to the listener and
 * ends with onSuccess or onError. Both the outer cancel and the task's finally block clear the
 * flag and close the stream, and the listener field is shared between the caller and the running
 * task.
 */
package com.briralin.camera.ui.setting.update;

import android.content.Context;

import com.briralin.camera.common.device.LogStreamProvider;
import com.briralin.camera.common.module.FileRwThread;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.ui.main.StoragePaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraLogDownloader {

    /**
     * Shared instance created on first getInstance call.
     */
    private static CameraLogDownloader instance;

    /**
     * Most recently posted task; it stays set after the task finishes until cancel clears it,
     * which the next accepted downloadLog does.
     */
    private LogDownloadTask currentTask;
    /**
     * Read by the running task on every chunk; replaced only by a downloadLog call that gets past
     * the downloading check.
     */
    LogDownloadListener listener;
    /**
     * Set before the task is posted and cleared when run ends or cancel is called. While it is true, downloadLog
     * returns true without starting another task.
     */
    private boolean downloading = false;

    private CameraLogDownloader() {
    }

    public static CameraLogDownloader getInstance() {
        if (instance == null) {
            synchronized (CameraLogDownloader.class) {
                if (instance == null) {
                    instance = new CameraLogDownloader();
                }
            }
        }
        return instance;
    }

    private void setDownloading(boolean cameraDownloading) {
        downloading = cameraDownloading;
    }

    /**
     * Stops the current task's stream, drops the task from the handler queue if it has not
     * started, and lowers the flag; with no current task it does nothing, not even lowering the
     * flag.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel();
            FileRwThread.getHandler().removeCallbacks(currentTask);
            currentTask = null;
            setDownloading(false);
        }
    }

    /**
     * 30 MiB = 31,457,280 bytes. Larger logs are refused with onTooLarge before any other
     * check.
     */
    private static final int DOWNLOAD_LOG_MAX_SIZE = 30 * 1024 * 1024;

    /**
     * Returns true when a task was posted or one is already running, false when the request was
     * refused or setup threw; size also becomes the byte count the task stops at.
     */
    public boolean downloadLog(Context ctx, long size, LogDownloadListener listener) {
        AppLogger.appendToLogFile("debug_log","download camera log, size:" + size + ", max size:" + DOWNLOAD_LOG_MAX_SIZE);
        // Boundary example: a size of 31,457,281 is refused, while exactly 31,457,280 passes.
        if (size > DOWNLOAD_LOG_MAX_SIZE) {
            if (listener != null) {
                listener.onTooLarge();
            }
            return false;
        } else {
            // A download started 2 minutes (120,000 ms) ago or less is refused with onRecentlyDownloaded.
            // The time is written only when a download starts, so refused calls do not extend the
            // wait.
            String lastDownloadTime = ProfilePrefs.getInstance().getString("last_camera_log_download_time");
            if (!lastDownloadTime.isEmpty()) {
                // The stored string is written by TimeUtil.formatTime at download start and parsed
                // back with this pattern, so the two formats have to agree for the gap to be
                // measured.
                long lastDownloadMills = TimeUtil.parseToMillis(lastDownloadTime, "yyyy-MM-dd HH:mm:ss");
                long currentMills = System.currentTimeMillis();
                if (currentMills - lastDownloadMills <= 2 * 60 * 1000) {
                    if (listener != null) {
                        listener.onRecentlyDownloaded();
                    }
                    return false;
                }
            }
        }
        // A running download counts as accepted without replacing the listener, so the listener
        // passed in this call receives no events.
        if (downloading) {
            return true;
        }
        this.listener = listener;
        try {
            File yiDir = new File(StoragePaths.logDir);
            if (!yiDir.exists()){
                yiDir.mkdirs();
            }

            File oldFile = new File(StoragePaths.logDir + "rtos.log");
            if (oldFile.exists()){
                oldFile.delete();
            }
            // Clears any task left in currentTask from an earlier download before the new one is
            // created.
            cancel();
            AppLogger.appendToLogFile("debug_log","download camera log");
            // The flag is raised before posting, so a second call arriving before the task starts
            // returns true instead of posting a duplicate.
            setDownloading(true);
            ProfilePrefs.getInstance().putString("last_camera_log_download_time", TimeUtil.formatTime
                    (System.currentTimeMillis()));
            startTask(ctx, yiDir, "rtos.log", "", size);
            return true;
        } catch (Exception e) {
            // A setup failure, such as an exception from the directory or preference calls, lowers
            // the flag and reports onError to the listener just stored.
            setDownloading(false);
            AppLogger.logDebugWithTag("debug_upgrade", "e: " + e.getMessage());
            if (this.listener != null) {
                this.listener.onError();
            }
        }
        return false;
    }

    /**
     * Replaces currentTask and queues it on the FileRwThread handler, where run executes later.
     */
    private void startTask(Context ctx, File toPath, String fileName, String md5, long totalSize) {
        currentTask = new LogDownloadTask(ctx, toPath, fileName, md5, totalSize);
        FileRwThread.getHandler().post(currentTask);
    }

    public interface LogDownloadListener {
        void onSuccess();

        void onProgress(int progress);

        void onError();

        void onRecentlyDownloaded();

        void onTooLarge();
    }

    /**
     * One copy of the log stream into toFile/fileName, ended by reaching expectedSize, by end of
     * stream or by cancel.
     */
    public final class LogDownloadTask implements Runnable {
        private File toFile;
        private String fileName;
        Context context;
        String extraText;
        long expectedSize;
        /**
         * Loop guard set to false by cancel, which the outer cancel may call from another thread
         * while run loops.
         */
        private boolean running = false;

        public LogDownloadTask(Context context, File toFile, String fileName, String md5, long
                expectedSize) {
            this.toFile = toFile;
            this.fileName = fileName;
            this.context = context;
            this.extraText = md5;
            this.expectedSize = expectedSize;
        }

        /**
         * Calls LogStreamProvider.closeLogStream and stops the loop; run's finally calls this same
         * method, so every run ends with that call.
         */
        public void cancel() {
            LogStreamProvider.closeLogStream();
            running = false;
        }

        @Override
        public void run() {
            running = true;
            // written is an int; downloadLog caps the expected size at 30 MiB, well within int
            // range.
            int written = 0;
            int byteread = 0;
            int lastSuccessSize = 0;
            BufferedOutputStream out = null;
            BufferedInputStream bufferedInputStream = null;

            try {
                File dest = new File(toFile, fileName);
                out = new BufferedOutputStream(new FileOutputStream(dest));

                bufferedInputStream = LogStreamProvider.openLogStream();
                byte[] buffer = new byte[2048];
                running = true;

                // Example with expectedSize 5000 and full reads: written goes 2048, 4096, 6144 and
                // the loop stops, so the file can hold up to one chunk more than expected; shorter
                // reads are written with their actual length.
                while (running && written < expectedSize && (byteread = bufferedInputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, byteread);
                    out.flush();
                    written += byteread;

                    if (listener != null) {
                        // Progress is the cumulative byte count, not a percentage.
                        listener.onProgress(written);
                    }
                    // Length of the latest chunk, used only in the log line after the loop.
                    lastSuccessSize = byteread;
                }

                // Reaching end of stream short of expectedSize calls onError.
                if (written >= expectedSize && listener != null) {
                    listener.onSuccess();
                } else if (listener != null) {
                    listener.onError();
                }

                //下载完毕
                AppLogger.logDebugWithTag("debug_download", "written = " + written + " last packege length: " + lastSuccessSize);

            } catch (Exception e) {
                // An exception still counts as success when enough bytes were already written, for
                // example one thrown after the loop ended.
                AppLogger.logDebugWithTag("debug_download", "Exception: " + e.getMessage());
                running = false;
                if (written >= expectedSize && listener != null) {
                    listener.onSuccess();
                } else if (listener != null) {
                    listener.onError();
                }
                e.printStackTrace();
            } finally {
                // Runs on every exit: lowers the flag and calls the task's own cancel, not the
                // outer one, so currentTask stays set until the next downloadLog clears it.
                setDownloading(false);
                cancel();
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }
    }

}
