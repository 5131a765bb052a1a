/*
 * Shows the camera's SD card used and free space and lets the user format the card. On creation it
 * registers a broadcast receiver for camera status actions and asks SettingsManager for the card
 * status. Replies arrive in onReply, where an "insert" status leads to separate "total" and "free"
 * requests, and the capacity is shown only once both sizes have come back. Formatting goes through
 * a confirmation dialog, with a different warning when DownloadManager still has items. Broadcasts
 * for recording, capture, firmware update or card removal close the screen, while format-done and
 * card-insert broadcasts start the status query again.
 */
package com.briralin.camera.ui.camera.controller.activity;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import java.math.BigDecimal;

import org.json.JSONObject;

public class CameraSDCardActivity extends  CameraSettingBaseActivity implements View.OnClickListener, CameraMessageListener {
    private CustomTitleBar titleBar;
    private TextView capUsedText, capAvailableText;
    /**
     * Card sizes as computed in onReply, the raw reply value divided by 1024 twice; a totalSize of
     * 0 is treated by showCardCapacity as having nothing to show.
     */
    private double totalSize, freeSize;
    /**
     * Each flag is set as its size reply arrives, and the capacity is shown only when both are
     * true; refreshCardStatus clears them so a size from an earlier query is not paired with one
     * from a new query.
     */
    private boolean totalReceived, freeReceived;
    private SettingsManager deviceManager;
    private View formatButton;
    /**
     * Kept so onPause can dismiss whichever dialog is showing; each show call replaces the
     * reference with a new fragment.
     */
    private CustomCenterDialogFragment formatDialog, insertCardDialog, downloadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_sdcard_activity);
        titleBar= (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onRightClick() {

            }
        });
        capUsedText = (TextView) findViewById(R.id.cap_used_text);
        capAvailableText = (TextView) findViewById(R.id.cap_available_text);
        formatButton = findViewById(R.id.formatSDCard);
        formatButton.setOnClickListener(this);
        deviceManager = SettingsManager.getInstance();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppPackageNames.withPrefix("start_video_record"));
        filter.addAction(AppPackageNames.withPrefix("start_photo_capture"));
        filter.addAction(AppPackageNames.withPrefix("sd_card_status"));
        filter.addAction(AppPackageNames.withPrefix("sdcard_format_done"));
        filter.addAction(AppPackageNames.withPrefix("start_fwupdate"));
        filter.addAction(AppPackageNames.withPrefix("enter_fwupdate"));
        filter.addAction(AppPackageNames.withPrefix("exit_fwupdate"));
        filter.addAction(AppPackageNames.withPrefix("enter_sdformat"));
        filter.addAction(AppPackageNames.withPrefix("exit_sdformat"));
        // Paired with unregisterReceiver in onDestroy, so the receiver keeps getting broadcasts
        // while the activity is paused or stopped.
        registerReceiver(statusReceiver, filter);
        refreshCardStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each dialog is dismissed only if it exists, has a Dialog and is showing, so pausing with
        // no dialog open does nothing.
        if (formatDialog != null && formatDialog.getDialog() != null && formatDialog.getDialog().isShowing())
            formatDialog.dismissAllowingStateLoss();
        if (insertCardDialog != null && insertCardDialog.getDialog() != null && insertCardDialog.getDialog().isShowing())
            insertCardDialog.dismissAllowingStateLoss();
        if (downloadingDialog != null && downloadingDialog.getDialog() != null && downloadingDialog.getDialog().isShowing())
            downloadingDialog.dismissAllowingStateLoss();
    }

    // Asks the camera for the card status again; the capacity is queried once it reports "insert".
    private void refreshCardStatus() {
        totalReceived =  freeReceived = false;
        // The status reply comes back to onReply under command 1, which decides between requesting
        // the sizes and showing the insert-card dialog.
        deviceManager.registerListener("sd_card_status", this);

        // An insert prompt left open from an earlier non-insert reply is closed before the new
        // query runs.
        if (insertCardDialog != null && insertCardDialog.getDialog() != null && insertCardDialog.isAdded())
            insertCardDialog.dismissAllowingStateLoss();
    }

    private void hideLoading() {
        setLoading(false, "");
    }

    private void showInfoFailed() {
        hideLoading();
        if (totalSize == 0) {
        }
        showToastResId(R.string.get_sd_card_info_failed);
    }

    private void showInsertCardDialog() {
        hideLoading();
        if (totalSize == 0) {
        }

        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.insert_sd_card_first));
        bundle.putString("right_button", getString(R.string.confirm));
        // Shown with a single confirm button; the attached listener does nothing on cancel or
        // middle click.
        bundle.putBoolean("one_button", true);
        insertCardDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), bundle);
        insertCardDialog.setActionListener(new DimPanelFragment.ActionListener() {
            @Override
            public void onCancelled(DialogFragment dialogFragment) {

            }

            @Override
            public void onMiddleClick(DialogFragment dialogFragment) {

            }
        });
        insertCardDialog.showIn(this);
    }

    private void showCardCapacity() {
        hideLoading();
        // With no total size there is nothing to show, and the format button keeps whatever
        // visibility it had before.
        if (totalSize == 0) {
            return;
        }

        // Sizes are rounded half-up to one decimal through a BigDecimal built from
        // Double.toString, so a totalSize of 29.75 is reported as 29.8; the total is sent to
        // statistics every time this runs.
        StatisticsFacade.onResult(this, "CameraSetting_SdcardSize", String.format(getResources().getString(R.string.sdcard_size_format), new BigDecimal(Double.toString(totalSize)).setScale(1, BigDecimal.ROUND_HALF_UP)));
        formatButton.setVisibility(View.VISIBLE);

        capAvailableText.setText(String.format(getResources().getString(R.string.sdcard_size_format), new BigDecimal(Double.toString(freeSize)).setScale(1, BigDecimal.ROUND_HALF_UP)));
        // Used space is derived as total minus free: with total 30.0 and free 12.25 it is 17.75,
        // which is shown as 17.8.
        capUsedText.setText(String.format(getResources().getString(R.string.sdcard_size_format), new BigDecimal(Double.toString(totalSize - freeSize)).setScale(1, BigDecimal.ROUND_HALF_UP)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.formatSDCard:
                // Formatting starts only when the stored status is "insert"; "remove" shows a
                // toast and any other value does nothing, while the click is recorded in
                // statistics in every case.
                if ("insert".equals(deviceManager.getString("sd_card_status"))) {
                    startFormat();
                }
                else if ("remove".equals(deviceManager.getString("sd_card_status")))
                    showToastResId(R.string.no_sd_card);
                StatisticsFacade.onResult(this, "CameraSetting_KeyValue", "format_sdcard");
                break;
        }
    }

    private void startFormat() {
        // Pending downloads get a separate warning dialog, and confirming it cancels them all
        // before the format request is sent.
        if (DownloadManager.getInstance().hasItems())
            showDownloadingFormatDialog();
        else
            showFormatDialog();
    }

    private void showDownloadingFormatDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.format_while_downloading_msg));
        downloadingDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), bundle);
        downloadingDialog.setCallback(new DimPanelFragment.PanelCallback() {

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                DownloadManager.getInstance().cancelAll();
                deviceManager.formatSdCard(CameraSDCardActivity.this);
            }

            @Override
            public void onCancelled(DialogFragment dialogFragment) {

            }

        });
        downloadingDialog.showIn(this);
    }

    private void showFormatDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.format_sdcard_msg));
        formatDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), bundle);
        formatDialog.setCallback(new DimPanelFragment.PanelCallback() {

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                // The format request reports back to this activity through onReply or onError.
                deviceManager.formatSdCard(CameraSDCardActivity.this);
            }

            @Override
            public void onCancelled(DialogFragment dialogFragment) {

            }
        });
        formatDialog.showIn(this);
    }

    @Override
    public void onReply(CameraMessage cmd, final JSONObject reply) {
        // Replies are told apart by command number, and any UI change they cause is posted through
        // runOnUiThread.
        int cmdID = cmd.getCommand();
        if (cmdID == 5) {
            String type = (String) cmd.getParam("type");
            // optInt yields 0 when "param" is missing or not numeric; for a "total" reply that
            // leaves totalSize at 0, so the capacity is not displayed.
            int value = reply.optInt("param");
            if ("total".equals(type)) {
                // The raw value is divided by 1024 twice: 31457280 becomes 30.0.
                totalSize = value * 1d / 1024d / 1024d;
                totalReceived = true;
            }
            else if ("free".equals(type)) {
                freeSize = value * 1d / 1024d / 1024d;
                freeReceived = true;
            }

            // The two size replies may come in either order; whichever arrives second triggers the
            // display.
            if (totalReceived && freeReceived) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCardCapacity();
                        setLoading(false, null);
                    }
                });
            }
        }
        else if (cmdID == 4) {
            // Command 4 replies only turn on the formatting overlay; any later setLoading(false,
            // ...) call turns it off, such as the one made for the exit_sdformat broadcast.
            setLoading(true, getString(R.string.sd_card_format));
        }
        else if (cmdID == 1) {
            String type = reply.optString("type");
            String value = reply.optString("param");
            // Only "insert" leads to size requests; any other status value, including the empty
            // string optString returns when "param" is absent, shows the insert-card dialog.
            if ("sd_card_status".equals(type)) {
                if ("insert".equals(value)) {
                    deviceManager.requestValue("total", this);
                    deviceManager.requestValue("free", this);
                }
                else
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInsertCardDialog();
                            setLoading(false, null);
                        }
                    });
            }
        }
        else if (cmdID == 16777243) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int photoLeft = reply.optInt("photo");
                    int videoLeft = reply.optInt("video");

                    setLoading(false, null);
                }
            });
        }
        else if (cmdID == 2) {
            // For loop_record replies the returned value is stored in SettingsManager before the
            // overlay is hidden; replies of other types are ignored.
            String type = (String) cmd.getParam("type");
            String param = reply.optString("param");
            if ("loop_record".equals(type)) {
                SettingsManager.getInstance().putString("loop_record", param);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false, null);
                    }
                });
            }
        }
    }

    @Override
    public void onError(CameraMessage cmd, JSONObject reply) {
        // A failure for any command other than 2 hides the overlay and shows the failure toast;
        // failures for command 2 are ignored.
        if (cmd.getCommand() != 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInfoFailed();
                }
            });
        }
    }

    /**
     * When isLoaded is true this shows the progress overlay with the given text; when false it
     * dismisses the overlay and ignores the text. The work is always posted to the UI thread, so
     * callers on any thread can use it.
     */
    private void setLoading(final boolean isLoaded, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLoaded) {
                    showProgress(text);
                }
                else {
                    dismissProgress();
                }
            }
        });
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Starting video recording, photo capture or a firmware update closes this screen.
            if (AppPackageNames.withPrefix("start_video_record").equals(action)
                    || AppPackageNames.withPrefix("start_photo_capture").equals(action)
                    || AppPackageNames.withPrefix("start_fwupdate").equals(action))
                finish();
            else if (AppPackageNames.withPrefix("sd_card_status").equals(action)) {
                String value = intent.getStringExtra("param");
                // A removed card closes the screen and a newly inserted one starts the status and
                // size queries again; other values are ignored.
                if ("remove".equals(value))
                    finish();
                else if ("insert".equals(value))
                    refreshCardStatus();
            }
            else if (AppPackageNames.withPrefix("sdcard_format_done").equals(action)) {
                // After a format the sizes are queried again, so the display shows the card's new
                // free space.
                refreshCardStatus();
            }
            else if (AppPackageNames.withPrefix("enter_fwupdate").equals(action)) {
                // Firmware update and format phases are mirrored by the progress overlay, shown on
                // enter and dismissed on exit.
                setLoading(true, getString(R.string.setting_firmware_upgrade));
            }
            else if (AppPackageNames.withPrefix("exit_fwupdate").equals(action)) {
                setLoading(false, null);
            }
            else if (AppPackageNames.withPrefix("enter_sdformat").equals(action)) {
                setLoading(true, getString(R.string.sd_card_format));
            }
            else if (AppPackageNames.withPrefix("exit_sdformat").equals(action)) {
                setLoading(false, null);
            }
        }
    };
}
