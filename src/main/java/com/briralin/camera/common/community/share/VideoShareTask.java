/*
 * Prepares a video for sharing in the background and, once it is ready, either reports success or
 * queues an upload. prepare starts the work and sets the inherited preloaded flag when done. start
 * polls that flag on another thread and gives up after preloadTimeout with error 1004 on the main
 * thread; otherwise it picks a result path. URL-origin videos, direct-share options and
 * international regions skip the upload. Other videos reuse a matching stored share URL, or else
 * post addTask on the main thread, and that upload's outcome arrives in onUploadResult.
 */
package com.briralin.camera.common.community.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.briralin.camera.common.cache2.AlbumDownloadStore;
import com.briralin.camera.common.community.data.ServerUrlTemplate;
import com.briralin.camera.common.community.platform.PlatformShare;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.MediaThumbnailUtils;
import com.briralin.camera.main.RegionChecker;
import com.briralin.camera.ui.main.StoragePaths;

import java.io.File;

public class VideoShareTask extends ShareTask {
    public VideoShareTask(Context context, Argument argument, PlatformShare platformShare) {
        super(context, argument, platformShare);
    }

    @Override
    protected void prepare() {
        // For URL origin only a cover thumbnail is made from the existing cover URL; the
        // local-file branch below also records the duration.
        if (argument.getOrigin().equals(Argument.Origin.URL)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    generateThumbnail(shareInfo.getCoverUrl(), new MediaThumbnailUtils.ThumbnailCallback() {
                        @Override
                        public void onSuccess(String url) {
                            shareInfo.setCoverUrl(url);
                            preloaded = true;
                        }

                        @Override
                        public void onFailure() {
                            preloaded = false;
                        }
                    });
                }
            };

            AsyncExecutors.asyncExecutor.execute(task);
        }  else {
            // These cases need no thumbnail or duration, so preparation is marked done at once and
            // start finishes on its first check.
            if ((shareOptions != null && shareOptions.isDirectShareSupported())
                    || RegionChecker.isInternational(context)) {
                preloaded = true;
            } else {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // Duration is set before the thumbnail is saved, so it is stored even if
                        // thumbnail creation fails.
                        shareInfo.setDuration(getDuration());
                        MediaThumbnailUtils.saveVideoThumbnail(context, shareInfo.getLocalPath(), maxThumbSize, ".jpg",
                                new MediaThumbnailUtils.ThumbnailCallback() {
                                    @Override
                                    public void onSuccess(String url) {
                                        shareInfo.setCoverUrl(url);
                                        // preloaded is set only after the cover URL is stored and
                                        // fillThumbnailInfo has run, so start never proceeds
                                        // before them.
                                        fillThumbnailInfo();
                                        AppLogger.logDebugWithTag(TAG, "setWidthAndHeight : WIDTH = "
                                                + shareInfo.getWidth() + " Height = " + shareInfo.getHeight());
                                        preloaded = true;
                                    }

                                    @Override
                                    public void onFailure() {
                                        // Only a file inside the share directory is deleted; a
                                        // video elsewhere is kept. preloaded stays false, which
                                        // leaves start waiting until its timeout.
                                        if (shareInfo.getLocalPath().contains(StoragePaths.shareDir)) {
                                            File file = new File(shareInfo.getLocalPath());
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        }
                                        preloaded = false;
                                    }
                                });
                    }
                };

                AsyncExecutors.asyncExecutor.execute(task);
            }
        }
    }

    @Override
    public void start() {
        AsyncExecutors.asyncExecutor.execute(new Runnable() {

            // An anonymous class field is set when the object is built, so the timeout counts from
            // the start call, not from when the executor runs the task.
            long startTime = System.currentTimeMillis();

            @Override
            public void run() {
                boolean timedOut = false;
                // Polls every 200 ms, so a preloadTimeout of 3000 ms gives about 15 checks. An
                // interrupt is only logged, and polling goes on.
                while (true) {
                    if (preloaded) {
                        break;
                    }

                    try {
                        Thread.sleep(200);
                        AppLogger.logDebugWithTag(TAG, "------------- wait pre load --------------");

                        if (System.currentTimeMillis() - startTime > preloadTimeout) {
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onError(1004);
                                    }
                                }
                            });
                            timedOut = true;
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // timedOut stops a preload that finishes just after the timeout from reporting
                // success after error 1004 was already sent.
                if (preloaded && !timedOut) {
                    if (argument.getOrigin().equals(Argument.Origin.URL)
                            || (shareOptions != null && shareOptions.isDirectShareSupported())
                            || RegionChecker.isInternational(context)) {
                        notifySucceed();
                    } else {
                        // reuse a stored share URL if it starts like the VR share URL minus its last three characters
                        AlbumDownloadInfo albumDownloadInfo = AlbumDownloadStore.getInstance().findByLocalPath(shareInfo.getLocalPath());
                        // For a 40-character VR share URL, only its first 37 characters must
                        // match.
                        if (albumDownloadInfo != null
                                && !TextUtils.isEmpty(albumDownloadInfo.getShareUrl())
                                && albumDownloadInfo.getShareUrl()
                                .startsWith(WebUrls.getVrShareUrl()
                                        .substring(0,
                                                WebUrls.getVrShareUrl().length() - 3))) {
                            shareInfo.setShareUrl(albumDownloadInfo.getShareUrl());
                            notifySucceed();
                        } else {
                            // The upload is started on the main thread, and its result comes back
                            // through onUploadResult.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    addTask(Argument.FileType.VIDEO.ordinal());
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onUploadResult(ServerUrlTemplate template) {
        // Without a template, success is still reported and the share URL is left unchanged.
        if (template != null) {
            String url = template.getUrl();
            shareInfo.setShareUrl(url);
        }

        notifySucceed();
    }
}
