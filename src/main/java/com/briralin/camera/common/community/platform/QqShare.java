package com.briralin.camera.common.community.platform;

import android.content.Context;

/**
 * Shares to the QQ app by intent.
 */
public class QqShare extends PlatformShare {

    public QqShare(Context context) {
        super(context);
    }

    @Override
    protected String getPackageName() {
        return "com.tencent.mobileqq";
    }
}
