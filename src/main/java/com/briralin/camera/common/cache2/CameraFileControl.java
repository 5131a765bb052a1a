/*
 * Keeps a list of the media files on the camera's card and deletes files there, reporting results
 * to registered FileItemCallback controllers. startLoading queues a root DirectoryListTask, and a
 * FileControlThread takes one task at a time from taskQueue, sends its listing or delete command
 * through SettingsManager, and waits until actionComplete is true again. Replies arrive in onReply
 * or onError: a listing response is attached to currentTask and parsed on a single-thread
 * executor, where the root listing queues one InitMediaListTask per matching folder and counts it
 * in directoryCount, and each folder task adds items to fileItems and decrements the count. When
 * the count reaches zero, download states are merged in, the list is sorted and onLoadComplete
 * fires. A broadcast receiver reloads, or flags a pending change, on capture and card events, and
 * release tears everything down once the last controller unregisters.
 */
package com.briralin.camera.common.cache2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.main.StoragePaths;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages file listing and deletion on the camera.
 */

public class CameraFileControl implements CameraMessageListener {
    /**
     * Lazily built singleton; release sets it back to null, so the next getInstance builds a fresh
     * instance with a new receiver, queue and executor.
     */
    private static CameraFileControl instance;
    private static final String TAG = CameraFileControl.class.getSimpleName();
    /**
     * Parses the timestamp part of each listing entry into FileItem dates; only the executor's
     * listing tasks use it.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Task whose camera command is in flight. The control thread sets it, the reply callbacks read
     * it to match replies, and setActionComplete(true) clears it.
     */
    private FileTask currentTask;
    private FileControlThread controlThread;
    /**
     * FIFO of pending work, drained by the control thread; the root listing appends one folder
     * task per media folder while a load runs.
     */
    private LinkedBlockingQueue<FileTask> taskQueue;
    private List<FileItemCallback> controllers;
    private Pattern mediaDirPattern;
    /**
     * Folder listings still outstanding in the current load: incremented per matching folder in
     * the root listing and decremented at the end of each parseListing, so the load finishes when
     * it returns to zero.
     */
    private int directoryCount;

    /**
     * A single thread, so listing responses are parsed one at a time in arrival order. Once
     * release shuts it down, the reply callbacks drop listing responses.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Synchronized wrapper; code that iterates it holds its lock, as getDisplayFileItems and
     * getFilesByUniqueId do.
     */
    public List<FileItem> fileItems = Collections.synchronizedList(new ArrayList<>());
    //receive broadcast
    private ActionReceiver receiver;
    /**
     * Gate for the control thread: false while a camera command awaits its reply, and the thread
     * polls the next task only when it is true.
     */
    private volatile boolean actionComplete;
    /**
     * Set only by release and cleared by startLoading; while true, onInitFileListComplete sends no
     * callbacks.
     */
    private boolean stopped;//no loading flag
    /**
     * Set when a capture or card event arrives and no controller wants an immediate reload;
     * startLoading and a start_video_record broadcast clear it.
     */
    private boolean photoPending = false;
    /**
     * True from startLoading until the last folder of the load is parsed; it makes startLoading a
     * no-op meanwhile, and cancelTasks and release reset it.
     */
    private volatile boolean initializing = false;

    /**
     * Private, so getInstance is the only way to build one; the receiver is registered here and
     * unregistered only by release.
     */
    private CameraFileControl() {
        AppLogger.logDebugWithTag("debug_file", "-------init---------");
        initFields();
        registerActionReceiver();
    }

    private void initFields() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        currentTask = null;
        // Used with find(), so any listing key containing three digits followed by MEDIA counts as
        // a media folder.
        mediaDirPattern = Pattern.compile("[0-9]{3}MEDIA");
        controllers = Collections.synchronizedList(new ArrayList<>());
        taskQueue = new LinkedBlockingQueue<>();
        actionComplete = false;
    }

    /**
     * The null check keeps a second call from registering a second receiver; ActionReceiver tests
     * the same action names again.
     */
    private void registerActionReceiver() {
        if (receiver == null) {
            receiver = new ActionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(AppPackageNames.withPrefix("start_video_record"));
            filter.addAction(AppPackageNames.withPrefix("video_record_complete"));
            filter.addAction(AppPackageNames.withPrefix("photo_taken"));
            filter.addAction(AppPackageNames.withPrefix("sdcard_format_done"));
            filter.addAction(AppPackageNames.withPrefix("exit_sdformat"));
            filter.addAction(AppPackageNames.withPrefix("sd_card_status"));
            filter.addAction(AppPackageNames.withPrefix("mvrecover_view_update"));
            CameraApplication.getInstance().getApplicationContext()
                    .registerReceiver(receiver, filter);
        }
    }

    /**
     * Nulling the field lets this run twice without unregistering the same receiver again, which
     * Android rejects with an exception.
     */
    private void unregisterActionReceiver() {
        if (receiver != null) {
            CameraApplication.getInstance().getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls share one instance.
     */
    public static CameraFileControl getInstance() {
        if (instance == null) {
            synchronized (CameraFileControl.class) {
                if (instance == null) {
                    instance = new CameraFileControl();
                }
            }
        }
        return instance;
    }

    /**
     * Duplicates, judged by equals through contains, are logged and ignored, so each controller
     * hears every callback once.
     */
    public void registerController(FileItemCallback controller) {
        if (!controllers.contains(controller)) {
            controllers.add(controller);
            AppLogger.appendToLogFile("debug_album", "CameraFileControlUtil registerController:" + controller);
        } else {
            AppLogger.appendToLogFile("debug_album", "CameraFileControlUtil registerController failed:" + controller);
        }
    }

    /**
     * Removing the last controller calls release, which discards this instance; later users must
     * call getInstance again rather than keep this reference.
     */
    public void unregisterController(FileItemCallback controller) {
        AppLogger.appendToLogFile("debug_album", "CameraFileControlUti unregisterController:" + controller);
        controllers.remove(controller);
        if (controllers.size() == 0) {
            AppLogger.appendToLogFile("debug_album", "CameraFileControlUti list size 0, stop!");
            release();
        }
    }

    /**
     * Does nothing while a load is running. Otherwise it notifies controllers, resets the load
     * state and queues the root listing of the camera's DCIM folder.
     */
    public void startLoading() {
        if (!initializing) {
            for (int i = 0; i < controllers.size(); i++) {
                controllers.get(i).onLoadStart();
            }
            stopped = false;//no loading flag
            // Opening the gate also clears currentTask, so replies to an earlier command no longer
            // match and the thread can poll the root task at once.
            setActionComplete(true);
            // Emptied before the reload, so callers see an empty list until onLoadComplete.
            fileItems.clear();
            directoryCount = 0;
            photoPending = false;
            initializing = true;
            FileTask task = new DirectoryListTask("/tmp/fuse_d/DCIM/");
            if (task != null) {
                taskQueue.add(task);
            }
            ensureControlThread();
        }
    }

    /**
     * Removes the item from the download queue if it is waiting, downloading or paused, then
     * queues a delete unless the queue already holds an equal task.
     */
    public void deleteFile(FileItem fileItem) {
        if (fileItem.isWaiting() || fileItem.isDownloading() || fileItem.isPaused()) {
            DownloadManager.getInstance().removeItem(fileItem);
        }
        DeleteTask deleteTask = new DeleteTask(fileItem);
        if (taskQueue.isEmpty() || !taskQueue.contains(deleteTask)) {
            // DeleteTask.getAction returns the item's action, so this DELETE mark is what routes
            // the task into dispatchTask's delete branch.
            fileItem.setAction(FileItem.Action.DELETE);
            taskQueue.add(deleteTask);
        }
        ensureControlThread();
    }

    /**
     * Cancels queued tasks and stops the control thread.
     */
    public void cancelTasks() {
        // The list and controllers are kept and nothing is notified; the running thread stops at
        // its next loop check, and a command already sent still gets its reply.
        if (taskQueue != null) {
            taskQueue.clear();
        }
        if (controlThread != null && controlThread.isAlive()) {
            controlThread.stopRequested = true;
            controlThread = null;
        }
        initializing = false;
    }

    /**
     * Full teardown: stops the queue and thread, shuts the executor, drops controllers, items,
     * memory thumbnails and the receiver, and forgets the singleton.
     */
    public void release() {
        if (taskQueue != null) {
            taskQueue.clear();
        }

        if (controlThread != null && controlThread.isAlive()) {
            controlThread.stopRequested = true;
            controlThread = null;
        }

        // After shutdown the reply callbacks skip listing responses instead of handing them to a
        // closed executor.
        executor.shutdown();
        controllers.clear();
        AppLogger.appendToLogFile("debug_album", "CameraFileControlutil mControllerList.clear");
        fileItems.clear();
        initializing = false;
        setActionComplete(true);
        // Blocks any folder result still being parsed from reaching controllers.
        stopped = true;//no loading
        ThumbnailCache.clearMemoryCache();
        unregisterActionReceiver();
        instance = null;
    }

    /**
     * Synchronized so the flag and currentTask change together; passing true ends the current
     * command and clears currentTask, so a late reply fails the currentTask checks.
     */
    private synchronized void setActionComplete(boolean var) {
        Log.d("debug_action", "setActionComplete: state=" + var);
        actionComplete = var;
        if (var) { currentTask = null; }
    }

    private synchronized boolean isActionComplete() {
        return actionComplete;
    }

    /**
     * Synchronized on this instance, the same lock the thread holds when it decides to stop, so a
     * task queued just then is not stranded without a thread.
     */
    private synchronized void ensureControlThread() {
        // A thread that has decided to stop takes no more tasks, even while it is still alive.
        if (controlThread == null || !controlThread.isAlive() || controlThread.stopRequested) {
            controlThread = new FileControlThread();
            controlThread.start();
        }
    }

    /**
     * Runs once per media folder and once for an empty or failed root listing. Only when
     * directoryCount reaches zero does it merge download states, sort by date and call onLoadComplete.
     */
    private synchronized void onInitFileListComplete() {
        AppLogger.appendToLogFile("debug_album", "onInitFileListComplete and isStop = "
                + stopped + "mDirectoryCount = " + directoryCount +
                " and mControllerList.size = " + controllers.size()
                + " and list = " + fileItems);
        // Cleared before the controllers hear of the result, so a reload they ask for at once is not ignored.
        if (directoryCount == 0) {
            initializing = false;
        }
        if (!stopped) {
            // Reopens the gate after each folder, so the control thread can send the next folder
            // listing before the whole load is done.
            setActionComplete(true);
            if (directoryCount == 0) {
                // Holds the download list's lock while iterating it; indexOf relies on FileItem
                // equality to find the listed copy of each download.
                synchronized (DownloadManager.getInstance().items) {
                    for (FileItem fileItem : DownloadManager.getInstance().items) {
                        int index = fileItems.indexOf(fileItem);
                        if (index != -1) {
                            fileItems.get(index).setDownloadState(fileItem.getDownloadState());
                        }
                    }
                }
                // Sorted once after all folders are in, so folder order and the reverse walk in
                // parsing do not affect the final order.
                FileItem.sortByDate(fileItems);
                for (int i = 0; i < controllers.size(); i++) {
                    controllers.get(i).onLoadComplete();
                }
            }
        }
    }

    /**
     * deleted is true when the camera reports a delete succeeded. The download record and list
     * entry are dropped and onDeleteSuccess is fired. On failure only onDeleteFailed is fired.
     */
    private void notifyDeleteResult(boolean deleted, FileItem fileItem) {
        // currentTask is read here for the path and stable id, so the caller must not clear it
        // first; the saved-download record is dropped only for items with an HTTP path.
        if (deleted) {
            if (!TextUtils.isEmpty(currentTask.getFileItem().getHttpPath())) {
                AlbumDownloadStore.getInstance().deleteById(currentTask.getFileItem().getStableId());
            }
            if (DownloadManager.getInstance().items.contains(fileItem)) {
                DownloadManager.getInstance().removeFromList(fileItem);
            }
            // Dropped from the list before callbacks run, so controllers that re-read getFileItems
            // no longer see the deleted item.
            fileItems.remove(fileItem);
            for (int i = 0; i < controllers.size(); i++) {
                controllers.get(i).onDeleteSuccess(fileItem);
            }
        } else {
            for (int i = 0; i < controllers.size(); i++) {
                controllers.get(i).onDeleteFailed(fileItem);
            }
        }
    }

    @Override
    public void onReply(CameraMessage cameraMessage, JSONObject resp) {
        // Delete and listing replies are acted on only when they belong to currentTask; any other
        // command is ignored.
        switch (cameraMessage.getCommand()) {
            case 1281: // delete
                // notifyDeleteResult reads currentTask, so it must run before
                // setActionComplete(true) clears it.
                if (!(currentTask instanceof DeleteTask)) {
                    break;
                }
                notifyDeleteResult(true, currentTask.getFileItem());
                setActionComplete(true);
                break;
            case 1282: // listing
                FileTask listingTask = currentTask;
                // The reply's param must equal the string dispatchTask sent, directory plus " -D
                // -S", so a stale reply for another directory is dropped.
                if (listingTask == null || !(listingTask.getDirectory() + " -D -S").equals(cameraMessage.getParam("param"))) {
                    break;
                }
                // The gate stays closed here; the task reopens it on the executor once parsing is
                // done, so the next command waits for the parse.
                listingTask.setResponse(resp);
                if (executor.isShutdown()) {
                    break;
                }
                executor.execute(listingTask);
                break;
            case 1283:
                // On this command the instance only re-registers itself as SettingsManager's event
                // listener.
                SettingsManager.getInstance().setEventListener(CameraFileControl.this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(CameraMessage cameraMessage, JSONObject resp) {
        AppLogger.logDebugWithTag("debug_file", "onReceiveErrorMessage, message: " + cameraMessage.getCommand());
        switch (cameraMessage.getCommand()) {
            case 1282: // listing
                FileTask failedTask = currentTask;
                if (failedTask == null || !(failedTask.getDirectory() + " -D -S").equals(cameraMessage.getParam("param"))) {
                    break;
                }
                // A null response makes the task treat the directory as empty: the root load
                // finishes with what it has, and a folder task still decrements directoryCount.
                failedTask.setResponse(null);
                if (executor.isShutdown()) {
                    break;
                }
                executor.execute(failedTask);
                break;
            case 1281: // delete
                // A delete error with no delete task in flight is ignored; otherwise controllers
                // get onDeleteFailed and the gate reopens.
                if (!(currentTask instanceof DeleteTask)) {
                    break;
                }
                notifyDeleteResult(false, currentTask.getFileItem());
                setActionComplete(true);
                break;
            default:
                break;
        }
    }

    /**
     * run is empty because the camera command is sent in dispatchTask and the result is handled in
     * onReply or onError.
     */
    class DeleteTask extends FileTask {

        private FileItem fileItem;

        public DeleteTask(FileItem fileItem) {
            this.fileItem = fileItem;
        }

        @Override
        public void run() {
        }

        @Override
        public FileItem getFileItem() {
            return fileItem;
        }

        @Override
        public FileItem.Action getAction() {
            return fileItem.getAction();
        }
    }

    /**
     * Lists the camera's DCIM root and turns each media folder found into a queued
     * InitMediaListTask.
     */
    class DirectoryListTask extends FileTask {
        private JSONObject response;
        private String directory;

        private String bytesPattern = "bytes\\|";

        public DirectoryListTask(String directory) {
            this.directory = directory;
        }

        /**
         * Every path ends in onInitFileListComplete or in reopening the gate, so a missing, empty
         * or malformed response never leaves the control thread waiting.
         */
        private void handleResponse(JSONObject response) {
            if (response == null) {
                onInitFileListComplete();
                return;
            }
            try {
                AppLogger.appendToLogFile("debug_file", "receive directory command response, json: " + response);
                JSONArray listing = response.getJSONArray("listing");
                if (listing == null || listing.length() == 0) {
                    onInitFileListComplete();
                    return;
                }
                // Each entry's first key is its name; a key such as 100MEDIA becomes the folder
                // /tmp/fuse_d/DCIM/100MEDIA.
                for (int i = listing.length() - 1; i >= 0; --i) {
                    JSONObject pair = listing.getJSONObject(i);
                    Iterator<String> keys = pair.keys();
                    if (keys.hasNext()) {
                        String key = keys.next();

                        if (mediaDirPattern.matcher(key).find()) {
                            String dir = "/tmp/fuse_d/DCIM/" + key;
                            AppLogger.appendToLogFile("debug_file", "add InitMediaListTask in Queue, dir: " +  dir);
                            taskQueue.add(new InitMediaListTask(dir));
                            directoryCount++;
                        }
                    }
                    // Index 0 is the last pass of the backward loop, so all folder tasks are
                    // queued before the gate reopens; with no matching folder the load finishes at
                    // once.
                    if (i == 0) {
                        setActionComplete(true);
                        ensureControlThread();
                        if (directoryCount == 0) {
                            onInitFileListComplete();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onInitFileListComplete();
            }
        }

        @Override
        public void setResponse(JSONObject response) {
            this.response = response;
        }

        @Override
        public void run() {
            handleResponse(response);
        }

        @Override
        public FileItem.Action getAction() {
            return FileItem.Action.LISTING;
        }

        @Override
        public String getDirectory() {
            return directory;
        }
    }

    /**
     * listing file items of each dir
     */
    class InitMediaListTask extends FileTask {
        private JSONObject response;
        private String directory;

        private String bytesPattern = "bytes\\|";
        private String bytePattern = "byte\\|";

        public InitMediaListTask(String directory) {
            this.directory = directory;
        }

        /**
         * A null response or JSON error adds nothing, but the count is still decremented.
         */
        private void parseListing(String directory, JSONObject response) {
            if (response != null) {
                try {
                    AppLogger.appendToLogFile("debug_album", "InitMediaList directory = " + directory + " json = " + response);
                    JSONArray listing = response.getJSONArray("listing");
                    for (int i = listing.length() - 1; i >= 0; --i) {
                        JSONObject pair = listing.getJSONObject(i);
                        String filename = pair.keys().next();
                        // Splits an entry's value into size and timestamp on "bytes|"; if that
                        // yields one piece it retries on the singular "byte|", so a value like "1
                        // byte|..." still gives the size 1.
                        String[] fileInfo = pair.getString(filename).split(bytesPattern);
                        if (fileInfo != null && fileInfo.length == 1) {
                            fileInfo = pair.getString(filename).split(bytePattern);
                        }
                        try {
                            if (filename.endsWith("mp4") || filename.endsWith("MP4")) {
                                addVideoItem(directory, filename, fileInfo, fileItems);
                            } else if (filename.endsWith("jpg") || filename.endsWith("JPG")) {
                                addPhotoItem(directory, filename, fileInfo, fileItems);
                            } else {
                                Log.d(TAG, "unknown file extension");
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Decremented on every path, including null and failed responses, so the count can
            // return to zero and the load can finish.
            directoryCount--;
        }

        /**
         * Keeps only names whose first four characters equal one of the two StoragePaths prefixes;
         * a name shorter than four throws, and parseListing skips it.
         */
        public void addPhotoItem(String directory, String filename, String[] fileInfo, List<FileItem> target) {
            String filePre = filename.substring(0, 4);
            if (filePre.equals(StoragePaths.ydxjPrefix) || filePre.equals(StoragePaths.yivrPrefix)) {
                String remotePath = (directory + filename).replace("/tmp/fuse_d/DCIM/",
                        SettingsManager.getDcimUrl());

                FileItem photoItem = new FileItem();
                photoItem.setName(filename);
                photoItem.setPath(directory + filename);
                photoItem.setHttpPath(remotePath);
                photoItem.setThumbUrl(remotePath + "?type=thumb");
                photoItem.setAlias(remotePath + "?type=screen");
                if (filename.contains("_C")) {
                    // Burst shots drop the last 16 characters of the remote path. All shots of one
                    // burst then share an id, which getDisplayFileItems and getFilesByUniqueId
                    // rely on.
                    photoItem.setUniqueId(remotePath.substring(0, remotePath.length() - 16));
                    photoItem.setMediaType(FileItem.MediaType.BURST_PHOTO);
                } else {
                    photoItem.setUniqueId(remotePath);
                    photoItem.setMediaType(FileItem.MediaType.NORMAL_PHOTO);
                }
                if (fileInfo != null) {
                    photoItem.setFileSize(Long.valueOf(fileInfo[0].trim()));
                    // The date from the leading YYYY-MM-DD becomes the integer YYYY*10000 + MM*100
                    // + DD, so later dates give larger numbers; bad digits give 0.
                    String dayStr = fileInfo[1].substring(8,10);
                    String monthStr = fileInfo[1].substring(5,7);
                    String yearStr = fileInfo[1].substring(0,4);
                    try {
                        int year = Integer.valueOf(yearStr) * 10000;
                        int month = year + Integer.valueOf(monthStr) * 100;
                        int day = month + Integer.valueOf(dayStr);
                        photoItem.setModifiedTime(day);
                    } catch (Exception e) {
                        e.printStackTrace();
                        photoItem.setModifiedTime(0);
                    }
                    try {
                        // A timestamp that does not fit the format leaves the date unset, but the
                        // item is still added.
                        photoItem.setDate(dateFormat.parse(fileInfo[1]));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // A saved-download record whose local file is gone is deleted; otherwise the item
                // is marked SAVED with that local path.
                AlbumDownloadInfo albumInfo = AlbumDownloadStore.getInstance()
                        .loadById(photoItem.getStableId());

                if (albumInfo != null) {
                    File f = new File(albumInfo.getLocalPath());
                    if (!f.exists()) {
                        AlbumDownloadStore.getInstance().deleteById(photoItem.getStableId());
                    } else {
                        photoItem.setSavedPath(albumInfo.getLocalPath());
                        photoItem.setDownloadState(FileItem.DownLoadState.SAVED);
                    }
                }
                target.add(photoItem);
            }
        }

        /**
         * Names containing _thm or starting with QUICK_ are skipped; names starting with YITL_ are
         * typed as timelapse, the rest as normal video.
         */
        public void addVideoItem(String directory, String filename, String[] fileInfo, List<FileItem> target) {
            if (filename.contains("_thm") || filename.startsWith("QUICK_")) {
                return;//ignore
            }
            String remotePath = (directory + filename).replace("/tmp/fuse_d/DCIM/",
                    SettingsManager.getDcimUrl());
            FileItem videoItem = new FileItem();
            videoItem.setUniqueId(remotePath);
            if (filename.startsWith("YITL_")) {
                videoItem.setMediaType(FileItem.MediaType.TIMELAPASE_VIDEO);
            } else {
                videoItem.setMediaType(FileItem.MediaType.NORMAL_VIDEO);
            }
            videoItem.setName(filename);
            videoItem.setPath(directory + filename);
            videoItem.setHttpPath(remotePath);

            // replace() rewrites every ".mp4" in the path. For ".../A.MP4" the alias is
            // ".../A_thm.MP4" and the thumbnail URL is ".../A_thm.THM". A mixed-case extension
            // gets neither.
            if (remotePath.endsWith(".mp4")) {
                videoItem.setAlias(remotePath.replace(".mp4", "_thm.mp4"));
                videoItem.setThumbUrl(remotePath.replace(".mp4", "_thm.THM"));
            } else if (remotePath.endsWith(".MP4")) {
                videoItem.setAlias(remotePath.replace(".MP4", "_thm.MP4"));
                videoItem.setThumbUrl(remotePath.replace(".MP4", "_thm.THM"));
            }
            if (fileInfo != null) {
                // Same size and yyyymmdd date handling as for photos, with 0 when the date digits
                // do not parse.
                videoItem.setFileSize(Long.valueOf(fileInfo[0].trim()));
                String dayStr = fileInfo[1].substring(8,10);
                String monthStr = fileInfo[1].substring(5,7);
                String yearStr = fileInfo[1].substring(0,4);
                try {
                    int year = Integer.valueOf(yearStr) * 10000;
                    int month = year + Integer.valueOf(monthStr) * 100;
                    int day = month + Integer.valueOf(dayStr);
                    videoItem.setModifiedTime(day);
                } catch (Exception e) {
                    e.printStackTrace();
                    videoItem.setModifiedTime(0);
                }
                try {
                    videoItem.setDate(dateFormat.parse(fileInfo[1]));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Same saved-download check as for photos: stale records are deleted, live ones mark
            // the item SAVED.
            AlbumDownloadInfo albumInfo = AlbumDownloadStore.getInstance()
                    .loadById(videoItem.getStableId());

            if (albumInfo != null) {
                File f = new File(albumInfo.getLocalPath());
                if (!f.exists()) {
                    AlbumDownloadStore.getInstance().deleteById(videoItem.getStableId());
                } else {
                    videoItem.setSavedPath(albumInfo.getLocalPath());
                    videoItem.setDownloadState(FileItem.DownLoadState.SAVED);
                }
            }
            target.add(videoItem);
        }

        @Override
        public void run() {
            parseListing(directory, response);
            onInitFileListComplete();
        }

        @Override
        public String getDirectory() {
            return directory;
        }

        @Override
        public void setResponse(JSONObject response) {
            this.response = response;
        }

        @Override
        public FileItem.Action getAction() {
            return FileItem.Action.LISTING;
        }
    }

    /**
     * + Dequeue a task from the task queue
     * + Dispatch by action
     */
    class FileControlThread extends Thread {

        /**
         * Set by cancelTasks and release from other threads and by the loop itself when the queue
         * is empty, hence volatile.
         */
        private volatile boolean stopRequested;

        public FileControlThread() {
            super.setName("FileControlThread");
            stopRequested = false;
        }

        @Override
        public void run() {
            // Thread.run does nothing here since no Runnable was passed to the constructor.
            super.run();

            // Opens the gate when nothing is in flight, so a fresh thread does not wait forever on
            // a flag left false.
            if (currentTask == null) {
                setActionComplete(true);
            }
            AppLogger.logDebugWithTag("debug_file", "-------FileControlThread---------isStop:" + stopRequested);
            while (!stopRequested) {
                if (taskQueue != null && taskQueue.size() > 0) {
                    AppLogger.logDebugWithTag("debug_file", "-------FileControlThread---------Queue size:" + taskQueue.size());
                    // While a command awaits its reply, the loop checks again every 150 ms instead
                    // of sending the next task.
                    if (isActionComplete()) {
                        currentTask = taskQueue.poll();//may be null
                        dispatchTask(currentTask);
                    } else {
                        try {
                            TimeUnit.MILLISECONDS.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Decided under the lock ensureControlThread takes, so a task queued meanwhile gets a new thread.
                    synchronized (CameraFileControl.this) {
                        if (taskQueue == null || taskQueue.isEmpty()) {
                            stopRequested = true;
                        }
                    }
                }
            }
        }

        /**
         * A LISTING task closes the gate and sends the directory with " -D -S", the same string
         * the reply handlers compare with the reply's param.
         */
        public void dispatchTask(FileTask task) {
            if (task == null) {
                Log.w("debug_action", "dispatchByAction:: task is null");
                return;
            }
            switch (task.getAction()) {
                case LISTING:
                    AppLogger.logDebugWithTag("debug_action", "listing action");
                    setActionComplete(false);
                    SettingsManager.getInstance().listDirectory((task.getDirectory() + " -D -S"), CameraFileControl.this);
                    break;
                // Only items whose HTTP path starts with the DCIM URL and that have a local path
                // get a camera delete command; for others the gate stays open and no delete
                // callback is sent.
                case DELETE:
                    AppLogger.logDebugWithTag("debug_action", "delete action");
                    FileItem item = task.getFileItem();
                    if (DownloadManager.getInstance().items != null) {
                        DownloadManager.getInstance().removeFromList(item);
                    }
                    if (item.getHttpPath().startsWith(SettingsManager.getDcimUrl())) {
                        AppLogger.logDebugWithTag("debug_action", "delete item:" + item.getPath());
                        if (!TextUtils.isEmpty(item.getPath())) {
                            //delete cache
                            ThumbnailCache.removeFromMemory(item.getStableId());
                            setActionComplete(false);
                            SettingsManager.getInstance().deleteFile(task.getFileItem().getPath(),
                                    CameraFileControl.this);
                        }
                    } else if (item.getHttpPath().startsWith("http://cloud.example")) {
                        AppLogger.logDebugWithTag("debug_action", "delete Cloud File");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns a new list so callers can iterate or change it without holding fileItems' lock;
     * empty when nothing is loaded.
     */
    public List<FileItem> getFileItems() {
        List<FileItem> fileList = new ArrayList<>();
        if (fileItems == null || fileItems.isEmpty()) {
            return fileList;
        }
        fileList.addAll(fileItems);
        return fileList;
    }

    /**
     * Keeps an item only when its id does not contain the id of the last kept item, starting from
     * the "first" placeholder. Three burst shots sharing id X in a row give one entry; a different
     * id after them is kept.
     */
    public List<FileItem> getDisplayFileItems() {
        List<FileItem> list = new ArrayList<>();
        String lastId = "first";
        if (fileItems == null || fileItems.isEmpty()) {
            return list;
        }
        synchronized (fileItems) {
            for (FileItem item : fileItems) {
                if (!item.getUniqueId().contains(lastId)) {
                    list.add(item);
                    lastId = item.getUniqueId();
                }
            }
        }
        AppLogger.appendToLogFile("debug_album", "getDisplayListFileItem list = " + list);
        return list;
    }


    /**
     * Passing a burst id returns every shot of that burst.
     */
    public List<FileItem> getFilesByUniqueId(String uniqueId) {
        List<FileItem> fileList = new ArrayList<>();
        if (fileItems == null || fileItems.isEmpty()) {
            return fileList;
        }
        synchronized (fileItems) {
            for (FileItem item : fileItems) {
                if (uniqueId.equals(item.getUniqueId())) {
                    fileList.add(item);
                }
            }
        }
        AppLogger.appendToLogFile("debug_album", "getPhotoFileByType = " + uniqueId + " and list = " + fileList);
        return fileList;
    }

    /**
     * Counts every item, including each shot of a burst, unlike getDisplayFileItems.
     */
    public int getFileCount() {
        return fileItems.size();
    }

    /**
     * Handles capture and card broadcasts: card removal cancels work and empties the list, and
     * other events reload now or set photoPending.
     */
    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((AppPackageNames.withPrefix("video_record_complete").equals(action))
                    || (AppPackageNames.withPrefix("photo_taken").equals(action))
                    || (AppPackageNames.withPrefix("sdcard_format_done").equals(action))
                    || (AppPackageNames.withPrefix("exit_sdformat").equals(action))
                    || (AppPackageNames.withPrefix("sd_card_status").equals(action))
                    || (AppPackageNames.withPrefix("mvrecover_view_update").equals(action))) {
                String status = SettingsManager.getInstance().getString("sd_card_status");
                // Card removal clears the list without any controller callback, and cancelTasks
                // resets initializing so a later startLoading can run.
                if (status.equals("remove")) {
                    cancelTasks();
                    fileItems.clear();
                    return;
                }
                // With no controllers nothing happens, not even photoPending.
                if (controllers.size() > 0) {
                    boolean reloadNow = false;
                    for (Iterator<FileItemCallback> iterator = controllers.iterator(); iterator.hasNext(); ) {
                        FileItemCallback callback = iterator.next();
                        // Reloads at once only if some controller is locked and not paused.
                        // Otherwise the change is flagged for a later load.
                        if (callback.locked && !callback.isPaused()) {
                            reloadNow = true;
                            break;
                        }
                    }
                    AppLogger.appendToLogFile("debug_album", "receive photo taken : " + reloadNow);
                    if (reloadNow) {
                        startLoading();
                    } else {
                        photoPending = true;
                    }
                }
            } else if ((AppPackageNames.withPrefix("start_video_record").equals(action))) {
                photoPending = false;
            }
        }
    }

    public boolean isPhotoPending() {
        return photoPending;
    }
}
