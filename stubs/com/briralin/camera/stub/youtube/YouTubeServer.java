// Stand-in for the YouTube Live service (an outside service, which can't be had here): a small HTTP
// server on 127.0.0.1 answering the YouTube Data API v3 calls the live screens make, at the paths the
// served API client uses under its root URL:
//   POST liveBroadcasts (insert), POST liveStreams (insert: the stream gets an RTMP ingestion address
//   and a key), POST liveBroadcasts/bind (the stream's id joins the contentDetails the app set), GET
//   liveStreams (mine: each stream with its status; a stream bound to a broadcast is "active", else
//   "ready"), POST liveBroadcasts/transition (live, complete), DELETE liveBroadcasts.
// Broadcasts and streams are kept in memory. Use: YouTubeServer s = YouTubeServer.start();
// YoutubeLivePlatform.rootUrl = s.getRootUrl(); ... s.stop(). It stops by itself after 10 idle minutes.
package com.briralin.camera.stub.youtube;

import com.briralin.camera.stub.LocalHttpServer;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class YouTubeServer extends LocalHttpServer {
    private static final String API = "/youtube/v3/";

    private int nextId = 1;
    /** Broadcasts and streams by id, as the JSON the service returns for them. */
    public final Map<String, JSONObject> broadcasts = new LinkedHashMap<>();
    public final Map<String, JSONObject> streams = new LinkedHashMap<>();

    private YouTubeServer() throws IOException {
        super("youtube-stand-in", 2);
    }

    public static YouTubeServer start() throws IOException {
        final YouTubeServer s = new YouTubeServer();
        s.serve();
        return s;
    }

    /** The root URL for the API client (YoutubeLivePlatform.rootUrl). */
    public String getRootUrl() {
        return baseUrl + "/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        touch();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        try {
            String resource = path.startsWith(API) ? path.substring(API.length()) : path;
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            JSONObject body = "POST".equals(method) ? new JSONObject(read(in)) : null;
            synchronized (this) {
                if ("POST".equals(method) && "liveBroadcasts".equals(resource)) {
                    // Ids come from one counter shared with streams, so a broadcast inserted
                    // before a stream gives b1 and then s2; the real service hands out opaque
                    // generated ids, and this stub ignores the part parameter that the real insert
                    // requires.
                    String id = "b" + nextId++;
                    body.put("id", id);
                    body.put("status", body.optJSONObject("status") == null ? new JSONObject() : body.getJSONObject("status"));
                    body.getJSONObject("status").put("lifeCycleStatus", "ready");
                    broadcasts.put(id, body);
                    send(exchange, 200, body);
                } else if ("POST".equals(method) && "liveStreams".equals(resource)) {
                    String id = "s" + nextId++;
                    body.put("id", id);
                    JSONObject cdn = body.optJSONObject("cdn") == null ? new JSONObject() : body.getJSONObject("cdn");
                    cdn.put("ingestionInfo", new JSONObject().put("ingestionAddress", "rtmp://a.rtmp.youtube.com/live2")
                            .put("streamName", "key-" + id));
                    body.put("cdn", cdn);
                    body.put("status", new JSONObject().put("streamStatus", "ready"));
                    streams.put(id, body);
                    send(exchange, 200, body);
                } else if ("POST".equals(method) && "liveBroadcasts/bind".equals(resource)) {
                    JSONObject broadcast = broadcasts.get(query.get("id"));
                    JSONObject stream = streams.get(query.get("streamId"));
                    if (broadcast == null || stream == null) {
                        error(exchange, 404, "liveBroadcastNotFound");
                        return;
                    }
                    if (broadcast.optJSONObject("contentDetails") == null) broadcast.put("contentDetails", new JSONObject());
                    broadcast.getJSONObject("contentDetails").put("boundStreamId", stream.getString("id"));
                    // Here binding alone marks the stream active; in the real service a stream
                    // turns active only once video reaches its ingestion address.
                    stream.getJSONObject("status").put("streamStatus", "active");
                    send(exchange, 200, broadcast);
                } else if ("GET".equals(method) && "liveStreams".equals(resource)) {
                    // Every stored stream is listed with only its id and status, whatever id, mine
                    // or part the query names; the real service filters by them and returns the
                    // parts asked for.
                    JSONArray items = new JSONArray();
                    for (JSONObject stream : streams.values()) {
                        items.put(new JSONObject().put("id", stream.getString("id")).put("status", stream.getJSONObject("status")));
                    }
                    send(exchange, 200, new JSONObject().put("kind", "youtube#liveStreamListResponse").put("items", items));
                } else if ("POST".equals(method) && "liveBroadcasts/transition".equals(resource)) {
                    JSONObject broadcast = broadcasts.get(query.get("id"));
                    if (broadcast == null) {
                        error(exchange, 404, "liveBroadcastNotFound");
                        return;
                    }
                    // Any broadcastStatus is stored as given, with no check that the lifecycle
                    // allows the step; the real service answers invalid or redundant transitions
                    // with an error.
                    broadcast.getJSONObject("status").put("lifeCycleStatus", query.get("broadcastStatus"));
                    send(exchange, 200, broadcast);
                } else if ("DELETE".equals(method) && "liveBroadcasts".equals(resource)) {
                    if (broadcasts.remove(query.get("id")) == null) {
                        error(exchange, 404, "liveBroadcastNotFound");
                        return;
                    }
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                } else {
                    error(exchange, 404, "notFound");
                }
            }
        } catch (JSONException e) {
            error(exchange, 400, "invalid " + e.getMessage());
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.size() == 0 ? "{}" : out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void error(HttpExchange exchange, int code, String reason) throws IOException {
        try {
            send(exchange, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", reason)
                    .put("errors", new JSONArray().put(new JSONObject().put("reason", reason).put("message", reason)))));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
