/*
 * Glide data fetcher that downloads a CameraUrl with OkHttp and returns the body as a
 * length-checked stream. loadStream repeats single requests until one succeeds, throwing once
 * failures reach three. Each request copies the URL's headers, and non-2xx replies count as
 * failures. cleanup closes what is held afterwards, and the URL's cache key identifies the data.
 */
package com.priberex.common.imageloader;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stream Fetcher of OkHttp
 */
public class OkHttpStreamFetcher implements DataFetcher {

    private final OkHttpClient client;
    private final CameraUrl url;
    private ResponseBody response;
    private InputStream stream;

    /**
     * Failed attempts are counted on the instance, not per loadStream call.
     */
    private int retryCount = 0;

    public OkHttpStreamFetcher(OkHttpClient client, CameraUrl url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public Object loadData(Priority priority) throws Exception {
        return loadStream(priority);
    }

    /**
     * 支持重试的图片加载
     */
    public InputStream loadStream(Priority priority) throws Exception {

        // Loops until an attempt returns a body: two failures then a success return the third
        // response, while a third failure throws.
        ResponseBody response = null;
        do {
            try {
                response = requestResponse(priority);
            } catch (Exception e) {
                retryCount++;

                if (retryCount >= 3) {
                    throw new Exception("load image exceed max retry times");
                }
            }
        } while (response == null);

        long contentLength = response.contentLength();
        // ContentLengthInputStream checks reads against the declared length; contentLength is -1
        // when the server does not send one.
        stream = ContentLengthInputStream.obtain(response.byteStream(), contentLength);
        return stream;
    }

    /**
     * 执行单次请求
     */
    private ResponseBody requestResponse(Priority priority) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(url.toStringUrl());
        // Carries over any headers attached to the CameraUrl.
        for (Map.Entry<String, String> headerEntry : url.getHeaders().entrySet()) {
            String key = headerEntry.getKey();
            requestBuilder.addHeader(key, headerEntry.getValue());
        }
        Request request = requestBuilder.build();

        Response resp = client.newCall(request).execute();
        ResponseBody body = resp.body();

        // isSuccessful means codes 200–299; other codes close the body and throw, which loadStream
        // counts as a failed attempt.
        if (!resp.isSuccessful()) {
            body.close();
            throw new IOException("Request failed with code: " + resp.code());
        }
        return body;
    }

    /**
     * Close errors are ignored, so cleanup never throws.
     */
    @Override
    public void cleanup() {

        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // ignored
        }
        if (response != null) {
            try {
                response.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public String getId() {
        // Glide uses this key to identify the loaded data in its caches.
        return url.getCacheKey();
    }
}
