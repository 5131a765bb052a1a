// Stand-in for the Sina Weibo SDK's page opener (not served): shows a user's Weibo home page, in the
// Weibo app when it is installed, else in the browser.
package com.sina.weibo.sdk.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sina.weibo.sdk.WeiboAppManager;
import com.sina.weibo.sdk.auth.AuthInfo;

public class WeiboPageUtils {
    private final Context context;

    private WeiboPageUtils(Context context) {
        this.context = context;
    }

    public static WeiboPageUtils getInstance(Context context, AuthInfo authInfo) {
        return new WeiboPageUtils(context);
    }

    public void startUserMainPage(String uid, boolean newTask) {
        boolean app = WeiboAppManager.getInstance(context).getWbAppInfo().isLegal();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app
                ? "sinaweibo://userinfo?uid=" + uid : "https://m.weibo.cn/u/" + uid));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
