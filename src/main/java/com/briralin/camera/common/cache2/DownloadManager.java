/*
 * Keeps a shared queue of FileItem downloads and fetches them one at a time into
 * StoragePaths.dcimDir, reporting each stage to registered FileItemCallback listeners. addItems
 * checks free storage, marks items WAIT and starts a QueueThread. That thread hands each waiting
 * item to a single-thread executor as a DownloadTask and waits on the volatile ready flag until
 * the task's network phase ends. A DownloadTask streams the body into a temporary file with a
 * range request, then renames it or runs ImageEffects.applyBlendMask on JPG photos, fetches a .imu
 * companion for MP4 videos, and passes the result to scanAndFinish. scanAndFinish asks the media
 * scanner to index the file, records it in AlbumDownloadStore and notifies success, while a
 * delayed main-thread message marks the item failed if the scan gives no answer within ten
 * seconds.
 */
package com.briralin.camera.common.cache2;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lib.statistic.StatisticsFacade;
import com.priberex.common.http.OkHttpManager;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.StorageUtils;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.video.combine.ImageEffects;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.album.event.AlbumEventExtra;
import com.briralin.camera.ui.main.StoragePaths;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Response;

/**
 * 会持续批量下载
 */
public class DownloadManager {
    /**
     * Shared queue. Every compound use, such as iteration, add-then-dedupe or an index lookup, is
     * done inside synchronized (items). Entries leave it through removeItem, removeFromList,
     * cancelAll or reset.
     */
    public volatile List<FileItem> items;
    private List<FileItemCallback> listeners;
    /**
     * Handshake between QueueThread and DownloadTask. The queue thread clears it before submitting
     * a task, then sleeps in 100 ms steps until the task sets it back to true. That happens on
     * every exit from download(), and in run() when the item is no longer queued.
     */
    private volatile boolean ready;
    /**
     * The item most recently handed to the executor by the queue thread; it is null once nothing
     * waiting is left.
     */
    private FileItem currentItem;
    private DownloadManager.QueueThread queueThread;
    /**
     * There is one worker thread, so tasks run one after another in submission order, even when
     * ready was released while a task is still renaming or scanning.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private static DownloadManager instance;
    private final int limit = 100;
    private final int notFoundCode = 404;
    private final String fileItemKey = "file_item";
    /**
     * Main-thread scan watchdog. scanAndFinish posts a delayed message whose what is the local
     * path's hashCode and whose data holds the item under fileItemKey. If the message fires, the
     * item is marked failed unless it is already SAVED or FAILED.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FileItem item = msg.getData().getParcelable(fileItemKey);
            if (item != null && item.getDownloadState() != FileItem.DownLoadState.SAVED && item.getDownloadState() != FileItem.DownLoadState.FAILED) {
                item.setDownloadState(FileItem.DownLoadState.FAILED);
                //scan failed is also a failed case, same process like download error.
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onDownloadFailed(item, 2);
                }
            }
        }
    };

    /**
     * Creates the single manager lazily, checking a second time inside the class lock before
     * constructing it.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }

        return instance;
    }

    private DownloadManager() {
        initLists();
    }

    private void initLists() {
        items = Collections.synchronizedList(new ArrayList<FileItem>());
        listeners = Collections.synchronizedList(new ArrayList<FileItemCallback>());
    }

    /**
     * Setting stopped only ends the queue loop at its next check; a task already on the executor
     * keeps running. Passing null to deleteTempFiles removes every temporary file in dcimDir.
     */
    public void reset() {
        if (queueThread != null && queueThread.isAlive()) {
            queueThread.stopped = true;
            queueThread = null;
        }
        failCount = 0;
        if (items != null) {
            items.clear();

            deleteTempFiles(null);
        }
    }

    /**
     * With a null or empty name, deletes every regular file ending in .tmp in dcimDir. Otherwise
     * it deletes only the first .tmp file whose name is the given name minus its last four
     * characters, an optional _N suffix from uniquePath, and tmpFileExtension. Example: VID_01.mp4
     * matches VID_01 or VID_01_3 followed by tmpFileExtension. The name must be at least four
     * characters long, or substring throws.
     */
    private void deleteTempFiles(String name) {
        File files = new File(StoragePaths.dcimDir);

        if (files.exists()) {
            File[] tmpFiles = files.listFiles();
            if (tmpFiles != null) {
                for (File f : tmpFiles) {
                    if (f.isFile() && f.getAbsolutePath().endsWith(".tmp")) {
                        if (TextUtils.isEmpty(name)) {
                            f.delete();
                        } else if (f.getName().matches(Pattern.quote(name.substring(0, name.length() - 4)) + "(_\\d+)?" + Pattern.quote(StoragePaths.tmpFileExtension))) {
                            f.delete();
                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * A listener already registered (by equals) is ignored, so each callback fires once per event.
     */
    public void addListener(FileItemCallback l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(FileItemCallback l) {
        listeners.remove(l);
    }


    public void addItem(FileItem item) {
        List<FileItem> its = new ArrayList<>();
        its.add(item);
        this.addItems(its);
    }

    /**
     * The storage check adds the sizes of incomplete queued items to the sizes of the new items.
     * Complete items are skipped entirely. If the sum passes free space, nothing from this call is
     * queued. Example: 300 MB pending plus new items of 500 MB and 400 MB against 1000 MB free:
     * 800 passes, 1200 fails. The first new item goes back to NONE, and listeners get failure code
     * 1 for the second.
     */
    public void addItems(List<FileItem> fileItems) {
        try {
            long totalSize = 0l;
            synchronized (items) {
                for (FileItem fi : items) {
                    if (!fi.isComplete()) {
                        totalSize += fi.getFileSize();
                    }
                }
            }

            List<FileItem> newItems = new ArrayList<>();
            for (FileItem fi : fileItems) {
                //clear state
                if (!fi.isComplete()) {
                    // An item already queued is not added again, and its size was counted in the
                    // first loop. Unless it is mid-download, it is set back to WAIT so the queue
                    // thread picks it again.
                    if (items.contains(fi)) {
                        if (fi.getDownloadState() != FileItem.DownLoadState.DOWNLOADING) {
                            fi.setDownloadState(FileItem.DownLoadState.WAIT);
                        }
                        continue;
                    }
                    totalSize += fi.getFileSize();
                    long availableSize = StorageUtils.getAvailableStorageSize();

                    if (totalSize > availableSize) {
                        for (FileItem i : newItems) {
                            i.setDownloadState(FileItem.DownLoadState.NONE);
                        }
                        for (int j = 0; j < listeners.size(); j++) {
                            listeners.get(j).onDownloadFailed(fi, 1);
                        }
                        ToastUtils.showToast(CameraApplication.getInstance().getBaseContext(), R.string.sdcard_storage_not_enough);
                        return;
                    }

                    fi.setDownloadState(FileItem.DownLoadState.WAIT);
                    newItems.add(fi);
                }
            }

            synchronized (items) {
                items.addAll(newItems);
                //去重
                FileItem.removeDuplicates(items);
                //add同一个视频的锁
                for (FileItem fi : items) {
                    // After deduplication, groupCount becomes the number of queued entries sharing
                    // this uniqueId. For example, two entries with the same id each get 2.
                    int count = 0;
                    for (FileItem i : items) {
                        if (fi.getUniqueId().equals(i.getUniqueId())) {
                            count++;
                        }
                    }
                    fi.setGroupCount(count);
                }
            }
            ensureThreadRunning();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeItem(FileItem item) {
        synchronized (items) {
            // The queued entry is found by equals and may be a different object from the caller's,
            // so both instances are marked NONE below.
            int index = items.indexOf(item);
            if (index != -1) {
                items.get(index).setDownloadState(FileItem.DownLoadState.NONE);
            }

            //mark as not dl so its thread can exit.
            item.setDownloadState(FileItem.DownLoadState.NONE);

            items.remove(item);
        }

        //need delete temp files, if item should be deleted, but can't remove on list,
        //because it's still running on queue thread when delete. so can't find the item from list.
        deleteTempFiles(item.getName());

        //when delete and it's paused, notify outside to stop and started the next pending one.
        notifyRemoved(item);
    }

    private void notifyRemoved(FileItem item) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDownloadCanceled(item);
        }
    }


    /**
     * The work is posted to the main thread. Every queued item gets NONE and groupCount 1, and
     * listeners receive onDownloadCanceled with null as the item. Then reset() ends the queue loop
     * and deletes all temporary files.
     */
    public void cancelAll() {
        AppLogger.logDebugWithTag("debug_download", "cancel all");

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (items) {
                    for (FileItem item : items) {
                        item.setDownloadState(FileItem.DownLoadState.NONE);
                        item.setGroupCount(1);
                    }

                    items.clear();
                    notifyRemoved(null);
                }

                reset();
            }
        });
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    /**
     * A new thread is started only when none is alive; a running one finds the new WAIT items on
     * its next pass.
     */
    private void ensureThreadRunning() {
        if (queueThread != null && queueThread.isAlive()) {
            return;
        }

        queueThread = new QueueThread();
        queueThread.start();
    }


    /**
     * Feeds the executor one item at a time through the ready handshake. It exits when nextItem
     * finds nothing waiting or when stopped is set, and on exit it reports the accumulated failure
     * count once.
     */
    class QueueThread extends Thread {

        private boolean stopped = false;

        public QueueThread() {
            super();
        }

        /**
         * Returns the first item in list order whose isWaiting() is true. Its downloaded size is
         * zeroed, so the range request starts at byte 0 and openOutputStream overwrites instead of
         * appending.
         */
        public FileItem nextItem() {
            if (items.size() == 0) {
                return null;
            } else {
                synchronized (items) {
                    for (FileItem fi : items) {
                        if (fi.isWaiting()) {
                            fi.setDownloadedSize(0l);
                            return fi;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void run() {
            super.run();

            ready = true;
            currentItem = null;
            while (!stopped) {
                //监听任务下载完毕注意修改标识符
                if (!ready) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Cleared before choosing; the submitted task sets it back, so only one item is in
                // its network phase at a time.
                ready = false;

                currentItem = nextItem();

                // Nothing waiting means the thread ends; addItems starts a new one when more work
                // arrives.
                if (currentItem == null) {
                    break;
                }

                DownloadTask task = new DownloadTask(currentItem);
                if (!executor.isShutdown()) {
                    executor.execute(task);
                }
            }

            // Shows one toast for all failures counted during this run of the queue, logs a
            // statistics event, then starts the count again from zero.
            if (failCount > 0) {
                ToastUtils.showToast(CameraApplication.getInstance(), CameraApplication.getInstance().getString(R.string.download_fail_count, failCount));
                StatisticsFacade.onEventWithKey(CameraApplication.getInstance().getApplicationContext(), "CameraAlbumEvent", "download", "downloadFailed");
                failCount = 0;
            }
        }

    }

    /**
     * Runs on the executor thread. It recounts groupCount against the current queue, because items
     * may have been added or removed since addItems.
     */
    private void markDownloading(FileItem item) {
        item.setDownloadState(FileItem.DownLoadState.DOWNLOADING);
        synchronized (items) {
            int count = 0;
            for (FileItem i : items) {
                if (item.getUniqueId().equals(i.getUniqueId())) {
                    count++;
                }
            }

            item.setGroupCount(count);
        }

        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDownloadStart(item);
        }
    }

    /**
     * Called once a second from the task's Timer thread, and once from the executor with an empty
     * speed when the item completes.
     */
    private void notifyProgress(FileItem item, String speed) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDownloadProgress(item, speed);
        }
    }

    /**
     * The calibration flag is one-shot. The first finished photo clears it and is reported as a
     * success at once, with no panorama metadata, scan, watchdog or database record.
     */
    private void scanAndFinish(FileItem item) {
        if (item != null && item.isPhoto()) {
            if (ProfilePrefs.getInstance().getBooleanWithDefault("is_calibration", false)) {
                ProfilePrefs.getInstance().putBoolean("is_calibration", false);
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onDownloadSuccess(item);
                }
                return;
            } else {
                MediaInfoUtil.applyPanoramaMetadataFromFile(item.getLocalPath());
            }
        }

        //scan too long use handler to protect anywhere on while.
        Message msg = handler.obtainMessage(item.getLocalPath().hashCode());
        Bundle bundle = new Bundle();
        bundle.putParcelable(fileItemKey, item);
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, 10000);

        MediaInfoUtil.scanMediaFile(item.getLocalPath(), new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                AppLogger.logDebugWithTag("debug_scan_file", "scan complete, path: " + path + " uri: " + uri);
                handler.removeMessages(path.hashCode());

                // A scan answer that comes after the watchdog set FAILED, or after the item was
                // set to NONE, does nothing. getTime() is in milliseconds, so 1,700,000,000,123 is
                // passed as 1,700,000,000 seconds.
                if (uri != null && item.getDownloadState() != FileItem.DownLoadState.FAILED && item.getDownloadState() != FileItem.DownLoadState.NONE) {
                    //update date added only one times.
                    MediaInfoUtil.updateDateAdded(uri, item.getDate().getTime() / 1000);

                    item.setDownloadState(FileItem.DownLoadState.SAVED);
                    saveToDatabase(item, item.getLocalPath());

                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onDownloadSuccess(item);
                    }

                    EventBus.getDefault().post(new AlbumEventExtra());
                }
            }
        });
    }

    /**
     * Saves or updates an AlbumDownloadStore record keyed by the item's stable id with its remote
     * and local paths; isDownloaded later reads it by that id.
     */
    private void saveToDatabase(FileItem item, String destPath) {
        AppLogger.logDebugWithTag("debug_download", "down item success, item path: " + item.getHttpPath() + ", destPath:" + destPath);
        AlbumDownloadInfo info = new AlbumDownloadInfo(item.getStableId(), item.getHttpPath(), destPath, null, AlbumDownloadStore.STATE_DOWNLOADING);
        AlbumDownloadStore.getInstance().saveOrUpdate(info);
    }

    /**
     * Failures since the queue thread last reported them. It grows only when
     * AppConfig.countFailures is set; otherwise each failure zeroes it.
     */
    private int failCount = 0;

    /**
     * Drops the item from the queue before marking it FAILED. Listeners get code 2, the same code
     * the scan watchdog uses; code 1 is used only for lack of storage in addItems.
     */
    private void onDownloadFailed(FileItem item) {
        if (AppConfig.countFailures) {
            failCount++;
        } else {
            failCount = 0;
        }
        removeFromList(item);
        item.setDownloadState(FileItem.DownLoadState.FAILED);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDownloadFailed(item, 2);
        }
    }

    /**
     * One download job. Its own Timer reports speed every second while run() fetches, finalizes
     * and hands off the item, and each return path out of run() cancels that timer.
     */
    class DownloadTask implements Runnable {
        private FileItem item;
        private TimerTask timerTask;
        private Timer timer;
        private long lastBytes;

        public DownloadTask(FileItem item) {
            this.item = item;
            timer = new Timer();

            timerTask = new TimerTask() {
                @Override
                public void run() {
                    reportSpeed();
                }
            };
        }

        public void reportSpeed() {
            // A zero baseline only records the current count, so no speed is reported until some
            // bytes have arrived.
            if (lastBytes == 0) {
                lastBytes = item.getDownloadedSize();
            } else {
                long currentTotal = item.getDownloadedSize();
                // Ticks are 1000 ms apart, so the delta is bytes per second. 1,572,864 is 1536 KB,
                // which is over 1024, so it shows 1.5MB/S. 2,048 gives 2KB/S. Exactly 1,024 is not
                // over 1024, so it gives 1024B/S. Zero or negative gives 0B/S.
                int speed = (int) (currentTotal - lastBytes);
                lastBytes = currentTotal;
                String speedValue = "";
                if (speed > 1024) {
                    if (speed / 1024 > 1024) {
                        double value = (speed / 1024.0) / 1024.0;
                        BigDecimal bd = new BigDecimal(value);
                        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                        speedValue = bd + "MB/S";
                    } else {
                        speedValue = (speed / 1024) + "KB/S";
                    }
                } else if (speed > 0) {
                    speedValue = speed + "B/S";
                } else {
                    speedValue = "0B/S";
                }

                item.setSpeed(speedValue);

                notifyProgress(item, speedValue);
            }
        }

        /**
         * Requests the file from the item's downloaded size onward and writes into the stream from
         * openOutputStream, counting bytes as they are written. It returns false on a failing
         * status, on a file that cannot be opened, or on an IOException. It also returns true when
         * the loop ends because the item left downloading state, so callers check isComplete().
         */
        public boolean download(FileItem item) {
            BufferedInputStream in = null;
            Response response = null;
            BufferedOutputStream out = null;

            try {
                response = OkHttpManager.getInstance().newRangeCall(item.getHttpPath(), item.getDownloadedSize()).execute();
                if ( !response.isSuccessful()) {
                    ready = true;
                    return false;
                }

                // Only an unknown size (0) is taken from Content-Length. A missing or non-numeric
                // header raises NumberFormatException and leaves the size at 0.
                if (item.getFileSize() == 0) {
                    try {
                        item.setFileSize(Long.valueOf(response.header("Content-Length")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                in = new BufferedInputStream(response.body().byteStream(), 32 * 1024);
                FileOutputStream fileOut = openOutputStream(item);
                if (fileOut == null) {
                    ready = true;
                    return false;
                }
                out = new BufferedOutputStream(fileOut, 32 * 1024);
                byte data[] = new byte[8 * 1024];

                // Resets the speed baseline to the starting offset so the first tick after this
                // measures only new bytes.
                lastBytes = item.getDownloadedSize();
                while (item.isDownloading()) {
                    int count = in.read(data);

                    if (count == -1) {
                        // At end of stream, both sizes are set to the larger of the two. For
                        // example, 1200 bytes read against a header of 1000 makes fileSize 1200,
                        // and 900 read against 1000 makes downloadedSize 1000.
                        if (item.getDownloadedSize() > item.getFileSize()) {
                            item.setFileSize(item.getDownloadedSize());
                        } else {
                            item.setDownloadedSize(item.getFileSize());
                        }
                        break;
                    }

                    long total = item.getDownloadedSize() + count;
                    item.setDownloadedSize(total);
                    //写入文件
                    out.write(data, 0, count);
                }

                out.flush();

                fileOut.close();
            } catch (IOException e) {
                e.printStackTrace();
                ready = true;
                return false;
            } finally {
                // ready is released on every exit, including success, so the queue thread may
                // submit the next item while this task still renames and scans. The executor
                // starts that task only after run() returns.
                ready = true;
                try {
                    if (response != null) {
                        response.body().close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        /**
         * Fetches the whole .imu companion from byte 0 into destPath plus .imu, replacing any
         * existing copy. A 404 counts as success, meaning there is no companion; any other failing
         * status or an IOException is a failure. Stopping because the item left downloading state
         * still returns true.
         */
        private boolean downloadImuFile(FileItem item, String destPath) {
            BufferedInputStream in = null;
            Response response = null;
            BufferedOutputStream out = null;
            boolean bool = false;
            try {
                response = OkHttpManager.getInstance().newRangeCall(item.getHttpPath() + ".imu", 0).execute();
                if ( !response.isSuccessful()) {
                    if (response.code() == notFoundCode) {
                        bool = true;
                    }

                    return bool;
                }

                in = new BufferedInputStream(response.body().byteStream(), 32 * 1024);
                File imuFile = new File(destPath + ".imu");
                if (imuFile.exists()) {
                    imuFile.delete();
                }

                FileOutputStream fileOut = null;
                // If the file cannot be created, the result stays false and the video is treated
                // as failed.
                if (imuFile.createNewFile()) {
                    fileOut = new FileOutputStream(imuFile, true);
                }
                if (fileOut == null) {
                    return bool;
                }

                out = new BufferedOutputStream(fileOut, 32 * 1024);
                byte data[] = new byte[8 * 1024];
                while (item.isDownloading()) {
                    int count = in.read(data);

                    if (count == -1) {
                        break;
                    }

                    out.write(data, 0, count);
                }

                out.flush();
                fileOut.close();

                bool = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (response != null) {
                        response.body().close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return bool;
        }

        /**
         * Returns prefix plus ext when that file does not exist. Otherwise it returns the first
         * free prefix_N plus ext, counting N up from 1. Example: if VID_01.tmp exists, the result
         * is VID_01_1.tmp, or VID_01_2.tmp if that is also taken.
         */
        public String uniquePath(String prefix, String ext) {
            String file = prefix + ext;
            File f = new File(file);
            if (!f.exists()) {
                return file;
            } else {
                prefix += "_";

                for (int i = 1; i < Integer.MAX_VALUE; i++) {
                    file = prefix + i + ext;
                    f = new File(file);
                    if (!f.exists()) {
                        return file;
                    }
                }
            }

            return file;
        }

        public FileOutputStream openOutputStream(FileItem item) {
            FileOutputStream out = null;

            File file = null;

            File files = new File(StoragePaths.dcimDir);

            if (!files.exists()) {
                files.mkdirs();
            }

            String prefix = null;

            // A local path set earlier is reopened, appended to only when bytes were already
            // fetched (a retry starts at byte 0 and rewrites it). Otherwise a new unique .tmp
            // path is built from the item name with its media extension removed. Only remote paths
            // ending in jpg, JPG, mp4 or MP4 get a path; any other returns null and the download
            // fails.
            if (!TextUtils.isEmpty(item.getLocalPath())) {
                prefix = item.getLocalPath();
            } else {
                if (item.getHttpPath().endsWith("jpg")) {
                    prefix = uniquePath(StoragePaths.dcimDir + item.getName().replace(".jpg", ""), StoragePaths.tmpFileExtension);
                } else if (item.getHttpPath().endsWith("JPG")) {
                    prefix = uniquePath(StoragePaths.dcimDir + item.getName().replace(".JPG", ""), StoragePaths.tmpFileExtension);
                } else if (item.getHttpPath().endsWith("mp4")) {
                    prefix = uniquePath(StoragePaths.dcimDir + item.getName().replace(".mp4", ""), StoragePaths.tmpFileExtension);
                } else if (item.getHttpPath().endsWith("MP4")) {
                    prefix = uniquePath(StoragePaths.dcimDir + item.getName().replace(".MP4", ""), StoragePaths.tmpFileExtension);
                }
            }

            if (prefix != null) {
                try {
                    file = new File(prefix);
                    if (file.exists()) {
                        out = new FileOutputStream(file, item.getDownloadedSize() > 0);
                    } else if (file.createNewFile()) {
                        out = new FileOutputStream(file, true);
                    } else {
                        return out;
                    }

                    // localPath is recorded only once a stream is open; run() later builds the
                    // final name from it, and removeItem or the cancel branch deletes it.
                    item.setLocalPath(prefix);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return out;
        }

        @Override
        public void run() {
            // The item may have been removed while it waited in the executor. download() never
            // runs then, so ready is released here instead.
            if (!items.contains(item)) {
                ready = true;
                timer.cancel();
                AppLogger.logDebugWithTag("debug_download", "ready to download item but not in list anymore. item:" + item.getHttpPath());
                return;
            }

            markDownloading(item);

            // A first tick at delay 0 only records the baseline.
            timer.schedule(timerTask, 0, 1000);//每间隔1000豪秒执行添加一次任务

            if (download(item)) {
                // A stopped item can still return true from download(); only a complete one is
                // finalized, and otherwise the task just cancels its timer.
                if (item.isComplete()) {
                    String destPath = null;
                    if (item.getName().endsWith("jpg") || item.getName().endsWith("JPG")) {
                        // tmpFileExtension is removed from the local path and the result is made
                        // unique with the jpg or mp4 extension. Any name not ending in jpg or JPG
                        // is handled as a video.
                        destPath = uniquePath(item.getLocalPath().replace(StoragePaths.tmpFileExtension, ""), StoragePaths.jpgExtension);
                    } else {
                        destPath = uniquePath(item.getLocalPath().replace(StoragePaths.tmpFileExtension, ""), StoragePaths.mp4Extension);
                    }
                    if (destPath != null) {
                        //不是校准就进行渐变叠合，直接更改名称
                        if (item.getName().endsWith("jpg") || item.getName().endsWith("JPG")) {
                            File i = new File(item.getLocalPath());
                            if (i.exists()) {
                                //校准不需要加渐变蒙版
                                if (ProfilePrefs.getInstance().getBooleanWithDefault("is_calibration", false)) {
                                    i.renameTo(new File(destPath));
                                } else {
                                    // The bundled mask is copied to blendMaskFile and applied with
                                    // the fixed values 5760 and 2880. If that fails, the unmasked
                                    // temporary file is renamed to destPath so the photo is still
                                    // kept.
                                    FileUtils.copyRawToFile(StoragePaths.blendMaskFile,
                                            R.raw.normal_blend_mask);
                                    boolean result = ImageEffects.applyBlendMask(item.getLocalPath(),
                                            destPath,
                                            StoragePaths.blendMaskFile,
                                            5760,
                                            2880);
                                    if (result) {
                                        i.delete();
                                    } else {
                                        i.renameTo(new File(destPath));
                                    }
                                }
                            }
                        } else {
                            File i = new File(item.getLocalPath());
                            i.renameTo(new File(destPath));
                        }

                        //下载IMU文件
                        if (item.getName().endsWith("mp4") || item.getName().endsWith("MP4")) {
                            // A failed companion fetch fails the whole video. onDownloadFailed
                            // drops and marks the item, then the renamed video and any partial
                            // .imu file are deleted.
                            if (!downloadImuFile(item, destPath)) {
                                onDownloadFailed(item);
                                File i = new File(destPath);
                                if (i.exists()) {
                                    i.delete();
                                }
                                File imuPart = new File(destPath + ".imu");
                                if (imuPart.exists()) {
                                    imuPart.delete();
                                }
                                timerTask.cancel();
                                timer.cancel();
                                return;
                            }
                        }

                        item.setLocalPath(destPath);
                        item.setSavedPath(destPath);
                    }

                    // Membership is checked again because removeItem or cancelAll may have dropped
                    // the item during download or renaming. In that case the finished files are
                    // deleted and listeners get onDownloadCanceled.
                    if (item.isComplete() && items.contains(item)) {
                        AppLogger.logDebugWithTag("debug_download", "handled and success.");

                        //handle success
                        notifyProgress(item, "");

                        //fire item done
                        scanAndFinish(item);

                        // scanAndFinish only starts the asynchronous scan, so the item leaves the
                        // queue before its success is reported.
                        removeFromList(item);
                    } else {
                        AppLogger.logDebugWithTag("debug_download", "handled but cancelled.");
                        item.setDownloadState(FileItem.DownLoadState.NONE);
                        item.setDownloadedSize(0l);

                        File f = new File(item.getLocalPath());
                        if (f.exists()) {
                            f.delete();
                        }

                        //删除IMU文件
                        File imu = new File(item.getLocalPath() + ".imu");
                        if (imu.exists()) {
                            imu.delete();
                        }

                        // Clearing the path makes a re-queued item get a fresh unique temporary
                        // file from openOutputStream.
                        item.setLocalPath("");
                        notifyRemoved(item);
                    }
                }
            } else {
                onDownloadFailed(item);
            }

            timerTask.cancel();
            timer.cancel();

        }
    }

    /**
     * Drops the item by equals without changing its state or notifying listeners.
     */
    public void removeFromList(FileItem item) {
        synchronized (items) {
            items.remove(item);
        }
    }

    /**
     * id is the record key. A record whose file no longer exists is deleted, and the item is
     * reported as not downloaded.
     */
    public boolean isDownloaded(long id) {
        AlbumDownloadInfo info = AlbumDownloadStore.getInstance().loadById(id);
        if (info != null) {
            File f = new File(info.getLocalPath());
            if (!f.exists()) {
                AlbumDownloadStore.getInstance().deleteById(id);
            } else {
                return true;
            }
        }
        return false;
    }

    public boolean contains(FileItem item) {
        return items.contains(item);
    }
}
