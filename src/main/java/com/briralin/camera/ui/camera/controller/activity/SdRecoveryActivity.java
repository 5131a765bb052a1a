/*
 * Holds a screen that the back button cannot close until recovery ends. It closes either on a
 * broadcast whose action is the prefixed "mvrecover_view_update" name, which first clears the
 * stored settings, or on any FlagHolder EventBus event. The receiver and the EventBus subscription
 * are set up in onCreate and released in onDestroy.
 */
package com.briralin.camera.ui.camera.controller.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.ui.main.activity.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SdRecoveryActivity extends BaseActivity {

    private RecoveryReceiver recoveryReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_recovery);
        // The null check keeps the receiver from being registered twice on the same instance.
        if (recoveryReceiver == null) {
            recoveryReceiver = new RecoveryReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppPackageNames.withPrefix("mvrecover_view_update"));

            registerReceiver(recoveryReceiver, intentFilter);
        }
        EventBus.getDefault().register(this);
    }

    /**
     * Left empty, so back presses are ignored.
     */
    @Override
    public void onBackPressed() {

    }

    class RecoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again even though the filter only admits this one action.
            if (AppPackageNames.withPrefix("mvrecover_view_update").equals(action)) {
                // reset the settings and close this screen
                SettingsManager.getInstance().clearSettings();
                finish();
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if a receiver was created, matching the guarded registration in
        // onCreate.
        if (recoveryReceiver != null) {
            unregisterReceiver(recoveryReceiver);
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(FlagHolder event) {
        // The event may be delivered on the posting thread, so finish is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
