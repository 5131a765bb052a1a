/*
 * Walks the user through joining a camera's Wi-Fi network and returns the result to the caller.
 * Startup checks the location service and, after the first visit, the location permission. It then
 * either connects directly when the phone is already on the camera's network, or scans and lists
 * networks for the user to pick. A WifiConnectionHelper reports progress through listener
 * callbacks, and these drive the on-screen state (choose, connecting, failed, connected) plus the
 * scanning, connecting and connected flags. A running failCount moves the user toward the system
 * Wi-Fi settings. EventBus events can abort the session, and success stores the camera details,
 * then finishes after one second.
 */
package com.briralin.camera.ui.camera.connect.activity;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.briralin.camera.R;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.device.model.TextHolder;
import com.briralin.camera.common.device.protocol.OptionEntry;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.permissions.PermissionSettingsDialog;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.NetworkUtil;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.common.wifi.WifiConnectionHelper;
import com.briralin.camera.ui.camera.connect.adapter.LayoutBaseAdapter;
import com.briralin.camera.ui.camera.connect.monitor.WifiStateMonitor;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterEditDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

import java.util.ArrayList;
import java.util.List;

import com.lib.statistic.StatisticsFacade;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CameraConnectActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, WifiConnectionHelper.CameraConnectionListener{

    //界面元素
    @Bind(R.id.rlDesc)
    RelativeLayout mRlDesc;
    @Bind(R.id.lvCameraList)
    ListView mListView;
    @Bind(R.id.tvConnectTutorial)
    TextView tvTutorial;
    @Bind(R.id.tvSubTitle)
    TextView mTvSubTitle;
    @Bind(R.id.btnNext)
    Button mBtnNext;
    @Bind(R.id.tvTitle)
    TextView mTvTitle;
    @Bind(R.id.tvSelectCameraHeader)
    TextView mTvCamerasHeader;
    @Bind(R.id.connect_close)
    ImageView connectClose;
    @Bind(R.id.ivCircle)
    ImageView mIvCircle;
    @Bind(R.id.ivCenter)
    ImageView mIvCenter;

    //变量
    private CameraConnectActivity.ScanResultAdapter wifiAdapter;
    /**
     * Kept so showPasswordDialog can skip opening a second dialog while one is visible.
     */
    private CustomCenterEditDialogFragment passwordDialog;
    /**
     * The helper whose callbacks this activity receives; null until startConnecting runs and again
     * after releaseConnector.
     */
    private WifiConnectionHelper wifiConnector;

    /**
     * Set when onConnecting first fires and cleared by every failure callback, so the connecting
     * screen is drawn only once per attempt.
     */
    private boolean connecting = false;
    /**
     * Only onCameraConnected sets this; onBackPressed uses it to choose between RESULT_OK and
     * 1000.
     */
    private boolean connected = false;
    /**
     * While true, scan results are shown; onConnecting and onScanTimeout clear it, and the
     * FlagHolder event is ignored while it is set.
     */
    private boolean scanning = false;

    //埋点数据
    private long startTime = -1;
    /**
     * Time of the first SSID tap, with -1 meaning none; the connect duration stat is measured from
     * this tap.
     */
    private long ssidClickTime = -1;
    /**
     * Incremented by showFailure and by each password confirm, and reset only when the user is
     * sent to Wi-Fi settings; at 2 showFailure offers settings, and at 3 onPasswordWrong stops
     * asking for a password.
     */
    private int failCount = 0;

    /**
     * The last password typed; when it is non-empty, the password dialog opens prefilled with an
     * error message.
     */
    private String lastPassword = "";
    /**
     * The non-camera network last tried with the default password; tapping the same SSID again
     * opens the password dialog instead.
     */
    private OptionEntry pendingWifi;
    /**
     * 0 means an automatic direct connect, 1 means a tapped list entry and 2 means after a visit
     * to Wi-Fi settings; onCameraConnected picks its success statistic from this value.
     */
    private int connectMode = 0;
    /**
     * Created on the main thread while the activity is built, so the delayed finish after a
     * successful connect runs there.
     */
    private Handler handler = new Handler();

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_connect);
        ButterKnife.bind(this);
        // Start of the residence time reported in onDestroy.
        startTime = System.currentTimeMillis();
        checkPrerequisites();
        // Registered here and unregistered in onDestroy, so TextHolder and FlagHolder events reach
        // this screen only while it exists.
        EventBus.getDefault().register(this);

    }

    /**
     * 检查Wifi设备列表的先决条件
     */
    private void checkPrerequisites() {
        //检查定位服务
        mListView.setOnItemClickListener(this);
        // With location off, no helper is created; the dialog must be handled first.
        if (!NetworkUtil.isLocationEnable(getApplicationContext())) {
            showLocationDialog();
        }else if (!ProfilePrefs.getInstance().getBooleanWithDefault("first_connect", true)) {
            startScanWithPermission();
        }
    }

    /**
     * open tutorial page
     */
    private void openTutorial() {
        Intent i = new Intent(CameraConnectActivity.this, CameraTutorialActivity.class);
        startActivity(i);
    }

    //提示打开定位服务
    private void showLocationDialog() {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.open_location_service));
        args.putString("right_button", getString(R.string.setting));
        // The dialog cannot be dismissed by back or an outside tap, so the user must either leave
        // the screen or open the location settings.
        CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(
                CameraConnectActivity.this, CustomCenterDialogFragment.class.getName(), args);
        dialog.setCancelable(false);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onCancelled(DialogFragment fragment) {

            }

            @Override
            public void onLeftClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
                onBackPressed();
            }

            @Override
            public void onRightClick(DialogFragment fragment) {
                fragment.dismissAllowingStateLoss();
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The request code 0x87 is matched in onActivityResult, which shows this dialog
                // again if location is still off.
                startActivityForResult(intent, 0x87);
            }
        });
        dialog.showIn(CameraConnectActivity.this);
    }

    /**
     * 返回时调用
     */
    @Override
    public void onBackPressed() {
        StatisticsFacade.onResult(CameraConnectActivity.this, "WifiConnectEvent", "cancelConnect");//连接微单取消连接事件
        if (connected) {
            setResult(RESULT_OK);
        } else {
            // 1000 is returned whenever the camera never connected, including a close before any
            // attempt.
            setResult(1000);
        }
        finish();
    }

    @Override 
    protected void onDestroy() {
        super.onDestroy();
        long endTime = System.currentTimeMillis();
        // Skips the stat when onCreate never set startTime or the clock went backwards.
        if (startTime != -1 && endTime > startTime) {
            StatisticsFacade.onResultWithValue(this, "WifiConnectResidenceTimeEvent", (int)(endTime-startTime));//连接微单停留时间事件
        }
        // The helper is closed on AsyncExecutors.asyncExecutor rather than on the main thread.
        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                releaseConnector();
            }
        });
        EventBus.getDefault().unregister(this);
        ButterKnife.unbind(this);
    }


    @OnClick(R.id.tvConnectTutorial)
    void onTutorialClick(){
        StatisticsFacade.onResult(CameraConnectActivity.this, "WifiConnectEvent", "clickTutorial");//连接微单点击视频指导按钮
        AppLogger.logDebug("start tutorial");
        openTutorial();
    }

    /**
     * The request code 124 is also the one given to requestPermissions below and to the settings
     * dialog in onPermissionsDenied.
     */
    @PermissionRequest(requestCode = 124)
    private void startScanWithPermission() {
        // Both fine and coarse location are needed; if either is missing, the system request is
        // made and nothing scans yet.
        if (EasyPermissions.hasPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION})) {
            AppLogger.appendToLogFile("debug_wifi", "startScanAndConn on CameraConnectActivity");
            StatisticsFacade.onEventWithKey(this, "WifiConnectEvent", "permission", "permissionAgree");//连接微单权限点击事件(永久权限)
            startConnecting();
        } else {
            AppLogger.appendToLogFile("debug_wifi", "CameraConnectActivity 没有定位权限");
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_location),
                    124,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION});
        }
    }

    public void startConnecting(){
        // Any earlier helper is closed first, so only one helper reports to this listener at a
        // time.
        if (wifiConnector != null){
            wifiConnector.close();
            wifiConnector = null;
        }
        wifiConnector = new WifiConnectionHelper();
        wifiConnector.setListener(this);

        // Already on the camera's network: no scan is needed, and the helper connects directly.
        if (WifiUtils.isConnectedToCamera(this)){
            // Mode 2 is kept, so a direct connect that follows a trip to Wi-Fi settings is still
            // counted as a settings connect.
            if (connectMode != 2){
                connectMode = 0;
            }
            StatisticsFacade.onResult(this, "WifiConnectEvent", "autoConnect");//相机wifi自动连接事件
            wifiConnector.requestDirectConnect();
        } else {
            startScanning();
            showChooseCameraState();
        }
    }


    /**
     * 开启Wifi扫描
     */
    private void startScanning() {
        // Set before startScan, so results the helper delivers are not dropped by onScanResults.
        scanning = true;
        wifiConnector.startScan();
    }

    public void releaseConnector(){
        if (wifiConnector != null){
            wifiConnector.close();
            wifiConnector = null;
        }
    }

    private void setRingSpinning(boolean spinning){
        if (spinning){
            mIvCircle.setImageResource(R.drawable.connect_circle_search);
            // Spins the ring one full turn per 1000 ms around its own centre, at a steady linear
            // speed, forever until cleared.
            RotateAnimation ra = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(1000);
            ra.setRepeatCount(RotateAnimation.INFINITE);
            ra.setInterpolator(new LinearInterpolator());
            mIvCircle.startAnimation(ra);

        } else {
            // Stops only the rotation; the current ring image stays.
            mIvCircle.clearAnimation();

        }
    }

    /**
     * 手动点击wifi列表的某一项时调用
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter always exists here, because the list has entries only after onScanResults
        // has created it.
        ScanResult scanResult = (ScanResult) wifiAdapter.getItem(position);
        // 如果wifiConnector不为空
        if (wifiConnector != null) {
            setRingSpinning(false);
            connectMode = 1;
            StatisticsFacade.onResult(CameraConnectActivity.this, "WifiConnectEvent", "clickSsidConnect");//连接微单点击SSID连接事件
            // Only the first tap is recorded, so retries do not reset the connect duration
            // measurement.
            if(ssidClickTime == -1) {
                ssidClickTime = System.currentTimeMillis();
            }
            // Camera networks are joined directly, with no password handling.
            if (wifiConnector.isCameraScanResult(scanResult)) {
                wifiConnector.connectToScanResult(scanResult);
            } else {
                // 再次点击同一个SSID时弹出输入密码的dialog，
                // 否则先用默认密码连接
                if (pendingWifi != null && TextUtils.equals(scanResult.SSID, pendingWifi.getValue())) {
                    showPasswordDialog(new OptionEntry(scanResult.BSSID, scanResult.SSID, null));
                } else {
                    pendingWifi = new OptionEntry(scanResult.BSSID, scanResult.SSID, "1234567890");
                    wifiConnector.startCameraConnection(pendingWifi);
                }
            }
        }
    }

    /**
     * 处理定位设置页面的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x87) {//定位服务回调
            if (!NetworkUtil.isLocationEnable(getApplicationContext())) {
                showLocationDialog();
            }
        }

    }

    private void showPasswordDialog(final OptionEntry wifi) {
        // Avoids stacking a second password dialog over one that is already visible.
        if (passwordDialog == null || !passwordDialog.isVisible()) {
            Bundle args = new Bundle();
            args.putString("message", wifi.getValue());
            args.putString("content_empty", getString(R.string.wifi_password_error_hint));
            args.putString("text_hint", getString(R.string.wifi_password_hint));
            args.putBoolean("is_password", true);
            args.putBoolean("black_style", true);
            // The entered password must be 8 to 16 characters long; the dialog enforces this.
            args.putInt("max_password_len", 16);
            args.putInt("min_password_len", 8);
            if (!TextUtils.isEmpty(lastPassword)) {
                args.putString("content", lastPassword);
                args.putString("error_message", getString(R.string.wifi_connect_password_error));
            }
            passwordDialog = (CustomCenterEditDialogFragment) CustomCenterEditDialogFragment.instantiate(
                    this, CustomCenterEditDialogFragment.class.getName(), args);
            passwordDialog.setCancelable(false);
            passwordDialog.setResultListener(new CustomCenterEditDialogFragment.ResultListener() {
                @Override
                public void onConfirmed(DialogFragment dialog, String result) {
                    lastPassword = result;
                    wifi.setLabel(result);
                    if (wifiConnector != null) {
                        // The network is forgotten by SSID, then a new connection is started with
                        // the entered password carried in the entry's label.
                        wifiConnector.forgetWifi(wifi.getValue());
                        wifiConnector.startCameraConnection(wifi);
                    }
                    // Counts every attempt before its outcome is known; after three confirms,
                    // onPasswordWrong shows a failure instead of the dialog.
                    failCount++;
                }

                @Override
                public void onCancelled(DialogFragment dialog) {
                    // Cancelling clears the remembered password and returns to the scanning
                    // screen.
                    lastPassword = "";
                    startScanning();
                    showChooseCameraState();
                }
            });
            passwordDialog.showIn(CameraConnectActivity.this);
        }
    }

    /**
     * 关闭按钮点击时调用
     */
    @OnClick({R.id.connect_close})
    public void onClick() {
        onBackPressed();
    }

    @OnClick(R.id.btnNext)
    public void onRetryClick(){
        // After any tap on this button, later visits skip the first-visit wait in
        // checkPrerequisites.
        ProfilePrefs.getInstance().putBoolean("first_connect", false);
        // The button reads "setting" only after showFailure has escalated; that branch opens Wi-Fi
        // settings and resets the counters, while any other text rescans.
        if (mBtnNext.getText().equals(getString(R.string.setting))) {
            connectMode = 2;
            StatisticsFacade.onResult(CameraConnectActivity.this, "WifiConnectEvent", "gotoWlanSetting");
            failCount = 0;
            lastPassword = "";
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
            // Changes the label to "retry" so that the next tap rescans instead of reopening
            // settings.
            mBtnNext.setText(R.string.wifi_connect_retry);
            mTvSubTitle.setText(R.string.cant_connect_camera);
        } else {
            AppLogger.appendToLogFile("debug_wifi", "onRetryClick in CameraConnectActvity");
            startScanWithPermission();
        }
    }

    @Override
    public void onScanResults(List<ScanResult> scanResults) {
        // 仅在扫描状态下处理扫描结果
        if (scanning) {
            StatisticsFacade.onResultWithValue(CameraConnectActivity.this, "CameraWifiCountEvent", scanResults.size());//连接微单时wifi数量
            // An empty list leaves the current screen unchanged, so the previous entries stay
            // listed.
            if (scanResults.size() > 0) {
                setRingSpinning(false);
                mTvCamerasHeader.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.VISIBLE);
                mBtnNext.setVisibility(View.INVISIBLE);
                mRlDesc.setVisibility(View.GONE);
                setRingSpinning(true);

                // The adapter is created on the first non-empty result; later results replace its
                // contents and refresh the list.
                if (wifiAdapter == null) {
                    wifiAdapter = new CameraConnectActivity.ScanResultAdapter();
                    wifiAdapter.setScanResults(scanResults);
                    mListView.setAdapter(wifiAdapter);
                } else {
                    wifiAdapter.setScanResults(scanResults);
                    wifiAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 建立连接的时候回调
     */
    @Override
    public void onConnecting() {
        // Stops scan results from redrawing the list once a connection is under way.
        scanning = false;

        if (!connecting) {
            connecting = true;
            showConnectingState();
        }
    }

    /**
     * camera连接成功时回调
     */
    @Override
    public void onCameraConnected(final OptionEntry camera) {
        AppLogger.logDebugWithTag("debug_preview", "connectionSuccess()");
        String serialNumber = SettingsManager.getInstance().getString("serial_number");
        // Stores the serial on the first success; after that, it records snDiff only when the
        // serial changes.
        if (TextUtils.isEmpty(ProfilePrefs.getInstance().getString("last_connected_sn"))) {
            ProfilePrefs.getInstance().putString("last_connected_sn", serialNumber);
        } else {//保存最后一次相机连接图传的SN
            if (!serialNumber.equals(ProfilePrefs.getInstance().getString("last_connected_sn"))) {
                ProfilePrefs.getInstance().putString("last_connected_sn", serialNumber);
                StatisticsFacade.onResult(CameraConnectActivity.this, "WifiConnectEvent", "snDiff");//连接微单设备序列号发生变化
            }
        }

        long endTime = System.currentTimeMillis();
        // Measured from the first SSID tap; a direct connect without a tap leaves ssidClickTime at
        // -1 and reports nothing.
        if (ssidClickTime != -1 && endTime > ssidClickTime) {
            StatisticsFacade.onResultWithValue(this, "WifiConnectUseTimeEvent", (int)(endTime-ssidClickTime));//连接微单点击SSID后连接成功的响应时间
        }

        //自动，手动，wifi设置中连接成功次数统计
        if (connectMode == 0) {
            StatisticsFacade.onEventWithKey(CameraConnectActivity.this, "WifiConnectEvent",
                    "connectSuccess", "connectSuccess_auto");//连接微单成功自动连接次数
        } else if (connectMode == 1){
            StatisticsFacade.onEventWithKey(CameraConnectActivity.this, "WifiConnectEvent",
                    "connectSuccess", "connectSuccess_clickssid");//连接微单成功手动连接次数
        } else if (connectMode == 2){
            StatisticsFacade.onEventWithKey(CameraConnectActivity.this, "WifiConnectEvent",
                    "connectSuccess", "connectSuccess_wlanSetting");//连接微单成功wifi设置中连接次数
        }

        // Clears the stored device, the upgrade reminder and the operation mode, so later screens
        // start fresh for this camera.
        SettingsManager.getInstance().setConnectedDevice(null);
        ProfilePrefs.getInstance().putBoolean("already_remind_upgrade", false);
        ProfilePrefs.getInstance().putInt("current_operation_model", -1);
        this.connecting = false;
        this.connected = true;
        SettingsManager.getInstance().putString("wifi_ssid", camera.getValue());//存储camerawifi名称
        CameraNetworkController.setCredentials(camera);
        showConnectedState();
        WifiStateMonitor.register(this);
        // Waits 1000 ms so the success state is visible, then returns RESULT_OK with the camera
        // SSID as an extra.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    Intent intent = new Intent();
                    intent.putExtra("wifi_ssid", camera.getValue());
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        }, 1000);
    }

    /**
     * camera连接失败时回调
     */
    @Override
    public void onConnectFailed(boolean recreate, String failMsg) {
        logConnectFailure(failMsg);//连接微单失败的原因
        // Clearing the flag lets the next onConnecting show the connecting screen again.
        connecting = false;
        showFailure(failMsg);
    }

    /**
     * 验证密码错误时回调
     */
    @Override
    public void onPasswordWrong(OptionEntry wifi) {
        logConnectFailure("AuthenticateFailed");//连接微单失败的原因
        connecting = false;
        // When the subtitle already shows the direct-connect failure text, no dialog or failure
        // screen follows.
        if (mTvSubTitle.getVisibility() == View.VISIBLE
                && mTvSubTitle.getText().toString().trim().equals(getString(R.string.wifi_connect_failed_directly))) {
        } else {
            // Example: after three password confirms, failCount is 3, so the failure screen is
            // shown instead of another dialog.
            if (failCount >= 3) {
                showFailure(getString(R.string.wifi_connect_system_setting));
            } else if (wifi != null) {
                showPasswordDialog(wifi);
            }
        }
    }

    /**
     * 超时连接时回调
     */
    @Override
    public void onConnectTimeout() {
        logConnectFailure("connectionTimeOut");//连接微单失败的原因
        connecting = false;
        showFailure(getString(R.string.start_session_timeout));
    }

    /**
     * 没有扫描到camera时回调
     */
    @Override
    public void onScanTimeout() {
        StatisticsFacade.onResult(CameraConnectActivity.this, "WifiConnectEvent", "scanFailed");//连接微单失败事件
        logConnectFailure("searchTimeOut");//连接微单失败的原因
        scanning = false;
        showFailure(getString(R.string.wifi_scan_faild_solution));
    }

    /**
     * 展示选择相机状态的方法
     */
    private void showChooseCameraState() {
        // UI updates are skipped once the activity is finishing.
        if (isActivityFinishing(this)) {
            return;
        }
        setRingSpinning(true);
        mIvCenter.setImageResource(R.drawable.connect_icon_camera_choose_normal);
        mTvTitle.setText(getString(R.string.connect_choose_camera));
        mTvSubTitle.setText(getString(R.string.connect_welcome));
        mTvCamerasHeader.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mBtnNext.setVisibility(View.INVISIBLE);
        mRlDesc.setVisibility(View.VISIBLE);
    }

    /**
     * 展示连接失败状态的方法
     */
    private void showFailure(String failMsg) {
        if (isActivityFinishing(this)) {
            return;
        }

        // Example: the first failure takes failCount from 0 to 1 and shows failMsg with a retry
        // button, or a settings button for the direct-connect failure text; the second takes it to
        // 2 and switches to the settings prompt.
        failCount++;
        if (failCount >= 2) {
            mBtnNext.setText(getString(R.string.setting));
            mTvSubTitle.setText(getString(R.string.wifi_connect_system_setting));
        } else if (!TextUtils.isEmpty(failMsg)) {
            if (failMsg.equals(getString(R.string.wifi_connect_failed_directly))) {
                mBtnNext.setText(getString(R.string.setting));
            } else {
                mBtnNext.setText(R.string.wifi_connect_retry);
            }
            mTvSubTitle.setText(failMsg);
        }

        AppLogger.appendToLogFile("debug_wifi", "showFailMessage : " + failMsg);
        setRingSpinning(false);
        mTvTitle.setText(R.string.wifi_connect_fail_title);
        // The error ring replaces the search ring image, so showChooseCameraState is not what
        // restores it; setRingSpinning(true) does, by setting the search image.
        mIvCircle.setImageResource(R.drawable.connect_circle_error);
        mIvCenter.setImageResource(R.drawable.connect_icon_error_normal);
        mBtnNext.setVisibility(View.VISIBLE);
        mTvSubTitle.setVisibility(View.VISIBLE);
        tvTutorial.setVisibility(View.VISIBLE);
    }

    /**
     * 展示连接状态的方法
     */
    private void showConnectingState() {
        // Hides the list and the tutorial link while a connection is being made.
        mIvCenter.setImageResource(R.drawable.connect_icon_camera_choose_normal);
        mTvTitle.setText(getString(R.string.connecting));
        mTvSubTitle.setVisibility(View.GONE);
        mTvCamerasHeader.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mBtnNext.setVisibility(View.INVISIBLE);
        mRlDesc.setVisibility(View.INVISIBLE);
        tvTutorial.setVisibility(View.INVISIBLE);
        setRingSpinning(true);
    }

    /**
     * 展示连接成功的方法
     */
    private void showConnectedState() {
        setRingSpinning(false);
        mIvCircle.setImageResource(R.drawable.connect_circle_succeed);
        mIvCenter.setImageResource(R.drawable.connect_icon_succeed_normal);
        mTvTitle.setText(getString(R.string.connecting));
        mTvSubTitle.setText(getString(R.string.connect_success));
        mTvSubTitle.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onEvent(TextHolder th) {
        logConnectFailure("SocketCreateFailed");//连接微单失败的原因
        // No connector exists when location was off or on the first visit.
        if (wifiConnector != null) {
            // Stops the helper's session before the failure is shown, so no further progress
            // arrives for this attempt.
            wifiConnector.abortSession();
        }
        // The event may be delivered off the main thread, so the failure UI is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectFailed(false, getString(R.string.cant_connect_camera));
            }
        });
    }

    @Subscribe
    public void onEvent(FlagHolder flagHolder) {
        // A stop event during scanning is ignored; it only ends a session that is past the
        // scanning phase.
        if (!scanning){
            AppLogger.logDebug("handle camerastop session event in CameraAlbumFragment");
            if (wifiConnector != null) {
                wifiConnector.abortSession();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onConnectFailed(false, getString(R.string.cant_connect_camera));
                }
            });
        }
    }

    /**
     * 统计连接失败数据的方法
     * 记录导致失败的原因
     */
    private void logConnectFailure(String reason) {
        // Records a generic failure count and a second event keyed by the specific reason.
        StatisticsFacade.onResult(CameraConnectActivity.this, "WifiConnectEvent", "connectFailed");
        StatisticsFacade.onEventWithKey(CameraConnectActivity.this, "WifiConnectEvent", "connectFail", reason);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // A denial that can still be asked again shows nothing here; only a permanent denial
        // offers the app settings screen, again using request code 124.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            StatisticsFacade.onEventWithKey(this, "WifiConnectEvent", "permission", "permissionDeny");//连接微单权限点击事件(拒绝永久权限)
            new PermissionSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveText(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(124)
                    .build()
                    .show();
        }
    }

    /**
     * wifi列表的adapter
     */
    private class ScanResultAdapter extends LayoutBaseAdapter {
        /**
         * The adapter owns this list, so setScanResults copies the entries in instead of keeping
         * the caller's list.
         */
        private List<ScanResult> scanResults = new ArrayList<>();

        public ScanResultAdapter() {
            super(R.layout.widget_camera_wifi_item);
        }

        @Override
        public int getCount() {
            return scanResults.size();
        }

        public void setScanResults(List<ScanResult> scanResults) {
            this.scanResults.clear();
            this.scanResults.addAll(scanResults);
        }

        @Override
        public Object getItem(int position) {
            return scanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since scan results carry no stable numeric id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScanResult scanResult = scanResults.get(position);
            ViewHolder holder;
            // A recycled row reuses the holder stored in its tag, which skips repeated inflation
            // and view lookups.
            if (null == convertView) {
                convertView = View.inflate(CameraConnectActivity.this, layoutId, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row shows only the network's SSID.
            holder.findTextView(R.id.tvWifiName).setText(scanResult.SSID);

            return holder.getRootView();
        }
    }
}
