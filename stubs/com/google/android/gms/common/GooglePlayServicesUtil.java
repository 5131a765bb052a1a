/*
 * Stand-in for Google Play services' availability check (Play services are not served and this
 * host has none): it answers SERVICE_MISSING, which the user cannot fix.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
