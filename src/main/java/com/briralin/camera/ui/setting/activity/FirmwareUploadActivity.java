/*
 * Runs the firmware upload screen. It checks the camera link, SD card, camera state, version and
 * downloaded file, then sends the stored firmware to the camera and shows progress until the
 * camera reports the update has started. A click, or a delayed Handler message in direct mode,
 * enters checkAndStartUpload, whose last step startUpload asks SettingsManager to upload. The
 * command 1286 reply starts a FileUploader whose callbacks drive the bar, and broadcasts report
 * completion or failure. The uploading flag, shared by callbacks, receiver and back handling,
 * blocks a second upload and the back key.
 */
package com.briralin.camera.ui.setting.activity;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.LogStreamProvider;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.ui.camera.connect.activity.CameraConnectActivity;
import com.briralin.camera.ui.camera.controller.activity.CameraActivity;
import com.briralin.camera.ui.camera.controller.activity.CameraSettingBaseActivity;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.setting.firmware.FileUploader;
import com.briralin.camera.ui.setting.firmware.UploadProgressListener;
import com.briralin.camera.ui.setting.firmware.VersionUtils;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;
import com.briralin.camera.ui.setting.fragment.FirmwareInfoFragment;
import com.lib.statistic.StatisticsFacade;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class FirmwareUploadActivity extends CameraSettingBaseActivity implements View.OnClickListener,
        CameraMessageListener
{

    private TextView uploadButton;
    private SettingsManager settingsManager;
    /**
     * Last shown percentage, where -1 means none yet, so the first callback (0%) always differs
     * and is drawn. It is reset to -1 on each 1286 reply and set to 100 only by start_fwupdate.
     */
    private int progress = -1;
    private ProgressBar progressBar;
    private FirmwareUpdater firmwareManager;
    private File firmwareFile;
    private FileUploader fileUploader;
    private String fileMd5;
    /**
     * Set true only once the uploader reports its first progress, so the start path and the back
     * key are blocked only after bytes begin to flow. It is cleared on completion, on the failure
     * callback and in resetUploadState.
     */
    private boolean uploading = false;
    private String cameraSn;
    private String swVersion;
    /**
     * Taken from the upgrade_directly extra. The upload check then starts by itself on open, and
     * closing after success skips opening CameraActivity.
     */
    private boolean upgradeDirectly = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_upgrade_waiting_activity);
        initViews();
        initData();
        registerUploadReceiver();
    }

    private void initViews() {
        uploadButton = (TextView) findViewById(R.id.tvUpgrade);
        progressBar = (ProgressBar) findViewById(R.id.pgProgress);
        uploadButton.setOnClickListener(this);

        CustomTitleBar titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {

            }
        });

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flContainer, new FirmwareInfoFragment());
        fragmentTransaction.commit();
    }

    /**
     * cameraSn and swVersion are read once here. Preference keys and file names keep using
     * these values even after sw_version is cleared on completion.
     */
    private void initData() {
        settingsManager = SettingsManager.getInstance();
        firmwareManager = FirmwareUpdater.getInstance();
        cameraSn = firmwareManager.getLastConnectSn();
        swVersion = settingsManager.getString("sw_version");
        upgradeDirectly = getIntent().getBooleanExtra("upgrade_directly", false);
        // In direct mode an unconnected camera is first sent to the connect screen.
        // onActivityResult, with the same request code 111, then repeats the connected branch.
        if(upgradeDirectly) {
            if(!AppConfig.cameraConnected) {
                startActivityForResult(new Intent(this, CameraConnectActivity.class), 111);
            } else {
                prepareFirmwareFiles();
                showUploadingState();
                // The handler field is built at construction, before onCreate, so it is already
                // usable here. Its message runs checkAndStartUpload one second later, after the
                // uploading state is shown.
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        } else {
            prepareFirmwareFiles();
        }


    }

    private void registerUploadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppPackageNames.withPrefix("put_file_complete"));
        intentFilter.addAction(AppPackageNames.withPrefix("timed_out"));
        intentFilter.addAction(AppPackageNames.withPrefix("no_space"));
        intentFilter.addAction(AppPackageNames.withPrefix("put_file_fail"));
        intentFilter.addAction(AppPackageNames.withPrefix("sd_card_status"));
        intentFilter.addAction(AppPackageNames.withPrefix("firmware_unzip_success"));
        intentFilter.addAction(AppPackageNames.withPrefix("start_fwupdate"));
        // The receiver stays registered for the activity's whole life and is unregistered in
        // onDestroy.
        registerReceiver(uploadReceiver, intentFilter);
    }

    private void prepareFirmwareFiles() {
        // LogStreamProvider.start runs on a background executor, and an IOException is only
        // printed, so the upload path goes on regardless. onDestroy calls the matching stop.
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    LogStreamProvider.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every message, whatever its what value, just runs checkAndStartUpload on the Looper of the
     * thread that built the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            checkAndStartUpload();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingsManager.removeListener(this);
        unregisterReceiver(uploadReceiver);
        // Drops a pending delayed check so it cannot run after destruction, and cancels any
        // running uploader.
        handler.removeCallbacksAndMessages(null);
        if (fileUploader != null) {
            fileUploader.cancel();
        }
        LogStreamProvider.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the connect screen that left the camera connected restarts
        // the flow; otherwise the screen stays idle.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            if(AppConfig.cameraConnected) {
                prepareFirmwareFiles();
                showUploadingState();
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While uploading is true, back is swallowed and a toast is shown instead.
        if (uploading) {
            showToastResId(R.string.firmware_uploading_toast);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Does nothing while uploading. If the firmware file stored for cameraSn is not in
     * StoragePaths.firmwareDir, the UI is reset with no message.
     */
    protected void startUpload()
    {
        if(!uploading) {
            // Reached only after the checks in checkAndStartUpload pass. Both calls take this
            // activity as listener, so replies to the upload request arrive in onReply or onError.
            settingsManager.prepareTransfer("/tmp/fuse_d/", this);
            // The path is plain string concatenation, so firmwareDir must end with a separator.
            // The name comes from the download record for cameraSn.
            firmwareFile = new File(StoragePaths.firmwareDir + firmwareManager.getDownloadFileName(cameraSn));
            if (firmwareFile.exists()) {
                showUploadingState();
                // The MD5 is computed on the calling thread before the request is sent, together
                // with the target name StoragePaths.firmwareFileName.
                fileMd5 = FileUtils.getFileMd5(firmwareFile);
                settingsManager.uploadFile(firmwareFile, StoragePaths.firmwareFileName, fileMd5, this);
            } else {
                resetUploadState();
            }
        }
    }

    @Override
    public void onReply(CameraMessage camCmd, JSONObject json) {
        switch (camCmd.getCommand()) {
            // Reply to the upload request. The byte transfer starts only now and reads from the
            // firmwareFile set in startUpload, with its length read once.
            case 1286:
                final long fileSize = firmwareFile.length();
                progress = -1;
                AppLogger.logDebugWithTag("debug_upgrade", "start upload file, file size: " + fileSize);
                fileUploader = new FileUploader(firmwareFile, new UploadProgressListener() {
                    @Override
                    public void onProgress(int writed) {
                        // Example: writed 500 of a fileSize of 2000 gives 25, then 25 * 0.99 =
                        // 24.75, truncated to 24. A complete file gives 100 * 0.99 = 99.
                        int percent = (int) (1.0 * writed / fileSize * 100);
                        // capped below 100 until the camera reports that the update has started
                        percent = (int) (percent * 0.99);
                        // Only changed percentages reach the UI. The view update is posted to the
                        // UI thread because the callback may come from the uploader's thread.
                        if (percent != progress) {
                            AppLogger.logDebugWithTag("debug_upgrade", "file progress: " + percent);
                            progress = percent;
                            uploading = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgress(progress);
                                }
                            });
                        }
                    }

                    @Override
                    public void onUploadFailed() {
                        // A failed transfer clears uploading and restores the start button. The
                        // progress field keeps its last value until the next 1286 reply resets it.
                        uploading = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FirmwareUploadActivity.this.showToastResId(R.string.firmware_upgrade_failure);
                                progressBar.setVisibility(View.INVISIBLE);
                                uploadButton.setEnabled(true);
                                uploadButton.setText(FirmwareUploadActivity.this.getString(R.string.firmware_upgrade_start));
                            }
                        });
                        StatisticsFacade.onEventWithKey(FirmwareUploadActivity.this, "FirmwareEvent", "upload",
                                "uploadFailed");
                    }
                });
                fileUploader.start();
                break;
            // Replies with this command are ignored.
            case 16777219:
                break;
        }
    }

    @Override
    public void onError(CameraMessage camCmd, JSONObject json) {
        switch (camCmd.getCommand()) {
            // Error reply to the upload request: the start button is re-enabled on the UI thread
            // and the failure is recorded in statistics.
            case 1286:
                AppLogger.logDebugWithTag("FirmwareUploadActivity", "UpgradeFail ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FirmwareUploadActivity.this.showToastResId(R.string.firmware_upgrade_failure);
                        uploadButton.setEnabled(true);
                        uploadButton.setText(FirmwareUploadActivity.this.getString(R.string.firmware_upgrade_start));
                    }
                });
                StatisticsFacade.onEventWithKey(FirmwareUploadActivity.this, "FirmwareEvent", "upload",
                        "uploadFailed");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Every click is counted in statistics, even when a check then rejects the upload.
            case R.id.tvUpgrade:
                checkAndStartUpload();
                StatisticsFacade.onEventWithKey(FirmwareUploadActivity.this, "FirmwareEvent", "upload", "clickUploadFirmware");
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in a fixed order and the first failure wins: busy, not connected, no SD card,
     * recording or capturing, not newer, not downloaded. Only the connection failure skips
     * resetUploadState, because the connect screen's result re-enters this flow.
     */
    private void checkAndStartUpload() {
        if (uploading) {
            return;
        }
        if (!AppConfig.cameraConnected) {
            startActivityForResult(new Intent(this, CameraConnectActivity.class), 111);
            return;
        }

        // The SD state must be exactly "insert"; a missing value counts as not inserted.
        if (!"insert".equals(SettingsManager.getInstance().getString("sd_card_status"))) {
            showToastResId(R.string.please_insert_sdcard);
            resetUploadState();
            return;
        }

        if ("record".equals(settingsManager.getString("app_status")) || "capture".equals(settingsManager.getString
                ("app_status"))) {
            showToastResId(R.string.in_recording);
            resetUploadState();
            return;
        }

        // Compares against the swVersion captured in initData, not the current sw_version setting.
        if (!VersionUtils.isNewer(swVersion, firmwareManager.getUpdateVersion())) {
            showToastResId(R.string.firmware_is_latest);
            resetUploadState();
            return;
        }

        if (!firmwareManager.isFirmwareDownloaded(cameraSn)) {
            showToastResId(R.string.firmware_download_not_complete);
            resetUploadState();
            return;
        }

        startUpload();
    }

    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String param = intent.getStringExtra("param");
            // Completion cancels the uploader, watches the uploaded file name, clears sw_version
            // and sets the "force_update" + cameraSn + swVersion flag true. Timeout, no space
            // and SD removal set it false; put_file_fail leaves it unchanged.
            if (AppPackageNames.withPrefix("put_file_complete").equals(action)) {
                if (fileUploader != null) {
                    fileUploader.cancel();
                }
                uploading = false;
                settingsManager.setFirmwareListener(StoragePaths.firmwareFileName,
                        FirmwareUploadActivity.this);
                settingsManager.putString("sw_version", "");

                ProfilePrefs.getInstance().putBoolean("force_update" + cameraSn + swVersion, true);
            } else if (AppPackageNames.withPrefix("timed_out").equals(action)) {
                resetUploadState();
                showToastResId(R.string.firmware_upgrade_failed_time_out);
                ProfilePrefs.getInstance().putBoolean("force_update" + cameraSn + swVersion, false);
            } else if (AppPackageNames.withPrefix("no_space").equals(action)) {
                resetUploadState();
                showToastResId(R.string.firmware_upgrade_failed_no_space);
                ProfilePrefs.getInstance().putBoolean("force_update" + cameraSn + swVersion, false);
            } else if (AppPackageNames.withPrefix("put_file_fail").equals(action)) {
                resetUploadState();
                showToastResId(R.string.firmware_upgrade_failed_put_file_failed);
            } else if (AppPackageNames.withPrefix("sd_card_status").equals(action)) {
                if ("remove".equals(param)) {
                    resetUploadState();
                    showToastResId(R.string.sd_card_remove);
                    ProfilePrefs.getInstance().putBoolean("force_update" + cameraSn + swVersion, false);
                } else if ("insert".equals(param)) {
                    showToastResId(R.string.sd_card_inserd);
                }
            } else if (AppPackageNames.withPrefix("firmware_unzip_success").equals(action)) {
                // nothing to do here
            } else if (AppPackageNames.withPrefix("start_fwupdate").equals(action)) {
                // start_fwupdate is the only path that sets progress to 100, which makes
                // updateProgress show the finish dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress = 100;
                        updateProgress(progress);
                    }
                });
            }
        }
    };

    /**
     * Posts to the UI thread, so it can be called from initData and from the handler alike. The
     * bar's max is set to 100 to match the percentages.
     */
    private void showUploadingState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadButton.setText(R.string.firmware_uploading);
                uploadButton.setEnabled(false);
                progressBar.setMax(100);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Callable from any thread: the flag and the uploader are handled at once, and the view
     * changes are posted to the UI thread.
     */
    private void resetUploadState() {
        uploading = false;
        if (fileUploader != null) {
            fileUploader.cancel();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadButton.setEnabled(true);
                uploadButton.setText(R.string.firmware_upgrade_start);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void updateProgress(int progress) {
        if (progressBar != null) {
            // Values below 100 move the bar. At 100 or more the bar is hidden and a single-button
            // dialog says the camera is upgrading.
            if (progress < 100) {
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                Bundle arguments = new Bundle();
                arguments.putString("message", getString(R.string.firmware_upgrading));
                arguments.putBoolean("one_button", true);
                arguments.putString("right_button", getString(R.string.confirm));

                CustomCenterDialogFragment fragment = (CustomCenterDialogFragment)
                        CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(),
                        arguments);
                fragment.setActionListener(new DimPanelFragment.ActionListener() {
                    @Override
                    public void onCancelled(DialogFragment dialog) {

                    }

                    // The dialog's button disconnects from the camera and closes this screen.
                    // Outside direct mode it first opens CameraActivity with the
                    // CAMERA_ACTIVITY_NEED_DESTROY extra.
                    @Override
                    public void onMiddleClick(DialogFragment dialog) {
                        dialog.dismissAllowingStateLoss();
                        SettingsManager.getInstance().disconnect();
                        if(!upgradeDirectly) {
                            Intent intent = new Intent(FirmwareUploadActivity.this, CameraActivity.class);
                            intent.putExtra("CAMERA_ACTIVITY_NEED_DESTROY", true);
                            FirmwareUploadActivity.this.startActivity(intent);
                        }
                        FirmwareUploadActivity.this.finish();
                    }
                });
                fragment.showIn(this);

                // Success is recorded when the dialog is shown, not when it is confirmed.
                StatisticsFacade.onEventWithKey(FirmwareUploadActivity.this, "FirmwareEvent", "upload", "uploadSuccess");
            }
        }
    }

}
