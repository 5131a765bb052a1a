package com.briralin.camera.common.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

/**
 * Keeps the camera's Wi-Fi network (it has no internet, so the system would not route to it by
 * itself) and binds or unbinds this process to it.
 */
public class NetworkUtil {

    /** The camera's network, set when it becomes available and cleared when it is lost. */
    private static volatile Network cameraNetwork;

    public static void init(Network network) {
        cameraNetwork = network;
    }

    /**
     * Routes this process's sockets through the camera's network. Does nothing before a network
     * was given to init or below Android 6.0.
     */
    public static void bindProcess(Context context) {
        Network network = cameraNetwork;
        if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getConnectivityManager(context).bindProcessToNetwork(network);
        }
    }

    /** Gives this process back the system's default network. */
    public static void clearBindProcess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getConnectivityManager(context).bindProcessToNetwork(null);
        }
    }

    /** Wi-Fi scan results need a location provider switched on (Android 6.0 and above). */
    public static boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
