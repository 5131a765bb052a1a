package com.briralin.camera.common.community.platform;

import android.app.Activity;

/**
 * Shares to the YouTube app by intent. It takes the local file itself, so no community upload is
 * needed first.
 */
public class YoutubeShare extends PlatformShare {

    public YoutubeShare(Activity context) {
        super(context);
    }

    @Override
    protected String getPackageName() {
        return "com.google.android.youtube";
    }

    @Override
    public boolean isDirectShareSupported() {
        return true;
    }
}
