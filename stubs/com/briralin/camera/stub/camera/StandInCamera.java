// Stand-in for the 360° camera (a device, which can't be had here): a small program on 127.0.0.1 that
// speaks the camera's three channels the way the app's camera client (SettingsManager, LiveConnection,
// LogStreamProvider, the HTTP downloads) uses them:
//   - JSON commands on a TCP port: each {"msg_id":N,...} gets {"msg_id":N,"rval":0|<negative>,...};
//     notifications go out as {"msg_id":7,"type":...,"param":...}. A session (257) hands out a token that
//     every later command must carry.
//   - a data port: the bytes of a get-file (1285) go out here, the bytes of a put-file (1286) come in here.
//   - HTTP serving the SD card folder (/DCIM/...), with Range, ?type=thumb|screen, _thm.THM pictures and _thm.MP4 previews (the video).
// The SD card is a folder given to the constructor (it stands for /tmp/fuse_d/ and /tmp/SD0/); the settings
// live in memory (set ones read back; restore_factory_settings puts the choosable ones back to their
// defaults), a shot or a recording adds a file, a delete removes one, a listing lists the folder, and the
// card reports the folder's use against a fixed 32 GB capacity. Every command is appended to
// <card>/yi_v10_log/rtos.log (the camera's log).
// Use: new StandInCamera(card).start(); then pointClientHere() (sets SettingsManager.cameraHost to
// 127.0.0.1 and its ports); stop() when done. It stops by itself after 10 idle minutes.
package com.briralin.camera.stub.camera;

import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.live.LiveConnection;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.util.Path;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers the app's camera client with made-up media. A shot is a 128 by 64 JPEG of one flat
 * colour crossed by a white line, whatever photo_size says. A recording is an MP4 holding only its
 * file-type box and a movie header and track header with the duration and the video_resolution
 * size, but no frames. A real camera stores the captured picture and footage.
 */
public class StandInCamera {
    private static final long IDLE_STOP_MS = 10 * 60 * 1000;
    private static final int OK = 0;
    private static final int ERR_TOKEN = -4;
    private static final int ERR_INVALID = -14;
    private static final int ERR_NO_SPACE = -17;
    private static final int ERR_BUSY = -21;
    private static final int ERR_UNSUPPORTED = -23;
    private static final int ERR_NO_FILE = -26;
    private static final int ERR_NO_CARD = -30;
    private static final Pattern MEDIA_DIR = Pattern.compile("[0-9]{3}MEDIA");
    private static final long CARD_BYTES = 32L * 1024 * 1024 * 1024;

    private final File card;
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();
    private final Map<String, String> defaults = new LinkedHashMap<String, String>();
    private final Random random = new Random();
    private ServerSocket commandServer;
    private ServerSocket dataServer;
    private HttpServer http;
    private volatile Socket commandClient;
    private volatile Socket dataClient;
    private final Object dataLock = new Object();
    private volatile long lastActivity;
    private volatile boolean running;
    private int token;
    private String cwd = "/tmp/fuse_d/";
    private long recordStart;

    /** card: the folder standing for the camera's SD card (DCIM/NNNMEDIA/... inside). */
    public StandInCamera(File card) {
        this.card = card;
        setting("model", "Z13", null);
        setting("sw_version", "1.1.42", null);
        setting("hw_version", "V10.1", null);
        setting("serial_number", "SN" + Long.toHexString(card.getAbsolutePath().hashCode() & 0xffffffL).toUpperCase(Locale.US));
        // The clock is read once, when the object is built, and never moves on afterwards, unlike
        // a camera's running clock.
        setting("camera_clock", now(), null);
        setting("sd_card_status", "insert", null);
        setting("app_status", "idle", null);
        // The battery level stays at 80 for the whole run, since no code here lowers it; a real
        // camera's level falls as it is used.
        setting("battery", "80", null);
        setting("system_mode", "capture", "capture", "record");
        setting("cap_mode", "precise_quality", "precise_quality", "burst_quality");
        setting("rec_mode", "record", "record", "record_timelapse");
        setting("photo_size", "16M", "16M", "8M");
        setting("video_resolution", "2560x1280 30P 2:1", "2560x1280 30P 2:1", "1920x960 30P 2:1");
        setting("timelapse_video_resolution", "2560x1280 30P 2:1", "2560x1280 30P 2:1", "1920x960 30P 2:1");
        setting("timelapse_video", "2", "0.5", "1", "2", "5", "10", "30", "60");
        setting("burst_capture_number", "5", "3", "5", "7");
        setting("precise_selftime", "0s", "0s", "2s", "5s", "10s");
        setting("iq_photo_iso", "auto", "auto", "100", "200", "400", "800", "1600", "3200", "6400");
        setting("iq_video_iso", "auto", "auto", "100", "200", "400", "800", "1600", "3200", "6400");
        setting("iq_photo_ev", "0", "-2.0", "-1.5", "-1.0", "-0.5", "0", "+0.5", "+1.0", "+1.5", "+2.0");
        setting("iq_video_ev", "0", "-2.0", "-1.5", "-1.0", "-0.5", "0", "+0.5", "+1.0", "+1.5", "+2.0");
        setting("iq_photo_wb", "auto", "auto", "native", "3000K", "5500K", "6500K");
        setting("iq_video_wb", "auto", "auto", "native", "3000K", "5500K", "6500K");
        setting("iq_photo_shutter", "auto", "auto", "1/1000", "1/100", "1/10", "1");
        setting("photo_sharpness", "high", "high", "medium", "low");
        setting("video_sharpness", "high", "high", "medium", "low");
        setting("video_mute_set", "off", "on", "off");
        setting("stitch_mode_set", "on", "on", "off");
        setting("stitch_distance", "medium", "near", "medium", "far");
        setting("meter_mode", "center", "center", "average", "spot");
        setting("video_standard", "NTSC", "NTSC", "PAL");
        setting("loop_record", "off", "on", "off");
        setting("led_mode", "all enable", "all enable", "status enable", "all disable");
        setting("buzzer_volume", "high", "high", "low", "mute");
        setting("auto_power_off", "off", "off", "3 minutes", "5 minutes");
        setting("wifi_ssid", "CAM360_5A3C21", null);
        setting("wifi_password", "1234567890", null);
        setting("wifi_freq", "2.4G", "2.4G", "5G");
        setting("lens_version", "1", null);
        setting("fisheye_panoparams_core", "2880 2880 1440 1440", null);
        setting("fisheye_front_ocammodel", "0 0 0", null);
        setting("fisheye_back_ocammodel", "0 0 0", null);
        setting("fisheye_front_extparam", "0 0", null);
        setting("fisheye_back_extparam", "0 0", null);
    }

    private void setting(String key, String value, String... opts) {
        settings.put(key, value);
        if (opts != null) {
            options.put(key, Arrays.asList(opts));
            defaults.put(key, value);
        }
    }

    public synchronized StandInCamera start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        commandServer = new ServerSocket(0, 4, loopback);
        dataServer = new ServerSocket(0, 4, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 8);
        http.createContext("/", new FileHandler());
        http.start();
        running = true;
        lastActivity = System.currentTimeMillis();
        daemon("standin-camera-commands", new Runnable() {
            @Override
            public void run() {
                acceptCommands();
            }
        });
        daemon("standin-camera-data", new Runnable() {
            @Override
            public void run() {
                acceptData();
            }
        });
        daemon("standin-camera-idle", new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (System.currentTimeMillis() - lastActivity > IDLE_STOP_MS) {
                        stop();
                    }
                }
            }
        });
        return this;
    }

    public int getCommandPort() {
        return commandServer.getLocalPort();
    }

    public int getDataPort() {
        return dataServer.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** Points the app's camera client at this stand-in. */
    public StandInCamera pointClientHere() {
        SettingsManager.cameraHost = "127.0.0.1";
        SettingsManager.commandPort = getCommandPort();
        SettingsManager.dataPort = getDataPort();
        SettingsManager.httpPort = getHttpPort();
        return this;
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        closeQuietly(commandClient);
        closeQuietly(dataClient);
        try {
            commandServer.close();
            dataServer.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
    }

    /** Sends a notification to the connected app, as the camera does on its own events. */
    public void notify(String type, String param) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg_id", 7);
            json.put("type", type);
            json.put("param", param);
        } catch (JSONException ignored) {
        }
        write(json);
    }

    /** Simulates taking the SD card out or putting it back ("remove" / "insert"). */
    public void setCard(String status) {
        synchronized (this) {
            settings.put("sd_card_status", status);
        }
        notify("sd_card_status", status);
    }

    // ---- command channel ----

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptCommands() {
        while (running) {
            try {
                final Socket s = commandServer.accept();
                closeQuietly(commandClient);
                commandClient = s;
                daemon("standin-camera-session", new Runnable() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            Reader in = new InputStreamReader(s.getInputStream(), "UTF-8");
            String text;
            while (running && (text = LiveConnection.readObject(in)) != null) {
                lastActivity = System.currentTimeMillis();
                JSONObject request;
                try {
                    request = new JSONObject(text);
                } catch (JSONException e) {
                    continue;
                }
                log("<- " + text);
                handle(request);
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(s);
        }
    }

    private void write(JSONObject json) {
        Socket s = commandClient;
        if (s == null) {
            return;
        }
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write((json.toString() + "\n").getBytes("UTF-8"));
                out.flush();
            }
            log("-> " + json);
        } catch (IOException ignored) {
        }
    }

    private JSONObject reply(int msgId, int rval) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg_id", msgId);
            json.put("rval", rval);
        } catch (JSONException ignored) {
        }
        return json;
    }

    private void handle(JSONObject request) {
        int msgId = request.optInt("msg_id");
        JSONObject reply;
        List<String[]> after = new ArrayList<String[]>();
        try {
            synchronized (this) {
                if (msgId != 257 && (token == 0 || request.optInt("token") != token)) {
                    reply = reply(msgId, ERR_TOKEN);
                } else {
                    reply = answer(msgId, request, after);
                }
            }
        } catch (JSONException e) {
            reply = reply(msgId, ERR_INVALID);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = reply(msgId, ERR_INVALID);
        }
        write(reply);
        if (msgId == 1285 && reply.optInt("rval") == OK) {
            sendFile(request.optString("param"), request.optLong("offset"), reply.optLong("rem_size"));
        } else if (msgId == 1286 && reply.optInt("rval") == OK) {
            receiveFile(request, after);
        }
        for (String[] n : after) {
            if (n.length > 2) {
                JSONObject json = new JSONObject();
                try {
                    json.put("msg_id", 7);
                    json.put("type", n[0]);
                    json.put("param", n[1]);
                    json.put("mdate", n[2]);
                    json.put("msize", n[3]);
                } catch (JSONException ignored) {
                }
                write(json);
            } else {
                notify(n[0], n[1]);
            }
        }
    }

    private JSONObject answer(int msgId, JSONObject request, List<String[]> after) throws JSONException {
        JSONObject reply = reply(msgId, OK);
        String param = request.optString("param");
        String type = request.optString("type");
        switch (msgId) {
            case 257:
                token = 1 + random.nextInt(1000000);
                reply.put("param", token);
                reply.put("model", settings.get("model"));
                break;
            case 258:
                token = 0;
                break;
            case 259:
            case 260:
                reply.put("param", token != 0 ? "session" : "none");
                break;
            case 1:
                if (!settings.containsKey(type)) {
                    return reply(msgId, ERR_UNSUPPORTED);
                }
                reply.put("type", type);
                reply.put("param", settings.get(type));
                break;
            case 2:
                if ("restore_factory_settings".equals(type)) {
                    settings.putAll(defaults);
                    break;
                }
                if ("precise_selftime".equals(type) && param.matches("\\d+")) {
                    param = param + "s";
                }
                if (!settings.containsKey(type)) {
                    return reply(msgId, ERR_UNSUPPORTED);
                }
                List<String> allowed = options.get(type);
                if (allowed != null && !allowed.contains(param)) {
                    return reply(msgId, ERR_INVALID);
                }
                settings.put(type, param);
                reply.put("type", type);
                reply.put("param", param);
                break;
            case 3:
                JSONArray all = new JSONArray();
                for (Map.Entry<String, String> e : settings.entrySet()) {
                    all.put(new JSONObject().put(e.getKey(), e.getValue()));
                }
                reply.put("param", all);
                break;
            case 4:
                if (!cardIn()) {
                    return reply(msgId, ERR_NO_CARD);
                }
                for (File dir : mediaDirs()) {
                    deleteTree(dir);
                }
                new File(card, "DCIM/100MEDIA").mkdirs();
                after.add(new String[]{"sdcard_format_done", ""});
                break;
            case 5:
                if (!cardIn()) {
                    return reply(msgId, ERR_NO_CARD);
                }
                long kb = ("total".equals(type) ? CARD_BYTES : cardFree()) / 1024;
                reply.put("type", type);
                reply.put("param", kb);
                break;
            case 9:
                List<String> opts = options.get(param);
                if (opts == null) {
                    return reply(msgId, ERR_UNSUPPORTED);
                }
                reply.put("param", param);
                reply.put("options", new JSONArray(opts));
                break;
            case 13:
                reply.put("type", "battery");
                reply.put("param", settings.get("battery"));
                break;
            case 513:
                if (!cardIn()) {
                    return reply(msgId, ERR_NO_CARD);
                }
                if (!"idle".equals(settings.get("app_status"))) {
                    return reply(msgId, ERR_BUSY);
                }
                settings.put("app_status", "record");
                recordStart = System.currentTimeMillis();
                after.add(new String[]{"start_video_record", ""});
                break;
            case 514:
                if (!"record".equals(settings.get("app_status"))) {
                    return reply(msgId, ERR_INVALID);
                }
                settings.put("app_status", "idle");
                File video = newMediaFile("YDXJ", "MP4");
                writeVideo(video, System.currentTimeMillis() - recordStart);
                after.add(new String[]{"video_record_complete", cameraPath(video)});
                break;
            case 515:
                long seconds = "record".equals(settings.get("app_status")) ? (System.currentTimeMillis() - recordStart) / 1000 : 0;
                reply.put("param", String.valueOf(seconds));
                break;
            case 769:
                if (!cardIn()) {
                    return reply(msgId, ERR_NO_CARD);
                }
                if (!"idle".equals(settings.get("app_status"))) {
                    return reply(msgId, ERR_BUSY);
                }
                File photo = newMediaFile("YDXJ", "jpg");
                writeImage(photo, 5760 / 45, 2880 / 45);
                after.add(new String[]{"photo_taken", cameraPath(photo), date(photo.lastModified()), String.valueOf(photo.length())});
                break;
            case 1026:
                File media = local(param);
                if (!media.isFile()) {
                    return reply(msgId, ERR_NO_FILE);
                }
                int[] info = mediaInfo(media);
                if (info == null) {
                    return reply(msgId, ERR_UNSUPPORTED);
                }
                reply.put("duration", info[0]);
                reply.put("resolution", info[1] + "x" + info[2]);
                break;
            case 1281:
                File doomed = local(param);
                if (!doomed.isFile() || !doomed.delete()) {
                    return reply(msgId, ERR_NO_FILE);
                }
                break;
            case 1282:
                String dir = param.split(" ")[0];
                File folder = local(dir);
                if (!cardIn() || !folder.isDirectory()) {
                    return reply(msgId, ERR_NO_FILE);
                }
                reply.put("listing", listing(folder));
                break;
            case 1283:
                if (!local(param).isDirectory()) {
                    return reply(msgId, ERR_NO_FILE);
                }
                cwd = param.endsWith("/") ? param : param + "/";
                reply.put("pwd", cwd);
                break;
            case 1285:
                File wanted = local(param);
                if (!wanted.isFile()) {
                    return reply(msgId, ERR_NO_FILE);
                }
                long offset = Math.max(0, request.optLong("offset"));
                long size = request.optLong("fetch_size");
                long rem = Math.max(0, wanted.length() - offset);
                reply.put("rem_size", size > 0 ? Math.min(size, rem) : rem);
                reply.put("size", wanted.length());
                break;
            case 1286:
                if (request.optLong("size") > cardFree()) {
                    return reply(msgId, ERR_NO_SPACE);
                }
                reply.put("param", param);
                break;
            case 16777219:
                if (!local(cwd + param).isFile()) {
                    return reply(msgId, ERR_NO_FILE);
                }
                after.add(new String[]{"start_fwupdate", param});
                break;
            case 16777247:
                reply.put("ssid", settings.get("wifi_ssid"));
                reply.put("password", settings.get("wifi_password"));
                reply.put("freq", settings.get("wifi_freq"));
                break;
            case 16777248:
                String ssid = request.optString("ssid");
                String password = request.optString("password");
                String freq = request.optString("freq");
                if (ssid.isEmpty() || password.length() < 8 || !options.get("wifi_freq").contains(freq)) {
                    return reply(msgId, ERR_INVALID);
                }
                settings.put("wifi_ssid", ssid);
                settings.put("wifi_password", password);
                settings.put("wifi_freq", freq);
                break;
            case 16777249:
                after.add(new String[]{"btc_delete_all_binded_dev", "0"});
                break;
            case 268435713:
                File last = lastFile();
                if (last == null) {
                    return reply(msgId, ERR_NO_FILE);
                }
                reply.put("param", cameraPath(last));
                reply.put("msize", last.length());
                reply.put("mdate", date(last.lastModified()));
                break;
            case 268505088:
                reply.put("param", settings.get("lens_version"));
                break;
            case 268505089:
            case 268505090:
            case 268505091:
            case 268505092:
            case 268505093:
                String[] keys = {"fisheye_panoparams_core", "fisheye_front_ocammodel", "fisheye_back_ocammodel",
                        "fisheye_front_extparam", "fisheye_back_extparam"};
                String key = keys[msgId - 268505089];
                if (request.has("param")) {
                    settings.put(key, param);
                }
                reply.put("param", settings.get(key));
                break;
            default:
                return reply(msgId, ERR_UNSUPPORTED);
        }
        return reply;
    }

    private boolean cardIn() {
        return "insert".equals(settings.get("sd_card_status"));
    }

    /** Bytes left on the card: its fixed capacity less what the folder holds. */
    private long cardFree() {
        return Math.max(0, CARD_BYTES - size(card));
    }

    private static long size(File f) {
        File[] children = f.listFiles();
        long total = f.isFile() ? f.length() : 0;
        if (children != null) {
            for (File c : children) {
                total += size(c);
            }
        }
        return total;
    }

    // ---- the SD card ----

    /** /tmp/fuse_d/... and /tmp/SD0/... are both the card folder. */
    private File local(String cameraPath) {
        String p = cameraPath == null ? "" : cameraPath.trim();
        if (!p.startsWith("/")) {
            p = cwd + p;
        }
        for (String root : new String[]{"/tmp/fuse_d/", "/tmp/SD0/"}) {
            if (p.startsWith(root)) {
                p = p.substring(root.length());
                break;
            } else if ((p + "/").equals(root)) {
                p = "";
                break;
            }
        }
        if (p.contains("..")) {
            return new File(card, "\0invalid");
        }
        return new File(card, p);
    }

    private String cameraPath(File f) {
        String rel = card.toURI().relativize(f.toURI()).getPath();
        return "/tmp/fuse_d/" + rel;
    }

    private List<File> mediaDirs() {
        List<File> dirs = new ArrayList<File>();
        File[] list = new File(card, "DCIM").listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory() && MEDIA_DIR.matcher(f.getName()).matches()) {
                    dirs.add(f);
                }
            }
        }
        Collections.sort(dirs);
        return dirs;
    }

    private JSONArray listing(File folder) throws JSONException {
        File[] files = folder.listFiles();
        JSONArray listing = new JSONArray();
        if (files == null) {
            return listing;
        }
        Arrays.sort(files);
        for (File f : files) {
            String name = f.isDirectory() ? f.getName() + "/" : f.getName();
            long size = f.isDirectory() ? 0 : f.length();
            listing.put(new JSONObject().put(name, size + (size == 1 ? " byte|" : " bytes|") + date(f.lastModified())));
        }
        return listing;
    }

    private File newMediaFile(String prefix, String extension) {
        List<File> dirs = mediaDirs();
        File dir = dirs.isEmpty() ? new File(card, "DCIM/100MEDIA") : dirs.get(dirs.size() - 1);
        dir.mkdirs();
        int next = 1;
        Matcher m;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                m = Pattern.compile("^[A-Z]{4}(\\d{4})").matcher(f.getName());
                if (m.find()) {
                    next = Math.max(next, Integer.parseInt(m.group(1)) + 1);
                }
            }
        }
        return new File(dir, String.format(Locale.US, "%s%04d.%s", prefix, next, extension));
    }

    private File lastFile() {
        File last = null;
        for (File dir : mediaDirs()) {
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (f.isFile() && (last == null || f.lastModified() > last.lastModified()
                        || (f.lastModified() == last.lastModified() && f.getName().compareTo(last.getName()) > 0))) {
                    last = f;
                }
            }
        }
        return last;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static String now() {
        return date(System.currentTimeMillis());
    }

    private void log(String line) {
        File log = new File(card, "yi_v10_log/rtos.log");
        log.getParentFile().mkdirs();
        try {
            FileWriter w = new FileWriter(log, true);
            w.write(now() + " " + line + "\n");
            w.close();
        } catch (IOException ignored) {
        }
    }

    /** A 2:1 picture with the shot time written in its colours. */
    private static void writeImage(File file, int width, int height) {
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(picture(width, height), "jpg", file);
        } catch (IOException ignored) {
        }
    }

    private static BufferedImage picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        long t = System.currentTimeMillis();
        g.setColor(new Color((int) (t & 0xffffff)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawLine(0, height / 2, width, height / 2);
        g.dispose();
        return image;
    }

    /** An MP4 whose movie header holds the recorded duration and the video resolution. */
    private void writeVideo(File file, long durationMs) {
        String resolution = settings.get("video_resolution").split(" ")[0];
        String[] wh = resolution.split("x");
        try {
            // The file gets only the ftyp and moov boxes, with no media data. Players and decoders
            // find no video in it, unlike a real recording. Only readers of the headers, such as
            // mediaInfo, get a sensible result.
            MovieBox moov = new MovieBox();
            MovieHeaderBox mvhd = new MovieHeaderBox();
            Date created = new Date();
            mvhd.setCreationTime(created);
            mvhd.setModificationTime(created);
            mvhd.setTimescale(1000);
            mvhd.setDuration(Math.max(1000, durationMs));
            mvhd.setNextTrackId(2);
            moov.addBox(mvhd);
            TrackBox trak = new TrackBox();
            TrackHeaderBox tkhd = new TrackHeaderBox();
            tkhd.setCreationTime(created);
            tkhd.setModificationTime(created);
            tkhd.setTrackId(1);
            tkhd.setDuration(Math.max(1000, durationMs));
            tkhd.setWidth(Double.parseDouble(wh[0]));
            tkhd.setHeight(Double.parseDouble(wh[1]));
            trak.addBox(tkhd);
            moov.addBox(trak);
            FileTypeBox ftyp = new FileTypeBox("isom", 0, Arrays.asList("isom", "mp42"));
            FileOutputStream out = new FileOutputStream(file);
            ftyp.getBox(out.getChannel());
            moov.getBox(out.getChannel());
            out.close();
        } catch (IOException ignored) {
        }
    }

    /** {duration seconds, width, height} of a photo or video on the card, null if unreadable. */
    private static int[] mediaInfo(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        try {
            if (name.endsWith(".jpg")) {
                BufferedImage image = ImageIO.read(file);
                return image == null ? null : new int[]{0, image.getWidth(), image.getHeight()};
            }
            IsoFile iso = new IsoFile(file.getAbsolutePath());
            try {
                MovieHeaderBox mvhd = Path.getPath(iso, "moov/mvhd");
                TrackHeaderBox tkhd = Path.getPath(iso, "moov/trak/tkhd");
                if (mvhd == null || tkhd == null) {
                    return null;
                }
                return new int[]{(int) (mvhd.getDuration() / mvhd.getTimescale()), (int) tkhd.getWidth(), (int) tkhd.getHeight()};
            } finally {
                iso.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // ---- data channel ----

    private void acceptData() {
        while (running) {
            try {
                Socket s = dataServer.accept();
                synchronized (dataLock) {
                    closeQuietly(dataClient);
                    dataClient = s;
                    dataLock.notifyAll();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private Socket awaitData() {
        long end = System.currentTimeMillis() + 5000;
        synchronized (dataLock) {
            while (dataClient == null || dataClient.isClosed()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    dataLock.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return dataClient;
        }
    }

    private void sendFile(String cameraPath, long offset, long length) {
        Socket s = awaitData();
        if (s == null) {
            return;
        }
        try {
            RandomAccessFile f = new RandomAccessFile(local(cameraPath), "r");
            f.seek(offset);
            byte[] buffer = new byte[8192];
            OutputStream out = s.getOutputStream();
            long left = length;
            int n;
            while (left > 0 && (n = f.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
            out.flush();
            f.close();
            notify("get_file_complete", cameraPath);
        } catch (IOException e) {
            notify("get_file_fail", cameraPath);
        }
    }

    private void receiveFile(JSONObject request, List<String[]> after) {
        String name = request.optString("param");
        long size = request.optLong("size");
        String md5 = request.optString("md5sum");
        File target = local(cwd + name);
        Socket s = awaitData();
        boolean ok = false;
        if (s != null) {
            try {
                s.setSoTimeout(15000);
                InputStream in = s.getInputStream();
                MessageDigest digest = MessageDigest.getInstance("MD5");
                target.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                long left = size;
                int n;
                while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    left -= n;
                }
                out.close();
                String got = String.format("%032x", new BigInteger(1, digest.digest()));
                ok = left == 0 && (md5.isEmpty() || got.equalsIgnoreCase(md5));
            } catch (Exception ignored) {
            }
        }
        if (!ok) {
            target.delete();
        }
        after.add(0, new String[]{ok ? "put_file_complete" : "put_file_fail", name});
    }

    // ---- HTTP ----

    private class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            lastActivity = System.currentTimeMillis();
            try {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getQuery();
                File file = new File(card, path.replaceFirst("^/", ""));
                byte[] picture = null;
                if (path.contains("..") || !cardIn()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                if (!file.isFile()) {
                    Matcher thm = Pattern.compile("^(.*)_thm\\.(MP4|mp4|THM)$").matcher(file.getName());
                    File video = thm.matches() ? new File(file.getParentFile(), thm.group(1) + ".MP4") : null;
                    if (video != null && !video.isFile()) {
                        video = new File(file.getParentFile(), thm.group(1) + ".mp4");
                    }
                    if (video != null && video.isFile() && thm.group(2).equals("THM")) {
                        picture = jpeg(picture(320, 160));
                    } else if (video != null && video.isFile()) {
                        // the _thm.MP4 preview is a video: the file's own bytes
                        file = video;
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                } else if (query != null && (query.contains("type=thumb") || query.contains("type=screen"))) {
                    BufferedImage image = ImageIO.read(file);
                    if (image == null) {
                        exchange.sendResponseHeaders(415, -1);
                        return;
                    }
                    int width = query.contains("type=thumb") ? 320 : 1920;
                    picture = jpeg(scale(image, width));
                }
                if (picture != null) {
                    exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                    exchange.sendResponseHeaders(200, picture.length);
                    exchange.getResponseBody().write(picture);
                    return;
                }
                serveRange(exchange, file);
            } finally {
                exchange.close();
            }
        }
    }

    private static BufferedImage scale(BufferedImage image, int width) {
        int w = Math.min(width, image.getWidth());
        int h = Math.max(1, image.getHeight() * w / image.getWidth());
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    private static void serveRange(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        boolean partial = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(m.group(2)));
                }
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        if (count <= 0) {
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            in.skip(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[16384];
            long left = count;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        } finally {
            in.close();
        }
    }
}
