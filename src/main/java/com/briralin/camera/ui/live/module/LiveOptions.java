/*
 * Supplies resource ids for the resolution and quality option arrays. It maps an option index to a
 * bitrate resource through LivePlatformManager, using the platform of BleManager's current live
 * configuration.
 */
package com.briralin.camera.ui.live.module;

import android.app.Activity;

import com.lib.ble.manager.BleManager;
import com.briralin.camera.R;
import com.briralin.camera.common.live.platform.LivePlatformManager;

public class LiveOptions {

    public static int getResolutionArrayId() {
        return R.array.live_resolution_array;
    }

    public static int getQualityArrayId() {
        return R.array.live_quality_array;
    }

    public static int resolveOption(Activity activity, int index) {
        return LivePlatformManager.getInstance().getBitrateRes(activity, BleManager.getInstance().getLiveConfig().platform, index);
    }

}
