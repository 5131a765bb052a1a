/*
 * Shared helpers for the camera screens: a main-thread check, a no-network dialog whose right
 * button opens the Wi-Fi settings, and a builder for the media player's CombineParams. That
 * builder joins the stored fisheye calibration paths with lens data read from the file given as
 * gpmfExt, when that data is usable. The class keeps no state of its own, and createCombineParams
 * reads SettingsManager again on every call.
 */
package com.briralin.camera.common.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.mediaplayer.objects.base.CombineParams;

import java.io.IOException;

public class CommonUtils {

    public static boolean isMainThread() {
        // True only when the calling thread runs the main Looper; a thread with no Looper gets
        // null from myLooper, so the result is false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static void showNoNetworkDialog(final Activity activity, boolean blackStyle) {
        // The dialog reads these three keys; no left-button label is set, and the left and cancel
        // callbacks below do nothing.
        Bundle args = new Bundle();
        args.putString("message",
                activity.getString(R.string.no_network_connection));
        args.putString("right_button",
                activity.getString(R.string.setting));
        args.putBoolean("black_style", blackStyle);
        CustomCenterDialogFragment fragment = (CustomCenterDialogFragment)
                CustomCenterDialogFragment.instantiate(activity,
                        CustomCenterDialogFragment.class.getName(), args);
        fragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onLeftClick(DialogFragment fromFragment) {
            }

            @Override
            public void onRightClick(DialogFragment fromFragment) {
                // dismiss this dim panel
                fromFragment.dismissAllowingStateLoss();
                // The panel is dismissed with state loss first, so the click does not fail if the
                // activity state was already saved; the Wi-Fi settings screen then opens on top.
                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }

            @Override
            public void onCancelled(DialogFragment fromDialog) {
            }
        });
        fragment.showIn(activity);
    }

    /**
     * create media player combine params
     */
    public static CombineParams createCombineParams(int videoWidth, int videoHeight, String gpmfExt) {

        // The five calibration paths are read again on every call, and no null check is made on
        // them here.
        SettingsManager setting = SettingsManager.getInstance();
        String coreParamsPath = setting.getString("fisheye_panoparams_core");
        String frontOcamModelPath = setting.getString("fisheye_front_ocammodel");
        String rearOcamModelPath = setting.getString("fisheye_back_ocammodel");
        String frontExtParamPath = setting.getString("fisheye_front_extparam");
        String rearExtParamPath = setting.getString("fisheye_back_extparam");
        CombineParams params = null;
        byte[] datas = null;
        try {
            // A read failure is only printed, leaving datas null so the method falls back to the
            // constructor without lens data.
            datas = SphericalMetadataWriter.readLensData(gpmfExt);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Fewer than 8 bytes counts as no lens data: a 6-byte block, for example, takes the else
        // branch, and the player gets only the five paths.
        if (datas != null && datas.length >= 8) {
            params = new CombineParams(videoWidth, videoHeight, 16,
                    coreParamsPath, frontOcamModelPath, rearOcamModelPath,
                    frontExtParamPath, rearExtParamPath, datas);
        } else {
            params = new CombineParams(videoWidth, videoHeight, 16,
                    coreParamsPath, frontOcamModelPath, rearOcamModelPath,
                    frontExtParamPath, rearExtParamPath);
        }
        return params;
    }
}
