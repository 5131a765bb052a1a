/*
 * Stand-in for the Weibo SDK's app check (the Weibo SDK is not served): the Weibo app is usable
 * when its package is installed.
 */
package com.sina.weibo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class WeiboAppManager {
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private final Context context;

    private WeiboAppManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WeiboAppManager getInstance(Context context) {
        return new WeiboAppManager(context);
    }

    public WbAppInfo getWbAppInfo() {
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return new WbAppInfo(installed);
    }

    public static class WbAppInfo {
        private final boolean legal;

        WbAppInfo(boolean legal) {
            this.legal = legal;
        }

        public boolean isLegal() {
            return legal;
        }
    }
}
