/*
 * Uploads one image file in a single piece to Weibo's multimedia upload service. uploadImage reads
 * the stored Weibo token and computes the file's MD5 and size. It then asks CommunityHttpClient to
 * start an upload with the status text, and the returned fileToken feeds uploadWithRetry, which
 * sends the whole file to the URL from buildUploadUrl. A reply with a fid ends in onComplete;
 * failed or fid-less attempts are retried, up to three attempts in all. On mobile data it pauses
 * until resume.
 */
package com.briralin.camera.common.community.share;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priberex.common.http.FileUploader;
import com.priberex.common.http.ProgressResultCallback;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.WifiUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboPicUploader {

    private static final String UPLOAD_WEIBO_PIC_TASK = "UploadWeiboPicTask";

    /**
     * Used only for the mobile data check.
     */
    private Context context;

    private WeiboUploadListener listener;

    private long fileSize;

    /**
     * Comes from the init response and is sent with accessToken and fileMd5 on every upload
     * attempt.
     */
    private String fileToken;

    private String filePath;

    private String fileMd5;

    private String accessToken;

    // once set, the upload also runs over mobile data
    private boolean mobileDataAllowed;

    public WeiboPicUploader(Context context) {
        this.context = context;
    }

    /**
     * Sets the path, token, MD5 and fileToken that uploadWithRetry and resume rely on, so it must
     * run first. Each call resets mobileDataAllowed, so the upload pauses on mobile data again.
     */
    public void uploadImage(String filePath, String statusText, int statusVisible, WeiboUploadListener listener) {
        this.listener = listener;

        mobileDataAllowed = false;

        this.filePath = filePath;

        accessToken = ProfilePrefs.getInstance().getString("WEIBO_TOKEN");


        this.fileMd5 = FileUtils.getFileMd5(new File(filePath));

        int startIndex = filePath.lastIndexOf("/");

        // The name keeps the leading slash: for /sdcard/DCIM/a.jpg it is /a.jpg.
        String finalName = filePath.substring(startIndex, filePath.length());
        this.fileSize = new File(filePath).length();

        new CommunityHttpClient()
                .initWeiboUpload(accessToken,
                        finalName,
                        String.valueOf(fileSize),
                        fileMd5,
                        statusText,
                        statusVisible,
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);

                                AppLogger.logDebugWithTag(UPLOAD_WEIBO_PIC_TASK,
                                        response != null ? response.toString() : "response is null");

                                // The upload can't start from a null body or from one without a
                                // fileToken, so both report onError.
                                if (response == null) {
                                    if (WeiboPicUploader.this.listener != null) {
                                        WeiboPicUploader.this.listener.onError();
                                    }

                                } else {
                                    fileToken = response.optString("fileToken");
                                    if (!TextUtils.isEmpty(fileToken)) {
                                        uploadWithRetry(0);
                                    } else {
                                        if (WeiboPicUploader.this.listener != null) {
                                            WeiboPicUploader.this.listener.onError();
                                        }
                                    }
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                                super.onFailure(statusCode, headers, throwable, response);
                                if (throwable != null) {
                                    AppLogger.logDebugWithTag(UPLOAD_WEIBO_PIC_TASK,
                                            throwable.toString());
                                }
                                if (WeiboPicUploader.this.listener != null) {
                                    WeiboPicUploader.this.listener.onError();
                                }
                            }
                        });
    }

    /**
     * Restarts the whole file from the beginning with a fresh retry count, now allowed on mobile
     * data; it uses the fileToken from the earlier uploadImage.
     */
    public void resume() {
        mobileDataAllowed = true;
        uploadWithRetry(0);
    }

    /**
     * retryCount counts failed attempts: 0, 1 and 2 are sent, and 3 reports onError.
     */
    public void uploadWithRetry(final int retryCount) {
        // pause on mobile data unless the flag was set
        if (!mobileDataAllowed && WifiUtils.isMobileDataConnected(context)) {
            if (listener != null) {
                listener.onPaused();
            }
        } else {
            if (retryCount > 2) {
                AppLogger.logDebugWithTag(UPLOAD_WEIBO_PIC_TASK,
                        "Fail: retry time more than 3");
                if (listener != null) {
                    listener.onError();
                }

            } else {
                File file = new File(filePath);
                // The whole file goes in one request, and its MD5 serves as the section check.
                FileUploader.getInstance().uploadFile(buildUploadUrl(fileMd5), file, new ProgressResultCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleUploadResult((String) o);
                    }

                    @Override
                    public void onProgress(long currSize, long totalSize, boolean done) {
                        AppLogger.logDebugWithTag(UPLOAD_WEIBO_PIC_TASK, "currSize: " + currSize);
                        if (listener != null) {
                            // Never reaches 100; completion is signalled only by onComplete. For
                            // 512 of 1024 bytes this gives 99 * 512 / 1024 = 49.
                            listener.onProgress((int) (99 * currSize / totalSize));
                        }
                    }

                    public void handleUploadResult(String result) {
                        AppLogger.logDebugWithTag(UPLOAD_WEIBO_PIC_TASK, result);
                        // A fid in the JSON reply means success, and a reply without one is
                        // retried. An unparseable or empty reply ends at once with onError.
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject json = new JSONObject(result);
                                String fid = json.optString("fid");
                                if (!TextUtils.isEmpty(fid)) {
                                    if (listener != null) {
                                        listener.onComplete();
                                    }
                                } else {
                                    uploadWithRetry(retryCount + 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.onError();
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        AppLogger.logDebugWithTag(UPLOAD_WEIBO_PIC_TASK, error);
                        // Transport errors retry at once, without the one-second wait that
                        // VideoUploader uses.
                        uploadWithRetry(retryCount + 1);
                    }
                });
            }
        }
    }

    /**
     * Every value goes into the query string. The file goes in one piece, so startloc is 0.
     */
    private String buildUploadUrl(String sectionCheck) {
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);
        params.put("filetoken", fileToken);
        params.put("sectioncheck", sectionCheck);
        params.put("startloc", 0);
        params.put("client", "android");

        return AsyncHttpClient.getUrlWithQueryString(false, "https://multimedia.api.weibo.com/2/multimedia/open_upload.json", params);
    }

    /**
     * onPaused asks the caller to call resume; onComplete follows a reply that contains a fid.
     */
    public interface WeiboUploadListener {

        void onProgress(int progress);

        void onError();

        void onComplete();

        void onPaused();
    }
}
