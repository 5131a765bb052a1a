// Stand-in for the Sina Weibo SDK's single sign-on (not served; no Weibo app or service can be had):
// authorize() signs in this device's local stand-in Weibo account at once and hands its token
// (valid for 30 days) to the listener.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

public class SsoHandler {
    private static final long VALID_MS = 30L * 24 * 3600 * 1000;
    private final Activity activity;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(WbAuthListener listener) {
        String uid = "local-" + activity.getPackageName().hashCode();
        listener.onSuccess(new Oauth2AccessToken("weibo-" + uid, uid, System.currentTimeMillis() + VALID_MS));
    }

    /** Results of an SSO activity: none is started by this stand-in. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
