/*
 * Detail handler for a FileItem held on the camera, shown from its HTTP path or alias, that can be
 * downloaded or deleted through the camera services. load sets the media fields, registers one
 * FileItemDownloadListener with both CameraFileControl and DownloadManager, checks
 * AlbumDownloadStore for an earlier saved copy and picks the render type. The listener matches
 * events to this item by HTTP path and updates fileItem, mediaPath and the activity's download
 * state. delete and save only start work, and their results arrive through the listener. release
 * unregisters the listener from both services and frees the share helper.
 */
package com.briralin.camera.ui.album.activity.detail;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.cache2.AlbumDownloadStore;
import com.briralin.camera.common.cache2.CameraFileControl;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.cache2.FileItemCallback;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.vrplayer.view.CustomCardboardView;

import java.io.File;

public class FileItemDetailHandler extends AlbumDetailHandler {

    /**
     * A matching start, failure or cancel event replaces this with the event's item instance, so
     * later checks see that instance's state.
     */
    private FileItem fileItem;
    private FileItemDownloadListener downloadListener;

    public FileItemDetailHandler(FileItem fileItem) {
        this.fileItem = fileItem;
    }

    @Override
    public void cancelDownload() {
        if (fileItem != null) {
            AppLogger.logDebugWithTag("debug_download", "cancel download on handler:" + this.fileItem, new Object[0]);
            DownloadManager.getInstance().removeItem(this.fileItem);
        }
    }

    @Override
    public void delete() {
        if (fileItem != null) {
            // Asks CameraFileControl to delete the item's file. The outcome comes back through the
            // listener: onDeleteSuccess logs a delete success and closes with result 1002, while
            // onDeleteFailed shows the delete-failed toast and closes.
            CameraFileControl.getInstance().deleteFile(fileItem);
        }
    }

    @Override
    public void save() {
        // An item counts as already downloaded when it is complete and its state is not NONE. This
        // is tested before the camera connection, so the toast appears even when disconnected.
        if (fileItem != null && fileItem.isComplete()
                && fileItem.getDownloadState() != FileItem.DownLoadState.NONE) {
            AppLogger.logDebugWithTag("debug_download", "already downloaded, "+ fileItem, new Object[0]);
            ToastUtils.showToast(activity, R.string.media_has_downloaded);
        } else if (!AppConfig.cameraConnected) {
            ToastUtils.showToast(activity, R.string.wifi_connect_failed_desc_default);
        } else if (fileItem != null) {
            // A waiting item is treated as already queued and is not added again.
            if (fileItem.isWaiting()) {
                ToastUtils.showToast(activity, R.string.media_has_downloading);
            } else {
                // The activity enters its downloading state before the item is queued in
                // DownloadManager.
                activity.onDownloadStarted();
                DownloadManager.getInstance().addItem(this.fileItem);
            }
        }
    }

    @Override
    public boolean load() {
        boolean loaded;
        if (fileItem != null) {
            loaded = true;
            isVideo = fileItem.isVideo();
            // mediaId is the item's stable id. The same id keys the
            // AlbumDownloadStore lookup in checkLocalFile.
            mediaId = fileItem.getStableId();
            activity.showMediaDate(fileItem.getDate().getTime());

            downloadListener = new FileItemDownloadListener();
            CameraFileControl.getInstance().registerController(downloadListener);
            // The same listener object goes to both services; release removes it from both.
            DownloadManager.getInstance().addListener(downloadListener);

            // Download state is shown if the item reports that it is downloading, or, only when
            // albumEntrance is 3, if DownloadManager already holds it.
            if(fileItem.isDownloading() || ( activity.albumEntrance == 3 && DownloadManager.getInstance().contains(fileItem))) {
                activity.onDownloadStarted();
            }

            if (fileItem != null) {
                if (isVideo) {
                    // A video with a valid HTTP path renders as VRVideo, otherwise as DualVRVideo.
                    // Videos play from the alias, pictures from the HTTP path.
                    if(fileItem.isHttpPathValid()){
                        activity.renderType = CustomCardboardView.RenderType.VRVideo;
                    }else{
                        activity.renderType = CustomCardboardView.RenderType.DualVRVideo;
                    }
                    mediaPath = fileItem.getAlias();
                } else {
                    activity.renderType = CustomCardboardView.RenderType.VRPicture;
                    mediaPath = fileItem.getHttpPath();
                }

                checkLocalFile();
            }
            // Width and height are always 0 here, unlike in the community and local handlers.
            activity.loadMedia(0, 0);
        } else {
            loaded = false;
            activity.finish();
        }
        return loaded;
    }

    @Override
    public void edit() {

    }

    @Override
    public void share() {

    }

    @Override
    public void release() {
        super.releaseShareHelper();
        if (downloadListener != null) {
            AppLogger.appendToLogFile("debug_album", "CameraMediaHandler destroy");
            CameraFileControl.getInstance().unregisterController(downloadListener);
            DownloadManager.getInstance().removeListener(downloadListener);
            // Nulling the field makes a second release skip the unregister calls.
            downloadListener = null;
        }
    }

    /**
     * Called from load. If the store entry's local file still exists, the item is marked fully
     * downloaded: its saved path is set, and its downloaded size is set to its file size. If the
     * file is gone, the entry is removed from the store.
     */
    private void checkLocalFile() {
        AlbumDownloadStore store = AlbumDownloadStore.getInstance();
        AlbumDownloadInfo info = store.loadById(fileItem.getStableId());
        if (info != null) {
            File f = new File(info.getLocalPath());
            if (f.exists()) {
                fileItem.setSavedPath(info.getLocalPath());
                fileItem.setDownloadedSize(fileItem.getFileSize());
            } else {
                store.deleteById(fileItem.getStableId());
            }
        }
    }

    /**
     * Each override calls FileItemCallback first, then acts only on events whose HTTP path equals
     * this item's.
     */
    class FileItemDownloadListener extends FileItemCallback {

        @Override
        public void onDownloadStart(FileItem item) {
            super.onDownloadStart(item);

            // Runs without posting to the UI thread; it changes only the item, not the screen.
            if(item.getHttpPath().equals(fileItem.getHttpPath())){
                fileItem = item;
                fileItem.setDownloadState(FileItem.DownLoadState.DOWNLOADING);
            }
        }

        @Override
        public void onDeleteSuccess(FileItem item) {
            super.onDeleteSuccess(item);
            // Normal and burst photos count as pictures; every other media type is logged as a
            // video.
            if (item.getMediaType().equals(FileItem.MediaType.NORMAL_PHOTO) ||
                    item.getMediaType().equals(FileItem.MediaType.BURST_PHOTO)) {
                StatisticsFacade.onEventWithKey(activity, "MediaDetailEvent", "delete", "deleteSuccess_Camera_Picture");
            } else {
                StatisticsFacade.onEventWithKey(activity, "MediaDetailEvent", "delete", "deleteSuccess_Camera_Video");
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.setResult(1002);
                    activity.finish();
                }
            });
        }

        @Override
        public void onDeleteFailed(FileItem item) {
            super.onDeleteFailed(item);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(activity, R.string.media_delete_failed);
                    activity.finish();
                }
            });
        }
        @Override
        public void onDownloadSuccess(FileItem item) {
            super.onDownloadSuccess(item);


            // On a matching update the saved path and size are copied over and the item is marked
            // SAVED. Playback then switches to the saved file.
            if(item.getHttpPath().equals(fileItem.getHttpPath())) {
                fileItem.setSavedPath(item.getSavedPath());
                fileItem.setDownloadedSize(item.getFileSize());
                fileItem.setDownloadState(FileItem.DownLoadState.SAVED);
                mediaPath = item.getSavedPath();
                // This call is made on the calling thread, while the failure path posts to the UI
                // thread.
                activity.onDownloadFinished(true);
                if (item.getMediaType().equals(FileItem.MediaType.NORMAL_PHOTO) ||
                        item.getMediaType().equals(FileItem.MediaType.BURST_PHOTO)) {
                    StatisticsFacade.onEventWithKey(activity, "MediaDetailEvent", "download", "downloadSuccess_Camera_Picture");
                } else {
                    StatisticsFacade.onEventWithKey(activity, "MediaDetailEvent", "download", "downloadSuccess_Camera_Video");
                }
            }
        }

        @Override
        public void onDownloadFailed(final FileItem item, int progress) {
            super.onDownloadFailed(item, progress);

            if(item.getHttpPath().equals(fileItem.getHttpPath())){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The item is swapped inside the posted Runnable, so fileItem changes only
                        // when the UI thread runs it.
                        fileItem = item;
                        activity.onDownloadFinished(false);
                    }
                });
            }
        }

        @Override
        public void onDownloadProgress(FileItem item, String fileName) {
            super.onDownloadProgress(item, fileName);

            if(item.getHttpPath().equals(fileItem.getHttpPath()) && item.getFileSize() != 0) {
                // Guarded by the fileSize != 0 check, so there is no division by zero.
                // Example: 50 bytes downloaded of 200 gives 50*100/200 = 25; the integer division
                // truncates. The activity is only notified when the value changes.
                int progress = (int) (item.getDownloadedSize() * 100 / item.getFileSize());
                if(activity.downloadProgress != progress){
                    activity.downloadProgress = progress;
                    activity.updateDownloadProgress();
                }
            }
        }

        @Override
        public void onDownloadCanceled(FileItem item) {
            super.onDownloadCanceled(item);

            // Unlike the other events, this one checks item for null. A cancel clears the
            // downloading flag, resets progress to 0 and redraws the progress.
            if(item != null && item.getHttpPath().equals(fileItem.getHttpPath())) {
                fileItem = item;
                activity.isDownloading = false;
                activity.downloadProgress = 0;
                activity.updateDownloadProgress();
            }
        }
    }
}
