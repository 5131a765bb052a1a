/*
 * Collects a feedback message and contact, packs them with device details, recent logcat lines and
 * copied log files into a zip, uploads it and registers it with the community server. A title-bar
 * right click runs submitFeedback, which checks the inputs, may show the camera network switch
 * dialog, and then asks for storage permission. The upload then chains through callbacks:
 * startUpload, requestUploadUrl, packageAndUpload on a background thread, the file upload on the
 * UI thread, and saveUploadedFile, which finishes the screen. Each failed step dismisses the
 * progress dialog and shows a failure toast. The clickable hint separately downloads the camera's
 * rtos.log, opening the connect screen first when no camera is connected.
 */
package com.briralin.camera.ui.main.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.priberex.common.http.FileUploader;
import com.priberex.common.http.ProgressResultCallback;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.permissions.PermissionSettingsDialog;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.LogcatCollector;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.SystemInfo;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.common.utils.ZipUtils;
import com.briralin.camera.ui.camera.connect.activity.CameraConnectActivity;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.main.crash.CrashHelper;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.setting.update.CameraLogDownloader;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFeedbackActivity extends BaseActivity {
    private EditText feedbackMemoInput;
    private EditText contactInput;
    private TextView cameraLogTimeView;
    /**
     * CRLF pair written by writeFeedbackReport. Each header line gets two of them, which leaves a
     * blank line between headers, and each logcat line gets one.
     */
    byte[] lineSeparator = new byte[]{'\r', '\n'};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_feedback);
        this.feedbackMemoInput = (EditText) findViewById(R.id.etFeedbackMemo);
        this.contactInput = (EditText) findViewById(R.id.etContact);
        this.cameraLogTimeView = (TextView) findViewById(R.id.tvCameraLogTime);
        ((CustomTitleBar) findViewById(R.id.titleBar)).setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                AppFeedbackActivity.this.finish();
            }

            @Override
            public void onMiddleClick() {
            }

            @Override
            public void onRightClick() {
                AppFeedbackActivity.this.submitFeedback();
            }
        });
        // The hint span and the stored download time are set up before logcat collection starts,
        // so the report later has buffered lines to read; onDestroy stops the collection.
        setupCameraLogHint();
        showLastLogDownloadTime();
        LogcatCollector.getInstance().startLogcat();
    }

    private void submitFeedback() {
        // Whitespace-only text counts as empty because of trim. The contact is checked before the
        // memo, so only one toast shows at a time.
        if (this.contactInput.getText().toString().trim().length() <= 0) {
            ToastUtils.showToast(this, R.string.feedback_contact_null);
        } else if (this.feedbackMemoInput.getText().toString().trim().length() <= 0) {
            ToastUtils.showToast(this, R.string.feedback_memo_empty);
        } else {
            // A camera link counts as active if either the connection flag or the Wi-Fi check says
            // so. Then confirming the switch and a failed switch both carry on to the permission
            // step, and only cancelling stops the submission.
            if (AppConfig.cameraConnected || WifiUtils.isConnectedToCamera(getApplicationContext())) {
                CameraNetworkController.showSwitchDialog(new CameraNetworkController.SwitchDialogListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        AppFeedbackActivity.this.requestStoragePermission();
                    }

                    @Override
                    public void onSwitchFailed() {
                        AppFeedbackActivity.this.requestStoragePermission();
                    }
                }, this, false);
            } else {
                requestStoragePermission();
            }
            // Recorded once both fields pass, even if the user then cancels the switch dialog or
            // refuses permission.
            StatisticsFacade.onResult(this, "MySettingEvent", "clickFeedback");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogcatCollector.getInstance().stopLogcat();
    }

    @PermissionRequest(requestCode = 123)
    private void requestStoragePermission() {
        // With the permission already granted the upload starts at once. Otherwise the request
        // uses code 123, the same code named in the annotation and given to the settings dialog.
        if (EasyPermissions.hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            startUpload();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage), 123, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // Only a permanent denial opens the settings dialog. A plain denial ends the flow quietly;
        // no progress dialog is open yet, so nothing has to be dismissed.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new PermissionSettingsDialog.Builder(this, getString(R.string.rationale_ask_again)).setTitle(getString(R.string.title_settings_dialog)).setPositiveText(getString(R.string.setting)).setNegativeButton(getString(R.string.cancel), null).setRequestCode(123).build().show();
        }
    }

    private void startUpload() {
        // The progress dialog stays up through every later step. handleUploadError, the upload
        // onError, or the final success handler dismisses it.
        showProgress(getString(R.string.feedback_uploading));
        requestUploadUrl();
    }

    private void requestUploadUrl() {
        AppLogger.logDebugWithTag("debug_feedback", "get upload url", new Object[0]);
        new CommunityHttpClient().getLogUrl(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Both values come from the "result" object. A missing key or object throws
                    // JSONException and leads to the common error path with a null throwable.
                    final String uploadUrl = response.getJSONObject("result").getString("url");
                    final String fileId = response.getJSONObject("result").getString("fileId");
                    AppLogger.logDebug("uploadUrl:" + uploadUrl + ", fileId:" + fileId);
                    // Packaging copies, zips and deletes files, so it runs on an executor thread
                    // instead of inside the HTTP callback.
                    AsyncExecutors.executeAsync(new Runnable() {
                        @Override
                        public void run() {
                            AppFeedbackActivity.this.packageAndUpload(fileId, uploadUrl);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppFeedbackActivity.this.handleUploadError(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                AppFeedbackActivity.this.handleUploadError(throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                AppFeedbackActivity.this.handleUploadError(throwable);
            }
        });
    }

    /**
     * Shared ending for a failed URL request and a failed save step. A null throwable is logged as
     * "null" and still handed to the crash reporter. Failures during the file upload do not come
     * here; they dismiss and toast in their own handler.
     */
    private void handleUploadError(Throwable throwable) {
        AppLogger.logDebugWithTag("debug_feedback", "get url or save result fail." + throwable, new Object[0]);
        CrashHelper.logInfo("community_request", "get feedback url fail");
        CrashHelper.reportException(throwable);
        dismissProgress();
        ToastUtils.showToast(this, R.string.feedback_fail);
    }

    private void packageAndUpload(final String fileId, final String uploadUrl) {
        // Deletes the zip kept from the previous submission and clears the stored path, so at most
        // one feedback zip is tracked at a time.
        String lastZipFile = ProfilePrefs.getInstance().getString("last_feedback_zip_file");
        File preZipFile = new File(lastZipFile);
        if (preZipFile.exists()) {
            preZipFile.delete();
            ProfilePrefs.getInstance().putString("last_feedback_zip_file", "");
        }
        File dir = new File(StoragePaths.yi360Dir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File logDir = new File(StoragePaths.yi360LogDir);
        // If a plain file sits at the log directory path, it is removed and a directory is created
        // in its place.
        if (!logDir.exists()) {
            logDir.mkdirs();
        } else if (logDir.isFile()) {
            logDir.delete();
            logDir.mkdirs();
        }
        // Each submission gets its own working folder, named with a formatted timestamp, under the
        // log directory.
        String saveToDirPath = StoragePaths.yi360LogDir + "Android_v10_" + TimeUtil.formatTimestamp(System.currentTimeMillis()) + "/";
        File saveToDir = new File(saveToDirPath);
        if (!saveToDir.exists()) {
            saveToDir.mkdirs();
        }
        String remoteLastLogFileName = ProfilePrefs.getInstance().getString("last_log_file_name");
        String bleRemoteLogFileName = ProfilePrefs.getInstance().getString("ble_last_log_file_name");
        String rtosLogFileName = StoragePaths.logDir + "rtos.log";
        // The memo gets the "Android_v10. " prefix once. That same string goes into the report and
        // is later sent with the fileId in saveUploadedFile.
        final String memo = "Android_v10. " + this.feedbackMemoInput.getText();
        String txtFilePath = saveToDirPath + "App_" + TimeUtil.formatTimestamp(System.currentTimeMillis()) + StoragePaths.logFileExtension;
        // The report reads the logcat ring buffer while collection is still running. Stopping
        // right after fixes which lines make up this submission.
        writeFeedbackReport(txtFilePath, memo, true);
        LogcatCollector.getInstance().stopLogcat();
        // The cut starts after the last slash, so "/a/b/x.log" gives saveToDirPath + "x.log". A log
        // never written yet (empty name) gives no file to copy.
        String remoteLastLogFile = saveToDirPath + remoteLastLogFileName.substring(remoteLastLogFileName.lastIndexOf("/") + 1);
        File remoteLastLogFileCopy = new File(remoteLastLogFile);
        // Copies the last remote log and the BLE log from the paths saved in preferences. The
        // copies take the original file names inside the working folder.
        FileUtils.copyFile(remoteLastLogFileName, remoteLastLogFile);
        String bleRemoteLogFile = saveToDirPath + bleRemoteLogFileName.substring(bleRemoteLogFileName.lastIndexOf("/") + 1);
        File bleRemoteLogFileCopy = new File(bleRemoteLogFile);
        FileUtils.copyFile(bleRemoteLogFileName, bleRemoteLogFile);
        String rtosFile = saveToDirPath + rtosLogFileName.substring(rtosLogFileName.lastIndexOf("/"));
        File rtosFileCopy = new File(rtosFile);
        FileUtils.copyFile(rtosLogFileName, rtosFile);
        // The zip name uses raw milliseconds rather than the formatted time used for the folder.
        // It is placed beside the working folder, not inside it, so zipping does not include it.
        final String zipFilePath = StoragePaths.yi360LogDir + "Android_v10_" + System.currentTimeMillis() + ".zip";
        // Only after zipping are the copies and the report deleted, which leaves the working
        // folder empty before it is removed.
        ZipUtils.zipFiles(saveToDirPath, zipFilePath);
        remoteLastLogFileCopy.delete();
        bleRemoteLogFileCopy.delete();
        rtosFileCopy.delete();
        new File(txtFilePath).delete();
        // Rename the temporary directory before deleting it
        final File removeTempDir = new File(saveToDir.getAbsolutePath() + System.currentTimeMillis());
        saveToDir.renameTo(removeTempDir);
        removeTempDir.delete();
        // Saved so that the next submission deletes this zip before building a new one.
        ProfilePrefs.getInstance().putString("last_feedback_zip_file", zipFilePath);
        // The upload is started from the UI thread, back from the executor thread that did the
        // packaging.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileUploader.getInstance().upload(uploadUrl, new File(zipFilePath), new ProgressResultCallback() {
                    @Override
                    public void onProgress(long curr, long all, boolean finish) {
                        // Guards the percentage against a zero total. For example, curr 512 of all
                        // 2048 logs 25.0.
                        if (all != 0) {
                            AppLogger.logDebugWithTag("debug_feedback", "upload progress ---------- " + ((((double) curr) * 100.0d) / ((double) all)), new Object[0]);
                        } else {
                            AppLogger.logDebugWithTag("debug_feedback", "upload progress curr:" + curr + ", all:" + all, new Object[0]);
                        }
                    }

                    // Reached from onSuccess with the result cast to String. It moves on to the
                    // last step, which registers the fileId and memo with the server.
                    public void onUploaded(String url) {
                        AppFeedbackActivity.this.saveUploadedFile(memo, fileId);
                    }

                    @Override
                    public void onError(String message) {
                        AppLogger.appendToLogFile("debug_feedback", "upload file fail, error:" + message);
                        AppFeedbackActivity.this.dismissProgress();
                        ToastUtils.showToast(AppFeedbackActivity.this, R.string.feedback_fail);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onUploaded((String) result);
                    }
                });
            }
        });
    }

    /**
     * Writes the plain-text report: six header lines, then the logcat buffer oldest first when
     * includeLogFile is set, then four CRLFs as a trailer. The File is returned even when writing
     * stopped partway, so callers get the path in every case.
     */
    private File writeFeedbackReport(String filePath, String memo, boolean includeLogFile) {
        // Index shared by the second pass over the buffer, which starts at zero in both branches.
        int i = 0;
        String serverId = ProfilePrefs.getInstance().getAccountServerId();
        File logFile = new File(filePath);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(logFile);
            String[] titles = new String[]{"ProductModel: " + Build.MODEL, "DeviceVersion: " + Build.VERSION.RELEASE, "AppVersion: " + SystemInfo.getInstance().getAppVersion(), "UserID: " + serverId, "UserContact: " + this.contactInput.getText().toString().trim(), "Advice: " + memo};
            int length = titles.length;
            int i2 = 0;
            while (i2 < length) {
                String line = titles[i2];
                outputStream.write(line.getBytes());
                outputStream.write(this.lineSeparator);
                outputStream.write(this.lineSeparator);
                i2++;
            }
            if (includeLogFile) {
                // bufferIndex is the next slot to be written. Slots at or after it hold older
                // lines only once the buffer has wrapped.
                int nextIndex = LogcatCollector.bufferIndex;
                if (LogcatCollector.bufferFull) {
                    // The log ring buffer has wrapped, so the oldest entries start at the current index
                    for (int j = nextIndex; j < 2000; j++) {
                        outputStream.write(LogcatCollector.logBuffer[j].getBytes());
                        outputStream.write(this.lineSeparator);
                    }
                    // Wrapped case, for example with index 5: slots 5 to 1999 are written, then 0
                    // to 4, giving time order. Without a wrap, only slots 0 to index-1 hold lines.
                    while (i < nextIndex) {
                        outputStream.write(LogcatCollector.logBuffer[i].getBytes());
                        outputStream.write(this.lineSeparator);
                        i++;
                    }
                } else {
                    while (i < nextIndex) {
                        outputStream.write(LogcatCollector.logBuffer[i].getBytes());
                        outputStream.write(this.lineSeparator);
                        i++;
                    }
                }
            }
            outputStream.write(this.lineSeparator);
            outputStream.write(this.lineSeparator);
            outputStream.write(this.lineSeparator);
            outputStream.write(this.lineSeparator);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable th) {
            // Any other failure is ignored; the file is returned as far as it was written
        } finally {
            // Closed in finally, so the stream is released whether the writes succeed, throw
            // IOException, or throw anything else.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return logFile;
    }

    private void saveUploadedFile(final String memo, final String fileId) {
        AppLogger.logDebugWithTag("debug_feedback", "save upload file", new Object[0]);
        new CommunityHttpClient().uploadLog(fileId, memo, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // On a successful save, the stored camera log download time is cleared and the
                // local rtos.log is deleted. The next feedback then starts without the old camera
                // log.
                ProfilePrefs.getInstance().remove("last_camera_log_download_time");
                AppFeedbackActivity.this.dismissProgress();
                AppFeedbackActivity.this.deleteRtosLog();
                ToastUtils.showToast(AppFeedbackActivity.this.getApplicationContext(), R.string.feedback_success);
                AppFeedbackActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                AppFeedbackActivity.this.handleUploadError(throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                AppFeedbackActivity.this.handleUploadError(throwable);
            }
        });
    }

    /**
     * Makes the hint text after its first "." clickable. If the text has no ".", indexOf gives -1
     * and the span covers the whole text.
     */
    private void setupCameraLogHint() {
        TextView cameraLogHintView = (TextView) findViewById(R.id.tvCameraLogHint);
        String txt = getString(R.string.feedback_camera_log_hint);
        SpannableString spanString = new SpannableString(txt);
        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is not added to
        // the span.
        spanString.setSpan(new CameraConnectSpan(), txt.indexOf(".") + 1, txt.length(), 33);
        cameraLogHintView.setText(spanString);
        // LinkMovementMethod is what passes taps to the ClickableSpan. A highlight color of 0 is
        // transparent, so a tap shows no background flash.
        cameraLogHintView.setMovementMethod(LinkMovementMethod.getInstance());
        cameraLogHintView.setHighlightColor(0);
    }

    private void downloadCameraLogOrConnect() {
        if (AppConfig.cameraConnected) {
            downloadCameraLog();
        } else {
            // Request code 111 is matched in onActivityResult, so the download starts
            // automatically after a successful connection.
            startActivityForResult(new Intent(this, CameraConnectActivity.class), 111);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. The connection flag is checked again, so an OK result without
        // a live camera does nothing.
        if (requestCode == 111 && resultCode == -1 && AppConfig.cameraConnected) {
            downloadCameraLog();
        }
    }

    private void downloadCameraLog() {
        showProgress(getString(R.string.progress_downloading_camera_log));
        // Asks the camera about its rtos.log with zero offset and size. The reply's rem_size tells
        // the downloader how much data there is.
        SettingsManager.getInstance().fetchFile("/tmp/SD0/yi_v10_log/rtos.log", 0L, 0L, new CameraMessageListener() {
            @Override
            public void onReply(CameraMessage sendMsg, JSONObject receivedMsg) {
                try {
                    // The "rem_size" in the camera reply is handed to the downloader. If it is
                    // absent, the dialog is dismissed and the failure toast is shown.
                    CameraLogDownloader.getInstance().downloadLog(AppFeedbackActivity.this, receivedMsg.getLong("rem_size"), new CameraLogDownloader.LogDownloadListener() {
                        @Override
                        public void onSuccess() {
                            // Each downloader outcome is posted to the UI thread before it touches
                            // the dialog, the toasts or the time label.
                            AppFeedbackActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppFeedbackActivity.this.dismissProgress();
                                    ToastUtils.showToast(AppFeedbackActivity.this, R.string.download_success);
                                    AppFeedbackActivity.this.showLastLogDownloadTime();
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            AppFeedbackActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppFeedbackActivity.this.dismissProgress();
                                    ToastUtils.showToast(AppFeedbackActivity.this, R.string.download_fail);
                                }
                            });
                        }

                        @Override
                        public void onRecentlyDownloaded() {
                            AppFeedbackActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppFeedbackActivity.this.dismissProgress();
                                    ToastUtils.showToast(AppFeedbackActivity.this, R.string.already_downloaded);
                                    AppFeedbackActivity.this.showLastLogDownloadTime();
                                }
                            });
                        }

                        @Override
                        public void onTooLarge() {
                            AppFeedbackActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppFeedbackActivity.this.dismissProgress();
                                    ToastUtils.showToast(AppFeedbackActivity.this, R.string.camera_log_too_big);
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress) {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without rem_size is reported through the same onError path as a
                    // camera error.
                    onError(sendMsg, receivedMsg);
                }
            }

            @Override
            public void onError(CameraMessage sendMsg, JSONObject receivedMsg) {
                AppFeedbackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppFeedbackActivity.this.dismissProgress();
                        ToastUtils.showToast(AppFeedbackActivity.this, R.string.download_fail);
                    }
                });
            }
        });
    }

    private void showLastLogDownloadTime() {
        String time = ProfilePrefs.getInstance().getString("last_camera_log_download_time");
        // An empty stored time leaves the label with its layout text. After a successful feedback
        // save the time is removed, so it shows nothing new.
        if (!time.isEmpty()) {
            this.cameraLogTimeView.setText(String.format(getString(R.string.feedback_camera_log_time), new Object[]{time}));
        }
    }

    private void deleteRtosLog() {
        // Same path that packageAndUpload copies into the zip, so the downloaded camera log is
        // sent at most once.
        new File(StoragePaths.logDir + "rtos.log").delete();
    }

    private class CameraConnectSpan extends ClickableSpan {
        public CameraConnectSpan() {
        }

        @Override
        public void onClick(View widget) {
            AppFeedbackActivity.this.downloadCameraLogOrConnect();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super.updateDrawState is not called, so the default link styling such as the
            // underline is not applied; only this color is set.
            ds.setColor(AppFeedbackActivity.this.getResources().getColor(R.color.primary_text_blue));
        }
    }
}
