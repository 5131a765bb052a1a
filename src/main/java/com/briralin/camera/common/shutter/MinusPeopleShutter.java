/*
 * Runs a three-shot capture for the minus-people mode. toggleShutter starts a countdown timer.
 * Each tick reports progress, and when the countdown reaches zero the camera is triggered. The
 * DownloadManager listener receives each downloaded photo, stores its path and restarts the
 * countdown. After the third photo it hands the three paths to MinusHandler in a task given to
 * AsyncExecutors and saves the merged bitmap as a JPEG in the DCIM directory. shotIndex, countdown
 * and the recording flag are shared by the timer thread, the download callback and the toggle and
 * stop calls.
 */
package com.briralin.camera.common.shutter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.pd.picedit.minuspeople.MinusHandler;
import com.briralin.camera.R;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.cache2.FileItemCallback;
import com.briralin.camera.common.cache2.PhotoTakenReceiver;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.album.event.AlbumEventExtra;
import com.briralin.camera.ui.main.StoragePaths;
import com.lib.statistic.StatisticsFacade;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MinusPeopleShutter extends ShutterController {
    /**
     * Taken at construction so the worker task and the download callback can look up error
     * strings.
     */
    private Context appContext = CameraApplication.getInstance().getApplicationContext();

    /**
     * Drives onTick once per second during a countdown; stopTimer sets it to null and startTimer
     * builds a new one.
     */
    private ShutterTimer t;
    private MinusDownloadListener albumListener;
    /**
     * Saved paths of the downloaded shots in capture order; the merge task reads them after the
     * third download, and a reset does not clear them.
     */
    private String firstImagePath;
    private String secondImagePath;
    private String thirdImagePath;

    /**
     * Seconds per countdown. The timer's first tick fires at once, so the listener sees 5, 4, 3,
     * 2, 1, 0, and the shutter fires about five seconds after the countdown starts.
     */
    private final int initialCount = 6;
    /**
     * Number of the shot being captured, 1 to 3; 0 means no capture sequence is running.
     */
    private int shotIndex = 0;
    private int countdown;

    public MinusPeopleShutter() {
        if (albumListener == null) {
            albumListener = new MinusDownloadListener();
        }
        // The DownloadManager singleton calls this instance's listener for every finished download
        // from now on.
        DownloadManager.getInstance().addListener(albumListener);
    }

    /**
     * Acts on a download only while the recording flag is set. shotIndex decides which path slot
     * the file fills, so a download arriving while idle is ignored.
     */
    private class MinusDownloadListener extends FileItemCallback {
        @Override
        public void onDownloadSuccess(final FileItem fileItem) {
            super.onDownloadSuccess(fileItem);
            if(isRecording()) {
                // For shots 1 and 2, store the path, advance the index and restart the countdown
                // for the next shot. onTick stopped the timer when it triggered the camera.
                if (shotIndex == 1) {
                    shotIndex++;
                    firstImagePath = fileItem.getSavedPath();
                    startTimer();
                } else if (shotIndex == 2) {
                    shotIndex++;
                    secondImagePath = fileItem.getSavedPath();
                    startTimer();
                } else if (shotIndex == 3) {
                    if (listener != null) listener.onProcessing();
                    thirdImagePath = fileItem.getSavedPath();
                    shotIndex = 0;
                    AsyncExecutors.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                            String result;
                            MinusHandler minusHandler = new MinusHandler();
                            ArrayList<String> files = new ArrayList<>();
                            files.add(firstImagePath);
                            files.add(secondImagePath);
                            files.add(thirdImagePath);
                            // An empty or null result means the three photos were loaded. Any
                            // other text is logged and sent as the statistics value in the failure
                            // branch.
                            result = minusHandler.initMinusBitmap(files);
                            AppLogger.appendToLogFile("MinusHandler", result);
                            if(TextUtils.isEmpty(result)) {
                                Bitmap resultBitmap = minusHandler.handleMinusPeople();
                                // Output name is "Minus_" plus the formatted current time, with a
                                // .jpg extension, placed in StoragePaths.dcimDir.
                                String fileName = TimeUtil.formatTimestamp(System.currentTimeMillis());
                                String path = StoragePaths.dcimDir + "Minus_" + fileName + ".jpg";
                                // A picture that could not be saved is reported as a failed composite.
                                if(resultBitmap != null && saveBitmap(path, resultBitmap)) {
                                    // The bitmap is recycled once its JPEG has been written.
                                    resultBitmap.recycle();
                                    // The album event and onSaved fire only when the media scan
                                    // completes, and they pass the scanned path rather than the
                                    // local one.
                                    MediaInfoUtil.scanMediaFile(path, new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String s, Uri uri) {
                                            EventBus.getDefault().post(new AlbumEventExtra());
                                            if (listener != null) listener.onSaved(s);
                                        }
                                    });
                                    StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(),"CameraControlEvent","doShutter","minusSuccess");
                                }
                                else {
                                    if (listener != null) listener.onShutterResult(false, 769, appContext.getString(R.string.minus_people_mode_composite_fail));
                                    StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(),"CameraControlEvent","doShutter","minusFail");
                                }
                            }
                            else {
                                if (listener != null) listener.onShutterResult(false, 769, appContext.getString(R.string.minus_people_mode_composite_fail));
                                StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(),"CameraControlEvent","doShutter",result);
                            }
                            // Cleared in every outcome, after the listener has been told the
                            // result.
                            setRecording(false);
                        }
                    });
                }
            }
        }

        @Override
        public void onDownloadFailed(FileItem item, int errorCode) {
            super.onDownloadFailed(item, errorCode);
            AppLogger.appendToLogFile("debug_album", "downloadFailed name=" + item.getName());
            if (isRecording()) {
                if(listener!=null) listener.onShutterResult(false, 769, appContext.getString(R.string.download_fail));
                onShutterResult(false, -1, null);
            }
        }
    }

    @Override
    public void toggleShutter() {
        // Stopping resets all capture state, cancels every pending download and reports a false
        // result with no message.
        if(isRecording()) {
            shotIndex = 0;
            countdown = initialCount;
            setRecording(false);
            stopTimer();
            DownloadManager.getInstance().cancelAll();
            if(listener!=null) listener.onShutterResult(false, 769, null);
            StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(),"CameraControlEvent","doShutter","stopShutter_minus");
        }
        else {
            // Starting registers the photo receiver, moves shotIndex from 0 to 1 and begins the
            // first countdown.
            PhotoTakenReceiver.getInstance().register();
            // This is the first shot
            shotIndex++;
            countdown = initialCount;
            setRecording(true);
            startTimer();
            if(listener!=null) listener.onShutterResult(true, 769, null);
            StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(),"CameraControlEvent","doShutter","startShutter_minus");
        }
    }


    @Override
    public void onShutterResult(boolean ret, int cmd, String info) {
        if (!ret) {
            shotIndex = 0;
            countdown = initialCount;
            setRecording(false);
            stopTimer();
        }
    }

    @Override
    public void startRecording(int currentDuration) {
    }

    /**
     * The existing timer is reused, and startPeriodic cancels any running schedule first, so
     * repeated calls do not stack ticks.
     */
    private void startTimer() {
        if (t == null) {
            t = new ShutterTimer();
        }
        t.startPeriodic(1000);
    }

    private void stopTimer() {
        if (t != null) {
            t.stop();
            t = null;
        }
    }

    @Override
    public void stopRecording() {
        shotIndex = 0;
        countdown = initialCount;
        setRecording(false);
        stopTimer();
    }

    /**
     * Returns false if external storage is not mounted, if the file cannot be created or opened,
     * or if flushing fails. Any file already at the path is deleted first. A failure to close
     * still returns true.
     */
    private boolean saveBitmap(String path, Bitmap mBitmap) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }

        File file = new File(path);

        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            return false;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onTick() {
        if(listener != null) {
            countdown--;
            listener.onProgress(shotIndex, countdown);
            if (countdown == 0) {
                countdown = initialCount;
                stopTimer();
                cameraControl.triggerShutter(this);
            }
        }
    }
}
