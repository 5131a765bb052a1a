/*
 * Runs the camera stitching calibration screen. It first makes sure a camera is connected. On
 * shoot it starts a 30-second timeout and a progress animation, then switches the camera to photo
 * capture with stitching off and auto shutter, one confirmed setting at a time, and fires the
 * shutter. The photo_taken broadcast starts the photo download, and its saved copy plus the stored
 * fisheye JSON go to AfterSaleCalibration, whose front and back results are sent to the camera.
 * Progress reaching 100 shows success and closes the screen, while errors, the timeout or a
 * FlagHolder event show failure; onDestroy restores changed settings and deletes the photo.
 */
package com.briralin.camera.ui.main.activity;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.briralin.camera.R;
import com.briralin.camera.common.actions.AppPackageNames;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.cache2.CameraFileControl;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.cache2.FileItemCallback;
import com.briralin.camera.common.calibration.AfterSaleCalibration;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.system.module.constants.CameraConstants;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.camera.connect.activity.CameraConnectActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.setting.firmware.VersionUtils;
import com.briralin.mediaplayer.objects.base.CombineParams;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Feature: 接片矫正
 *
 */
public class CenterCalibrationActivity extends BaseActivity implements View.OnClickListener, CameraMessageListener {

    // 进度条
    private ProgressBar progressBar;
    // 图片下载监听
    private CalibrationDownloadListener downloadListener;
    // 动画
    private ValueAnimator progressAnimator;
    /**
     * Posts timeoutRunnable; created with the activity, so it runs on the main thread, and
     * showFailure, showSuccess and onDestroy all remove the callback.
     */
    private Handler uiHandler = new Handler();
    /**
     * The photo of the current run: set when photo_taken arrives, matched by the download
     * listener, and deleted on failure or destroy.
     */
    FileItem calibrationPhoto;

    // 状态缓存
    private String stitchModeSetting;
    /**
     * Both values are read in onCreate before this screen changes them, so onDestroy can put back
     * stitching if it was on and the shutter if it was not auto.
     */
    private String shutterSetting;

    /**
     * LIFECYCLE STAGE
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_center_calibration);

        progressBar = (ProgressBar) findViewById(R.id.pgProgress);
        progressBar.setMax(100);

        stitchModeSetting = SettingsManager.getInstance().getString("stitch_mode_set");
        shutterSetting = SettingsManager.getInstance().getString("iq_photo_shutter");

        CustomTitleBar titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                CenterCalibrationActivity.this.onBackPressed();
            }

            @Override
            public void onRightClick() {

            }

            @Override
            public void onMiddleClick() {

            }
        });

        // bind page listener
        findViewById(R.id.shutter).setOnClickListener(this);
        findViewById(R.id.tvRetry).setOnClickListener(this);

        // photo_taken starts the photo download and switch_to_cap_mode can fire the shot on older
        // firmware; the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppPackageNames.withPrefix("photo_taken"));
        filter.addAction(AppPackageNames.withPrefix("switch_to_cap_mode"));
        registerReceiver(modeReceiver, filter);

        // Removed from DownloadManager in onDestroy so the singleton stops calling into this
        // activity.
        if (downloadListener == null) {
            downloadListener = new CalibrationDownloadListener();
        }
        DownloadManager.getInstance().addListener(downloadListener);
        // Either shows the shoot step now or opens the connect screen first.
        ensureConnected();
        // 注册事件处理接口
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so showFailure cannot run after the screen is gone.
        uiHandler.removeCallbacks(timeoutRunnable);
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        // The shutter is restored only if it was not auto and stitching only if it was on,
        // matching the only changes takeCalibrationPhoto makes.
        if (!"auto".equals(shutterSetting)) {
            SettingsManager.getInstance().putString("iq_photo_shutter", shutterSetting);
            SettingsManager.getInstance().sendSetting("iq_photo_shutter", shutterSetting, this);
        }
        if ("on".equals(stitchModeSetting)) {
            SettingsManager.getInstance().putString("stitch_mode_set", stitchModeSetting);
            SettingsManager.getInstance().sendSetting("stitch_mode_set", stitchModeSetting, this);
        }
        unregisterReceiver(modeReceiver);
        DownloadManager.getInstance().removeListener(downloadListener);
        // Clears the flag set just before the shutter fires in takeCalibrationPhoto.
        ProfilePrefs.getInstance().putBoolean("is_calibration", false);
        // 删除下载的校准照片
        deleteCalibrationPhoto();
        // 不再响应事件
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shutter:
                onShootClick();
                break;
            case R.id.tvRetry:
                ensureConnected();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 is the request code used by ensureConnected; the screen closes unless the connect
        // screen returned OK and the camera is now connected.
        if (requestCode == 111) {
            if (resultCode == RESULT_OK && AppConfig.cameraConnected) {
                showShootStep();
            } else {
                finish();
            }
        }
    }

    // 检测返回键
    @Override
    public void onBackPressed() {
        // progress is -1 when idle and reset by showFailure and showSuccess, so back is blocked
        // only while the bar is above 0.
        if (progress > 0) {
            ToastUtils.showToast(this, R.string.center_calibration_wait);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * CAMERA COMMAND CALLBACK
     **/
    @Override
    public void onReply(CameraMessage msg, JSONObject json) {
        // Replies arriving while the screen is finishing are dropped, so no views or settings are
        // touched.
        if (isActivityFinishing(this)) {
            return;
        }

        final String type = json.optString("type");
        final String param = json.optString("param");
        final int cmd = msg.getCommand();
        switch (cmd) {
            // This reply starts the settings and calibration queries in queryCameraSettings.
            case 268500995:
                queryCameraSettings();
                break;
            // Each calibration reply is kept as its JSON text under a fixed key;
            // analyseCalibration reads these five keys back to build CombineParams.
            case 268505089:
                SettingsManager.getInstance().putString("fisheye_panoparams_core", String.valueOf(json));
                break;
            case 268505090:
                SettingsManager.getInstance().putString("fisheye_front_ocammodel", String.valueOf(json));
                break;
            case 268505091:
                SettingsManager.getInstance().putString("fisheye_back_ocammodel", String.valueOf(json));
                break;
            case 268505092:
                SettingsManager.getInstance().putString("fisheye_front_extparam", String.valueOf(json));
                break;
            case 268505093:
                SettingsManager.getInstance().putString("fisheye_back_extparam", String.valueOf(json));
                // 收集完校准参数后才显示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Finishes the bar from 90 to 100 in 200 ms; reaching 100 in
                        // updateProgress calls showSuccess.
                        animateProgress(200, PropertyValuesHolder.ofInt(progressProperty, 90, 100));
                    }
                });
                break;
            // Replies to sendSetting. Each confirmed change calls takeCalibrationPhoto again,
            // which makes the next change or fires the shutter; a cap_mode reply first records
            // capture mode and the new cap_mode locally.
            case 2:
                if ("cap_mode".equals(type)) {
                    SettingsManager.getInstance().putString("system_mode", CameraConstants.SystemMode.CaptureMode.toString());
                    SettingsManager.getInstance().putString("cap_mode", param);
                    takeCalibrationPhoto();
                } else if ("stitch_mode_set".equals(type)
                        || "iq_photo_shutter".equals(type)) {
                    takeCalibrationPhoto();
                }
                break;
        }
    }

    @Override
    public void onError(CameraMessage msg, JSONObject json) {
        if (isActivityFinishing(this)) {
            return;
        }
        // Any failed command ends the run with the failure panel.
        showFailure();
    }


    /**
     * DownloadManager reports every download here, and only the item equal to calibrationPhoto is
     * acted on, so other downloads are ignored.
     */
    private class CalibrationDownloadListener extends FileItemCallback {
        @Override
        public void onDownloadSuccess(FileItem item) {
            super.onDownloadSuccess(item);
            if (calibrationPhoto != null && calibrationPhoto.equals(item)) {
                // Success of the calibration photo starts the calculation on its downloaded copy;
                // failure of that item ends the run.
                analyseCalibration();
            }
        }

        @Override
        public void onDownloadFailed(FileItem item, int progress) {
            super.onDownloadFailed(item, progress);

            AppLogger.appendToLogFile("debug_album", "downloadFailed name=" + item.getName());
            if (calibrationPhoto != null && calibrationPhoto.equals(item)) {
                showFailure();
            }
        }
    }
    /**
     * MESSAGE HANDLER
     * 接收消息
     **/
    private BroadcastReceiver modeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.logDebugWithTag("debug_calibration", "----- BroadcastReceiver action = " + action);

            if (AppPackageNames.withPrefix("photo_taken").equals(action)) {
                downloadCalibrationPhoto(intent);
            } else if (AppPackageNames.withPrefix("switch_to_cap_mode").equals(action)) {
                SettingsManager.getInstance().putString("system_mode", CameraConstants.SystemMode.CaptureMode.toString());
                String swVersion = SettingsManager.getInstance().getString("sw_version");
                // From firmware 1.1.42 on, startAnalysis also sends cap_mode and its reply fires
                // the shot, so only older firmware shoots on this broadcast.
                if (!VersionUtils.isAtLeast(swVersion, "1.1.42")) {
                    takeCalibrationPhoto();
                }
            }
        }
    };

    /**
     * -1 means no run in progress, and 0 to 100 is the last value shown on the bar; updateProgress
     * skips repeats of it.
     */
    private int progress = -1;
    /**
     * Property name shared by each animation's PropertyValuesHolder and the update listener that
     * reads the value back.
     */
    private String progressProperty = "progress";
    /**
     * Posted for 30 seconds by startAnalysis; it fires only if neither showSuccess nor showFailure
     * removed it first.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            showFailure();
        }
    };

    /**
     * 查询相机设置与校准参数
     */
    private void queryCameraSettings() {
        // Registers for replies to the four settings the calibration may change, then asks for
        // calibration data through queryCalibration.
        SettingsManager.getInstance().registerListener("stitch_mode_set", CenterCalibrationActivity.this);
        SettingsManager.getInstance().registerListener("iq_photo_shutter", CenterCalibrationActivity.this);
        SettingsManager.getInstance().registerListener("system_mode", CenterCalibrationActivity.this);
        SettingsManager.getInstance().registerListener("cap_mode", CenterCalibrationActivity.this);
        SettingsManager.getInstance().queryCalibration(CenterCalibrationActivity.this);
    }

    /**
     * 删除校准照片
     */
    private void deleteCalibrationPhoto() {
        // Removes the photo from the camera and its local copy (none when its download failed).
        // Does nothing before a photo was taken.
        if (calibrationPhoto != null) {
            CameraFileControl.getInstance().deleteFile(calibrationPhoto);

            if (calibrationPhoto.getSavedPath() != null) {
                File path = new File(calibrationPhoto.getSavedPath());
                if (path.exists()) {
                    path.delete();
                }
            }
        }
    }

    /**
     * 隐藏所有步骤界面
     */
    private void hideAllSteps() {
        // Every step switch calls this first and then shows a single panel, so only one panel is
        // visible at a time.
        findViewById(R.id.llStepShoot).setVisibility(View.GONE);
        findViewById(R.id.llStepAnalyse).setVisibility(View.GONE);
        findViewById(R.id.llSuccess).setVisibility(View.GONE);
        findViewById(R.id.llFail).setVisibility(View.GONE);
    }

    private void showFailure() {
        AppLogger.logDebugWithTag("debug_calibration", "error");
        // progress is reset here and again on the UI thread after the animator is cancelled,
        // because frames queued before that runnable can still raise it above -1.
        uiHandler.removeCallbacks(timeoutRunnable);
        progress = -1;
        // A failed run leaves no calibration photo behind, on the camera or locally.
        deleteCalibrationPhoto();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressAnimator != null) {
                    progressAnimator.cancel();
                }
                progress = -1;
                hideAllSteps();
                findViewById(R.id.llFail).setVisibility(View.VISIBLE);
            }
        });
    }

    private void showSuccess() {
        AppLogger.logDebugWithTag("debug_calibration", "success");
        uiHandler.removeCallbacks(timeoutRunnable);
        progress = -1;

        // Closes the screen 500 ms later so the success panel and toast are seen first.
        progressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAllSteps();
                findViewById(R.id.llSuccess).setVisibility(View.VISIBLE);
                ToastUtils.showToast(CenterCalibrationActivity.this, R.string.center_calibration_success);
            }
        });
    }

    private void ensureConnected() {
        // 检测连接
        if (!AppConfig.cameraConnected) {
            Intent intent = new Intent(CenterCalibrationActivity.this, CameraConnectActivity.class);
            startActivityForResult(intent, 111);
        } else {
            showShootStep();
        }
    }

    // 展示拍摄开始界面
    private void showShootStep() {
        AppLogger.logDebugWithTag("debug_calibration", "do start session success");

        hideAllSteps();
        findViewById(R.id.llStepShoot).setVisibility(View.VISIBLE);
    }

    /**
     * 点击拍摄，若有下载任务先询问是否取消
     */
    private void onShootClick() {
        AppLogger.logDebugWithTag("debug_calibration", "do click shoot");

        // With downloads queued, the right button cancels every one before starting; the left
        // button only closes the dialog, leaving the shoot step shown.
        if (DownloadManager.getInstance().hasItems()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.calibration_while_downloading_message));
            CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(
                    getApplicationContext(),
                    CustomCenterDialogFragment.class.getName(),
                    bundle);
            dialog.setCancelable(false);
            dialog.setCallback(new DimPanelFragment.PanelCallback() {
                @Override
                public void onLeftClick(DialogFragment fragment) {
                    fragment.dismissAllowingStateLoss();
                }

                @Override
                public void onRightClick(DialogFragment fragment) {
                    fragment.dismissAllowingStateLoss();
                    DownloadManager.getInstance().cancelAll();
                    startAnalysis();
                }

                @Override
                public void onCancelled(DialogFragment fragment) {

                }
            });
            dialog.showIn(CenterCalibrationActivity.this);

        } else {
            startAnalysis();
        }
    }

    private void startAnalysis() {
        // The timeout starts before any camera command, so a run that never reaches 100 ends in
        // failure after 30 s.
        uiHandler.postDelayed(timeoutRunnable, 30000L);
        // 展示分析中
        hideAllSteps();
        findViewById(R.id.llStepAnalyse).setVisibility(View.VISIBLE);
        updateProgress(0);
        // Animates 0 to 90 over 10 s; the last part is left for the calibration reply handled in
        // onReply.
        animateProgress(10000, PropertyValuesHolder.ofInt(progressProperty, 0, 90));
        String curr_system_mode = SettingsManager.getInstance().getString("system_mode");
        String capmode = SettingsManager.getInstance().getString("cap_mode");

        // Commands depend on mode and firmware. Example: in capture mode on firmware 1.1.42,
        // cap_mode is sent and its reply calls takeCalibrationPhoto; on older firmware with a
        // non-burst cap_mode the photo is taken at once. Outside capture mode system_mode is sent,
        // and on older firmware the switch_to_cap_mode broadcast continues the flow.
        if (CameraConstants.SystemMode.CaptureMode.toString().equals(curr_system_mode)) {
            // current system mode is CapMode
            String swVersion = SettingsManager.getInstance().getString("sw_version");
            if (VersionUtils.isAtLeast(swVersion, "1.1.42")
                    || CameraConstants.CameraMode.BurstMode.toString().equals(capmode)) {
                // current capmode is Burst , so change it to CapMode
                SettingsManager.getInstance().sendSetting("cap_mode",
                        CameraConstants.CameraMode.CaptureMode.toString(), CenterCalibrationActivity.this);
            } else {
                takeCalibrationPhoto();
            }
        } else {
            // current system mode is not CapMode,so change it to CapMode
            SettingsManager.getInstance().sendSetting("system_mode",
                    CameraConstants.SystemMode.CaptureMode.toString(), CenterCalibrationActivity.this);
            String swVersion = SettingsManager.getInstance().getString("sw_version");
            if (VersionUtils.isAtLeast(swVersion, "1.1.42")) {
                SettingsManager.getInstance().sendSetting("cap_mode", CameraConstants.CameraMode.CaptureMode.toString(), CenterCalibrationActivity.this);
            }
        }
    }

    private void takeCalibrationPhoto() {
        // current stitch mode is on,so change it to off
        if ("on".equals(SettingsManager.getInstance().getString("stitch_mode_set"))) {
            SettingsManager.getInstance().putString("stitch_mode_set", "off");
            SettingsManager.getInstance().sendSetting("stitch_mode_set", "off", CenterCalibrationActivity.this);
        } else {
            // current shutter mode is not auto, so change it to auto
            if (!"auto".equals(SettingsManager.getInstance().getString("iq_photo_shutter"))) {
                SettingsManager.getInstance().putString("iq_photo_shutter", "auto");
                SettingsManager.getInstance().sendSetting("iq_photo_shutter", "auto", CenterCalibrationActivity.this);
            } else {
                AppLogger.logDebugWithTag("debug_calibration", "do take photo");
                // Stays true until onDestroy clears it.
                ProfilePrefs.getInstance().putBoolean("is_calibration", true);
                SettingsManager.getInstance().triggerShutter(CenterCalibrationActivity.this);
            }
        }
    }

    private void downloadCalibrationPhoto(Intent intent) {
        AppLogger.logDebugWithTag("debug_calibration", "do download photo");

        // param is the photo's path on the camera; the name is the text after its last slash, e.g.
        // /tmp/fuse_d/DCIM/100MEDIA/IMG_0001.JPG gives IMG_0001.JPG.
        String param = intent.getStringExtra("param");
        String date = intent.getStringExtra("mdate");
        calibrationPhoto = new FileItem();
        calibrationPhoto.setPath(param);
        String name = param.substring(param.lastIndexOf("/") + 1, param.length());
        calibrationPhoto.setName(name);
        String size_inbyte = intent.getStringExtra("msize");
        // A missing or non-numeric size falls back to 1000 bytes, since Long.parseLong throws
        // NumberFormatException for both.
        try {
            long size_inbyte_value = Long.parseLong(size_inbyte);
            calibrationPhoto.setFileSize(size_inbyte_value);
        } catch (NumberFormatException e) {
            calibrationPhoto.setFileSize(1000L);
        }
        // The HTTP path, thumbnail and unique id all swap the camera's DCIM prefix for the DCIM
        // URL; the thumbnail adds ?type=thumb.
        calibrationPhoto.setThumbUrl(param.replace("/tmp/fuse_d/DCIM/", SettingsManager.getDcimUrl()) + "?type=thumb");
        calibrationPhoto.setHttpPath(param.replace("/tmp/fuse_d/DCIM/", SettingsManager.getDcimUrl()));
        calibrationPhoto.setUniqueId(param.replace("/tmp/fuse_d/DCIM/", SettingsManager.getDcimUrl()));
        calibrationPhoto.setMediaType(FileItem.MediaType.NORMAL_PHOTO);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // An unparseable date falls back to the current time.
            calibrationPhoto.setDate(format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            calibrationPhoto.setDate(new Date(System.currentTimeMillis()));
        }
        // The outcome of this download arrives in CalibrationDownloadListener.
        DownloadManager.getInstance().addItem(calibrationPhoto);
    }

    private void analyseCalibration() {
        AppLogger.logDebugWithTag("debug_calibration", "do analyse");

        SettingsManager settings = SettingsManager.getInstance();
        // The five fisheye strings are the JSON replies stored by onReply.
        CombineParams params = new CombineParams(
                5760,
                2880,
                16,
                settings.getString("fisheye_panoparams_core"),
                settings.getString("fisheye_front_ocammodel"),
                settings.getString("fisheye_back_ocammodel"),
                settings.getString("fisheye_front_extparam"),
                settings.getString("fisheye_back_extparam"));
        // A null result or fewer than four values counts as failure; result[0] and result[1] go to
        // the front, result[2] and result[3] to the back.
        double[] result = AfterSaleCalibration.getCalibrationData(calibrationPhoto.getSavedPath(), params);
        if (result != null && result.length >= 4) {
            applyCalibrationResult(result, params);
        } else {
            showFailure();
        }

    }

    /**
     * 将计算结果发送给相机
     *
     * @param result 计算结果
     * @param params 参数
     */
    private void applyCalibrationResult(double[] result, CombineParams params) {
        AppLogger.logDebugWithTag("debug_calibration", "do set result to camera");
        SettingsManager.getInstance().sendFrontCalibration(result[0], result[1], params, this);
        SettingsManager.getInstance().sendBackCalibration(result[2], result[3], params, this);
    }

    private void updateProgress(final int progress) {
        // Values outside 0..100 and repeats are ignored, so each arrival at 100 triggers
        // showSuccess only once.
        if (progress < 0 || progress > 100) {
            return;
        }
        if (progress == this.progress) {
            return;
        }
        this.progress = progress;
        // The runnable reads the field, not the argument, so it shows the latest stored value when
        // it runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CenterCalibrationActivity.this.progressBar.setProgress(CenterCalibrationActivity.this.progress);
                if (CenterCalibrationActivity.this.progress == 100) {
                    showSuccess();
                }
            }
        });
    }

    private void animateProgress(int during, PropertyValuesHolder... propertyValuesHolders) {
        // Only one animator runs at a time: the 90-to-100 run replaces the 0-to-90 run if that is
        // still going.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        progressAnimator = ValueAnimator.ofPropertyValuesHolder(propertyValuesHolders).setDuration(during);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is an Integer because every holder here is built with ofInt.
                int value = (int) animation.getAnimatedValue(progressProperty);
                updateProgress(value);
            }
        });
        progressAnimator.start();
    }

    /**
     * BUS IMPL
     **/
    @Subscribe
    public void onEvent(FlagHolder holder) {
        // Any FlagHolder posted on the default EventBus while this screen is registered ends the
        // run in failure.
        showFailure();
    }
}
