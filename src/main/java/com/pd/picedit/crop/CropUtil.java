package com.pd.picedit.crop;

import android.os.Handler;

/**
 * Helpers of the cropper.
 */
public class CropUtil {

    /**
     * Runs job on a worker thread. job may post to handler (the UI thread) and wait for it, so it
     * must never run on the handler's own thread. Nothing runs once the activity is finishing.
     */
    public static void startBackgroundJob(final MonitoredActivity activity, final Runnable job, Handler handler) {
        if (activity.isFinishing()) {
            return;
        }
        new Thread(job, "crop-job").start();
    }
}
