/*
 * Shares in two phases: prepare makes sure a usable cover exists, then start decides how the share
 * is delivered. For a URL origin, prepare builds a thumbnail from the cover url on a background
 * executor and puts its path into shareInfo; other origins count as preloaded at once. start polls
 * preloaded on another background thread. Once it is set, start posts shareInfo directly, reuses a
 * share url already stored for the local file, or queues an image upload on the main thread. The
 * server reply to that upload comes back through onUploadResult.
 */
package com.briralin.camera.common.community.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.briralin.camera.common.cache2.AlbumDownloadStore;
import com.briralin.camera.common.community.data.ServerUrlTemplate;
import com.briralin.camera.common.community.platform.PlatformShare;
import com.briralin.camera.common.community.platform.WeiboShare;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.MediaThumbnailUtils;
import com.briralin.camera.main.RegionChecker;

/**
 * 先生成缩略图，再开始分享
 */
public class PreloadShareTask extends ShareTask {
    public PreloadShareTask(Context context, Argument argument, PlatformShare shareOptions) {
        super(context, argument, shareOptions);
    }

    @Override
    protected void prepare() {
        // prepare is called from the ShareTask constructor after initShareInfo, so shareInfo and
        // argument are already set, but no field of this subclass is.
        if (argument.getOrigin().equals(Argument.Origin.URL)) {
            AsyncExecutors.asyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    generateThumbnail(shareInfo.getCoverUrl(),
                            new MediaThumbnailUtils.ThumbnailCallback() {

                                @Override
                                public void onSuccess(String path) {
                                    shareInfo.setCoverUrl(path);
                                    preloaded = true;
                                }

                                @Override
                                public void onFailure() {
                                    // A failed thumbnail leaves preloaded false, so start waits
                                    // out the timeout and reports 1004.
                                    preloaded = false;
                                }
                            });
                }
            });
        } else {
            preloaded = true;
        }
    }

    @Override
    public void start() {
        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            // Taken when start builds the Runnable, so time spent queued on the executor counts
            // toward preloadTimeout.
            long startedAt = System.currentTimeMillis();

            @Override
            public void run() {
                while (!preloaded) {
                    try {
                        Thread.sleep(200);
                        AppLogger.logDebugWithTag(TAG, "------------- wait pre load --------------");
                        // With the 10000 ms timeout and 200 ms sleeps, about 50 checks pass before
                        // error 1004 is posted to the main thread and the loop ends.
                        if (System.currentTimeMillis() - startedAt > preloadTimeout) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(1004);
                                }
                            });
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // False only after a timeout, in which case nothing more happens.
                if (preloaded) {
                    // Posts directly when the origin is URL or the region is international. It
                    // also does so when the platform can share directly and is either not Weibo or
                    // Weibo with a height of at least 4096.
                    if (argument.getOrigin().equals(Argument.Origin.URL)
                            || (shareOptions != null
                            && shareOptions.isDirectShareSupported()
                            && (!(shareOptions instanceof WeiboShare)
                            || (shareOptions instanceof WeiboShare
                            && argument.getHeight() >= 4096)))
                            || RegionChecker.isInternational(context)) {
                        notifySucceed();
                    } else {
                        AlbumDownloadInfo info = AlbumDownloadStore.getInstance().findByLocalPath(shareInfo.getLocalPath());
                        if (info != null
                                && !TextUtils.isEmpty(info.getShareUrl())
                                && info.getShareUrl().startsWith(WebUrls.getVrShareUrl().substring(0, WebUrls.getVrShareUrl().length() - 3))
                                && !argument.getPlatform().equals(Argument.Platform.WEIBO)) {
                            shareInfo.setShareUrl(info.getShareUrl());
                            notifySucceed();
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // addTask runs checkDoTask. For an image that goes through
                                    // WeiboPicUploader when the platform is Weibo and the height
                                    // is above 4096, and through the community server otherwise.
                                    addTask(Argument.FileType.IMAGE.ordinal());
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Called after submitShare gets code 1; the template's url becomes the share url before
     * shareInfo is posted.
     */
    @Override
    protected void onUploadResult(ServerUrlTemplate template) {
        shareInfo.setShareUrl(template.getUrl());
        notifySucceed();
    }
}
