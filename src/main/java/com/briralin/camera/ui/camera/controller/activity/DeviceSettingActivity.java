/*
 * Shows the connected camera's settings for the current capture mode, lets the user change them,
 * and covers the screen while the camera is busy. buildSettingItems fills settingItems from values
 * cached in SettingsManager, and SettingsAdapter draws them. Row taps open pickers or sub-screens,
 * and switch toggles post SettingValue events. onEvent(SettingValue) stores each change and sends
 * it to the camera with this activity as the listener. onReply and onError then refresh settings,
 * rebuild rows and hide the cover. A broadcast receiver and the shared messageHandler drive the
 * cover, toasts and delayed timeout or reset work, and onDestroy nulls the handler so late replies
 * skip that work.
 */
package com.briralin.camera.ui.camera.controller.activity;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.model.EnabledHolder;
import com.briralin.camera.common.manager.event.UpdateParamsEvent;
import com.briralin.camera.common.device.model.SettingValue;
import com.briralin.camera.common.device.model.SettingsChangedEvent;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.CameraOptions;
import com.briralin.camera.common.system.module.constants.CameraConstants;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.SettingValueLocalizer;
import com.briralin.camera.common.utils.SportsCameraStore;
import com.briralin.camera.common.utils.StringUtils;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.common.wifi.BindingManager;
import com.briralin.camera.ui.camera.controller.widget.CameraSettingItem;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.main.widget.switchbutton.SwitchButton;
import com.briralin.camera.ui.setting.activity.FirmwareUploadActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Implements CameraMessageListener so it can pass itself to sendSetting, refreshAllSettings and
 * requestPanoParamsCore, which routes their results into onReply and onError below.
 */
public class DeviceSettingActivity extends CameraSettingBaseActivity implements AdapterView.OnItemClickListener, CameraMessageListener {
    /**
     * The same string goes to SettingValueActivity as EXTRA_SETTING_TYPE and is put on every
     * SettingValue this screen posts. onEvent acts only on events whose target equals it.
     */
    private final String className = DeviceSettingActivity.class.getName();
    private final String category = "other";
    private ListView listView;
    private SettingsAdapter settingsAdapter;
    private List<CameraSettingItem> settingItems = new ArrayList<>();
    /**
     * -1 means not yet set. onDestroy reports how long the screen was open only when this was set
     * and the end time is later.
     */
    private long startTime = -1;
    /**
     * When true, the sw_version row shows its ivNew badge.
     */
    private boolean hasNewFirmware = false;
    /**
     * Replaced in onCreate by the extra_camera_mode intent extra.
     */
    private CameraConstants.CameraMode cameraMode = CameraConstants.CameraMode.CaptureMode;
    private CustomTitleBar titleBar;
    private TextView infoText;
    private RelativeLayout blockingCover;
    /**
     * Time of the previous hw_version tap, compared in onItemClick to count taps made within 500
     * ms of each other.
     */
    private long lastHwVersionClick;
    private int hwVersionTapCount;
    /**
     * Set by start_video_record and cleared by video_record_complete. It lets photo_taken leave
     * the recording cover in place while a video is still running.
     */
    private boolean recording = false;
    /**
     * Updates the blocking cover for camera state broadcasts.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the branches below change the cover; other broadcasts leave it as it is.
            String action = intent.getAction();
            AppLogger.logDebugWithTag("debug", "------------------- BroadcastReceiver action = " + action);
            // The operation model extra defaults to -1, and showCaptureStatus ignores that value,
            // so a start_photo_capture broadcast without it leaves the cover unchanged.
            int model = intent.getIntExtra("current_operation_model", -1);
            if (AppPackageNames.withPrefix("start_photo_capture").equals(action)) {
                showCaptureStatus(model);
            } else if (AppPackageNames.withPrefix("photo_taken").equals(action)) {
                // A photo taken during a recording must not hide the "in recording" cover, which
                // only video_record_complete removes.
                if (!recording) {
                    setBlockingCover(false, null);
                }
            } else if (AppPackageNames.withPrefix("burst_complete").equals(action)) {
                // Burst and precise continuous captures end with their own broadcasts, and each
                // one hides the cover whatever else is running.
                setBlockingCover(false, null);
            } else if (AppPackageNames.withPrefix("precise_cont_complete").equals(action)) {
                setBlockingCover(false, null);
            } else if (AppPackageNames.withPrefix("start_video_record").equals(action)) {
                // The flag is set before the cover so that photo_taken broadcasts from then on see
                // it.
                recording = true;
                setBlockingCover(true, getString(R.string.in_recording));
            } else if (AppPackageNames.withPrefix("video_record_complete").equals(action)) {
                recording = false;
                setBlockingCover(false, null);
            } else if (AppPackageNames.withPrefix("start_fwupdate").equals(action)) {
                // Firmware update is starting, so the user is told and this screen closes.
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.camera_start_fw_update),
                        Toast.LENGTH_SHORT);
                toast.show();
                finish();
            } else if (AppPackageNames.withPrefix("btc_delete_all_binded_dev").equals(action)) {
                // The param extra must hold a decimal integer string, because Integer.valueOf
                // throws otherwise.
                String resultStr = intent.getStringExtra("param");
                int resultVal = Integer.valueOf(resultStr);
                // maps the unbind result code to the matching toast message
                switch (resultVal) {
                    // Result codes map to handler messages as follows: 0 to 6 (setting_timeout
                    // toast), 1 to 4 (unbind succeeded), 2 to 3 (unbind failed), 3 to 5 (already
                    // unbound), and 4 to 7 (unbinding timeout). Any other code shows nothing.
                    case 0:
                        messageHandler.sendEmptyMessage(6);
                        break;
                    case 1:
                        messageHandler.sendEmptyMessage(4);
                        break;
                    case 2:
                        messageHandler.sendEmptyMessage(3);
                        break;
                    case 3:
                        messageHandler.sendEmptyMessage(5);
                        break;
                    case 4:
                        messageHandler.sendEmptyMessage(7);
                        break;
                    default:
                        break;
                }

            } else if (AppPackageNames.withPrefix("self_capture_stop").equals(action)) {
                setBlockingCover(false, null);
            } else if (AppPackageNames.withPrefix("setting_changed").equals(action)) {
                // nothing to do for setting changes
            } else if (AppPackageNames.withPrefix("enter_fwupdate").equals(action)) {
                // Entering a firmware upgrade or SD format covers the screen with that task's
                // label until the matching exit broadcast arrives.
                setBlockingCover(true, getString(R.string.setting_firmware_upgrade));
            } else if (AppPackageNames.withPrefix("exit_fwupdate").equals(action)) {
                setBlockingCover(false, null);
            } else if (AppPackageNames.withPrefix("enter_sdformat").equals(action)) {
                setBlockingCover(true, getString(R.string.sd_card_format));
            } else if (AppPackageNames.withPrefix("exit_sdformat").equals(action)) {
                setBlockingCover(false, null);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_setting_device_activity);
        // If the extra is missing this is null. None of the mode branches in buildSettingItems then
        // match, and only the camera section is listed.
        cameraMode = (CameraConstants.CameraMode) getIntent().getSerializableExtra("extra_camera_mode");

        titleBar = findViewById(R.id.titleBar);
        // Only the left title button does anything, and it closes the screen.
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onRightClick() {

            }

            @Override
            public void onMiddleClick() {

            }

            @Override
            public void onLeftClick() {
                finish();
            }
        });
        startTime = System.currentTimeMillis();

        blockingCover = findViewById(R.id.rlBlockingCover);
        infoText = findViewById(R.id.tvInfo);
        // Returning true consumes every touch, so while the cover is visible the list underneath
        // cannot be scrolled or tapped.
        blockingCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        listView = findViewById(R.id.listView);
        settingsAdapter = new SettingsAdapter();
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(this);

        // This filter must list the same actions that statusReceiver tests. Any action left out
        // here never reaches the receiver. onDestroy unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppPackageNames.withPrefix("start_photo_capture"));
        intentFilter.addAction(AppPackageNames.withPrefix("photo_taken"));
        intentFilter.addAction(AppPackageNames.withPrefix("burst_complete"));
        intentFilter.addAction(AppPackageNames.withPrefix("precise_cont_complete"));
        intentFilter.addAction(AppPackageNames.withPrefix("start_video_record"));
        intentFilter.addAction(AppPackageNames.withPrefix("video_record_complete"));
        intentFilter.addAction(AppPackageNames.withPrefix("start_fwupdate"));
        intentFilter.addAction(AppPackageNames.withPrefix("btc_delete_all_binded_dev"));
        intentFilter.addAction(AppPackageNames.withPrefix("self_capture_stop"));
        intentFilter.addAction(AppPackageNames.withPrefix("setting_changed"));
        intentFilter.addAction(AppPackageNames.withPrefix("enter_fwupdate"));
        intentFilter.addAction(AppPackageNames.withPrefix("exit_fwupdate"));
        intentFilter.addAction(AppPackageNames.withPrefix("enter_sdformat"));
        intentFilter.addAction(AppPackageNames.withPrefix("exit_sdformat"));
        registerReceiver(statusReceiver, intentFilter);
        // Runs after the adapter is attached, so the notifyDataSetChanged call at the end of
        // buildSettingItems reaches the list.
        buildSettingItems();

        hwVersionTapCount = 0;
        // A stored model below 0 means no capture is under way. In that case the camera clock is
        // synced, but only the first time, because already_init_time is stored as true before the
        // clock is sent and is never reset here.
        int model = ProfilePrefs.getInstance().getIntWithDefault("current_operation_model", -1);
        if (model < 0) {
            if (!ProfilePrefs.getInstance().getBooleanWithDefault("already_init_time", false)) {
                ProfilePrefs.getInstance().putBoolean("already_init_time", true);
                syncCameraClock();
            }
        } else {
            // A stored model of 0 or 1 reopens the screen with the matching busy cover.
            showCaptureStatus(model);
        }
    }

    /**
     * Maps an operation model to a cover: 0 shows the recording label, 1 shows the capturing
     * label, and any other value leaves the cover unchanged.
     */
    private void showCaptureStatus(int model) {
        switch (model) {
            case 0:
                setBlockingCover(true, getString(R.string.in_recording));
                break;

            case 1:
                setBlockingCover(true, getString(R.string.in_normal_capturing));
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        CameraSettingItem item = settingItems.get(position);
        // The option list comes from the CameraOptions cache for this key. onReply drops the
        // cached resolution and photo-size lists so that they are fetched again.
        ArrayList<String> items = CameraOptions.getOptions(item.key);
        bundle.putParcelable(CameraSettingItem.EXTRA_ITEM, item);
        bundle.putStringArrayList(CameraSettingItem.EXTRA_OPTIONS, items);
        // The bundle is built first, but disabled rows stop here without any action.
        if (!item.enabled) {
            return;
        }
        // Types 1 and 2 open the value picker, type 4 opens a sub-screen or runs an action, and
        // type 5 is the factory reset. Type 3 switches are handled by the adapter's listener.
        // Types 0, 7 and 8 never arrive here, because isEnabled returns false for them.
        switch (item.type) {
            case 1:
            case 2: {
                // The picker opens only while a camera connection is flagged. Otherwise the
                // connection-failed toast is shown.
                if (AppConfig.cameraConnected) {
                    Intent intent = new Intent(DeviceSettingActivity.this, SettingValueActivity.class);
                    intent.putExtra(SettingValueActivity.EXTRA_SETTING_TYPE, className);
                    intent.putExtra(SettingValueActivity.EXTRA_SETTING_VALUE, bundle);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(DeviceSettingActivity.this, R.string.wifi_connect_failed_desc_default);
                }
                break;
            }
            case 4: {
                if ("camera_clock".equals(item.key)) {
                    // the camera clock is not editable here
                } else if ("sdcard".equals(item.key)) {
                    // The SD card screen opens only when the cached sd_card_status is exactly
                    // insert.
                    if ("insert".equals(SettingsManager.getInstance().getString("sd_card_status"))) {
                        Intent intent = new Intent(this, CameraSDCardActivity.class);
                        startActivity(intent);
                    } else {
                        showToastResId(R.string.sd_card_remove);
                    }
                } else if ("wifi".equals(item.key)) {
                    startActivity(new Intent(this, CameraWifiSettingActivity.class));
                } else if ("other".equals(item.key)) {
                    Intent intent = new Intent(this, DeviceOtherSettingActivity.class);
                    startActivity(intent);
                } else if ("sw_version".equals(item.key)) {
                    Intent intent = new Intent(this, FirmwareUploadActivity.class);
                    startActivity(intent);
                } else if ("btc_delete_all_binded_dev".equals(item.key)) {
                    unbindAllDevices(item);
                } else if ("hw_version".equals(item.key)) {
                    long nowTime = System.currentTimeMillis();
                    // Counts rapid taps. For taps at 1000, 1300, 1600, 1900 and 2200 ms, the first
                    // resets the count to 0 (a long gap from 0), the next three raise it to 1, 2
                    // and 3, and the fifth reaches 4 and wraps back to 0. The check nowTime >
                    // lastHwVersionClick also resets the count when the clock has not moved
                    // forward.
                    if (nowTime > lastHwVersionClick && nowTime - lastHwVersionClick < 500L) {
                        hwVersionTapCount++;
                        if (4 == hwVersionTapCount) {
                            hwVersionTapCount = 0;
                        }
                    } else {
                        hwVersionTapCount = 0;
                    }
                    lastHwVersionClick = nowTime;
                }
                break;
            }
            case 5: {
                // Only the factory reset key has an action among type 5 rows.
                if ("restore_factory_settings".equals(item.key)) {
                    confirmFactoryReset(item);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The reply is ignored, and a failed request shows the unbind-failed toast through message 3.
     * Other outcomes are reported by the btc_delete_all_binded_dev broadcast handled in
     * statusReceiver. The item argument is not read.
     */
    private void unbindAllDevices(CameraSettingItem item) {
        SettingsManager.getInstance().deleteAllBindedDevices(new CameraMessageListener() {
            @Override
            public void onReply(CameraMessage message, JSONObject response) {

            }

            @Override
            public void onError(CameraMessage message, JSONObject response) {
                messageHandler.sendEmptyMessage(3);
            }
        });
    }

    /**
     * Asks for confirmation before a factory reset. The left button only dismisses the dialog, and
     * the right button starts the reset.
     */
    private void confirmFactoryReset(CameraSettingItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.factory_reset_message));
        CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(
                this,
                CustomCenterDialogFragment.class.getName(),
                bundle);
        fragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onLeftClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
            }

            @Override
            public void onRightClick(DialogFragment fragment) {
                // The value is always on, so onEvent would normally skip it as unchanged, but it
                // makes an exception for this key and sends the reset each time.
                item.value = "on";
                EventBus.getDefault().post(new SettingValue(item, className));
                // Local cleanup runs 2 s later unless onError removes this runnable first. A
                // failed reset therefore keeps the stored settings and bindings.
                messageHandler.postDelayed(factoryResetRunnable, 2000L);
                fragment.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment fragment) {

            }
        });
        fragment.showIn(this);
    }

    /**
     * Rows are read straight from settingItems by position, and each getView call inflates a new
     * row view for the item's type.
     */
    private class SettingsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

        @Override
        public int getCount() {
            return settingItems.size();
        }

        @Override
        public Object getItem(int position) {
            return settingItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Header (0), spacer (7) and section title (8) rows are not clickable, which keeps them
         * out of onItemClick.
         */
        @Override
        public boolean isEnabled(int position) {
            CameraSettingItem item = settingItems.get(position);
            int type = item.type;
            if (type == 0 ||
                    type == 7 ||
                    type == 8) {
                return false;
            }

            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            CameraSettingItem item = settingItems.get(position);
            View divider = null;
            // Layout by type: 7 is an empty spacer, 0 is a header, 8 is a section title, 2, 4, 5
            // and 6 share the selector layout, and 3 uses a switch.
            switch (item.type) {
                case 7: {
                    view = View.inflate(DeviceSettingActivity.this, R.layout.widget_setting_empty, null);

                    break;
                }

                case 0: {
                    view = View.inflate(DeviceSettingActivity.this, R.layout.widget_setting_header, null);
                    divider = view.findViewById(R.id.setting_item_divider);
                    TextView textView = (TextView) view.findViewById(R.id.tvName);
                    textView.setText(item.name);
                    break;
                }

                case 8: {
                    view = View.inflate(DeviceSettingActivity.this, R.layout.widget_setting_item_title, null);

                    TextView textView = (TextView) view.findViewById(R.id.tvName);
                    textView.setText(item.name);
                    break;
                }

                case 2:
                case 4:
                case 5:
                case 6: {
                    view = View.inflate(DeviceSettingActivity.this, R.layout.widget_setting_selector, null);
                    divider = view.findViewById(R.id.setting_item_divider);

                    TextView textView = (TextView) view.findViewById(R.id.tvName);
                    textView.setText(item.name);

                    // The factory reset row (type 5) shows only its name, with no value text.
                    if (item.type != 5) {
                        TextView tvValue = (TextView) view.findViewById(R.id.tvValue);
                        // The software version is shown trimmed by StringUtils.extractVersion and
                        // is skipped when the value is null, in which case tvValue keeps its
                        // layout default.
                        if ("sw_version".equals(item.key)
                                && item.value != null) {
                            tvValue.setText(StringUtils.extractVersion(item.value));

                            ImageView ivNew = (ImageView) view.findViewById(R.id.ivNew);
                            if (hasNewFirmware) {
                                ivNew.setVisibility(View.VISIBLE);
                            }
                        } else if ("hw_version".equals(item.key)) {
                            tvValue.setText(item.value);
                        } else {
                            String localizedValue = SettingValueLocalizer.localizeValue(DeviceSettingActivity.this, item.key, item.value);
                            // An auto power off value of off is shown as the "never" string
                            // instead of its localized form.
                            if ("auto_power_off".equals(item.key) && "off".equals(item.value)) {
                                tvValue.setText(R.string.auto_power_off_never);
                            } else {
                                tvValue.setText(localizedValue);
                            }
                        }
                    }

                    // Type 6 rows hide the right arrow, so they look like plain value displays.
                    if (6 == item.type) {
                        View ivRight = view.findViewById(R.id.ivRight);
                        ivRight.setVisibility(View.GONE);
                    }

                    break;
                }

                case 3: {
                    view = View.inflate(DeviceSettingActivity.this, R.layout.widget_setting_switcher, null);
                    divider = view.findViewById(R.id.setting_item_divider);

                    TextView textView = (TextView) view.findViewById(R.id.tvName);
                    TextView comment = (TextView) view.findViewById(R.id.sub_comment);
                    if ("photo_auto_sync".equals(item.key)) {
                        comment.setVisibility(View.VISIBLE);
                        comment.setText(R.string.auto_sync_sub_comment);
                    }
                    textView.setText(item.name);

                    SwitchButton s = (SwitchButton) view.findViewById(R.id.switcher);
                    // Most switches are checked only for the value on. led_mode and
                    // video_output_dev_type use their own values (all enable, tv) and are forced
                    // enabled so that toggling them always posts.
                    if ("on".equals(item.value)) {
                        s.setChecked(true);
                    } else {
                        s.setChecked(false);
                    }

                    if ("led_mode".equals(item.key)) {
                        item.enabled = true;
                        if ("all enable".equals(item.value)) {
                            s.setChecked(true);
                        } else {
                            s.setChecked(false);
                        }
                    }
                    if ("video_output_dev_type".equals(item.key)) {
                        item.enabled = true;
                        if ("tv".equals(item.value)) {
                            s.setChecked(true);
                        } else {
                            s.setChecked(false);
                        }
                    }

                    // The tag carries the item to onCheckedChanged. The listener is attached after
                    // setChecked, so setting the initial state here does not post a change.
                    s.setTag(item);
                    s.setOnCheckedChangeListener(this);
                    break;
                }
            }

            // hide the divider on the last row of each group
            if (null != divider) {
                // The last row is tested first so that get(position + 1) is never read past the
                // end. Otherwise the divider is hidden when the next row is a spacer (7) or a
                // section title (8).
                if ((position == (getCount() - 1)) ? true : (settingItems.get(position + 1).type == 7 ||
                        settingItems.get(position + 1).type == 8)) {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CameraSettingItem item = (CameraSettingItem) buttonView.getTag();
            if ("video_output_dev_type".equals(item.key)) {
                if (item.enabled) {
                    if (isChecked) {
                        item.value = "tv";
                    } else {
                        item.value = "off";
                    }
                    EventBus.getDefault().post(new SettingValue(item, className));
                    AppLogger.logDebugWithTag("debug_event", getClass() + " post SettingItemChangedEvent");
                }
            } else if ("led_mode".equals(item.key)) {
                // led_mode posts only when the switch disagrees with the stored value. For
                // example, when the value is all enable and the switch goes off, it posts all
                // disable, while a check that matches the value posts nothing.
                if (TextUtils.equals("all enable", item.value)) {
                    if (!isChecked) {
                        item.value = "all disable";
                        EventBus.getDefault().post(new SettingValue(item, className));
                    }
                } else {
                    if (isChecked) {
                        item.value = "all enable";
                        EventBus.getDefault().post(new SettingValue(item, className));
                    }
                }
            } else if (item.enabled) {
                if (isChecked) {
                    item.value = "on";
                } else {
                    item.value = "off";
                }
                EventBus.getDefault().post(new SettingValue(item, className));
            } else {
                buttonView.setChecked(false);
                if ("warp_enable".equals(item.key)) {
                    showToastResId(R.string.setting_unsupported_warp_enable);
                } else if ("iq_eis_enable".equals(item.key)) {
                    showToastResId(R.string.setting_unsupported_eis);
                }
            }
        }
    }

    /**
     * Rebuilds the list from cached settings. A row is added only when its key has a non-empty
     * cached value, so keys the camera did not report are left out. The mode section comes first,
     * followed by the camera section, the three fixed navigation rows, a spacer and the reset row.
     */
    private void buildSettingItems() {
        // Clearing first lets this run again after EnabledHolder events and settings reloads
        // without duplicating rows.
        settingItems.clear();
        // Capture and minus-people modes share one photo section. Burst mode lists the same rows
        // except the shutter.
        if (cameraMode == CameraConstants.CameraMode.CaptureMode
                || cameraMode == CameraConstants.CameraMode.MinusPeopleMode) {
            settingItems.add(new CameraSettingItem(getString(R.string.camera_setting_photo_title), "", 8));
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("photo_size"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_photo_size), "photo_size", 2, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("iq_photo_shutter"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.photo_setting_shutter), "iq_photo_shutter", 2, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("photo_flat_color"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_video_flat_color), "photo_flat_color", 3, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("capture_scene"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_photo_shoot_mode), "capture_scene", 2, true));
            }

        } else if (cameraMode == CameraConstants.CameraMode.BurstMode) {
            settingItems.add(new CameraSettingItem(getString(R.string.camera_setting_photo_title), "", 8));
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("photo_size"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_photo_size), "photo_size", 2, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("photo_flat_color"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_video_flat_color), "photo_flat_color", 3, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("capture_scene"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_photo_shoot_mode), "capture_scene", 2, true));
            }

        } else if (cameraMode == CameraConstants.CameraMode.RecordMode) {
            settingItems.add(new CameraSettingItem(getString(R.string.camera_setting_video_title), "", 8));
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("video_resolution"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_video_resolution), "video_resolution", 2, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("video_quality"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_video_bitrate), "video_quality", 2, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("video_flat_color"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_video_flat_color), "video_flat_color", 3, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("video_scene"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_photo_shoot_mode), "video_scene", 2, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("loop_record"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_loop_record), "loop_record", 3));
            }

        } else if (cameraMode == CameraConstants.CameraMode.TimelapseMode) {
            settingItems.add(new CameraSettingItem(getString(R.string.capture_timlapse_mode), "", 8));
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("timelapse_video_resolution"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_video_tlv_resolution), "timelapse_video_resolution", 2, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("timelapse_video_quality"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_video_bitrate), "timelapse_video_quality", 2, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("timelapse_video_duration"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_video_tlv_duration), "timelapse_video_duration", 2, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("video_flat_color"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_video_flat_color), "video_flat_color", 3, true));
            }
            if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("video_scene"))) {
                settingItems.add(new CameraSettingItem(getString(R.string.setting_photo_shoot_mode), "video_scene", 2, true));
            }
        }

        // The camera section is added for every mode, including a null mode.
        settingItems.add(new CameraSettingItem(getString(R.string.camera_setting_camera_title), "", 8));
        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("stitch_mode_set"))) {
            settingItems.add(new CameraSettingItem(getString(R.string.setting_stitch), "stitch_mode_set", 3));
        }
        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("stitch_distance"))) {
            settingItems.add(new CameraSettingItem(getString(R.string.setting_stitch_distance), "stitch_distance", 2));
        }
        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("meter_mode"))) {
            settingItems.add(new CameraSettingItem(getString(R.string.setting_meter_mode), "meter_mode", 2, true));
        }
        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("video_standard"))) {
            settingItems.add(new CameraSettingItem(getString(R.string.setting_video_standard), "video_standard", 2));
        }
        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("led_mode"))) {
            settingItems.add(new CameraSettingItem(getString(R.string.setting_led_mode), "led_mode", 3));
        }
        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("buzzer_volume"))) {
            settingItems.add(new CameraSettingItem(getString(R.string.setting_buzzer_volume), "buzzer_volume", 2));
        }
        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("auto_power_off"))) {
            settingItems.add(new CameraSettingItem(getString(R.string.setting_auto_power_off), "auto_power_off", 2, true));
        }
        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("mic_option"))) {
            settingItems.add(new CameraSettingItem(getString(R.string.setting_mic_option), "mic_option", 3));
        }
        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("sw_version"))) {
            settingItems.add(new CameraSettingItem(getString(R.string.setting_sw_version), "sw_version", 4));
        }
        // SD card, Wi-Fi and other settings are always listed, whatever the cache holds.
        settingItems.add(new CameraSettingItem(getString(R.string.setting_sdcard), "sdcard", 4));
        settingItems.add(new CameraSettingItem(getString(R.string.setting_wifi), "wifi", 4));
        settingItems.add(new CameraSettingItem(getString(R.string.setting_other), "other", 4));
        settingItems.add(new CameraSettingItem("", "", 7));
        settingItems.add(new CameraSettingItem(getString(R.string.setting_restore_factory_settings), "restore_factory_settings", 5, true));

        // The adapter is null once onDestroy has run, and a rebuild queued by runOnUiThread can
        // run after that.
        if (settingsAdapter != null) {
            settingsAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEvent(EnabledHolder event) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (blockingCover == null) {
                    return;
                }
                setBlockingCover(false, null);
                if (event.getEnabled()) {
                    buildSettingItems();
                }
            }
        });

    }

    @Subscribe
    public void onEvent(SettingValue event) {
        AppLogger.logDebugWithTag("debug_event", DeviceSettingActivity.this.getClass() + " recevied SettingItemChangedEvent");
        CameraSettingItem item = event.getItem();
        // Both item.key and item.value must be non-null here, because the String copy constructor
        // does not accept null.
        String option = new String(item.key);
        String value = new String(item.value);
        // Recorded before the target check, so changes aimed at other screens are counted too.
        StatisticsFacade.onResult(this, "CameraSetting_KeyValue", option + "_" + value);
        if (className.equals(event.getTarget())) {
            // Items missing from the list stop here after being counted, as does the clock item
            // from syncCameraClock, since no camera_clock row is built.
            int index = settingItems.indexOf(item);
            if (index != -1) {
                String current = SettingsManager.getInstance().getString(option);
                if (current != null && current.equals(value)
                        && !"restore_factory_settings".equals(item.key)) {
                    return;
                } else {
                    // The value is cached before it is sent, so the redrawn row shows the new
                    // value even before the camera replies.
                    SettingsManager.getInstance().putString(option, value);
                    SettingsManager.getInstance().sendSetting(option, value, this);
                }
                // Removing and reinserting at the same index puts the event's item object in the
                // list in place of the one found by indexOf.
                settingItems.remove(index);
                settingItems.add(index, item);
                settingsAdapter.notifyDataSetChanged();

                // Settings that need the camera to finish cover the screen with no text. If no
                // reply or error cancels it, timeoutRunnable clears the cover 15 s later and shows
                // the timeout toast.
                if (item.needsWait) {
                    setBlockingCover(true, "");
                    messageHandler.postDelayed(timeoutRunnable, 15000L);
                }
                // A shutter change is broadcast as SettingsChangedEvent so that other listeners
                // reload their settings.
                if ("iq_photo_shutter".equals(option)) {
                    EventBus.getDefault().post(new SettingsChangedEvent());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Reports the stay in milliseconds. It then cancels the pending timeout and nulls the
        // handler, so onReply and onError that arrive later see null and skip handler work.
        super.onDestroy();
        long endTime = System.currentTimeMillis();
        if (startTime != -1 && endTime > startTime) {
            StatisticsFacade.onResultWithValue(this, "CameraSetting_ResidenceTime", (int) (endTime - startTime));
        }
        settingsAdapter = null;
        messageHandler.removeCallbacks(timeoutRunnable);
        messageHandler = null;
        unregisterReceiver(statusReceiver);
    }

    private void syncCameraClock() {
        // Sends the phone's current time as camera_clock straight to the camera, since the clock
        // row is not listed, and also posts it as a SettingValue.
        CameraSettingItem item = new CameraSettingItem(getResources().getString(R.string.setting_camera_clock), "camera_clock", 4, false);
        // The phone's current time in milliseconds, formatted by TimeUtil.formatTime, becomes the
        // clock value.
        item.value = TimeUtil.formatTime(new Date().getTime());
        SettingsManager.getInstance().sendSetting(item.key, item.value, this);
        EventBus.getDefault().post(new SettingValue(item, className));
        AppLogger.logDebugWithTag("debug_event", DeviceSettingActivity.this.getClass() + " post SettingItemChangedEvent");
    }

    @Override
    public void onReply(CameraMessage message, JSONObject response) {
        AppLogger.logDebugWithTag("debug", "------------------- onReceiveMessage = " + response);
        // After onDestroy the handler is null, so only the cover is hidden.
        if (messageHandler == null) {
            setBlockingCover(false, null);
            return;
        }
        messageHandler.removeCallbacks(timeoutRunnable);
        // The setting name comes from the request's type param, while related and msg_id come from
        // the reply. optInt returns 0 for either one when it is missing.
        String name = (String) message.getParam("type");
        int related = response.optInt("related");
        int id = response.optInt("msg_id");

        if ("video_standard".equals(name)) {
            // A new video standard drops the cached resolution option lists, so the pickers fetch
            // new choices, and then the cover is hidden.
            CameraOptions.removeOptions("video_resolution");
            CameraOptions.removeOptions("timelapse_video_resolution");
        } else if (("stitch_mode_set".equals(name) && related > 0)
                || "capture_scene".equals(name)
                || "video_scene".equals(name)) {
            SettingsManager.getInstance().refreshAllSettings(this);
            return;
        } else {
            if (3 == id) {
                // cached option lists are outdated, reload them from the reply
                CameraOptions.removeOptions("video_resolution");
                CameraOptions.removeOptions("timelapse_video_resolution");
                CameraOptions.removeOptions("photo_size");
                // Replaces the cached values with the reply's param array. The rows are rebuilt on
                // the UI thread because both the list and the adapter are changed.
                SettingsManager.saveSettings(response.optJSONArray("param"));
                EventBus.getDefault().post(new SettingsChangedEvent());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buildSettingItems();
                    }
                });

            } else if ("video_resolution".equals(name)
                    || "timelapse_video_resolution".equals(name)) {
                SettingsManager.getInstance().refreshAllSettings(this);
                return;
            } else if ("stitch_distance".equals(name)) {
                // After a stitch distance change, the panorama parameters are requested again. The
                // reply whose msg_id matches the branch below stores them.
                SettingsManager.getInstance().requestPanoParamsCore(this);
                return;
            } else if (268505089 == id) {
                // fisheye panorama parameters
                SettingsManager.getInstance().putString("fisheye_panoparams_core", String.valueOf(response));
                EventBus.getDefault().post(new UpdateParamsEvent());
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBlockingCover(false, null);
            }
        });
    }

    @Override
    public void onError(CameraMessage message, JSONObject response) {
        if (messageHandler == null) {
            return;
        }
        messageHandler.removeCallbacks(timeoutRunnable);
        messageHandler.removeCallbacks(factoryResetRunnable);

        if (3 == message.getCommand()
                && response != null
                && (response.optInt("rval") == -21)) {
            SettingsManager.getInstance().refreshAllSettings(this);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBlockingCover(false, null);
                    showToastResId(R.string.set_failed);
                }
            });
        }
    }

    /**
     * Always posts to the UI thread, so the receiver, EventBus handlers and camera replies can
     * call it from any thread. Showing the cover sets its text, which may be empty, and hiding it
     * clears the text.
     */
    private void setBlockingCover(final boolean show, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    blockingCover.setVisibility(View.VISIBLE);
                    infoText.setText(text);
                } else {
                    blockingCover.setVisibility(View.GONE);
                    infoText.setText("");
                }

            }
        });

    }

    /**
     * Posted for 15 s by onEvent for settings that need a wait. Every reply or error removes it,
     * so it runs only when the camera stays silent.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            setBlockingCover(false, null);
            showToastResId(R.string.setting_timeout);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. The same
     * handler carries the delayed timeout and reset runnables.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes 3 to 7 each show one toast: 3 is unbind failed, 4 is unbind succeeded,
            // 5 is already unbound, 6 is setting timeout, and 7 is unbinding timeout. Other codes
            // are ignored.
            switch (msg.what) {
                case 3:
                    Toast.makeText(DeviceSettingActivity.this, R.string.unbind_bluetooth_failed, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(DeviceSettingActivity.this, R.string.unbind_bluetooth_succeeded, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(DeviceSettingActivity.this, R.string.unbind_bluetooth_unbinded, Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(DeviceSettingActivity.this, R.string.setting_timeout, Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    Toast.makeText(DeviceSettingActivity.this, R.string.bluetooth_unbinding_timeout, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Runs 2 s after the reset is confirmed. It clears cached settings and removes the camera
     * entry and binding for the Wi-Fi network the phone is on at that moment (BSSID for the store,
     * SSID for the binding). It then opens CameraActivity and closes this screen.
     */
    private Runnable factoryResetRunnable = new Runnable() {
        @Override
        public void run() {
            ToastUtils.showToast(getBaseContext(), R.string.factory_reset_success_message);
            SettingsManager.getInstance().clearSettings();
            BindingManager binder = new BindingManager(DeviceSettingActivity.this);
            SportsCameraStore.getInstance(DeviceSettingActivity.this).removeById(WifiUtils.getWifiBssid(getApplicationContext()));
            binder.removeBinding(WifiUtils.getWifiSsid(getApplicationContext()));
            Intent intent = new Intent(DeviceSettingActivity.this, CameraActivity.class);
            startActivity(intent);
            finish();
        }
    };
}
