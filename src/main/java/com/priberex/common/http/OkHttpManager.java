/*
 * Holds one shared OkHttpClient with fixed timeouts and no idle connection reuse, and makes ranged
 * GET calls for resuming downloads. configure can be called again to rebuild the client,
 * optionally binding its sockets to an Android Network. Anyone still holding the previous client
 * object keeps its old settings.
 */
package com.priberex.common.http;

import android.net.Network;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpManager {
    public OkHttpClient client;
    private static OkHttpManager instance;

    public static OkHttpManager getInstance() {
        if (instance == null) {
            synchronized (OkHttpManager.class) {
                if (instance == null) {
                    instance = new OkHttpManager();
                }
            }
        }
        return instance;
    }

    private OkHttpManager() {
        configure(null);
    }

    public void configure(Network network) {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        // Zero idle connections means a connection is not kept idle for reuse after its call
        // finishes.
        builder.connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES));
        // Bind sockets to the given network where the platform supports it
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && network != null)
            builder.socketFactory(network.getSocketFactory());

        client = builder.build();
    }

    // Request that resumes from the given byte offset
    public Call newRangeCall(String url, long start) {
        Request.Builder request = new Request.Builder().url(url);
        // An open-ended range asks for everything from start onward; e.g. start 1000 sends
        // "bytes=1000-".
        request.header("Range", "bytes=" + start + "-");
        Request req = request.get().build();

        return client.newCall(req);
    }
}
