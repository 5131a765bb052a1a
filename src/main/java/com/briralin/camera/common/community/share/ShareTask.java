/*
 * Base for share tasks that upload a file to the community server and register it as a share. The
 * constructor empties the share cache directory, copies the Argument into a new ShareInfo and then
 * calls the subclass's prepare; a subclass's start may call addTask. addTask keeps only the newest
 * type and runs it through checkDoTask unless a run is busy. Images go through requestUploadUrl,
 * uploadMediaFile and submitShare, and large Weibo images through WeiboPicUploader. Other types go
 * through VideoUploader, uploadThumb and submitShare. The callbacks share shareStatus and
 * cancelled: failures set status back to idle and report an error code, and a cancelled run calls
 * checkDoTask instead of reporting.
 */
package com.briralin.camera.common.community.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.priberex.common.http.FileUploader;
import com.priberex.common.http.ProgressResultCallback;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.api.CommunityUrls;
import com.briralin.camera.common.community.data.Marker;
import com.briralin.camera.common.community.data.ServerUrlTemplate;
import com.briralin.camera.common.community.platform.PlatformShare;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.community.model.LoginManager;
import com.briralin.camera.common.community.model.ShareInfo;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.MediaThumbnailUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class ShareTask {
    public static final String TAG = ShareTask.class.getName();

    public static int maxMediaSize = 1200;
    public static int maxThumbSize = 600;
    /**
     * Milliseconds a subclass's start may wait for preloaded before giving up.
     */
    protected static long preloadTimeout = 10000;

    /**
     * addTask starts work only while idle; checkDoTask marks a run busy, and completion, failure
     * and pause paths set it back to idle.
     */
    private static int STATUS_IDLE = 1000;
    private static int STATUS_BUSY = 1002;

    public ShareInfo shareInfo;
    public Argument argument;
    public Context context;
    public PlatformShare shareOptions;
    public ShareController.ShareListener callback;
    public long startTime;
    public long finishTime;
    /**
     * Set by cancel and cleared by checkDoTask when a new run starts. Callbacks that find it set
     * call checkDoTask instead of reporting progress, results or errors.
     */
    private boolean cancelled = false;
    /**
     * Set by the subclass's prepare, possibly from another thread, and polled by its start.
     */
    protected boolean preloaded = false;

    private int shareStatus = STATUS_IDLE;
    /**
     * Upload targets: for images all three come from the getMediaUrl reply; for videos thumbUrl
     * and urlId come from VideoUploader. urlId is what submitShare sends.
     */
    private String mediaUrl;
    private String thumbUrl;
    private String urlId;
    /**
     * Holds at most one type, because addTask clears it before adding.
     */
    private List<Integer> pendingTypes = new ArrayList<>();
    private VideoUploader videoUploader;
    private WeiboPicUploader imageUploader;

    /**
     * initShareInfo must run before prepare, since subclasses read shareInfo there; prepare also
     * runs before any subclass constructor body.
     */
    public ShareTask(Context context, Argument argument, PlatformShare shareOptions) {
        this.context = context;
        this.argument = argument;
        this.shareOptions = shareOptions;

        clearCache();
        initShareInfo();
        prepare();
    }

    /**
     * Argument fields land in ShareInfo fields of other names: tags json in description, source
     * path in cover url. A URL origin's path goes to shareUrl, a local one to localPath.
     */
    private void initShareInfo() {
        shareInfo = new ShareInfo(ShareInfo.ResourceType.valueOf(argument.getFileType().name()));
        shareInfo.setType(ShareInfo.Type.valueOf(argument.getOrigin().name()));
        if (argument.getOrigin().equals(Argument.Origin.URL)) {
            shareInfo.setShareUrl(argument.getFilePath());
        } else {
            shareInfo.setLocalPath(argument.getFilePath());
        }
        shareInfo.setDescription(argument.getTagsJson());
        shareInfo.setCaption(argument.getCaption());
        shareInfo.setTitle(argument.getDescription());
        shareInfo.setMemo(argument.getMemo());
        shareInfo.setCoverUrl(argument.getSourcePath());
        shareInfo.setDuration(argument.getDuration());
    }

    /**
     * Deletes the entries directly inside the share cache directory so each task starts with an
     * empty cache.
     */
    private void clearCache() {
        File shareCache = FileUtils.getShareCacheDir(context);
        File[] files = shareCache.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    protected abstract void prepare();

    /**
     * Stores the width and height that submitShare sends.
     */
    protected void fillThumbnailInfo() {
        shareInfo.setWidth(getWidth());
        shareInfo.setHeight(getHeight());
    }

    protected void generateThumbnail(String path, MediaThumbnailUtils.ThumbnailCallback callback) {
        MediaThumbnailUtils.loadShareThumbnail(context, path, ".jpg", callback);
    }

    public void setCallback(ShareController.ShareListener callback) {
        this.callback = callback;
    }

    /**
     * A new type replaces any pending one. While busy, the type is only stored; it runs when a
     * cancelled run's callback calls checkDoTask.
     */
    protected void addTask(int type) {
        if (pendingTypes.size() > 0) {
            pendingTypes.clear();
        }
        pendingTypes.add(type);

        AppLogger.logDebugWithTag(TAG, "NEW TASK Type : " + type + " shareStatus = " + shareStatus);
        // 每次分享只能 同时 开始 分享 视频或图片,如果在分享中，跳过
        if (shareStatus == STATUS_IDLE) {
            checkDoTask();
        }
    }

    /**
     * Takes the single pending type, or goes idle when there is none. Resetting cancelled keeps
     * the new run from looking cancelled to its own callbacks.
     */
    private void checkDoTask() {
        AppLogger.logDebugWithTag(TAG, "checkDoTask : size = " + pendingTypes.size());
        if (pendingTypes.size() <= 0) {
            shareStatus = STATUS_IDLE;
            return;
        }

        int type = pendingTypes.get(0);
        pendingTypes.clear();
        startTime = System.currentTimeMillis();
        shareStatus = STATUS_BUSY;
        cancelled = false;
        Argument.FileType currentType = argument.getFileType();
        // Example: an image for Weibo with height 5000 goes to shareLargeImage, and one with
        // height 4096 to requestUploadUrl. Any non-image type goes to uploadMedia.
        if (Argument.FileType.IMAGE.ordinal() == type) {
            if (argument.getPlatform() == Argument.Platform.WEIBO
                    && argument.getHeight() > 4096) {
                shareLargeImage();
            } else {
                requestUploadUrl(type);
            }
        } else {
            uploadMedia(type);
        }
    }

    public abstract void start();

    /**
     * Subscribers receive the ShareInfo itself, posted from the main thread.
     */
    public void notifySucceed() {
        AppLogger.logDebugWithTag(TAG, "notifyBuildSucceed TYPE = " + argument.getFileType());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                org.greenrobot.eventbus.EventBus.getDefault().post(shareInfo);
            }
        });
    }

    /**
     * The reply's result object must hold mediaUrl, thumbUrl and urlId. A null reply, a missing
     * result object or a missing key ends the run with 1006.
     */
    protected void requestUploadUrl(final int type) {
        CommunityHttpClient client = new CommunityHttpClient();
        client.getMediaUrl(String.valueOf(type), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (cancelled) {
                    checkDoTask();
                    return;
                }

                if (response == null) {
                    shareStatus = STATUS_IDLE;
                    if (callback != null) {
                        callback.onError(1006);
                    }
                    return;
                }

                CommunityHttpClient.logSuccess("getUploadUrl", statusCode, headers, response);
                String resp = response.toString();
                if (resp != null && resp.length() > 0) {
                    try {
                        JSONObject rootObj = new JSONObject(resp);
                        JSONObject resultObj = rootObj.optJSONObject("result");
                        if (resultObj == null) {
                            shareStatus = STATUS_IDLE;
                            if (callback != null) {
                                callback.onError(1006);
                            }
                            return;
                        }

                        mediaUrl = resultObj.getString("mediaUrl");
                        thumbUrl = resultObj.getString("thumbUrl");
                        urlId = resultObj.getString("urlId");
                        startUpload(type);
                    } catch (Exception e) {
                        e.printStackTrace();
                        shareStatus = STATUS_IDLE;
                        if (callback != null) {
                            callback.onError(1006);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable t) {
                super.onFailure(statusCode, headers, errorResponse, t);
                CommunityHttpClient.logFailure("getUploadUrl", statusCode, headers, errorResponse, t);
                onBuildFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A token error logs the user out and reports 1011; any other JSON failure reports
                // 1002 through onBuildFailed.
                if (errorResponse != null && CommunityUrls.isTokenError(errorResponse.optInt("code"))) {
                    LoginManager.getInstance().logout();
                    shareStatus = STATUS_IDLE;
                    if (callback != null) {
                        callback.onError(1011);
                    }
                } else {
                    onBuildFailed();
                }
            }
        });
    }

    /**
     * URL shares report empty strings. A video rotated 90 or 270 swaps its dimensions, so a
     * 1920x1080 video with rotation 90 reports width 1080 and height 1920.
     */
    public String getWidth() {
        String width = "";
        if (shareInfo.getType().equals(ShareInfo.Type.URL)) {
            width = "";
        } else {
            if (shareInfo.getResourceType().equals(ShareInfo.ResourceType.VIDEO)) {
                String displayAdjustments = MediaThumbnailUtils.getVideoRotation(shareInfo.getLocalPath());
                if (cz.msebera.android.httpclient.util.TextUtils.isEmpty(displayAdjustments)
                        || !(displayAdjustments.equals("90") || displayAdjustments.equals("270"))) {
                    width = String.valueOf((int) MediaThumbnailUtils.getVideoWidth(shareInfo.getLocalPath()));
                } else {
                    width = String.valueOf((int) MediaThumbnailUtils.getVideoHeight(shareInfo.getLocalPath()));
                }
            } else {
                width = String.valueOf(MediaThumbnailUtils.getImageWidth(shareInfo.getLocalPath()));
            }
        }
        return width;
    }

    /**
     * Mirrors getWidth: the rotation check picks the video's width as height for 90 or 270.
     */
    public String getHeight() {
        String height = "";
        if (shareInfo.getType().equals(ShareInfo.Type.URL)) {
            height = "";
        } else {
            if (shareInfo.getResourceType().equals(ShareInfo.ResourceType.VIDEO)) {
                String orientation = MediaThumbnailUtils.getVideoRotation(shareInfo.getLocalPath());
                if ("90".equals(orientation) || "270".equals(orientation)) {
                    height = String.valueOf((int) MediaThumbnailUtils.getVideoWidth(shareInfo.getLocalPath()));
                } else {
                    height = String.valueOf((int) MediaThumbnailUtils.getVideoHeight(shareInfo.getLocalPath()));
                }
            } else {
                height = String.valueOf(MediaThumbnailUtils.getImageHeight(shareInfo.getLocalPath()));
            }
        }

        return height;
    }

    /**
     * URL shares report 0.
     */
    public int getDuration() {
        return shareInfo.getType().equals(ShareInfo.Type.URL) ? 0 : shareInfo.getDuration();
    }

    /**
     * Progress spans the video and the thumbnail as one total. Example: with a 90 MB video and a
     * 10 MB thumbnail, totalSize is 100 MB, and video progress 50 becomes 50 * 90 / 100 = 45.
     */
    private void uploadMedia(final int type) {
        File vs = new File(shareInfo.getLocalPath());
        final long videoSize = vs.length();
        File tbs = new File(shareInfo.getCoverUrl());
        final long thumbSize = tbs.length();
        AppLogger.logDebugWithTag(TAG, "UPLOAD MEDIA SIZE : mediaSize = " + videoSize + " thumbSize = " + thumbSize);

        final long totalSize = videoSize + (Argument.FileType.IMAGE.ordinal() == type ? 0 : thumbSize);
        if (videoUploader == null) {
            videoUploader = new VideoUploader();
        }
        videoUploader.upload(type, vs, new VideoUploader.VideoUploadListener() {
            @Override
            public void onSuccess(String thumbUrl, String mediaUrl) {
                ShareTask.this.thumbUrl = thumbUrl;
                // The second value VideoUploader returns becomes urlId, the id submitShare sends.
                ShareTask.this.urlId = mediaUrl;
                if (cancelled) {
                    checkDoTask();
                } else {
                    uploadThumb(type, tbs, videoSize, totalSize);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (!cancelled) {
                    onUploadProgress((int) ((progress * videoSize) / totalSize));
                }
            }

            @Override
            public void onError() {
                if (cancelled) {
                    checkDoTask();
                    return;
                }
                shareStatus = STATUS_IDLE;
                if (callback != null) {
                    callback.onError(1008);
                }
            }

            // A pause counts as finished: status goes idle and onPaused is reported, so a new
            // addTask can start.
            @Override
            public void onPaused() {
                shareStatus = STATUS_IDLE;
                if (callback != null) {
                    callback.onPaused();
                }
            }
        });
    }

    /**
     * Image path: totalSize is just the file size, so 300 KB written of 1200 KB reports 25.
     */
    private void uploadMediaFile(final int type) {
        File vs = new File(shareInfo.getLocalPath());
        long videoSize = vs.length();
        File tbs = new File(shareInfo.getCoverUrl());
        long thumbSize = tbs.length();
        AppLogger.logDebugWithTag(TAG, "UPLOAD MEDIA SIZE : mediaSize = " + videoSize + " thumbSize = " + thumbSize);
        argument.getFileType();

        final long totalSize = videoSize + (Argument.FileType.IMAGE.ordinal() == type ? 0 : thumbSize);
        FileUploader.getInstance().upload(mediaUrl, vs, new ProgressResultCallback() {
            @Override
            public void onSuccess(Object result) {
                onUploadSucceeded((String) result);
            }

            @Override
            public void onProgress(long bytesWritten, long totalBytes, boolean isDone) {
                if (!cancelled) {
                    double progress = bytesWritten * 1.0 * 100 / totalSize;
                    onUploadProgress((int) progress);
                }
            }

            // The uploaded file's returned url is not used; submitShare sends the urlId from
            // getMediaUrl.
            public void onUploadSucceeded(String url) {
                if (cancelled) {
                    checkDoTask();
                } else {
                    submitShare(type);
                }
            }

            @Override
            public void onError(String errorMessage) {
                AppLogger.appendToLogFile("debug_share", "upload share fail, error:" + errorMessage);
                if (cancelled) {
                    checkDoTask();
                    return;
                }
                shareStatus = STATUS_IDLE;
                if (callback != null) {
                    callback.onError(1010);
                }
            }
        });
    }

    private void uploadThumb(final int type, File tbs, final long videoSize, final long totalSize) {
        FileUploader.getInstance().upload(ShareTask.this.thumbUrl, tbs, new ProgressResultCallback() {
            @Override
            public void onSuccess(Object result) {
                onUploadSucceeded((String) result);
            }

            @Override
            public void onProgress(long bytesWritten, long totalBytes, boolean isDone) {
                if (!cancelled) {
                    // Continues after the video's share; in the example above, 5 MB of thumbnail
                    // written gives (90 + 5) * 100 / 100 = 95.
                    double progress = (videoSize + bytesWritten) * 100.0 / totalSize;
                    onUploadProgress((int) progress);
                }
            }

            public void onUploadSucceeded(String url) {
                if (cancelled) {
                    checkDoTask();
                } else {
                    submitShare(type);
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (cancelled) {
                    checkDoTask();
                    return;
                }
                shareStatus = STATUS_IDLE;
                if (callback != null) {
                    callback.onError(1009);
                }
            }
        });
    }

    private void onUploadProgress(int progress) {
        if (callback != null) {
            callback.onProgress(progress);
        }
    }

    protected abstract void onUploadResult(ServerUrlTemplate result);

    private void startUpload(int type) {
        uploadMediaFile(type);
    }

    /**
     * Registers the uploaded media with the community. A missing memo is replaced by a fixed
     * string. Every outcome except a cancel returns status to idle.
     */
    private void submitShare(final int type) {
        CommunityHttpClient client = new CommunityHttpClient();
        client.shareToCommunity(
                urlId,
                String.valueOf(type),
                shareInfo.getDescription(),
                shareInfo.getCaption(),
                shareInfo.getMemo() == null ? "Example Camera" : shareInfo.getMemo(),
                String.valueOf(argument.getPlatform().ordinal()),
                shareInfo.getWidth(),
                shareInfo.getHeight(),
                "" + shareInfo.getDuration(),
                argument.getShareText(),
                argument.getTitle(),
                argument.getSubtitle(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (cancelled) {
                            checkDoTask();
                            return;
                        }
                        CommunityHttpClient.logSuccess("addMediaShare", statusCode, headers, response);
                        // The -1 defaults make a null reply fall into the error branch.
                        int result = -1;
                        int code = -1;
                        if (response != null) {
                            code = response.optInt("code");
                            result = response.optInt("result");
                        }

                        // Only code 1 counts as success; code and result are handed to
                        // onUploadResult as strings.
                        if (code == 1) {
                            onUploadResult(new ServerUrlTemplate(
                                    String.valueOf(code),
                                    String.valueOf(result)));
                            finishTime = System.currentTimeMillis();
                        } else {
                            if (callback != null) {
                                callback.onError(1006);
                            }
                            AppLogger.appendToLogFile(TAG, "Request data error : code = " + code + "  result = " + result);
                        }
                        shareStatus = STATUS_IDLE;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content) {
                        // A non-JSON success body is only logged; no callback is called.
                        super.onSuccess(statusCode, headers, content);
                        AppLogger.logDebug("success data err" + new String(content));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        super.onFailure(statusCode, headers, res, t);
                        CommunityHttpClient.logFailure("addMediaShare", statusCode, headers, res, t);
                        shareStatus = STATUS_IDLE;
                        if (callback != null) {
                            callback.onError(1006);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        AppLogger.appendToLogFile("addMediaShare", "statusCode = " + statusCode + " errorMessage = " + (errorResponse == null ? "null" : errorResponse.toString()));
                        shareStatus = STATUS_IDLE;
                        if (callback != null) {
                            callback.onError(1006);
                        }
                    }
                });
    }

    /**
     * Large Weibo images bypass the community upload. Completion does not reach onUploadResult; it
     * returns to idle and posts a Marker.
     */
    private void shareLargeImage() {
        if (imageUploader == null) {
            imageUploader = new WeiboPicUploader(context);
        }
        imageUploader.uploadImage(shareInfo.getLocalPath(),
                shareInfo.getMemo(), argument.getPrivacy(), new WeiboPicUploader.WeiboUploadListener() {
                    @Override
                    public void onProgress(int progress) {
                        onUploadProgress(progress);
                    }

                    @Override
                    public void onComplete() {
                        // Completion is reported only by posting a Marker on EventBus, not through
                        // callback.
                        shareStatus = STATUS_IDLE;
                        org.greenrobot.eventbus.EventBus.getDefault().post(new Marker());
                    }

                    @Override
                    public void onError() {
                        onBuildFailed();
                    }

                    @Override
                    public void onPaused() {
                        shareStatus = STATUS_IDLE;
                        if (callback != null) {
                            callback.onPaused();
                        }
                    }
                });
    }

    /**
     * Shared failure path for the upload url request and the Weibo upload, reported as 1002.
     */
    private void onBuildFailed() {
        shareStatus = STATUS_IDLE;
        if (callback != null) {
            callback.onError(1002);
        }
    }

    /**
     * Sets the flag, drops pending types and stops the video upload after its current part.
     * Uploads already running finish, and their callbacks check the flag.
     */
    public void cancel() {
        cancelled = true;
        pendingTypes.clear();
        if (videoUploader != null) {
            videoUploader.cancel();
        }
    }

    /**
     * Goes on with an upload held back on mobile data, now letting it use mobile data.
     */
    public void resume() {
        if (videoUploader != null) {
            videoUploader.resume();
        }
        if (imageUploader != null) {
            imageUploader.resume();
        }
    }
}
