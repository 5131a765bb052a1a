package com.briralin.camera.common.community.platform;

import android.app.Activity;

/**
 * Shares to the Veer app by intent. It takes the local file itself, so no community upload is
 * needed first.
 */
public class VeerShare extends PlatformShare {

    public VeerShare(Activity context) {
        super(context);
    }

    @Override
    protected String getPackageName() {
        return "com.veer.vr";
    }

    @Override
    public boolean isDirectShareSupported() {
        return true;
    }
}
