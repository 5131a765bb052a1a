// Shared plumbing of the stand-in HTTP servers in stubs/ (community, update, YouTube), which stand in for
// servers that can't be had here: an HTTP server on an ephemeral port of 127.0.0.1 served by its own daemon
// threads, that stops by itself after 10 idle minutes. A subclass handles the requests and calls touch().
package com.briralin.camera.stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LocalHttpServer implements HttpHandler {
    private static final long IDLE_STOP_MS = 10 * 60 * 1000;

    private final String name;
    private final HttpServer server;
    private final ExecutorService executor;
    /** http://127.0.0.1:port */
    protected final String baseUrl;
    private volatile long lastRequest = System.currentTimeMillis();

    protected LocalHttpServer(String name, int threads) throws IOException {
        this.name = name;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts serving, and the watchdog that stops the server after 10 idle minutes. */
    protected void serve() {
        server.start();
        Thread watchdog = new Thread(() -> {
            while (System.currentTimeMillis() - lastRequest < IDLE_STOP_MS) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            stop();
        }, name + "-idle");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** A request came in: the idle time starts again. */
    protected void touch() {
        lastRequest = System.currentTimeMillis();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }
}
