/*
 * Finds the camera's network by an SSID prefix taken from a string resource. It saves and joins
 * Wi-Fi configurations through WifiManager and binds or unbinds the whole process to the Wi-Fi
 * network through ConnectivityManager. The static checks read the process binding through the
 * application instance. The instance methods use the managers taken at construction and do
 * nothing, or return false, when a manager is missing. Process binding exists only from Android M,
 * so on older versions every binding check is false and bind() does nothing.
 */
package com.briralin.camera.common.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.briralin.camera.R;
import com.briralin.camera.main.CameraApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's side of the camera Wi-Fi: scans, saved network configurations, joining the camera's
 * network and binding the process to it (the camera network has no internet, so without the
 * binding Android routes the app's sockets elsewhere).
 */
public class BindingManager {
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public BindingManager(Context context) {
        // Using the application context keeps the managers from holding on to an Activity.
        Context app = context.getApplicationContext();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // ---- camera network names ----

    private static boolean isCameraSsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        Context context = CameraApplication.getInstance();
        // With no application instance or an empty prefix, no SSID counts as a camera network.
        String prefix = context == null ? null : context.getString(R.string.wifi_ssid_header);
        return !TextUtils.isEmpty(prefix) && unquote(ssid).startsWith(prefix);
    }

    private static String unquote(String ssid) {
        // Saved configurations and WifiInfo report SSIDs wrapped in quotes, so "\"CAM1\"" becomes
        // "CAM1"; a lone quote character has length 1 and is returned unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean isCameraWifi(ScanResult result) {
        return result != null && isCameraSsid(result.SSID);
    }

    public static boolean isCameraNetwork(WifiInfo info) {
        // A network id of -1 means the phone is not joined to any configured network.
        return info != null && info.getNetworkId() != -1 && isCameraSsid(info.getSSID());
    }

    /** Joined to a camera network and the process bound to it. */
    public static boolean isBoundCamera(WifiInfo info) {
        return isCameraNetwork(info) && boundNetwork() != null;
    }

    /** The process is bound to a network and ssid is the camera network expected. */
    public static boolean isBound(String ssid, String cameraSsid) {
        return boundNetwork() != null && isCameraSsid(ssid) && TextUtils.equals(unquote(ssid), unquote(cameraSsid));
    }

    private static Network boundNetwork() {
        Context context = CameraApplication.getInstance();
        // getBoundNetworkForProcess exists only from Android M, so older versions report no
        // binding.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getBoundNetworkForProcess();
    }

    // ---- scans and configurations ----

    public void startScan() {
        if (wifiManager != null) {
            wifiManager.startScan();
        }
    }

    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager == null ? null : wifiManager.getScanResults();
        // An empty list stands in for a missing manager or null results, so callers can always
        // iterate.
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    public WifiConfiguration findConfiguration(String ssid) {
        List<WifiConfiguration> configs = wifiManager == null ? null : wifiManager.getConfiguredNetworks();
        if (configs == null || ssid == null) {
            return null;
        }
        for (WifiConfiguration config : configs) {
            // ssid is expected without quotes, because only the saved SSID is unquoted here.
            if (ssid.equals(unquote(config.SSID))) {
                return config;
            }
        }
        return null;
    }

    public boolean isAuthenticateFailed(WifiConfiguration config) {
        if (config == null) {
            return false;
        }
        try {
            // When the selection-status calls are unavailable and throw, the check falls back to
            // the legacy DISABLED status.
            return config.getNetworkSelectionStatus().getNetworkSelectionDisableReason()
                    == WifiConfiguration.NetworkSelectionStatus.DISABLED_AUTHENTICATION_FAILURE;
        } catch (Throwable e) {
            return config.status == WifiConfiguration.Status.DISABLED;
        }
    }

    public int getAuthFailureCount(WifiConfiguration config) {
        if (config == null) {
            return 0;
        }
        try {
            return config.getNetworkSelectionStatus().getDisableReasonCounter(
                    WifiConfiguration.NetworkSelectionStatus.DISABLED_AUTHENTICATION_FAILURE);
        } catch (Throwable e) {
            // The fallback can only report 1 or 0 failures.
            return isAuthenticateFailed(config) ? 1 : 0;
        }
    }

    /** type: 1 open, 2 WEP, 3 WPA/WPA2. */
    public WifiConfiguration createWifiConfig(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // Configuration SSIDs and keys are written quoted, as the platform expects for text
        // values.
        config.SSID = "\"" + ssid + "\"";
        // Any type other than 1 or 2, including 3, is saved as WPA-PSK.
        if (type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 2) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    /** Saves the configuration and joins it. */
    public boolean connect(WifiConfiguration config) {
        if (wifiManager == null || config == null) {
            return false;
        }
        // addNetwork returns -1 when the configuration is refused; otherwise the id is stored in
        // the config for later enable and remove calls.
        int id = wifiManager.addNetwork(config);
        if (id == -1) {
            return false;
        }
        config.networkId = id;
        // Passing true asks the platform to join this network in preference to the others.
        return wifiManager.enableNetwork(id, true);
    }

    public boolean enableNetwork(WifiConfiguration config) {
        return wifiManager != null && config != null && wifiManager.enableNetwork(config.networkId, true);
    }

    public void removeNetwork(String ssid) {
        WifiConfiguration config = findConfiguration(ssid);
        if (config != null) {
            wifiManager.removeNetwork(config.networkId);
            // Saving the configuration list makes the removal persist.
            wifiManager.saveConfiguration();
        }
    }

    // ---- process binding ----

    /** Binds the process to the Wi-Fi network when it is the camera network ssid. */
    public boolean bind(String ssid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || connectivityManager == null || wifiManager == null) {
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // Binding happens only while the phone is already joined to that very SSID.
        if (info == null || ssid == null || !ssid.equals(unquote(info.getSSID()))) {
            return false;
        }
        // Binds to the first network that has a Wi-Fi transport, which is taken to be the joined
        // camera network.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return connectivityManager.bindProcessToNetwork(network);
            }
        }
        return false;
    }

    /** Drops the process binding and forgets the camera network ssid. */
    public void removeBinding(String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && connectivityManager != null) {
            // Binding to null clears the binding, so the app's sockets follow the system's default
            // network again.
            connectivityManager.bindProcessToNetwork(null);
        }
        removeNetwork(ssid);
    }

    /** Leaves the camera network for another saved network (one with internet). */
    public void switchNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && connectivityManager != null) {
            connectivityManager.bindProcessToNetwork(null);
        }
        if (wifiManager == null) {
            return;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && isCameraSsid(info.getSSID())) {
            // The camera network is disabled so the system does not rejoin it.
            wifiManager.disableNetwork(info.getNetworkId());
        }
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (!isCameraSsid(config.SSID)) {
                    // Passing false re-enables the other saved networks without picking one, and
                    // reconnect() then lets the system choose.
                    wifiManager.enableNetwork(config.networkId, false);
                }
            }
        }
        wifiManager.reconnect();
    }
}
