package com.briralin.camera.common.community.platform;

import android.content.Context;

/**
 * Shares to the Weibo app by intent. Images 4096 or more high are posted by ShareTask through
 * WeiboPicUploader instead.
 */
public class WeiboShare extends PlatformShare {

    public WeiboShare(Context context) {
        super(context);
    }

    @Override
    protected String getPackageName() {
        return "com.sina.weibo";
    }
}
