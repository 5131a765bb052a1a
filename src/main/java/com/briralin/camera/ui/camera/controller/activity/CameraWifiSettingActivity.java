/*
 * Lets the user view and change the camera's WiFi name, password and band, then sends the change
 * to the camera. onCreate registers a receiver that closes the screen when recording, photo
 * capture or firmware update starts, and asks SettingsManager for the current WiFi info. The
 * answer comes back through onReply, where applyWifiInfo fills the ssid, password and frequency
 * fields and their labels. The row dialogs edit these values in memory only. The title bar's right
 * button goes through confirmSave and a restart prompt before setWifiInfo sends them, and a
 * successful reply updates the stored camera record and forgets the old network.
 */
package com.briralin.camera.ui.camera.controller.activity;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.OptionEntry;
import com.briralin.camera.common.wifi.BindingManager;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.SportsCameraStore;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomBottomDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterEditDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相机中设置的wifi相关设置
 */
public class CameraWifiSettingActivity extends CameraSettingBaseActivity
        implements CameraMessageListener {
    // 需要更改的wifi内容控件
    private TextView ssidText;
    private TextView passwordText;
    private TextView frequencyText;

    /**
     * 相机中设置的ssid，可被用户修改
     */
    private String ssid;

    /**
     * 相机中设置的password，可被用户修改
     */
    private String password;

    /**
     * 相机中设置的频率，可被用户修改
     */
    private String frequency;

    private CustomTitleBar titleBar;

    /**
     * 完整的ssid，包括固定前缀和用户自定义名称
     */
    private String fullSsid;
    /**
     * Held so onPause can dismiss the restart prompt if it is still showing; showRestartDialog
     * replaces it with a new fragment each time it runs.
     */
    private CustomCenterDialogFragment restartDialog;

    /**
     * 相机开始录像、拍照或固件升级时关闭页面的接收器
     * 
     * @see #onCreate(Bundle)
     * @see #onDestroy()
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These are the same three prefixed actions added to the filter in onCreate; only
            // these actions close the screen.
            if (AppPackageNames.withPrefix("start_video_record").equals(
                    action) || AppPackageNames.withPrefix(
                    "start_photo_capture").equals(action) || AppPackageNames
                    .withPrefix("start_fwupdate").equals(action)) {
                CameraWifiSettingActivity.this.finish();
            }
        }
    };

    /**
     * Used in onReply to remove the network saved under the old full name once the new settings
     * are accepted.
     */
    private BindingManager wifiConfigurator;

    @Override
    protected void onPause() {
        super.onPause();
        // Both the fragment and its Dialog are null-checked, since the fragment can exist without
        // a created dialog. dismissAllowingStateLoss avoids the state-loss exception once onPause
        // has begun saving state.
        if (this.restartDialog != null && this.restartDialog.getDialog() != null && this
                .restartDialog.getDialog().isShowing()) {
            this.restartDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_wifisetting_activity);
        this.ssidText = (TextView) this.findViewById(R.id.tvSsid);
        this.passwordText = (TextView) this.findViewById(R.id.tvPassword);
        this.frequencyText = (TextView) this.findViewById(R.id.tvFrequency);
        // Masks the password text so the current value is not shown in clear.
        this.passwordText.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.wifiConfigurator = new BindingManager(this);

        this.titleBar = (CustomTitleBar) this.findViewById(R.id.titleBar);
        this.titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {

            @Override
            public void onRightClick() {
                CameraWifiSettingActivity.this.confirmSave();
            }

            @Override
            public void onMiddleClick() {
                // no op
            }

            @Override
            public void onLeftClick() {
                CameraWifiSettingActivity.this.finish();
            }
        });
        // The right action starts gray; applyWifiInfo switches it to white_80_percent once the
        // camera has sent its settings.
        this.titleBar
                .setRightTextColor(ContextCompat.getColor(this, R.color.primary_text_gray_color));

        this.findViewById(R.id.llFreq).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each row opens its dialog only when its field is non-empty. That is true only
                // after applyWifiInfo has stored the camera's reply, so no edit can start on
                // unloaded data.
                if (!TextUtils.isEmpty(CameraWifiSettingActivity.this.frequency)) {
                    CameraWifiSettingActivity.this.showFrequencyDialog();
                    StatisticsFacade.onResult(CameraWifiSettingActivity.this,
                            "CameraWifiSettingEvent",
                            "frequency");
                }
            }
        });
        this.findViewById(R.id.llPassword).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(CameraWifiSettingActivity.this.password)) {
                    CameraWifiSettingActivity.this.showPasswordDialog();
                    StatisticsFacade.onResult(CameraWifiSettingActivity.this,
                            "CameraWifiSettingEvent", "password");
                }
            }
        });
        this.findViewById(R.id.llSsid).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(CameraWifiSettingActivity.this.ssid)) {
                    CameraWifiSettingActivity.this.showSsidDialog();
                    StatisticsFacade.onResult(CameraWifiSettingActivity.this,
                            "CameraWifiSettingEvent", "ssid");
                }
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(
                AppPackageNames.withPrefix("start_video_record"));
        intentFilter.addAction(
                AppPackageNames.withPrefix("start_photo_capture"));
        intentFilter.addAction(
                AppPackageNames.withPrefix("start_fwupdate"));
        // Paired with unregisterReceiver in onDestroy, so the screen can be closed by these
        // broadcasts for its whole lifetime, not only while visible.
        this.registerReceiver(this.wifiReceiver, intentFilter);

        // Requests the camera's current WiFi settings with this activity as listener; the answer
        // arrives in onReply and is applied by applyWifiInfo.
        SettingsManager.getInstance().getWifiInfo(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must mirror the registration in onCreate, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(this.wifiReceiver);
    }

    /**
     * 拼接显示用的完整ssid，5G频率时加后缀
     */
    private String buildFullSsid() {
        // Compares exactly with "5G", the value the frequency dialog sets; any other value,
        // including "2.4G", takes the else branch. For example, ssid S on 5G gives S +
        // wifi_ssid_suffix + wifi_ssid_tail, while on 2.4G it gives S + wifi_ssid_tail.
        if (this.frequency.equals("5G")) {
            return this.ssid + this.getString(R.string.wifi_ssid_suffix) + this
                    .getString(R.string.wifi_ssid_tail);
        } else {
            return this.ssid + this.getString(R.string.wifi_ssid_tail);
        }

    }

    /**
     * 保存修改的wifi信息前，提示重启摄像头
     */
    private void confirmSave() {
        // An empty ssid means the camera's settings were never loaded, so nothing is saved. The
        // password is read from the label because the password dialog only writes the label, while
        // the ssid and frequency dialogs already store their values in fields.
        if (!TextUtils.isEmpty(this.ssid)) {
            // 保存修改的密码
            this.password = this.passwordText.getText().toString().trim();
            this.showRestartDialog();

        }
    }

    /**
     * 显示频率选择对话框
     */
    private void showFrequencyDialog() {
        // The left button selects 2.4G and the right button selects 5G. Both callbacks also
        // rebuild the ssid label, because buildFullSsid adds the suffix only for 5G.
        Bundle bundle = new Bundle();
        bundle.putString("left_button", "2.4G");
        bundle.putString("right_button", "5G");
        CustomBottomDialogFragment dialog = (CustomBottomDialogFragment) CustomBottomDialogFragment
                .instantiate(this, CustomBottomDialogFragment.class.getName(), bundle);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {

            @Override
            public void onRightClick(DialogFragment dialog) {
                CameraWifiSettingActivity.this.frequency = "5G";
                CameraWifiSettingActivity.this.frequencyText
                        .setText(CameraWifiSettingActivity.this.frequency);
                CameraWifiSettingActivity.this.ssidText
                        .setText(CameraWifiSettingActivity.this.buildFullSsid());
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                CameraWifiSettingActivity.this.frequency = "2.4G";
                CameraWifiSettingActivity.this.frequencyText
                        .setText(CameraWifiSettingActivity.this.frequency);
                CameraWifiSettingActivity.this.ssidText
                        .setText(CameraWifiSettingActivity.this.buildFullSsid());
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.showIn(this);
    }

    /**
     * 弹出编辑密码对话框
     */
    private void showPasswordDialog() {
        Bundle bundle = new Bundle();
        // Prefills the dialog with the label text, which holds the latest confirmed password even
        // before it is saved to the camera.
        bundle.putString("content",
                this.passwordText.getText().toString());
        bundle.putString("right_button",
                this.getString(R.string.save));
        bundle.putString("message",
                this.getString(R.string.wifi_change_password));
        bundle.putString("text_hint",
                this.getString(R.string.wifi_password_hint));
        bundle.putString("content_empty",
                this.getString(R.string.wifi_password_error_hint));
        bundle.putBoolean("is_password", true);
        // The 8 and 16 limits match the range that isValidPassword checks, so the dialog settings
        // and the validator agree.
        bundle.putInt("max_password_len", 16);
        bundle.putInt("min_password_len", 8);
        CustomCenterEditDialogFragment dialog = (CustomCenterEditDialogFragment) CustomCenterEditDialogFragment
                .instantiate(this, CustomCenterEditDialogFragment.class.getName(),
                        bundle);
        // Non-cancelable, so the dialog closes only through its own buttons.
        dialog.setCancelable(false);
        dialog.setResultListener(new CustomCenterEditDialogFragment.ResultListener() {

            @Override
            public void onConfirmed(DialogFragment dialog, String password) {
                // Only the label changes here; confirmSave later copies it into the password
                // field.
                CameraWifiSettingActivity.this.passwordText.setText(password);
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
            }
        });
        dialog.setActionListener(new CustomCenterEditDialogFragment.InputValidator() {

            @Override
            public boolean validate(String password) {
                // isValidPassword shows its own toast whenever it rejects the input.
                return CameraWifiSettingActivity.this.isValidPassword(password);
            }
        });
        dialog.showIn(this);
    }

    /**
     * 弹出编辑ssid的对话框
     */
    private void showSsidDialog() {
        Bundle bundle = new Bundle();
        // Strips the wifi_ssid_header prefix so the user edits only the custom part, which assumes
        // the camera's ssid starts with that header. For example, if the header were 4 characters
        // and ssid were header + "ab12", the dialog would show "ab12".
        bundle.putString("content",
                this.ssid.substring(this.getString(R.string.wifi_ssid_header).length(),
                        this.ssid.length()));
        bundle.putString("right_button",
                this.getString(R.string.save));
        bundle.putString("message",
                this.getString(R.string.wifi_change_ssid));
        bundle.putString("text_hint",
                this.getString(R.string.wifi_ssid_hint, 6));
        bundle.putString("content_empty",
                this.getString(R.string.wifi_ssid_error_hint, 6));
        // The ssid limit of 6 is passed under the max_password_len key and also fills the hint and
        // error strings; it matches the upper bound in isValidSsid.
        bundle.putInt("max_password_len", 6);
        CustomCenterEditDialogFragment dialog = (CustomCenterEditDialogFragment) CustomCenterEditDialogFragment
                .instantiate(this, CustomCenterEditDialogFragment.class.getName(),
                        bundle);
        dialog.setCancelable(false);
        dialog.setResultListener(new CustomCenterEditDialogFragment.ResultListener() {

            @Override
            public void onConfirmed(DialogFragment dialog, String str) {
                // Puts the fixed header back in front of the edited part, so ssid keeps the shape
                // that the substring above expects.
                CameraWifiSettingActivity.this.ssid = CameraWifiSettingActivity.this.getString(
                        R.string.wifi_ssid_header) + str;
                CameraWifiSettingActivity.this.ssidText
                        .setText(CameraWifiSettingActivity.this.buildFullSsid());
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
            }
        });
        dialog.setActionListener(new CustomCenterEditDialogFragment.InputValidator() {

            @Override
            public boolean validate(String str) {
                return CameraWifiSettingActivity.this.isValidSsid(str);
            }
        });
        dialog.showIn(this);
    }

    /**
     * Rejects empty input with ssid_is_empty and any other invalid input with ssid_format_error,
     * each shown as a toast. It returns true only for 1 to 6 ASCII letters or digits.
     */
    private boolean isValidSsid(String str) {
        if (!TextUtils.isEmpty(str)) {
            Pattern inner = Pattern.compile("^[A-Z0-9a-z]{1,6}");
            Matcher matcher = inner.matcher(str);
            int index = 0;
            // matches() must cover the whole string, so on success end() equals the length and the
            // range check passes; on failure index stays 0 and the check fails. For example,
            // "Cam01" gives end 5 and is accepted. "Cam-01" fails the match, and "ABCDEFG" has 7
            // characters, so both get the format error.
            if (matcher.matches()) {
                index = matcher.end();
            }
            if (index < 1 || index > 6 || index != str.length()) {
                this.showToastResId(R.string.ssid_format_error);
                return false;
            }
        } else {
            this.showToastResId(R.string.ssid_is_empty);
            return false;
        }
        return true;
    }

    /**
     * Uses the same scheme as isValidSsid, with a range of 8 to 16 letters or digits and the
     * password toasts. For example, "abcd1234" matches with end 8 and passes. "abc123" is too
     * short and "pass word1" contains a space, so both fail.
     */
    private boolean isValidPassword(String password) {
        if (!TextUtils.isEmpty(password)) {
            Pattern inner = Pattern.compile("^[A-Z0-9a-z]{8,16}");
            Matcher matcher = inner.matcher(password);
            int index = 0;
            if (matcher.matches()) {
                index = matcher.end();
            }
            if (index < 8 || index > 16 || index != password.length()) {
                this.showToastResId(R.string.password_format_error);
                return false;
            }
        } else {
            this.showToastResId(R.string.password_is_empty);
            return false;
        }
        return true;
    }

    private void showRestartDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("message",
                this.getString(R.string.restart_device_immediately));
        this.restartDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment
                .instantiate(this, CustomCenterDialogFragment.class.getName(), bundle);
        this.restartDialog.setCallback(new DimPanelFragment.PanelCallback() {

            @Override
            public void onRightClick(DialogFragment dialog) {
                // The progress indicator is shown before the request, so onBackPressed ignores
                // back until onReply or onError dismisses it. The ssid and password come from
                // fields, while the band comes from the frequency label, which the frequency
                // dialog keeps equal to the field.
                CameraWifiSettingActivity.this
                        .showProgress(CameraWifiSettingActivity.this.getString(R.string.set_wifi_info));
                dialog.dismissAllowingStateLoss();
                // 修改WIFI信息
                SettingsManager.getInstance().setWifiInfo(CameraWifiSettingActivity.this.ssid,
                        CameraWifiSettingActivity.this.password,
                        CameraWifiSettingActivity.this.frequencyText.getText().toString(),
                        CameraWifiSettingActivity.this);
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
            }
        });
        this.restartDialog.showIn(this);
    }

    /**
     * Dispatches on the command code. Work that touches views is posted with runOnUiThread, since
     * this callback is not assumed to run on the main thread.
     */
    @Override
    public void onReply(CameraMessage message, JSONObject jsonObject) {
        // 修改WIFI信息成功
        if (message.getCommand() == 16777248) {
            // The stored camera record is looked up by the BSSID of the current WiFi connection,
            // and the lookup is done before disconnect is called.
            SportsCameraStore store = SportsCameraStore
                    .getInstance(CameraWifiSettingActivity.this);
            OptionEntry option = store.getById(WifiUtils
                    .getWifiBssid(CameraWifiSettingActivity.this.getApplicationContext()));
            SettingsManager.getInstance().disconnect();
            if (option != null) {
                // 更新摄像头数据库中的SSID
                option.setValue(this.buildFullSsid());
                // 更新摄像头数据库中的password
                option.setLabel(CameraWifiSettingActivity.this.password);
                store.update(option);
            }

            // fullSsid still holds the name computed in applyWifiInfo from the camera's reply, so
            // this removes the network saved under the old name, not the new one.
            CameraWifiSettingActivity.this.wifiConfigurator.removeNetwork(this.fullSsid);
            CameraWifiSettingActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    CameraWifiSettingActivity.this.dismissProgress();
                }
            });
        } else if (message.getCommand() == 16777247) {
            // A missing ssid, password or freq key makes getString throw JSONException. That ends
            // in the load-failed toast and leaves the fields as they were.
            try {
                // 拿到相机中设置的WIFI信息
                this.applyWifiInfo(jsonObject.getString("ssid"),
                        jsonObject.getString("password"),
                        jsonObject.getString("freq"));
            } catch (JSONException e) {
                e.printStackTrace();
                this.showGetInfoFailed();
            }
        }
    }

    @Override
    public void onError(CameraMessage message, final JSONObject jsonObject) {
        // Handles the same two command codes as onReply. The first one dismisses the progress
        // indicator and logs the raw JSON before showing the failure toast; the second shows the
        // load-failed toast.
        if (message.getCommand() == 16777248) {
            CameraWifiSettingActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    CameraWifiSettingActivity.this.dismissProgress();
                    AppLogger.logDebug("wifi err" + String.valueOf(jsonObject));
                    CameraWifiSettingActivity.this.showToastResId(R.string.setting_failed);
                }
            });
        } else if (message.getCommand() == 16777247) {
            this.showGetInfoFailed();
        }
    }

    @Override
    public void onBackPressed() {
        // While a progress indicator is showing, back is ignored, so the screen stays open until
        // the pending request ends.
        if (!this.isProgressShowing()) {
            this.finish();
        }
    }

    private void applyWifiInfo(String ssid, final String password, String freq) {
        // The band value is also sent as the statistics result, so each load records which band
        // the camera reported.
        StatisticsFacade.onResult(this, "CameraWifiSettingEvent", freq);
        this.frequency = freq;
        this.ssid = ssid;
        this.password = password;
        // Computed after frequency is assigned, because buildFullSsid reads it. The dialogs never
        // touch fullSsid, so it keeps the name the camera reported, and onReply uses it to remove
        // that network.
        this.fullSsid = this.buildFullSsid();
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // password is final so this Runnable can read the parameter. The labels are set on
                // the UI thread because this method is reached from onReply.
                CameraWifiSettingActivity.this.passwordText.setText(password);
                CameraWifiSettingActivity.this.frequencyText
                        .setText(CameraWifiSettingActivity.this.frequency);
                String text = CameraWifiSettingActivity.this.fullSsid;
                CameraWifiSettingActivity.this.ssidText.setText(text);
                // The recolored right action shows that the settings are loaded; confirmSave
                // itself checks ssid, not this color.
                CameraWifiSettingActivity.this.titleBar.setRightTextColor(
                        ContextCompat.getColor(CameraWifiSettingActivity.this,
                                R.color.white_80_percent));
            }
        });
    }

    private void showGetInfoFailed() {
        ToastUtils.showToast(this, R.string.wifi_info_get_fail);
    }

}
