// Stand-in for the app-policy and camera-firmware servers (which can't be had): a small HTTP server on
// 127.0.0.1 that answers the app's update checks with the JSON shapes AppUpgradeChecker and
// FirmwareUpdater parse, and serves the firmware file itself.
//   GET /appconfig/vr_policy            -> {configInfo:{android:{versionCode, versionName, note_cn, note_en,
//                                          link_cn, link_en, force_upgrade, upgradeApp}}}
//   GET /firmware/download?sn=..&hw=..  -> {code:20000, firmwareCode, firmwareUrl, md5Code, firmwareSize,
//                                          firmwareMemo, uploadTime, originMd5Code, hardwareCode}
//                                          (code 20000 without firmwareUrl/md5Code when none is published)
//   GET /firmware/file/<name>           -> the published firmware bytes
// The app reaches it through the settings CommunityUrls.vrPolicyUrl (policyUrl()) and
// WebUrls.firmwareDownloadUrl (firmwareCheckUrl()).
// It stops by itself after 10 idle minutes.
package com.briralin.camera.stub.update;

import com.briralin.camera.stub.LocalHttpServer;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UpdateServer extends LocalHttpServer {

    // the app policy: the app build here is versionCode 14, so 14 means "no update"
    private String appVersionCode = "14";
    private boolean forceUpgrade;
    private String noteCn = "";
    private String noteEn = "";
    private String link = "";

    // the published firmware (null: none)
    private String firmwareVersion;
    private String firmwareMemo;
    private byte[] firmwareBytes;
    private String firmwareMd5;
    private String firmwareName;

    /** The paths asked for, in order (with their query), for checks. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private UpdateServer() throws IOException {
        super("update-stand-in", 2);
    }

    /** Starts a server on an ephemeral port of 127.0.0.1. */
    public static UpdateServer start() throws IOException {
        final UpdateServer s = new UpdateServer();
        s.serve();
        return s;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The URL for the app's policy setting (CommunityUrls.vrPolicyUrl). */
    public String policyUrl() {
        return baseUrl + "/appconfig/vr_policy";
    }

    /** The URL for the app's firmware-check setting (WebUrls.firmwareDownloadUrl). */
    public String firmwareCheckUrl() {
        return baseUrl + "/firmware/download";
    }

    /** What vr_policy answers from now on. */
    public synchronized void setAppPolicy(int versionCode, boolean force, String noteCn, String noteEn, String link) {
        this.appVersionCode = String.valueOf(versionCode);
        this.forceUpgrade = force;
        this.noteCn = noteCn;
        this.noteEn = noteEn;
        this.link = link;
    }

    /** Publishes a firmware build; the announced MD5 is that of the bytes. */
    public synchronized void publishFirmware(String version, String memo, byte[] data) {
        publishFirmware(version, memo, data, md5(data));
    }

    /** Publishes a firmware build announced with the given MD5 (a wrong one makes a corrupt download). */
    public synchronized void publishFirmware(String version, String memo, byte[] data, String announcedMd5) {
        firmwareVersion = version;
        firmwareMemo = memo;
        firmwareBytes = data;
        firmwareMd5 = announcedMd5;
        firmwareName = "fw_" + version + ".bin";
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        touch();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        try {
            if (path.endsWith("/appconfig/vr_policy")) {
                send(ex, 200, policy().toString().getBytes("UTF-8"), "application/json");
            } else if (path.endsWith("/firmware/download")) {
                send(ex, 200, firmwareInfo().toString().getBytes("UTF-8"), "application/json");
            } else if (path.startsWith("/firmware/file/") && firmwareFile(path) != null) {
                send(ex, 200, firmwareFile(path), "application/octet-stream");
            } else {
                send(ex, 404, "not found".getBytes("UTF-8"), "text/plain");
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes("UTF-8"), "text/plain");
        }
    }

    private synchronized JSONObject policy() throws Exception {
        JSONObject android = new JSONObject()
                .put("versionCode", appVersionCode)
                .put("versionName", "1." + appVersionCode)
                .put("note_cn", noteCn)
                .put("note_en", noteEn)
                .put("link_cn", link)
                .put("link_en", link)
                .put("force_upgrade", forceUpgrade ? "1" : "0")
                .put("upgradeApp", "1");
        return new JSONObject().put("configInfo", new JSONObject().put("android", android));
    }

    private synchronized JSONObject firmwareInfo() throws Exception {
        if (firmwareBytes == null) {
            return new JSONObject().put("code", 20000).put("message", "no firmware");
        }
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return new JSONObject()
                .put("code", 20000)
                .put("firmwareCode", firmwareVersion)
                .put("firmwareUrl", baseUrl + "/firmware/file/" + firmwareName)
                .put("md5Code", firmwareMd5)
                .put("firmwareSize", String.valueOf(firmwareBytes.length))
                .put("firmwareMemo", firmwareMemo)
                .put("uploadTime", date)
                .put("originMd5Code", md5(firmwareBytes))
                .put("hardwareCode", "hw1");
    }

    private synchronized byte[] firmwareFile(String path) {
        return firmwareName != null && path.equals("/firmware/file/" + firmwareName) ? firmwareBytes : null;
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
