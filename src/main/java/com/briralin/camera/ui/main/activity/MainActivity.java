/*
 * Main screen activity that hosts the album fragment and shows a two-second splash on a fresh
 * start. After the splash it runs an app upgrade check, and a firmware check follows when no app
 * update is offered. A second launch from the launcher into a task that already holds an instance
 * finishes at once and is marked inactive. Its onDestroy then skips undoing registrations it never
 * made. Bluetooth switching off releases the live controller, and a FlagHolder event resets
 * download state and rebinds to the camera network. A back press goes to the album fragment first,
 * then to a disconnect dialog or a double-press exit.
 */
package com.briralin.camera.ui.main.activity;

import android.Manifest;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.lib.ble.manager.BleManager;
import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.cache2.PhotoTakenReceiver;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.api.CommunityUrls;
import com.briralin.camera.common.community.model.LoginManager;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionSettingsDialog;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.VideoMetadataLoader;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.common.wifi.BindingManager;
import com.briralin.camera.ui.album.fragment.AlbumFragment;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.community.CommunityLoginUtils;
import com.briralin.camera.ui.live.module.LiveController;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.setting.firmware.FirmwareCheckListener;
import com.briralin.camera.ui.setting.activity.FirmwareDownloadActivity;
import com.briralin.camera.ui.setting.update.AppUpgradeChecker;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Stays at -1 until the first onResume, so onPause skips reporting a dwell time it cannot
     * measure.
     */
    private long resumeTimeMillis = -1;
    /**
     * Either found by tag after a recreation or created fresh in initAlbumFragment; onBackPressed
     * dereferences it directly.
     */
    private AlbumFragment albumFragment;
    /**
     * True only during the two seconds after a first back press; the delayed reset in
     * handleBackPress clears it.
     */
    private boolean exitPressed = false;

    /**
     * Registered in onCreate and unregistered in onDestroy by the active instance only. Only
     * STATE_OFF is acted on; other states fall through the switch.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // This key is the value of BluetoothAdapter.EXTRA_STATE; a missing extra yields 0,
            // which matches no case.
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    AppLogger.logDebugWithTag("debug_live", "bluetooth off", new Object[0]);
                    LiveController.getInstance().release();
                    break;
            }
        }
    };

    /**
     * Set to false only for the duplicate-launch instance, so onDestroy does not unregister the
     * EventBus, receiver or BLE manager on its behalf.
     */
    private boolean isActiveInstance = true;
    /**
     * True from showSplash until hideSplash; it is saved as splash_pending so a recreation can
     * resume the upgrade chain, and it blocks back handling meanwhile.
     */
    private boolean splashShowing = false;
    /**
     * Kept so onDestroy can drop the pending hideSplash runnable and stop it touching a destroyed
     * activity.
     */
    private Handler splashHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isCreatedEarlier = false;

        // Launched again from the launcher while an instance already exists in the task
        if (!isTaskRoot() && getIntent() != null) {
            String action = getIntent().getAction();
            // Only a MAIN action with the LAUNCHER category counts as a duplicate launch; any
            // other intent reaching a non-root instance continues normally.
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(
                    Intent.ACTION_MAIN)) {
                isCreatedEarlier = true;
            }
        }
        if (isCreatedEarlier) {
            AppLogger.appendToLogFile("debug_album", "LibFilterActivity already created, finish!");
            isActiveInstance = false;
            // Returning before setContentView means nothing is registered or inflated for this
            // instance; onDestroy still runs and relies on isActiveInstance.
            finish();
            return;
        } else {
            isActiveInstance = true;
        }

        setContentView(R.layout.activity_main);
        // Pairs with the unregister in onDestroy; while registered, onEvent(FlagHolder) receives
        // posted FlagHolder events.
        EventBus.getDefault().register(this);
        initAlbumFragment(savedInstanceState);

        BleManager.getInstance().init(getApplicationContext());

        // The guide overlay shows only once, because the flag is written before the overlay
        // appears, even if the user never taps it away.
        boolean hadShowedTips = ProfilePrefs.getInstance().getBooleanWithDefault("first_open_app",
                                                                                 false);
        if (!hadShowedTips) {
            ProfilePrefs.getInstance().putBoolean("first_open_app", true);
            findViewById(R.id.RlGuide).setVisibility(View.VISIBLE);
            findViewById(R.id.RlGuide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.RlGuide).setVisibility(View.GONE);
                }
            });
        }

        // Only a logged-in user has a token to refresh; the request is asynchronous, and its
        // result lands in ProfilePrefs.
        if (CommunityLoginUtils.isLoggedIn()) {
            refreshCommunityToken();
        }

        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // The splash, and the upgrade checks that follow it, run only on a fresh start. After a
        // recreation the splash stays hidden and splashShowing stays false. Upgrade checks that were
        // still waiting on the previous instance's splash run at once.
        if (savedInstanceState == null) {
            showSplash();
        } else if (savedInstanceState.getBoolean("splash_pending")) {
            checkUpgrades();
        }
    }

    /**
     * The Handler is created on the main thread in onCreate, so hideSplash runs on the UI thread
     * 2000 ms later unless onDestroy removes it.
     */
    private void showSplash(){
        findViewById(R.id.splash).setVisibility(View.VISIBLE);
        splashShowing = true;
        splashHandler = new Handler();
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSplash();

            }
        }, 2000);
    }

    /**
     * The flag is cleared before the exit animation starts, so back presses work again during the
     * 300 ms fade, and the upgrade check starts in parallel with it.
     */
    private void hideSplash(){
        splashShowing = false;
        findViewById(R.id.splash).startAnimation(createSplashExitAnimation(300));
        checkUpgrades();
    }

    /**
     * Scales the view from 1x to 4x about its centre while fading alpha from 1 to 0. setDuration
     * on the set applies to both children, so with 300 each runs for 300 ms. Fill-after holds the
     * faded, enlarged state until the listener hides the view.
     */
    private Animation createSplashExitAnimation(int durMills) {
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f,
                                                      4.0f,
                                                      1.0f,
                                                      4.0f,
                                                      Animation.RELATIVE_TO_SELF,
                                                      0.5f,
                                                      Animation.RELATIVE_TO_SELF,
                                                      0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting GONE removes the splash from layout and touch dispatch; the fill-after
                // alpha alone only makes it transparent.
                findViewById(R.id.splash).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        set.addAnimation(scaleAnim);
        set.addAnimation(alphaAnimation);
        set.setDuration(durMills);
        set.setFillAfter(true);
        return set;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start of the visible period that onPause measures.
        resumeTimeMillis = System.currentTimeMillis();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving splashShowing lets a recreated instance call checkUpgrades directly instead of
        // losing the check that hideSplash would have made.
        outState.putBoolean("splash_pending", splashShowing);
    }

    @Override
    protected void onPause() {
        super.onPause();
        long pauseTimeMillis = System.currentTimeMillis();
        // A duration is reported only after an onResume and when the clock moved forward. For
        // example, resume at 1000 and pause at 4500 reports 3500 ms.
        if (resumeTimeMillis != -1 && pauseTimeMillis > resumeTimeMillis) {
            StatisticsFacade.onResultWithValue(this, "MainPageResidenceTimeEvent",
                                               (int) (pauseTimeMillis - resumeTimeMillis));
        }
    }

    /**
     * After a recreation the fragment manager has already restored the fragment under the
     * "AlbumFragment" tag. Looking it up first avoids adding a second copy into flAlbum; a new one
     * is added only when none is found.
     */
    private void initAlbumFragment(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState != null) {
            albumFragment = (AlbumFragment) fm.findFragmentByTag("AlbumFragment");
        }
        if (albumFragment == null) {
            albumFragment = new AlbumFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.flAlbum, albumFragment, "AlbumFragment");
            ft.commit();
        }
    }

    /**
     * The app check always comes first. The firmware check runs only from onNoUpdate, or later
     * when the user picks "remind me later" on a non-forced app dialog.
     */
    private void checkUpgrades() {
        AppUpgradeChecker.getInstance().checkUpgrade(new AppUpgradeChecker.UpgradeCallback() {
            @Override
            public void onUpdateAvailable(boolean force, String description, String url) {
                showNewVersionDialog(force, description, url);
            }

            @Override
            public void onNoUpdate() {
                checkFirmwareUpdate();
            }
        });
    }

    /**
     * Public so other code can trigger it; without any network connection it returns without a
     * check. Most callback branches only log.
     */
    public void checkFirmwareUpdate() {
        if (WifiUtils.hasAnyConnection(MainActivity.this)) {
            AppLogger.logDebugWithTag("debug_upgrade", "checkFirmwareVersion", new Object[0]);
            FirmwareUpdater.getInstance().checkFirmwareVersion(true, new FirmwareCheckListener() {
                @Override
                public void onNoUpdate() {
                    AppLogger.logDebugWithTag("debug_upgrade", "BroadcastReceiver onNotNeedUpdate! ",
                                              new Object[0]);
                }

                @Override
                public void onFirmwareDownloaded() {
                    AppLogger.logDebugWithTag("debug_upgrade", "BroadcastReceiver onNeedUpgrade! ",
                                              new Object[0]);
                }

                @Override
                public void onUpdateAvailable() {
                    AppLogger.logDebugWithTag("debug_upgrade", "BroadcastReceiver onNeedDownload! ", new Object[0]);
                    // Auto download defaults to on. In that mode the download starts silently only
                    // when isConnectedToOtherWifi is true and storage write permission is held,
                    // and otherwise nothing happens. With auto download off, the user is asked
                    // through a dialog instead.
                    boolean canAutoDownload = ProfilePrefs.getInstance().getBooleanWithDefault("auto_download_firmware",
                                                                                               true);
                    if (canAutoDownload) {
                        if (WifiUtils.isConnectedToOtherWifi(MainActivity.this)) {
                            if (EasyPermissions.hasPermissions(MainActivity.this,
                                                               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                                FirmwareUpdater.getInstance().startFirmwareDownload(getApplicationContext());
                            }
                        }
                    } else {
                        showFirmwareUpdateDialog();
                    }
                }

                @Override
                public void onNoCamera() {
                    AppLogger.logDebugWithTag("debug_upgrade", "BroadcastReceiver onNeedConnectCamera! ",
                                              new Object[0]);
                }

                @Override
                public void onCheckFailed() {
                    AppLogger.logDebugWithTag("debug_upgrade", "BroadcastReceiver onCheckFailed! ", new Object[0]);
                }

                @Override
                public void onVersionIgnored() {

                }
            });

        }
    }

    /**
     * On success both token and tokenSecret must be non-empty before either is stored, so a
     * partial response keeps the previous pair. On failure only a JSON error body is examined, and
     * only a code accepted by isTokenError logs the user out and shows a toast.
     */
    private void refreshCommunityToken() {
        CommunityHttpClient client = new CommunityHttpClient();
        client.getPidToken(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response == null) {
                    return;
                }
                // A missing key gives an empty string here, which the isEmpty check below rejects.
                String accountToken = response.optString("token");
                String secret = response.optString("tokenSecret");
                if (TextUtils.isEmpty(accountToken) || TextUtils.isEmpty(secret)) {
                    return;
                }
                ProfilePrefs.getInstance().setAccountToken(accountToken);
                ProfilePrefs.getInstance().setSecret(secret);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse == null) {
                    return;
                }
                AppLogger.appendToLogFile("debug_login", "statusCode = " + statusCode + " errorMessage = " +
                                                               errorResponse.toString());
                // optInt yields 0 when the body has no code field.
                int code = errorResponse.optInt("code");
                if (CommunityUrls.isTokenError(code)) {
                    LoginManager.getInstance().logout();
                    ToastUtils.showToast(getApplicationContext(), R.string.token_expired);
                }
            }
        });
    }

    /**
     * runOnUiThread lets the upgrade callback call this from any thread. The statistic at the end
     * is recorded right away on the calling thread, before the dialog is shown.
     */
    private void showFirmwareUpdateDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putString("message",
                               getString(R.string.firmware_latest_version,
                                         FirmwareUpdater.getInstance().getUpdateVersion()));
                args.putString("title", getString(R.string.firmware_find_new_version));
                args.putString("right_button", getString(R.string.firmware_upgrade_detail));
                args.putString("left_button", getString(R.string.firmware_remind_me_later));

                CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(
                        MainActivity.this,
                        CustomCenterDialogFragment.class.getName(),
                        args);

                // Not cancelable, so the user must pick one of the buttons; onCancelled is left
                // empty.
                fragment.setCancelable(false);
                fragment.setCallback(new DimPanelFragment.PanelCallback() {
                    @Override
                    public void onCancelled(DialogFragment dialogFragment) {

                    }

                    @Override
                    public void onLeftClick(DialogFragment dialogFragment) {
                        dialogFragment.dismissAllowingStateLoss();
                        StatisticsFacade.onResult(MainActivity.this, "FirmwareEvent", "homeRemindLater");

                    }

                    @Override
                    public void onRightClick(DialogFragment dialogFragment) {
                        dialogFragment.dismissAllowingStateLoss();
                        // The right button leads to the firmware download screen; the left button
                        // only dismisses the dialog and records a statistic.
                        MainActivity.this.startActivity(new Intent(MainActivity.this, FirmwareDownloadActivity.class));
                        StatisticsFacade.onResult(MainActivity.this, "FirmwareEvent", "homeGotoDetailView");
                    }
                });
                fragment.showIn(MainActivity.this);
            }
        });

        StatisticsFacade.onResult(this, "FirmwareEvent", "homeHintUpgrade");
    }

    /**
     * With force set, the left button closes this activity, and the right button opens the URL but
     * keeps the dialog up, so the app cannot be used until updated. Without force, the left button
     * continues to the firmware check, and the right button dismisses the dialog and opens the
     * URL.
     */
    private void showNewVersionDialog(final boolean force, final String description, final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putString("message", description);
                args.putString("title", getString(R.string.app_find_new_version));
                args.putString("right_button", getString(R.string.firmware_upgrade_start));
                args.putString("left_button", getString(R.string.firmware_remind_me_later));

                CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(
                        MainActivity.this,
                        CustomCenterDialogFragment.class.getName(),
                        args);

                fragment.setCancelable(false);
                fragment.setCallback(new DimPanelFragment.PanelCallback() {
                    @Override
                    public void onCancelled(DialogFragment dialogFragment) {

                    }

                    @Override
                    public void onLeftClick(DialogFragment dialogFragment) {
                        dialogFragment.dismissAllowingStateLoss();
                        if (force) {
                            MainActivity.this.finish();
                        } else {
                            checkFirmwareUpdate();
                        }
                    }

                    @Override
                    public void onRightClick(DialogFragment dialogFragment) {
                        if(!force){
                            dialogFragment.dismissAllowingStateLoss();
                        }
                        // The URL is opened through ACTION_VIEW, and the new-task flag starts the
                        // handling app in its own task.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                fragment.showIn(MainActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.appendToLogFile("debug_album", "LibFilterActivity onDestroy");
        // Done for both instance kinds; the duplicate instance never created a handler, so the
        // null check skips it.
        if (splashHandler != null) {
            splashHandler.removeCallbacksAndMessages(null);
        }
        // Only the instance that completed onCreate registered the EventBus, receiver and BLE
        // manager, so only it releases them.
        if (!isActiveInstance) {
            AppLogger.appendToLogFile("debug_album", "fake LibFilterActivity onDestroy");
        } else {
            EventBus.getDefault().unregister(this);
            VideoMetadataLoader.getInstance().shutdown();
            BleManager.getInstance().destroy();
            unregisterReceiver(bluetoothStateReceiver);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The request code 123 comes back to the activity when the user returns from the
            // settings screen.
            new PermissionSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveText(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(123)
                    .build()
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        // The album fragment consumes the press first when it can. While the splash shows, presses
        // it does not consume are ignored.
        if (!albumFragment.handleBackPressed() && !splashShowing) {
            if (AppConfig.cameraConnected) {
                showDisconnectDialog();
            } else {
                handleBackPress();
            }
        }
    }

    /**
     * The FlagHolder payload is not read; receiving the event is enough. Downloads, metadata
     * loading and the photo receiver are stopped, and the viewfinder status is set to the string
     * "false". Only then is the network bound to the camera SSID.
     */
    @Subscribe
    public void onEvent(FlagHolder holder) {
        DownloadManager.getInstance().reset();
        VideoMetadataLoader.getInstance().shutdown();
        PhotoTakenReceiver.getInstance().unregister();
        SettingsManager.getInstance().putString("camera_vf_start_status", "false");
        new BindingManager(this).bind(CameraNetworkController.cameraSsid);
    }

    /**
     * The right button disconnects from the camera. The left button and a cancel only dismiss the
     * dialog, which stays cancelable by default.
     */
    public void showDisconnectDialog() {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.disconnect_from_camera));
        CustomCenterDialogFragment fragment = new CustomCenterDialogFragment();
        fragment.setArguments(args);
        fragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialogFragment) {
                dialogFragment.dismissAllowingStateLoss();
                SettingsManager.getInstance().disconnect();
            }

            @Override
            public void onLeftClick(DialogFragment dialogFragment) {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment dialogFragment) {
                dialogFragment.dismissAllowingStateLoss();
            }
        });
        fragment.showIn(this);
    }

    // Second back press within two seconds exits
    private void handleBackPress() {
        if (!exitPressed) {
            exitPressed = true;
            ToastUtils.showToast(this, R.string.press_exit);
            // A fresh handler is made for each first press. A second press before the 2000 ms
            // reset finishes the activity, and a later one starts the window again.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPressed = false;
                }
            }, 2000);
        } else {
            finish();
        }
    }
}
