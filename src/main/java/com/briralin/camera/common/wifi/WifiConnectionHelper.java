/*
 * Connects the app to a camera over Wi-Fi. It scans for camera access points, joins the chosen one
 * and binds the process to that network, then runs a fixed chain of camera requests until the
 * camera is ready. The work runs on a private HandlerThread. System broadcasts, network callbacks
 * and camera replies all become Handler messages, whose what values are either the camera's msg_id
 * or local event codes. Timeouts are delayed messages that are removed when the awaited event
 * arrives. Most results reach the single CameraConnectionListener as runnables posted through
 * mainHandler, which check the listener for null again when they run.
 */
package com.briralin.camera.common.wifi;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.priberex.common.imageloader.ImageLoader;
import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.OptionEntry;
import com.briralin.camera.common.module.WeakReferenceHandler;
import com.briralin.camera.common.utils.NetworkUtil;
import com.briralin.camera.common.utils.SportsCameraStore;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.common.utils.StringUtils;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.main.crash.CrashHelper;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;
import com.lib.statistic.StatisticsFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类主要负责监听wifi扫描结果,连接wifi,启动相机会话,
 * 通知UI更新结果UI
 *
 */
public class WifiConnectionHelper implements CameraMessageListener {
    /**
     * Comes from the application rather than the caller, so registering the receiver and reading
     * system services do not depend on any screen that creates the helper.
     */
    private final Context context;
    private HandlerThread handlerThread;
    /**
     * Every message in this class is handled on handlerThread, one at a time. close sets this to
     * null while holding lock, so most callers check it before posting.
     */
    private WifiHandler handler;
    private SportsCameraStore wifiHelper;
    private BindingManager wifiManagerHelper;
    /**
     * Guards startSession so that only one session request goes out per connection, even when the
     * success message 4098 arrives from more than one path.
     */
    private boolean sessionStarted = false;
    private WifiConfiguration cameraWifiConfig;
    /**
     * Retries left for the start-session request after an error reply in onError. It counts down
     * from 3, and each retry re-arms the 10-second session timeout.
     */
    private int sessionRetries = 3;
    /**
     * Extra connection attempts allowed after the first one. The 4099 timeout path and the
     * bind-without-match path in bindCameraNetwork share this count. resetConnectionTimeout and
     * the 16384 restart set it back to 2.
     */
    private int connectRetries = 2;
    /**
     * Guards wifiManagerHelper, listener and handler. close clears these under the same lock, so
     * readers that hold it see either all of them or none.
     */
    private Object lock = new Object();
    private boolean cameraFound = false; //标示扫描时是否已找到camera
    /**
     * Read only when logging how long a connection attempt took before it timed out.
     */
    private long connectStartTime = 0;

    /**
     * Camera access points from the latest scan pass, with stored cameras moved to the front. The
     * listener receives a copy, because the next pass clears this list.
     */
    private ArrayList<ScanResult> scanResults;

    private CameraConnectionListener listener;
    /**
     * The target camera. isCameraConnected compares getKey with the BSSID and getValue with the
     * SSID, so both must be set for a match.
     */
    private OptionEntry camera;
    /**
     * Set only in startSession, so every later step in the session chain, and handleSessionError,
     * depends on startSession having run first.
     */
    private SettingsManager cameraClient;
    /**
     * Non-null while a registration made by bindNetwork is pending. Each path that unregisters it
     * sets it back to null.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean closed;//当前对象是否被关闭
    private long scanStartTime = 0;

    /**
     * Invoked from onAvailable once the requested Wi-Fi network appears, on Android M and later
     * only.
     */
    interface NetworkBoundCallback {
        void onNetworkBound();
    }

    /**
     * The helper runs these callbacks as runnables posted to mainHandler, except one failure
     * report in connectCameraDirectly.
     */
    public interface CameraConnectionListener {
        void onCameraConnected(OptionEntry camera);

        void onConnectFailed(boolean disconnect, String msg);

        void onScanResults(List<ScanResult> results);

        void onConnectTimeout();

        void onScanTimeout();

        void onPasswordWrong(OptionEntry camera);

        void onConnecting();
    }

    /**
     * new Handler() binds to the looper of the constructing thread, so the helper must be created
     * on a thread that has a Looper, and listener callbacks run on that thread.
     */
    private Handler mainHandler;

    /**
     * Starts the worker thread before creating WifiHandler on its looper, and turns Wi-Fi on if it
     * is off so that scans can work.
     */
    public WifiConnectionHelper() {
        context = CameraApplication.getInstance().getApplicationContext();
        wifiHelper = SportsCameraStore.getInstance(context);
        handlerThread = new HandlerThread("CameraConnectionHelper");
        handlerThread.start();
        handler = new WifiHandler(this, handlerThread.getLooper());
        mainHandler = new Handler();
        wifiManagerHelper = new BindingManager(context);
        if (!WifiUtils.isWifiEnabled(context)) {
            WifiUtils.enableWifi(context);
        }
        scanResults = new ArrayList<>(15);
    }

    public void setListener(CameraConnectionListener listener) {
        AppLogger.appendToLogFile("debug_wifi", "set listener: " + listener);
        this.listener = listener;
    }

    /**
     * Turns every event into a step of the connection state machine. It runs on handlerThread, so
     * the steps never overlap.
     */
    private class WifiHandler extends WeakReferenceHandler<WifiConnectionHelper> {
        public WifiHandler(WifiConnectionHelper owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WifiConnectionHelper owner = getOwner();
            // Once close has run, messages that are still queued do nothing, so no step runs
            // against the references that close set to null.
            if (owner == null || owner.closed) {
                return;
            }
            // Codes 257, 3, 2 and 268505088–268505093 are camera msg_id values forwarded by
            // onReply. The other codes are posted from inside this class.
            switch (msg.what) {
                case 1: // scan timed out
                    owner.onScanTimeout();
                    break;
                // Posted by the broadcast receiver, by bindCameraNetwork when the joined BSSID and
                // SSID match, and by the -37 retry in handleSessionError.
                case 4098:
                    AppLogger.appendToLogFile("debug_wifi", "CONNECTION_SUCCESS");
                    WifiConnectionHelper.this.connecting = false;
                    owner.startSession();
                    break;
                // Armed for 10 seconds by startConnection. onConnectionTimeout decides whether to
                // try again or give up.
                case 4099:
                    AppLogger.appendToLogFile("debug_wifi", "CONNECTION_TIME_OUT");
                    owner.onConnectionTimeout();
                    break;
                // Posted when wifiManagerHelper.connect returns false. notifyConnectFailed also
                // stops scanning and resets the timeout.
                case 4100:
                    AppLogger.appendToLogFile("debug_wifi", "CONNECTION_FAILED");
                    owner.notifyConnectFailed(true,
                            WifiConnectionHelper.this.context.getString(R.string.wifi_connect_failed_directly));
                    break;
                // Posted by the receiver when it detects a wrong password. The timeout is reset
                // first, so no later 4099 starts another attempt with the same credentials.
                case 4101:
                    AppLogger.appendToLogFile("debug_wifi", "CONNECTION_AUTHENTICATE_FAILED");
                    WifiConnectionHelper.this.resetConnectionTimeout();
                    owner.onPasswordWrong();
                    break;
                // A successful start-session reply cancels both the 10-second session timeout and
                // the 7-second restart that the pre-M receiver path armed.
                case 257:
                    AppLogger.appendToLogFile("debug_wifi", "SESSION_START_SUCCESS");
                    WifiConnectionHelper.this.handler.removeMessages(8200);
                    WifiConnectionHelper.this.handler.removeMessages(16384);
                    // Used when the reply is null or has no model field. A JSONException also
                    // leaves this default in place.
                    String model = "Z13"; //default model
                    JSONObject root = (JSONObject) msg.obj;
                    if (root != null) {
                        try {
                            if (!root.isNull("model")) {
                                model = root.getString("model");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The model is stored in ProfilePrefs here and in cameraClient inside
                    // onModelDetected.
                    ProfilePrefs.getInstance().putString("model", model);
                    owner.onModelDetected(model);
                    break;
                case 8199:
                    AppLogger.appendToLogFile("debug_wifi", "INIT_COMPLETE");
                    AppLogger.appendToLogFile("debug_wifi", "unRegisterNotificationHandler");
                    owner.onInitComplete();
                    break;
                // The timeout is mapped to 1001 so that handleSessionError shows the
                // start_session_timeout text. Example: if no 257 reply arrives within 10 s, the
                // connection fails with that message.
                case 8200: // start session timed out
                    owner.handleSessionError(1001);
                    break;
                // Posted from onError with the camera's rval in arg1.
                case 8197: // start session failed, error code in arg1
                    owner.handleSessionError(msg.arg1);
                    break;
                // The reply to refreshAllSettings, which onSettingsReceived turns into saved
                // settings.
                case 3:
                    AppLogger.appendToLogFile("debug_wifi", "AMBA_GET_ALL_CURRENT_SETTINGS");
                    owner.onSettingsReceived((JSONObject) msg.obj);
                    break;
                // These six replies answer the six requests sent by initCameraInfo. Each one
                // stores the reply object as a string under its own cameraClient key.
                case 268505088:
                    AppLogger.appendToLogFile("debug_wifi", "AMBA_GET_LENS_VERSION");
                    WifiConnectionHelper.this.cameraClient.putString("lens_version", String.valueOf(msg.obj));
                    break;
                case 268505089:
                    AppLogger.appendToLogFile("debug_wifi", "AMBA_GET_FISHEYE_PANOPARAMS_CORE");
                    WifiConnectionHelper.this.cameraClient.putString("fisheye_panoparams_core", String.valueOf(msg.obj));
                    break;
                case 268505090:
                    AppLogger.appendToLogFile("debug_wifi", "AMBA_GET_FISHEYE_OCAM_MODEL_COMMON");
                    WifiConnectionHelper.this.cameraClient.putString("fisheye_front_ocammodel", String.valueOf(msg.obj));
                    break;
                case 268505091:
                    AppLogger.appendToLogFile("debug_wifi", "AMBA_GET_FISHEYE_OCAM_MODEL_COMMON");
                    WifiConnectionHelper.this.cameraClient.putString("fisheye_back_ocammodel", String.valueOf(msg.obj));
                    break;
                case 268505092:
                    AppLogger.appendToLogFile("debug_wifi", "AMBA_GET_FISHEYE_FRONT_EXTPARAM");
                    WifiConnectionHelper.this.cameraClient.putString("fisheye_front_extparam", String.valueOf(msg.obj));
                    break;
                // This answers the last request that initCameraInfo sends, so it also finishes
                // setup by calling onInitComplete.
                case 268505093:
                    AppLogger.appendToLogFile("debug_wifi", "AMBA_GET_FISHEYE_BACK_EXTPARAM");
                    WifiConnectionHelper.this.cameraClient.putString("fisheye_back_extparam", String.valueOf(msg.obj));
                    WifiConnectionHelper.this.onInitComplete();
                    break;
                // The reply to the camera_clock setting sent from onSettingsReceived, which moves
                // the chain on to reading camera info.
                case 2:
                    AppLogger.appendToLogFile("debug_wifi", "AMBA_SET_SETTING");
                    WifiConnectionHelper.this.initCameraInfo();
                    break;
                // Together with scanRunnable this forms the scan loop: it starts a system scan,
                // then reads the results on the next pass.
                case 12290: // scan again
                    synchronized (WifiConnectionHelper.this.lock) {
                        if (WifiConnectionHelper.this.wifiManagerHelper != null) {
                            WifiConnectionHelper.this.wifiManagerHelper.startScan();
                        }
                    }
                    scheduleScan();
                    break;
                // Starts the join again with a fresh retry count if no 257 reply has removed this
                // message within 7 s of a pre-M connectivity success.
                case 16384: // restart the connection
                    WifiConnectionHelper.this.sessionStarted = false;
                    WifiConnectionHelper.this.connectRetries = 2;
                    WifiConnectionHelper.this.startConnection(camera);
                    break;
                // The public methods post 4103, 4104 and 4102 so that connection work always runs
                // on handlerThread.
                case 4103:
                    connectCameraDirectly();
                    break;
                case 4104:
                    startConnection((OptionEntry) msg.obj);
                    break;
                // If no stored camera has this BSSID, startConnection receives null. It still arms
                // the timeout and notifies connecting, then returns before touching Wi-Fi.
                case 4102: // connect to the stored camera with this BSSID
                    startConnection(wifiHelper.getById((String) msg.obj));
                    break;
            }
        }
    }

    /**
     * Registered without a scheduler Handler, so onReceive runs on the app's main thread. It
     * reaches the worker only by posting messages or calling startCameraConnection.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The Wi-Fi on/off state is only logged here; nothing else reacts to it.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                AppLogger.logDebugWithTag("debug_wifi", "wifi stat: " + wifiState);
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Connectivity changes drive success only below Android M. From M on, the
                // NetworkCallback in bindNetwork reports success instead.
                AppLogger.appendToLogFile("debug_wifi", "received CONNECTIVITY_ACTION, is camera wifi: " + isCameraConnected());
                ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo.isConnected()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (isCameraConnected()) {
                            // Sends the success message and arms the 7-second restart. A 257 reply
                            // or stopScanCamera removes the restart.
                            WifiConnectionHelper.this.handler.sendMessage(Message.obtain(handler, 4098));
                            connecting = false;
                            WifiConnectionHelper.this.handler.sendEmptyMessageDelayed(16384, 7000);
                        } else if (connecting) { //有时候会收到这个广播，但wifi并不是mCamera.ssid，所以要重新连接
                            // Posts 4104, so the new join attempt runs on handlerThread rather
                            // than on the receiver's thread.
                            startCameraConnection(camera);
                        }
                    }
                }
            } else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                WifiManager wifiMgr = (WifiManager) WifiConnectionHelper.this.context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectInfo = wifiMgr.getConnectionInfo();
                SupplicantState state = connectInfo.getSupplicantState();
                String status;
                boolean disconnected = false;
                // These status texts only feed the log line below. Whether the password counts as
                // wrong depends on the error extra and the failure count, not on this text.
                if (state == SupplicantState.ASSOCIATED) {
                    status = "关联AP完成";
                } else if (state.toString().equals("AUTHENTICATING")) {
                    status = "正在验证";
                } else if (state == SupplicantState.ASSOCIATING) {
                    status = "正在关联AP...";
                } else if (state == SupplicantState.COMPLETED) {
                    status = "已连接: " + connectInfo.getSSID();
                } else if (state == SupplicantState.DISCONNECTED) {
                    status = "已断开";
                    disconnected = true;
                } else if (state == SupplicantState.DORMANT) {
                    status = "暂停活动";
                } else if (state == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    status = "四路握手中...";
                } else if (state == SupplicantState.GROUP_HANDSHAKE) {
                    status = "GROUP_HANDSHAKE";
                } else if (state == SupplicantState.INACTIVE) {
                    status = "休眠中...";
                } else if (state == SupplicantState.INVALID) {
                    status = "无效";
                } else if (state == SupplicantState.SCANNING) {
                    status = "扫描中...";
                } else if (state == SupplicantState.UNINITIALIZED) {
                    status = "未初始化";
                } else {
                    status = String.valueOf(state);
                }
                AppLogger.appendToLogFile("debug_wifi", "status: " + status);
                // 获得supplicant错误码
                int wifiInfo = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                // isAuthenticateFailed only feeds the log. The decision below uses authFailuresNum
                // and the error extra.
                boolean isAuthenticateFailed = false;
                int authFailuresNum = 0;
                // Holds lock because close can clear camera-related references from another
                // thread.
                synchronized (WifiConnectionHelper.this.lock) {
                    if (WifiConnectionHelper.this.camera != null && WifiConnectionHelper.this.wifiManagerHelper != null) {
                        String ssidToFind = WifiConnectionHelper.this.camera.getValue();
                        WifiConfiguration config = WifiConnectionHelper.this.wifiManagerHelper.findConfiguration(ssidToFind);
                        isAuthenticateFailed = WifiConnectionHelper.this.wifiManagerHelper.isAuthenticateFailed(config);
                        authFailuresNum = WifiConnectionHelper.this.wifiManagerHelper.getAuthFailureCount(config);
                        AppLogger.appendToLogFile("debug_wifi", "mCamera.ssid: " + ssidToFind + " isAuthFail:" + isAuthenticateFailed);
                    }
                }
                if (wifiInfo == WifiManager.ERROR_AUTHENTICATING) {
                    AppLogger.logDebugWithTag("debug_wifi", "Received ERROR_AUTHENTICATING, isAuthenticateFailed: " + isAuthenticateFailed + ", authFailuresNum: " + authFailuresNum);
                }
                // The supplicant reports ERROR_AUTHENTICATING in the EXTRA_SUPPLICANT_ERROR extra.
                boolean wrongPwd = wifiInfo == WifiManager.ERROR_AUTHENTICATING;
                //断开时若验证失败，则认为wifi密码错误
                if (WifiConnectionHelper.this.handler != null && disconnected && (wrongPwd || authFailuresNum > 0)) {
                    // This runs only on a DISCONNECTED state. Example: disconnected with
                    // authFailuresNum 1 and no error extra still counts as a wrong password, and
                    // 4101 is sent.
                    WifiConnectionHelper.this.handler.removeMessages(4099);
                    WifiConnectionHelper.this.handler.sendMessage(Message.obtain(WifiConnectionHelper.this.handler, 4101));
                    AppLogger.appendToLogFile("debug_wifi", "wifi password error. ssid:" + (connectInfo == null ? null : connectInfo.getSSID()));

                }
            }
        }
    }

    private WifiStateReceiver wifiReceiver;
    /**
     * Set while a join is in progress and cleared on success. The pre-M receiver reads it to
     * decide whether to re-join after a connectivity change to another network.
     */
    private boolean connecting;

    /**
     * Synchronized and idempotent. startConnection enables it, and resetConnectionTimeout disables
     * it, which happens on success, on final timeout, on failure, on a wrong password and on
     * close.
     */
    public synchronized void setWifiReceiverEnabled(boolean enabled) {
        if (context == null) {
            return;
        }
        if (enabled) {
            if (wifiReceiver == null) {
                wifiReceiver = new WifiStateReceiver();
                IntentFilter intent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                intent.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                intent.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                // The highest priority asks for this receiver to run before other receivers of the
                // same broadcasts.
                intent.setPriority(Integer.MAX_VALUE);
                context.registerReceiver(wifiReceiver, intent);
            }
        } else {
            AppLogger.appendToLogFile("debug_wifi", "unregister Wifi Receiver in CameraConnectionHelper");
            if (wifiReceiver != null) {
                context.unregisterReceiver(wifiReceiver);
                wifiReceiver = null;
            }
        }
    }

    /**
     * The order matters. closed is set first so queued messages stop. The scan, timeout and
     * callback cleanup runs while handler is still set. The references are cleared last, under
     * lock.
     */
    public void close() {
        AppLogger.appendToLogFile("debug_wifi", "CameraConnectionHelper.close()");
        closed = true;
        sessionStarted = false;
        stopScanCamera();
        resetConnectionTimeout();
        unbindNetworkCallback();
        // quitSafely still delivers messages that are already due and drops delayed ones. Messages
        // that are delivered see closed and return.
        handlerThread.quitSafely();
        synchronized (lock) {
            listener = null;
            handler = null;
            mainHandler = null;
            wifiManagerHelper = null;
        }
    }

    /**
     * Lets a later startSession run again and stops the scan loop. It does not leave the network
     * or touch cameraClient.
     */
    public void abortSession() {
        sessionStarted = false;
        stopScanCamera();
    }

    /**
     * Posts 4103, so connectCameraDirectly runs on handlerThread. That handler case ignores the
     * boolean it returns.
     */
    public void requestDirectConnect() {
        Message.obtain(handler, 4103).sendToTarget();
    }

    /**
     * Succeeds only when the phone is already on a camera network. It then adopts that network as
     * the target and starts a session without scanning or joining.
     */
    private boolean connectCameraDirectly() {
        connectStartTime = SystemClock.elapsedRealtime();
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMgr.getConnectionInfo();
        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // When either connection query returns null, the failure goes straight to the listener on
        // handlerThread instead of through mainHandler.
        if (netInfo != null && info != null) {
            // check if connected
            if (BindingManager.isCameraNetwork(info)) {
                // Builds the target from the live connection, removing the quotes that WifiInfo
                // puts around the SSID. Example: "\"CAM-01\"" becomes CAM-01.
                camera = new OptionEntry();
                camera.setValue(info.getSSID().replace("\"", ""));
                camera.setKey(info.getBSSID());
                AppLogger.appendToLogFile("debug_wifi", "connectCameraDirectly: wifi " + camera.getValue()
                        + " alread connect, start session directly");
                connecting = true;
                notifyConnecting();
                // Passes no callback, so the session starts at once instead of waiting for
                // onAvailable.
                bindNetwork(camera.getValue(), null);
                startSession();
                return true;
            }

        } else {
            listener.onConnectFailed(false, context.getString(R.string.wifi_connect_fail_info));
        }
        return false;
    }

    /**
     * Requests the Wi-Fi network and hands it to NetworkUtil and ImageLoader. On M and later the
     * callback fires once, then removes itself.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void bindNetwork(final String requestedSsid, final NetworkBoundCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears any earlier process binding before a new network is requested.
        NetworkUtil.clearBindProcess(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Removing NET_CAPABILITY_INTERNET means the request also matches a Wi-Fi network that
            // has no internet access.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            // Only one registration exists at a time. While one is pending, a later call registers
            // nothing, and its callback argument is never invoked.
            if (networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Ignores callbacks that arrive after unbindNetworkCallback or an earlier
                        // onAvailable has already cleared the field.
                        if (networkCallback == null) {
                            AppLogger.appendToLogFile("debug_wifi", "onAvailable mNetworkCallback == null and return " + " this = " + this);
                            return;
                        }
                        NetworkUtil.init(network);
                        ImageLoader.init(context);
                        AppLogger.appendToLogFile("debug_wifi", "bind network " + network + " and listener = " + callback);
                        if (callback != null) {
                            callback.onNetworkBound();
                        }
                        // Unregistering makes the callback one-shot. The finally block clears the
                        // field even when unregistering throws, so the next bindNetwork can
                        // register again.
                        try {
                            AppLogger.appendToLogFile("debug_wifi", "success to unregister network callback");
                            cm.unregisterNetworkCallback(networkCallback);

                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            CrashHelper.reportException(e);
                            e.printStackTrace();
                        } finally {
                            networkCallback = null;
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        if (networkCallback == null) {
                            AppLogger.appendToLogFile("debug_wifi", "onLost mNetworkCallback == null and return");
                            return;
                        }
                        // Losing the network clears the network held by NetworkUtil and then drops
                        // the registration in the same way as onAvailable.
                        NetworkUtil.init(null);
                        try {
                            AppLogger.appendToLogFile("debug_wifi", "Failed to unregister network callback");
                            cm.unregisterNetworkCallback(networkCallback);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        } finally {
                            networkCallback = null;
                        }
                    }
                };
                cm.registerNetworkCallback(request, networkCallback);
            }
        }
    }

    /**
     * Called from close. It tolerates a callback that was never registered or was already
     * unregistered, and it always clears the field.
     */
    private void unbindNetworkCallback() {
        AppLogger.appendToLogFile("debug_wifi", "unregister the network callback");
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && networkCallback != null) {
                cm.unregisterNetworkCallback(networkCallback);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            CrashHelper.reportException(e);
            e.printStackTrace();
        } finally {
            networkCallback = null;
        }

    }

    /**
     * Posts 4104 with the target, so startConnection runs on handlerThread.
     */
    public void startCameraConnection(OptionEntry c) {
        Message.obtain(handler, 4104, c).sendToTarget();
    }

    /**
     * Re-arms the 10-second timeout on every attempt. Example: with connectRetries at 2 and no
     * success, there are three attempts and about 30 s pass before onConnectTimeout, unless a
     * failure or a wrong password ends it sooner.
     */
    public void startConnection(final OptionEntry c) {
        setWifiReceiverEnabled(true);
        stopScanCamera();
        connectStartTime = SystemClock.elapsedRealtime();
        if (WifiConnectionHelper.this.handler != null) {
            AppLogger.appendToLogFile("debug_wifi", "set CONNECTION_TIME_OUT, retry times: " + connectRetries);
            handler.removeMessages(4099);
            handler.sendEmptyMessageDelayed(4099, 10000L);
        }
        connecting = true;
        notifyConnecting();
        camera = c;
        CameraNetworkController.resetRetryCount();
        // check if connected
        if (context != null && camera != null && isCameraConnected()) {
            // The phone is already on this camera's BSSID and SSID, so it skips the configuration
            // steps and only binds the network.
            AppLogger.appendToLogFile("debug_wifi", "startConnection: wifi " + camera.getValue()
                    + " alread connect, start session directly");
            bindCameraNetwork();
            return;
        }
        // Holds lock because close can clear wifiManagerHelper. A null camera also ends the
        // attempt here, with the timeout still armed.
        synchronized (lock) {
            if (wifiManagerHelper == null || camera == null) {
                return;
            }
            cameraWifiConfig = wifiManagerHelper.findConfiguration(camera.getValue());
            // saved and not failed authentication yet, just enable it
            if (cameraWifiConfig != null && !wifiManagerHelper.isAuthenticateFailed(cameraWifiConfig)) {
                // A saved configuration that has not failed authentication is simply enabled and
                // bound.
                AppLogger.appendToLogFile("debug_wifi", "wifi " + camera.getValue()
                        + " already saved in the system config, just enable");
                wifiManagerHelper.enableNetwork(cameraWifiConfig);
                bindCameraNetwork();
            } else {
                // A saved configuration that failed authentication is removed before a fresh one
                // is built. Without a saved one, a new configuration is created directly.
                if (cameraWifiConfig == null) {
                    AppLogger.appendToLogFile("debug_wifi", "mCameraWifiConfig = null");
                } else {
                    wifiManagerHelper.removeNetwork(camera.getValue());
                }
                AppLogger.appendToLogFile("debug_wifi", "will connect: " + camera.getValue());
                // The configuration is built from the camera's SSID and its label. The result is
                // stored in cameraWifiConfig.
                cameraWifiConfig = wifiManagerHelper.createWifiConfig(camera.getValue(), camera.getLabel(), 3);
                // A false return posts 4100, which reports the failure at once instead of waiting
                // for the timeout.
                if (!wifiManagerHelper.connect(cameraWifiConfig)) {
                    Message.obtain(handler, 4100).sendToTarget();
                } else {
                    bindCameraNetwork();
                }
            }
        }

    }

    /**
     * Confirms that the bound network really is the target camera before it counts as connected.
     * Below Android M the callback never fires, and success comes from the receiver instead.
     */
    private void bindCameraNetwork() {
        bindNetwork(camera.getValue(), new NetworkBoundCallback() {

            @Override
            public void onNetworkBound() {
                // On a BSSID and SSID match, success is posted. Otherwise the retry is posted, so
                // it runs on handlerThread rather than in the network callback.
                if (isCameraConnected()) {
                    if (WifiConnectionHelper.this.handler != null) {
                        Message.obtain(handler, 4098).sendToTarget();
                    }
                } else {
                    final Handler h = WifiConnectionHelper.this.handler;
                    if (h != null) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                // Spends the shared retry count. At 0 nothing happens here, and
                                // the pending 4099 timeout decides the outcome.
                                if (connectRetries > 0) {
                                    connectRetries--;
                                    startConnection(camera);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * True only when the access point matches a camera saved in SportsCameraStore.
     */
    public boolean isCameraScanResult(ScanResult result) {
        return wifiHelper != null && wifiHelper.matchesScanResult(result);
    }

    /**
     * Passes only the BSSID. The 4102 case looks up the stored camera by that BSSID.
     */
    public void connectToScanResult(ScanResult sr) {
        Message.obtain(handler, 4102, sr.BSSID).sendToTarget();
    }

    private void startSession() {
        // startSession runs once per connection, although success (4098) can arrive from the
        // receiver, from bindNetwork and from the restart path. sessionStarted is cleared again by
        // close, abortSession, a connection failure, a -37 session retry and the 16384 restart.
        if (!sessionStarted) {
            sessionStarted = true;
            // From here on cameraClient is set. The reply to startSession comes back through
            // onReply as 257, or through onError.
            cameraClient = SettingsManager.getInstance();
            resetConnectionTimeout();
            if (cameraClient != null) {
                cameraClient.startSession(this);
                // The session timeout is removed by the 257 reply or by onError for command 257.
                // If it fires, it becomes error 1001.
                handler.sendEmptyMessageDelayed(8200, 10000L);
            }
        }
    }

    /**
     * Requests all settings next, continuing the chain. It also saves the camera so that later
     * scans recognise it and connect to it automatically.
     */
    private void onModelDetected(String deviceModel) {
        cameraClient.putString("model", deviceModel);
        requestAllSettings();
        // Saved only when it has a BSSID, because the store is looked up by that key through
        // exists and getById.
        if (camera != null && camera.getKey() != null && wifiHelper != null) {
            try {
                wifiHelper.save(camera);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored entirely when listener or context is null.
     */
    private void handleSessionError(int errorCode) {
        if (listener != null && context != null) {
            // Example: rval -37 clears sessionStarted and resends 4098 after 2 s, so startSession
            // sends a new session request and a new 10-second timeout.
            if (errorCode == -37) {
                // retry the session after a short delay
                sessionStarted = false;
                Message config = Message.obtain(handler, 4098);
                handler.sendMessageDelayed(config, 2000L);
            } else {
                // 1001 (the local session timeout) and -21 have their own messages. Every other
                // code gets the generic solution text, and then the camera client disconnects.
                if (errorCode == 1001) {
                    notifyConnectFailed(true, context.getString(R.string.start_session_timeout));
                } else if (errorCode == -21) {
                    notifyConnectFailed(true, context.getString(R.string.start_session_failed_in_systemBusy));
                } else {
                    notifyConnectFailed(true, context.getString(R.string.cant_start_session_failed_solution));
                }
                cameraClient.disconnect();
            }
        }
    }

    /**
     * Both BSSID and SSID must match, ignoring case and quotes. Any empty value on either side
     * gives false.
     */
    private boolean isCameraConnected() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMgr.getConnectionInfo();
        if (info != null && camera != null) {
            String bssid = info.getBSSID();
            String ssid = info.getSSID();
            AppLogger.appendToLogFile("debug_wifi", "isCameraConnected ssid:" + ssid + " mCamera.ssid:" + camera.getValue());
            if (TextUtils.isEmpty(bssid) || TextUtils.isEmpty(ssid) || TextUtils.isEmpty(camera.getKey()) || TextUtils.isEmpty(camera.getValue())) {
                return false;
            }
            // WifiInfo wraps the SSID in quotes. Example: "\"CAM-01\"" matches a camera whose
            // value is CAM-01.
            bssid = bssid.replace("\"", "");
            ssid = ssid.replace("\"", "");
            return bssid.equalsIgnoreCase(camera.getKey()) && ssid.equalsIgnoreCase(camera.getValue());
        }
        return false;
    }

    /**
     * Rebuilds scanResults from the raw results, keeping only camera networks and placing stored
     * cameras first.
     */
    private void updateScanResults(List<ScanResult> results) {
        if (scanResults != null) {
            scanResults.clear();
        }
        // sort scan result by strength, from high power to low power
        Collections.sort(results, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult o1, ScanResult o2) {
                // Sorts by absolute dBm, smallest first, so the stronger signal comes first.
                // Example: -40 vs -70 gives 40 - 70 = -30, so -40 sorts ahead.
                return Math.abs(o1.level) - Math.abs(o2.level);
            }
        });
        AppLogger.logDebugWithTag("debug_scan", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        for (ScanResult sr : results) {
            // only add those camera wifi
            if (BindingManager.isCameraWifi(sr)) {
                if (scanResults != null) {
                    // Each stored match is inserted at index 0. With several matches, the one
                    // added last, which is the weakest, ends up first.
                    if (wifiHelper != null && wifiHelper.matchesScanResult(sr)) {
                        scanResults.add(0, sr);
                    } else {
                        scanResults.add(sr);
                    }
                }
                AppLogger.logDebugWithTag("debug_scan", "ssid: " + sr.SSID + "\t\t***");
            } else {
                AppLogger.logDebugWithTag("debug_scan", "ssid: " + sr.SSID);
            }
        }
    }

    /**
     * Treats an empty parameter list or a missing video_resolution as incomplete and requests
     * everything again. A complete answer ends with the clock being set.
     */
    private void onSettingsReceived(JSONObject json) {
        JSONArray settings = json.optJSONArray("param");
        if (json == null || settings == null || settings.length() == 0) {
            // unexpected
            requestAllSettings();
        } else {
            SettingsManager.saveSettings(settings);
            if (TextUtils.isEmpty(cameraClient.getString("video_resolution"))) {
                requestAllSettings();
            } else {
                // Records the firmware version from sw_version, then sets the camera clock. The
                // camera's reply to that setting, msg_id 2, triggers initCameraInfo.
                StatisticsFacade.onResult(CameraApplication.getInstance().getApplicationContext(), "CameraFirmwareVersion",
                        StringUtils.extractVersion(cameraClient.getString("sw_version")));
                //设置设备时间
                cameraClient.sendSetting("camera_clock", TimeUtil.formatTime(new Date().getTime()),
                        WifiConnectionHelper.this);
            }
        }
    }

    /**
     * The end of the setup chain. It is reached from the 268505093 reply, from 8199, and from
     * onError for settings or back-ext failures.
     */
    private void onInitComplete() {
        AppLogger.appendToLogFile("debug_wifi", "initComplete()");
        CameraApplication.sendConnectionBroadcast(true);
        notifyConnected(camera);
    }

    /**
     * Records the serial number and the software and hardware versions with FirmwareUpdater. It
     * then sends six lens and fisheye requests, whose replies arrive as 268505088 to 268505093.
     */
    private void initCameraInfo() {
        FirmwareUpdater updateMgr = FirmwareUpdater.getInstance();
        String sn = cameraClient.getString("serial_number");
        updateMgr.saveLastConnectSn(sn);
        cameraClient.requestLensVersion(WifiConnectionHelper.this);
        cameraClient.requestBackOcamModel(WifiConnectionHelper.this);
        cameraClient.requestPanoParamsCore(WifiConnectionHelper.this);
        cameraClient.requestFrontOcamModel(WifiConnectionHelper.this);
        cameraClient.requestFrontExtParam(WifiConnectionHelper.this);
        cameraClient.requestBackExtParam(WifiConnectionHelper.this);
        updateMgr.saveLastConnectCameraVersion(sn, cameraClient.getString("sw_version"));
        updateMgr.saveHardwareVersion(cameraClient.getString("hw_version"));
    }

    private boolean scanPaused;

    /**
     * Example: before any camera is found, a pass runs 1 s after each system scan request. After
     * one is found, the gap grows to 3 s.
     */
    private void scheduleScan() {
        if (handler != null) {
            handler.postDelayed(scanRunnable, cameraFound ? 3000 : 1000);
        }
    }

    /**
     * Arms a 20-second scan timeout that is cancelled as soon as a pass finds a camera.
     * wifiManagerHelper is used without a null check, so this must not be called after close.
     */
    public void startScan() {
        AppLogger.appendToLogFile("debug_wifi", "Start scan camera.");
        cameraFound = false;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(1, 20000L);
        }
        scanStartTime = SystemClock.elapsedRealtime();
        if (!WifiUtils.isWifiEnabled(context)) {
            WifiUtils.enableWifi(context);
        }
        wifiManagerHelper.startScan();
        scheduleScan();
    }

    /**
     * Removes the scan timeout, the pending pass, the scan-again message and the 7-second restart.
     * With handler null, nothing is removed.
     */
    private void stopScanCamera() {
        AppLogger.appendToLogFile("debug_wifi", "Stop scan camera.");
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeCallbacks(scanRunnable);
            handler.removeMessages(12290);
            handler.removeMessages(16384);
            scanPaused = false;
        }
    }

    /**
     * The reply comes back as msg_id 3 and is handled by onSettingsReceived.
     */
    private void requestAllSettings() {
        AppLogger.appendToLogFile("debug_wifi", "sendGetAllCurrentSetting");
        cameraClient.refreshAllSettings(WifiConnectionHelper.this);
    }

    // stop connection time out handler
    private void resetConnectionTimeout() {
        // Also resets the retry count to 2 and unregisters the Wi-Fi receiver, so this ends the
        // current join attempt's monitoring.
        AppLogger.appendToLogFile("debug_wifi", "Stop CONNECTION_TIME_OUT, rest retry times: " + connectRetries);
        if (WifiConnectionHelper.this.handler != null) {
            connectRetries = 2;
            handler.removeMessages(4099);
        }
        setWifiReceiverEnabled(false);
    }

    /**
     * Stops the scan loop, then tells the listener that no camera was found in time.
     */
    private void onScanTimeout() {
        scanPaused = true;
        stopScanCamera();
        AppLogger.appendToLogFile("debug_wifi", "listener = " + listener);
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onScanTimeout();
                    }
                }
            });
        }
    }

    /**
     * One pass of the scan loop. It reads the last system results, updates the list, then either
     * connects or queues another system scan.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (!scanPaused && handler != null) {
                List<ScanResult> results = null;
                synchronized (lock) {
                    if (wifiManagerHelper != null) {
                        results = wifiManagerHelper.getScanResults();
                    }
                }
                AppLogger.logDebugWithTag("debug_scan", "get scan result: " + (results == null ? 0 : results.size()));
                // Example: exactly one camera that is already stored makes the pass connect to it
                // at once and return, skipping 12290. startConnection has already stopped
                // scanning.
                if (results != null && !results.isEmpty()) {
                    updateScanResults(results);
                    if (scanResults != null && !scanResults.isEmpty() && listener != null &&
                            WifiConnectionHelper.this.handler != null) {
                        //找到camera后取消扫描超时
                        WifiConnectionHelper.this.handler.removeMessages(1);
                        // A single unknown camera, or any number above one, goes to the listener
                        // so the user can choose.
                        if (scanResults.size() == 1) {
                            cameraFound = true;
                            if (wifiHelper.matchesScanResult(scanResults.get(0))) {
                                startConnection(wifiHelper.getById(scanResults.get(0).BSSID));
                                return;
                            } else {
                                notifyScanResults(scanResults);
                            }
                        } else if (scanResults.size() > 1) {
                            cameraFound = true;
                            notifyScanResults(scanResults);
                        }
                    }
                }
                if (WifiConnectionHelper.this.handler != null) {
                    // Each pass that does not start a connection sends 12290, which starts a new
                    // system scan and schedules the next
                    // pass. This keeps the scan loop going until its callbacks and messages are
                    // removed.
                    WifiConnectionHelper.this.handler.sendEmptyMessage(12290);
                }
            }
        }
    };

    /**
     * Does nothing once a session has started. Otherwise it spends one retry. Example: the count
     * goes 2, then 1, then 0, and the next timeout reports onConnectTimeout.
     */
    private void onConnectionTimeout() {
        if (!sessionStarted) {
            if (connectRetries == 0) {
                resetConnectionTimeout();
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onConnectTimeout();
                            }
                        }
                    });
                }
            } else {
                AppLogger.appendToLogFile("debug_wifi", "receive CONNECTION_TIME_OUT, rest retry times: " + connectRetries
                        + " spend time: " + (SystemClock.elapsedRealtime() - connectStartTime));
                connectRetries--;
                startConnection(camera);
            }
        }
    }

    /**
     * Deletes the stored camera and removes its system network, so the next attempt will not reuse
     * the rejected credentials. Then it tells the listener.
     */
    private void onPasswordWrong() {
        CrashHelper.logInfo("wifi_connect", "wifi pwd wrong");
        synchronized (lock) {
            if (camera != null) {
                if (wifiHelper.exists(camera.getKey())) {
                    wifiHelper.delete(camera);
                }
                if (wifiManagerHelper != null) {
                    wifiManagerHelper.removeNetwork(camera.getValue());
                }
            }
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPasswordWrong(camera);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ends the attempt completely: it stops scanning, stops the connection timeout and clears
     * sessionStarted before reporting the failure.
     */
    private void notifyConnectFailed(final boolean forceReset, final String msg) {
        CrashHelper.logInfo("wifi_connect", msg);
        stopScanCamera();
        // stop connection time out handler
        resetConnectionTimeout();
        sessionStarted = false;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnectFailed(forceReset, msg);
                    }
                }
            });
        }
    }

    private void notifyScanResults(final ArrayList<ScanResult> results) {
        if (listener != null) {
            // A snapshot is taken because the next scan pass clears scanResults while the posted
            // runnable may still be waiting.
            final ArrayList<ScanResult> copy = new ArrayList<>(results);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onScanResults(copy);
                    }
                }
            });
        }
    }

    /**
     * Posted once per startConnection or direct connect, so retries report connecting again.
     */
    private void notifyConnecting() {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnecting();
                    }
                }
            });
        }
    }

    /**
     * Receives the target as a parameter, so the posted runnable reports the camera that was
     * current when setup finished.
     */
    private void notifyConnected(final OptionEntry camera) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCameraConnected(camera);
                    }
                }
            });
        }
    }

    /**
     * Forwards each camera reply to handlerThread, using its msg_id as the message code and the
     * whole JSON as obj.
     */
    @Override
    public void onReply(CameraMessage message, JSONObject root) {
        if (handler != null) {
            AppLogger.appendToLogFile("debug_wifi", "onReceiveMessage: json" + root);
            int msgId = root.optInt("msg_id");
            if (WifiConnectionHelper.this.handler != null) {
                Message.obtain(handler, msgId, root).sendToTarget();
            }
        }
    }

    /**
     * Requests that fail are mapped onto the same message codes, so the setup chain still ends in
     * a success or a failure.
     */
    @Override
    public void onError(CameraMessage request, JSONObject root) {
        if (handler == null || root == null) {
            return;
        }
        AppLogger.appendToLogFile("debug_wifi", "onReceiveErrorMessage: json" + root);
        // For the start-session command, -3 fails at once. Other errors retry until sessionRetries
        // reaches 0. Example: from 3, the fourth error is reported through 8197.
        if (request.getCommand() == 257) {
            handler.removeMessages(8200);
            int rval = root.optInt("rval");
            // Start App Session callback error: report it, or retry while retries are left
            if (rval == -3) {
                final Message err = Message.obtain(handler, 8197, rval, 0);
                err.sendToTarget();
            } else if (sessionRetries == 0) {
                final Message err = Message.obtain(handler, 8197, rval, 0);
                err.sendToTarget();
            } else {
                sessionRetries--;
                cameraClient.startSession(this);
                handler.sendEmptyMessageDelayed(8200, 10000L);
            }
        } else if (3 == root
                .optInt("msg_id")) {
            // A settings error of -21 asks for all settings again. Any other settings error
            // finishes setup through 8199.
            final int rval = root.optInt("rval");
            if (rval == -21) {
                requestAllSettings();
            } else {
                handler.sendEmptyMessage(8199);
            }
        } else if (2 == root
                .optInt("msg_id")) {
            // A failed clock setting still moves on to reading camera info.
            initCameraInfo();
        } else if (268505093 == root
                .optInt("msg_id")) {
            // A failed back-ext request still finishes setup, because it is the last of the six
            // requests.
            handler.sendEmptyMessage(8199);
        }
    }

    public void forgetWifi(String ssid) {
        if (handler != null) {
            // A null token removes every pending message and callback, including scanRunnable, the
            // timeouts and the restart, before the network is removed.
            handler.removeCallbacksAndMessages(null);
        }
        if (wifiManagerHelper != null) {
            wifiManagerHelper.removeNetwork(ssid);
        }
    }

}
