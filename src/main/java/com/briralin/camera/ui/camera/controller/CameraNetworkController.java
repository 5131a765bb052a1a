/*
 * Moves the phone off the camera's Wi-Fi onto another network, reports the outcome to callers, and
 * offers a confirmation dialog that drives that switch. A request waits out its delay on a
 * one-shot scheduler thread and joins a shared list of pending callbacks. If no attempt cycle is
 * running, it starts one with three tries. Each try asks BindingManager to switch networks,
 * listens once on WifiStateMonitor and arms a timeout on the main looper. The next Wi-Fi
 * notification either succeeds all pending callbacks, retries, or fails them when tries run out,
 * while the timeout fails them all and ends the cycle.
 */
package com.briralin.camera.ui.camera.controller;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.briralin.camera.R;
import com.briralin.camera.common.device.protocol.OptionEntry;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.common.wifi.BindingManager;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.camera.connect.monitor.WifiStateMonitor;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.main.widget.fragment.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CameraNetworkController {
    // 等待连接结果的回调
    public interface SwitchResultCallback {
        /**
         * Called at most once per request, because the pending list is cleared after every success
         * or failure it delivers.
         */
        void onSuccess();

        void onFailure();
    }

    // 切换网络提示框的回调
    public interface SwitchDialogListener {
        void onConfirm();

        void onSwitchFailed();

        void onCancel();
    }

    public static String cameraSsid;                                    /// 相机 wifi ssid
    private static String cameraPassword;                               /// 相机 wifi password


    /**
     * Holds the callbacks of every request waiting on the current cycle. All access is
     * synchronized on the list itself, and the list is emptied whenever a result is delivered.
     */
    private static List<SwitchResultCallback> pendingCallbacks = new ArrayList<>();

    /**
     * wifi状态观察者实例
     */
    public static Observer wifiObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            // Cancelling the timeout first keeps the same attempt from also being failed by
            // timeoutTask.
            if (retryHandler != null) {
                retryHandler.removeCallbacks(timeoutTask);
            }
            AppLogger.appendToLogFile("debug_wifi", "----------observer update ------");

            //用完从监听器列表中清除
            WifiStateMonitor.removeObserver(this);

            synchronized (pendingCallbacks) {
                // Success means being on a Wi-Fi network other than the camera's, as WifiUtils
                // decides. Every pending callback succeeds, and retryCount returns to 0 so a later
                // request starts a new cycle.
                if (WifiUtils.isConnectedToOtherWifi(CameraApplication.getInstance().getApplicationContext())) {
                    AppLogger.appendToLogFile("debug_wifi", "---------------- switch2Internet   wifi   true");
                    for (SwitchResultCallback callback : pendingCallbacks) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                    pendingCallbacks.clear();
                    retryCount = 0;
                } else {
                    // Trace from a fresh cycle of 3: the first miss leaves 2 and retries, and the
                    // second leaves 1 and retries. The third reaches 0 and fails every pending
                    // callback, so at most three switch attempts are made per cycle.
                    --retryCount;
                    AppLogger.appendToLogFile("debug_wifi", "---------------- switch2Internet  retry count:" + retryCount);
                    if (retryCount <= 0) {
                        for (SwitchResultCallback callback : pendingCallbacks) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                        pendingCallbacks.clear();
                    } else {
                        // Retries always use a 10-second timeout, not the timeoutMills of the
                        // request that started the cycle.
                        startRetry(10000L);
                    }
                }
            }

        }
    };

    /**
     * 切换网络超时处理
     */
    static Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            // Reaching this point means no Wi-Fi notification came for the current attempt. The
            // whole cycle fails at once with no further retries, and setting retryCount to 0 lets
            // the next request start afresh.
            synchronized (pendingCallbacks) {
                if (pendingCallbacks.size() > 0) {
                    for (SwitchResultCallback callback : pendingCallbacks) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }

                    pendingCallbacks.clear();
                }
                retryCount = 0;
            }
            //用完从监听器列表中清除
            WifiStateMonitor.removeObserver(wifiObserver);
        }
    };

    static Handler retryHandler = null;
    /**
     * Attempts left in the current cycle; a value of 0 or less means no cycle is running.
     */
    private static int retryCount = 0;

    /**
     * The entry's key holds the BSSID, its value the SSID and its label the password.
     */
    public static void setCredentials(OptionEntry entry) {
        cameraPassword = entry.getLabel();
        cameraSsid = entry.getValue();
    }

    public static void resetRetryCount() {
        // Lets the next scheduleInternetSwitch start a fresh three-try cycle even while one is
        // still counted as running.
        retryCount = 0;
    }

    public static void switchToInternet(final SwitchResultCallback callback) {
        // Waits one second, then uses the default 10-second timeout for the first try.
        switchToInternetAfter(1000L, callback);
    }

    public static void switchToInternetAfter(long delayMills, final SwitchResultCallback callback) {
        scheduleInternetSwitch(delayMills, 10000L, callback);
    }

    /**
     * 中转切换网络请求
     */
    public static void scheduleInternetSwitch(long delayMills, final long timeoutMills, final SwitchResultCallback callback) {
        // Creates a new single-thread scheduler per request. Calling shutdown right after schedule
        // still lets the delayed task run, by the default policy of ScheduledThreadPoolExecutor,
        // and lets the thread end afterwards.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new Runnable() {

            @Override
            public void run() {
            // When the phone is already on another network, the callback is not queued and no
            // attempt starts.
            if (!WifiUtils.isConnectedToOtherWifi(CameraApplication.getInstance().getApplicationContext())) {
                synchronized (pendingCallbacks) {
                    pendingCallbacks.add(callback);

                    // A request that arrives while a cycle is running only adds its callback and
                    // shares that cycle's result.
                    if (retryCount <= 0) {
                        retryCount = 3;
                        startRetry(timeoutMills);
                    }
                }
                }
            }
        }, delayMills, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }

    private static void startRetry(final long timeoutMills) {

        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread, then registers wifiObserver. The observer removes
                // itself on its first update, so each try listens for one notification.
                new BindingManager(CameraApplication.getInstance().getApplicationContext()).switchNetwork();

                WifiStateMonitor.addObserver(wifiObserver);

                if (retryHandler == null) {
                    // Bound to the main looper, so timeoutTask runs on the main thread whichever
                    // thread starts the try.
                    retryHandler = new Handler(Looper.getMainLooper());
                }
                // Together with removeCallbacks in the observer, this gives each try its own
                // timeout.
                retryHandler.postDelayed(timeoutTask, timeoutMills);
            }
        });
    }

    /**
     * 提示用户是否要切网络
     */
    public static void showSwitchDialog(final SwitchDialogListener listener, final Activity activity, boolean blackStyle) {
        Bundle args = new Bundle();
        args.putString("message", activity.getString(R.string.disconnect_from_camera));
        args.putBoolean("black_style", blackStyle);

        final CustomCenterDialogFragment dialog = new CustomCenterDialogFragment();
        dialog.setArguments(args);
        // Not cancelable, so the user has to pick one of the two buttons.
        dialog.setCancelable(false);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {

            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();

                // The camera session is closed before switching networks. A non-cancelable
                // progress dialog then stays up until the switch reports success or failure.
                SettingsManager.getInstance().disconnect();

                final ProgressDialogFragment progressFragment = new ProgressDialogFragment();
                progressFragment.setCancelable(false);
                progressFragment.setMessage(activity.getString(R.string.prompt_switching_network));
                progressFragment.showIn(activity);

                switchToInternet(new SwitchResultCallback() {

                    @Override
                    public void onSuccess() {
                        if (listener != null) {
                            listener.onConfirm();
                        }

                        // dismissAllowingStateLoss lets the dialog close even after the activity
                        // has saved its state, since the result can arrive seconds later.
                        progressFragment.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onFailure() {
                        if (listener != null) {
                            // A failed switch still counts as confirmed when
                            // WifiUtils.hasAnyConnection reports a connection. Only with none does
                            // the listener get onSwitchFailed.
                            if (WifiUtils.hasAnyConnection(activity.getApplicationContext())) {
                                listener.onConfirm();
                            } else {
                                listener.onSwitchFailed();
                            }
                        }

                        progressFragment.dismissAllowingStateLoss();
                    }
                });
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                // The left button declines: the dialog is dismissed and onCancel is reported, with
                // no network change.
                dialog.dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onCancelled(DialogFragment dialog) {

            }
        });
        dialog.showIn(activity);
    }
}
