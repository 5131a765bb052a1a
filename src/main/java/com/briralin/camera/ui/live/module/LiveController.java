/*
 * Keeps one process-wide live-streaming state for a BLE camera. It subscribes once to BleManager,
 * passes every connection and command notification on to its own listeners, and turns chosen
 * result codes into state: the adopted device address, battery level, charging flag and bitrate.
 * The address saved under "live_device_address" is shared with a background loop that reconnects
 * through BleManager every ten seconds while the link is down. startConnectionCheck starts that
 * loop, and the volatile stopRequested flag ends it. Live start, live stop, a successful
 * operation-7 result and release all set that flag.
 */
package com.briralin.camera.ui.live.module;

import android.text.TextUtils;
import android.util.Log;

import com.lib.ble.manager.BleManager;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.ProfilePrefs;

import java.util.ArrayList;
import java.util.List;

public class LiveController {

    private static LiveController instance = null;

    private String deviceAddress = "";
    /**
     * Address from the latest onConnected. It becomes deviceAddress only after a live start or an
     * operation-7 result with rVal 0.
     */
    private String pendingAddress = "";
    public String batteryLevel = "";
    public boolean charging = false;
    public String bitrate = "0";
    private List<LiveControllerListener> listeners = new ArrayList<>();

    private BleManager.BleCallback bleListener = new BleManager.BleCallback() {
        @Override
        public void onConnected(String address) {
            AppLogger.logDebugWithTag("LiveController", "ble camera connected : " + address, new Object[0]);
            pendingAddress = address;
            for (LiveControllerListener listener : listeners) {
                listener.onCommandResult(1, 0, "");
            }
        }

        @Override
        public void onCommandResult(int operation, int rVal, String obj) {
            AppLogger.logDebugWithTag("LiveController", "ble command notification. Operation : " + operation + " , rVal : " + rVal, new Object[0]);
            // Listeners are told about each result before the code-specific handling below, so
            // they see it even when it also changes state here.
            for (LiveControllerListener listener : listeners) {
                listener.onCommandResult(operation, rVal, obj);
            }

            // Result code 102 is handled the same way for every operation: it only restarts the
            // connection check when a device address has already been adopted. Other codes go
            // through the per-operation switch.
            if (rVal == 102) {
                if (!deviceAddress.isEmpty()) {
                    startConnectionCheck();
                }
            } else {
                switch (operation) {
                    case 4:
                    case 5: {
                        if (rVal == 11) {
                            onLiveStarted();
                        } else if (rVal == 14) {
                            Log.d("LiveController", "onCommandNotification: live stop");
                            onLiveStopped();
                        } else if (rVal == 16) {
                            bitrate = obj;
                        }
                        break;
                    }
                    case 12: {
                        if (rVal == 1) {
                            batteryLevel = obj;
                            charging = false;
                        } else if (rVal == 2) {
                            batteryLevel = obj;
                            charging = true;
                        } else if (rVal == 3) {
                            batteryLevel = "-1";
                            charging = true;
                        }
                        break;
                    }
                    case 7: {
                        if (rVal == 0) {
                            // Adopting and saving the pending address also stops the reconnection
                            // loop. Listeners are then told the session is inactive but connected.
                            deviceAddress = pendingAddress;
                            ProfilePrefs.getInstance().putString("live_device_address", deviceAddress);
                            stopRequested = true;
                            for (LiveControllerListener listener : listeners) {
                                listener.onLiveStateChanged(false, true);
                            }
                        } else {
                            // Any other result clears the saved address. A running checker then
                            // skips its reconnect attempts but keeps looping until stopRequested
                            // is set.
                            ProfilePrefs.getInstance().putString("live_device_address", "");
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    // ===========================
    // 单例模式
    // ===========================

    public static LiveController getInstance() {
        // Double-checked creation under the class lock. The constructor registers bleListener, so
        // each new instance adds one BLE callback.
        if (LiveController.instance == null) {
            synchronized (LiveController.class) {
                if (LiveController.instance == null) {
                    LiveController.instance = new LiveController();
                }
            }
        }
        return LiveController.instance;
    }

    private LiveController() {
        BleManager.getInstance().addListener(bleListener);
    }

    public void release() {
        BleManager.getInstance().removeListener(bleListener);
        // Unregisters the callback, tells the checker loop to end after its current sleep, and
        // drops the singleton, so the next getInstance builds a fresh controller.
        stopRequested = true;
        LiveController.instance = null;
    }

    // ===========================
    // 直播状态
    // ===========================

    private void onLiveStarted() {
        // Same adoption and saving as the operation-7 success path, except that listeners are told
        // the live session is active.
        deviceAddress = pendingAddress;
        ProfilePrefs.getInstance().putString("live_device_address", deviceAddress);
        stopRequested = true;
        for (LiveControllerListener listener : listeners) {
            listener.onLiveStateChanged(true, true);
        }
    }

    private void onLiveStopped() {
        // Forgets the device both in memory and in preferences. No listener call is made here;
        // listeners only get the raw result passed on earlier.
        deviceAddress = "";
        ProfilePrefs.getInstance().putString("live_device_address", "");
        stopRequested = true;
    }

    // ===========================
    // 连接监测
    // ===========================

    private Runnable connectionChecker = new Runnable() {
        @Override
        public void run() {
            checkerRunning = true;
            // Polls every 10 s and rereads the saved address on each pass, so clearing the address
            // pauses reconnects without ending the thread. An interrupt only cuts one sleep short.
            while (!stopRequested) {
                if (!TextUtils.isEmpty(ProfilePrefs.getInstance().getString("live_device_address"))) {
                    if (!BleManager.getInstance().isConnected()) {
                        AppLogger.logDebugWithTag("debug_live", "disconnect while living, try check", new Object[0]);
                        BleManager.getInstance().connect(ProfilePrefs.getInstance().getString("live_device_address"));
                    }
                }
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            checkerRunning = false;
        }
    };
    private volatile boolean stopRequested = false;
    private volatile boolean checkerRunning = false;

    public void startConnectionCheck() {
        // Listeners always get inactive and disconnected first, even when no address is saved and
        // no checker starts.
        for (LiveControllerListener listener : listeners) {
            listener.onLiveStateChanged(false, false);
        }

        if (TextUtils.isEmpty(ProfilePrefs.getInstance().getString("live_device_address"))) return;
        // Cleared first, so a checker that is still sleeping carries on instead of ending.
        stopRequested = false;
        if (checkerRunning) return;

        AsyncExecutors.asyncExecutor.execute(connectionChecker);
    }

    public void clearDeviceAddress() {
        // The address is cleared first, so startConnectionCheck only notifies listeners and then
        // returns early. A loop that is already running keeps going but skips reconnects.
        ProfilePrefs.getInstance().putString("live_device_address", "");
        startConnectionCheck();
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    // ===========================
    // api
    // ===========================

    public void addListener(LiveControllerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LiveControllerListener listener) {
        // Removing the last listener calls release, which tears down the singleton and its BLE
        // subscription.
        listeners.remove(listener);
        if (listeners.size() == 0) {
            release();
        }
    }

    // ===========================
    // listener
    // ===========================

    public interface LiveControllerListener {
        void onCommandResult(int operation, int rVal, String obj);

        void onLiveStateChanged(boolean isActive, boolean isConnected);
    }
}
