/*
 * Shows the saved networks held by the LiveWifiManager singleton, lets the user pick, add, edit or
 * delete one, and returns the chosen SSID to the caller as the activity result. onCreate reads the
 * caller's current SSID, registers a listener, starts a scan once location permission is granted,
 * builds the list and may offer the device's present Wi-Fi or hotspot if it is not saved. Tapping
 * a row checks that the network can be used, compares it with the network the device is on, and
 * then either finishes with RESULT_OK or asks about switching. Opening a hotspot is asynchronous:
 * openHotspot sets waitingForAp and posts a 6 s timeout, and the wait ends in either the
 * listener's connection callback or the timeout handler, whichever comes first.
 */
package com.briralin.camera.ui.live.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.dao.wifi.WifiInfo2;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.permissions.PermissionSettingsDialog;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.community.animator.ListItemAnimator;
import com.briralin.camera.ui.live.fragment.LiveNetworkInfoFragment;
import com.briralin.camera.ui.live.module.LiveWifiInfo;
import com.briralin.camera.ui.live.module.LiveWifiManager;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomBottomDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import java.util.List;

public class LiveNetInfoActivity extends BaseActivity {

    /**
     * Bound in setupRecyclerView; the adapter below reads its rows straight from LiveWifiManager
     * rather than holding its own copy.
     */
    public RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private NetworkListAdapter networkAdapter;
    /**
     * The one selection tick currently shown, so markSelectedItem can hide it before showing
     * another; null until the first row is marked.
     */
    private ImageView selectedIcon;

    /**
     * Set only by autoSelectCurrentNetwork; stays null when the device has neither a hotspot on
     * nor a Wi-Fi connection, which suppresses the "use current network" dialog.
     */
    private String currentNetworkName;
    private boolean currentIsWifi;
    /**
     * The SSID to return. It starts from the caller's "current_networks" extra, is replaced on
     * each row tap and is cleared when that network is deleted; onBackPressed returns it only
     * while it is non-empty.
     */
    private String currentNetworks;
    /**
     * Becomes true after any delete and is reported to the caller only on the back path taken with
     * no selection (result code 1010).
     */
    private boolean hasDeleted = false;

    private LiveWifiManager.LiveWifiListener wifiListChangeListener = new LiveWifiManager.LiveWifiListener() {
        @Override
        public void onWifiListChanged(List<LiveWifiInfo> wifiInfoList) {
            // The listener is registered in onCreate before setupRecyclerView creates the adapter,
            // so an early callback may find it still null.
            if (networkAdapter != null) {
                networkAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
            // Acts only while a hotspot-open request is pending and the hotspot is on and
            // connected. Removing the queued timeout keeps handleApOpenResult from running later
            // and opening the form a second time.
            if (waitingForAp && WifiUtils.isWifiApEnabled(LiveNetInfoActivity.this) && isConnected) {
                delayHandler.removeMessages(timeoutMessageWhat);
                waitingForAp = false;
                dismissProgress();
                showNetworkInfoFragment(false);
            }
        }
    };

    /**
     * True from openHotspot until the hotspot is confirmed on; both onConnectionChanged and
     * handleApOpenResult test or clear it.
     */
    private boolean waitingForAp = false;
    /**
     * 6000 ms: how long openHotspot waits for a connection callback before checking the hotspot
     * state itself.
     */
    private final int apOpenTimeoutMs = 1000 * 6;
    private final int timeoutMessageWhat = 100;

    /**
     * Created with no Looper argument while the activity is built on the main thread, so the
     * timeout message is handled there and may touch views.
     */
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case timeoutMessageWhat:
                    handleApOpenResult();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_net_info);
        // May be null when the caller passes nothing; every later use goes through TextUtils or
        // equals calls that accept null.
        currentNetworks = getIntent().getStringExtra("current_networks");
        LiveWifiManager.getInstance().setCurrentSsid(currentNetworks);
        // Must be matched by removeListener in onDestroy, or the singleton would keep this
        // activity reachable after it closes.
        LiveWifiManager.getInstance().addListener(wifiListChangeListener);
        // The scan starts only if both location permissions are already held; otherwise the system
        // prompt is shown and no scan starts from here.
        requestLocationAndScan();
        initTitleBar();
        setupRecyclerView();
        // Runs after setupRecyclerView so that its notifyDataSetChanged reaches a live adapter.
        autoSelectCurrentNetwork();
        findViewById(R.id.tvAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddOptionDialog();
            }
        });
    }

    /**
     * Request code 124 ties this method to the requestPermissions call below and to the settings
     * dialog in onPermissionsDenied.
     */
    @PermissionRequest(requestCode = 124)
    private void requestLocationAndScan() {
        boolean hasPermission = EasyPermissions.hasPermissions(this,
                new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        if (hasPermission) {
            AppLogger.appendToLogFile("debug_wifi", "startScanAndConn on CameraConnectActivity");
            startWifiScan();
        } else {
            EasyPermissions.requestPermissions(this, this.getString(R.string.rationale_location),
                    124, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Shown only for a permanent denial; a plain denial leaves the screen without a scan
            // and without a further prompt.
            new PermissionSettingsDialog.Builder(this, this.getString(R.string.rationale_ask_again))
                    .setTitle(this.getString(R.string.title_settings_dialog))
                    .setPositiveText(this.getString(R.string.setting))
                    .setNegativeButton(this.getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(124)
                    .build()
                    .show();
        }
    }

    private void startWifiScan() {
        LiveWifiManager.getInstance().startScanning();
    }

    /**
     * Besides unregistering and stopping the scan, it drops any pending hotspot timeout so
     * handleApOpenResult cannot fire after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LiveWifiManager.getInstance().removeListener(wifiListChangeListener);
        LiveWifiManager.getInstance().stopScanning();
        delayHandler.removeMessages(timeoutMessageWhat);
    }

    private void initTitleBar() {
        CustomTitleBar titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onMiddleClick() {
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    /**
     * super.onBackPressed is not called; each branch sets a result and finishes by itself. With a
     * selection the result is RESULT_OK plus the SSID; without one it is 1010 plus the
     * "has_deleted" flag.
     */
    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(currentNetworks)) {
            returnSelectedNetwork(currentNetworks);
        } else {
            Intent i = new Intent();
            i.putExtra("has_deleted", hasDeleted);
            setResult(1010, i);
            finish();
        }
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setHasFixedSize(true);
        // The guard keeps one adapter for the activity's lifetime even if this method runs again.
        if (networkAdapter == null) {
            networkAdapter = new NetworkListAdapter(this);
            recyclerView.setAdapter(networkAdapter);
        }
    }

    /**
     * 根据当前拿到的信号信息，判断当前连接信息
     */
    private void autoSelectCurrentNetwork() {
        if (!LiveWifiManager.getInstance().containsSsid(currentNetworks)) {
            if (WifiUtils.isWifiApEnabled(getApplicationContext())) {
                currentNetworkName = WifiUtils.getWifiApSsid(getApplicationContext());
                currentIsWifi = false;
            } else if (WifiUtils.isConnectedToOtherWifi(getApplicationContext())) {
                currentNetworkName = WifiUtils.getWifiSsid(getApplicationContext());
                currentIsWifi = true;
            }
            if (currentNetworkName != null) {
                showUseCurrentNetworkDialog(currentIsWifi, currentNetworkName);
            }
        }
        // Refreshes whatever the scan or the caller's SSID changed before the list was first
        // drawn.
        if (networkAdapter != null) {
            networkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside; the right button opens the add form with
     * the type already chosen, and the left button only closes the dialog.
     */
    private void showUseCurrentNetworkDialog(final boolean isWifi, final String ssid) {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.live_current_networks_unsaved, ssid));
        CustomCenterDialogFragment switchNetworkFragment = (CustomCenterDialogFragment)
                CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), args);
        switchNetworkFragment.setCancelable(false);
        switchNetworkFragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
                StatisticsFacade.onResult(LiveNetInfoActivity.this, "LiveNetworkEvent", "useCurrent");
                showNetworkInfoFragment(isWifi);
            }

            @Override
            public void onLeftClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment fragment) {

            }
        });
        switchNetworkFragment.showIn(this);
    }

    /**
     * 设置wifi名称和密码
     */
    private void showNetworkInfoFragment(boolean isWifi) {
        StatisticsFacade.onEventWithKey(LiveNetInfoActivity.this, "LiveNetworkEvent",
                "addOption", isWifi ? "addWifi" : "addHotspot");
        Bundle args = new Bundle();
        args.putBoolean("is_wifi", isWifi);
        LiveNetworkInfoFragment networkInfoFragment = (LiveNetworkInfoFragment)
                LiveNetworkInfoFragment.instantiate(LiveNetInfoActivity.this, LiveNetworkInfoFragment.class.getName(), args);
        networkInfoFragment.setOnWifiSavedListener(new LiveNetworkInfoFragment.OnWifiSavedListener() {
            @Override
            public void onWifiSaved(WifiInfo2 wifiInfo2) {
                StatisticsFacade.onResult(LiveNetInfoActivity.this, "LiveNetworkEvent", "save");
                returnSavedNetwork(wifiInfo2);
            }
        });
        networkInfoFragment.showIn(LiveNetInfoActivity.this);
    }

    /**
     * Wifi或者热点网络选项
     */
    private void showAddOptionDialog() {
        Bundle args = new Bundle();
        args.putString("right_button", getString(R.string.live_net_ap));
        args.putString("left_button", getString(R.string.live_net_wifi));
        CustomBottomDialogFragment addOptionFragment = (CustomBottomDialogFragment)
                CustomBottomDialogFragment.instantiate(LiveNetInfoActivity.this, CustomBottomDialogFragment.class.getName(), args);
        addOptionFragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();

                if (!WifiUtils.isWifiApEnabled(getApplicationContext())) {
                    showApUnopenedDialog();
                } else {
                    showNetworkInfoFragment(false);
                }

            }

            @Override
            public void onLeftClick(DialogFragment fragment) {//wifi
                fragment.dismissAllowingStateLoss();
                showNetworkInfoFragment(true);
            }

            @Override
            public void onCancelled(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
            }
        });
        addOptionFragment.showIn(LiveNetInfoActivity.this);
    }

    /**
     * 保存wifi网络信息后，返回wifi信息
     */
    private void returnSavedNetwork(WifiInfo2 wifiInfo2) {
        returnSelectedNetwork(wifiInfo2.getWifiName());
    }

    /**
     * 修改wifi密码
     */
    private void showEditNetworkFragment(LiveWifiInfo info) {
        Bundle args = new Bundle();
        args.putBoolean("is_edit", true);
        args.putString("wifi_ssid", info.ssid);
        args.putString("wifi_pwd", info.password);
        args.putString("wifi_mac", info.wifiMac);
        args.putBoolean("is_wifi", info.wifiType == 0);
        LiveNetworkInfoFragment networkInfoFragment = (LiveNetworkInfoFragment)
                LiveNetworkInfoFragment.instantiate(LiveNetInfoActivity.this, LiveNetworkInfoFragment.class.getName(), args);
        networkInfoFragment.setOnWifiSavedListener(new LiveNetworkInfoFragment.OnWifiSavedListener() {
            @Override
            public void onWifiSaved(WifiInfo2 wifiInfo2) {
                returnSavedNetwork(wifiInfo2);
            }
        });
        networkInfoFragment.showIn(LiveNetInfoActivity.this);
    }

    /**
     * 将选中的wifi返回并进行相应的操作
     */
    private void returnSelectedNetwork(String ssid) {
        StatisticsFacade.onResult(this, "LiveNetworkEvent",
                WifiUtils.isWifiApEnabled(this) ? "useHotspot" : "useWifi");

        Intent i = new Intent();
        i.putExtra("current_networks", ssid);
        // The SSID travels under the same "current_networks" key that onCreate reads, so the
        // caller can pass it straight back on the next launch.
        setResult(RESULT_OK, i);//将wifi名称返回

        finish();
    }

    /**
     * Checks run in a fixed order and only the first failure shows its dialog. For example, a
     * hotspot entry (type 1) with the hotspot off shows the hotspot dialog and returns false, even
     * if its level is LEVEL_NONE.
     */
    private boolean isNetworkUsable(LiveWifiInfo info) {
        if (info.wifiType == 1 && !WifiUtils.isWifiApEnabled(getApplicationContext())) {
            showApUnopenedDialog();
            return false;
        }
        if (info.wifiType == 0 && !WifiUtils.isWifiEnabled(getApplicationContext())) {
            showWifiDisabledDialog();
            return false;
        }
        if (info.level == LiveWifiInfo.WifiLevel.LEVEL_NONE) {
            showNetworkUnreachableDialog();
            return false;
        }
        return true;
    }

    /**
     * network and selected network is mismatch
     */
    private void showSwitchNetworkDialog(final NetworkListAdapter.NetworkItemViewHolder holder,
                                         final String ssid, String networkName) {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.live_select_and_connect_mismatch));
        args.putString("left_button", getString(R.string.live_switch_network_cancel));
        args.putString("right_button", getString(R.string.live_switch_network_yes));
        CustomCenterDialogFragment switchNetworkFragment = (CustomCenterDialogFragment)
                CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), args);
        switchNetworkFragment.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();

                openWifiSettings();
            }

            @Override
            public void onLeftClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
                returnSelectedNetwork(ssid);
            }

            @Override
            public void onCancelled(DialogFragment fragment) {

            }
        });
        switchNetworkFragment.showIn(this);
    }

    /**
     * 网络不可达时，显示的Dialog
     */
    private void showNetworkUnreachableDialog() {
        Bundle b = new Bundle();
        b.putString("message", this.getString(R.string.live_network_unreachable));
        b.putString("right_button", this.getString(R.string.live_close_from_camera_got));
        b.putBoolean("one_button", true);
        CustomCenterDialogFragment dialogFragment = (CustomCenterDialogFragment)
                CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), b);
        dialogFragment.setCancelable(false);
        dialogFragment.setActionListener(new DimPanelFragment.ActionListener() {
            @Override
            public void onMiddleClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment fragment) {

            }
        });
        dialogFragment.showIn(this);
    }

    /**
     * Shown when a Wi-Fi entry is tapped while Wi-Fi is off; the right button sends the user to
     * system Wi-Fi settings.
     */
    private void showWifiDisabledDialog() {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.live_choose_wifi_disable));
        CustomCenterDialogFragment dialog = (CustomCenterDialogFragment)
                CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), args);
        dialog.setCancelable(false);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();

                openWifiSettings();
            }

            @Override
            public void onLeftClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment fragment) {

            }
        });
        dialog.showIn(LiveNetInfoActivity.this);
    }

    private void openWifiSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * The right button tries to turn the hotspot on from the app; the left button only closes the
     * dialog.
     */
    private void showApUnopenedDialog() {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.live_chose_ap_unopened));
        CustomCenterDialogFragment dialog = (CustomCenterDialogFragment)
                CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), args);
        dialog.setCancelable(false);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();

                openHotspot();
            }

            @Override
            public void onLeftClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment fragment) {

            }
        });
        dialog.showIn(LiveNetInfoActivity.this);
    }

    /**
     * Reached either at once when enabling fails or after the 6 s timeout. If the hotspot is on by
     * then, the hotspot form opens. If not, a toast is shown and the system tethering settings
     * screen is launched by explicit component; waitingForAp stays true on that branch, so a later
     * connection callback with the hotspot on still opens the form.
     */
    private void handleApOpenResult() {
        dismissProgress();
        if (WifiUtils.isWifiApEnabled(this)) {
            waitingForAp = false;
            showNetworkInfoFragment(false);
        } else {
            ToastUtils.showToast(this, R.string.live_ap_open_failed);
            Intent intent = new Intent("/");
            ComponentName com = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
            intent.setComponent(com);
            intent.setAction("android.intent.action.VIEW");
            startActivity(intent);
        }
    }

    /**
     * The progress shown here is dismissed by handleApOpenResult or by the listener's
     * onConnectionChanged, whichever ends the wait.
     */
    private void openHotspot() {
        showProgress(getString(R.string.live_openning_ap));
        boolean success = WifiUtils.enableWifiAp(LiveNetInfoActivity.this);
        // Set after the enable call but before either outcome is handled, so handleApOpenResult
        // and the listener both see the wait as pending.
        waitingForAp = true;
        if (!success) {
            handleApOpenResult();
        } else {
            delayHandler.sendEmptyMessageDelayed(timeoutMessageWhat, apOpenTimeoutMs);
        }
    }

    /**
     * 删除网络前的确认弹框
     */
    private void showDeleteNetworkDialog(final LiveWifiInfo info) {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.live_network_delete_ensure));
        CustomCenterDialogFragment dialog = (CustomCenterDialogFragment)
                CustomCenterDialogFragment.instantiate(this, CustomCenterDialogFragment.class.getName(), args);
        dialog.setCancelable(false);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onCancelled(DialogFragment fragment) {
            }

            @Override
            public void onLeftClick(DialogFragment fragment) {
                StatisticsFacade.onResult(LiveNetInfoActivity.this, "LiveNetworkEvent", "deleteCancel");
            }

            @Override
            public void onRightClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
                StatisticsFacade.onResult(LiveNetInfoActivity.this, "LiveNetworkEvent", "delete");
                hasDeleted = true;
                if (TextUtils.equals(currentNetworks, info.ssid)) {
                    currentNetworks = null;
                }
                // The manager's list is the adapter's data, so the notify below is what makes the
                // removed row disappear.
                LiveWifiManager.getInstance().removeWifi(info.ssid);
                if (networkAdapter != null) {
                    networkAdapter.notifyDataSetChanged();
                }
            }
        });
        dialog.showIn(LiveNetInfoActivity.this);
    }

    /**
     * 将item标记成选中状态
     */
    private void markSelectedItem(NetworkListAdapter.NetworkItemViewHolder holder) {
        if (selectedIcon != null) {
            selectedIcon.setVisibility(View.INVISIBLE);
        }
        holder.selectedIconView.setVisibility(View.VISIBLE);
        selectedIcon = holder.selectedIconView;
    }

    /**
     * Reads rows from LiveWifiManager's list on every bind and count. headerView is null unless
     * assigned; when it is set, adapter position 0 is the header and the rows shift down by one.
     */
    private class NetworkListAdapter extends RecyclerView.Adapter {

        private Activity activity;
        private View headerView = null;
        /**
         * The most recent row holder created, overwritten on each inflation; header holders are
         * never stored here.
         */
        NetworkItemViewHolder lastCreatedHolder;

        public NetworkListAdapter(Activity activity) {
            this.activity = activity;
        }

        public class NetworkItemViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout itemLayout;
            public ImageView selectedIconView;
            public TextView ssidText;
            public TextView typeText;
            public ImageView signalIcon;
            public ImageView editIcon;

            /**
             * A header holder skips the child lookups, so all of its view fields stay null;
             * bindItem returns early for it.
             */
            public NetworkItemViewHolder(View itemView) {
                super(itemView);
                if (itemView == headerView) {
                    return;
                }
                itemLayout = (LinearLayout) itemView.findViewById(R.id.item);
                selectedIconView = (ImageView) itemView.findViewById(R.id.ivSelected);
                ssidText = (TextView) itemView.findViewById(R.id.tvSsid);
                typeText = (TextView) itemView.findViewById(R.id.tvType);
                editIcon = (ImageView) itemView.findViewById(R.id.ivEdit);
                signalIcon = (ImageView) itemView.findViewById(R.id.ivSignal);
            }
        }

        /**
         * onCreateViewHolder passes the view type in as viewType. Type 0 appears only when a
         * header is set, and it selects the header view instead of inflating a row.
         */
        public NetworkItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            NetworkItemViewHolder itemViewHolder = null;
            if (headerView != null && viewType == 0) {
                itemViewHolder = new NetworkItemViewHolder(headerView);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.network_info_list_item, parent, false);
                lastCreatedHolder = new NetworkItemViewHolder(view);
                itemViewHolder = lastCreatedHolder;
            }
            return itemViewHolder;
        }

        /**
         * Rows are recycled, so the tick is first hidden and then shown again only when this row's
         * SSID equals currentNetworks. The list index comes from getItemPosition, which removes
         * the header offset.
         */
        public void bindItem(final NetworkItemViewHolder holder, int adapterPosition) {
            if (getItemViewType(adapterPosition) == 0) {
                return;
            }

            int position = getItemPosition(holder);
            final LiveWifiInfo info = LiveWifiManager.getInstance().getWifiInfos().get(position);
            if (!(holder instanceof NetworkItemViewHolder)) {
                return;
            }
            holder.selectedIconView.setVisibility(View.INVISIBLE);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An unusable network neither becomes the selection nor is returned;
                    // isNetworkUsable has already shown the reason.
                    if (!isNetworkUsable(info)) {
                        return;
                    }
                    markSelectedItem(holder);

                    currentNetworks = info.ssid;

                    // The device's network is the hotspot SSID when the hotspot is on, otherwise
                    // the Wi-Fi SSID with double quotes stripped. Example: a saved "Home" tapped
                    // while the Wi-Fi SSID reads "\"Home\"" becomes "Home", matches, and is
                    // returned at once.
                    String selectedSwitchName = WifiUtils.isWifiApEnabled(getApplicationContext()) ? WifiUtils.getWifiApSsid(getApplicationContext())
                            : WifiUtils.getWifiSsid(getApplicationContext()).replace("\"", "");
                    if (!info.ssid.equals(selectedSwitchName)) {
                        showSwitchNetworkDialog(holder, info.ssid, info.wifiMac);
                    } else {
                        returnSelectedNetwork(currentNetworks);
                    }
                }
            });
            //设置信号强度图片
            if (info.level == LiveWifiInfo.WifiLevel.LEVEL_FULL) {
                holder.signalIcon.setImageResource(R.drawable.live_list_wifi_full);
            } else if (info.level == LiveWifiInfo.WifiLevel.LEVEL_MID) {
                holder.signalIcon.setImageResource(R.drawable.live_list_wifi_mid);
            } else if (info.level == LiveWifiInfo.WifiLevel.LEVEL_LOW) {
                holder.signalIcon.setImageResource(R.drawable.live_list_wifi_low);
            } else {
                holder.signalIcon.setImageResource(R.drawable.live_list_wifi_none);
            }
            holder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditNetworkFragment(info);
                }
            });
            holder.ssidText.setText(info.ssid);
            String typeStr = getString(getNetworkTypeResId(info.wifiType));
            // The MAC is appended only when the SSID is not unique in the list, so two entries
            // both named "Home" can still be told apart.
            String typeLabel = LiveWifiManager.getInstance().isSsidUnique(info.ssid) ? typeStr : typeStr + " ( " + info.wifiMac + " )";
            holder.typeText.setText(typeLabel);
            if (info.ssid.equals(currentNetworks)) {
                markSelectedItem(holder);
            }
            // Returning true consumes the long press, so a plain click is not also delivered after
            // it.
            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showDeleteNetworkDialog(info);
                    return true;
                }
            });
        }

        /**
         * 获取ap和wifi所对应的title
         */
        private int getNetworkTypeResId(int wifiType) {
            return wifiType == 1 ? R.string.live_net_type_ap : R.string.live_net_type_wifi;
        }

        /**
         * Uses the layout position and subtracts one while a header exists. Example: with a
         * header, layout position 3 maps to list index 2.
         */
        public int getItemPosition(NetworkItemViewHolder holder) {
            int position = holder.getLayoutPosition();
            if (headerView != null) {
                position -= 1;
            }
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((NetworkItemViewHolder) holder, position);
        }

        /**
         * Type 0 is returned only for position 0 and only while a header exists; every other
         * position is a network row.
         */
        @Override
        public int getItemViewType(int position) {
            if (headerView != null && position == 0)
                return 0;
            else
                return 1;
        }

        /**
         * The count is the list size alone and does not add a slot for a header.
         */
        @Override
        public int getItemCount() {
            return LiveWifiManager.getInstance().getWifiInfos().size();
        }
    }

}
