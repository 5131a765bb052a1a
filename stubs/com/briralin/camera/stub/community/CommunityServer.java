// Stand-in for the community server and the account sign-in service (which can't be had): a small
// HTTP server on 127.0.0.1 serving every path the app's CommunityHttpClient, RegisterApi and
// FileUploader call, with the JSON shapes their callers parse. It keeps what is posted in memory
// (users, uploaded files, shared media, app logs) until it stops. Point the client at it with
// CommunityUrls.setBaseUrl(server.getBaseUrl()). It stops by itself after 10 idle minutes.
package com.briralin.camera.stub.community;

import com.briralin.camera.stub.LocalHttpServer;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class CommunityServer extends LocalHttpServer {

    /** One account of the community (and of the sign-in service). */
    public static class User {
        public String userId, name, icon = "", sign = "", gender = "", nation = "", pid, token, secret;
        public String mobile, email, passwordHash;

        JSONObject toJson() throws Exception {
            return new JSONObject().put("userId", userId).put("name", name).put("icon", icon)
                    .put("sign", sign).put("gender", gender).put("nation", nation).put("isv", "0")
                    .put("mobile", mobile == null ? "" : mobile).put("email", email == null ? "" : email);
        }
    }

    private final Random random = new Random();
    private int nextId = 1000;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> thirdPartyAccounts = new HashMap<>(); // loginType:code -> userId
    private final Map<Integer, JSONObject> medias = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>(); // uniqueCode -> answer
    private String lastCaptcha;
    private final Map<String, String> sentCodes = new HashMap<>(); // mobile/email -> SMS or mail code
    private final List<JSONObject> appLogs = new ArrayList<>();

    private CommunityServer() throws IOException {
        super("community-stand-in", 4);
    }

    /** Starts a server on an ephemeral port of 127.0.0.1. */
    public static CommunityServer start() throws IOException {
        final CommunityServer s = new CommunityServer();
        s.serve();
        return s;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Registers an account of the sign-in service (as a completed register_mobile would). */
    public synchronized User addAccount(String mobile, String passwordHash, String name) {
        User u = newUser(name);
        u.mobile = mobile;
        u.passwordHash = passwordHash;
        return u;
    }

    /** Shares a media as POST /vr/media does, for the given user; returns its id. */
    public synchronized int postMedia(String userId, int mediaType, String memo, byte[] content) throws Exception {
        String urlId = newId();
        files.put(urlId, content);
        return addMedia(users.get(userId), urlId, mediaType, memo, 1920, 960, 0);
    }

    public synchronized User getUser(String userId) {
        return users.get(userId);
    }

    public synchronized List<Integer> mediaIds() {
        return new ArrayList<>(medias.keySet());
    }

    public synchronized byte[] getFile(String urlId) {
        return files.get(urlId);
    }

    /** The captcha answer drawn in the image of this uniqueCode. */
    public synchronized String captchaAnswer(String uniqueCode) {
        return captchas.get(uniqueCode);
    }

    /** The answer drawn in the last captcha image handed out. */
    public synchronized String lastCaptchaAnswer() {
        return lastCaptcha;
    }

    /** The last code "sent" by SMS (or mail) to this account. */
    public synchronized String sentCode(String mobileOrEmail) {
        return sentCodes.get(mobileOrEmail);
    }

    /** App logs posted to /app/log: fileId, memo and the uploaded bytes' size. */
    public synchronized List<JSONObject> appLogs() {
        return new ArrayList<>(appLogs);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        touch();
        try {
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = parseQuery(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(parseQuery(new String(body, "UTF-8")));
            }
            Object[] answer;
            synchronized (this) {
                answer = route(method, path, p, body, userOf(ex));
            }
            int status = (Integer) answer[0];
            byte[] out = answer[1] instanceof byte[] ? (byte[]) answer[1] : String.valueOf(answer[1]).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", answer[1] instanceof byte[] ? "application/octet-stream" : "application/json");
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        } catch (Exception e) {
            byte[] out = ("{\"code\":-1,\"message\":\"" + e + "\"}").getBytes("UTF-8");
            ex.sendResponseHeaders(500, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private Object[] route(String method, String path, Map<String, String> p, byte[] body, User me) throws Exception {
        String[] seg = path.split("/");
        // uploads and downloads of the slots this server hands out
        if (path.startsWith("/upload/") && ("PUT".equals(method) || "POST".equals(method))) {
            files.put(seg[2], body);
            return ok(new JSONObject().put("code", 1));
        }
        if (path.startsWith("/files/") && "GET".equals(method)) {
            byte[] f = files.get(seg[2]);
            return f == null ? new Object[]{404, error(404)} : new Object[]{200, f};
        }
        switch (method + " " + path) {
            // ----- community -----
            case "POST /user/login": {
                String key = p.get("loginType") + ":" + p.get("code");
                User u = users.get(thirdPartyAccounts.get(key));
                if (u == null) {
                    u = newUser("user" + nextId);
                    thirdPartyAccounts.put(key, u.userId);
                }
                return ok(result(tokenJson(u)));
            }
            case "GET /pid/token": {
                for (User u : users.values()) {
                    if (u.pid.equals(p.get("pid"))) {
                        return ok(new JSONObject().put("token", u.token).put("tokenSecret", u.secret));
                    }
                }
                return fail(401, 50104);
            }
            case "GET /vr/medias/find": {
                return ok(page(new ArrayList<>(medias.values()), p));
            }
            case "GET /vr/user/url": {
                String urlId = newId();
                return ok(result(new JSONObject().put("urlId", urlId).put("url", baseUrl + "/upload/" + urlId)));
            }
            case "GET /media/url":
            case "GET /mediaUrl": {
                String urlId = newId();
                return ok(result(new JSONObject().put("urlId", urlId).put("mediaUrl", baseUrl + "/upload/" + urlId)
                        .put("thumbUrl", baseUrl + "/upload/" + urlId + "t")));
            }
            case "GET /completeMediaUrl":
                return ok(result(baseUrl + "/files/" + p.get("urlId")));
            case "POST /vr/media": {
                if (me == null) {
                    return fail(401, 50104);
                }
                String urlId = p.get("fileId");
                if (!files.containsKey(urlId)) {
                    return ok(new JSONObject().put("code", -2).put("message", "file not uploaded"));
                }
                int id = addMedia(me, urlId, parseInt(p.get("mediaType"), 2), p.get("mediaMemo"),
                        parseInt(p.get("width"), 0), parseInt(p.get("height"), 0), parseInt(p.get("length"), 0));
                return ok(new JSONObject().put("code", 1).put("result", id));
            }
            case "GET /presigned/url": {
                String urlId = newId();
                return ok(result(new JSONObject().put("miFDSUrlRes", new JSONObject().put("objectName", urlId)
                        .put("uploadId", "up" + urlId).put("urlId", urlId).put("thumbUrl", baseUrl + "/upload/" + urlId + "t")
                        .put("url", baseUrl + "/upload/" + urlId + "-part1"))));
            }
            case "GET /presigned/refresh":
                return ok(result(new JSONObject().put("miFDSUrlRes", new JSONObject()
                        .put("url", baseUrl + "/upload/" + p.get("objectName") + "-part" + p.get("partNumber")))));
            case "GET /presigned/complete": {
                String urlId = p.get("objectName");
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (int i = 1; files.containsKey(urlId + "-part" + i); i++) {
                    all.write(files.remove(urlId + "-part" + i));
                }
                files.put(urlId, all.toByteArray());
                return ok(result(new JSONObject().put("miFDSUrlRes", new JSONObject().put("url", baseUrl + "/files/" + urlId))));
            }
            case "GET /app/log/url": {
                String urlId = newId();
                return ok(result(new JSONObject().put("fileId", urlId).put("url", baseUrl + "/upload/" + urlId)));
            }
            case "POST /app/log": {
                byte[] f = files.get(p.get("fileId"));
                appLogs.add(new JSONObject().put("fileId", p.get("fileId")).put("memo", p.get("memo"))
                        .put("size", f == null ? -1 : f.length));
                return ok(new JSONObject().put("code", 1));
            }
            // ----- sign-in service -----
            case "GET /user/val_code": {
                String unique = newId();
                String answer = String.valueOf(1000 + random.nextInt(9000));
                captchas.put(unique, answer);
                lastCaptcha = answer;
                return ok(result(new JSONObject().put("uniqueCode", unique)
                        .put("valCode", Base64.getEncoder().encodeToString(drawDigits(answer)))));
            }
            case "POST /user/sms_val_code":
            case "POST /user/reset_pwd_request": {
                String answer = captchas.remove(String.valueOf(p.get("uniqueCode")));
                if (answer == null || !answer.equals(p.get("client_code"))) {
                    return ok(new JSONObject().put("code", -40120));
                }
                String account = p.containsKey("mobile") ? p.get("mobile") : p.get("email");
                sentCodes.put(account, String.valueOf(100000 + random.nextInt(900000)));
                return ok(new JSONObject().put("code", 1));
            }
            case "POST /user/register_mobile": {
                String mobile = p.get("mobile");
                if (findAccount(mobile) != null) {
                    return ok(new JSONObject().put("code", -59998));
                }
                if (p.get("sms_code") == null || !p.get("sms_code").equals(sentCodes.get(mobile))) {
                    return ok(new JSONObject().put("code", -40122));
                }
                sentCodes.remove(mobile);
                addAccount(mobile, p.get("password"), "user" + nextId);
                return ok(new JSONObject().put("code", 1));
            }
            case "POST /user/login_account": {
                User u = findAccount(p.containsKey("mobile") ? p.get("mobile") : p.get("email"));
                if (u == null || !u.passwordHash.equals(p.get("password"))) {
                    return ok(new JSONObject().put("code", -59999));
                }
                return ok(result(tokenJson(u)));
            }
            case "POST /user/reset_pwd": {
                String account = p.containsKey("mobile") ? p.get("mobile") : p.get("email");
                User u = findAccount(account);
                if (u == null || p.get("code") == null || !p.get("code").equals(sentCodes.get(account))) {
                    return ok(new JSONObject().put("code", -40122));
                }
                sentCodes.remove(account);
                u.passwordHash = p.get("password");
                return ok(new JSONObject().put("code", 1));
            }
            default:
                break;
        }
        // paths with an id in them
        if (seg.length == 4 && "GET".equals(method) && path.startsWith("/vr/medias/")) {
            List<JSONObject> own = new ArrayList<>();
            for (JSONObject m : medias.values()) {
                if (m.getString("userId").equals(seg[3])) {
                    own.add(m);
                }
            }
            return ok(page(own, p));
        }
        if (seg.length == 5 && "GET".equals(method) && path.startsWith("/vr/media/") && "likes".equals(seg[4])) {
            return ok(page(new ArrayList<JSONObject>(), p)); // nothing can be liked through this app
        }
        if (seg.length == 4 && "DELETE".equals(method) && path.startsWith("/vr/media/")) {
            JSONObject m = medias.get(parseInt(seg[3], -1));
            if (m == null) {
                return fail(404, 404);
            }
            if (me == null || !me.userId.equals(m.getString("userId"))) {
                return fail(403, 403);
            }
            medias.remove(parseInt(seg[3], -1));
            return ok(new JSONObject().put("code", 1));
        }
        if (seg.length == 4 && path.startsWith("/vr/user/")) {
            User u = users.get(seg[3]);
            if (u == null) {
                return fail(404, 404);
            }
            if ("PUT".equals(method)) {
                if (me != u) {
                    return fail(403, 403);
                }
                if (p.containsKey("name")) u.name = p.get("name");
                if (p.containsKey("sign")) u.sign = p.get("sign");
                if (p.containsKey("gender")) u.gender = p.get("gender");
                if (p.containsKey("nation")) u.nation = p.get("nation");
                if (p.containsKey("iconUrlId")) u.icon = baseUrl + "/files/" + p.get("iconUrlId");
                for (JSONObject m : medias.values()) {
                    if (m.getString("userId").equals(u.userId)) {
                        m.put("userName", u.name).put("userIcon", u.icon);
                    }
                }
            }
            return ok(result(u.toJson()));
        }
        return fail(404, 404);
    }

    private User newUser(String name) {
        User u = new User();
        u.userId = String.valueOf(nextId++);
        u.name = name;
        u.pid = "pid" + u.userId;
        u.token = "token" + u.userId + "-" + random.nextInt(100000);
        u.secret = "secret" + random.nextInt(100000);
        users.put(u.userId, u);
        return u;
    }

    private User findAccount(String mobileOrEmail) {
        for (User u : users.values()) {
            if (mobileOrEmail != null && (mobileOrEmail.equals(u.mobile) || mobileOrEmail.equals(u.email))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject tokenJson(User u) throws Exception {
        return new JSONObject().put("userId", u.userId).put("tokenSecret", u.secret).put("pid", u.pid)
                .put("tokenData", new JSONObject().put("token", u.token));
    }

    private int addMedia(User owner, String urlId, int mediaType, String memo, int width, int height, int length) throws Exception {
        int id = nextId++;
        String url = baseUrl + "/files/" + urlId;
        JSONObject m = new JSONObject().put("mediaId", String.valueOf(id)).put("mediaType", mediaType)
                .put("mediaUrl", url).put("thumbnailUrl", files.containsKey(urlId + "t") ? url + "t" : url)
                .put("mediaMemo", memo == null ? "" : memo).put("createdTime", String.valueOf(System.currentTimeMillis()))
                .put("fileId", urlId).put("width", width).put("height", height).put("length", length)
                .put("likes", 0).put("comments", 0).put("islike", 0).put("isFollow", 0).put("isIqiyi", 0).put("status", 1)
                .put("userId", owner.userId).put("userName", owner.name).put("userIcon", owner.icon).put("isv", "0")
                .put("tagList", new JSONArray()).put("commentResList", new JSONArray());
        medias.put(id, m);
        return id;
    }

    /** Newest first, pageSize items of page pageId. */
    private JSONObject page(List<JSONObject> all, Map<String, String> p) throws Exception {
        int pageId = parseInt(p.get("pageId"), 0);
        int pageSize = parseInt(p.get("pageSize"), 20);
        JSONArray items = new JSONArray();
        for (int i = all.size() - 1 - pageId * pageSize, n = 0; i >= 0 && n < pageSize; i--, n++) {
            items.put(all.get(i));
        }
        return result(new JSONObject().put("items", items));
    }

    /** The account whose token the Authorization header ("token=..&signature=.." in Base64) carries. */
    private User userOf(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        try {
            String plain = new String(Base64.getMimeDecoder().decode(auth.trim()), "UTF-8");
            String token = parseQuery(plain).get("token");
            synchronized (this) {
                for (User u : users.values()) {
                    if (u.token.equals(token)) {
                        return u;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Draws the digits as seven-segment figures, PNG. */
    private static byte[] drawDigits(String digits) throws IOException {
        int[] segs = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] rects = {{1, 0, 6, 1}, {7, 1, 1, 6}, {7, 8, 1, 6}, {1, 14, 6, 1}, {0, 8, 1, 6}, {0, 1, 1, 6}, {1, 7, 6, 1}};
        BufferedImage img = new BufferedImage(12 * digits.length() + 4, 19, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < digits.length(); i++) {
            int on = segs[digits.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((on & (1 << s)) == 0) continue;
                for (int x = 0; x < rects[s][2]; x++)
                    for (int y = 0; y < rects[s][3]; y++)
                        img.setRGB(4 + 12 * i + rects[s][0] + x, 2 + rects[s][1] + y, 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private String newId() {
        return "f" + (nextId++);
    }

    private static Object[] ok(JSONObject json) {
        return new Object[]{200, json.toString()};
    }

    private static Object[] fail(int status, int code) throws Exception {
        return new Object[]{status, error(code)};
    }

    private static String error(int code) {
        return "{\"code\":" + code + "}";
    }

    private static JSONObject result(Object r) throws Exception {
        return new JSONObject().put("code", 1).put("result", r);
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    private static Map<String, String> parseQuery(String q) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (q == null || q.isEmpty()) {
            return map;
        }
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
            map.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
