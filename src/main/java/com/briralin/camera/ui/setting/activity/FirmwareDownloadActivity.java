/*
 * Shows the firmware download screen for the last-connected camera and drives the shared
 * FirmwareUpdater singleton through downloading, cancelling and handing off to the upgrade screen.
 * On creation it loads the info fragment and restores the auto-download preference. Off the main
 * thread it then either reattaches to a download already in progress or, when the offered version
 * is newer than the stored "sw_version" and already downloaded for this serial, offers the
 * upgrade. The download button's label carries the screen's state: starting switches it to cancel,
 * failure or cancel switches it back to download, and a verified download switches it to upgrade.
 * The downloadListener field receives progress, failure and completion after setView or attachView
 * registers it, and setView(null) detaches it on cancel and destroy.
 */
package com.briralin.camera.ui.setting.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.permissions.PermissionSettingsDialog;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.CommonUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.setting.firmware.FirmwareDownloadListener;
import com.briralin.camera.ui.setting.firmware.VersionUtils;
import com.briralin.camera.ui.setting.fragment.FirmwareInfoFragment;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;

import java.util.List;

public class FirmwareDownloadActivity extends BaseActivity implements View.OnClickListener {

    private TextView downloadButton;
    private TextView ignoreButton;
    private CheckBox autoDownloadCheckBox;
    private ProgressBar progressBar;
    /**
     * Kept so setButtonsEnabled can ask the fragment to refresh when the buttons change state.
     */
    private FirmwareInfoFragment firmwareInfoFragment;
    /**
     * Serial of the last-connected camera, read once in initData. It keys the downloaded-file
     * check, the download MD5 lookup and the saved download version.
     */
    private String cameraSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_download);
        // Views must exist before initData, because its background task ends up touching
        // downloadButton and firmwareInfoFragment.
        initViews();
        initData();
    }

    private void initViews() {
        downloadButton = findViewById(R.id.tvDownload);
        ignoreButton = findViewById(R.id.tvIgnore);
        autoDownloadCheckBox = findViewById(R.id.cbAutoDownload);
        progressBar = findViewById(R.id.pgProgress);
        downloadButton.setOnClickListener(this);
        ignoreButton.setOnClickListener(this);
        findViewById(R.id.llCheckBox).setOnClickListener(this);
        CustomTitleBar titleBar = findViewById(R.id.titleBar);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                FirmwareDownloadActivity.this.finish();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {

            }
        });
        // Defaults to checked when nothing is stored. The state is set before the listener is
        // attached, so loading the saved value does not write it back.
        autoDownloadCheckBox.setChecked(ProfilePrefs.getInstance().getBooleanWithDefault("auto_download_firmware", true));
        autoDownloadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProfilePrefs.getInstance().putBoolean("auto_download_firmware", isChecked);
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        firmwareInfoFragment = new FirmwareInfoFragment();
        transaction.replace(R.id.flContainer, firmwareInfoFragment);
        transaction.commit();
    }

    private void initData() {
        // Read before the background task, so the task and the later listener callbacks all use
        // the same serial.
        cameraSn = FirmwareUpdater.getInstance().getLastConnectSn();
        // Version comparison and file checks run on a background executor, and every view change
        // is posted back with runOnUiThread.
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                // With a download already running, no new one is started: the progress UI is shown
                // and this screen's listener is attached to receive the remaining callbacks.
                if (FirmwareUpdater.getInstance().isDownloading()) {
                    showDownloadProgress();
                    FirmwareUpdater.getInstance().attachView(downloadListener);
                } else {
                    // The installed version is the first argument and the offered one the second.
                    // Only when the offered version is newer and its file already exists for this
                    // camera does the label change to upgrade; otherwise it keeps the layout's
                    // initial text.
                    if (VersionUtils.isNewer(SettingsManager.getInstance().getString("sw_version"),
                            FirmwareUpdater.getInstance().getUpdateVersion())) {
                        if (FirmwareUpdater.getInstance().isFirmwareDownloaded(cameraSn)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setButtonsEnabled(true);
                                    downloadButton.setText(getString(R.string.firmware_upgrade_start));
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts to the main thread, so it is safe to call from the background task in initData.
     */
    private void setButtonsEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firmwareInfoFragment.refreshIfVisible();
                downloadButton.setEnabled(enabled);
                ignoreButton.setEnabled(enabled);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDownload:
                checkPermissionsAndDownload();
                break;
            case R.id.tvIgnore:
                // Ignoring records the MD5 of the offered download for this camera, then logs the
                // event and closes the screen.
                FirmwareUpdater.getInstance().saveIgnoredMd5(FirmwareUpdater.getInstance().getDownloadMd5
                        (cameraSn));
                StatisticsFacade.onResult(this, "FirmwareEvent", "ignoreCurrentVersion");
                finish();
                break;
            case R.id.llCheckBox:
                // Tapping anywhere on the row flips the box. The change listener persists the new
                // value, and the statistic reads the already-flipped state.
                autoDownloadCheckBox.setChecked(!autoDownloadCheckBox.isChecked());
                StatisticsFacade.onResult(this,"FirmwareEvent",autoDownloadCheckBox.isChecked()?"autoDownloadUnderWLan":"notAutoDownloadUnderWLan");
            default:
                break;
        }
    }

    /**
     * Uses the same request code, 123, that is passed to requestPermissions and to the settings
     * dialog below.
     */
    @PermissionRequest(requestCode = 123)
    private void checkPermissionsAndDownload() {
        // Both storage permissions must be granted before the download logic runs; otherwise the
        // system request is shown with the storage rationale.
        if (EasyPermissions.hasPermissions(this,
                new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            handleDownloadClick();
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.rationale_storage),
                    123,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"});
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // The settings dialog appears only when some permission was permanently denied. After an
        // ordinary denial nothing more happens, and the user can tap download again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new PermissionSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveText(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(123)
                    .build()
                    .show();
        }
    }

    /**
     * Each callback skips all work once the activity is finishing and posts its view changes with
     * runOnUiThread.
     */
    FirmwareDownloadListener downloadListener = new FirmwareDownloadListener() {
        @Override
        public void onProgress(final int progress) {
            if (!isActivityFinishing(FirmwareDownloadActivity.this)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the same scale as the max set in showDownloadProgress: with a max
                        // of 2000, progress 500 fills a quarter of the bar.
                        progressBar.setProgress(progress);
                    }
                });
            }
        }


        @Override
        public void onDownloadFailed() {
            if (!isActivityFinishing(FirmwareDownloadActivity.this)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        ignoreButton.setEnabled(true);
                        // Resetting the label sends the next tap back into the start-download
                        // branch of handleDownloadClick.
                        downloadButton.setText(getString(R.string.firmware_download_start));
                    }
                });
                StatisticsFacade.onEventWithKey(FirmwareDownloadActivity.this, "FirmwareEvent", "download", "downloadFailed");
            }
        }

        @Override
        public void onDownloadComplete() {
            if (!isActivityFinishing(FirmwareDownloadActivity.this)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ignoreButton.setEnabled(true);
                        downloadButton.setText(getString(R.string.firmware_download_start));
                        progressBar.setVisibility(View.INVISIBLE);
                        // The downloaded file is checked against the MD5 for this serial. Only on
                        // a match is the version saved and the label switched to upgrade. On a
                        // mismatch no toast is shown and the label stays on download, so the user
                        // can download again.
                        String verifyMd5 = FirmwareUpdater.getInstance().getDownloadMd5(cameraSn);
                        if (FirmwareUpdater.getInstance().verifyFirmwareMd5(verifyMd5, cameraSn)) {
                            String version = FirmwareUpdater.getInstance().getUpdateVersion();
                            FirmwareUpdater.getInstance().saveDownloadVersion(cameraSn, version);
                            showToastResId(R.string.firmware_download_success);
                            downloadButton.setText(getString(R.string.firmware_upgrade_start));
                        }

                    }
                });
            }
        }
    };

    // The download button's current text decides whether it starts, upgrades or cancels.
    private void handleDownloadClick() {
        // When the offered version is not newer, the only result is the latest-version toast,
        // whatever the label says.
        if (!VersionUtils.isNewer(SettingsManager.getInstance().getString("sw_version"),
                FirmwareUpdater.getInstance().getUpdateVersion())) {
            showToastResId(R.string.firmware_is_latest);
        } else if (downloadButton.getText().toString().trim().equals(getString(R.string.firmware_download_start))) {
            StatisticsFacade.onEventWithKey(FirmwareDownloadActivity.this, "FirmwareEvent", "download", "clickDownload");
            // With no connection a no-network dialog is shown. On mobile data the user must
            // confirm first. Any other connection starts the download directly.
            if (!WifiUtils.hasAnyConnection(FirmwareDownloadActivity.this)) {
                CommonUtils.showNoNetworkDialog(FirmwareDownloadActivity.this, false);
            } else if (WifiUtils.isMobileDataConnected(FirmwareDownloadActivity.this)) {
                Bundle args = new Bundle();
                String dialogMessage = getString(R.string.play_video_with_mobile_data);
                args.putString("message", dialogMessage);
                args.putString("right_button", getString(R.string.play_video_with_mobile_data_button_right));
                // The dialog is made non-cancelable, so the user has to choose: the right button
                // starts the download and the left one only dismisses.
                DialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(FirmwareDownloadActivity.this, CustomCenterDialogFragment.class.getName(), args);
                dialog.setCancelable(false);
                ((CustomCenterDialogFragment) dialog).setCallback(new DimPanelFragment.PanelCallback() {
                    @Override
                    public void onRightClick(DialogFragment dialog) {
                        dialog.dismissAllowingStateLoss();
                        startDownload();
                    }

                    @Override
                    public void onLeftClick(DialogFragment dialog) {
                        dialog.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onCancelled(DialogFragment dialog) {

                    }
                });
                ((CustomCenterDialogFragment) dialog).showIn(FirmwareDownloadActivity.this);

            } else {
                startDownload();
            }

        } else if (downloadButton.getText().toString().trim().equals(getString(R.string.firmware_upgrade_start))) {
            // The extra tells the upgrade screen to upgrade directly. Finishing here means back
            // navigation does not return to this screen.
            Intent intent = new Intent(this,FirmwareUploadActivity.class);
            intent.putExtra("upgrade_directly",true);
            startActivity(intent);
            StatisticsFacade.onResult(this, "FirmwareEvent", "gotoUpgradeViewAfterDownload");
            finish();

        } else {
            // Any other label is the cancel text set by showDownloadProgress, so this tap cancels
            // the running download.
            cancelDownload();
            StatisticsFacade.onEventWithKey(FirmwareDownloadActivity.this, "FirmwareEvent", "download", "cancelDownload");
        }
    }

    private void startDownload() {
        // The UI switches to progress mode and the listener is registered before the download
        // starts, so callbacks from the start reach this screen.
        showDownloadProgress();
        FirmwareUpdater.getInstance().setView(downloadListener);
        FirmwareUpdater.getInstance().startFirmwareDownload(getApplicationContext());
    }

    private void cancelDownload() {
        ignoreButton.setEnabled(true);
        downloadButton.setText(getString(R.string.firmware_download_start));
        progressBar.setVisibility(View.INVISIBLE);
        // The listener is detached before the updater is told to cancel; the views were already
        // reset just above.
        FirmwareUpdater.getInstance().setView(null);
        FirmwareUpdater.getInstance().cancelDownload();
    }

    private void showDownloadProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ignoreButton.setEnabled(false);
                downloadButton.setText(getString(R.string.firmware_download_cancel));
                progressBar.setVisibility(View.VISIBLE);
                // The bar's max is the total size parsed from the updater's string, and onProgress
                // values share that scale.
                progressBar.setMax(Integer.parseInt(FirmwareUpdater.getInstance().getTotalSize()));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replaces the registered listener with null so updater callbacks no longer target this
        // destroyed activity.
        FirmwareUpdater.getInstance().setView(null);
    }
}
