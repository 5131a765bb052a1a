/*
 * Shows a list of device details and action rows for the camera, and applies changes to the
 * camera's settings. The list stays empty behind a progress indicator until an answer for the
 * "camera_clock" listener registered in onCreate reaches onReply or onError, which rebuild
 * settingItems on the main thread. SettingItemAdapter then draws each row according to its item
 * type. Switch toggles and the clock dialog post SettingValue events on EventBus, targeted at
 * className. onEvent stores those values and sends them to the camera through SettingsManager,
 * with this activity as the listener for the answer.
 */
package com.briralin.camera.ui.camera.controller.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.model.SettingValue;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.CameraOptions;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.SettingValueLocalizer;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.camera.controller.widget.CameraSettingItem;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.main.widget.switchbutton.SwitchButton;
import com.briralin.camera.ui.setting.update.CameraLogDownloader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceOtherSettingActivity extends CameraSettingBaseActivity implements AdapterView.OnItemClickListener, CameraMessageListener {
    /**
     * Used as the EventBus target of every SettingValue this screen posts, and compared in
     * onEvent, so that only events addressed to this screen are applied here.
     */
    private final String className = DeviceOtherSettingActivity.class.getName();
    private CustomTitleBar titleBar;
    private ListView listView;


    private SettingItemAdapter adapter;
    /**
     * Rows shown by the adapter, in display order. Positions in onItemClick and getView index
     * straight into this list, so it is only changed on the main thread and followed by
     * notifyDataSetChanged.
     */
    private List<CameraSettingItem> settingItems = new ArrayList<>();
    /**
     * Latest clock text, taken from a command 1 reply or set by the clock dialog. While it is
     * empty, the clock row falls back to the stored "camera_clock" setting.
     */
    private String cameraClockValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_other_setting);


        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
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

        listView = (ListView) findViewById(R.id.listView);
        adapter = new SettingItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Stays up until onReply or onError dismisses it, so those two callbacks must always end
        // it.
        showProgress("");
        // Replies for the clock key arrive in this activity's onReply and onError. Those two
        // methods are also the only callers of buildSettingItems, so the list fills only after
        // that answer.
        SettingsManager.getInstance().registerListener("camera_clock",this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the whole row list from the current stored settings. It can be called from the
     * camera connection's thread.
     */
    private void buildSettingItems() {
        // When called off the main thread, it re-posts itself to the main thread and returns, so
        // settingItems is never cleared while the ListView is reading it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildSettingItems();
                }
            });
            return;
        }
        settingItems.clear();

        // Blank spacer above the setting items
        settingItems.add(new CameraSettingItem("", "", 7));
        // The hardware version and serial number rows appear only when those stored strings are
        // non-empty. With both present, the list is spacer, hw_version, serial_number,
        // camera_clock, download_camera_log (five rows); with neither, it has three rows.
        if (! TextUtils.isEmpty(SettingsManager.getInstance().getString("hw_version"))) {
            settingItems.add(new CameraSettingItem(
                    getString(R.string.setting_hw_version),
                    "hw_version",
                    6));
        }
        if (! TextUtils.isEmpty(SettingsManager.getInstance().getString("serial_number"))) {
            settingItems.add(new CameraSettingItem(
                    getString(R.string.setting_sn),
                    "serial_number",
                    6));
        }


        //update the clock
        settingItems.add(new CameraSettingItem(getString(R.string.setting_camera_clock),
                "camera_clock",
                4));

        //download the log
        settingItems.add(new CameraSettingItem(
                getString(R.string.setting_download_camera_log),
                "download_camera_log",
                4));


        // At this point the code is already on the main thread, so runOnUiThread runs the refresh
        // at once rather than queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Dispatches a tap by item type, and only for items whose enabled flag is set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        CameraSettingItem settingItem = settingItems.get(position);
        // The bundle, with the item and its option list from CameraOptions, is built for every tap
        // but is only used by the SettingValueActivity branch.
        ArrayList<String> startupSettingValues = CameraOptions.getOptions(settingItem.key);
        bundle.putParcelable(CameraSettingItem.EXTRA_ITEM, settingItem);
        bundle.putStringArrayList(CameraSettingItem.EXTRA_OPTIONS, startupSettingValues);

        if (settingItem.enabled) {
            switch (settingItem.type) {
                // Option rows open the value picker only while AppConfig reports the camera as
                // connected; otherwise a connection-failed toast is shown and nothing else
                // happens.
                case 1:
                case 2:
                    // option lists are edited in SettingValueActivity
                    if (AppConfig.cameraConnected) {
                        Intent intent = new Intent(this, SettingValueActivity.class);
                        // The picker receives className as its setting type.
                        intent.putExtra(SettingValueActivity.EXTRA_SETTING_TYPE, className);
                        intent.putExtra(SettingValueActivity.EXTRA_SETTING_VALUE, bundle);
                        startActivity(intent);
                    } else {
                        ToastUtils.showToast(this, R.string.wifi_connect_failed_desc_default);
                    }
                    break;
                // Action rows are told apart by key: the clock row opens a confirmation dialog,
                // and the log row starts a download.
                case 4:
                    // clickable action
                    if ("camera_clock".equals(settingItem.key)) {
                        showClockDialog(settingItem);
                    } else if ("download_camera_log".equals(settingItem.key)) {
                        downloadCameraLog();
                    }
                    StatisticsFacade.onResult(this, "CameraSetting_KeyValue", "sync_clock");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds each row's view from its CameraSettingItem and turns switch changes into SettingValue
     * events. Views are inflated fresh on every call, and convertView is not reused.
     */
    private class SettingItemAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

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
         * Header (0), type 8 and spacer (7) rows report as disabled, so the ListView does not make
         * them clickable or deliver taps for them.
         */
        @Override
        public boolean isEnabled(int position) {
            CameraSettingItem settingItem = (CameraSettingItem) getItem(position);
            return !(settingItem.type == 0
                    || settingItem.type == 8
                    || settingItem.type == 7);
        }

        /**
         * Picks a layout by item type and fills the name. For types 2, 4 and 6 it also fills the
         * value text; for the selector-based row types it also handles the divider. A type outside
         * the listed cases leaves ret null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = null;
            View divider = null;
            TextView tvName;
            CameraSettingItem settingItem = (CameraSettingItem) getItem(position);
            String settingName = settingItem.name;

            switch (settingItem.type) {
                case 0:
                    // header
                    ret = View.inflate(DeviceOtherSettingActivity.this, R.layout.widget_setting_header, null);
                    divider = ret.findViewById(R.id.setting_item_divider);
                    TextView tvHeader = (TextView) ret.findViewById(R.id.tvName);
                    tvHeader.setText(settingName);
                    break;
                case 7:
                    // blank spacer
                    ret = View.inflate(DeviceOtherSettingActivity.this, R.layout.widget_setting_empty, null);
                    break;
                case 2:
                    ret = View.inflate(DeviceOtherSettingActivity.this, R.layout.widget_setting_selector, null);
                    divider = ret.findViewById(R.id.setting_item_divider);
                    tvName = (TextView) ret.findViewById(R.id.tvName);
                    tvName.setText(settingName);
                    break;
                case 4:
                    ret = View.inflate(DeviceOtherSettingActivity.this, R.layout.widget_setting_selector, null);
                    divider = ret.findViewById(R.id.setting_item_divider);
                    tvName = (TextView) ret.findViewById(R.id.tvName);
                    tvName.setText(settingName);
                    break;
                case 5:
                    ret = View.inflate(DeviceOtherSettingActivity.this, R.layout.widget_setting_selector, null);
                    divider = ret.findViewById(R.id.setting_item_divider);
                    tvName = (TextView) ret.findViewById(R.id.tvName);
                    tvName.setText(settingName);
                    break;
                case 3:
                    // on/off switcher
                    ret = View.inflate(DeviceOtherSettingActivity.this, R.layout.widget_setting_switcher, null);
                    divider = ret.findViewById(R.id.setting_item_divider);
                    tvName = (TextView) ret.findViewById(R.id.tvName);
                    tvName.setText(settingName);

                    SwitchButton switcher = (SwitchButton) ret.findViewById(R.id.switcher);
                    // Any value other than exactly "on", including null, shows the switch as off.
                    if ("on".equals(settingItem.value)) {
                        switcher.setChecked(true);
                    } else {
                        switcher.setChecked(false);
                    }
                    // The item is stored as the tag so that onCheckedChanged can find which
                    // setting the switch belongs to.
                    switcher.setTag(settingItem);
                    switcher.setOnCheckedChangeListener(this);
                    break;
                case 6:
                    // static text
                    ret = View.inflate(DeviceOtherSettingActivity.this, R.layout.widget_setting_selector, null);
                    divider = ret.findViewById(R.id.setting_item_divider);
                    tvName = (TextView) ret.findViewById(R.id.tvName);
                    tvName.setText(settingName);
                    break;
            }

            //show description
            if (settingItem.type == 2 || settingItem.type == 4 || settingItem.type == 6) {
                TextView tvValue = (TextView) ret.findViewById(R.id.tvValue);
                // The clock row prefers cameraClockValue and falls back to the stored setting. The
                // log row shows the last download time. Every other row shows its value localized
                // by SettingValueLocalizer.
                if ("camera_clock".equals(settingItem.key)) {
                    tvValue.setText(TextUtils.isEmpty(cameraClockValue)?SettingsManager.getInstance().getString("camera_clock"):cameraClockValue);
                } else if("download_camera_log".equals(settingItem.key)) {
                    showLastDownloadTime(tvValue);
                } else {
                    tvValue.setText(SettingValueLocalizer.localizeValue(DeviceOtherSettingActivity.this, settingItem.key, settingItem.value));
                }

                if (6 == settingItem.type) {
                    // if the setting is a static text, hide the '>' icon
                    View mIvRight = ret.findViewById(R.id.ivRight);
                    mIvRight.setVisibility(View.GONE);
                }
            }

            //hide the divider on the last item and before a blank spacer
            if (null != divider) {
                // The last row, and any row directly above a spacer, hides its divider. The first
                // test short-circuits, so position + 1 is never read past the end. For example,
                // with five rows, row 4 hides its divider by the first test. The spacer's layout
                // looks up no divider, so it is skipped.
                if (position == getCount() - 1
                        || settingItems.get(position + 1).type == 7) {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
            return ret;
        }

        /**
         * A toggle on an enabled item records "on" or "off" and posts the change to onEvent. For a
         * disabled item, the switch is forced back off and nothing is posted.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CameraSettingItem item = (CameraSettingItem) buttonView.getTag();
            if (item.enabled) {
                if (isChecked) {
                    item.value = "on";
                } else {
                    item.value = "off";
                }
                EventBus.getDefault().post(new SettingValue(item, className));
            } else {
                buttonView.setChecked(false);
            }
        }
    }

    /**
     * Requests the camera's rtos.log and passes the reply's rem_size to downloadLog. The progress
     * indicator stays up until a listener outcome or onError dismisses it.
     */
    private void downloadCameraLog() {
        showProgress(getString(R.string.progress_downloading_camera_log));
        // Asks for the camera's log file with both numeric arguments set to 0. The reply's
        // rem_size is taken as the size to download.
        SettingsManager.getInstance().fetchFile("/tmp/SD0/yi_v10_log/rtos.log", 0L, 0L, new CameraMessageListener() {
            @Override
            public void onReply(CameraMessage message, JSONObject data) {
                {
                    try {
                        // A reply without a numeric rem_size throws JSONException, which ends in
                        // the same failure toast as onError.
                        CameraLogDownloader.getInstance().downloadLog(DeviceOtherSettingActivity.this
                                , data.getLong("rem_size")
                                , new CameraLogDownloader.LogDownloadListener() {

                                    @Override
                                    public void onProgress(int progress) {

                                    }

                                    @Override
                                    public void onSuccess() {
                                        // Every downloader outcome closes the progress indicator
                                        // on the UI thread. Only success also refreshes the list,
                                        // so that the log row reads the last download time again.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgress();
                                                ToastUtils.showToast(DeviceOtherSettingActivity.this, R.string.download_success);
                                                if (adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgress();
                                                ToastUtils.showToast(DeviceOtherSettingActivity.this, R.string.download_fail);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onRecentlyDownloaded() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgress();
                                                ToastUtils.showToast(DeviceOtherSettingActivity.this, R.string.already_downloaded);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onTooLarge() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgress();
                                                ToastUtils.showToast(DeviceOtherSettingActivity.this, R.string.camera_log_too_big);
                                            }
                                        });
                                    }
                                }
                        );
                    } catch (JSONException e) {
                        // Logs the parse failure, closes the progress indicator and reports
                        // failure on the UI thread.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                ToastUtils.showToast(DeviceOtherSettingActivity.this, R.string.download_fail);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(CameraMessage message, JSONObject data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        ToastUtils.showToast(DeviceOtherSettingActivity.this, R.string.download_fail);
                    }
                });
            }
        });
    }

    /**
     * Shows the saved last download time. When the saved time is empty, the TextView keeps
     * whatever text it already had.
     */
    private void showLastDownloadTime(TextView tv) {
        String time = ProfilePrefs.getInstance().getString("last_camera_log_download_time");
        if (!time.isEmpty()) {
            tv.setText(time);
        }
    }

    /**
     * Asks for confirmation before setting the camera's clock. Cancelling or the left button
     * changes nothing.
     */
    private void showClockDialog(CameraSettingItem settingItem) {
        if (null == settingItem) return;
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.set_camera_clock_message));
        CustomCenterDialogFragment fragment = (CustomCenterDialogFragment) Fragment.instantiate(this, CustomCenterDialogFragment.class.getName(), bundle);
        final CameraSettingItem finalSettingItem = settingItem;
        fragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onLeftClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
            }

            @Override
            public void onRightClick(DialogFragment fragment) {
                // The right button takes the phone's current time, formats it with TimeUtil and
                // stores it on the item and in cameraClockValue. It then posts it to onEvent,
                // which sends it to the camera.
                cameraClockValue = TimeUtil.formatTime((new Date()).getTime());
                finalSettingItem.value = cameraClockValue;
                EventBus.getDefault().post(new SettingValue(finalSettingItem, className));
                AppLogger.logDebugWithTag("debug_event", getClass() + " post SettingItemChangedEvent", new Object[0]);
                fragment.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment dlgFragment) {
            }
        });
        fragment.showIn(this);
    }


    /**
     * Applies a SettingValue posted by this screen: it stores the value, sends it to the camera
     * and refreshes the list. Events targeted at another screen are ignored.
     */
    @Subscribe
    public void onEvent(SettingValue event) {
        AppLogger.logDebugWithTag("debug_event", getClass() + " recevied SettingItemChangedEvent", new Object[0]);
        CameraSettingItem settingItem = event.getItem();
        // Copies the key and value as new strings before they are stored and sent.
        String key = new String(settingItem.key);
        String value = new String(settingItem.value);
        if (className.equals(event.getTarget())) {
            int index = settingItems.indexOf(settingItem);
            String prevValue = SettingsManager.getInstance().getString(key);
            // A value is sent only if it differs from the stored one or nothing is stored yet.
            // "restore_factory_settings" is always sent. For example, stored "off" with incoming
            // "on" is sent, while a second "on" is skipped and no camera answer is expected.
            if (prevValue == null || !prevValue.equals(value) || "restore_factory_settings".equals(settingItem.key)) {
                // The value is stored before it is sent to the camera, so the row shows it even if
                // applying fails. The camera's answer comes back to onReply or onError here.
                SettingsManager.getInstance().putString(key, value);
                SettingsManager.getInstance().sendSetting(key, value, this);
                // The item is removed and re-inserted at its own index, which keeps its position,
                // and the refresh runs on the UI thread because the event may arrive on another
                // thread.
                settingItems.remove(index);
                settingItems.add(index, settingItem);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }


    /**
     * Camera answers arrive on the connection's thread; the progress dialog is a fragment of this
     * screen, so it is closed on the UI thread.
     */
    private void dismissOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });
    }

    /**
     * Handles both the clock answer and answers to settings sent from onEvent. Each answer closes
     * the progress indicator.
     */
    @Override
    public void onReply(CameraMessage message, JSONObject object) {
        dismissOnUiThread();
        if (message.getCommand() == 1) {
            // optString returns "" when "param" is absent, and then the clock row falls back to
            // the stored setting.
            cameraClockValue = object.optString("param");
            buildSettingItems();
        } else {
            // Any command other than 1 is reported as a successful setting change.
            ToastUtils.showToast(getApplicationContext(), getString(R.string.setting_success));
        }
    }

    @Override
    public void onError(CameraMessage message, JSONObject data) {
        dismissOnUiThread();
        // A failed clock answer still builds the list, so the screen does not stay empty; the
        // clock row then shows the stored setting. Other failures show a failure toast.
        if (message.getCommand() == 1) {
            buildSettingItems();
        } else {
            ToastUtils.showToast(getApplicationContext(), getString(R.string.setting_failed));
        }
    }
}
