/*
 * Shows the about screen: the app version from PackageManager, the camera firmware version from
 * SettingsManager, update red dots, and rows for web pages, feedback, calibration, cache clearing
 * and app or firmware updates. onResume refreshes the firmware text and the two update flags,
 * which onClick and the update helpers read later. A set flag leads straight to the download
 * screen or update dialog; a clear one leads to a server check. Before any update action,
 * runUpdateAction makes sure a usable connection exists, asking CameraNetworkController to switch
 * networks when needed. Cache clearing runs on an AsyncTask after the user confirms.
 */
package com.briralin.camera.ui.main.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.common.utils.StringUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.setting.activity.FirmwareDownloadActivity;
import com.briralin.camera.ui.setting.firmware.FirmwareCheckListener;
import com.briralin.camera.ui.setting.firmware.VersionUtils;
import com.briralin.camera.ui.setting.update.AppUpgradeChecker;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;
import com.briralin.camera.ui.setting.update.RegionUtils;

import java.io.File;

/**
 * User interface that displays app information including version,
 * privacy policy, terms of service, and various settings.
 */
public class AppAboutActivity extends BaseActivity implements  View.OnClickListener {

    private TextView appVersionText;
    private TextView firmwareVersionText;
    ImageView redDot;
    /**
     * Recomputed by updateFirmwareRedDot on every resume; when true, firmware clicks open
     * FirmwareDownloadActivity directly instead of asking the server.
     */
    private boolean firmwareUpdateAvailable;
    /**
     * Recomputed by checkServerAppVersion on every resume; when true, handleAppUpdate builds the
     * dialog from stored prefs instead of contacting the upgrade server.
     */
    private boolean appUpdateAvailable;
    private CustomTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_about);
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        // Only the left title button does anything; it closes the screen.
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {

            }
        });
        redDot = (ImageView) findViewById(R.id.red_dot);
        appVersionText = (TextView) findViewById(R.id.tvAppVersion);
        String version = loadVersion();
        appVersionText.setText(version);
        firmwareVersionText = (TextView) findViewById(R.id.tvFirmwareVersion);
        findViewById(R.id.about_permission).setOnClickListener(this);
        findViewById(R.id.about_policy).setOnClickListener(this);
        findViewById(R.id.llGrade).setOnClickListener(this);
        findViewById(R.id.llOfficial).setOnClickListener(this);
        findViewById(R.id.llClearCache).setOnClickListener(this);
        findViewById(R.id.llFeedback).setOnClickListener(this);
        findViewById(R.id.llFirmware).setOnClickListener(this);
        findViewById(R.id.llApp).setOnClickListener(this);
        findViewById(R.id.llCenterCalibration).setOnClickListener(this);

    }


    /**
     * Reads this package's own PackageInfo; if the lookup throws NameNotFoundException, info stays
     * null and an empty string is returned instead of null.
     */
    private String loadVersion() {
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null ? info.versionName : "";
    }

    /**
     * Runs on every return to the foreground, so the firmware text and both update flags reflect
     * values that changed while this screen was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadFirmwareVersion();
        updateFirmwareRedDot();
        checkServerAppVersion();
    }

    /**
     * When sw_version is null or empty, the text is left empty. onClick treats that as no camera
     * ever connected and stops the firmware flow.
     */
    private void loadFirmwareVersion() {
        String fullVersion = SettingsManager.getInstance().getString("sw_version");
        String displayVersion = !TextUtils.isEmpty(fullVersion) ?
                StringUtils.extractVersion(fullVersion) : "";
        firmwareVersionText.setText(displayVersion);
    }

    /**
     * Compares the stored firmware version with FirmwareUpdater's update version. INVISIBLE rather
     * than GONE keeps the dot's layout space when no update exists.
     */
    private void updateFirmwareRedDot() {
        String currentFirmware = SettingsManager.getInstance().getString("sw_version");
        String updateVersion = FirmwareUpdater.getInstance().getUpdateVersion();
        boolean hasNewFirmware = VersionUtils.isNewer(currentFirmware, updateVersion);
        if (hasNewFirmware) {
            redDot.setVisibility(View.VISIBLE);
            firmwareUpdateAvailable = true;
        } else {
            redDot.setVisibility(View.INVISIBLE);
            firmwareUpdateAvailable = false;
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.llOfficial:
                openWebPage(WebUrls.getHomeUrl(), getString(R.string.about_official_website));
                StatisticsFacade.onResult(this, "MySettingEvent", "website");
                break;
            case R.id.llClearCache:
                showClearCacheDialog();

                break;
            case R.id.llFirmware:
                StatisticsFacade.onResult(this, "FirmwareEvent", "appSettingClickFirmware");
                // Without a stored firmware version there is nothing to compare, so the click ends
                // here with a toast and no network check.
                if (TextUtils.isEmpty(firmwareVersionText.getText())) {
                    showToastResId(R.string.never_connect_camera);
                    return;
                }
                // A newer firmware already known from onResume skips the connection check and goes
                // straight to the download screen.
                if (firmwareUpdateAvailable) {
                    Intent intent = new Intent(this, FirmwareDownloadActivity.class);
                    startActivity(intent);
                } else {
                    // Flag is false here, so runUpdateAction eventually reaches
                    // checkFirmwareUpdate through openFirmwareUpdate.
                    runUpdateAction(view);
                }
                break;
            case R.id.llApp:
                runUpdateAction(view);
                break;
            case R.id.llFeedback:
                Intent intent0 = new Intent(this, AppFeedbackActivity.class);
                startActivity(intent0);
                break;
            case R.id.about_permission:
                openWebPage(WebUrls.getTermsOfUseUrl(), getString(R.string.about_permission));
                StatisticsFacade.onResult(this, "MySettingEvent", "agreement");
                break;
            case R.id.about_policy:
                openWebPage(WebUrls.getPrivacyPolicyUrl(), getString(R.string.about_policy));
                StatisticsFacade.onResult(this, "MySettingEvent", "privacy");
                break;
            case R.id.llCenterCalibration:
                Intent intent = new Intent(this, CenterCalibrationActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * The right button starts ClearCacheTask; the left button and cancel only dismiss. The
     * statistics event is recorded when the dialog opens, not on confirmation.
     */
    void showClearCacheDialog() {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.confirm_clear_cache));
        final CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), args);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialogFragment) {
                new ClearCacheTask().execute();
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onLeftClick(DialogFragment panel) {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment panel) {
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.showIn(this);
        StatisticsFacade.onResult(this, "MySettingEvent", "clearCache");
    }

    /**
     * Proceeds at once only when WifiUtils reports no camera connection and some connection.
     * Otherwise it shows the switch dialog and runs the same branch on confirm, with a no_internet
     * toast on failure or cancel. The clicked view's id chooses the flow, and any other id does
     * nothing.
     */
    private void runUpdateAction(final View view) {
        if (!WifiUtils.isConnectedToCamera(this) && WifiUtils.hasAnyConnection(this)) {
            if (view.getId() == R.id.llFirmware) {
                openFirmwareUpdate();
            } else if (view.getId() == R.id.llApp) {
                handleAppUpdate();
            }
        } else {
            CameraNetworkController.showSwitchDialog(new CameraNetworkController.SwitchDialogListener() {
                @Override
                public void onConfirm() {
                    if (view.getId() == R.id.llFirmware) {
                        openFirmwareUpdate();
                    } else if (view.getId() == R.id.llApp) {
                        handleAppUpdate();
                    }
                }

                @Override
                public void onSwitchFailed() {
                    showToastResId(R.string.no_internet);
                }

                @Override
                public void onCancel() {
                    showToastResId(R.string.no_internet);
                }
            }, this, false);
        }
    }

    private void handleAppUpdate() {
        if (appUpdateAvailable) {
            showServerAppUpdate();
        } else {
            fetchAppUpdateInfo();
        }
    }

    /**
     * The stored server version string is parsed as an integer and counts as an update only when
     * greater than 14. For example, "15" sets the flag and shows app_red_dot; "14" or an empty
     * value clears the flag and hides the dot.
     */
    private void checkServerAppVersion() {
        String serverAppVersion = ProfilePrefs.getInstance().getString("server_app_version");
        if (!TextUtils.isEmpty(serverAppVersion) && 14 < Integer.valueOf(serverAppVersion)) {
            appUpdateAvailable = true;
            findViewById(R.id.app_red_dot).setVisibility(View.VISIBLE);
        } else {
            appUpdateAvailable = false;
            findViewById(R.id.app_red_dot).setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The progress shown here is dismissed by either callback. Both callbacks post to the UI
     * thread with runOnUiThread before touching the progress, toast or dialog.
     */
    private void fetchAppUpdateInfo() {
        showProgress(getString(R.string.checking_update));
        AppUpgradeChecker.getInstance().checkUpgrade(new AppUpgradeChecker.UpgradeCallback() {
            @Override
            public void onUpdateAvailable(final boolean forceUpdate, final String note, final String downloadLink) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        showUpdateDialog(forceUpdate, note, downloadLink);
                    }
                });

            }

            @Override
            public void onNoUpdate() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToastResId(R.string.latest_version);
                        dismissProgress();
                    }
                });
            }
        });
    }

    /**
     * The dialog is not cancelable and onCancelled does nothing, so only the two buttons close it.
     * For a forced update, the right button leaves the dialog up, and the left button dismisses it
     * and also finishes the activity.
     */
    private void showUpdateDialog(final boolean forceUpdate, final String note, final String downloadLink) {
        Bundle args = new Bundle();
        args.putString("message", note);
        args.putString("title", getString(R.string.app_find_new_version));
        args.putString("right_button", getString(R.string.firmware_upgrade_start));
        args.putString("left_button", getString(R.string.firmware_remind_me_later));
        final CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), args);
        dialog.setCancelable(false);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onCancelled(DialogFragment panel) {

            }

            @Override
            public void onLeftClick(DialogFragment panel) {
                panel.dismissAllowingStateLoss();
                if (forceUpdate) {
                    finish();
                }
            }

            @Override
            public void onRightClick(final DialogFragment panel) {
                if (!forceUpdate) {
                    panel.dismissAllowingStateLoss();
                }

                // ACTION_VIEW on the parsed link lets whichever app handles that URI open it;
                // NEW_TASK starts it in its own task.
                Uri uri = Uri.parse(downloadLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        dialog.showIn(this);
    }


    /**
     * Builds the update dialog entirely from values stored in ProfilePrefs, with no network
     * request.
     */
    private void showServerAppUpdate() {
        boolean forceUpdate = ProfilePrefs.getInstance().getBoolean("server_app_is_force_update");
        String downloadLink = ProfilePrefs.getInstance().getString("server_app_download_link");
        String language = RegionUtils.getLanguage();
        String releaseNote;
        // Any language string containing "cn" selects the Chinese note; every other language gets
        // the English one.
        if (language.contains("cn")) {
            releaseNote = ProfilePrefs.getInstance().getString("server_app_note_cn");
        } else {
            releaseNote = ProfilePrefs.getInstance().getString("server_app_note_en");
        }
        showUpdateDialog(forceUpdate, releaseNote, downloadLink);
    }

    /**
     * Same decision as in onClick, but reached only after runUpdateAction has settled the
     * connection.
     */
    private void openFirmwareUpdate() {
        if (firmwareUpdateAvailable) {
            Intent intent = new Intent(AppAboutActivity.this, FirmwareDownloadActivity.class);
            startActivity(intent);
        } else {
            checkFirmwareUpdate();
        }
    }


    private void checkFirmwareUpdate() {
        showProgress(getString(R.string.checking_update));
        FirmwareUpdater.getInstance().checkFirmwareVersion(false, new FirmwareCheckListener() {
            @Override
            public void onNoCamera() {
                dismissProgress();
                showToastResId(R.string.never_connect_camera);
            }

            // Each outcome except onVersionIgnored dismisses the progress shown in checkFirmwareUpdate.
            @Override
            public void onNoUpdate() {
                showToastResId(R.string.latest_version);
                dismissProgress();
            }

            @Override
            public void onUpdateAvailable() {
                dismissProgress();
                Intent intent = new Intent(AppAboutActivity.this, FirmwareDownloadActivity.class);
                startActivity(intent);
            }

            @Override
            public void onFirmwareDownloaded() {
                dismissProgress();
                Intent intent = new Intent(AppAboutActivity.this, FirmwareDownloadActivity.class);
                startActivity(intent);
            }

            @Override
            public void onCheckFailed() {
                showToastResId(R.string.server_connect_fail);
                dismissProgress();
            }

            @Override
            public void onVersionIgnored() {

            }
        });
    }

    /**
     * Deletes the cache directory off the UI thread, then shows the success toast from
     * onPostExecute on the UI thread. The toast appears even when the directory did not exist and
     * nothing was deleted.
     */
    private class ClearCacheTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            File cacheDir = FileUtils.getCacheDir(getApplicationContext(), "");
            if (cacheDir.exists()) {
                FileUtils.deleteFile(cacheDir.getAbsolutePath());
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ToastUtils.showToast(AppAboutActivity.this, R.string.clear_cache_success);

        }
    }
}
