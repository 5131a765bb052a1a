/*
 * Watches Wi-Fi network state broadcasts and turns them into delayed, debounced application
 * events. A single receiver, registered once on the application context, schedules a disconnect
 * task two seconds after a drop while a camera is connected. It schedules a reconnect task one
 * second after any connection, and a connection to the saved camera SSID in between cancels the
 * pending disconnect. The reconnect task posts an enabled event on the EventBus, notifies
 * observers added through addObserver and clears the global disconnected flag. The disconnect task
 * lets SettingsManager handle the loss and sets that flag.
 */
package com.briralin.camera.ui.camera.connect.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.model.EnabledHolder;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.ui.main.monitor.GlobalMonitor;

import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;

public class WifiStateMonitor {
    /**
     * 广播接收器
     */
    private static WifiStateReceiver receiver = null;
    /**
     * 用于通知wifi状态已经发生改变
     */
    static WifiChangeNotifier observable = new WifiChangeNotifier();
    /**
     * 用于延迟执行wifi状态任务的handler
     */
    static Handler handler = null;

    /**
     * wifi连接后执行的任务
     */
    static Runnable reconnectTask = new Runnable() {

        @Override
        public void run() {
            // The event and the observer notification fire only once the one-second delay passes
            // without another CONNECTED broadcast restarting it.
            EventBus.getDefault().post(new EnabledHolder(true));

            // Observable.notifyObservers does nothing unless the changed flag is set, so the flag
            // is raised first; notifyObservers clears it again.
            observable.markChanged();
            observable.notifyObservers();

            GlobalMonitor.setDisconnected(false);
        }
    };

    /**
     * wifi断开后执行的任务
     */
    static Runnable disconnectTask = new Runnable() {

        @Override
        public void run() {
            // Runs only if no connection to the camera SSID arrived within the two-second delay to
            // cancel it.
            SettingsManager.getInstance().handleWifiDisconnected();
            GlobalMonitor.setDisconnected(true);
        }
    };

    /**
     * wifi状态变化的被观察者
     */
    private static class WifiChangeNotifier extends Observable {
        /**
         * Exposes the protected setChanged so the static tasks of the enclosing class can raise
         * the flag.
         */
        protected void markChanged() {
            setChanged();
        }
    }

    /**
     * 广播接收器
     */
    static class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                NetworkInfo.DetailedState state = netInfo.getDetailedState();
                AppLogger.appendToLogFile("debug_networkstatus","detailState = " + state);
                if (wifiInfo != null) {
                    AppLogger.appendToLogFile("debug_networkstatus", "wifiInfo = " + wifiInfo.getSSID());
                }

                if (state == NetworkInfo.DetailedState.DISCONNECTED) {   //wifi网络连接断开
                    // A drop seen while no camera is connected is logged but schedules nothing.
                    if (AppConfig.cameraConnected) {
                        // Created lazily on the first relevant broadcast. A Handler built without
                        // a looper binds to the thread running onReceive, which for a receiver
                        // registered without a scheduler handler is the main thread, so both tasks
                        // run there.
                        if (handler == null) {
                            handler = new Handler();
                        }
                        // Removing before posting restarts the two-second window on each repeated
                        // DISCONNECTED broadcast instead of queuing several disconnect runs.
                        handler.removeCallbacks(disconnectTask);
                        handler.postDelayed(disconnectTask, 2000);
                        StatisticsFacade.onResult(CameraApplication.getInstance().getApplicationContext(), "CameraDisconnectEvent", "wifiDisconnect");
                    }
                } else if (state == NetworkInfo.DetailedState.CONNECTED) {  //已经连接wifi
                    if (handler == null) {
                        handler = new Handler();
                    }

                    if (wifiInfo != null) {   //如果连接wifi是相机的wifi，则取消断开逻辑
                        String currentSsid = wifiInfo.getSSID();

                        if (!TextUtils.isEmpty(currentSsid)) {
                            // getSSID wraps a UTF-8 SSID in double quotes, so "MyCam" with quotes
                            // becomes MyCam before it is compared with the stored wifi_ssid
                            // setting.
                            currentSsid = currentSsid.replace("\"", "");

                            // Only a reconnect to the camera's own network cancels a pending
                            // disconnect; joining any other network lets it run after its two
                            // seconds.
                            if (SettingsManager.getInstance().getString("wifi_ssid").equals(currentSsid)) {
                                handler.removeCallbacks(disconnectTask);
                            }
                        }
                    }

                    // Every CONNECTED broadcast, whether on the camera network or not, restarts
                    // the one-second reconnect delay.
                    handler.removeCallbacks(reconnectTask);
                    handler.postDelayed(reconnectTask, 1000);
                }
            }//END if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        }//END @Override   public void onReceive(Context context, Intent intent)
    }//END class WifiStateReceiver extends BroadcastReceiver

    /**
     * 注册广播接收器
     */
    public static synchronized void register(Context ctx) {
        // Registration happens once per process, and later calls do nothing. Using the application
        // context keeps the receiver independent of the calling activity's lifetime.
        if (receiver == null) {
            receiver = new WifiStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            ctx.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    /**
     * 注册wifi状态变化监听器
     */
    public static void addObserver(Observer o) {
        observable.addObserver(o);
    }

    /**
     * 反注册wifi状态变化监听器
     */
    public static void removeObserver(Observer o) {
        observable.deleteObserver(o);
    }
}
