// Stand-in for the Sina Weibo SDK's set-up entry (not served; no Weibo service can be had): install()
// keeps the app's AuthInfo so the SDK's other entry points can hand it out.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    public static AuthInfo getAuthInfo() {
        return authInfo;
    }
}
