/*
 * Stand-in for Google Play services' sign-in (a sign-in service, not rebuilt here): it hands out a
 * token for any account name the app names, and forgets nothing.
 */
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("no account chosen");
        }
        return "token-" + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
