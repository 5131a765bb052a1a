/*
 * Serves a user-supplied push URL. Login always succeeds, createLive hands back the URL stored in
 * ProfilePrefs, and bitrates come from the base class's user-defined table.
 */
package com.briralin.camera.common.live.platform;

import android.app.Activity;

import com.briralin.camera.common.utils.ProfilePrefs;

public class CustomPushLivePlatform extends BaseLivePlatform {
    @Override
    public void login(Activity activity, LiveCallback callback) {
        if (callback != null) {
            callback.onLoginResult(true, null);
        }
    }

    @Override
    public void createLive(Activity activity, LiveCallback callback, String title, String content, int privacy) {
        if (callback != null) {
            callback.onLiveCreated(true, ProfilePrefs.getInstance().getString("liva_last_user_push_url"));
        }
    }

    @Override
    public int getBitrateRes(int type) {
        return getUserDefineBitrateRes(type);
    }

    @Override
    public int getPrivacyRes() {
        // Offers no privacy choices; -1 is also what the manager returns when no platform is
        // selected.
        return -1;
    }
}
