/*
 * Keeps the saved Wi-Fi networks offered for live streaming in two parallel lists, ssids and
 * wifiInfos, ranked by live scan signal. loadSavedWifi fills both lists from WifiInfoManager.
 * saveWifiInfo and removeWifi edit them under dataLock and write to storage on a background
 * executor. While scanning runs, scanTask and handler message 100 take turns: scanTask reads and
 * merges results, then message 100 requests another scan and reposts scanTask. applyScanResults
 * rebuilds both lists and notifies listeners. A broadcast receiver repeats this on each Wi-Fi or
 * hotspot connect and disconnect.
 */
package com.briralin.camera.ui.live.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.briralin.camera.common.dao.wifi.WifiInfo2;
import com.briralin.camera.common.store.WifiInfoManager;
import com.briralin.camera.common.wifi.BindingManager;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.main.CameraApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LiveWifiManager {
    // ===========================
    // 单例
    // ===========================

    private static LiveWifiManager instance = null;

    public static LiveWifiManager getInstance() {
        if (LiveWifiManager.instance == null) {
            synchronized (LiveWifiManager.class) {
                if (LiveWifiManager.instance == null) {
                    LiveWifiManager.instance = new LiveWifiManager();
                }
            }
        }
        return LiveWifiManager.instance;
    }

    // ===========================
    // 遍历wifi
    // ===========================

    private Object scanLock = new Object();
    /**
     * Created on the first beginScan and kept afterwards. scanTask uses it, and scanTask is only
     * posted once beginScan has created it.
     */
    private BindingManager scanner;
    private final Object dataLock = new Object();
    /**
     * ssids.get(i) is the name of wifiInfos.get(i). Every edit must keep the two lists aligned,
     * and applyScanResults replaces both references together.
     */
    private volatile List<LiveWifiInfo> wifiInfos = new ArrayList<>();
    private volatile List<String> ssids = new ArrayList<>();
    private List<LiveWifiListener> listeners = new ArrayList<>();
    private String currentSsid = null;
    private boolean running = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 100 comes from scanTask. It requests a fresh scan and reposts scanTask
                // 10 s later, so results are read about 10 s after each scan request.
                case 100:
                    synchronized (scanLock) {
                        if (LiveWifiManager.this.scanner != null) {
                            LiveWifiManager.this.scanner.startScan();
                        }
                    }
                    scheduleScan(false);
                    break;
            }
        }
    };

    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            List<ScanResult> scanResults = scanner.getScanResults();
            AppLogger.logDebugWithTag("debug_scan", "get scan result: " + (scanResults == null ? 0 : scanResults.size()), new Object[0]);
            if (scanResults != null && !scanResults.isEmpty()) {
                applyScanResults(scanResults);
            }

            // The message is sent even when no results came back, so the cycle goes on until
            // stopScanning removes pending callbacks and messages.
            handler.sendEmptyMessage(100);
        }
    };

    private boolean receiverRegistered = false;
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo.DetailedState detailedState = ((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getDetailedState();
                // Only CONNECTED and DISCONNECTED trigger a refresh; intermediate states are
                // ignored.
                if (detailedState == NetworkInfo.DetailedState.CONNECTED
                        || detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
                    AppLogger.logDebug("onNetworkStateChange---->" + (detailedState == NetworkInfo.DetailedState.CONNECTED));
                    onNetworkChanged(detailedState == NetworkInfo.DetailedState.CONNECTED);
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                int state = intent.getIntExtra("wifi_state", 0);
                // 13: hotspot enabled, 11: hotspot disabled
                if (state == 13 || state == 11) {
                    onNetworkChanged(state == 13);
                }
            }
        }
    };

    private Context appContext;

    private LiveWifiManager() {
        appContext = CameraApplication.getInstance().getApplicationContext();
    }

    public void loadSavedWifi(final ReadyCallback callback) {
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                // Both lists are cleared and reloaded on a background thread. callback.onLoaded
                // runs on that thread while dataLock is still held, so it must not wait for work
                // that needs the lock on another thread.
                synchronized (dataLock) {
                    wifiInfos.clear();
                    ssids.clear();

                    List<WifiInfo2> oldInfos = WifiInfoManager.getInstance().getAllWifiInfo();
                    for (WifiInfo2 wifiInfo : oldInfos) {
                        ssids.add(wifiInfo.getWifiName());
                        wifiInfos.add(new LiveWifiInfo(wifiInfo));
                    }

                    if (callback != null) {
                        callback.onLoaded();
                    }
                }
            }
        });
    }

    public List<LiveWifiInfo> getWifiInfos() {
        return wifiInfos;
    }

    public LiveWifiInfo getWifiInfo(String ssid) {
        if (!ssids.contains(ssid)) return null;
        return wifiInfos.get(ssids.indexOf(ssid));
    }

    public boolean containsSsid(String ssid) {
        return ssids.contains(ssid);
    }

    /**
     * Counts entries whose name equals ssid and returns false as soon as a second match appears;
     * zero or one match counts as unique.
     */
    public boolean isSsidUnique(String ssid) {
        int count = 0;
        for (LiveWifiInfo wifiInfo : wifiInfos) {
            if (wifiInfo.ssid.equals(ssid)) {
                count++;
            }
            if (count > 1) return false;
        }
        return true;
    }

    public void saveWifiInfo(final WifiInfo2 wifiInfo2) {
        synchronized (dataLock) {
            // A known name is updated in place, keeping its wifiMac and level. A new name is
            // appended to both lists. Saving to WifiInfoManager happens later, on another thread.
            if (ssids.contains(wifiInfo2.getWifiName())) {
                wifiInfos.get(ssids.indexOf(wifiInfo2.getWifiName())).ssid = wifiInfo2.getWifiName();
                wifiInfos.get(ssids.indexOf(wifiInfo2.getWifiName())).password = wifiInfo2.getWifiPassword();
                wifiInfos.get(ssids.indexOf(wifiInfo2.getWifiName())).wifiType = wifiInfo2.getWifiType();
            } else {
                ssids.add(wifiInfo2.getWifiName());
                wifiInfos.add(new LiveWifiInfo(wifiInfo2));
            }
        }

        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                WifiInfoManager.getInstance().save(wifiInfo2);
            }
        });
    }

    public void removeWifi(final String ssid) {
        // Unknown names are ignored. The entry is removed by index first and the name second,
        // which keeps the lists aligned. The stored row is deleted by MAC, not by name.
        if (!ssids.contains(ssid)) return;

        final String wifiMac;
        synchronized (dataLock) {
            wifiMac = wifiInfos.remove(ssids.indexOf(ssid)).wifiMac;
            ssids.remove(ssid);
        }

        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                WifiInfoManager.getInstance().deleteByWifiMac(wifiMac);
            }
        });
    }

    // ===========================
    // public
    // ===========================

    public void setReceiverEnabled(boolean enabled) {
        if (enabled) {
            if (!receiverRegistered) {
                receiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
                appContext.registerReceiver(wifiReceiver, intentFilter);
            }
        } else if (receiverRegistered) {
            receiverRegistered = false;
            appContext.unregisterReceiver(wifiReceiver);
        }
    }

    public void startScanning() {
        running = true;
        // With the hotspot on, no scan starts. The list is only re-ranked from saved data, which
        // lifts the hotspot's own entry to FULL.
        if (WifiUtils.isWifiApEnabled(appContext)) {
            applyScanResults(null);
        } else {
            beginScan();
        }
    }

    private void beginScan() {
        // beginScan also runs from network-change broadcasts, so this check stops those broadcasts
        // from restarting scans after stopScanning.
        if (!running) {
            return;
        }
        if (scanner == null) {
            scanner = new BindingManager(appContext);
        }
        // Wi-Fi is switched on if it is off. The list is refreshed from stored data at once, then
        // the first scan is requested and scanTask is posted 1 s later.
        if (!WifiUtils.isWifiEnabled(appContext)) {
            WifiUtils.enableWifi(appContext);
        }
        applyScanResults(null);
        scanner.startScan();
        scheduleScan(true);
    }

    public void stopScanning() {
        running = false;
        // Removes the queued scanTask and any pending message 100. Setting running to false also
        // stops broadcasts from starting beginScan again.
        handler.removeCallbacksAndMessages(null);
    }

    private void scheduleScan(boolean immediately) {
        if (handler != null) {
            handler.postDelayed(scanTask, immediately ? 1000 : 10000);
        }
    }

    private void applyScanResults(List<ScanResult> scanResults) {
        synchronized (dataLock) {
        // Nothing is merged until loadSavedWifi or saveWifiInfo has filled the list. In that case
        // listeners are not notified either.
        if (wifiInfos == null || wifiInfos.isEmpty()) return;
        List<LiveWifiInfo> mergedWifiInfos = new ArrayList<>();
        List<String> mergesSsids = new ArrayList<>();

        LiveWifiInfo currentWifiInfo = null;
        // The current network's entry is set aside so it can be placed first whatever its signal.
        if (ssids.contains(currentSsid)) {
            currentWifiInfo = wifiInfos.get(ssids.indexOf(currentSsid));
        }

        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                if (!ssids.contains(result.SSID)) continue;
                int index = ssids.indexOf(result.SSID);
                if (index == -1) continue;

                LiveWifiInfo.WifiLevel level = LiveWifiInfo.levelFromRssi(result.level);
                // For the current network, each matching scan result overwrites the level, so the
                // last result wins.
                if (TextUtils.equals(ssids.get(index), currentSsid) && currentWifiInfo != null) {
                    currentWifiInfo.level = level;
                } else {
                    LiveWifiInfo wifiInfo = wifiInfos.get(index);
                    // Within one pass, the first result for a saved SSID sets its level outright.
                    // Later results with the same SSID only raise it, so the strongest access
                    // point counts.
                    if (!mergedWifiInfos.contains(wifiInfo) || wifiInfo.level == null || LiveWifiInfo.compareLevels(wifiInfo.level, level) == -1) {
                        wifiInfo.level = level;
                    }
                    if (!mergedWifiInfos.contains(wifiInfo)) {
                        mergedWifiInfos.add(wifiInfo);
                    }
                }
            }
        }

        if (mergedWifiInfos.size() > 1) {
            // Sorts strongest first, because the comparator swaps the arguments to compareLevels;
            // null entries go last.
            Collections.sort(mergedWifiInfos, new Comparator(){
                @Override
                public int compare(Object o1, Object o2) {
                    return compareInfos((LiveWifiInfo) o1, (LiveWifiInfo) o2);
                }

                public int compareInfos(LiveWifiInfo wifiInfo0, LiveWifiInfo wifiInfo1) {
                    if (wifiInfo0 == null) {
                        return 1;
                    }
                    if (wifiInfo1 == null) {
                        return -1;
                    }
                    return LiveWifiInfo.compareLevels(wifiInfo1.level, wifiInfo0.level);
                }
            });
        }
        for (LiveWifiInfo wifiInfo : mergedWifiInfos) {
            mergesSsids.add(wifiInfo.ssid);
        }

        // The current entry is forced to NONE when the device state no longer matches its type.
        // Type 1 needs the hotspot on with this SSID, and type 0 needs Wi-Fi connected. The entry
        // is still inserted at index 0.
        if (currentSsid != null
                && currentWifiInfo != null) {
            //抹除当前AP及wifi
            if ((currentWifiInfo.wifiType == 1
                    && (!WifiUtils.isWifiApEnabled(appContext) || !TextUtils.equals(WifiUtils.getWifiApSsid(appContext), currentSsid)))
                || (currentWifiInfo.wifiType == 0
                    && !WifiUtils.isWifiConnected(appContext))) {
                currentWifiInfo.level = LiveWifiInfo.WifiLevel.LEVEL_NONE;
            }
            mergesSsids.add(0, currentSsid);
            mergedWifiInfos.add(0, currentWifiInfo);
        }

        // Saved networks not seen in this scan follow at NONE, in their previous order.
        for (String ssid : ssids) {
            if (!mergesSsids.contains(ssid)) {
                mergesSsids.add(ssid);
                mergedWifiInfos.add(wifiInfos.get(ssids.indexOf(ssid)));
                mergedWifiInfos.get(mergedWifiInfos.size() - 1).level = LiveWifiInfo.WifiLevel.LEVEL_NONE;
            }
        }

        // With the hotspot on, the entry matching its SSID is set to FULL, overriding any level
        // set above.
        if (WifiUtils.isWifiApEnabled(appContext)) {
            String name = WifiUtils.getWifiApSsid(appContext);
            if (mergesSsids.contains(name)) {
                mergedWifiInfos.get(mergesSsids.indexOf(name)).level = LiveWifiInfo.WifiLevel.LEVEL_FULL;
            }
        }

        // Both references are swapped together under the lock, so code holding dataLock never sees
        // one list updated without the other.
        synchronized (dataLock) {
            ssids = mergesSsids;
            wifiInfos = mergedWifiInfos;
        }
        }

        for (LiveWifiListener listener : listeners) {
            listener.onWifiListChanged(wifiInfos);
        }
    }

    public void addListener(LiveWifiListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LiveWifiListener listener) {
        listeners.remove(listener);
    }

    public void setCurrentSsid(String ssid) {
        currentSsid = ssid;
    }

    /**
     * Any connect or disconnect re-ranks the list. With Wi-Fi enabled this goes through beginScan,
     * which does nothing unless scanning is running; otherwise it uses stored data only. Listeners
     * get the new state afterwards.
     */
    private void onNetworkChanged(boolean connected) {
        if (WifiUtils.isWifiEnabled(appContext)){
            beginScan();
        }else{
            applyScanResults(null);
        }

        for (LiveWifiListener listener : listeners) {
            listener.onConnectionChanged(connected);
        }
    }

    public interface ReadyCallback {
        void onLoaded();
    }

    public interface LiveWifiListener {
        void onWifiListChanged(List<LiveWifiInfo> list);

        void onConnectionChanged(boolean connected);
    }
}
