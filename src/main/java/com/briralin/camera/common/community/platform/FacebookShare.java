package com.briralin.camera.common.community.platform;

import android.app.Activity;

/**
 * Shares to the Facebook app by intent. It takes the local file itself, so no community upload is
 * needed first.
 */
public class FacebookShare extends PlatformShare {

    public FacebookShare(Activity context) {
        super(context);
    }

    @Override
    protected String getPackageName() {
        return "com.facebook.katana";
    }

    @Override
    public boolean isDirectShareSupported() {
        return true;
    }
}
