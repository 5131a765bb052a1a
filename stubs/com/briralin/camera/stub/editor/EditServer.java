/*
 * Stand-in for the picture editor's two servers (sticker service and AI style service), serving
 * from a folder on 127.0.0.1 (ephemeral port):
 *   <root>/stickers/<catId>_<catName>/cover.png and <itemId>_<itemName>.png  -> sticker categories and items
 *   <root>/styles/<model>.png                                                -> style list (thumbnails)
 * Sticker service: GET /stickies/category, POST /stickies/list (category_id), GET /files/<path>.
 * AI style service under /cn (China) and /us (international): GET api/getStyles (ETag in the
 * "if-none-match" headers, 304 when unchanged), GET api/uploadUrl, POST upload/<model> (the
 * picture; the style is applied here: grey tones for every model, inverted for "negative"; the
 * answer signs the upload, China's also carries the result url), POST api/?<model> (signed-URL
 * step: the style in "type" applied to the signed upload). pointEditorHere() sets the editor's
 * host settings to this server. It stops by itself after 10 idle minutes.
 */
package com.briralin.camera.stub.editor;

import com.pd.util.StickLoader;
import com.priberex.common.http.api.EditServerApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class EditServer {
    private static final long IDLE_STOP_MS = 10 * 60 * 1000;

    private final File root;
    private HttpServer server;
    private volatile long lastRequest;
    private final AtomicInteger uploads = new AtomicInteger();
    private final Map<String, String> signatures = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();

    public EditServer(File root) {
        this.root = root;
    }

    public EditServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "edit-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        lastRequest = System.currentTimeMillis();
        Thread watchdog = new Thread(() -> {
            while (server != null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                if (System.currentTimeMillis() - lastRequest > IDLE_STOP_MS) stop();
            }
        }, "edit-server-idle");
        watchdog.setDaemon(true);
        watchdog.start();
        return this;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the sticker hosts and the AI style hosts at this server. */
    public EditServer pointEditorHere() {
        String hostPort = "127.0.0.1:" + server.getAddress().getPort();
        StickLoader.HOST_MLC = hostPort;
        StickLoader.HOST_US_MLC = hostPort;
        EditServerApi.styleHost = base() + "/cn";
        EditServerApi.styleHostUs = base() + "/us";
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        lastRequest = System.currentTimeMillis();
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/stickies/category")) {
                json(ex, 200, categories());
            } else if (path.equals("/stickies/list")) {
                json(ex, 200, items(form(new String(body, StandardCharsets.UTF_8)).get("category_id")));
            } else if (path.startsWith("/files/")) {
                file(ex, new File(root, path.substring("/files/".length())));
            } else if (path.matches("/(cn|us)/api/getStyles")) {
                styles(ex);
            } else if (path.matches("/(cn|us)/api/uploadUrl")) {
                String model = query(ex).get("type");
                json(ex, 200, new JSONObject().put("code", 200)
                        .put("uploadurl", base() + path.substring(0, 3) + "/upload/" + model));
            } else if (path.matches("/(cn|us)/upload/\\w+")) {
                upload(ex, path.startsWith("/cn"), path.substring(path.lastIndexOf('/') + 1), body);
            } else if (path.matches("/(cn|us)/api/")) {
                signed(ex, form(new String(body, StandardCharsets.UTF_8)));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private File[] sorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private JSONObject result(JSONArray items) throws Exception {
        return new JSONObject().put("result", new JSONObject().put("items", items));
    }

    private JSONObject categories() throws Exception {
        JSONArray items = new JSONArray();
        for (File dir : sorted(new File(root, "stickers"))) {
            String[] idName = dir.getName().split("_", 2);
            if (!dir.isDirectory() || idName.length < 2) continue;
            items.put(new JSONObject().put("id", idName[0]).put("name", idName[1])
                    .put("androidImg", base() + "/files/stickers/" + dir.getName() + "/cover.png"));
        }
        return result(items);
    }

    private JSONObject items(String categoryId) throws Exception {
        JSONArray items = new JSONArray();
        for (File dir : sorted(new File(root, "stickers"))) {
            if (!dir.getName().startsWith(categoryId + "_")) continue;
            for (File f : sorted(dir)) {
                String[] idName = f.getName().replace(".png", "").split("_", 2);
                if (f.getName().equals("cover.png") || idName.length < 2) continue;
                items.put(new JSONObject().put("id", idName[0]).put("categoryId", categoryId).put("name", idName[1])
                        .put("clipUrl", base() + "/files/stickers/" + dir.getName() + "/" + f.getName()));
            }
        }
        return result(items);
    }

    private void styles(HttpExchange ex) throws Exception {
        JSONArray data = new JSONArray();
        for (File f : sorted(new File(root, "styles"))) {
            String model = f.getName().replace(".png", "");
            data.put(new JSONObject().put("model", model).put("title", model)
                    .put("img", base() + "/files/styles/" + f.getName()).put("sample", ""));
        }
        String etag = "\"" + Integer.toHexString(data.toString().hashCode()) + "\"";
        ex.getResponseHeaders().set("if-none-match", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("if-none-match"))) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        json(ex, 200, new JSONObject().put("code", 200).put("data", data));
    }

    /** Applies the style to the uploaded picture, keeps the result under results/ and signs the upload. */
    private void upload(HttpExchange ex, boolean china, String model, byte[] picture) throws Exception {
        String name = model + "_" + uploads.incrementAndGet() + ".jpg";
        if (!style(picture, model, name)) {
            json(ex, 400, new JSONObject().put("code", 400).put("msg", "not a picture"));
            return;
        }
        String signature = Integer.toHexString((name + root).hashCode());
        synchronized (signatures) {
            signatures.put(name, signature);
            pictures.put(name, picture);
        }
        JSONObject answer = new JSONObject().put("expires", String.valueOf(System.currentTimeMillis() / 1000 + 600))
                .put("objectName", name).put("signature", signature);
        json(ex, 200, china ? answer.put("url", base() + "/files/results/" + name) : answer);
    }

    /** Writes the picture in the model's style as results/name; false when it is not a picture. */
    private boolean style(byte[] picture, String model, String name) throws Exception {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(picture));
        if (img == null) return false;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y);
                int g = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
                if (model.equals("negative")) g = 255 - g;
                img.setRGB(x, y, (g << 16) | (g << 8) | g);
            }
        }
        File out = new File(root, "results/" + name);
        out.getParentFile().mkdirs();
        ImageIO.write(img, "jpg", out);
        return true;
    }

    private void signed(HttpExchange ex, Map<String, String> form) throws Exception {
        String name = form.get("objectName");
        String expected;
        byte[] picture;
        synchronized (signatures) {
            expected = name == null ? null : signatures.get(name);
            picture = name == null ? null : pictures.get(name);
        }
        String model = form.get("type");
        if (expected == null || !expected.equals(form.get("signature")) || model == null || !model.matches("\\w+")) {
            json(ex, 200, new JSONObject().put("code", 403).put("msg", "bad signature"));
            return;
        }
        String result = model + "_" + uploads.incrementAndGet() + ".jpg";
        style(picture, model, result);
        json(ex, 200, new JSONObject().put("code", 200).put("url", base() + "/files/results/" + result));
    }

    private static Map<String, String> form(String text) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static Map<String, String> query(HttpExchange ex) throws Exception {
        String q = ex.getRequestURI().getRawQuery();
        return form(q == null ? "" : q);
    }

    private void file(HttpExchange ex, File f) throws IOException {
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath()) || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, f.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
