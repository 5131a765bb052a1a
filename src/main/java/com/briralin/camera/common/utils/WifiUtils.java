/*
 * Static helpers for Wi-Fi and mobile-data state, camera binding checks, addresses, and hotspot
 * control. A single WifiManager from the application context is cached on the first call that
 * passes a non-null context, and later methods read the static field directly once getWifiManager
 * returns non-null. The connection checks build on each other: isWifiConnected, then
 * isConnectedToCamera through BindingManager, then isConnectedToOtherWifi and hasAnyConnection.
 * Hotspot methods reach WifiManager members by reflection and fall back to false or null when that
 * fails.
 */
package com.briralin.camera.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.briralin.camera.common.wifi.BindingManager;

import java.lang.reflect.Method;
import java.util.List;

public class WifiUtils {

	/**
	 * Shared across all callers; once set it is never replaced, even if a different context is
	 * passed.
	 */
	private static WifiManager wifiManager;

	private static WifiManager getWifiManager(Context context) {
		if (wifiManager == null && context != null) {
			wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		}
		return wifiManager;
	}

	public static boolean isMobileDataConnected(Context ctx) {
		if (ctx != null) {
			ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Connected only when the detailed state is CONNECTED and isConnected agrees; a null
			// context or a missing mobile network gives false.
			if (mobileInfo != null && mobileInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				return mobileInfo.isConnected();
			}
		}
		return false;
	}

	public static boolean isWifiConnected(Context ctx) {
		// Counts as connected when the supplicant state is COMPLETED; no IP address or network
		// check is made.
		return getWifiManager(ctx) != null && wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;
	}

	public static boolean isConnectedToCamera(Context ctx) {
		return isWifiConnected(ctx) && (getWifiManager(ctx) != null && BindingManager.isBoundCamera(wifiManager.getConnectionInfo()));
	}

	/**
	 * Checks if other Wifi network is connected.
	 * 
	 * @param ctx
	 * @return true if a Wifi network other than the camera's is connected.
	 */
	public static boolean isConnectedToOtherWifi(Context ctx) {
		return isWifiConnected(ctx) && !isConnectedToCamera(ctx);
	}

	public static boolean hasAnyConnection(Context ctx) {
		// The camera's Wi-Fi does not count; only another Wi-Fi network or mobile data does.
		return isConnectedToOtherWifi(ctx) || isMobileDataConnected(ctx);
	}

	public static String getWifiIpAddress(Context context) {
		if (getWifiManager(context) == null) {
			return null;
		}

		// Reading the address has a side effect: Wi-Fi is switched on first if it was off.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		return intToIpString(ipAddress);
	}

	public static String getWifiSsid(Context context) {
		String ssid = null;

		if (getWifiManager(context) != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Requires a Wi-Fi NetworkInfo to exist, not to be connected. The SSID is returned as
			// WifiInfo gives it, possibly in quotes.
			if (info != null && wifiInfo != null) {
				ssid = wifiInfo.getSSID();
			}
		}

		return ssid;
	}

	/**
	 * Returns the BSSID of the access point the device is connected to, or null if there is none.
	 * 
	 * @param context
	 */
	public static String getWifiBssid(Context context) {
		String bssid = null;

		if (getWifiManager(context) != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (info != null && wifiInfo != null) {
				bssid = wifiInfo.getBSSID();
			}
		}

		return bssid;
	}

	public static boolean isWifiEnabled(Context ctx) {
		if (getWifiManager(ctx) != null) {
			return wifiManager.isWifiEnabled();
		}

		return false;
	}

	public static boolean enableWifi(Context ctx) {
		boolean result = false;

		if (getWifiManager(ctx) != null) {
			try {
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}

				// True whenever a manager exists and no ActivityNotFoundException occurs; the
				// boolean from setWifiEnabled is not consulted.
				result = true;
			} catch (ActivityNotFoundException e) {
			}
		}

		return result;
	}

	public static boolean disableWifi(Context ctx) {
		boolean result = false;

		if (getWifiManager(ctx) != null) {
			try {
				if (wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(false);
				}

				result = true;
			} catch (ActivityNotFoundException e) {
			}
		}

		return result;
	}

	public static boolean isWifiApEnabled(Context ctx) {
		if (getWifiManager(ctx) != null) {
			try {
				// Looks the method up on the manager's runtime class and makes it accessible; any
				// Throwable, including a missing method, yields false.
				Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
				method.setAccessible(true);
				return (Boolean) method.invoke(wifiManager);
			} catch (Throwable ignored) {
				ignored.printStackTrace();
			}
		}

		return false;
	}

	private static String intToIpString(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	public static boolean enableWifiAp(Context ctx) {
		if (getWifiManager(ctx) != null) {
			// Station Wi-Fi is switched off before the hotspot is requested. The reflective call's
			// boolean is returned, or false if it throws.
			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
			}
			try {
				Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
				return (Boolean) method.invoke(wifiManager, null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static String getWifiApSsid(Context ctx) {
		if (getWifiManager(ctx) != null) {
			try {
				Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
				WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);
				// A null configuration throws here and is caught, giving null.
				return config.SSID;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Returns the BSSID of the hotspot configuration, falling back to its SSID, or "ap_info_null" when neither is set.
	 * Returns null if the configuration cannot be read.
	 * 
	 * @param ctx
	 */
	public static String getWifiApIdentifier(Context ctx) {
		if (getWifiManager(ctx) != null) {
			try {
				Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
				WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);

				if (config.BSSID != null) {
					return config.BSSID;
				} else if (config.SSID != null) {
					return config.SSID;
				} else {
					return "ap_info_null";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static int getCurrentSecurityType(Context ctx) {
		if (getWifiManager(ctx) != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Quotes are stripped from both SSIDs before comparing, and the network id must also
			// match. No match or no configured list gives 0, the same code as an open network.
			String currentSSID = wifiInfo.getSSID().replace("\"", "");

			List<WifiConfiguration> wifiConfiguration = wifiManager.getConfiguredNetworks();
			if (wifiConfiguration == null) {
				return 0;
			}
			for (WifiConfiguration wifiConfig : wifiConfiguration) {
				if (currentSSID.equals(wifiConfig.SSID.replace("\"", "")) && wifiInfo.getNetworkId() == wifiConfig.networkId) {
					return getSecurityType(wifiConfig);
				}
			}
		}

		return 0;
	}

	// 0: open, 1: WEP, 2: WPA-PSK, 3: WPA-EAP / IEEE 802.1X
	static int getSecurityType(WifiConfiguration wifiConfiguration) {
		int type = 0;

		// WPA-PSK is checked first, so a configuration allowing both PSK and EAP reports 2. WEP
		// applies only when neither is allowed and the first WEP key is set.
		if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			type = 2;
		} else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			type = 3;
		} else if (wifiConfiguration.wepKeys[0] != null) {
			type = 1;
		} else {
			type = 0;
		}

		return type;
	}

}
