/*
 * Runs the setup screen for a camera live stream. It gathers the description, the Wi-Fi or hotspot
 * network and the streaming platform into the live config held by BleManager. Pressing start
 * checks location permission and Bluetooth, then scans for cameras over BLE and connects to one.
 * Matching devices collect in foundDevices: one device is auto-connected after a short pause, and
 * two or more open a picker. Command results from the camera then either lead to the preview or
 * live screens or put text on the error line. Delayed steps run as handler2 messages, and
 * bleScanning plus connectedDeviceAddress decide which BLE callbacks are acted on.
 */
package com.briralin.camera.ui.live.activity;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.lib.ble.manager.BleConfigurer;
import com.lib.ble.manager.BleManager;
import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.dao.wifi.WifiInfo2;
import com.briralin.camera.common.live.platform.BaseLivePlatform;
import com.briralin.camera.common.live.platform.LivePlatformManager;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ChineseTextChecker;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.common.utils.NetworkUtil;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.live.fragment.LiveBleListFragment;
import com.briralin.camera.ui.live.fragment.LiveNetworkInfoFragment;
import com.briralin.camera.ui.live.module.LiveOptions;
import com.briralin.camera.ui.live.module.LiveWifiInfo;
import com.briralin.camera.ui.live.module.LiveWifiManager;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomBottomDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.main.widget.switchbutton.SwitchButton;
import com.briralin.camera.ui.setting.firmware.VersionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the setting rows and the start button. onClick ignores every
 * tap while the progress layout is visible, so settings cannot change during a connection attempt.
 */
public class LiveCreateActivity extends LiveBaseActivity implements View.OnClickListener {
    private TextView descriptionView;
    private TextView networkView;
    private TextView platformView;
    private TextView errorView;
    private TextView startButton;
    private LinearLayout progressLayout;
    private TextView progressText;
    private SwitchButton previewSwitch;
    private TextView qualityView;
    /**
     * Set once per attempt in startLive. The preview switch is disabled while progress shows, so
     * its value cannot drift during the attempt. It is read when the camera reports a successful
     * Wi-Fi join.
     */
    private boolean skipPreview = false;
    /**
     * Preview address from a join that arrived while the activity was paused. It is kept until
     * onResume.
     */
    private String previewIp;
    /**
     * When true, onResume starts the preview with previewIp instead of refreshing the error line.
     */
    private boolean previewReady = false;
    /**
     * Milliseconds at which a device picked from the list began connecting; -1 means unset. Only
     * the picker path sets it, so the auto-connect path does not add a connected-time statistic
     * unless an earlier pick left a value behind.
     */
    private long connectStartTime = -1L;
    /**
     * Kept so showAuthorizationHint can skip showing a second hint while one is visible and can
     * dismiss the visible one.
     */
    CustomCenterDialogFragment authorizationDialog;
    /**
     * Follows Wi-Fi connection changes. During a hotspot wait it only watches for the hotspot
     * coming up. At other times each change re-checks whether the chosen network still matches the
     * one the phone is on.
     */
    private LiveWifiManager.LiveWifiListener wifiListener = new LiveWifiManager.LiveWifiListener() {
        @Override
        public void onWifiListChanged(List<LiveWifiInfo> infos) {
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            // Events during the hotspot wait that do not show the hotspot up are dropped, so the
            // mismatch error is not recomputed until the wait ends.
            if (LiveCreateActivity.this.waitingForHotspot) {
                if (WifiUtils.isWifiApEnabled(LiveCreateActivity.this) && connected) {
                    // Cancels the pending 103 fallback so checkHotspotState does not run again and
                    // open the network form a second time.
                    LiveCreateActivity.this.handler2.removeMessages(103);
                    LiveCreateActivity.this.waitingForHotspot = false;
                    LiveCreateActivity.this.setCreatingState(false, "");
                    LiveCreateActivity.this.showNetworkInfoFragment(false);
                    return;
                }
                return;
            }
            LiveCreateActivity.this.updateNetworkMismatchError();
        }
    };
    /**
     * Only the adapter turning off is acted on, and only while the device picker exists. Scanning
     * then stops, progress hides, the picker closes and the Bluetooth error shows.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The default 0 is not one of the BluetoothAdapter state constants, so a missing extra
            // falls to the default branch and is ignored.
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    AppLogger.logDebugWithTag("LiveCreateActivity", "bluetooth off", new Object[0]);
                    if (LiveCreateActivity.this.bleListFragment != null) {
                        LiveCreateActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Stopping the scan here also removes the pending timeout,
                                // auto-connect and retry messages, so none of them fires after the
                                // adapter is gone.
                                LiveCreateActivity.this.setBleScanning(false);
                                LiveCreateActivity.this.setCreatingState(false, null);
                                LiveCreateActivity.this.showDeviceListDialog(false);
                                LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.ble_search_no_permission));
                            }
                        });
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * True from a successful enableWifiAp call until the hotspot is seen as on, either by
     * wifiListener or by the delayed 103 check.
     */
    private boolean waitingForHotspot = false;
    /**
     * Gates scan results and BLE command results. While it is false and no device address is set,
     * command results are ignored except for the living-camera prompt.
     */
    private boolean bleScanning = false;
    /**
     * Address of the camera being connected. Non-null means an attempt is underway whose command
     * results must be handled. showErrorMessage and resetScanState clear it.
     */
    private String connectedDeviceAddress;
    /**
     * Camera devices seen in the current scan, one entry per address. resetScanState clears it,
     * and its size decides between auto-connect and the picker.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList();
    /**
     * Non-null only from the picker's creation until showDeviceListDialog(false) dismisses it and
     * sets it back to null.
     */
    private LiveBleListFragment bleListFragment;
    // 100: scan timeout, 101: auto-connect to the only found device, 102: retry scan, 103: hotspot check
    private Handler handler2 = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // In the shown flow, finding any device removes message 100. So this normally runs
                // with no camera found, and the not-found error appears. With two or more found,
                // the user already had a picker, which this branch closes without an error.
                case 100:
                    LiveCreateActivity.this.reportScanFailure("timeout");
                    // The flag is cleared directly rather than through setBleScanning(false), so
                    // stopping the scan, hiding progress and disconnecting are all done here by
                    // hand.
                    LiveCreateActivity.this.bleScanning = false;
                    BleConfigurer.debug("LiveCreateActivity", "BLE scan time out");
                    BleManager.getInstance().stopScan();
                    LiveCreateActivity.this.showConnectingProgress(false);
                    BleConfigurer.debug("LiveCreateActivity", "disconnect ble scan timeout");
                    BleManager.getInstance().disconnect();
                    LiveCreateActivity.this.showDeviceListDialog(false);
                    if (LiveCreateActivity.this.foundDevices.size() <= 1) {
                        LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.binding_camera_not_found));
                        return;
                    }
                    return;
                case 101:
                    // Runs 3 s after the first camera was found. If a second camera appeared
                    // first, the scan callback removed this message, and the size check covers any
                    // late delivery.
                    if (LiveCreateActivity.this.foundDevices.size() == 1) {
                        StatisticsFacade.onEventWithKey(LiveCreateActivity.this, "LiveBleEvent", "connectBT", "autoConnect");
                        BluetoothDevice device = LiveCreateActivity.this.foundDevices.get(0);
                        LiveCreateActivity.this.connectedDeviceAddress = device.getAddress();
                        // The scan stops before connecting, which also drops the pending timeout
                        // and retry messages.
                        LiveCreateActivity.this.setBleScanning(false);
                        LiveCreateActivity.this.showConnectingProgress(true);
                        BleConfigurer.info("LiveCreateActivity", "Connecting to device: " + device.getName());
                        boolean r = BleManager.getInstance().connect(LiveCreateActivity.this.connectedDeviceAddress);
                        // A false return means the connect call failed at once and the unknown
                        // error ends the attempt. On a true return, progress continues through the
                        // command results in bleListener.
                        if (r) {
                            StatisticsFacade.onEventWithKey(LiveCreateActivity.this, "LiveBleEvent", "connectBT", "success");
                            return;
                        } else {
                            StatisticsFacade.onEventWithKey(LiveCreateActivity.this, "LiveBleEvent", "connectBT", "fail");
                            LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.binding_fail_unknown));
                            return;
                        }
                    }
                    return;
                case 102:
                    // scanRetryCount holds the count of the last waiting call, so each delivery
                    // passes one more. Starting from 0 with Bluetooth still off, the call with 11
                    // gives up, after about eleven one-second waits.
                    LiveCreateActivity.this.scanWithRetry(LiveCreateActivity.this.scanRetryCount + 1);
                    return;
                case 103:
                    // Fallback 6 s after a successful enable call, used when no connection event
                    // ended the hotspot wait.
                    LiveCreateActivity.this.checkHotspotState();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Each result is handed to the UI thread, so foundDevices, the picker and the handler2
     * messages are only changed there.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            BleConfigurer.info("LiveCreateActivity", "Found BLE device:" + device.getName() + " mac:" + device.getAddress() + " rssi:" + rssi);
            LiveCreateActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // A result posted before a stop but run after it is dropped by this check.
                    if (LiveCreateActivity.this.bleScanning) {
                        String name = device.getName();
                        // Only camera-like devices count: the name starts with the app's SSID
                        // header string, or the lowercased MAC starts with the given prefix. Each
                        // address is added once.
                        if (name != null && LiveCreateActivity.this.isCameraDevice(name, device.getAddress()) && !LiveCreateActivity.this.isDeviceAlreadyFound(device)) {
                            LiveCreateActivity.this.foundDevices.add(device);
                            StatisticsFacade.onResultWithValue(LiveCreateActivity.this, "LiveBleCountEvent", LiveCreateActivity.this.foundDevices.size());
                            // The first camera schedules an auto-connect in 3 s. The second
                            // cancels that and opens the picker, and later ones refresh the
                            // picker's list. Any find cancels the 60 s timeout, so the scan keeps
                            // running until the user picks, cancels or Bluetooth goes off.
                            if (LiveCreateActivity.this.foundDevices.size() >= 2) {
                                if (LiveCreateActivity.this.foundDevices.size() == 2) {
                                    LiveCreateActivity.this.handler2.removeMessages(101);
                                    LiveCreateActivity.this.showDeviceListDialog(true);
                                } else if (LiveCreateActivity.this.bleListFragment != null) {
                                    LiveCreateActivity.this.bleListFragment.setDevices(LiveCreateActivity.this.foundDevices);
                                }
                                LiveCreateActivity.this.handler2.removeMessages(100);
                            } else {
                                LiveCreateActivity.this.handler2.removeMessages(100);
                                LiveCreateActivity.this.handler2.sendEmptyMessageDelayed(101, 3000);
                            }
                        }
                    }
                }
            });
        }
    };
    /**
     * Count handed to the last waiting scanWithRetry call; message 102 reads it to pass the next
     * count.
     */
    private int scanRetryCount = 0;
    /**
     * Listens to the shared BleManager. It is added in onCreate and removed in onDestroy, or in
     * startPreview just before this screen hands off to the preview.
     */
    private BleManager.BleCallback bleListener = new BleManager.BleCallback() {
        @Override
        public void onConnected(String address) {
            // Only logs. Nothing on this screen advances on the connect event itself; progress
            // comes from command results.
            if (LiveCreateActivity.this.bleScanning || LiveCreateActivity.this.connectedDeviceAddress != null) {
                BleConfigurer.info("LiveCreateActivity", "Camera BLE connected, address :" + address);
            }
        }

        @Override
        public void onCommandResult(int opCode, int rVal, final String msg) {
            BleConfigurer.debug("LiveCreateActivity", "ble command notification. Operation : " + opCode + " , rVal : " + rVal);
            // Results are acted on only while scanning or after a device was chosen. When neither
            // holds, the only reaction is the living-camera prompt for opCode 7 with rVal 0, which
            // is how a camera already streaming is noticed outside an attempt.
            if (LiveCreateActivity.this.bleScanning || LiveCreateActivity.this.connectedDeviceAddress != null) {
                // rVal 102, 103 and 104 skip the opCode switch. With a device address set, they
                // remove the base class's pushTimeoutTask from its handler and end the attempt
                // with the unknown error. During a scan with no address they are ignored.
                if (rVal != 102 && rVal != 103 && rVal != 104) {
                    // The base class's handleLiveState sees each result first. The switch below
                    // runs only when it returns false.
                    if (!LiveCreateActivity.this.handleLiveState(opCode, rVal, msg)) {
                        switch (opCode) {
                            // opCode 1 with rVal 101 shows the BLE timeout error. Other rVal
                            // values for opCode 1 change nothing.
                            case 1:
                                if (rVal == 101) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.binding_ble_timeout));
                                    return;
                                }
                                return;
                            // opCode 2 is the camera's Wi-Fi step: 0 means the info is being sent,
                            // 1 a successful join with msg carrying the preview address, and 2, 3,
                            // 4 and 100 are failures, each with its own statistic and message.
                            case 2:
                                if (rVal == 0) {
                                    LiveCreateActivity.this.setCreatingState(true, LiveCreateActivity.this.getString(R.string.live_ble_set_wifi_info));
                                    return;
                                } else if (rVal == 1) {
                                    LiveCreateActivity.this.setCreatingState(true, LiveCreateActivity.this.getString(R.string.live_create_wifi_connect_success));
                                    StatisticsFacade.onEventWithKey(LiveCreateActivity.this, "LiveBleEvent", "doSession", "success");
                                    // skipPreview is the inverse of the switch. With the switch
                                    // off, a successful Wi-Fi join goes straight to createLive
                                    // instead of the preview screen.
                                    if (LiveCreateActivity.this.skipPreview) {
                                        LiveCreateActivity.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                LiveCreateActivity.this.errorView.setVisibility(View.INVISIBLE);
                                                LiveCreateActivity.this.createLive();
                                            }
                                        });
                                        return;
                                    } else if (LiveCreateActivity.this.paused) {
                                        LiveCreateActivity.this.previewIp = msg;
                                        LiveCreateActivity.this.previewReady = true;
                                        return;
                                    } else {
                                        long currentTime = System.currentTimeMillis();
                                        // The time is logged only when a manual connect time
                                        // exists and the clock moved forward. For example, a start
                                        // of 10000 and a now of 13500 log 3500 ms.
                                        if (LiveCreateActivity.this.connectStartTime != -1 && currentTime > LiveCreateActivity.this.connectStartTime) {
                                            StatisticsFacade.onResultWithValue(LiveCreateActivity.this, "LiveBleConnectedTimeEvent", (int) (currentTime - LiveCreateActivity.this.connectStartTime));
                                        }
                                        // The preview starts 500 ms later through handler2, so
                                        // onDestroy's removeCallbacksAndMessages cancels it if the
                                        // activity ends first.
                                        LiveCreateActivity.this.handler2.postDelayed(new Runnable() {
                                            public void run() {
                                                LiveCreateActivity.this.startPreview(msg);
                                            }
                                        }, 500);
                                        return;
                                    }
                                } else if (rVal == 2) {
                                    // A wrong password also removes the saved entry for that SSID
                                    // and puts the network row back to the required hint. The user
                                    // must re-enter the network before the start button enables
                                    // again.
                                    LiveCreateActivity.this.reportSessionFailure("wrongPwd");
                                    LiveWifiManager.getInstance().removeWifi(BleManager.getInstance().getLiveConfig().wifiSsid);
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_create_wifi_authorize_fail));
                                    LiveCreateActivity.this.resetNetworkView();
                                    return;
                                } else if (rVal == 3) {
                                    LiveCreateActivity.this.reportSessionFailure("connectWifi");
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_create_wifi_connect_fail));
                                    return;
                                } else if (rVal == 4) {
                                    LiveCreateActivity.this.reportSessionFailure("scanWifiTimeout");
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_create_wifi_scan_timeout));
                                    return;
                                } else if (rVal == 100) {
                                    LiveCreateActivity.this.reportSessionFailure("setWifiInfo");
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_set_wifi_fail));
                                    return;
                                } else {
                                    return;
                                }
                            // opCode 3: each negative rVal names the stream setting the camera
                            // could not apply, and 100 is a general set-live failure. Other values
                            // change nothing.
                            case 3:
                                if (rVal == -1) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_create_set_resolution_fail));
                                    return;
                                } else if (rVal == -2) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_create_set_frame_rate_fail));
                                    return;
                                } else if (rVal == -4) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_create_set_record_fail));
                                    return;
                                } else if (rVal == -3) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_create_set_server_fail));
                                    return;
                                } else if (rVal == -5) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_create_set_stream_url_fail));
                                    return;
                                } else if (rVal == 100) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_set_live_fail));
                                    return;
                                } else {
                                    return;
                                }
                            // opCode 4 and 5 share one handling: 20 shows the authorization hint,
                            // 18 and 19 hide it, and 19 also ends the attempt with a permission
                            // error. 11 asks the current platform to report status.
                            case 4:
                            case 5:
                                if (rVal == 20) {
                                    LiveCreateActivity.this.showAuthorizationHint(true);
                                    return;
                                } else if (rVal == 19) {
                                    LiveCreateActivity.this.showAuthorizationHint(false);
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_create_session_permission_error));
                                    return;
                                } else if (rVal == 18) {
                                    LiveCreateActivity.this.showAuthorizationHint(false);
                                    return;
                                } else if (rVal == 11) {
                                    LivePlatformManager.getInstance().getPlatform().reportStatus(LiveCreateActivity.this);
                                    return;
                                } else {
                                    return;
                                }
                            // During an attempt, opCode 7 with rVal 0 means the camera is already
                            // live, so this screen is replaced by the live counter.
                            case 7:
                                if (rVal == 0) {
                                    LiveCreateActivity.this.startActivity(new Intent(LiveCreateActivity.this, LiveCountActivity.class));
                                    LiveCreateActivity.this.finish();
                                    return;
                                } else if (rVal == 100) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_get_state_fail));
                                    return;
                                } else {
                                    return;
                                }
                            // opCode 9: 100 and -1 are a general session failure, and -2 and -3
                            // name the cause. -4 passes false to showErrorMessage, so the
                            // low-power text does not replace an error already on screen, though
                            // the attempt still ends.
                            case 9:
                                if (rVal == 100 || rVal == -1) {
                                    LiveCreateActivity.this.reportSessionFailure("others");
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_start_session_fail));
                                    return;
                                } else if (rVal == -2) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_start_session_fail_app_connecting));
                                    return;
                                } else if (rVal == -3) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_start_session_fail_camera_busy));
                                    return;
                                } else if (rVal == -4) {
                                    LiveCreateActivity.this.showErrorMessage(LiveCreateActivity.this.getString(R.string.live_low_power_to_create), false);
                                    return;
                                } else {
                                    return;
                                }
                            case 11:
                                if (rVal == -2) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_start_session_fail_app_connecting));
                                    return;
                                } else if (rVal == -3) {
                                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.live_start_session_fail_camera_busy));
                                    return;
                                } else {
                                    return;
                                }
                            // Any opCode without its own case ends the attempt with the unknown
                            // error, whatever its rVal.
                            default:
                                LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.binding_fail_unknown));
                                return;
                        }
                    }
                } else if (LiveCreateActivity.this.connectedDeviceAddress != null) {
                    LiveCreateActivity.this.handler.removeCallbacks(LiveCreateActivity.this.pushTimeoutTask);
                    LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.binding_fail_unknown));
                }
            } else if (opCode == 7 && rVal == 0) {
                LiveCreateActivity.this.showLivingCameraDialog();
            }
        }
    };

    /**
     * Binds the views and restores the preview switch from preferences. It registers the BLE,
     * Wi-Fi and Bluetooth-state listeners, all undone in onDestroy, and asks for location service
     * when it is off.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_create);
        this.errorView = (TextView) findViewById(R.id.tvError);
        this.startButton = (TextView) findViewById(R.id.tvStartLive);
        this.qualityView = (TextView) findViewById(R.id.tvQuality);
        this.progressLayout = (LinearLayout) findViewById(R.id.llProgress);
        this.progressText = (TextView) findViewById(R.id.tvProgress);
        this.previewSwitch = (SwitchButton) findViewById(R.id.sbPreview);
        // The switch state is saved on each change, so the next visit opens with the same preview
        // choice.
        this.previewSwitch.setChecked(ProfilePrefs.getInstance().getBoolean("last_preview_or_not"));
        this.previewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProfilePrefs.getInstance().putBoolean("last_preview_or_not", isChecked);
                LiveCreateActivity.this.updateStartButtonText(isChecked);
            }
        });
        findViewById(R.id.llVRMode).setOnClickListener(this);
        updateStartButtonText(this.previewSwitch.isChecked());
        // Start stays disabled until both the network and the platform rows hold real values.
        // updateStartButtonEnabled is what turns it on.
        this.startButton.setEnabled(false);
        initTitleBar();
        initLiveSettings();
        initQualityView();
        this.startButton.setOnClickListener(this);
        BleManager.getInstance().addListener(this.bleListener);
        LiveWifiManager.getInstance().addListener(this.wifiListener);
        LiveWifiManager.getInstance().setReceiverEnabled(true);
        registerReceiver(this.bluetoothStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        // BleManager.init runs here only when the activity is rebuilt from saved state.
        if (savedInstanceState != null) {
            BleManager.getInstance().init(this);
        }
        if (!NetworkUtil.isLocationEnable(getApplicationContext())) {
            showLocationServiceDialog();
        }
    }

    /**
     * With the switch on, start leads to the preview, so the button reads Next. With it off, the
     * stream starts directly and the button says so.
     */
    private void updateStartButtonText(boolean previewOn) {
        if (previewOn) {
            this.startButton.setText(R.string.next);
            return;
        }
        this.startButton.setText(R.string.live_start_live);
    }

    /**
     * The quality screen is started without a result, so the quality text is reread on each resume
     * to pick up a new choice.
     */
    protected void onResume() {
        super.onResume();
        updateQualityText();
        if (this.previewReady) {
            startPreview(this.previewIp);
        } else {
            refreshErrorView();
        }
    }

    /**
     * Pending handler2 messages are dropped before the scan stops, so no timeout, auto-connect,
     * retry, hotspot check or delayed preview runs after the activity is gone.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.handler2.removeCallbacksAndMessages(null);
        setBleScanning(false);
        unregisterReceiver(this.bluetoothStateReceiver);
        BleManager.getInstance().removeListener(this.bleListener);
        LiveWifiManager.getInstance().removeListener(this.wifiListener);
        LiveWifiManager.getInstance().setReceiverEnabled(false);
    }

    /**
     * Both title buttons do nothing while progress shows, though a FAQ tap is still counted in the
     * statistics.
     */
    private void initTitleBar() {
        ((CustomTitleBar) findViewById(R.id.titleBar)).setRightBackground(R.drawable.live_faq);
        ((CustomTitleBar) findViewById(R.id.titleBar)).setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                if (LiveCreateActivity.this.progressLayout.getVisibility() != View.VISIBLE) {
                    LiveCreateActivity.this.onBackPressed();
                }
            }

            @Override
            public void onMiddleClick() {
            }

            @Override
            public void onRightClick() {
                StatisticsFacade.onResult(LiveCreateActivity.this, "LiveCreateEvent", "faq");
                if (LiveCreateActivity.this.progressLayout.getVisibility() != View.VISIBLE) {
                    LiveCreateActivity.this.openWebPage(WebUrls.getLiveTutorialUrl(), LiveCreateActivity.this.getString(R.string.live_tutorial));
                }
            }
        });
    }

    /**
     * During an attempt, back asks for confirmation with the BackPressed type. onCancelError then
     * exits and resets BleManager, while onRetryError only records that the exit was cancelled.
     */
    public void onBackPressed() {
        BleConfigurer.info("LiveCreateActivity", "onBackPressed.");
        if (this.progressLayout.getVisibility() == View.VISIBLE) {
            showErrorDialog(getString(R.string.live_exit_before_start_warning), getString(R.string.confirm), LiveErrorType.BackPressed);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Not cancelable. The left button closes this screen, and the right opens location settings
     * under code 135, whose result shows this dialog again while location is still off.
     */
    private void showLocationServiceDialog() {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.open_location_service));
        args.putString("right_button", getString(R.string.setting));
        CustomCenterDialogFragment dlg = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), args);
        dlg.setCancelable(false);
        dlg.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                LiveCreateActivity.this.finish();
            }

            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                LiveCreateActivity.this.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 135);
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
            }
        });
        dlg.showIn(this);
    }

    /**
     * The required hint text doubles as the not-chosen marker. updateStartButtonEnabled,
     * refreshErrorView, updateNetworkMismatchError and onNetworkClick compare view text against
     * it.
     */
    private void showRequiredHint(TextView view) {
        view.setText(R.string.live_create_require_text);
        view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_require), null, null, null);
        view.setCompoundDrawablePadding(DisplayUtils.dpToPx(4.0f));
    }

    /**
     * Seeds the shared config from the views and preferences. It restores the last platform only
     * when its saved login is still usable, and fills the network row once saved Wi-Fi entries
     * have loaded.
     */
    private void initLiveSettings() {
        this.descriptionView = (TextView) findViewById(R.id.tvLiveDescription);
        this.networkView = (TextView) findViewById(R.id.tvLiveNet);
        this.platformView = (TextView) findViewById(R.id.tvLivePlatform);
        // The config's description starts as whatever text the layout shows, until the description
        // screen returns a new one.
        BleManager.getInstance().getLiveConfig().description = this.descriptionView.getText().toString();
        LiveWifiManager.getInstance().loadSavedWifi(new LiveWifiManager.ReadyCallback() {
            @Override
            public void onLoaded() {
                LiveCreateActivity.this.resetNetworkFromWifi();
            }
        });
        showRequiredHint(this.platformView);
        // Platform codes, as mapped in updatePlatformText: 0 user-defined push URL, 1 YouTube, 2
        // Facebook, 3 Weibo. -1 means nothing was saved, and the row keeps its required hint.
        int lastPlatform = ProfilePrefs.getInstance().getIntWithDefault("live_last_platform", -1);
        if (lastPlatform == 3) {
            String token = ProfilePrefs.getInstance().getString("WEIBO_TOKEN");
            long timestamp = ProfilePrefs.getInstance().getLong("WEIBO_TOKEN_EXPIRE_TIME");
            // A token is restored only when it is non-empty and BaseLivePlatform.isExpired says
            // its saved expiry has not passed. Otherwise the user must pick a platform again.
            if (!TextUtils.isEmpty(token) && !BaseLivePlatform.isExpired(timestamp)) {
                BleManager.getInstance().getLiveConfig().platform = 3;
                updatePlatformText();
            }
        } else if (lastPlatform == 2) {
            String token = ProfilePrefs.getInstance().getString("FACEBOOK_TOKEN");
            long timestamp = ProfilePrefs.getInstance().getLong("FACEBOOK_TOKEN_EXPIRE_TIME");
            if (!TextUtils.isEmpty(token) && !BaseLivePlatform.isExpired(timestamp)) {
                // The Facebook SDK is initialised here, if needed, before platform 2 is restored.
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(getApplicationContext());
                }
                BleManager.getInstance().getLiveConfig().platform = 2;
                updatePlatformText();
            }
        } else if (lastPlatform == 1) {
            if (!TextUtils.isEmpty(ProfilePrefs.getInstance().getString("youtubeAccountName"))) {
                BleManager.getInstance().getLiveConfig().platform = 1;
                updatePlatformText();
            }
        } else if (lastPlatform == 0 && !TextUtils.isEmpty(ProfilePrefs.getInstance().getString("liva_last_user_push_url"))) {
            BleManager.getInstance().getLiveConfig().platform = 0;
            updatePlatformText();
        }
        findViewById(R.id.llLiveDescription).setOnClickListener(this);
        findViewById(R.id.llLiveNet).setOnClickListener(this);
        findViewById(R.id.llLivePlatform).setOnClickListener(this);
    }

    /**
     * Any code outside 0 to 3 puts back the required text and its icon, which keeps start disabled
     * through updateStartButtonEnabled.
     */
    private void updatePlatformText() {
        int value;
        switch (BleManager.getInstance().getLiveConfig().platform) {
            case 0:
                value = R.string.live_create_platform_userdefine;
                break;
            case 1:
                value = R.string.live_create_platform_youtube;
                break;
            case 2:
                value = R.string.live_create_platform_facebook;
                break;
            case 3:
                value = R.string.live_create_platform_weibo;
                break;
            default:
                value = R.string.live_create_require_text;
                break;
        }
        this.platformView.setText(value);
        if (value == R.string.live_create_require_text) {
            this.platformView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_require), null, null, null);
        } else {
            this.platformView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * The hotspot takes precedence over a Wi-Fi link, and quotes are stripped. An empty result
     * means neither is active, so a chosen SSID never matches it.
     */
    private String getCurrentSsid() {
        if (WifiUtils.isWifiApEnabled(this)) {
            return WifiUtils.getWifiApSsid(this).replace("\"", "");
        }
        if (WifiUtils.isWifiConnected(this)) {
            return WifiUtils.getWifiSsid(this).replace("\"", "");
        }
        return "";
    }

    /**
     * Tries to preselect the network the phone is on now, but only when LiveWifiManager has a
     * saved entry for that SSID; otherwise the row shows the required hint. Hotspot mode takes the
     * hotspot SSID and identifier, and Wi-Fi mode takes the SSID and BSSID.
     */
    private void resetNetworkFromWifi() {
        boolean apEnabled = WifiUtils.isWifiApEnabled(this);
        boolean wifiConnected = WifiUtils.isWifiConnected(this);
        String ssid = null;
        String identifier = null;
        if (apEnabled || wifiConnected) {
            if (apEnabled) {
                ssid = WifiUtils.getWifiApSsid(this);
                identifier = WifiUtils.getWifiApIdentifier(this);
            } else {
                ssid = WifiUtils.getWifiSsid(this);
                // Saved networks are kept by the plain SSID, without the quotes Wi-Fi reports.
                ssid = ssid == null ? null : ssid.replace("\"", "");
                identifier = WifiUtils.getWifiBssid(this);
                // When WifiUtils.isConnectedToOtherWifi returns false, the row is cleared instead
                // of preselected.
                if (!WifiUtils.isConnectedToOtherWifi(this)) {
                    resetNetworkView();
                    return;
                }
            }
            // An SSID containing Chinese text is never preselected. ssid is null only if WifiUtils
            // returned null.
            if (ChineseTextChecker.containsChinese(ssid)) {
                resetNetworkView();
                return;
            } else if (ssid != null) {
                if (LiveWifiManager.getInstance().containsSsid(ssid)) {
                    // The identifier comes from the live connection, while the SSID and password
                    // come from the saved entry.
                    BleManager.getInstance().getLiveConfig().wifiId = identifier;
                    BleManager.getInstance().getLiveConfig().wifiSsid = LiveWifiManager.getInstance().getWifiInfo(ssid).ssid;
                    BleManager.getInstance().getLiveConfig().wifiPassword = LiveWifiManager.getInstance().getWifiInfo(ssid).password;
                    // The row and button are updated on the UI thread through runOnUiThread, as
                    // this runs from the loadSavedWifi callback.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            LiveCreateActivity.this.networkView.setText(BleManager.getInstance().getLiveConfig().wifiSsid);
                            LiveCreateActivity.this.updateStartButtonEnabled();
                        }
                    });
                    return;
                }
                resetNetworkView();
                return;
            }
        }
        resetNetworkView();
    }

    private void resetNetworkView() {
        runOnUiThread(new Runnable() {
            public void run() {
                LiveCreateActivity.this.showRequiredHint(LiveCreateActivity.this.networkView);
                LiveCreateActivity.this.updateStartButtonEnabled();
            }
        });
    }

    /**
     * Quality is picked on a separate screen; this only wires the row and shows the current
     * choice.
     */
    private void initQualityView() {
        findViewById(R.id.llQuality).setOnClickListener(this);
        updateQualityText();
    }

    /**
     * Both indexes default to 1. The resolution picks a label and its own quality array, and the
     * quality label loses its parentheses. With resolution 1 and quality 1, the text is entry 1 of
     * the resolution array, a space, then entry 1 of that resolution's quality array.
     */
    private void updateQualityText() {
        int resolution = ProfilePrefs.getInstance().getIntWithDefault("live_last_resolution", 1);
        int quality = ProfilePrefs.getInstance().getIntWithDefault("live_last_quality", 1);
        this.qualityView.setText(getResources().getStringArray(LiveOptions.getResolutionArrayId())[resolution] + " " + getResources().getStringArray(LiveOptions.resolveOption(this, resolution))[quality].replace("(", "").replace(")", ""));
    }

    /**
     * Clears only two known errors once their cause is gone: the network mismatch, when no network
     * is chosen or the chosen one now matches, and the Bluetooth error, when Bluetooth is on
     * again. Every other error stays.
     */
    private void refreshErrorView() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (LiveCreateActivity.this.errorView.getVisibility() == View.VISIBLE) {
                    if (LiveCreateActivity.this.errorView.getText().toString().equals(LiveCreateActivity.this.getString(R.string.live_network_chosen_is_not_current_connected))) {
                        if (LiveCreateActivity.this.networkView.getText().equals(LiveCreateActivity.this.getString(R.string.live_create_require_text)) || BleManager.getInstance().getLiveConfig().wifiSsid.equals(LiveCreateActivity.this.getCurrentSsid())) {
                            LiveCreateActivity.this.errorView.setVisibility(View.INVISIBLE);
                        }
                    } else if (LiveCreateActivity.this.errorView.getText().toString().equals(LiveCreateActivity.this.getString(R.string.ble_search_no_permission)) && BleManager.getInstance().isBluetoothEnabled()) {
                        LiveCreateActivity.this.errorView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * When a network is chosen, an empty current SSID (no Wi-Fi and no hotspot) counts as a
     * mismatch and shows the error.
     */
    private void updateNetworkMismatchError() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (LiveCreateActivity.this.networkView.getText().toString().equals(LiveCreateActivity.this.getString(R.string.live_create_require_text))) {
                    LiveCreateActivity.this.errorView.setVisibility(View.INVISIBLE);
                } else if (!BleManager.getInstance().getLiveConfig().wifiSsid.equals(LiveCreateActivity.this.getCurrentSsid())) {
                    LiveCreateActivity.this.errorView.setVisibility(View.VISIBLE);
                    LiveCreateActivity.this.errorView.setText(R.string.live_network_chosen_is_not_current_connected);
                } else {
                    LiveCreateActivity.this.errorView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Results for the description, network list and platform screens come back through
     * onActivityResult under codes 131, 127 and 132.
     */
    public void onClick(View v) {
        if (this.progressLayout.getVisibility() != View.VISIBLE) {
            Intent intent;
            switch (v.getId()) {
                case R.id.llLiveDescription:
                    intent = new Intent(this, LiveDescriptionActivity.class);
                    intent.putExtra("live_description", this.descriptionView.getText().toString());
                    startActivityForResult(intent, 131);
                    return;
                case R.id.llLiveNet:
                    onNetworkClick();
                    return;
                case R.id.llLivePlatform:
                    startActivityForResult(new Intent(this, LivePlatformActivity.class), 132);
                    return;
                case R.id.llQuality:
                    intent = new Intent(this, LiveQualityActivity.class);
                    startActivity(intent);
                    return;
                case R.id.tvStartLive:
                    startLive();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Codes: 127 network list, 1000 answered by starting the scan, 131 description, 132 platform,
     * 135 location settings. -1 is Activity.RESULT_OK. After every result the start button state
     * is re-evaluated.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 127) {
            if (resultCode == -1 && data != null) {
                String identifier = data.getStringExtra("current_networks");
                LiveWifiInfo info = LiveWifiManager.getInstance().getWifiInfo(identifier);
                // An empty or unknown choice leaves the config as it was, yet the row is still set
                // from the config's current SSID.
                if (!(identifier.isEmpty() || info == null)) {
                    BleManager.getInstance().getLiveConfig().wifiId = info.wifiMac;
                    BleManager.getInstance().getLiveConfig().wifiSsid = info.ssid;
                    BleManager.getInstance().getLiveConfig().wifiPassword = info.password;
                }
                this.networkView.setText(BleManager.getInstance().getLiveConfig().wifiSsid);
                this.networkView.setCompoundDrawables(null, null, null, null);
                updateNetworkMismatchError();
            } else if (resultCode == 1010 && data != null && data.getBooleanExtra("has_deleted", false)) {
                resetNetworkFromWifi();
            }
        } else if (requestCode == 1000) {
            if (resultCode == -1) {
                scanWithRetry(0);
            } else {
                // A refusal still calls scanWithRetry, with 11, which is past the limit of 10. If
                // Bluetooth is off it shows the error at once, and if Bluetooth is on the scan
                // starts anyway.
                reportScanFailure("bleDisabled");
                scanWithRetry(11);
            }
        } else if (requestCode == 131) {
            if (resultCode == -1 && data != null) {
                BleManager.getInstance().getLiveConfig().description = data.getStringExtra("live_description");
                this.descriptionView.setText(BleManager.getInstance().getLiveConfig().description);
            }
        } else if (requestCode == 132) {
            if (resultCode == -1) {
                updatePlatformText();
            }
        } else if (requestCode == 135 && !NetworkUtil.isLocationEnable(getApplicationContext())) {
            showLocationServiceDialog();
        }
        updateStartButtonEnabled();
    }

    /**
     * The first tap ever, or any tap with no saved networks, offers hotspot or Wi-Fi. Later taps
     * open the saved list, passing the chosen SSID, or an empty string while the row still shows
     * the required hint.
     */
    private void onNetworkClick() {
        if (ProfilePrefs.getInstance().getBooleanWithDefault("live_net_clicked", false)) {
            int count = LiveWifiManager.getInstance().getWifiInfos().size();
            if (count == 0) {
                showNetworkTypeDialog();
                return;
            }
            Intent intent = new Intent(this, LiveNetInfoActivity.class);
            String current = this.networkView.getText().toString().equals(getString(R.string.live_create_require_text)) ? "" : BleManager.getInstance().getLiveConfig().wifiSsid;
            intent.putExtra("current_networks", current);
            startActivityForResult(intent, 127);
            return;
        }
        ProfilePrefs.getInstance().putBoolean("live_net_clicked", true);
        showNetworkTypeDialog();
    }

    /**
     * Right is hotspot and left is Wi-Fi. Picking hotspot first asks to turn the hotspot on if it
     * is off.
     */
    private void showNetworkTypeDialog() {
        Bundle args = new Bundle();
        args.putString("right_button", getString(R.string.live_net_ap));
        args.putString("left_button", getString(R.string.live_net_wifi));
        CustomBottomDialogFragment dialog = (CustomBottomDialogFragment) CustomBottomDialogFragment.instantiate(this, CustomBottomDialogFragment.class.getName(), args);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                if (!WifiUtils.isWifiApEnabled(LiveCreateActivity.this.getApplicationContext())) {
                    LiveCreateActivity.this.showApUnopenedDialog();
                } else {
                    LiveCreateActivity.this.showNetworkInfoFragment(false);
                }
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                LiveCreateActivity.this.showNetworkInfoFragment(true);
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.showIn(this);
    }

    private void showApUnopenedDialog() {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.live_chose_ap_unopened));
        CustomCenterDialogFragment dlg = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), args);
        dlg.setCancelable(false);
        dlg.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                LiveCreateActivity.this.openHotspot();
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
            }
        });
        dlg.showIn(this);
    }

    /**
     * When enabling succeeds, the outcome is awaited: wifiListener or message 103 after 6 s closes
     * the wait. When enabling fails, the state is checked at once.
     */
    private void openHotspot() {
        setCreatingState(true, getString(R.string.live_openning_ap));
        if (WifiUtils.enableWifiAp(this)) {
            this.waitingForHotspot = true;
            this.handler2.sendEmptyMessageDelayed(103, 6000);
            return;
        }
        checkHotspotState();
    }

    /**
     * Hides progress, then opens the hotspot form if the hotspot is on. Otherwise it shows a toast
     * and opens the system tethering settings for the user to turn the hotspot on by hand.
     */
    private void checkHotspotState() {
        setCreatingState(false, "");
        if (WifiUtils.isWifiApEnabled(this)) {
            this.waitingForHotspot = false;
            showNetworkInfoFragment(false);
            return;
        }
        ToastUtils.showToast(this, R.string.live_ap_open_failed);
        Intent intent = new Intent("/");
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
        intent.setAction("android.intent.action.VIEW");
        startActivity(intent);
    }

    /**
     * isWifi selects the Wi-Fi or hotspot form. The saved result comes back through applyWifiInfo.
     */
    private void showNetworkInfoFragment(boolean isWifi) {
        Bundle args = new Bundle();
        args.putBoolean("is_wifi", isWifi);
        LiveNetworkInfoFragment fragment = (LiveNetworkInfoFragment) LiveNetworkInfoFragment.instantiate(this, LiveNetworkInfoFragment.class.getName(), args);
        fragment.setOnWifiSavedListener(new LiveNetworkInfoFragment.OnWifiSavedListener() {
            @Override
            public void onWifiSaved(WifiInfo2 wifi) {
                LiveCreateActivity.this.applyWifiInfo(wifi);
            }
        });
        fragment.showIn(this);
    }

    /**
     * A null result or one with an empty name leaves the config and row unchanged, but the button
     * and error line are still refreshed.
     */
    private void applyWifiInfo(WifiInfo2 wifi) {
        if (!(wifi == null || wifi.getWifiName().isEmpty())) {
            BleManager.getInstance().getLiveConfig().wifiId = wifi.getWifiMac();
            BleManager.getInstance().getLiveConfig().wifiSsid = wifi.getWifiName();
            BleManager.getInstance().getLiveConfig().wifiPassword = wifi.getWifiPassword();
            this.networkView.setText(BleManager.getInstance().getLiveConfig().wifiSsid);
            this.networkView.setCompoundDrawables(null, null, null, null);
        }
        updateStartButtonEnabled();
        refreshErrorView();
    }

    /**
     * Both rows must differ from the required text. For example, a restored platform with no
     * network chosen keeps start disabled.
     */
    private void updateStartButtonEnabled() {
        if (this.networkView.getText().toString().equals(getString(R.string.live_create_require_text)) || this.platformView.getText().toString().equals(getString(R.string.live_create_require_text))) {
            this.startButton.setEnabled(false);
        } else {
            this.startButton.setEnabled(true);
        }
    }

    /**
     * Preview choice, resolution and quality are fixed into the config before the permission step.
     * When permission and Bluetooth are already in place, that step starts the scan at once, so
     * the firmware flag is set only after scanning has begun.
     */
    private void startLive() {
        this.skipPreview = !this.previewSwitch.isChecked();
        updateNetworkMismatchError();
        // Uses the same defaults of 1 as updateQualityText, so the config matches the text shown.
        BleManager.getInstance().getLiveConfig().resolution = ProfilePrefs.getInstance().getIntWithDefault("live_last_resolution", 1);
        BleManager.getInstance().getLiveConfig().quality = ProfilePrefs.getInstance().getIntWithDefault("live_last_quality", 1);
        StatisticsFacade.onResult(this, "LiveCreateEvent", "start");
        StatisticsFacade.onEventWithKey(this, "LiveCreateEvent", "livePlatform", BleManager.getInstance().getLiveConfig().platform + "");
        StatisticsFacade.onEventWithKey(this, "LiveCreateEvent", "liveResolution", BleManager.getInstance().getLiveConfig().resolution + "");
        StatisticsFacade.onEventWithKey(this, "LiveCreateEvent", "liveQuality", BleManager.getInstance().getLiveConfig().quality + "");
        StatisticsFacade.onEventWithKey(this, "LiveCreateEvent", "liveNet", WifiUtils.isWifiApEnabled(this) ? "hotspot" : "wifi");
        setCreatingState(true, getString(R.string.check_permission));
        // This first step leads on to Bluetooth enable and then the scan, or to
        // onPermissionsDenied.
        requestLocationPermission();
        BleManager.getInstance().setFirmwareOutdated(isFirmwareOutdated());
    }

    /**
     * A firmware version below 1.0.50, as judged by VersionUtils.isAtLeast, marks the camera as
     * outdated in BleManager.
     */
    private boolean isFirmwareOutdated() {
        String currentFirmwareVersion = SettingsManager.getInstance().getString("sw_version");
        String minFirmwareVersion = "1.0.50";
        return !VersionUtils.isAtLeast(currentFirmwareVersion, minFirmwareVersion);
    }

    @Override
    public void setCreatingState(final boolean creating, final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (creating) {
                    LiveCreateActivity.this.progressLayout.setVisibility(View.VISIBLE);
                    LiveCreateActivity.this.progressText.setText(text);
                } else {
                    LiveCreateActivity.this.progressLayout.setVisibility(View.GONE);
                    LiveCreateActivity.this.progressText.setText(R.string.live_chk_preview);
                }
                LiveCreateActivity.this.previewSwitch.setButtonDisable(creating);
            }
        });
    }

    /**
     * Every error ends the current attempt. The BLE link is dropped and the address cleared before
     * the text shows, so later command results are ignored unless a scan is running.
     */
    private void showErrorMessage(final String error, final boolean isLiveError) {
        BleManager.getInstance().disconnect();
        this.connectedDeviceAddress = null;
        runOnUiThread(new Runnable() {
            public void run() {
                LiveCreateActivity.this.setCreatingState(false, "");
                // A live error always overwrites the error line. A non-live error is shown only if
                // nothing is shown yet. showLiveError always passes true.
                if (isLiveError || LiveCreateActivity.this.errorView.getVisibility() != View.VISIBLE) {
                    LiveCreateActivity.this.errorView.setVisibility(View.VISIBLE);
                    LiveCreateActivity.this.errorView.setText(error);
                }
            }
        });
    }

    private void showLiveError(String error) {
        showErrorMessage(error, true);
    }

    /**
     * A visible hint is never shown twice, and hiding touches only a visible dialog. Its single
     * button only dismisses it.
     */
    private void showAuthorizationHint(final boolean show) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!show) {
                    if (LiveCreateActivity.this.authorizationDialog != null && LiveCreateActivity.this.authorizationDialog.isVisible()) {
                        LiveCreateActivity.this.authorizationDialog.dismissAllowingStateLoss();
                    }
                } else if (LiveCreateActivity.this.authorizationDialog == null || !LiveCreateActivity.this.authorizationDialog.isVisible()) {
                    Bundle arguments = new Bundle();
                    arguments.putString("message", LiveCreateActivity.this.getString(R.string.live_create_authorization_hint));
                    arguments.putString("right_button", LiveCreateActivity.this.getString(R.string.confirm));
                    arguments.putBoolean("one_button", true);
                    LiveCreateActivity.this.authorizationDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(LiveCreateActivity.this, CustomCenterDialogFragment.class.getName(), arguments);
                    LiveCreateActivity.this.authorizationDialog.setCancelable(false);
                    LiveCreateActivity.this.authorizationDialog.setActionListener(new DimPanelFragment.ActionListener() {
                        @Override
                        public void onCancelled(DialogFragment dialog) {
                        }

                        @Override
                        public void onMiddleClick(DialogFragment dialog) {
                            dialog.dismissAllowingStateLoss();
                        }
                    });
                    LiveCreateActivity.this.authorizationDialog.showIn(LiveCreateActivity.this);
                }
            }
        });
    }

    /**
     * With permission granted, Bluetooth is either enabled through BleManager, whose result
     * returns to onActivityResult, or already on, in which case the scan starts.
     */
    @PermissionRequest(requestCode = 126)
    private void requestLocationPermission() {
        // Both fine and coarse location are required. A denial arrives in onPermissionsDenied under
        // code 126.
        boolean hasLocationPermission = EasyPermissions.hasPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        if (hasLocationPermission) {
            if (!BleManager.getInstance().isBluetoothEnabled()) {
                BleManager.getInstance().enableBluetooth(this);
            } else {
                scanWithRetry(0);
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), 126, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        super.onPermissionsDenied(requestCode, permissions);
        AppLogger.logDebugWithTag("LiveCreateActivity", "permission denied", new Object[0]);
        reportScanFailure("permissionMissed");
        if (permissions.contains("android.permission.GET_ACCOUNTS")) {
            showLiveError(getString(R.string.youtube_login_no_accounts_permission));
            return;
        }
        showLiveError(getString(R.string.ble_search_no_locale_permission));
    }

    /**
     * Linear search by address, so a device seen again during the same scan is not added twice.
     */
    private boolean isDeviceAlreadyFound(BluetoothDevice device) {
        for (BluetoothDevice d : this.foundDevices) {
            if (d.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null name or MAC never matches. Lowercasing the MAC makes the prefix check ignore case.
     */
    private boolean isCameraDevice(String deviceName, String deviceMac) {
        return deviceName != null && deviceMac != null && (deviceName.startsWith(getString(R.string.wifi_ssid_header)) || deviceMac.toLowerCase().startsWith("58:70:c6:"));
    }

    /**
     * Waits for Bluetooth to come on, checking once a second through message 102, and gives up
     * once count exceeds 10. When Bluetooth is on, a fresh scan starts whatever the count.
     */
    public void scanWithRetry(int count) {
        if (!BleManager.getInstance().isBluetoothEnabled()) {
            if (count > 10) {
                showLiveError(getString(R.string.ble_search_no_permission));
                reportScanFailure("permissionMissed");
                return;
            }
            this.scanRetryCount = count;
            this.handler2.sendEmptyMessageDelayed(102, 1000);
            return;
        }
        resetScanState();
    }

    /**
     * Each failure sends two events, a generic one and one with the reason appended; a timeout,
     * for example, is logged as scanFail_timeout.
     */
    private void reportScanFailure(String errMsg) {
        StatisticsFacade.onEventWithKey(this, "LiveBleEvent", "scanBT", "scanFail");
        StatisticsFacade.onEventWithKey(this, "LiveBleEvent", "scanBT", "scanFail_" + errMsg);
    }

    /**
     * Same pattern as reportScanFailure, for failures after a camera was reached, such as
     * sessionFail_wrongPwd.
     */
    private void reportSessionFailure(String errMsg) {
        StatisticsFacade.onEventWithKey(this, "LiveBleEvent", "doSession", "fail");
        StatisticsFacade.onEventWithKey(this, "LiveBleEvent", "doSession", "sessionFail_" + errMsg);
    }

    /**
     * Drops the previous address and devices before scanning, so results from an earlier attempt
     * cannot affect the auto-connect or picker decisions.
     */
    private void resetScanState() {
        this.connectedDeviceAddress = null;
        this.foundDevices.clear();
        showConnectingProgress(true);
        setBleScanning(true);
        showDeviceListDialog(false);
    }

    private void showConnectingProgress(boolean show) {
        setCreatingState(show, getString(R.string.live_create_connect_camera));
    }

    /**
     * Starting arms the 60 s timeout. Stopping acts only while a scan runs and removes pending
     * timeout, auto-connect and retry messages, so a repeated stop changes nothing.
     */
    private void setBleScanning(boolean scanning) {
        if (scanning) {
            this.handler2.sendEmptyMessageDelayed(100, 60000);
            this.bleScanning = true;
            BleConfigurer.info("LiveCreateActivity", "Start BLE scanning");
            BleManager.getInstance().startScan(this.scanCallback);
            showConnectingProgress(true);
        } else if (this.bleScanning) {
            this.bleScanning = false;
            this.handler2.removeMessages(100);
            this.handler2.removeMessages(101);
            this.handler2.removeMessages(102);
            BleConfigurer.info("LiveCreateActivity", "Stop BLE scanning");
            BleManager.getInstance().stopScan();
            showConnectingProgress(false);
        }
    }

    /**
     * The picker is built once and reused, and a show while it is visible only refreshes its list.
     * Hiding dismisses it and sets the field to null, so the next show builds a new one.
     */
    private void showDeviceListDialog(boolean show) {
        if (show) {
            if (this.bleListFragment == null) {
                this.bleListFragment = (LiveBleListFragment) LiveBleListFragment.instantiate(this, LiveBleListFragment.class.getName());
                this.bleListFragment.setCancelable(false);
                this.bleListFragment.setListener(new LiveBleListFragment.OnDeviceSelectListener() {
                    @Override
                    public void onDeviceSelected(BluetoothDevice device) {
                        LiveCreateActivity.this.connectedDeviceAddress = device.getAddress();
                        LiveCreateActivity.this.setBleScanning(false);
                        LiveCreateActivity.this.showConnectingProgress(true);
                        LiveCreateActivity.this.showDeviceListDialog(false);
                        BleConfigurer.debug("LiveCreateActivity", "Connecting to device: " + device.getName());
                        LiveCreateActivity.this.connectStartTime = System.currentTimeMillis();
                        if (!BleManager.getInstance().connect(LiveCreateActivity.this.connectedDeviceAddress)) {
                            LiveCreateActivity.this.showLiveError(LiveCreateActivity.this.getString(R.string.binding_fail_unknown));
                        } else if (BleManager.getInstance().isLiving()) {
                            LiveCreateActivity.this.startActivity(new Intent(LiveCreateActivity.this, LiveCountActivity.class));
                            LiveCreateActivity.this.finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        LiveCreateActivity.this.setBleScanning(false);
                        LiveCreateActivity.this.setCreatingState(false, null);
                    }
                });
            }
            if (!this.bleListFragment.isVisible()) {
                this.bleListFragment.showIn(this);
            }
            this.bleListFragment.setDevices(this.foundDevices);
        } else if (this.bleListFragment != null) {
            this.bleListFragment.dismissAllowingStateLoss();
            this.bleListFragment = null;
        }
    }

    /**
     * The preview counts as previewable only when the chosen SSID is non-empty and equals the
     * phone's current one. The BLE listener is removed before the preview activity starts, so this
     * screen handles no more results.
     */
    private void startPreview(String previewUrl) {
        BleConfigurer.debug("LiveCreateActivity", "start preview : " + previewUrl);
        boolean previewable = !BleManager.getInstance().getLiveConfig().wifiSsid.isEmpty() && BleManager.getInstance().getLiveConfig().wifiSsid.equals(getCurrentSsid());
        BleManager.getInstance().removeListener(this.bleListener);
        Intent intent = new Intent(this, LivePreviewActivity.class);
        intent.putExtra("preview_ip", previewUrl);
        intent.putExtra("previewable", previewable);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRetryError(LiveErrorType type) {
        if (type == LiveErrorType.BackPressed) {
            StatisticsFacade.onResult(this, "LiveCreateEvent", "exitCancel");
            return;
        }
        BleManager.getInstance().reset();
        restoreLastPlatform();
    }

    @Override
    public void onCancelError(LiveErrorType type) {
        if (type == LiveErrorType.Disconnect) {
            BleManager.getInstance().reset();
            restoreLastPlatform();
            return;
        }
        if (type == LiveErrorType.CreateFail) {
            this.errorView.setVisibility(View.INVISIBLE);
            createLive();
        } else if (type == LiveErrorType.BackPressed) {
            StatisticsFacade.onResult(this, "LiveCreateEvent", "exit");
            BleManager.getInstance().reset();
            finish();
        } else {
            beginLiveStart();
        }
    }

    @Override
    public void onLiveStarting() {
        // This fires as the live start begins; if BLE is already down, setup stops and the user is told.
        if (!BleManager.getInstance().isConnected()) {
            setCreatingState(false, "");
            ToastUtils.showToast(getApplicationContext(), R.string.live_ble_disconnect_while_living);
        }
    }

    /**
     * Shown when a camera reports it is already live while no attempt runs. An open centerDialog
     * is replaced. Confirming moves to the live counter, and the other button only closes the
     * dialog.
     */
    private void showLivingCameraDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (LiveCreateActivity.this.centerDialog != null && LiveCreateActivity.this.centerDialog.isVisible()) {
                    LiveCreateActivity.this.centerDialog.dismissAllowingStateLoss();
                }
                Bundle arguments = new Bundle();
                arguments.putString("message", LiveCreateActivity.this.getString(R.string.live_found_living_camera, new Object[]{BleManager.getInstance().getCameraName()}));
                LiveCreateActivity.this.centerDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(LiveCreateActivity.this, CustomCenterDialogFragment.class.getName(), arguments);
                LiveCreateActivity.this.centerDialog.setCancelable(false);
                LiveCreateActivity.this.centerDialog.setCallback(new DimPanelFragment.PanelCallback() {
                    @Override
                    public void onRightClick(DialogFragment dialog) {
                        dialog.dismissAllowingStateLoss();
                        LiveCreateActivity.this.startActivity(new Intent(LiveCreateActivity.this, LiveCountActivity.class));
                        LiveCreateActivity.this.finish();
                    }

                    @Override
                    public void onLeftClick(DialogFragment dialog) {
                        dialog.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onCancelled(DialogFragment dialog) {
                    }
                });
                LiveCreateActivity.this.centerDialog.showIn(LiveCreateActivity.this);
            }
        });
    }
}
