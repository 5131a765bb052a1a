/*
 * Base for camera setting screens that reacts to FlagHolder events. It is subscribed to the
 * default EventBus from onCreate to onDestroy. When an event arrives it shows a two-button dialog
 * if the screen is resumed, and otherwise closes the screen. Either button returns to
 * CameraActivity with a flag asking it to destroy or restart itself.
 */
package com.briralin.camera.ui.camera.controller.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

import com.briralin.camera.R;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CameraSettingBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(FlagHolder flagHolder) {
        // EventBus delivers on the posting thread by default, so the dialog is shown through
        // runOnUiThread; a screen that is not resumed simply finishes.
        if (isActivityResumed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showReconnectDialog();
                }
            });
        } else finish();
    }

    public void showReconnectDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.wifi_connect_failed_desc_default));
        bundle.putString("left_button", getString(R.string.button_back_to_home));
        bundle.putString("right_button", getString(R.string.button_reconnect));

        CustomCenterDialogFragment frag = new CustomCenterDialogFragment();
        frag.setArguments(bundle);
        // Not cancelable, so the user has to pick a button; if onCancelled is still called, it
        // finishes this screen.
        frag.setCancelable(false);
        frag.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                Intent intent = new Intent(CameraSettingBaseActivity.this, CameraActivity.class);
                // Each button starts CameraActivity with one extra flag, destroy for the left
                // button and restart for the right, and then finishes this screen.
                intent.putExtra("CAMERA_ACTIVITY_NEED_DESTROY", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                Intent intent = new Intent(CameraSettingBaseActivity.this, CameraActivity.class);
                intent.putExtra("CAMERA_ACTIVITY_NEED_RESTART", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onCancelled(DialogFragment dialogFragment) {
                dialogFragment.dismissAllowingStateLoss();
                finish();
            }

        });
        frag.showIn(this);
    }
}
