/*
 * ModelLoader that turns each CameraUrl into an OkHttpStreamFetcher sharing one OkHttpClient.
 */
package com.priberex.common.imageloader;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class OkHttpUrlLoader implements ModelLoader<CameraUrl, InputStream> {

    private final OkHttpClient client;

    public OkHttpUrlLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(CameraUrl glideUrl, int width, int height) {
        // Each load gets a new fetcher; the requested width and height are not used.
        return new OkHttpStreamFetcher(client, glideUrl);
    }
}
