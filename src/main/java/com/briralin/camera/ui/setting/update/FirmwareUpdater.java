/*
 * Keeps camera firmware update state in ProfilePrefs and downloads a new image into the firmware
 * directory. checkFirmwareVersion asks the community server about the last connected camera's
 * serial number. It stores the reply under keys built from that serial or from the image's MD5,
 * and tells a FirmwareCheckListener to offer an update, install an already valid file, or do
 * nothing. startFirmwareDownload reads those stored values back and posts a FirmwareDownloadTask
 * on the FileRwThread handler, which drives a FirmwareInstaller. The shared listener field and
 * downloading flag connect the caller, the queued task and the installer.
 */
package com.briralin.camera.ui.setting.update;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.module.FileRwThread;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.setting.firmware.FirmwareCheckListener;
import com.briralin.camera.ui.setting.firmware.FirmwareDownloadListener;
import com.briralin.camera.ui.setting.firmware.FirmwareInstaller;
import com.briralin.camera.ui.setting.firmware.VersionUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Camera Firmware Upgrade:
 * Step1: check the firmware version for the last connected camera
 * Step2: if update available, goto download files
 */
public class FirmwareUpdater {

    /**
     * Download listener shared with the task and handed to its installer; setView or attachView
     * can replace it at any time.
     */
    FirmwareDownloadListener listener;

    private static FirmwareUpdater instance;
    /**
     * Last posted task; kept after it finishes until cancelDownload clears it, so attachView can
     * still reach its installer.
     */
    private FirmwareDownloadTask downloadTask;
    /**
     * Raised before a task is posted and lowered when run returns after download, throws, or
     * cancelDownload runs with a task present.
     */
    private boolean downloading = false;

    private FirmwareUpdater() {
    }

    public static FirmwareUpdater getInstance() {
        if (instance == null) {
            synchronized (FirmwareUpdater.class) {
                if (instance == null) {
                    instance = new FirmwareUpdater();
                }
            }
        }
        return instance;
    }

    /**
     * Only swaps the listener; an installer already built keeps the one it was given.
     */
    public void setView(FirmwareDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Also rebinds an installer that already exists, so a listener attached during a download
     * starts receiving its events.
     */
    public void attachView(FirmwareDownloadListener listener) {
        this.listener = listener;
        if (downloadTask != null) {
            downloadTask.notifyView();
        }
    }

    /**
     * Several values are keyed by the image MD5 stored for a serial number rather than by the
     * serial itself: this reads the message for the last connected camera's MD5 and gives null
     * when no MD5 is stored.
     */
    public String getUpdateMessage() {
        String key = getDownloadMd5(getLastConnectSn());
        if (TextUtils.isEmpty(key)) return null;
        return ProfilePrefs.getInstance().getString("FM_UPDATE_MESSAGE" + key);
    }

    /**
     * Silently drops the message when no MD5 is stored for sn, so saveDownloadMd5 has to run
     * first; checkFirmwareVersion keeps that order.
     */
    public void saveUpdateMessage(String sn, String message) {
        String key = getDownloadMd5(sn);
        if (!TextUtils.isEmpty(key)) {
            ProfilePrefs.getInstance().putString("FM_UPDATE_MESSAGE" + key, message);
        }
    }

    public String getHardwareVersion() {
        return ProfilePrefs.getInstance().getString("hw_version");
    }

    public void saveHardwareVersion(String hwVersion) {
        if (TextUtils.isEmpty(hwVersion))
            return;
        ProfilePrefs.getInstance().putString("hw_version", hwVersion);
    }

    public String getUpdateVersion() {
        String key = getDownloadMd5(getLastConnectSn());
        if (TextUtils.isEmpty(key)) return null;
        return ProfilePrefs.getInstance().getString("FM_UPDATE_VERSION" + key);
    }

    public void saveUpdateVersion(String sn, String version) {
        String key = getDownloadMd5(sn);
        if (!TextUtils.isEmpty(key)) {
            ProfilePrefs.getInstance().putString("FM_UPDATE_VERSION" + key, version);
        }
    }

    public void saveDownloadVersion(String sn, String version) {
        String key = getDownloadMd5(sn);
        if (!TextUtils.isEmpty(key)) {
            ProfilePrefs.getInstance().putString("FM_DOWNLOAD_VERSION" + key, version);
        }
    }

    /**
     * Keyed by serial number directly, unlike the MD5-keyed message, version and file name.
     */
    public String getLastConnectCameraVersion(String sn) {
        return ProfilePrefs.getInstance().getString("FM_LAST_CONNECT_CAMERA_VERSION" + sn);
    }

    public void saveLastConnectCameraVersion(String sn, String version) {
        ProfilePrefs.getInstance().putString("FM_LAST_CONNECT_CAMERA_VERSION" + sn, version);
    }

    public String getLastConnectSn() {
        return ProfilePrefs.getInstance().getString("FM_LAST_CONNECT_CAMERA_SN");
    }

    public void saveLastConnectSn(String sn) {
        ProfilePrefs.getInstance().putString("FM_LAST_CONNECT_CAMERA_SN", sn);
    }

    public String getFirmwareDownloadUrl(String sn) {
        return ProfilePrefs.getInstance().getString("FM_FIRMWARE_DOWNLOAD_URL" + sn);
    }

    public void saveFirmwareDownloadUrl(String sn, String url) {
        ProfilePrefs.getInstance().putString("FM_FIRMWARE_DOWNLOAD_URL" + sn, url);
    }

    /**
     * Size and upload time use fixed keys with no serial or MD5, so each successful check
     * overwrites them.
     */
    public void saveTotalSize(String total_size) {
        ProfilePrefs.getInstance().putString("FM_TOTAL_SIZE", total_size);
    }

    public String getTotalSize() {
        return ProfilePrefs.getInstance().getString("FM_TOTAL_SIZE");
    }

    public void saveUploadTime(String time) {
        ProfilePrefs.getInstance().putString("FM_UPLOAD_TIME", time);
    }

    public String getUploadTime() {
        return ProfilePrefs.getInstance().getString("FM_UPLOAD_TIME");
    }

    public boolean isDownloading() {
        return downloading;
    }

    private void setDownloading(boolean cameraDownloading) {
        downloading = cameraDownloading;
    }

    /**
     * get firmware download file name in local disk
     * @param sn SN of camera
     * @return name of save binary file
     */
    public String getDownloadFileName(String sn) {
        // With no MD5 stored for sn the result is an empty string instead of a lookup.
        String key = getDownloadMd5(sn);
        return TextUtils.isEmpty(key) ? "" : ProfilePrefs.getInstance().getString("FM_DOWNLOAD_FILENAME" + key);
    }

    public void saveDownloadFileName(String sn, String downloadFileName) {
        String key = getDownloadMd5(sn);
        if (!TextUtils.isEmpty(key)) {
            ProfilePrefs.getInstance().putString("FM_DOWNLOAD_FILENAME" + key, downloadFileName);
        }
    }

    public String getDownloadMd5(String sn) {
        return ProfilePrefs.getInstance().getString("FM_DOWNLOAD_FILE_MD5" + sn);
    }

    /**
     * Also records the reverse mapping from MD5 to serial number, so the serial can be looked up
     * from the image's MD5.
     */
    public void saveDownloadMd5(String sn, String downloadMd5) {
        ProfilePrefs.getInstance().putString("FM_DOWNLOAD_FILE_MD5" + sn, downloadMd5);
        ProfilePrefs.getInstance().putString("FM_SN_FROM_MD5" + downloadMd5, sn);
    }

    public void saveOriginMd5(String sn, String downloadOriginMd5) {
        ProfilePrefs.getInstance().putString("FM_DOWNLOAD_FILE_ORIGIN_MD5" + sn, downloadOriginMd5);
    }

    public String getHardwareCode(String sn) {
        return ProfilePrefs.getInstance().getString("FM_HARDWARE_CODE" + sn);
    }

    public void saveHardwareCode(String sn, String hardwareCode) {
        ProfilePrefs.getInstance().putString("FM_HARDWARE_CODE" + sn, hardwareCode);
    }

    public String getIgnoredMd5() {
        return ProfilePrefs.getInstance().getString("FM_IGNORE_UPGRADE_VERSION");
    }

    public void saveIgnoredMd5(String ignoredMd5) {
        ProfilePrefs.getInstance().putString("FM_IGNORE_UPGRADE_VERSION", ignoredMd5);
    }

    /**
     * True only when a file name is stored and the file on disk matches the MD5 stored for sn.
     */
    public Boolean isFirmwareDownloaded(String sn) {
        String downloadName = getDownloadFileName(sn);
        String downloadMd5 = getDownloadMd5(sn);
        return TextUtils.isEmpty(downloadName) ? false : (!verifyFirmwareMd5(downloadMd5, sn)) ? false : true;
    }

    /**
     * Compares the ignored MD5 with the pending image of the last connected camera; with no serial
     * number stored the result is false.
     */
    public Boolean isIgnoredVersion() {
        String ignoredMd5 = getIgnoredMd5();
        String sn = getLastConnectSn();
        return TextUtils.isEmpty(sn) ? false : TextUtils.equals(ignoredMd5, getDownloadMd5(sn));
    }

    /**
     * No stored serial gives onNoCamera without a request; otherwise the reply is handled in the
     * handler below, where a failure gives onCheckFailed and each success branch calls one
     * listener method, except a non-20000 code.
     */
    public void checkFirmwareVersion(final boolean checkIgnoredVersion, final FirmwareCheckListener listener) {
        final String sn = getLastConnectSn();
        if (TextUtils.isEmpty(sn)) {
            listener.onNoCamera();
            return;
        }
        CommunityHttpClient communityHttpClient = new CommunityHttpClient();
        communityHttpClient.checkUpgrade(sn, getHardwareVersion(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                AppLogger.logDebugWithTag("debug_upgrade", "update json: " + response);
                AppLogger.logDebugWithTag("debug_upgrade", Thread.currentThread().toString());
                String uploadMemo = response.optString("firmwareMemo");
                String version = response.optString("firmwareCode");
                String mUrl = response.optString("firmwareUrl");
                String newMd5 = response.optString("md5Code");
                String mFirmwareSize = response.optString("firmwareSize");
                String uploadTime = response.optString("uploadTime");
                String originMd5 = response.optString("originMd5Code");
                String hardwareCode = response.optString("hardwareCode");
                int code = response.optInt("code");
                // Any code other than 20000 clears the version, message and upload time and calls
                // no listener method; version and message use the MD5 stored by an earlier check,
                // so they are cleared only if one exists.
                if (code != 20000) {
                    saveUpdateVersion(sn, "");
                    saveUpdateMessage(sn, "");
                    saveUploadTime("");
                } else {
                    // A success reply without a URL or MD5 means there is nothing to fetch, and
                    // none of its values are stored.
                    if (TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(newMd5)) {
                        listener.onNoUpdate();
                    } else {
                        // Storing the MD5 first makes the MD5-keyed writes below land under the
                        // new image.
                        saveDownloadMd5(sn, newMd5);
                        saveUpdateVersion(sn, version);
                        saveUpdateMessage(sn, uploadMemo);
                        saveFirmwareDownloadUrl(sn, mUrl);
                        saveTotalSize(mFirmwareSize);
                        saveUploadTime(uploadTime);
                        saveOriginMd5(sn, originMd5);
                        saveHardwareCode(sn, hardwareCode);
                        // The file name is derived from the MD5, e.g. an MD5 of ab12 gives
                        // firmware_ab12.bin; verifyFirmwareMd5 rebuilds the same name.
                        String downloadFileName = "firmware_" + newMd5 + ".bin";
                        saveDownloadFileName(sn, downloadFileName);

                        // The comparison uses the version saved for this serial at last
                        // connection; when VersionUtils.isNewer does not report the server version
                        // as newer, onNoUpdate follows even though the reply was stored.
                        String currentVersion = getLastConnectCameraVersion(sn);
                        if (!VersionUtils.isNewer(currentVersion, version)) {
                            listener.onNoUpdate();
                        } else {
                            // The ignore check applies only when the caller asks for it; otherwise
                            // an ignored image is still offered or reported as downloaded.
                            if (checkIgnoredVersion && TextUtils.equals(newMd5, getIgnoredMd5())) {
                                // new version ignored
                                listener.onVersionIgnored();
                            } else {
                                // verify firmware md5
                                if (verifyFirmwareMd5(newMd5, sn)) {
                                    // downloaded. choose to install
                                    listener.onFirmwareDownloaded();
                                } else {
                                    // new version to upgrade
                                    listener.onUpdateAvailable();
                                }
                            }
                        }
                    }
                }
            }

            // Both failure overloads report onCheckFailed, whether or not the error body parsed as
            // JSON.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                AppLogger.logDebugWithTag("debug_upgrade", "onFailure: " + responseString);
                listener.onCheckFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppLogger.logDebugWithTag("debug_upgrade", "onFailure: " + (errorResponse == null ? "checkFirmwareVersion onFailure" : errorResponse));
                listener.onCheckFailed();
            }
        });
    }

    /**
     * Unlike checkFirmwareVersion, this compares against the sw_version held by SettingsManager
     * and calls the listener only when a newer stored version is already downloaded and valid;
     * otherwise nothing is reported.
     */
    public void checkAndPromptUpgrade(FirmwareCheckListener listener) {
        String updateVersion = getUpdateVersion();
        String currentVersion = SettingsManager.getInstance().getString("sw_version");
        if (VersionUtils.isNewer(currentVersion, updateVersion) && isFirmwareDownloaded(getLastConnectSn())) {
            listener.onFirmwareDownloaded();
        }
    }

    /**
     * Returns true when a download is running, the image is already valid on disk, or a task was
     * posted; false when no MD5 is stored or setup failed, the latter also reporting
     * onDownloadFailed.
     */
    public boolean startFirmwareDownload(Context ctx) {
        boolean res = false;
        if (downloading) {
            res = true;
        } else {

            String sn = getLastConnectSn();
            String downloadMd5 = getDownloadMd5(sn);
            if (TextUtils.isEmpty(downloadMd5)) {
                res = false;
            } else if (isFirmwareDownloaded(sn)) {
                res = true;
            } else {
                try {
                    File yiDir = new File(StoragePaths.yi360Dir);
                    if (!yiDir.exists()){
                        yiDir.mkdir();
                    }
                    File firmDir = new File(StoragePaths.firmwareDir);
                    if (!firmDir.exists()) {
                        firmDir.mkdirs();
                    }
                    // Every file in the firmware directory is removed before the new one is
                    // fetched, so a setup failure after this point still leaves the directory
                    // empty.
                    FileUtils.clearDirectory(StoragePaths.firmwareDir);
                    String url = getFirmwareDownloadUrl(sn);
                    String downloadFileName = getDownloadFileName(sn);
                    // The stored file name has to resolve inside firmDir; a name such as ../x.bin
                    // resolves outside and aborts with IOException before anything is posted.
                    if (!isInsideDirectory(firmDir, new File(firmDir, downloadFileName))) {
                        throw new IOException("Invalid firmware file name: " + downloadFileName);
                    }
                    // Any leftover task is stopped first; cancelDownload lowers the flag, so
                    // setDownloading(true) has to follow it.
                    cancelDownload();
                    AppLogger.logDebugWithTag("debug_upgrade", "start downloadFirmware ");
                    setDownloading(true);
                    // An empty or non-numeric stored size throws here, after the flag was raised;
                    // the catch lowers it again and reports onDownloadFailed.
                    long totalSize = Long.parseLong(getTotalSize());
                    startTask(ctx, url, firmDir, downloadFileName, downloadMd5, totalSize);
                    res = true;
                } catch (Exception e) {
                    setDownloading(false);
                    AppLogger.logDebugWithTag("debug_upgrade", "e: " + e.getMessage());
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                }
            }
        }

        return res;
    }

    /**
     * Stops the task, removes it from the handler if still queued and lowers the flag; with no
     * task it does nothing.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.stop();
            FileRwThread.getHandler().removeCallbacks(downloadTask);
            downloadTask = null;
            setDownloading(false);
        }
    }

    private void startTask(Context ctx, String url, File toPath, String fileName, String md5, long totalSize) {
        downloadTask = new FirmwareDownloadTask(ctx, url, toPath, fileName, md5, totalSize);
        FileRwThread.getHandler().post(downloadTask);
    }

    /**
     * The md5 argument only picks the file name firmware_<md5>.bin; the file's computed digest is
     * then compared with the MD5 stored for sn. A missing file, a path outside the directory or an
     * error while resolving paths all give false.
     */
    public boolean verifyFirmwareMd5(String md5, String sn){
        boolean isPass= false;
        String downloadFatfsName = "firmware_" + md5 + ".bin";
        File mFile = new File(StoragePaths.firmwareDir + downloadFatfsName);
        try {
            if (!isInsideDirectory(new File(StoragePaths.firmwareDir), mFile)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        if (mFile.exists()) {
            String currentMd5 = FileUtils.getFileMd5(mFile);
            if (getDownloadMd5(sn).equals(currentMd5)) {
                isPass = true;
            } else {
                AppLogger.logDebugWithTag("debug_upgrade", "MD5 check failur! originMD5: " + currentMd5 + ",DownloadFileMd5: " + getDownloadMd5(sn));
            }
        }
        return isPass;
    }

    /**
     * The trailing separator stops prefix matches between sibling names: with dir /a/fw,
     * /a/fw/x.bin passes but /a/fw2/x.bin fails, and so does /a/fw itself. Canonical paths resolve
     * .. segments before the comparison.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }


    /**
     * Runs on the FileRwThread handler while stop may be called from another thread, which is why
     * installer and cancelled are volatile.
     */
    public final class FirmwareDownloadTask implements Runnable {
        private String url;
        Context context;
        String md5;
        long totalSize;
        private volatile FirmwareInstaller installer;
        private volatile boolean cancelled = false;
        private File toPath;
        private String fileName;
        public FirmwareDownloadTask(Context context, String url, File toPath, String fileName, String md5, long totalSize) {
                this.url = url;
                this.toPath = toPath;
                this.fileName = fileName;
                this.context = context;
                this.md5 = md5;
                this.totalSize = totalSize;
            }

            /**
             * Before run has created the installer, the cancelled flag makes run skip the
             * download; the removeCallbacks in cancelDownload covers a task that is still queued.
             */
            public void stop() {
                cancelled = true;
                // An installer already created is asked to cancel through its own method.
                if (installer != null) installer.cancel();
            }

            /**
             * Before run has built the installer there is nothing to update; the installer then
             * takes the current listener when it is created.
             */
            public void notifyView() {
                if (installer != null) {
                    installer.setListener(listener);
                }
            }

            @Override
            public void run() {
                try {
                    // The installer is built before the cancelled check, so a stop arriving
                    // between the two still reaches it through installer.cancel.
                    installer = new FirmwareInstaller(context, url, toPath, fileName, 1, totalSize, listener);
                    // A task stopped before this point returns without lowering the flag, which
                    // cancelDownload has already done.
                    if (cancelled) {
                        return;
                    }
                    // download runs on this handler thread, and the flag is lowered only once it
                    // returns or throws.
                    installer.download();
                    setDownloading(false);
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                    setDownloading(false);
                }
            }
    }

}
