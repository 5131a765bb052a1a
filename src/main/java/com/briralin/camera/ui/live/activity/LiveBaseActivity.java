/*
 * Drives a live-stream setup screen from creation to the countdown screen. createLive first
 * deletes any previously saved live, then asks the platform manager for a new one. onLiveCreated
 * stores the returned stream URL and hands off to the subclass through onLiveStarting. Device
 * reports pass through handleLiveState, which guards the stream push with a 40-second timeout, and
 * onStatus ends the flow by opening LiveCountActivity, or by deferring that to onResume if the
 * screen is paused. Failures clear the loading state through setCreatingState, log statistics and
 * show one non-cancelable error dialog whose button calls back into the subclass.
 */
package com.briralin.camera.ui.live.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lib.ble.manager.BleConfigurer;
import com.lib.ble.manager.BleManager;
import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.live.platform.BaseLivePlatform;
import com.briralin.camera.common.live.platform.LivePlatformManager;
import com.briralin.camera.common.live.platform.YoutubeLivePlatform;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.live.module.LiveController;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

public abstract class LiveBaseActivity extends BaseActivity implements BaseLivePlatform.LiveCallback {

    /**
     * Set in onPause and cleared in onResume, so onStatus can avoid starting the next activity
     * while this one is in the background.
     */
    protected boolean paused = false;
    /**
     * Set only when status 0 arrives while paused; onResume then opens the count page, which
     * finishes this activity, so the flag is never cleared.
     */
    private boolean liveStartPending = false;

    /**
     * Message 201 is the creation timeout that createLive posts for platform 3; onLiveCreated
     * removes it, so it fires only if no creation result arrives within 40 seconds.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 201:
                    LiveBaseActivity.this.setCreatingState(false, "");
                    showErrorWithType(getString(R.string.live_weibo_create_fail), LiveErrorType.CreateFail);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 直播推流超时任务
     */
    protected Runnable pushTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Runs only after 40 seconds without a further push status, because each status 15
            // re-posts it and any other status except 16 removes it.
            reportLiveFail("pushTimeout");
            setCreatingState(false, null);
            showError(getString(R.string.live_push_stream_timeout));
        }
    };
    /**
     * -1 means beginLiveStart has not stamped a start time yet.
     */
    private long liveStartTime = -1L;
    /**
     * Last push status seen in categories 4 and 5; starting at 0 makes the first status 15 always
     * refresh the loading message.
     */
    private int pushStatus = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On RESULT_OK the creation task runs again with this activity as its callback; the
            // cast assumes the current platform is YouTube.
            case 126:
                if (resultCode == Activity.RESULT_OK) {
                    YoutubeLivePlatform platform = (YoutubeLivePlatform) LivePlatformManager.getInstance().getPlatform();
                    platform.runCreateTask(this, this);
                } else {
                    setCreatingState(false, "");
                    ToastUtils.showToast(this, R.string.live_create_youtube_recover_fail);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Completes a start that onStatus deferred while the screen was paused.
        if (liveStartPending) openCountPage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The push and Weibo creation timeouts must not fire once the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    protected CustomCenterDialogFragment centerDialog;

    protected void showError(String message) {
        showErrorDialog(message, getString(R.string.live_error_retry), LiveErrorType.Others);
    }

    protected void showErrorWithType(String message, final LiveErrorType errorType) {
        showErrorDialog(message, getString(R.string.live_error_retry), errorType);
    }

    protected void showErrorDialog(String message, String button, final LiveErrorType errorType) {
        // Only one error dialog shows at a time, so an error raised while one is visible is
        // dropped and its errorType never reaches the subclass.
        if (centerDialog != null && centerDialog.isVisible()) return;

        Bundle bundle = new Bundle();
        //不显示左边按钮文字
        bundle.putString("message", message);//显示的消息文字
        bundle.putString("right_button", button);//显示的右边按钮文字
        centerDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), bundle);
        centerDialog.setCancelable(false);
        // Both clicks dismiss allowing state loss, so a click after state was saved does not
        // throw; the left click maps to onRetryError, the right to onCancelError, each with the
        // errorType captured here.
        centerDialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onLeftClick(DialogFragment panelFragment) {
                panelFragment.dismissAllowingStateLoss();
                onRetryError(errorType);
            }

            @Override
            public void onRightClick(DialogFragment panelFragment) {
                panelFragment.dismissAllowingStateLoss();
                onCancelError(errorType);
            }

            @Override
            public void onCancelled(DialogFragment panelFragment) {
            }
        });
        centerDialog.showIn(this);
    }

    public abstract void onRetryError(LiveErrorType errorType);
    public abstract void onCancelError(LiveErrorType errorType);

    protected void reportLiveFail(String reason) {
        // Each failure logs two events: the general fail flag and the reason prefixed with fail_,
        // for example fail_pushTimeout.
        StatisticsFacade.onEventWithKey(this, "LiveControlEvent",
                "beginLive", "fail");
        StatisticsFacade.onEventWithKey(this, "LiveControlEvent",
                "liveFailReason", "fail_" + reason);
    }

    protected void reportLiveStartSuccess() {
        StatisticsFacade.onEventWithKey(this, "LiveControlEvent",
                "beginLive", "success");
        // 上传开始直播所用的时间
        long endTime = System.currentTimeMillis();
        // Both checks keep bogus durations out of the statistics: -1 means beginLiveStart never
        // stamped a start time, and a clock that moved backwards would give zero or a negative
        // value. The int cast only overflows after about 24.8 days.
        if (liveStartTime != -1 && endTime > liveStartTime) {
            int useTime = (int) (endTime - liveStartTime);
            StatisticsFacade.onResultWithValue(this, "LiveStartUseTime", useTime);
        }
    }

    protected void beginLiveStart() {
        BleConfigurer.debug("LiveBaseActivity", "live video is about to start...");
        // Read by reportLiveStartSuccess when status 0 arrives, giving the time from receiving the
        // stream URL to a confirmed start.
        liveStartTime = System.currentTimeMillis();
        setCreatingState(true, getString(R.string.live_starting));
        onLiveStarting();
    }

    protected void createLive() {
        setCreatingState(true, getString(R.string.live_create_creating));
        restoreLastPlatform();
        // The description fills two parameters and privacy falls back to 0 when none was stored;
        // the outcome arrives through onLiveCreated.
        LivePlatformManager.getInstance().createLive(this,
                BleManager.getInstance().getLiveConfig().platform, this,
                BleManager.getInstance().getLiveConfig().description, BleManager.getInstance().getLiveConfig().description,
                ProfilePrefs.getInstance().getIntWithDefault("live_last_privacy", 0)
        );

        // Clearing an earlier 201 first means a repeated createLive restarts the 40-second timeout
        // instead of stacking two; platforms other than 3 get no timeout here.
        handler.removeMessages(201);
        if (BleManager.getInstance().getLiveConfig().platform == 3) {
            handler.sendEmptyMessageDelayed(201, 40000L);
        }
    }

    public abstract void onLiveStarting();

    public abstract void setCreatingState(boolean isLoading, String message);

    protected void restoreLastPlatform() {
        // An empty saved id means there is no previous live; otherwise it is deleted on the
        // platform that last started successfully, which may differ from the one about to be used.
        if (!TextUtils.isEmpty(ProfilePrefs.getInstance().getString("live_last_id"))) {
            LivePlatformManager.getInstance().deleteLive(ProfilePrefs.getInstance().getInt("live_last_success_platform"),
                    ProfilePrefs.getInstance().getString("live_last_id"));
        }
    }

    /**
     * 收到回调的直播链接
     */
    private void onLiveUrlReceived(String url) {
        StatisticsFacade.onEventWithKey(this, "LiveControlEvent",
                "getLiveUrl", "success");
        BleConfigurer.debug("CreateYoutubeLive", "LiveUrl = " + url);
        // Stored before beginLiveStart, so the shared config already holds it when onLiveStarting
        // runs.
        BleManager.getInstance().getLiveConfig().setLiveUrl(url);
        beginLiveStart();
    }

    /**
     * 无法正常接收到直播链接
     */
    private void onLiveUrlFailed(String msg) {
        StatisticsFacade.onEventWithKey(this, "LiveControlEvent",
                "getLiveUrl", "fail");
        reportLiveFail("getUrlFail");
        setCreatingState(false, null);
        showErrorWithType(msg, LiveErrorType.CreateFail);
    }

    @Override
    public void onLiveCreated(boolean success, String result) {
        // Either outcome ends the creation wait, so the platform 3 timeout is cancelled first.
        handler.removeMessages(201);
        if (success) {
            // On success result is the stream URL; the watch URL is fetched separately, and
            // onLiveInfo saves it only if that lookup succeeds.
            LivePlatformManager.getInstance().getLiveInfo(BleManager.getInstance().getLiveConfig().platform,
                    ProfilePrefs.getInstance().getString("live_last_id"), this);
            onLiveUrlReceived(result);
        } else {
            // On failure result becomes the error dialog text.
            onLiveUrlFailed(result);
        }
    }

    @Override
    public void onLoginResult(boolean b, String s) {
    }

    @Override
    public void onStatus(int status) {
        // Status 0 means the live started; the last-used platform is promoted to last successful,
        // which restoreLastPlatform and openCountPage read later.
        if (status == 0) {
            reportLiveStartSuccess();
            setCreatingState(false, "");
            ProfilePrefs.getInstance().putInt("live_last_success_platform",
                    ProfilePrefs.getInstance().getInt("live_last_platform"));
            if (paused) {
                liveStartPending = true;
            } else {
                openCountPage();
            }
        }
        else if (status == 2) {
            // Status 2 keeps the loading state and only changes its message.
            setCreatingState(true, getString(R.string.live_youtube_event_starting));
        }
        else {
            // Every status other than 0 and 2 is treated as a network failure and closes the
            // screen.
            reportLiveFail("networkUnavailable");
            setCreatingState(false, "");
            showToastResId(R.string.no_network_connection);
            finish();
        }
    }

    @Override
    public void onLiveInfo(boolean b, String url) {
        if (b) {
            ProfilePrefs.getInstance().putString("live_last_watch_url", url);
        }
    }

    private void openCountPage() {
        Intent intent = new Intent(LiveBaseActivity.this, LiveCountActivity.class);
        // True only when the last successful platform is 1, a value onStatus updates just before
        // calling here.
        intent.putExtra("IS_CREATE_YOUTUBE_LIVE",
                ProfilePrefs.getInstance().getInt("live_last_success_platform") == 1);
        startActivity(intent);
        // Finishing here is why liveStartPending never needs resetting.
        finish();
    }

    /**
     * Clears loading and shows the server error after delay milliseconds; codes other than 12 and
     * 13 would only clear loading, but handleLiveState passes only those two.
     */
    private void scheduleServerError(final int code, int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The handler was created with the activity, so it already runs on its thread, and
                // this hop changes nothing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LiveBaseActivity.this.setCreatingState(false, "");
                        if(code == 12) {
                            reportLiveFail("serverAuthError");
                            showError(getString(R.string.live_create_server_authorize_error));
                        } else if(code == 13) {
                            reportLiveFail("serverError");
                            showError(getString(R.string.live_create_server_error));
                        }
                    }
                });
            }
        }, delay);
    }

    protected enum LiveErrorType {
        Disconnect, CreateFail, BackPressed, Others
    }

    protected boolean handleLiveState(int category, int what, String obj) {
        switch (category) {
            case 3:
                // Category 3 status 0 means the device's live service is ready and its address is
                // saved; other statuses fall through to return false.
                if (what == 0) {
                    BleManager.getInstance().onLiveServiceReady();
                    ProfilePrefs.getInstance().putString("live_device_address", LiveController.getInstance().getDeviceAddress());
                    return true;
                }
                break;
            case 4:
            case 5:
                //1. 收到推流状态时，重置推流超时Task
                if (what == 15) {
                    if (pushStatus != what) {
                        pushStatus = what;
                        setCreatingState(true, getString(R.string.live_camera_pushing_stream));
                    }
                    handler.removeCallbacks(pushTimeoutTask);
                    handler.postDelayed(pushTimeoutTask, 40000L);
                    return true;
                }
                else if (what == 16) {
                    // Status 16 is consumed without touching the timeout or pushStatus.
                    return true;
                } else {
                    //2. 其他状态时，清除推流超时Task
                    pushStatus = what;
                    handler.removeCallbacks(pushTimeoutTask);
                }

                if ((what == 12 || what == 13)) {
                    // Server errors 12 and 13 are shown 5 seconds later through
                    // scheduleServerError.
                    scheduleServerError(what, 5000);
                    return true;
                } else {
                    if (what == 100) {
                        reportLiveFail("sendMessage");
                        setCreatingState(false, "");
                        showError(getString(R.string.live_create_message_send_error));
                        return true;
                    }
                }
                // Any other status in categories 4 and 5 returns false, leaving it to the caller.
                break;
            case 10:
                // Category 10 is always consumed; only 105 shows an error, typed Disconnect so the
                // subclass can react to it.
                if (what == 105) {
                    showErrorWithType(getString(R.string.live_heartbeat_timeout), LiveErrorType.Disconnect);
                }
                return true;
            case 12:
                // Category 12 is always consumed; only status 0 shows the low power dialog.
                if (what == 0) {
                    showMessageDialog(getString(R.string.live_notification_low_power), false);
                }
                return true;
            default:
                break;
        }
        // false tells the caller this method did not handle the event.
        return false;
    }
}
