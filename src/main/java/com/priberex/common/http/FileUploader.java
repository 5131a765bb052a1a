/*
 * Sends HTTP requests through one shared OkHttp client and delivers every outcome on the main
 * thread. The public methods only build a request and hand it to send, which enqueues it without
 * blocking: a PUT of raw bytes or a file, a POST of a multipart form, or a GET. When the callback
 * is a ProgressResultCallback, withProgress wraps the body so byte counts are posted as it is
 * written. A status from 200 to 299 reaches onSuccess with the body text; any other status, or a
 * failure to connect or read, reaches onError.
 */
package com.priberex.common.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends files and bytes to the upload addresses the servers hand out. Results and progress reach
 * the callback on the main thread: onSuccess with the response body (a String), onError with a
 * message. A ProgressResultCallback also gets the bytes sent.
 */
public class FileUploader {
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");
    /**
     * Created lazily by getInstance, which is synchronized so two threads racing on the first call
     * still share one instance.
     */
    private static FileUploader instance;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build();
    /**
     * OkHttp runs its callbacks on its own worker threads; every result and progress value is
     * re-posted through this handler so callers may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FileUploader getInstance() {
        if (instance == null) {
            instance = new FileUploader();
        }
        return instance;
    }

    /** PUT of the file's bytes to a presigned upload address. */
    public void upload(String url, File file, ResultCallback callback) {
        // The plain ResultCallback also goes to withProgress, so if it is in fact a
        // ProgressResultCallback it still gets progress.
        send(new Request.Builder().url(url).put(withProgress(RequestBody.create(OCTET, file), callback)), callback);
    }

    /** PUT of one part's bytes to a presigned upload address. */
    public void uploadBytes(String url, byte[] data, ProgressResultCallback callback) {
        send(new Request.Builder().url(url).put(withProgress(RequestBody.create(OCTET, data), callback)), callback);
    }

    /** POST of the file as the multipart form field "file". */
    public void uploadFile(String url, File file, ProgressResultCallback callback) {
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(OCTET, file)).build();
        send(new Request.Builder().url(url).post(withProgress(form, callback)), callback);
    }

    /** Plain GET. */
    public void fetch(String url, ResultCallback callback) {
        send(new Request.Builder().url(url).get(), callback);
    }

    private RequestBody withProgress(RequestBody body, final ResultCallback callback) {
        if (!(callback instanceof ProgressResultCallback)) {
            return body;
        }
        final ProgressResultCallback progress = (ProgressResultCallback) callback;
        return new ProgressRequestBody(body, new TransferListener() {
            @Override
            public void onProgress(final long bytesIn, final long totalBytes, final boolean done) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.onProgress(bytesIn, totalBytes, done);
                    }
                });
            }

            // A failed write also fails the call, and send reports that through onFailure.
            @Override
            public void onError() {
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void send(Request.Builder request, final ResultCallback callback) {
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // String.valueOf gives the exception's toString, its class name followed
                        // by its message.
                        callback.onError(String.valueOf(e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body;
                try {
                    // The body is read to a String here on the worker thread, because it can no
                    // longer be read once the response is closed; a missing body becomes "".
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    // A failed read closes the response and reuses onFailure, so the caller gets
                    // one onError carrying the exception text rather than the status.
                    response.close();
                    onFailure(call, e);
                    return;
                }
                response.close();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Integer division keeps the status class: 204 / 100 = 2 reaches onSuccess
                        // with an empty body, while 404 / 100 = 4 gives onError("HTTP 404 " +
                        // body).
                        if (code / 100 == 2) {
                            callback.onSuccess(body);
                        } else {
                            callback.onError("HTTP " + code + " " + body);
                        }
                    }
                });
            }
        });
    }
}
