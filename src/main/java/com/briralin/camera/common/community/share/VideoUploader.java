/*
 * Uploads a video in 5 MB parts through presigned URLs, one part at a time. upload asks the server
 * for an upload id, object name, thumb URL, url id and the first part's URL, and then uploadPart
 * reads the part at a byte offset and sends it. After each part, fetchPartUrl gets a fresh URL for
 * the next one; after the last part, completeUpload finishes the upload and reports thumbUrl and
 * urlId. Each part checks the network first: on mobile data it stores the offset and pauses until
 * resume. cancel takes effect between parts.
 */
package com.briralin.camera.common.community.share;

import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.priberex.common.http.FileUploader;
import com.priberex.common.http.ProgressResultCallback;
import com.priberex.common.http.ResultCallback;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.api.CommunityUrls;
import com.briralin.camera.common.community.model.LoginManager;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.main.CameraApplication;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploader {
    // the file is uploaded in parts of 5 MB
    private static final int PART_SIZE = 5242880;

    /**
     * Set by each upload call and used by every later callback, so a second upload on the same
     * instance replaces the first one's listener and state.
     */
    private VideoUploadListener listener;

    /**
     * objectName and uploadId name the upload in the part-URL refresh and complete requests;
     * thumbUrl and urlId are only stored and handed to onSuccess at the end.
     */
    private String objectName;
    private String uploadId;
    private String thumbUrl;
    private String urlId;
    private File file;
    /**
     * Byte offset of the part that was about to be sent when the upload paused; resume starts
     * again from it.
     */
    private long pausedOffset;
    /**
     * Set by cancel; only upload clears it.
     */
    private boolean cancelled = false;
    // once set, the upload also runs over mobile data
    private boolean mobileDataAllowed = false;

    /**
     * Both flags are reset, so a new upload pauses on mobile data again and a cancel from an
     * earlier upload does not stop it.
     */
    public void upload(int fileType, final File file, final VideoUploadListener listener) {
        cancelled = false;
        mobileDataAllowed = false;
        this.file = file;
        this.listener = listener;

        CommunityHttpClient httpClient = new CommunityHttpClient();
        httpClient.getPresignedUrl(fileType, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                AppLogger.logDebug(String.valueOf(response));
                // A missing result or miFDSUrlRes lands in this catch and is reported as an error.
                try {
                    JSONObject result = response.optJSONObject("result");
                    JSONObject miFDSUrlRes = result.optJSONObject("miFDSUrlRes");

                    objectName = miFDSUrlRes.optString("objectName");
                    uploadId = miFDSUrlRes.optString("uploadId");
                    thumbUrl = miFDSUrlRes.optString("thumbUrl");
                    urlId = miFDSUrlRes.optString("urlId");
                    String url = miFDSUrlRes.optString("url");
                    if (TextUtils.isEmpty(url)) {
                        listener.onError();
                    } else {
                        // The first part starts at offset 0 with no retries used.
                        uploadPart(url, 0, 0);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    listener.onError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                AppLogger.logDebug(String.valueOf(responseString));
                // The error is reported before the body is read; a token error code in a JSON body
                // also logs the user out.
                listener.onError();

                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        JSONObject response = new JSONObject(responseString);
                        int code = response.optInt("code");
                        if (CommunityUrls.isTokenError(code)) {
                            LoginManager.getInstance().logout();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Handles a failure whose body already arrived as JSON, in the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                listener.onError();
                if (response != null) {
                    AppLogger.logDebug(response.toString());
                    int code = response.optInt("code");
                    if (CommunityUrls.isTokenError(code)) {
                        LoginManager.getInstance().logout();
                    }
                }
            }
        });
    }

    /**
     * Gets a new presigned URL for one part and passes the offset and retry count on unchanged, so
     * a URL fetch started by uploadPart still counts toward its retry limit. A missing result,
     * miFDSUrlRes or url, or a failed request, reports onError without retrying.
     */
    private void fetchPartUrl(final int partNumber,
                              final long startPos,
                              final int retryCount) {
        CommunityHttpClient httpClient = new CommunityHttpClient();
        httpClient.refreshPresignedUrl(objectName, partNumber, uploadId, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            JSONObject result = response.optJSONObject("result");
                            if (result != null) {
                                JSONObject miFDSUrlRes = result.optJSONObject("miFDSUrlRes");
                                String url = miFDSUrlRes.optString("url");
                                if (TextUtils.isEmpty(url)) {
                                    listener.onError();
                                } else {
                                    uploadPart(url, startPos, retryCount);
                                }
                            } else {
                                listener.onError();
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            listener.onError();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        listener.onError();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        super.onFailure(statusCode, headers, throwable, response);
                        listener.onError();
                    }
                }
        );
    }

    /**
     * Completes the upload with objectName and uploadId, then fetches the URL the server returns.
     * Success is reported only when that fetch succeeds, and the fetched body is ignored.
     */
    private void completeUpload() {
        CommunityHttpClient httpClient = new CommunityHttpClient();
        httpClient.completePresignedUpload(objectName, uploadId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Each step is null-checked, so a missing response, result or miFDSUrlRes ends in
                // onError rather than an exception.
                JSONObject result = response == null ? null : response.optJSONObject("result");
                JSONObject miFDSUrlRes = result == null ? null : result.optJSONObject("miFDSUrlRes");
                if (miFDSUrlRes == null) {
                    listener.onError();
                } else {
                    String url = miFDSUrlRes.optString("url");
                    if (TextUtils.isEmpty(url)) {
                        listener.onError();
                    } else {
                        FileUploader.getInstance().fetch(url, new ResultCallback() {
                            @Override
                            public void onSuccess(Object res) {
                                onFetched((String) res);
                            }

                            public void onFetched(String response) {
                                listener.onSuccess(thumbUrl, urlId);
                            }

                            @Override
                            public void onError(String error) {
                                listener.onError();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                listener.onError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                listener.onError();
            }
        });
    }

    /**
     * Sends the part that starts at startPos. With a null or empty url, a fresh URL is fetched
     * first, which uses up one retry. Failing to open or read the file reports onError.
     */
    public void uploadPart(final String url,
                           final long startPos,
                           final int retryCount) {
        try {
            // pause on mobile data unless the flag was set
            if (!mobileDataAllowed && WifiUtils.isMobileDataConnected(CameraApplication.getInstance().getApplicationContext())) {
                pausedOffset = startPos;
                listener.onPaused();
            } else {
                // Only retry counts 0, 1 and 2 run, so a part gets at most three attempts; each
                // new part starts again at 0.
                if (retryCount > 2) {
                    AppLogger.logDebug("Fail: retry time more than 3");
                    listener.onError();
                } else {
                    long fileLength = file.length();

                    // Also covers an empty file, where any offset is out of range.
                    if (startPos >= fileLength) {
                        AppLogger.logDebug("Fail: startPos bigger than file size");
                        listener.onError();
                    } else {
                        // Parts are numbered from 1; startPos 10485760 gives 10485760 / 5242880 +
                        // 1 = 3.
                        final int partNumber = (int) (startPos / PART_SIZE) + 1;
                        if (TextUtils.isEmpty(url)) {
                            AppLogger.logDebug("Retry: get uploadUrl fail");
                            fetchPartUrl(partNumber, startPos, retryCount + 1);
                        } else {
                            RandomAccessFile randomFile = new RandomAccessFile(file, "r");

                            int realSize = PART_SIZE;

                            // The last part is shorter: for a 12582912-byte file at startPos
                            // 10485760, realSize is 2097152. A part that ends exactly at the file
                            // end keeps the full size.
                            if (startPos + PART_SIZE >= fileLength) {
                                realSize = (int) (fileLength - startPos);
                            }
                            // The whole part, up to 5 MB, is held in memory for the request.
                            byte[] content = new byte[realSize];

                            try {
                                randomFile.seek(startPos);
                                randomFile.readFully(content, 0, realSize);
                            } finally {
                                randomFile.close();
                            }

                            final int chunkLength = realSize;
                            final long fileSize = fileLength;

                            FileUploader.getInstance().uploadBytes(url, content, new ProgressResultCallback() {
                                @Override
                                public void onSuccess(Object res) {
                                    handlePartResult((String) res);
                                }

                                public void handlePartResult(String res) {
                                    // Reaching exactly the file length means every part was sent,
                                    // so the upload is completed instead of fetching another URL.
                                    if (startPos + chunkLength == fileSize) {
                                        AppLogger.logDebug("Success all");
                                        completeUpload();
                                    } else {
                                        AppLogger.logDebug("Success part:" + partNumber);
                                        // Whole-file percentage; after the second part of the
                                        // 12582912-byte file this is 10485760 * 100 / 12582912 =
                                        // 83.
                                        listener.onProgress((int) ((startPos + chunkLength) * 100 / fileSize));
                                        if (cancelled) {
                                            listener.onError();
                                        } else {
                                            // The next part gets a fresh URL and a new retry count
                                            // of 0.
                                            fetchPartUrl(partNumber + 1, startPos + chunkLength, 0);
                                        }
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    AppLogger.logDebug("Retry: upload part fail:" + partNumber);
                                    // Waits one second on the callback's thread, then tries the
                                    // same URL and offset again with one more retry counted.
                                    try {
                                        Thread.sleep(1000);
                                        uploadPart(url, startPos, retryCount + 1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onProgress(long bytesWritten, long totalSize, boolean finished) {
                                    // bytesWritten counts only within this part, so startPos is
                                    // added to give progress for the whole file.
                                    listener.onProgress((int) ((startPos + bytesWritten) * 100 / fileSize));
                                }
                            });
                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onError();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onError();
        }


    }

    /**
     * Stops only the request for the next part; a part already being sent still finishes, and
     * then the listener gets onError.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * A null URL makes uploadPart fetch a fresh one for the paused part; that fetch uses one
     * attempt, leaving the part two upload attempts.
     */
    public void resume() {
        this.mobileDataAllowed = true;
        uploadPart(null, this.pausedOffset, 0);
    }

    /**
     * Every upload outcome reaches the caller through these callbacks; after onPaused, the caller
     * must call resume to go on.
     */
    public interface VideoUploadListener {
        void onError();

        void onSuccess(String thumbUrl, String urlId);

        void onProgress(int progress);

        void onPaused();
    }
}
