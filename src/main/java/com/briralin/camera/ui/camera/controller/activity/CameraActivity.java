/*
 * Runs the live control screen for a connected camera: it shows the preview stream, lets the user
 * pick a shooting mode and press the shutter, and tracks capture and recording progress. User
 * input from the mode picker, buttons and checkbox goes into a CameraController, which reports
 * back through the ControllerCallback methods; those methods update shutter icons, panels,
 * countdowns and the album thumbnail. Self-timer and fixed-exposure countdowns run on
 * java.util.Timer threads that share one lock, and they post their view changes back to the main
 * thread. A FlagHolder event on EventBus releases the controller and shows a reconnect dialog,
 * either at once or on the next onResume. Starting a session resumes the controller first, so
 * refreshUi reads fresh settings and renews the option subscriptions.
 */
package com.briralin.camera.ui.camera.controller.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.cache2.CameraFileControl;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.model.FlagHolder;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.CameraOptions;
import com.briralin.camera.common.system.module.constants.CameraConstants;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.DisplayUtils;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.NetworkUtil;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.album.event.AlbumEventExtra;
import com.briralin.camera.ui.camera.connect.activity.CameraConnectActivity;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.camera.controller.fragment.PreviewFragment;
import com.briralin.camera.ui.camera.controller.mode.CameraController;
import com.briralin.camera.ui.camera.controller.widget.CameraActivityThumbView;
import com.briralin.camera.ui.camera.controller.widget.CameraParamView;
import com.briralin.camera.ui.camera.controller.widget.CustomBatteryLoading;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomHorizontalPickerView;
import com.briralin.camera.ui.main.widget.RelativePopupWindow;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.setting.activity.FirmwareUploadActivity;
import com.briralin.camera.ui.setting.firmware.FirmwareCheckListener;
import com.briralin.camera.ui.setting.firmware.VersionUtils;
import com.briralin.camera.ui.setting.update.FirmwareUpdater;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Serves as the click listener for every control wired in initViews and as the controller's
 * callback target. Callbacks reach views through runOnUiThread or mainHandler, so the thread they
 * are called on does not matter for view access. Many of them return early once onDestroy has set
 * cameraController to null.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener,
        CameraController.ControllerCallback {

    /**
     * Built by showIntervalPopup when timelapse options arrive and null until then. This is why
     * switchCaptureModeView reveals the interval row only after the popup exists.
     */
    private RelativePopupWindow intervalPopup;
    private LinearLayout timeIntervalLayout;
    private TextView timerCountView;
    /**
     * Seconds left in the fixed-shutter exposure countdown. onCaptureDone loads it from
     * getShutterSeconds, and the UI runnable in updateDelayCountdown shows it and decrements it
     * once per capture-timer tick.
     */
    private int photoDelayRemaining = 0;
    /**
     * The shutter time in seconds read for the current capture, assigned in onCaptureDone together
     * with photoDelayRemaining.
     */
    private int photoShutterDelay = 0;
    /**
     * True from the moment onCaptureDone schedules an exposure countdown until onPhotoTaken. While
     * it is set, further success reports for the same capture do not start a second countdown.
     */
    private boolean delayScheduled = false;
    /**
     * Self-timer seconds left before startCapture. It is volatile because the countdown TimerTask
     * decrements it on the Timer thread while the UI thread reads it in onClick and takePhoto. A
     * value above zero is how the code recognises a running countdown.
     */
    private volatile int countdownRemaining;
    /**
     * Timer and task that drive the exposure countdown. startCaptureTimer creates both and
     * cancelCaptureTimer nulls both, each under timerLock.
     */
    private Timer captureTimer;
    private TimerTask captureTimerTask;
    /**
     * Self-timer pair. It first fires one second after the shutter press and then fires every
     * second until countdownRemaining reaches zero.
     */
    private Timer countdownTimer;
    private TimerTask countdownTask;
    private RelativePopupWindow burstPopup;
    private LinearLayout burstLayout;
    private TextView burstValueView;
    private CameraParamView cameraParamView;
    private CustomBatteryLoading batteryLoading;
    private ImageView chargeIcon;
    private TextView timeIntervalValue;
    private RelativeLayout controllerPanel;
    private CheckBox minusPeopleCheckBox;
    private ImageView cameraSettingButton;
    private CameraController cameraController;
    private ImageView closePreviewButton;
    private ImageView previewModeSwitch;
    private ImageView previewModeSwitchLan;
    private ImageView videoMuteButton;
    private CustomHorizontalPickerView modelPicker;
    private ImageView shutterButton;
    private CameraActivityThumbView albumThumbView;
    private RelativeLayout progressView;
    private CustomCenterDialogFragment upgradeDialog;
    private RelativeLayout recordTimeLayout;
    private TextView recordTimeView;
    private LinearLayout titleLayout;
    private CustomCenterDialogFragment reconnectDialog;
    private PreviewFragment previewFragment;
    private LinearLayout minusPeopleLayout;
    private TextView minusPeopleCountView;
    private TextView minusPeopleInfoView;
    private TextView cancelView;
    /**
     * Bound to the main looper, so the delayed runnables posted from callbacks (after 500, 1500
     * and 2000 ms) touch views on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private CustomCenterDialogFragment commonDialog;
    private View emptyView;
    /**
     * Preview rendering mode passed to PreviewFragment.changePreviewMode. cyclePreviewMode rotates
     * it through 1, 2, 5 and 4 and saves it under current_preview_mode, which initViews reads back
     * with 1 as the default.
     */
    private int previewMode = 1;
    /**
     * Stays -1 until the first onResume. onPause reports residence time only after a resume time
     * has been recorded.
     */
    private long lastResumeTime = -1;
    /**
     * Set when a recording start goes through the shutter. onRecordStartResult checks it and clears it.
     */
    private boolean pendingDownload = false;
    /**
     * Marks that startCameraSession has run for this activity's current connection, as distinct
     * from the global AppConfig.cameraConnected. onCreate and onResume start a session only when
     * it is false. The stop-session event clears it, so the next connection starts a new session.
     */
    private boolean cameraConnected = false;
    /**
     * Picker positions of the four modes. The defaults match the burst-capable layout, and
     * setModeIndices overwrites them each time switchCaptureModeView reloads the picker values.
     */
    private int burstModeIndex = 0;
    private int photoModeIndex = 1;
    private int videoModeIndex = 2;
    private int timelapseModeIndex = 3;
    /**
     * The mute value toggleMute asked for and that has not been answered yet. muteListener copies
     * it into SettingsManager only when the camera replies successfully.
     */
    private String muteSetting = "on";
    /**
     * While true, onBackPressed shows a toast instead of leaving. It is set for running captures,
     * minus-people runs and exposure countdowns. It is cleared by the matching completion
     * callbacks, resetCameraState, a countdown cancel and the stop-session event.
     */
    private boolean shutterLocked = false;
    /**
     * The latest clamped battery reading and the one before it. updateBatteryViews compares them
     * so the low-power dialog appears only when a threshold is crossed.
     */
    private int batteryLevel;
    private int previousBatteryLevel;
    public String[] cameraModeNames;
    /**
     * Guards both timer pairs. They are started from the UI thread but cancelled from Timer
     * threads, from callbacks, from onDestroy and from the stop-session event.
     */
    private Object timerLock = new Object();
    /**
     * Set when the stop-session event arrives while the activity is not resumed. onResume then
     * shows the reconnect dialog instead of opening the connect screen, and clears the flag on
     * every resume.
     */
    private boolean needsReconnect;
    /**
     * Handles the reply to toggleMute. A reply stores the requested value before the icon refresh.
     * An error leaves the stored value unchanged, so the refreshed icon still shows the old
     * setting.
     */
    private CameraMessageListener muteListener = new CameraMessageListener() {
        @Override
        public void onReply(CameraMessage cmd, JSONObject status) {
            SettingsManager.getInstance().putString("video_mute_set", muteSetting);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMuteIcon();
                }
            });
        }

        @Override
        public void onError(CameraMessage cmd, JSONObject eventinfo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMuteIcon();
                }
            });
        }
    };

    // Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is added, which is why it comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Registered at creation so the FlagHolder subscriber stays live for the activity's whole
        // life. onDestroy unregisters it.
        EventBus.getDefault().register(this);

        cameraController = new CameraController(this, this);

        // CameraFileControl receives the controller here. onDestroy removes it again before the
        // controller is released.
        CameraFileControl.getInstance().registerController(cameraController);

        setFullScreen(true);

        // init layout
        setContentView(R.layout.activity_camera);

        // Views are looked up only after setContentView, and the preview fragment is placed into
        // the layout's preview container. Both steps therefore have to follow the layout.
        initViews();
        initPreviewFragment();

        SettingsManager.getInstance().putString("camera_vf_start_status", "false");

        // When a connection already exists, setting cameraConnected here keeps the onResume that
        // follows from starting a second session.
        if (AppConfig.cameraConnected) {
            cameraConnected = true;
            startCameraSession();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.appendToLogFile("debug_album", "CameraActivity onNewIntent");
        // Two intent extras are read. Restart finishes this instance and starts a fresh
        // CameraActivity, while destroy only finishes. If both are set, restart wins.
        boolean restart = intent.getBooleanExtra("CAMERA_ACTIVITY_NEED_RESTART", false);
        boolean destroy = intent.getBooleanExtra("CAMERA_ACTIVITY_NEED_DESTROY", false);
        if (restart) {
            finish();
            Intent newIntent = new Intent(this, CameraActivity.class);
            startActivity(newIntent);
        } else if (destroy) {
            finish();
        }
    }

    private void initPreviewFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        previewFragment = new PreviewFragment();
        fragmentTransaction.replace(R.id.preview_container, previewFragment);
        fragmentTransaction.commit();
        // A tap anywhere on the preview closes the camera parameter panel through
        // resetCameraParamView.
        previewFragment.setTouchListener(new PreviewFragment.TouchListener() {
            @Override
            public void onTap() {
                resetCameraParamView();
            }
        });
    }

    private void initViews() {
        closePreviewButton = (ImageView) findViewById(R.id.close_preview);
        previewModeSwitch = (ImageView) findViewById(R.id.preview_mode_switch);
        previewModeSwitchLan = (ImageView) findViewById(R.id.preview_mode_switch_Lan);
        videoMuteButton = (ImageView) findViewById(R.id.video_mute);
        shutterButton = (ImageView) findViewById(R.id.shutter);
        albumThumbView = (CameraActivityThumbView) findViewById(R.id.album_photo);
        recordTimeLayout = (RelativeLayout) findViewById(R.id.llNormalRecordTime);
        controllerPanel = (RelativeLayout) findViewById(R.id.controller_panel);
        titleLayout = (LinearLayout) findViewById(R.id.llTitle);
        recordTimeView = (TextView) findViewById(R.id.tvNormalRecordTime);
        progressView = (RelativeLayout) findViewById(R.id.progressView);
        emptyView = findViewById(R.id.emptyView);
        cameraSettingButton = (ImageView) findViewById(R.id.camera_setting);
        minusPeopleCheckBox = (CheckBox) findViewById(R.id.cbMinus);
        cameraParamView = (CameraParamView) findViewById(R.id.camera_param_view);
        timeIntervalLayout = (LinearLayout) findViewById(R.id.time_interval);
        minusPeopleLayout = (LinearLayout) findViewById(R.id.llMinusPeopleTimer);
        timeIntervalValue = (TextView) findViewById(R.id.time_interval_value);
        timerCountView = (TextView) findViewById(R.id.timer_count);
        minusPeopleCountView = (TextView) findViewById(R.id.tvMinusPeopleCount);
        minusPeopleInfoView = (TextView) findViewById(R.id.tvMinusPeopleInfo);
        cancelView = (TextView) findViewById(R.id.tvCancel);
        burstLayout = (LinearLayout) findViewById(R.id.burst_ll);
        burstValueView = (TextView) findViewById(R.id.burst_value);

        //init current previewMode
        previewMode = ProfilePrefs.getInstance().getIntWithDefault("current_preview_mode", 1);
        // Draws the switch icons from the preview mode restored just above.
        updatePreviewModeIcon();
        if(ProfilePrefs.getInstance().getIntWithDefault("current_preview_mode",-1) == 4){
            previewModeSwitch.setImageResource(R.drawable.render_sphere);
            previewModeSwitchLan.setImageResource(R.drawable.render_sphere);
        }

        modelPicker = (CustomHorizontalPickerView) findViewById(R.id.modelPicker);
        modelPicker.setTextColor(getResources().getColor(R.color.white));
        // The picker stays disabled until startCameraSession enables it, so no mode change can be
        // sent before a session exists.
        modelPicker.setEnabled(false);
        modelPicker.setOnItemSelectedListener(new CustomHorizontalPickerView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CustomHorizontalPickerView pickerView, int value) {
                if (cameraController != null) {
                    resetCameraParamView();
                    boolean succ = false;
                    if (value == burstModeIndex) {
                        if (AppConfig.cameraConnected) {
                            succ = switchToBurstMode();
                        }
                    } else if (value == photoModeIndex) {
                        if (AppConfig.cameraConnected) {
                            succ = switchToMinusPeopleMode();
                        }
                    } else if (value == videoModeIndex) {
                        if (AppConfig.cameraConnected) {
                            succ = switchToVideoMode();
                        }
                    } else if (value == timelapseModeIndex) {
                        if (AppConfig.cameraConnected) {
                            succ = switchToTimelapseMode();
                        }
                    }
                    if (succ) {
                        setControlsEnabled(false, false, false);
                    } else {
                        shutterButton.setEnabled(true);
                        cameraParamView.setEnabled(true);
                    }
                }
            }

            @Override
            public void onScrollStopped(int mode) {
                shutterButton.setEnabled(true);
                cameraParamView.setEnabled(true);
            }

            @Override
            public void onScrollStarted() {
                shutterButton.setEnabled(false);
                cameraParamView.setEnabled(false);
            }
        });
        updateMuteIcon();
        // Restores the checkbox from the saved minus-people flag. The change listener is attached
        // only further down, so this restore sends no mode change.
        if (ProfilePrefs.getInstance().getBooleanWithDefault("is_in_minus_people_mode", false)) {
            minusPeopleCheckBox.setChecked(true);
        }
        timeIntervalLayout.setOnClickListener(this);
        cameraSettingButton.setOnClickListener(this);
        shutterButton.setOnClickListener(this);
        albumThumbView.setOnClickListener(this);
        closePreviewButton.setOnClickListener(this);
        previewModeSwitch.setOnClickListener(this);
        previewModeSwitchLan.setOnClickListener(this);
        videoMuteButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        burstLayout.setOnClickListener(this);
        cameraParamView.setActivity(this);

        minusPeopleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isMinus) {
                minusPeopleCheckBox.setChecked(isMinus);
                resetCameraParamView();
                if (!AppConfig.cameraConnected) {
                    return;
                }
                if (isMinus) {
                    ProfilePrefs.getInstance().putBoolean("is_in_minus_people_mode", true);
                    ProfilePrefs.getInstance().putBoolean("is_in_timelapse_mode", false);
                    cameraController.setCameraMode(CameraConstants.CameraMode.MinusPeopleMode);
                    cameraParamView.setMode(CameraConstants.CameraMode.MinusPeopleMode);
                    showMinusGuide();
                    StatisticsFacade.onEventWithKey(CameraActivity.this,
                            "CameraControlEvent",
                            "cameraMode",
                            "cameraMode_minus");
                } else {
                    ProfilePrefs.getInstance().putBoolean("is_in_minus_people_mode", false);
                    ProfilePrefs.getInstance().putBoolean("is_in_timelapse_mode", false);
                    cameraController.setCameraMode(CameraConstants.CameraMode.CaptureMode);
                    cameraParamView.setMode(CameraConstants.CameraMode.CaptureMode);
                    showCaptureGuide();
                    StatisticsFacade.onEventWithKey(CameraActivity.this,
                            "CameraControlEvent",
                            "cameraMode",
                            "cameraMode_photo");
                }
            }
        });
        batteryLoading = (CustomBatteryLoading) findViewById(R.id.cl_camera_battery);
        chargeIcon = (ImageView) findViewById(R.id.ivChargeIcon);
    }

    /**
     * Each switchTo helper sets or clears the saved timelapse flag, sets the parameter view mode
     * and asks the controller to change mode. It returns the controller's answer so the picker
     * listener can decide whether to keep the controls disabled.
     */
    private boolean switchToBurstMode() {
        boolean succ;
        ProfilePrefs.getInstance().putBoolean("is_in_timelapse_mode", false);
        cameraParamView.setMode(CameraConstants.CameraMode.BurstMode);
        succ = cameraController.setCameraMode(CameraConstants.CameraMode.BurstMode);

        return succ;
    }

    private boolean switchToMinusPeopleMode() {
        boolean succ;
        ProfilePrefs.getInstance().putBoolean("is_in_timelapse_mode", false);
        if (minusPeopleCheckBox.isChecked()) {
            ProfilePrefs.getInstance().putBoolean("is_in_minus_people_mode", true);
            succ = cameraController.setCameraMode(CameraConstants.CameraMode.MinusPeopleMode);
            cameraParamView.setMode(CameraConstants.CameraMode.MinusPeopleMode);
            StatisticsFacade.onEventWithKey(CameraActivity.this,
                    "CameraControlEvent",
                    "cameraMode",
                    "cameraMode_minus");
        } else {
            ProfilePrefs.getInstance().putBoolean("is_in_minus_people_mode", false);
            succ = cameraController.setCameraMode(CameraConstants.CameraMode.CaptureMode);
            cameraParamView.setMode(CameraConstants.CameraMode.CaptureMode);
            StatisticsFacade.onEventWithKey(CameraActivity.this,
                    "CameraControlEvent",
                    "cameraMode",
                    "cameraMode_photo");
        }

        return succ;
    }

    private boolean switchToVideoMode() {
        boolean succ;
        ProfilePrefs.getInstance().putBoolean("is_in_timelapse_mode", false);
        cameraParamView.setMode(CameraConstants.CameraMode.RecordMode);
        StatisticsFacade.onEventWithKey(CameraActivity.this,
                "CameraControlEvent",
                "cameraMode",
                "cameraMode_video");
        succ = cameraController.setCameraMode(CameraConstants.CameraMode.RecordMode);

        return succ;
    }

    private boolean switchToTimelapseMode() {
        boolean succ;
        ProfilePrefs.getInstance().putBoolean("is_in_timelapse_mode", true);
        cameraParamView.setMode(CameraConstants.CameraMode.TimelapseMode);
        StatisticsFacade.onEventWithKey(CameraActivity.this,
                "CameraControlEvent",
                "cameraMode",
                "cameraMode_timeLapse");
        succ = cameraController.setCameraMode(CameraConstants.CameraMode.TimelapseMode);

        return succ;
    }

    /**
     * The order matters: the controller is resumed before refreshUi reads settings and renews
     * subscriptions, and the mode picker is enabled last.
     */
    private void startCameraSession() {
        cameraController.resume();
        refreshUi();
        modelPicker.setEnabled(true);
    }

    /**
     * Shows the guide for the current mode only, and only when nothing is recording or capturing.
     */
    private void showFirstOpenGuideIfNeeded() {
        if (cameraController != null) {
            if (!cameraController.isVideoRecording() && !cameraController.isCaptureRunning()) {
                if (cameraController.isNormalCaptureMode()) {
                    showCaptureGuide();
                } else if (cameraController.isVideoMode()) {
                    showVideoGuide();
                } else if (cameraController.isTimelapseMode()) {
                    showTlvGuide();
                } else if (cameraController.isMinusPeopleMode()) {
                    showMinusGuide();
                }
            }
        }
    }

    /**
     * Each guide is shown on the first visit to its mode. The flag is saved before the overlay
     * appears, so later calls skip it even if the overlay was never tapped. A tap on the overlay
     * hides it.
     */
    private void showCaptureGuide() {
        if (!ProfilePrefs.getInstance().getBooleanWithDefault("first_open_capture_mode", false)) {
            ProfilePrefs.getInstance().putBoolean("first_open_capture_mode", true);
            findViewById(R.id.captureGuide).setVisibility(View.VISIBLE);
            findViewById(R.id.captureGuide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.captureGuide).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Unlike the other guides, the minus-people guide closes only through its next button, not
     * through a tap on the overlay.
     */
    private void showMinusGuide() {
        if (!ProfilePrefs.getInstance().getBooleanWithDefault("first_open_minus_mode", false)) {
            ProfilePrefs.getInstance().putBoolean("first_open_minus_mode", true);
            findViewById(R.id.minusGuide).setVisibility(View.VISIBLE);
            findViewById(R.id.tvNext).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.minusGuide).setVisibility(View.GONE);
                }
            });
        }

    }

    private void showTlvGuide() {
        if (!ProfilePrefs.getInstance().getBooleanWithDefault("first_open_tlv_mode", false)) {
            ProfilePrefs.getInstance().putBoolean("first_open_tlv_mode", true);
            findViewById(R.id.tlvGuide).setVisibility(View.VISIBLE);
            findViewById(R.id.tlvGuide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.tlvGuide).setVisibility(View.GONE);
                }
            });
        }
    }

    private void showVideoGuide() {
        if (!ProfilePrefs.getInstance().getBooleanWithDefault("first_open_video_mode", false)) {
            ProfilePrefs.getInstance().putBoolean("first_open_video_mode", true);
            findViewById(R.id.videoGuide).setVisibility(View.VISIBLE);
            findViewById(R.id.videoGuide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.videoGuide).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds the interval popup from the inflated layout's fixed rows. Row i shows option i of
     * timelapse_video, and rows past the option count are hidden. The height is 40 dp per option,
     * so three options give 120 dp. A row tap sends the interval, updates the label and dismisses
     * the popup.
     */
    private void showIntervalPopup() {
        //initialize pop-up layout

        LinearLayout intervalOptions = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.interval_pop, null);
        for (int i = 0; i < intervalOptions.getChildCount(); i++) {
            TextView interval = (TextView) intervalOptions.getChildAt(i);
            // With fewer options than rows, for example 3 options and 5 rows, rows 3 and 4 are
            // hidden.
            if (i > CameraOptions.getOptions("timelapse_video").size() - 1) {
                interval.setVisibility(View.GONE);
            } else {
                final String value = (String) CameraOptions.getOptions("timelapse_video").get(i);
                interval.setText(String.format(getString(R.string.time_interval_record_format), value));
                interval.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTimelapseInterval(value);
                        timeIntervalValue.setText(String.
                                format(getString(R.string.time_interval_record_format),
                                        value));
                        intervalPopup.dismiss();
                    }
                });
            }
        }

        //initialize pop-up window
        intervalPopup = new RelativePopupWindow(this);
        intervalPopup.setContentView(intervalOptions);
        //set transparent background and it will dismiss when touching outside
        intervalPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        intervalPopup.setHeight(DisplayUtils.dpToPx(this, CameraOptions.getOptions("timelapse_video").size() * 40));
        intervalPopup.setFocusable(true);
        // Focus, outside touches and a background drawable together let a tap outside the popup
        // dismiss it.
        intervalPopup.setOutsideTouchable(true);
        intervalPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Tapping the interval row opens this popup, so the row is revealed only now that the
        // popup exists, and only in timelapse mode.
        if (cameraController != null && cameraController.isTimelapseMode()) {
            timeIntervalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built the same way as the interval popup, but from the burst_capture_number options, which
     * are shown unformatted as their own labels.
     */
    private void showBurstPopup() {
        //initialize pop-up layout
        LinearLayout burstOptions = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.burst_pop, null);
        for (int i = 0; i < burstOptions.getChildCount(); i++) {
            TextView burst = (TextView) burstOptions.getChildAt(i);
            if (i > CameraOptions.getOptions("burst_capture_number").size() - 1) {
                burst.setVisibility(View.GONE);
            } else {
                final String value = (String) CameraOptions.getOptions("burst_capture_number").get(i);
                burst.setText(value);
                burst.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setBurstNumber(value);
                        burstValueView.setText(value);
                        burstPopup.dismiss();
                    }
                });
            }
        }

        //initialize pop-up window
        burstPopup = new RelativePopupWindow(this);
        burstPopup.setContentView(burstOptions);
        //set transparent background and it will dismiss when touching outside
        burstPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        burstPopup.setHeight(DisplayUtils.dpToPx(this, CameraOptions.getOptions("burst_capture_number").size() * 40));
        burstPopup.setFocusable(true);
        burstPopup.setOutsideTouchable(true);
        burstPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (cameraController != null && cameraController.isBurstMode()) {
            burstLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the battery widgets. A level of -1 means there is no reading, and the charge icon
     * replaces the gauge. The low-power dialog appears only while not charging, and only on the
     * step that crosses a threshold.
     */
    public void updateBatteryViews(boolean charging) {
        if (batteryLevel == -1) {
            chargeIcon.setVisibility(View.VISIBLE);
            batteryLoading.setVisibility(View.GONE);
        } else {
            // Add the check for previous battery level so that we don't show this repeatedly.
            if (!charging) {
                boolean display = false;
                // Example: a drop from 12 to 9 crosses the first threshold and shows the dialog,
                // and a later drop from 9 to 8 does not. A drop from 7 to 4 crosses the second
                // threshold. A jump straight from 12 to 4 satisfies the first test and shows a
                // single dialog.
                if (batteryLevel < 11 && previousBatteryLevel > 10) {
                    display = true;
                } else if (batteryLevel < 6 && previousBatteryLevel > 5) {
                    display = true;
                }
                if (display) {
                    showMessageDialog(getString(R.string.message_camera_low_power, batteryLevel));
                }
            }

            chargeIcon.setVisibility(View.GONE);
            batteryLoading.setVisibility(View.VISIBLE);
            batteryLoading.setBatteryStatus(this, batteryLevel, charging);
        }
    }

    /**
     * Only one common dialog is tracked: a visible earlier one is dismissed before the new one is
     * built. Both of its callbacks only dismiss it.
     */
    public void showMessageDialog(String message) {
        if (commonDialog != null && commonDialog.isVisible()) {
            commonDialog.dismissAllowingStateLoss();
        }
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("right_button", getString(R.string.confirm));
        args.putBoolean("one_button", true);
        commonDialog = new CustomCenterDialogFragment();
        commonDialog.setArguments(args);
        commonDialog.setActionListener(new DimPanelFragment.ActionListener() {
            @Override
            public void onCancelled(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onMiddleClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();

            }
        });
        commonDialog.showIn(this);
    }

    @Subscribe
    public void onEvent(FlagHolder obj) {
        AppLogger.logDebugWithTag("debug_stopsession", "handle stop session event on CameraActivity");
        pendingDownload = false;
        cameraConnected = false;
        shutterLocked = false;
        cancelCountdownTimer();
        cancelCaptureTimer();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed() || cameraController == null) {
                    return;
                }
                // If a recording was running, its time display is hidden and the start icon for
                // the current mode is restored before the controller is released.
                if (cameraController.isVideoRecording()) {
                    recordTimeLayout.setVisibility(View.GONE);
                    if (cameraController.isTimelapseMode()) {
                        shutterButton.setImageResource(R.drawable.tlv_start_shutter_selector);
                    } else {
                        shutterButton.setImageResource(R.drawable.video_start_shutter_selector);
                    }
                }
                cameraController.release();

                minusPeopleLayout.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                previewFragment.showLoading(false);
                if (isActivityResumed()) {
                    previewFragment.pausePlayback();
                    showReconnectDialog();
                } else {
                    needsReconnect = true;
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled by the user. Reconnect opens the connect screen with request
     * 111, whose result onActivityResult handles. The home button or a cancel callback finishes
     * the activity.
     */
    public void showReconnectDialog() {
        Bundle args = new Bundle();
        args.putString("message", getString(R.string.wifi_connect_failed_desc_default));
        args.putString("left_button", getString(R.string.button_back_to_home));
        args.putString("right_button", getString(R.string.button_reconnect));
        reconnectDialog = new CustomCenterDialogFragment();
        reconnectDialog.setArguments(args);
        reconnectDialog.setCancelable(false);
        reconnectDialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                startActivityForResult(new Intent(CameraActivity.this, CameraConnectActivity.class),
                        111);
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                finish();
            }

            @Override
            public void onCancelled(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                finish();
            }
        });
        reconnectDialog.showIn(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        lastResumeTime = System.currentTimeMillis();
        if (!AppConfig.cameraConnected
                && (reconnectDialog == null || !reconnectDialog.isAdded())) {
            if (needsReconnect) {
                previewFragment.showLoading(false);
                showReconnectDialog();
            } else {
                startActivityForResult(new Intent(this, CameraConnectActivity.class),
                        111);
            }
        } else {
            if (AppConfig.cameraConnected) {
                NetworkUtil.clearBindProcess(getApplicationContext());
                if (!cameraConnected) {
                    cameraConnected = true;
                    startCameraSession();
                }
                cameraController.subscribeAppStatus();
            }
        }

        // Cleared whichever branch ran, so a deferred reconnect dialog is shown at most once per
        // event.
        needsReconnect = false;
    }

    @Override
    protected void onPause() {
        AppLogger.logDebugWithTag("CameraActivity", "--------------onPause-------------");
        super.onPause();
        // While connected, leaving the screen binds the process to the network through
        // NetworkUtil.bindProcess and drops the settings event listener. onResume undoes the
        // binding with clearBindProcess.
        if (AppConfig.cameraConnected) {
            NetworkUtil.bindProcess(getApplicationContext());
            SettingsManager.getInstance().setEventListener(null);
        }
        // Holds the current time in milliseconds. The time since lastResumeTime is reported only
        // when a resume was recorded and the clock has moved forward.
        long duration = System.currentTimeMillis();
        if (lastResumeTime != -1 && duration > lastResumeTime) {
            StatisticsFacade.onResultWithValue(this,
                    "CameraControlResidenceTime", (int)(duration - lastResumeTime));
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is removed from CameraFileControl and its receiver is turned off before
        // release, and then it is set to null. Callbacks that check for null return early after
        // this point. Both timers are cancelled last so no pending tick reaches the views.
        super.onDestroy();
        AppLogger.appendToLogFile("debug_album", "CameraActivity onDestroy");
        if (cameraController != null) {
            CameraFileControl.getInstance().unregisterController(cameraController);
            cameraController.registerReceiver(false);
            cameraController.release();
            cameraController = null;
        }
        cameraParamView.unregisterEvents();
        EventBus.getDefault().unregister(this);
        cancelCountdownTimer();
        cancelCaptureTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 111 is the connect screen, and its result 1000 finishes this activity. Any other
        // 111 result while connected needs nothing here, because onResume starts the session.
        // Request 122 with result 1002 refreshes the album thumbnail. Request 130 with result 1008
        // also deletes the returned media file and posts AlbumEventExtra off the main thread.
        if (requestCode == 111 &&
                resultCode == 1000) {
            finish();
        } else if (requestCode != 111 || !AppConfig.cameraConnected) {

            if (requestCode == 122 &&
                    resultCode == 1002) {
                albumThumbView.registerActivity(this, false);
            } else if (requestCode == 130 &&
                    resultCode == 1008) {
                albumThumbView.registerActivity(this, false);
                final String filePath = data.getStringExtra("media_file_path");
                AsyncExecutors.executeAsync(new Runnable() {
                    @Override
                    public void run() {
                        MediaInfoUtil.deleteImageByPath(CameraActivity.this, filePath);
                        EventBus.getDefault().post(new AlbumEventExtra());
                    }
                });

            }
        }
    }

    /**
     * Applies the saved preview mode before starting playback of the camera's live RTSP stream at
     * SettingsManager.cameraHost. The flag is passed to playUrl unchanged.
     */
    private void updatePreviewState(boolean isVideoRecording) {
        applyPreviewMode();
        previewFragment.playUrl("rtsp://" + SettingsManager.cameraHost + "/live", isVideoRecording);
    }

    /**
     * Refreshes the mode picker, shutter and parameter views according to the controller's
     * current mode.
     */
    private void syncModeView() {
        // Modes are tested in a fixed order and mapped to switchCaptureModeView codes: capture 1,
        // video 2, timelapse 3, minus-people 0, burst 4. If none matches, the views stay as they
        // are.
        if (cameraController != null) {
            if (cameraController.isNormalCaptureMode()) {
                switchCaptureModeView(1);
                cameraParamView.applyMode(CameraConstants.CameraMode.CaptureMode, true);
            } else if (cameraController.isVideoMode()) {
                switchCaptureModeView(2);
                cameraParamView.applyMode(CameraConstants.CameraMode.RecordMode, true);
            } else if (cameraController.isTimelapseMode()) {
                switchCaptureModeView(3);
                cameraParamView.applyMode(CameraConstants.CameraMode.TimelapseMode, true);
            } else if (cameraController.isMinusPeopleMode()) {
                switchCaptureModeView(0);
                cameraParamView.applyMode(CameraConstants.CameraMode.MinusPeopleMode, true);
            } else if (cameraController.isBurstMode()) {
                switchCaptureModeView(4);
                cameraParamView.applyMode(CameraConstants.CameraMode.BurstMode, true);
            }
        }
    }

    /*
    * Update ui from the camera's current settings when a session starts.
    */
    private void refreshUi() {
        // Labels update only when the camera has reported a value, so an empty setting leaves the
        // previous text. A stored battery level above zero is replayed through onBatteryChanged as
        // not charging, so stored "0" or "-1" are skipped. Subscriptions are cleared before
        // timelapse is subscribed again. Burst is subscribed only when sw_version is at least
        // 1.1.42, the same test switchCaptureModeView uses.
        syncModeView();
        updateMuteIcon();

        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("timelapse_video"))) {
            timeIntervalValue.setText(String.format(getString(R.string.time_interval_record_format), SettingsManager.getInstance().getString("timelapse_video")));
        }

        if (!TextUtils.isEmpty(SettingsManager.getInstance().getString("burst_capture_number"))) {
            burstValueView.setText(SettingsManager.getInstance().getString("burst_capture_number"));
        }

        String battery = SettingsManager.getInstance().getString("battery");
        if (battery != null && battery.length() > 0 && Integer.parseInt(battery) > 0) {
            onBatteryChanged(true, true, battery, null);
        }
        cameraController.unsubscribe();
        cameraController.subscribeTimelapse();
        if (VersionUtils.isAtLeast(SettingsManager.getInstance().getString("sw_version"), "1.1.42")) {
            cameraController.subscribeBurst();
        }
    }

    /**
     * Drops SettingsManager's reply listener. onAppStatusChanged calls this whenever the camera
     * reports idle.
     */
    private void clearSettingsCallback() {
        SettingsManager.getInstance().setReplyListener(null);
    }

    @Override
    public void onClick(View view) {
        // Once onDestroy has cleared the controller, every click is ignored.
        if (cameraController != null) {
            switch (view.getId()) {
                case R.id.close_preview:
                    confirmDisconnect();
                    break;
                case R.id.video_mute:
                    toggleMute();
                    StatisticsFacade.onResult(this, "CameraControlEvent",
                            "muteClick");
                    break;
                case R.id.preview_mode_switch:
                case R.id.preview_mode_switch_Lan:
                    cyclePreviewMode();
                    break;
                case R.id.camera_setting:
                    if (!AppConfig.cameraConnected) {
                        ToastUtils.showToast(this, R.string.wifi_connect_failed_desc_default);
                    } else {
                        Intent intent = new Intent(this, DeviceSettingActivity.class);
                        intent.putExtra("extra_camera_mode", cameraController.getCameraMode());
                        startActivity(intent);
                        StatisticsFacade.onResult(this, "CameraControlEvent",
                                "settingClick");
                    }
                    break;
                case R.id.album_photo:
                    // The album cannot open while recording, capturing or counting down, and each
                    // case shows its own toast instead.
                    if (cameraController.isVideoRecording()) {
                        showToastResId(R.string.camera_recording_toast);
                        return;
                    } else if (cameraController.isCaptureRunning()) {
                        showToastResId(R.string.camera_capturing_toast);
                        return;
                    } else if (countdownRemaining > 0) {
                        showToastResId(R.string.camera_countdown_toast);
                        return;
                    }
                    albumThumbView.openAlbum();
                    StatisticsFacade.onResult(this, "CameraControlEvent",
                            "albumThumbClick");
                    break;
                case R.id.time_interval:
                    // Both popups are built when their option lists arrive. The rows that open
                    // them are made visible only after that.
                    intervalPopup.showRelativeTo(timeIntervalValue, 2, 0);
                    break;
                // Cancel and the shutter share one path, because takePhoto treats a press during a
                // countdown as a cancel.
                case R.id.tvCancel:
                case R.id.shutter:
                    if (AppConfig.cameraConnected) {
                        onShutterPressed();
                    }
                    break;
                case R.id.burst_ll:
                    burstPopup.showRelativeTo(burstValueView, 2, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Without a Wi-Fi link to the camera the screen just closes. Otherwise a dialog offers three
     * choices. Disconnect drops the camera, disables controls, finishes and switches back to the
     * internet with no callback. Back to home runs normal back handling, which still respects
     * shutterLocked. A cancel only dismisses.
     */
    private void confirmDisconnect() {
        if (!WifiUtils.isConnectedToCamera(this)) {
            finish();
        } else {
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.disconnect_from_camera));
            args.putString("right_button", getString(R.string.community_camera_status_disconnect));
            args.putString("left_button", getString(R.string.button_back_to_home));
            CustomCenterDialogFragment disconnectDialog = new CustomCenterDialogFragment();
            disconnectDialog.setArguments(args);
            disconnectDialog.setCallback(new DimPanelFragment.PanelCallback() {
                @Override
                public void onRightClick(DialogFragment dialog) {
                    dialog.dismissAllowingStateLoss();
                    SettingsManager.getInstance().disconnect();
                    setControlsEnabled(false, false, false);

                    StatisticsFacade.onResult(CameraActivity.this, "CameraControlEvent",
                            "userDisconnectCamera");
                    finish();
                    CameraNetworkController.switchToInternet((CameraNetworkController.SwitchResultCallback) null);
                }

                @Override
                public void onLeftClick(DialogFragment dialog) {
                    dialog.dismissAllowingStateLoss();
                    onBackPressed();
                }

                @Override
                public void onCancelled(DialogFragment dialog) {
                    dialog.dismissAllowingStateLoss();
                }
            });
            disconnectDialog.showIn(this);
        }
    }

    @Override
    public void onBackPressed() {
        if (shutterLocked) {
            ToastUtils.showToast(this, R.string.shutter_capturing_exit_forbidden);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Refuses to shoot while the SD card is removed. When downloads are queued and the press would
     * start a recording or a new minus-people run, the user has to confirm. Confirming cancels
     * every download and then shoots, and the other two choices do nothing. In every other case it
     * shoots at once.
     */
    private void onShutterPressed() {
        if ("remove".equals(SettingsManager.getInstance().getString("sd_card_status"))) {
            ToastUtils.showToast(this, R.string.sd_card_remove);
            return;
        }
        if (DownloadManager.getInstance().hasItems()
                && ((cameraController.isRecordMode() && !cameraController.isVideoRecording()) || (cameraController.isMinusPeopleMode() && !cameraController.isCaptureRunning()))) {
            Bundle args = new Bundle();
            if (cameraController.isRecordMode()) {
                args.putString("message", getString(R.string.record_while_downloading_message));
            } else {
                args.putString("message", getString(R.string.minus_capture_while_downloading_message));
            }
            CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment
                    .instantiate(this, CustomCenterDialogFragment.class.getName(), args);
            dialog.setCallback(new DimPanelFragment.PanelCallback() {

                @Override
                public void onRightClick(DialogFragment dialog) {
                    dialog.dismissAllowingStateLoss();
                    DownloadManager.getInstance().cancelAll();
                    takePhoto();
                }

                @Override
                public void onLeftClick(DialogFragment dialog) {

                }

                @Override
                public void onCancelled(DialogFragment dialog) {

                }
            });
            dialog.showIn(this);
            return;
        }
        takePhoto();
    }

    private void takePhoto() {
        // A running countdown turns this press into a cancel. Counting stops, the mode's option
        // row and start icon return, all controls re-enable and back navigation unlocks. Burst is
        // tested before capture mode so that burst restores its own row.
        if (countdownRemaining > 0) {
            shutterLocked = false;
            countdownRemaining = 0;
            timerCountView.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);

            if (cameraController.isBurstMode()) {
                burstLayout.setVisibility(View.VISIBLE);
                shutterButton.setImageResource(R.drawable.photo_shutter_selector);
            } else if (cameraController.isCaptureMode()) {
                minusPeopleCheckBox.setVisibility(View.VISIBLE);
                shutterButton.setImageResource(R.drawable.photo_shutter_selector);
            } else if (cameraController.isTimelapseMode()) {
                timeIntervalLayout.setVisibility(View.VISIBLE);
                shutterButton.setImageResource(R.drawable.tlv_start_shutter_selector);
            } else {
                shutterButton.setImageResource(R.drawable.video_start_shutter_selector);
            }
            setControlsEnabled(true, true, true);
            cancelCountdownTimer();
        } else {
            // Start path: the controls are disabled first, and then the self-timer length is
            // picked by mode.
            setControlsEnabled(false, false, false);
            int timer = 0;

            if (cameraController.isCaptureMode()) {
                // In capture modes, a non-empty camera "precise_selftime" value takes precedence
                // over the locally stored photo timer. The camera reports it as seconds with an
                // "s" suffix ("5s"), which is stripped as CameraParamView does.
                if (TextUtils.isEmpty(SettingsManager.getInstance().getString("precise_selftime"))) {
                    timer = ProfilePrefs.getInstance().getInt("PHOTO_PARAM_TIMER");
                } else {
                    timer = Integer.valueOf(SettingsManager.getInstance().getString("precise_selftime").replace("s", ""));
                }
            } else {
                // Non-capture modes use the locally stored video timer. For example, a value of 3
                // in record mode, before recording, starts a three-second countdown.
                timer = ProfilePrefs.getInstance().getInt("VIDEO_PARAM_TIMER");
            }

            // There is no countdown for minus-people, for a press that stops a running capture or
            // recording, or for a timer of zero or less. Otherwise the countdown view shows the
            // full value at once, and startCountdownTimer handles the ticks.
            if (cameraController.isMinusPeopleMode() || cameraController.isCaptureRunning()
                    || cameraController.isVideoRecording() || timer <= 0) {
                startCapture();
            } else {
                countdownRemaining = timer;
                showCountdownView();
                startCountdownTimer();
            }

            // A recording start requested here sets pendingDownload. onRecordStartResult then skips
            // cancelling queued downloads and clears the flag. In capture modes, back navigation
            // stays locked only if the controller already reports the capture running.
            if (cameraController.isRecordMode() && !cameraController.isVideoRecording()) {
                pendingDownload = true;
            } else if (cameraController.isCaptureMode()) {
                shutterLocked = cameraController.isCaptureRunning();
            }
        }
    }

    private void startCapture() {
        cameraController.startCapture();
    }

    /**
     * Runs at once and then every second. Example for a 2-second shutter: the first two ticks post
     * runnables that show 2 and then 1, decrementing photoDelayRemaining on the UI thread. On the
     * tick that finds 0, the timer cancels itself and the progress view appears in normal capture
     * mode.
     */
    private void startCaptureTimer() {
        synchronized (timerLock) {
            // A cancelled java.util.Timer cannot schedule again, and a TimerTask can be scheduled
            // only once. That is why the cancel methods null both and this method creates new
            // ones.
            if (captureTimer == null) {
                captureTimer = new Timer();
            }

            if (captureTimerTask == null) {
                captureTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The cancel stops further ticks, but updateDelayCountdown still runs
                        // afterwards and hides the count view because the value is zero.
                        if (photoDelayRemaining == 0) {
                            cancelCaptureTimer();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (cameraController.isNormalCaptureMode()) {
                                        progressView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                        updateDelayCountdown();
                    }
                };
            }

            if (captureTimer != null && captureTimerTask != null) {
                captureTimer.schedule(captureTimerTask, 0, 1000);
            }
        }
    }

    private void updateDelayCountdown() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (photoDelayRemaining <= 0) {
                    timerCountView.setVisibility(View.GONE);
                } else {
                    timerCountView.setVisibility(View.VISIBLE);
                    timerCountView.setText(String.valueOf(photoDelayRemaining));
                    photoDelayRemaining--;
                }
            }
        });
    }

    /**
     * Each step checks for null, so repeated calls from callbacks, the stop-session event and
     * onDestroy do nothing extra.
     */
    private void cancelCaptureTimer() {
        synchronized (timerLock) {
            if (captureTimer != null) {
                captureTimer.cancel();
                captureTimer = null;
            }

            if (captureTimerTask != null) {
                captureTimerTask.cancel();
                captureTimerTask = null;
            }
        }
    }

    /**
     * The first tick comes one second after showCountdownView displayed the starting value.
     * Example for timer 3: the ticks show 2 and then 1, and the third tick reaches 0. At that
     * point the count and cancel views hide, the mode row returns, the shutter stays disabled,
     * startCapture runs on the Timer thread and the timer cancels itself.
     */
    private void startCountdownTimer() {
        synchronized (timerLock) {
            if (countdownTimer == null) {
                countdownTimer = new Timer();
            }

            if (countdownTask == null) {
                countdownTask = new TimerTask() {
                    @Override
                    public void run() {
                        --countdownRemaining;
                        if (countdownRemaining == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    timerCountView.setVisibility(View.GONE);
                                    // The shutter stays disabled here. The capture result
                                    // callbacks re-enable it.
                                    shutterButton.setEnabled(false);
                                    cancelView.setVisibility(View.GONE);

                                    if (cameraController.isBurstMode()) {
                                        burstLayout.setVisibility(View.VISIBLE);
                                    } else if (cameraController.isCaptureMode()) {
                                        minusPeopleCheckBox.setVisibility(View.VISIBLE);

                                    } else if (cameraController.isTimelapseMode()) {
                                        timeIntervalLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            startCapture();
                            cancelCountdownTimer();
                        } else {
                            showCountdownView();
                        }
                    }
                };
            }

            if (countdownTimer != null && countdownTask != null) {
                countdownTimer.schedule(countdownTask, 1000, 1000);
            }
        }
    }

    private void cancelCountdownTimer() {
        synchronized (timerLock) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }

            if (countdownTask != null) {
                countdownTask.cancel();
                countdownTask = null;
            }
        }
    }

    /**
     * Posted to the UI thread because the countdown TimerTask also calls it. It hides the current
     * mode's option row, then shows cancel and the remaining seconds as they are when the runnable
     * runs.
     */
    private void showCountdownView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraController != null) {
                    if (cameraController.isCaptureMode()) {
                        minusPeopleCheckBox.setVisibility(View.GONE);
                        burstLayout.setVisibility(View.GONE);
                    } else if (cameraController.isTimelapseMode()) {
                        timeIntervalLayout.setVisibility(View.GONE);
                    }
                    cancelView.setVisibility(View.VISIBLE);
                    timerCountView.setVisibility(View.VISIBLE);
                    timerCountView.setText(String.valueOf(countdownRemaining));
                }

            }
        });
    }

    /**
     * Posted to the UI thread, so callers on any thread can close the parameter panel.
     */
    private void resetCameraParamView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraParamView.onBackClicked();
            }
        });
    }


    /**
     * The rotation order is 1 → 2 → 5 → 4 → 1, and each step is reported as a statistics event.
     * The new value is saved before the icons and preview update. A value outside these four is
     * left as it is but still saved and reapplied.
     */
    private void cyclePreviewMode() {
        if (previewMode == 1) {
            previewMode = 2;
            StatisticsFacade.onResult(this, "CameraControlEvent",
                    "previewMode_planet");
        } else if (previewMode == 2) {
            previewMode = 5;
            StatisticsFacade.onResult(this, "CameraControlEvent",
                    "previewMode_outside_sphere");
        } else if (previewMode == 5) {
            previewMode = 4;
            StatisticsFacade.onResult(this, "CameraControlEvent",
                    "previewMode_overall");
        } else if (previewMode == 4) {
            previewMode = 1;
            StatisticsFacade.onResult(this, "CameraControlEvent",
                    "previewMode_sphere");
        }
        ProfilePrefs.getInstance().putInt("current_preview_mode", previewMode);
        updatePreviewModeIcon();
        applyPreviewMode();
    }

    /**
     * Sets the icon for each of the four modes on both switch views. Any other value leaves the
     * icons as they are.
     */
    private void updatePreviewModeIcon() {
        if (previewMode == 1) {
            previewModeSwitch.setImageResource(R.drawable.render_planet);
            previewModeSwitchLan.setImageResource(R.drawable.render_planet);
        } else if (previewMode == 2) {
            previewModeSwitch.setImageResource(R.drawable.render_soutside);
            previewModeSwitchLan.setImageResource(R.drawable.render_soutside);
        } else if (previewMode == 5) {
            previewModeSwitch.setImageResource(R.drawable.render_overall);
            previewModeSwitchLan.setImageResource(R.drawable.render_overall);
        } else if (previewMode == 4) {
            previewModeSwitch.setImageResource(R.drawable.render_sphere);
            previewModeSwitchLan.setImageResource(R.drawable.render_sphere);
        }
    }

    /**
     * Applies the current preview mode to the preview fragment.
     */
    private void applyPreviewMode() {
        previewFragment.changePreviewMode(previewMode);
    }

    /**
     * Shows the mute icon matching the camera's video_mute_set value.
     */
    private void updateMuteIcon() {
        // Any stored value other than "on" selects the second icon.
        if (SettingsManager.getInstance().getString("video_mute_set").equals("on")) {
            videoMuteButton.setImageResource(R.drawable.video_mute_off);
        } else {
            videoMuteButton.setImageResource(R.drawable.video_mute_on);
        }
    }

    /**
     * Toggles the camera's video mute setting.
     */
    private void toggleMute() {
        // The request carries the opposite of the stored value. The stored value changes only when
        // muteListener gets a successful reply.
        if (SettingsManager.getInstance().getString("video_mute_set").equals("on")) {
            muteSetting = "off";
        } else {
            muteSetting = "on";
        }
        SettingsManager.getInstance().sendSetting("video_mute_set", muteSetting, muteListener);
    }

    /**
     * The first flag is the shutter and the second is the mode picker. The third covers the
     * interval row, parameter view, settings, mute, checkbox and burst row. For example, (true,
     * false, false) during a recording leaves only the shutter usable.
     */
    private void setControlsEnabled(boolean shutterEnabled, boolean modePickerEnabled, boolean enabled) {
        shutterButton.setEnabled(shutterEnabled);
        modelPicker.setEnabled(modePickerEnabled);
        timeIntervalLayout.setEnabled(enabled);
        cameraParamView.setEnabled(enabled);
        cameraSettingButton.setEnabled(enabled);
        videoMuteButton.setEnabled(enabled);
        minusPeopleCheckBox.setEnabled(enabled);
        burstLayout.setEnabled(enabled);
    }

    /**
     * Passing true slides the title and control panel out, and false slides them back in. Callers
     * pass whether a recording is running or has just started.
     */
    private void animateControlsVisibility(boolean visible) {
        if (visible) {
            slideTitleOut();
            hidePanel();
        } else {
            slideTitleIn();
            showPanelIn();
        }
    }

    private void slideTitleIn() {
        // INVISIBLE keeps the bar laid out but hidden until the animation starts, and the start
        // listener then shows it. Fill-after keeps the bar at its end position.
        if (titleLayout.getVisibility() != View.VISIBLE) {
            titleLayout.setVisibility(View.INVISIBLE);
            Animation animation = new TranslateAnimation(0, 0, -titleLayout.getHeight(), 0);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    titleLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation.setDuration(200);
            animation.setInterpolator(new LinearInterpolator());
            titleLayout.startAnimation(animation);
        }
    }

    private void slideTitleOut() {
        if (titleLayout.getVisibility() == View.VISIBLE) {
            // Clears any kept slide-in transform before sliding out. The bar becomes GONE only
            // when the animation ends.
            titleLayout.clearAnimation();
            Animation animation = new TranslateAnimation(0, 0, 0, -titleLayout.getHeight());
            animation.setFillAfter(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    titleLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation.setDuration(200);
            animation.setInterpolator(new LinearInterpolator());
            titleLayout.startAnimation(animation);
        }
    }

    /**
     * If the panel is already visible, only the parameter view is shown. Otherwise the panel
     * slides up from one panel height below, and the parameter view appears when the slide ends.
     */
    protected void showPanelIn() {
        if (controllerPanel.getVisibility() == View.VISIBLE) {
            cameraParamView.setVisibility(View.VISIBLE);
            return;
        }
        controllerPanel.setVisibility(View.INVISIBLE);
        Animation animation = new TranslateAnimation(0, 0, controllerPanel.getHeight(), 0);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                controllerPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cameraParamView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setDuration(200);
        animation.setInterpolator(new LinearInterpolator());
        controllerPanel.startAnimation(animation);
    }

    /**
     * Does nothing when the panel is already hidden. The parameter view disappears as the slide
     * starts, and the panel becomes GONE when it ends.
     */
    protected void hidePanel() {
        if (controllerPanel.getVisibility() != View.VISIBLE) {
            return;
        }
        controllerPanel.clearAnimation();
        Animation animation = new TranslateAnimation(0, 0, 0, controllerPanel.getHeight());
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                cameraParamView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                controllerPanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setDuration(200);
        animation.setInterpolator(new LinearInterpolator());
        controllerPanel.startAnimation(animation);
    }

    /**
     * This is the result of starting a recording or timelapse. On success
     * only the shutter stays enabled, to stop the recording, and the panels slide away. On failure
     * everything is re-enabled and the start icon is restored.
     */
    @Override
    public void onRecordStartResult(final boolean success, final String message) {
        // Skipped while the activity is finishing. Playback restarts with the recording flag set,
        // the countdown is cancelled and countdownRemaining is zeroed, so album and shutter checks
        // no longer see a running countdown.
        if (!BaseActivity.isActivityFinishing(this)) {
            updatePreviewState(true);
            cancelCountdownTimer();

            resetCameraParamView();

            if (!pendingDownload && DownloadManager.getInstance().hasItems()) {
                DownloadManager.getInstance().cancelAll();
                ToastUtils.showToast(this, R.string.download_canceled_while_recording);
            }

            pendingDownload = false;
            countdownRemaining = 0;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cameraController == null) {
                        return;
                    }
                    timerCountView.setVisibility(View.GONE);
                    // On success the stop icon matches timelapse or plain video, and only the
                    // shutter stays usable so the recording can be stopped.
                    if (success) {
                        if (cameraController.isTimelapseMode()) {
                            shutterButton.setImageResource(R.drawable.tlv_stop_shutter_selector);
                        } else {
                            shutterButton.setImageResource(R.drawable.video_stop_shutter_selector);
                        }
                        setControlsEnabled(true, false, false);
                    } else {
                        if (cameraController.isTimelapseMode()) {
                            shutterButton.setImageResource(R.drawable.tlv_start_shutter_selector);
                        } else {
                            shutterButton.setImageResource(R.drawable.video_start_shutter_selector);
                        }
                        setControlsEnabled(true, true, true);
                        showToast(message);
                    }
                    animateControlsVisibility(success);
                }
            });
        }
    }

    @Override
    public void onCountdown(final int recordTime) {
        // Updates the recording time display from the value the controller sends. Outside
        // timelapse the value is formatted directly as a duration.
        AppLogger.logDebugWithTag("CameraActivity", "onGetRecordTime recordTime:" + recordTime);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraController != null) {
                    String recordValue = "";
                    if (cameraController.isTimelapseMode()) {
                        String recordSize = SettingsManager.getInstance().getString("timelapse_video_resolution");
                        // The frame rate is read from the resolution setting. It is the token
                        // between the first and last space, cut before any "P", and it must parse
                        // as an integer. recordTime is split into whole seconds and a remainder.
                        // Example: recordTime 95 at frame rate 30 gives formatDuration(3) and
                        // formatRemainder(5).
                        recordSize = recordSize.substring(recordSize.indexOf(" ") + 1, recordSize.lastIndexOf(" "));
                        String frameStr = recordSize.contains("P") ? recordSize.substring(0, recordSize.indexOf("P")) : recordSize;
                        Integer frameRate = Integer.valueOf(frameStr);
                        recordValue = TimeUtil.formatDuration(recordTime / frameRate)
                                + " " + TimeUtil.formatRemainder(recordTime % frameRate);
                    } else {
                        recordValue = TimeUtil.formatDuration(recordTime);
                    }
                    recordTimeLayout.setVisibility(View.VISIBLE);
                    recordTimeView.setText(recordValue);
                }
            }
        });

    }

    @Override
    public void onRecordResult(final boolean success, final String message) {
        // The thumbnail refreshes at once, and the rest of the UI waits 1500 ms.
        albumThumbView.registerActivity(this, false);
        // On success the record time hides, all controls return with the start icon, and the
        // panels slide back in. On failure only the shutter stays enabled. A non-empty message
        // appears in the common dialog either way.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    recordTimeLayout.setVisibility(View.GONE);
                    setControlsEnabled(true, true, true);
                    if (cameraController != null && cameraController.isTimelapseMode()) {
                        shutterButton.setImageResource(R.drawable.tlv_start_shutter_selector);
                    } else {
                        shutterButton.setImageResource(R.drawable.video_start_shutter_selector);
                    }
                    animateControlsVisibility(false);
                } else {
                    setControlsEnabled(true, false, false);
                }
                if (!TextUtils.isEmpty(message)) {
                    showMessageDialog(message);
                }
            }
        }, 1500);
    }

    @Override
    public void onCaptureDone(final boolean success, final String message) {
        // Any countdown ends when a capture completes. On success the shutter stays disabled until
        // onPhotoTaken's delayed reset or the minus-people callbacks re-enable it. On failure
        // every control is re-enabled and the message is shown as a toast.
        resetCameraParamView();
        cancelCountdownTimer();
        countdownRemaining = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timerCountView.setVisibility(View.GONE);
                shutterButton.setImageResource(R.drawable.photo_shutter_selector);
                if (!success) {
                    setControlsEnabled(true, true, true);
                    showToast(message);
                } else {
                    shutterButton.setEnabled(false);
                }
            }
        });
        // In non-burst modes with a fixed (non-"auto") shutter time, a per-second exposure
        // countdown runs. delayScheduled makes sure it starts once per capture. onPhotoTaken
        // clears the flag.
        if (success) {
            // A fixed shutter time gets its own countdown while the exposure runs.
            if (!cameraController.isBurstMode() && getShutterSeconds() != -1 && !delayScheduled) {
                delayScheduled = true;
                // During a minus-people run the progress panel is hidden for the exposure.
                // onPhotoTaken shows it again while the run continues.
                if (cameraController != null && cameraController.isMinusPeopleMode() && cameraController.isCaptureRunning()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            minusPeopleLayout.setVisibility(View.GONE);
                        }
                    });
                }
                photoShutterDelay = getShutterSeconds();
                photoDelayRemaining = photoShutterDelay;
                // Back navigation is blocked from here until onPhotoTaken's delayed reset or
                // resetCameraState.
                shutterLocked = true;
                startCaptureTimer();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraController.isNormalCaptureMode() || cameraController.isBurstMode()) {
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the shutter time in seconds, or -1 when it is "auto" or can't be parsed.
     */
    public int getShutterSeconds() {
        // Drops the last character before parsing, so "2s" gives 2. "auto" in any letter case
        // returns -1 without parsing, and a non-numeric remainder reaches the catch and also gives
        // -1.
        int seconds = -1;
        String shutter = SettingsManager.getInstance().getString("iq_photo_shutter");
        if (!shutter.equalsIgnoreCase("auto")) {
            try {
                seconds = Integer.valueOf(shutter.substring(0, shutter.length() - 1));
            } catch (NumberFormatException e) {
                // Keep -1 for unparsable values.
            }
        }
        return seconds;
    }

    @Override
    public void onPhotoTaken() {
        // Ends the exposure countdown and allows onCaptureDone to schedule one for the next
        // capture.
        delayScheduled = false;
        cancelCaptureTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timerCountView.setVisibility(View.GONE);
                if (cameraController.isMinusPeopleMode() && cameraController.isCaptureRunning()) {
                    minusPeopleLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // For normal capture and burst, the thumbnail reloads with the flag set. 1500 ms later
        // back navigation unlocks, controls re-enable and the progress view hides. Minus-people
        // runs are finished by onMinusPeopleSaved instead.
        if (cameraController.isNormalCaptureMode() || cameraController.isBurstMode()) {
            albumThumbView.registerActivity(this, true);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shutterLocked = false;
                    setControlsEnabled(true, true, true);
                    progressView.setVisibility(View.GONE);
                }
            }, 1500);
        }
    }

    @Override
    public void onMinusPeopleResult(final boolean success, final String message) {
        resetCameraParamView();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraController == null) {
                    return;
                }
                if (success) {
                    shutterLocked = true;
                    minusPeopleLayout.setVisibility(View.VISIBLE);
                    minusPeopleCountView.setVisibility(View.VISIBLE);
                    minusPeopleCheckBox.setVisibility(View.GONE);
                    cancelView.setVisibility(View.VISIBLE);
                    shutterButton.setImageResource(R.drawable.photo_shutter_selector);
                } else {
                    shutterLocked = false;
                    minusPeopleLayout.setVisibility(View.GONE);
                    cancelView.setVisibility(View.GONE);
                    minusPeopleCheckBox.setVisibility(View.VISIBLE);
                    shutterButton.setImageResource(R.drawable.photo_shutter_selector);
                    setControlsEnabled(true, true, true);
                    if (!TextUtils.isEmpty(message)) {
                        showToast(message);
                    }
                }
            }
        });
    }

    @Override
    public void onProgress(final int step, final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shutterLocked = true;
                minusPeopleLayout.setVisibility(View.VISIBLE);
                minusPeopleCountView.setVisibility(View.VISIBLE);
                minusPeopleCountView.setText(String.valueOf(count));
                if (step == 1) {
                    minusPeopleInfoView.setText(getString(R.string.minus_people_mode_first_info));
                } else if (step == 2) {
                    minusPeopleInfoView.setText(getString(R.string.minus_people_mode_second_info));
                } else if (step == 3) {
                    minusPeopleInfoView.setText(getString(R.string.minus_people_mode_third_info));
                }
            }
        });
    }

    @Override
    public void onMinusPeopleProcessing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                minusPeopleCountView.setVisibility(View.INVISIBLE);
                minusPeopleInfoView.setText(getString(R.string.minus_people_mode_composite));
                shutterButton.setImageResource(R.drawable.photo_shutter_selector);
                shutterButton.setEnabled(false);
                cancelView.setEnabled(false);
            }
        });
    }

    @Override
    public void onMinusPeopleSaved(final String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                minusPeopleInfoView.setText(getString(R.string.minus_people_mode_composite_success));
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        albumThumbView.loadLocalMedia(CameraActivity.this, filePath);
                        shutterLocked = false;
                        minusPeopleLayout.setVisibility(View.GONE);
                        cancelView.setVisibility(View.GONE);
                        cancelView.setEnabled(true);
                        minusPeopleCheckBox.setVisibility(View.VISIBLE);
                        shutterButton.setImageResource(R.drawable.photo_shutter_selector);
                        setControlsEnabled(true, true, true);
                    }
                }, 2000);
            }
        });
    }

    /**
     * The previous level is saved first so updateBatteryViews can detect threshold crossings.
     * Parsed values are clamped to -1..100: anything below -1 becomes 0, so -1 survives as the "no
     * reading" marker. Unparseable input becomes 0.
     */
    @Override
    public void onBatteryChanged(boolean exists, boolean onBattery, String electricity, String rawValue) {
        if (exists) {
            try {
                previousBatteryLevel = batteryLevel;
                batteryLevel = Integer.valueOf(electricity);
                if (batteryLevel < -1) {
                    batteryLevel = 0;
                }
                if (batteryLevel > 100) {
                    batteryLevel = 100;
                }
            } catch (Exception e) {
                batteryLevel = 0;
            }

            // Written back to SettingsManager so refreshUi can replay the level when a session
            // starts.
            SettingsManager.getInstance().putString("battery", String.valueOf(batteryLevel));

            // Not on battery means the camera reports the adapter, that is, it is charging.
            updateBatteryViews(!onBattery);
        }
    }

    @Override
    public void onAppStatusChanged(String status) {
        if (cameraController != null) {
            showFirstOpenGuideIfNeeded();
            if ("idle".equals(status)) {
                clearSettingsCallback();
            }
            if (!"record".equals(status) && !"idle".equals(status) && !"capture".equals(status) && recordTimeLayout != null) {
                recordTimeLayout.setVisibility(View.GONE);
            }

            animateControlsVisibility(cameraController.isVideoRecording());

            if (!cameraController.isVideoRecording() && !cameraController.isCaptureRunning()) {
                checkFirmwareUpgrade();

                albumThumbView.registerActivity(this, false);
            }
        }
    }

    @Override
    public void onTimelapseOptions() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showIntervalPopup();
            }
        });
    }

    @Override
    public void onBurstOptions() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBurstPopup();
            }
        });
    }

    /**
     * Returns early when the SD card is removed or the reminder flag is already saved. The flag is
     * saved when the dialog appears, so it is offered once until the flag changes. The dialog is
     * shown only if nothing is capturing or recording when the download finishes.
     */
    private void checkFirmwareUpgrade() {
        if ("remove".equals(SettingsManager.getInstance().getString("sd_card_status"))) {
            return;
        }

        if (ProfilePrefs.getInstance().getBooleanWithDefault("already_remind_upgrade", false)) {
            return;
        }

        FirmwareUpdater.getInstance().checkAndPromptUpgrade(new FirmwareCheckListener() {

            @Override
            public void onFirmwareDownloaded() {
                if (cameraController != null && !cameraController.isCaptureRunning() && !cameraController.isVideoRecording()) {
                    ProfilePrefs.getInstance().putBoolean("already_remind_upgrade", true);

                    Bundle args = new Bundle();
                    args.putString("message", getString(R.string.upgrade_tips_on_ready));
                    args.putString("left_button", getString(R.string.firmware_remind_me_later));
                    args.putString("right_button", getString(R.string.firmware_upgrade_detail));
                    upgradeDialog = new CustomCenterDialogFragment();
                    upgradeDialog.setArguments(args);
                    upgradeDialog.setCallback(new DimPanelFragment.PanelCallback() {
                        @Override
                        public void onRightClick(DialogFragment dialog) {
                            dialog.dismissAllowingStateLoss();
                            Intent intent = new Intent(CameraActivity.this, FirmwareUploadActivity.class);
                            startActivity(intent);
                            StatisticsFacade.onResult(CameraActivity.this, "FirmwareEvent", "previewGotoDetailView");
                        }

                        @Override
                        public void onLeftClick(DialogFragment dialog) {
                            dialog.dismissAllowingStateLoss();
                            StatisticsFacade.onResult(CameraActivity.this, "FirmwareEvent", "previewRemindLater");
                        }

                        @Override
                        public void onCancelled(DialogFragment dialog) {
                        }
                    });
                    upgradeDialog.showIn(CameraActivity.this);

                    StatisticsFacade.onResult(CameraActivity.this, "FirmwareEvent", "previewHintUpgrade");
                }
            }

            @Override
            public void onNoCamera() {
                // Do nothing.
            }

            @Override
            public void onCheckFailed() {
                // Do nothing.
            }

            @Override
            public void onVersionIgnored() {
                // Do nothing.
            }

            @Override
            public void onNoUpdate() {
                // Do nothing.
            }

            @Override
            public void onUpdateAvailable() {
                // Do nothing.
            }
        });
    }

    @Override
    public void onSettingChanged(String option) {
        cameraParamView.onSettingChanged(option);
    }

    @Override
    public void onVfResult(boolean success, String message) {
        // The success flag is passed as the recording flag, which restarts playback with the
        // current preview mode.
        updatePreviewState(success);
    }

    @Override
    public void onModeRestart(final boolean success, final String message) {
        // Redraws the mode views from the controller's mode, which also re-enables the controls
        // the picker listener disabled. It then shows any first-open guide, and a failure is shown
        // as a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncModeView();
                showFirstOpenGuideIfNeeded();

                if (!success) {
                    showToast(message);
                }
            }
        });
    }

    @Override
    public void onSettingError(boolean success, String message) {
        if (!success) {
            showToast(message);
        }
    }

    @Override
    public void onSdCardStatus(String status) {
        // Removal resets the whole capture UI, while insertion only refreshes the thumbnail. Other
        // statuses are ignored.
        if (status.equals("remove")) {
            resetCameraState();
        } else if (status.equals("insert")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    albumThumbView.registerActivity(CameraActivity.this, false);
                }
            });
        }
    }

    @Override
    public void onSdCardFormatted() {
        showToast(getResources().getString(R.string.sd_card_format_done));
        // After a format the thumbnail falls back to its default image.
        albumThumbView.setThumbDefault(this);
    }

    @Override
    public void onSdCardFull() {
        showToast(getResources().getString(R.string.no_more_space));
    }

    @Override
    public void onSdCardIoError() {
        showToast(getResources().getString(R.string.sd_card_error));
    }

    @Override
    public void onOverHotWarning() {
        showToast(getResources().getString(R.string.message_camera_will_over_hot));
    }

    @Override
    public void onOverHot() {
    }

    @Override
    public void onFileChanged(String url) {
        albumThumbView.onMediaChanged(url);
    }

    @Override
    public void onRecoverViewUpdate() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                albumThumbView.registerActivity(CameraActivity.this, false);
            }
        }, 500);
    }

    /**
     * Ignored without a controller or while capturing or recording. A null value sends nothing,
     * and only a sent value is reported to statistics.
     */
    private void setTimelapseInterval(String intervalValue) {

        if (cameraController == null) {
            return;
        }

        if (cameraController.isCaptureRunning() || cameraController.isVideoRecording()) {
            return;
        }

        if (intervalValue != null) {
            cameraController.setTimelapseVideo(intervalValue);
            StatisticsFacade.onResult(this, "CameraSetting_KeyValue", "timelapse_video_" + intervalValue);
        }
    }

    /**
     * Follows the same guards as setTimelapseInterval, without the statistics event.
     */
    private void setBurstNumber(String burstNumber) {
        if (cameraController == null) {
            return;
        }

        if (cameraController.isCaptureRunning() || cameraController.isVideoRecording()) {
            return;
        }

        if (burstNumber != null) {
            cameraController.setBurstCaptureNumber(burstNumber);
        }
    }


    /**
     * Used when the SD card is removed. It saves -1 under current_operation_model, then on the UI
     * thread stops both countdowns, unlocks back navigation, hides the progress panels, slides the
     * controls in and restores the option row and start icon for the current mode. The toast
     * appears only while resumed.
     */
    private void resetCameraState() {
        ProfilePrefs.getInstance().putInt("current_operation_model", -1);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                albumThumbView.setThumbDefault(CameraActivity.this);
                setControlsEnabled(true, true, true);

                if (countdownRemaining > 0) {
                    countdownRemaining = 0;
                    timerCountView.setVisibility(View.GONE);
                    cancelCountdownTimer();
                }

                photoDelayRemaining = 0;
                timerCountView.setVisibility(View.GONE);
                shutterLocked = false;
                cancelCaptureTimer();
                cancelView.setVisibility(View.GONE);
                recordTimeLayout.setVisibility(View.GONE);
                minusPeopleLayout.setVisibility(View.GONE);
                animateControlsVisibility(false);
                // Burst is tested before capture mode so that burst shows its own row and hides
                // the checkbox.
                if (cameraController.isBurstMode()) {
                    burstLayout.setVisibility(View.VISIBLE);
                    minusPeopleCheckBox.setVisibility(View.GONE);
                    shutterButton.setImageResource(R.drawable.photo_shutter_selector);
                } else if (cameraController.isCaptureMode()) {
                    burstLayout.setVisibility(View.GONE);
                    minusPeopleCheckBox.setVisibility(View.VISIBLE);
                    shutterButton.setImageResource(R.drawable.photo_shutter_selector);
                } else if (cameraController.isTimelapseMode()) {
                    timeIntervalLayout.setVisibility(View.VISIBLE);
                    shutterButton.setImageResource(R.drawable.tlv_start_shutter_selector);
                } else {
                    shutterButton.setImageResource(R.drawable.video_start_shutter_selector);
                }

                if (isActivityResumed()) {
                    ToastUtils.showToast(CameraActivity.this, R.string.sd_card_remove);
                }
            }
        });
    }

    /**
     * Reloads the picker values and indices for the firmware's burst support, then lays out the
     * controls for the code given. Codes 0 and 1 share the photo layout, 2 is video, 3 is
     * timelapse and 4 is burst. Code 4 changes no views when burst is unsupported. Every call ends
     * by enabling all controls.
     */
    private void switchCaptureModeView(int mode) {
        AppLogger.logDebug("------changeCaptureModeView--------");
        boolean isSupportBurst = VersionUtils.isAtLeast(SettingsManager.getInstance().
                getString("sw_version"), "1.1.42");
        setModeIndices(isSupportBurst);
        cameraModeNames = isSupportBurst ? getResources().
                getStringArray(R.array.v10_camera_mode_burst) : getResources().
                getStringArray(R.array.v10_camera_mode);
        modelPicker.setValues(cameraModeNames);
        switch (mode) {
            case 0:
            case 1:
                modelPicker.setSelectedItem(photoModeIndex);
                shutterButton.setImageResource(R.drawable.photo_shutter_selector);
                timeIntervalLayout.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                minusPeopleCheckBox.setVisibility(View.VISIBLE);
                videoMuteButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                burstLayout.setVisibility(View.GONE);
                break;
            case 2:
                modelPicker.setSelectedItem(videoModeIndex);
                shutterButton.setImageResource(R.drawable.video_start_shutter_selector);
                timeIntervalLayout.setVisibility(View.GONE);
                minusPeopleCheckBox.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                videoMuteButton.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                burstLayout.setVisibility(View.GONE);
                break;
            case 3:
                modelPicker.setSelectedItem(timelapseModeIndex);
                shutterButton.setImageResource(R.drawable.tlv_start_shutter_selector);
                // As with burst below, the interval row is shown only after its popup exists,
                // because tapping the row opens it.
                if (intervalPopup != null) {
                    timeIntervalLayout.setVisibility(View.VISIBLE);
                }
                minusPeopleCheckBox.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                videoMuteButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                burstLayout.setVisibility(View.GONE);
                break;
            case 4:
                if (isSupportBurst) {
                    modelPicker.setSelectedItem(burstModeIndex);
                    shutterButton.setImageResource(R.drawable.photo_shutter_selector);
                    timeIntervalLayout.setVisibility(View.GONE);
                    cancelView.setVisibility(View.GONE);
                    minusPeopleCheckBox.setVisibility(View.GONE);
                    videoMuteButton.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    // The burst row is revealed only once the burst popup exists, since tapping
                    // the row opens that popup.
                    if (burstPopup != null) {
                        burstLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
        setControlsEnabled(true, true, true);
    }


    /**
     * With burst support the positions are burst 0, photo 1, video 2 and timelapse 3. Without it,
     * burst gets -1, which matches no array position, and the other modes shift down to 0, 1 and
     * 2.
     */
    private void setModeIndices(boolean isSupportBurst) {
        if (isSupportBurst) {
            burstModeIndex = 0;
            photoModeIndex = 1;
            videoModeIndex = 2;
            timelapseModeIndex = 3;
        } else {
            burstModeIndex = -1;
            photoModeIndex = 0;
            videoModeIndex = 1;
            timelapseModeIndex = 2;
        }
    }
}
