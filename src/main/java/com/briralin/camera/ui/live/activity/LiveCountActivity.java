/*
 * Shows a running live stream's elapsed time, bitrate and camera battery, and lets the user stop
 * the stream or reconnect the camera over BLE. onCreate fills the screen from values cached in
 * LiveController, then registers a listener. That listener's state changes and command results
 * drive the display, the disconnected state and the stop flow. A single uiHandler carries the
 * one-second timer, the retry loop that waits for Bluetooth to come on, a 30-second connect
 * timeout and the delayed finish, and onDestroy clears all of them. The disconnected flag decides
 * whether the bottom button stops the stream or starts a reconnect: location permission, then
 * Bluetooth enable, then retryConnect.
 */
package com.briralin.camera.ui.live.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.lib.ble.manager.BleConfigurer;
import com.lib.ble.manager.BleManager;
import com.lib.statistic.StatisticsFacade;
import com.sina.weibo.sdk.WeiboAppManager;
import com.briralin.camera.R;
import com.briralin.camera.common.live.platform.LivePlatformManager;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.camera.controller.widget.CustomBatteryLoading;
import com.briralin.camera.ui.live.module.LiveController;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import java.util.List;
import java.util.Locale;

public class LiveCountActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "LiveCountActivity";
    /**
     * MSG_RETRY_CONNECT re-runs retryConnect with retryCount + 1 while Bluetooth is off.
     * MSG_LIVE_CONNECT_TIMEOUT fires 30 s after a connect attempt unless a successful connect
     * result or a connected live state removes it first.
     */
    private static final int MSG_RETRY_CONNECT = 100;
    private static final int MSG_LIVE_CONNECT_TIMEOUT = 101;

    private RelativeLayout blockingCover;
    private TextView infoText;
    private TextView bitrateText;
    private TextView disconnectErrorText;
    private CustomBatteryLoading batteryLoading;
    private ImageView chargeIcon;
    private TextView timeText;

    CustomCenterDialogFragment confirmDialog;

    private TextView stopLiveText;
    /**
     * Only showDisconnected and hideDisconnected change this flag, and each acts only when the
     * value actually flips, so repeated disconnect reports do not queue repeated UI updates.
     */
    private boolean disconnected = false;

    /**
     * The timeout case hides the loading cover and shows the error text but leaves disconnected
     * unchanged, so the button keeps whatever label it had.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int msgId = msg.what;
            switch (msgId) {
                case MSG_RETRY_CONNECT:
                    retryConnect(retryCount + 1);
                    break;

                case MSG_LIVE_CONNECT_TIMEOUT:
                    setLoadingState(false, "");
                    ToastUtils.showToast(LiveCountActivity.this, R.string.binding_ble_timeout);
                    disconnectErrorText.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Elapsed seconds for the timer display. It is synced from BleManager's lasting time when a
     * stream is resumed or reconnected, zeroed on disconnect, and reported to statistics by
     * finishLive.
     */
    private volatile int liveSeconds = 0;


    /**
     * Each tick shows the current count, then increments it and reposts itself after 1000 ms, so
     * the first tick shows the starting value. The chain runs until startTimer, resetTimer,
     * stopLive or onDestroy removes it.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            timeText.setText(TimeUtil.formatDuration(liveSeconds, true));
            liveSeconds++;
            uiHandler.postDelayed(timerRunnable, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_count);

        // When this extra is false, the stream is treated as already running, and the timer starts
        // from the device's lasting time instead of zero.
        boolean isCreateYoutubeLive = getIntent().getBooleanExtra("IS_CREATE_YOUTUBE_LIVE", false);

        // With no BLE connection at open, only the close dialog is shown and the rest of setup is
        // skipped. That dialog's button finishes the activity.
        if (!BleManager.getInstance().isConnected()) {
            String message = getString(R.string.live_camera_disconnect_while_living);
            showCloseDialog(message);
            return;
        }

        blockingCover = (RelativeLayout) findViewById(R.id.rlBlockingCover);
        infoText = (TextView) findViewById(R.id.tvInfo);
        bitrateText = (TextView) findViewById(R.id.tvBitrate);
        disconnectErrorText = (TextView) findViewById(R.id.tvDisconnectError);
        batteryLoading = (CustomBatteryLoading) findViewById(R.id.cl_camera_battery);
        chargeIcon = (ImageView) findViewById(R.id.ivChargeIcon);
        // prevent other touch action from parent layout
        blockingCover.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        stopLiveText = (TextView) findViewById(R.id.tvStopLive);
        timeText = (TextView) findViewById(R.id.tvTime);
        stopLiveText.setOnClickListener(this);

        findViewById(R.id.ble_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setupWatchButton();

        if (!isCreateYoutubeLive) {

            liveSeconds = (int) BleManager.getInstance().getLastingTime();

        }

        // The initial bitrate and battery come from fields LiveController already holds; later
        // updates arrive only through liveControllerListener.
        startTimer();
        showBitrate(LiveController.getInstance().bitrate);
        showBatteryLevel(LiveController.getInstance().batteryLevel, LiveController.getInstance().charging);
        LiveController.getInstance().addListener(liveControllerListener);

        setTranslucentStatus(true);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // If the connection was lost while in the background, this reconnects silently to the
        // stored device address, without the loading cover or the 30 s timeout.
        if (!BleManager.getInstance().isConnected()) {

            BleManager
                    .getInstance()
                    .connect(ProfilePrefs.getInstance()
                            .getString("live_device_address"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending message and runnable: the timer, the retry, the
        // timeout, and finishLive's delayed finish if the activity is destroyed before it fires.
        uiHandler.removeCallbacksAndMessages(null);
        LiveController.getInstance().removeListener(liveControllerListener);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvWatchLive:
                openWatchPage();
                break;

            case R.id.tvStopLive:
                // Either the flag or a fresh isConnected check sends the button into the reconnect
                // path; otherwise the user is asked to confirm stopping.
                if (disconnected || !BleManager.getInstance().isConnected()) {

                    StatisticsFacade.onEventWithKey(LiveCountActivity.this,
                            "LiveStopEvent", "reconnect",
                            "reconnect");
                    requestLocationAndConnect();

                } else {
                    StatisticsFacade.onResult(LiveCountActivity.this, "LiveStopEvent",
                            "click");

                    showStopConfirm();
                }
                break;

            default:
                break;
        }
    }

    private void setupWatchButton() {
        TextView watchButton = (TextView) findViewById(R.id.tvWatchLive);
        watchButton.setOnClickListener(this);

        // The stored platform value picks the label: 2 uses the Facebook text and initializes the
        // Facebook SDK if it is not yet initialized, 1 and 3 use their own texts, and any other
        // value gets the generic text.
        if (ProfilePrefs.getInstance().getInt("live_last_success_platform") == 2) {
            watchButton.setText(R.string.live_facebook_watch_text);
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(getApplicationContext());
            }
        } else if (ProfilePrefs.getInstance().getInt("live_last_success_platform") == 1) {
            watchButton.setText(R.string.live_youtube_watch_text);
        } else if (ProfilePrefs.getInstance().getInt("live_last_success_platform") == 3) {
            watchButton.setText(R.string.live_weibo_watch_text);
        } else {
            watchButton.setText(R.string.live_user_watch_text);
        }
    }

    private void openWatchPage() {
        String url = ProfilePrefs.getInstance().getString(
                "live_last_watch_url");
        // Nothing opens when no watch URL is saved or the platform value is 0. After stopLive
        // removes the URL, this always returns here.
        if (TextUtils.isEmpty(url)
                || ProfilePrefs.getInstance().getInt(
                "live_last_success_platform") == 0) {
            AppLogger.logDebugWithTag(LOG_TAG, "click watch return. url:" + url);
            return;
        }

        // For platform 3, when WeiboAppManager reports the app info as legal, a sinaweibo chatroom
        // link is built from the stored room id; every other case opens the saved watch URL.
        if (ProfilePrefs.getInstance().getInt("live_last_success_platform") == 3 && (WeiboAppManager.getInstance(this).getWbAppInfo().isLegal())) {
            openUrl("sinaweibo://chatroom?" + "room_id=" + ProfilePrefs.getInstance().getString(
                    "live_weibo_roomid") + "&livetype=panolive");
        } else {
            openUrl(ProfilePrefs.getInstance().getString(
                    "live_last_watch_url"));
        }
    }

    private void openUrl(String url) {
        // The VIEW intent is wrapped in a chooser, so the user picks the handling app each time.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        //显示chooser
        startActivity(Intent.createChooser(intent, "Choose one to open"));
    }

    /**
     * Attempt number of the current Bluetooth-wait loop; the handler passes retryCount + 1 to the
     * next retryConnect.
     */
    private int retryCount;
    private LiveController.LiveControllerListener liveControllerListener = new LiveController.LiveControllerListener() {
        @Override
        public void onLiveStateChanged(boolean isLive, boolean isConnected) {
            // Only updates with isLive false are handled. If connected, the timeout is cancelled,
            // the seconds are resynced from the device, the cover is hidden, the timer restarts
            // and the disconnected state clears; otherwise the screen is marked disconnected.
            if (!isLive) {
                if (isConnected) {
                    uiHandler.removeMessages(MSG_LIVE_CONNECT_TIMEOUT);
                    liveSeconds = (int) BleManager.getInstance().getLastingTime();
                    setLoadingState(false, "");
                    startTimer();
                    hideDisconnected();
                } else {
                    showDisconnected();
                }
            }
        }

        @Override
        public void onCommandResult(int cmd, int resultCode, String msg) {
            switch (cmd) {
                // Result 0 for command 1 cancels the pending connect timeout.
                case 1:
                    if (resultCode == 0) {
                        uiHandler.removeMessages(MSG_LIVE_CONNECT_TIMEOUT);
                    }
                    break;

                case 4:
                case 5:
                    // For commands 4 and 5: result 16 carries the bitrate string in msg, 14 stops
                    // the stream as non-subjective (close dialog), and 100 is recorded as a
                    // reconnect failure and marks the screen disconnected.
                    if (resultCode == 16) {
                        showBitrate(msg);
                    } else if (resultCode == 14) {
                        StatisticsFacade.onResult(LiveCountActivity.this,
                                "LiveStopEvent",
                                "fromCamera");
                        stopLive(false);

                    } else if (resultCode == 100) {
                        reportReconnectFail("sendFail");
                        showDisconnected();
                    }
                    break;

                case 7:
                    // Any nonzero result for command 7 stops the stream as non-subjective.
                    if (resultCode != 0) {
                        stopLive(false);
                    }
                    break;

                case 10:
                    if (resultCode == 105) {
                        showDisconnected();
                    }
                    break;

                case 12:
                    // Results 1 and 2 both carry the battery level in msg and differ only in the
                    // charging flag; result 3 passes -1, which swaps the gauge for the charge
                    // icon.
                    if (resultCode == 1) {
                        showBatteryLevel(msg, false);
                    } else if (resultCode == 2) {
                        showBatteryLevel(msg, true);
                    } else if (resultCode == 3) {
                        setBatteryLevel(-1, true);
                    }
                    break;

                default:
                    break;

            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1000, RESULT_OK starts the retry at 0. Any other result records a
        // failure and calls retryConnect(11), which is above the limit of 10, so if Bluetooth is
        // still off the no-permission dialog shows at once instead of polling.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                retryConnect(0);
            } else {
                reportReconnectFail("bleDisabled");
                retryConnect(11);
            }
        }
    }

    private void showBitrate(final String msg) {

        try {
            // Example: msg "800" gives 800 / 8.0 = 100.00, shown as "100.00K/s". A null or
            // non-numeric msg throws NumberFormatException, which is printed, and the display
            // keeps its last value.
            int bitrate = Integer.valueOf(msg);
            final String bitrateStr = String.format(Locale.US, "%.2fK/s", bitrate / 8.0F);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bitrateText.setText(bitrateStr);
                }
            });

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    private void showBatteryLevel(String msg, boolean charging) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        try {
            int battery = Integer.valueOf(msg);
            // Values are clamped to the range -1..100: "150" becomes 100, and "-5" becomes -1,
            // which shows the charge icon instead of the gauge.
            battery = battery > 100 ? 100 : battery;
            battery = battery < -1 ? -1 : battery;
            setBatteryLevel(battery, charging);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    private void setBatteryLevel(final int battery, final boolean charging) {
        // This is posted to the UI thread because it is also reached from listener callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (battery == -1) {
                    chargeIcon.setVisibility(View.VISIBLE);
                    batteryLoading.setVisibility(View.GONE);
                } else {
                    chargeIcon.setVisibility(View.GONE);
                    batteryLoading.setVisibility(View.VISIBLE);
                    batteryLoading.setBatteryStatus(LiveCountActivity.this, battery, charging);
                }

            }
        });

    }

    public void startTimer() {
        // Removing first keeps a single timer chain; two chains would advance the count twice per
        // second.
        uiHandler.removeCallbacks(timerRunnable);
        uiHandler.post(timerRunnable);
    }

    /**
     * This stops the ticks and zeroes the count but leaves timeText as it is, so the last value
     * stays visible until startTimer runs again.
     */
    public void resetTimer() {
        uiHandler.removeCallbacks(timerRunnable);
        liveSeconds = 0;
    }

    private void showDisconnected() {
        // The flag is checked and set on the calling thread before the UI work is posted.
        if (!disconnected) {
            disconnected = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    resetTimer();
                    disconnectErrorText.setVisibility(View.VISIBLE);
                    stopLiveText.setText(R.string.button_reconnect);
                }
            });
        }
    }

    private void hideDisconnected() {
        if (disconnected) {
            disconnected = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    stopLiveText.setText(R.string.live_stop_live);
                    disconnectErrorText.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    private void showCloseDialog(final String message) {
        // Dismisses any visible close dialog first, so at most one is visible.
        if (confirmDialog != null && confirmDialog.isVisible()) {
            confirmDialog.dismissAllowingStateLoss();
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("right_button", getString(R.string.live_close_from_camera_got));
        bundle.putBoolean("one_button", true);
        bundle.putBoolean("black_style", true);

        confirmDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this,
                CustomCenterDialogFragment.class.getName(), bundle);
        // The dialog cannot be cancelled, so its single button is the only way out.
        confirmDialog.setCancelable(false);
        confirmDialog.setActionListener(new DimPanelFragment.ActionListener() {

            @Override
            public void onCancelled(DialogFragment dialog) {

            }

            @Override
            public void onMiddleClick(DialogFragment f) {
                f.dismissAllowingStateLoss();

                // For the two permission messages the button only dismisses the dialog and the
                // activity stays open; every other message finishes the activity.
                if (!message.equals(getString(R.string.ble_search_no_locale_permission)) &&
                        !message.equals(getString(R.string.ble_search_no_permission))) {

                    finish();
                }
            }
        });
        confirmDialog.showIn(this);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the blocking cover is visible, which covers reconnecting and
        // closing.
        if (blockingCover != null && blockingCover.getVisibility() == View.VISIBLE) {
            return;
        }

        super.onBackPressed();
        finish();
    }

    private void showStopConfirm() {
        Bundle bundle = new Bundle();
        bundle.putString("message",
                getString(R.string.live_stop_ensure));
        bundle.putBoolean("black_style", true);
        CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this,
                CustomCenterDialogFragment.class.getName(), bundle);

        // The right button stops the stream through stopLive(true) and the left one only
        // dismisses; each records its own statistics result.
        fragment.setCallback(new DimPanelFragment.PanelCallback() {

            @Override
            public void onRightClick(DialogFragment f) {
                StatisticsFacade.onResult(LiveCountActivity.this,
                        "LiveStopEvent",
                        "continue");
                stopLive(true);
                f.dismissAllowingStateLoss();
            }

            @Override
            public void onLeftClick(DialogFragment f) {
                StatisticsFacade.onResult(LiveCountActivity.this,
                        "LiveStopEvent",
                        "cancel");
                f.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment f) {

            }

        });
        fragment.showIn(this);
    }

    /**
     * subjective true means the user confirmed the stop, which leads to finishLive. false means
     * the stop came from a camera result: the listener is detached and the close dialog is shown.
     * In both cases the timer stops at once, the stored push and watch URLs are removed, and
     * LivePlatformManager is told to stop for the last platform.
     */
    private void stopLive(final boolean subjective) {
        BleConfigurer.log(LOG_TAG, "stop live. subjective : " + subjective);

        uiHandler.removeCallbacks(timerRunnable);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (subjective) {
                    uiHandler.removeMessages(MSG_LIVE_CONNECT_TIMEOUT);

                    finishLive();

                } else {
                    LiveController.getInstance().removeListener(liveControllerListener);
                    showCloseDialog(getString(R.string.live_close_from_camera));
                }
            }
        });
        ProfilePrefs.getInstance().remove("liva_last_user_push_url");
        ProfilePrefs.getInstance().remove("live_last_watch_url");
        LivePlatformManager.getInstance().stopLive(this, ProfilePrefs.getInstance().getInt("live_last_success_platform"));
    }

    /**
     * With location permission, Bluetooth is enabled if it is off, and otherwise the retry starts
     * at 0. Without permission, it is requested under code 126, and a denial lands in
     * onPermissionsDenied.
     */
    @PermissionRequest(requestCode = 126)
    private void requestLocationAndConnect() {
        if (EasyPermissions.hasPermissions(this,
                new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})) {
            if (!BleManager.getInstance().isBluetoothEnabled()) {
                BleManager.getInstance().enableBluetooth(this);
            } else {
                retryConnect(0);
            }

        } else {
            String message = getString(R.string.rationale_location);
            EasyPermissions.requestPermissions(this, message,
                    126, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        AppLogger.logDebugWithTag(LOG_TAG, "permission denied");

        reportReconnectFail("permissionMissed");
        // This message is one of the two that do not finish the activity when its dialog is
        // dismissed.
        showCloseDialog(getString(R.string.ble_search_no_locale_permission));

    }

    /**
     * While Bluetooth is off, this polls once a second: retryConnect(0) schedules counts 1 through
     * 11, and count 11 exceeds 10, so the no-permission dialog appears after about 11 s. Once
     * Bluetooth is on, it shows the cover, arms the timeout and connects to the stored address.
     */
    private void retryConnect(int count) {
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            if (count > 10) {
                reportReconnectFail("permissionMissed");

                showCloseDialog(getString(R.string.ble_search_no_permission));
            } else {
                retryCount = count;
                uiHandler.sendEmptyMessageDelayed(MSG_RETRY_CONNECT, 1000);
            }

        } else {
            disconnectErrorText.setVisibility(View.INVISIBLE);

            uiHandler.removeMessages(MSG_LIVE_CONNECT_TIMEOUT);
            // Removing before sending leaves exactly one pending timeout, counted from the latest
            // attempt.
            uiHandler.sendEmptyMessageDelayed(MSG_LIVE_CONNECT_TIMEOUT, 30000L);

            setLoadingState(true, getString(R.string.live_stop_reconnect));
            BleManager.getInstance().connect(ProfilePrefs.getInstance().getString("live_device_address"));
        }

    }

    /**
     * Each failure records two events: a general reconnectFail and a reason-specific one prefixed
     * with "fail_".
     */
    private void reportReconnectFail(String msg) {
        StatisticsFacade.onEventWithKey(this, "LiveStopEvent",
                "reconnect", "reconnectFail");
        StatisticsFacade.onEventWithKey(this, "LiveStopEvent",
                "reconnect", "fail_" + msg);
    }

    /**
     * The listener is removed before disconnect, so callbacks caused by the disconnect no longer
     * reach this screen. The closing cover blocks Back until the delayed runnable clears the
     * device address and finishes 5 s later.
     */
    private void finishLive() {
        StatisticsFacade.onResultWithValue(this, "LiveLastingTimeEvent", liveSeconds);


        setLoadingState(true, getString(R.string.live_closing));

        LiveController.getInstance().removeListener(liveControllerListener);

        BleManager.getInstance().disconnect();

        uiHandler.removeMessages(MSG_LIVE_CONNECT_TIMEOUT);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                LiveController.getInstance().clearDeviceAddress();
                finish();
            }
        }, 5000);
    }

    /**
     * Showing sets the cover's text; hiding also clears that text.
     */
    private void setLoadingState(final boolean show, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (show) {
                    blockingCover.setVisibility(View.VISIBLE);
                    infoText.setText(text);
                } else {
                    blockingCover.setVisibility(View.GONE);
                    infoText.setText("");
                }
            }
        });

    }
}
