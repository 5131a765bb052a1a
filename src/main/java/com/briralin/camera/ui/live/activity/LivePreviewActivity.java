/*
 * Shows the camera's RTSP viewfinder before a live stream and lets the user start the stream
 * either from a working preview or from the fail screen. When the launch intent sets
 * "previewable", it opens a LiveSession to the given IP and chains the replies: a session reply
 * fetches all settings, a settings reply starts the viewfinder one second later, and a viewfinder
 * reply or a vf_start broadcast posts the success step. A 15-second timer and Wi-Fi or hotspot
 * broadcasts switch to the fail layout instead. A single Handler sequences these delayed steps,
 * and onDestroy clears them all. Starting live checks BLE and then calls createLive; outcomes come
 * back through the LiveController listener and through the base class's error-dialog callbacks
 * onRetryError and onCancelError.
 */
package com.briralin.camera.ui.live.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.ble.manager.BleConfigurer;
import com.lib.ble.manager.BleManager;
import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.live.LiveSession;
import com.briralin.camera.common.live.LiveStatus;
import com.briralin.camera.common.live.platform.LivePlatformManager;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.camera.controller.fragment.PreviewFragment;
import com.briralin.camera.ui.live.module.LiveController;
import com.briralin.camera.ui.main.activity.BaseActivity;

import org.json.JSONObject;

public class LivePreviewActivity extends LiveBaseActivity implements View.OnClickListener, CameraMessageListener {

    private PreviewFragment mPreviewFragment;
    private RelativeLayout failLayout;
    private LinearLayout failTextLayout;
    private TextView mStartLiveButton;

    /**
     * Read from the launch intent. It gates creating mLiveSession and registering networkReceiver,
     * and gates every later use of both, including teardown in onDestroy.
     */
    private boolean previewable;
    String previewIp;
    private LiveSession mLiveSession;

    /**
     * Starts true and is cleared only by a non-preview launch, a preview failure or live start.
     * While it and LiveStatus.sessionActive hold, onResume posts onPreviewSuccess again.
     */
    private boolean previewReady = true;
    /**
     * True from the session request until its 257 reply, and set again on a session retry. While
     * true, onResume leaves the outcome to the session callbacks and timers.
     */
    private boolean connecting = false;

    /**
     * -1 means no start time was recorded. For example, a start at 10,000 ms and success at 13,200
     * ms reports 3200.
     */
    private long previewStartTime = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_preview);

        failLayout = (RelativeLayout) findViewById(R.id.llPreviewFail);
        failTextLayout = (LinearLayout) findViewById(R.id.llFailText);
        mStartLiveButton = (TextView) findViewById(R.id.tvStartLive);
        mStartLiveButton.setOnClickListener(this);
        findViewById(R.id.tvStartLiveDirectly).setOnClickListener(this);
        findViewById(R.id.preview_close).setOnClickListener(this);

        ProfilePrefs.getInstance().putString("live_last_id", "");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mPreviewFragment = new PreviewFragment();
        fragmentTransaction.replace(R.id.preview_container, mPreviewFragment);
        fragmentTransaction.commit();

        // Runs after the views are looked up, because it disables mStartLiveButton and its timers
        // later touch failLayout.
        initFromIntent(getIntent());
    }

    /**
     * A missing "previewable" extra counts as false. The session and receiver are then skipped,
     * and previewReady is set false, so onResume goes straight to the fail path.
     */
    private void initFromIntent(Intent params) {
        previewable = params.getBooleanExtra("previewable", false);
        if (previewable) {
            mStartLiveButton.setEnabled(false);
            previewStartTime = System.currentTimeMillis();

            // The vf_start broadcast flips this stored status to "true".
            SettingsManager.getInstance().putString("camera_vf_start_status", "false");
            previewIp = params.getStringExtra("preview_ip");

            connecting = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppPackageNames.withPrefix("vf_start"));
            intentFilter.addAction(AppPackageNames.withPrefix("vf_stop"));
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            registerReceiver(networkReceiver, intentFilter);

            mLiveSession = new LiveSession(previewIp, SettingsManager.commandPort);
            mLiveSession.startSession(this);
            // Only the vf_start broadcast and onDestroy remove this timer.
            handler.postDelayed(onPreviewTimeout, 15000);
        } else {
            previewReady = false;
        }

        // Removed again in onDestroy.
        LiveController.getInstance().addListener(moduleListener);

        setFullScreen(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logDebugWithTag("LivePreviewActivity", "onResume, open:" + previewable + ", preview:" + previewReady + ", session:" + LiveStatus.sessionActive + ", isConnecting:" + connecting);
        // When the preview is ready and the session is active, success runs again to restart
        // playback. Otherwise, if no session attempt is pending, it shows the fail layout unless a
        // progress dialog is up, and hides the fragment's spinner 300 ms later. While connecting,
        // it does nothing here.
        if (previewable && previewReady && LiveStatus.sessionActive) {
            handler.post(onPreviewSuccess);
        } else if (!connecting) {
            if (!isProgressShowing()) {
                handlePreviewFail();
            }
            handler.postDelayed(hideProgressTask, 300);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (previewable) {
            // mLiveSession and the receiver exist only in preview mode, hence the same guard as in
            // initFromIntent.
            mLiveSession.close();
            unregisterReceiver(networkReceiver);
        }
        // A null token removes every pending runnable, including timeout, success and BLE check,
        // so none runs after destruction.
        handler.removeCallbacksAndMessages(null);

        LiveController.getInstance().removeListener(moduleListener);
        AppLogger.logDebug("LivePreviewActivity on Destroy");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tvStartLive:
                // The statistics record whether live began from a successful preview (this button)
                // or from the fail screen (tvStartLiveDirectly). The startLive flag mirrors that.
                StatisticsFacade.onEventWithKey(this, "LiveControlEvent", "liveBeginSituation", "previewSuccess");
                startLive(false);
                break;
            case R.id.preview_close:

                StatisticsFacade.onResult(this, "LiveControlEvent", "exitClick");

                // onBackPressed is overridden to ask for confirmation instead of finishing.
                onBackPressed();
                break;
            case R.id.tvStartLiveDirectly:

                StatisticsFacade.onEventWithKey(this, "LiveControlEvent", "liveBeginSituation", "previewFail");
                startLive(true);
                break;
        }
    }

    /**
     * Shows the fail layout with failTextLayout visible.
     */
    private void handlePreviewFail() {
        BleConfigurer.log("LivePreviewActivity", "preview fail.");
        showFailLayout(true);
    }

    /**
     * previewReady is cleared on the calling thread, while the view changes are posted with
     * runOnUiThread, so this can be called from session callbacks as well as UI code. liveable
     * picks whether failTextLayout is shown.
     */
    private void showFailLayout(final boolean liveable) {
        previewReady = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPreviewFragment != null) {
                    mPreviewFragment.showLoading(false);
                    if (previewable) {
                        // Playback is stopped only in preview mode, the only mode that starts a
                        // stream.
                        mPreviewFragment.playCurrent(false);
                    }
                }

                failLayout.setVisibility(View.VISIBLE);
                failTextLayout.setVisibility(liveable ? View.VISIBLE : View.GONE);
                // Hides and disables the normal start button so only the fail screen's options
                // remain.
                mStartLiveButton.setVisibility(View.GONE);
                mStartLiveButton.setEnabled(false);
            }
        });
    }

    /**
     * Sends one generic fail event and one keyed by reason, e.g. "timeout" becomes
     * "previewFail_timeout".
     */
    private void reportPreviewFail(String failReason) {
        StatisticsFacade.onEventWithKey(LivePreviewActivity.this, "LiveControlEvent", "preview", "fail");
        StatisticsFacade.onEventWithKey(LivePreviewActivity.this, "LiveControlEvent", "preview", "previewFail_" + failReason);
    }

    /**
     * Created during activity construction, so posted runnables run on the main thread.
     */
    private Handler handler = new Handler();
    private Runnable onPreviewSuccess = new Runnable() {
        public void run() {
            BleConfigurer.log("LivePreviewActivity", "start preview success.");
            StatisticsFacade.onEventWithKey(LivePreviewActivity.this, "LiveControlEvent", "preview", "success");

            long curTime = System.currentTimeMillis();
            // Timing is skipped when no start was recorded or the clock went backwards. The delta
            // is cast to int for the report.
            if (previewStartTime != -1 && curTime > previewStartTime) {
                long delta = curTime - previewStartTime;
                StatisticsFacade.onResultWithValue(LivePreviewActivity.this, "LiveStartPreviewTimeEvent", (int) delta);
            }

            setCreatingState(false, null);
            failLayout.setVisibility(View.GONE);
            mStartLiveButton.setVisibility(View.VISIBLE);
            mStartLiveButton.setEnabled(true);
            // The stream URL is the session IP with path /live.
            mPreviewFragment.playUrl("rtsp://" + previewIp + "/live", true);
            previewReady = true;
        }
    };
    private Runnable onPreviewTimeout = new Runnable() {
        public void run() {
            reportPreviewFail("timeout");
            handlePreviewFail();
        }
    };

    /**
     * Hides only the fragment's loading indicator, not the activity's progress dialog.
     */
    private Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.logDebugWithTag("LivePreviewActivity", "Runnable hide preview progress");
            if (mPreviewFragment != null) {
                mPreviewFragment.showLoading(false);
            }
        }
    };
    /**
     * Counts as a live (not preview) failure: it reports, dismisses progress, then shows the
     * push-timeout error.
     */
    private Runnable onPushTimeout = new Runnable() {
        public void run() {
            reportLiveFail("pushTimeout");
            setCreatingState(false, null);
            showError(getString(R.string.live_push_stream_timeout));
        }
    };
    /**
     * Does nothing while BLE is still connected. Otherwise it dismisses progress and shows a
     * toast.
     */
    private Runnable bleDisconnectCheck = new Runnable() {
        @Override
        public void run() {
            if (!BleManager.getInstance().isConnected()) {
                setCreatingState(false, "");
                ToastUtils.showToast(getApplicationContext(), R.string.live_ble_disconnect_while_living);
            }
        }
    };

    /**
     * message is used only when showing progress.
     */
    @Override
    public void setCreatingState(boolean creating, String message) {
        if (creating) {
            showProgress(message);
        } else {
            dismissProgress();
        }
    }

    // Command codes: 257 start session, 3 get all settings, 259 start viewfinder, 260 stop viewfinder
    @Override
    public void onReply(CameraMessage msg, JSONObject data) {
        // LiveStatus.sessionActive is shared state that onResume reads; settings are fetched next.
        if (msg.getCommand() == 257) {
            connecting = false;
            LiveStatus.sessionActive = true;
            mLiveSession.getAllSettings(this);
        } else if (msg.getCommand() == 3) {
            // Waits one second after the settings reply before starting the viewfinder.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLiveSession.startViewfinder(LivePreviewActivity.this);
                }
            }, 1000);
        } else if (msg.getCommand() == 259) {
            // Success fires five seconds after the viewfinder reply, unless a vf_start broadcast
            // first replaces it with a one-second delay.
            handler.postDelayed(onPreviewSuccess, 5000);
        }
    }

    @Override
    public void onError(CameraMessage msg, JSONObject data) {
        // rval stays -1 when there is no data or no "rval" key; only -21 selects the busy message
        // for a session failure.
        int rval = -1;
        if (data != null) {
            rval = data.optInt("rval", -1);
        }
        if (msg.getCommand() == 257) {
            showRetryDialog(rval == -21 ? getString(R.string.start_session_failed_in_systemBusy) : getString(R.string.cant_start_session_failed_solution), new BaseActivity.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // Set again so an onResume during the retry does not jump to the fail layout.
                    connecting = true;
                    mLiveSession.startSession(LivePreviewActivity.this);
                }

                @Override
                public void onCancel() {
                    LivePreviewActivity.this.finish();
                }
            });
        } else if (msg.getCommand() == 259) {
            showRetryDialog(getString(R.string.start_vf_fail), new BaseActivity.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    mLiveSession.startViewfinder(LivePreviewActivity.this);
                }

                @Override
                public void onCancel() {
                    // A viewfinder failure cancels to the fail screen, keeping the direct-start
                    // option, whereas the stop-viewfinder and settings failures finish the
                    // activity.
                    reportPreviewFail("vfFail");
                    handlePreviewFail();
                }
            });
        } else if (msg.getCommand() == 260) {
            showRetryDialog(getString(R.string.stop_vf_fail), new BaseActivity.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    mLiveSession.stopViewfinder(LivePreviewActivity.this);
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        } else if (msg.getCommand() == 3) {
            showRetryDialog(getString(R.string.get_all_current_setting_fail), new BaseActivity.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    mLiveSession.getAllSettings(LivePreviewActivity.this);
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        BleConfigurer.log("LivePreviewActivity", "onBackPressed.");
        // The answer returns as LiveErrorType.BackPressed. Retry in onRetryError means stay, and
        // cancel in onCancelError exits.
        showErrorDialog(getString(R.string.live_preview_close_warning), getString(R.string.confirm), LiveErrorType.BackPressed);
    }

    /**
     * Kept for onLiveStarting, which only stops the session for a non-direct start (or when the
     * hotspot is on).
     */
    private boolean directStart = false;

    private void startLive(boolean direct) {
        directStart = direct;
        // BLE must be connected. Otherwise a Disconnect-type dialog appears, and cancelling it
        // returns to LiveCreateActivity.
        if (!BleManager.getInstance().isConnected()) {
            showErrorWithType(getString(R.string.live_camera_disconnect_while_living), LiveErrorType.Disconnect);
        } else {
            createLive();
        }
    }

    @Override
    public void onRetryError(LiveErrorType type) {
        // For BackPressed, retry just records that the user stayed. For any other type, it drops
        // BLE, restores the previous platform and reopens the creation screen.
        if (type == LiveErrorType.BackPressed) {

            StatisticsFacade.onResult(this, "LiveControlEvent", "exitCancel");
        } else {
            BleManager.getInstance().disconnect();
            restoreLastPlatform();
            startActivity(new Intent(this, LiveCreateActivity.class));
            finish();
        }
    }

    @Override
    public void onCancelError(LiveErrorType type) {
        // Cancel by type: Disconnect returns to creation, CreateFail retries createLive,
        // BackPressed exits, and any other type shows the fail layout without its text and calls
        // beginLiveStart.
        if (type == LiveErrorType.Disconnect) {
            showFailLayout(false);
            BleManager.getInstance().disconnect();
            restoreLastPlatform();
            startActivity(new Intent(this, LiveCreateActivity.class));
            finish();
        } else if (type == LiveErrorType.CreateFail) {
            createLive();
        } else if (type == LiveErrorType.BackPressed) {

            StatisticsFacade.onResult(this, "LiveControlEvent", "exitContinue");

            BleManager.getInstance().disconnect();
            restoreLastPlatform();
            // mLiveSession exists only in preview mode.
            if (previewable) {
                mLiveSession.stopSession();
            }
            finish();
        } else {
            showFailLayout(false);
            beginLiveStart();
        }
    }

    @Override
    public void onLiveStarting() {
        previewReady = false;
        // && binds tighter than ||, so an enabled hotspot alone takes this branch whatever
        // directStart and previewable are. In this branch the session is stopped and the BLE check
        // waits one second; otherwise the check runs at once.
        if (!directStart && previewable && WifiUtils.isConnectedToOtherWifi(this) || WifiUtils.isWifiApEnabled(this)) {
            if (mLiveSession != null) {
                mLiveSession.stopSession();
            }
            handler.postDelayed(bleDisconnectCheck, 1000);
        } else {
            handler.post(bleDisconnectCheck);
        }
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // vf_start confirms the viewfinder: it cancels the 15-second timeout and any pending
            // success, then posts success after one second.
            if (AppPackageNames.withPrefix("vf_start").equals(action)) {
                SettingsManager.getInstance().putString("camera_vf_start_status", "true");
                handler.removeCallbacks(onPreviewTimeout);
                handler.removeCallbacks(onPreviewSuccess);
                handler.postDelayed(onPreviewSuccess, 1000);
            } else if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
                NetworkInfo.DetailedState state = networkInfo.getDetailedState();
                // Fails only when the hotspot is off, the fail layout is not already showing (so
                // it is not reported twice) and the Wi-Fi state is DISCONNECTED.
                if (!WifiUtils.isWifiApEnabled(LivePreviewActivity.this) && failLayout.getVisibility() != View.VISIBLE && state == NetworkInfo.DetailedState.DISCONNECTED) {
                    reportPreviewFail("netDiffer");
                    handlePreviewFail();
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                // A missing extra reads as 0, which never matches 13.
                int state = intent.getIntExtra("wifi_state", 0);
                // Fails only when the hotspot is enabled, the fail layout is not yet visible and
                // the state extra equals 13.
                if (WifiUtils.isWifiApEnabled(LivePreviewActivity.this) && failLayout.getVisibility() != View.VISIBLE && state == 13) {
                    reportPreviewFail("netDiffer");
                    handlePreviewFail();
                }
            }
        }
    };

    protected LiveController.LiveControllerListener moduleListener = new LiveController.LiveControllerListener() {
        @Override
        public void onLiveStateChanged(boolean isActive, boolean isConnected) {
            if (isActive) {

                // Reports to the current platform only when the live stream opens. isConnected is
                // ignored.
                LivePlatformManager.getInstance().getPlatform().reportStatus(LivePreviewActivity.this);
            }

        }

        @Override
        public void onCommandResult(int operation, int rVal, String message) {
            // 102: the BLE connection was lost
            if (rVal == 102) {
                // Removed so the push-timeout error cannot follow the disconnect dialog.
                handler.removeCallbacks(onPushTimeout);
                showErrorWithType(getString(R.string.live_ble_disconnect), LiveErrorType.Disconnect);
            } else if (!handleLiveState(operation, rVal, message)) {
                switch (operation) {
                    case 2:
                        switch (rVal) {
                            case 3:
                                showError(getString(R.string.live_create_wifi_connect_fail));
                                break;
                        }
                        break;
                }
            }
        }
    };
}
