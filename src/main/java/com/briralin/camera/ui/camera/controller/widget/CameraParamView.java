/*
 * Shows a row of five camera parameters (self-timer, ISO, exposure compensation, white balance and
 * sharpness) and a child panel that slides in with the choices for whichever one is tapped. Each
 * parameter is held as an integer code in its own range: 1001–1004, 2001–2008, 3001–3009,
 * 4001–4005 and 5001–5003. updateParams reads SettingsManager strings into these codes by matching
 * them against resource arrays, refreshTexts draws the codes through SettingOptions, and
 * applySetting sends a chosen code back to the camera. Photo-type and video-type modes use
 * separate setting keys, so applyMode must run on every mode change. A reply updates the cached
 * setting, an error rolls the panel back through onSettingFailed, and a SettingsChangedEvent
 * reloads everything; both rely on setActivity having been called.
 */
package com.briralin.camera.ui.camera.controller.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.model.SettingsChangedEvent;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.device.protocol.SettingOptions;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.system.module.constants.CameraConstants;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.main.activity.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 相机参数设置- timer iso ev wb sharp
 * <p>
 * CameraParamView
 */
public class CameraParamView extends FrameLayout implements View.OnClickListener {
    /**
     * childContainer receives the one child layout being shown; childParam and parentParam are the
     * two panels that animateSwitch swaps between.
     */
    private LinearLayout childContainer;
    private LinearLayout childParam;
    private LinearLayout parentParam;

    /**
     * paramViews, paramTexts and childLayouts share one index: 0 timer, 1 ISO, 2 EV, 3 WB, 4
     * sharpness. Loops over them call get(i) for every i below size(), which works only because
     * the keys are filled densely from 0.
     */
    private SparseArray<LinearLayout> paramViews = new SparseArray<LinearLayout>();
    private SparseArray<TextView> paramTexts = new SparseArray<TextView>();
    private SparseArray<LinearLayout> childLayouts = new SparseArray<LinearLayout>();
    /**
     * Option texts of each child list, keyed by code minus the range base. For example, timer code
     * 1003 is key 2 and WB code 4004 is key 3, so the select*Item methods can index straight from
     * the current code.
     */
    private SparseArray<TextView> timerTexts = new SparseArray<TextView>();
    private SparseArray<TextView> wbTexts = new SparseArray<TextView>();
    private SparseArray<TextView> isoTexts = new SparseArray<TextView>();
    private SparseArray<TextView> sharpTexts = new SparseArray<TextView>();

    /**
     * True while a child panel is shown. selectParam reads it to decide whether to select or clear
     * a tab, so callers flip it on both sides of that call.
     */
    private boolean childOpen = false;

    /**
     * Current codes. Each default is the first code of its range, except EV, which starts at 3005
     * (seekbar progress 4); parseEvValue uses the same fallback.
     */
    private int timerValue = 1001;
    private int wbValue = 4001;
    private int evValue = 3005;
    private int isoValue = 2001;
    private int sharpValue = 5001;

    /**
     * Chooses between the photo and video setting keys in updateParams and applySetting. It starts
     * as CaptureMode, so initView loads the photo settings.
     */
    private CameraConstants.CameraMode cameraMode = CameraConstants.CameraMode.CaptureMode;

    private EvSeekBar evSeekBar;
    private ImageView backButton;
    private ImageView evImage;
    private ImageView timerImage;
    private Activity activity;

    public CameraParamView(Context context) {
        super(context);
        initView(context);
    }

    public CameraParamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClipChildren(false);

        // camera_param is inflated straight into this view, so findViewById on this view finds its
        // ids.
        LayoutInflater li = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = li.inflate(R.layout.camera_param, this);
        // 在这一层拦截所有的touch事件
        root.setClickable(true);

        // top group
        childContainer = (LinearLayout) findViewById(R.id.childContainer);
        childParam = (LinearLayout) findViewById(R.id.childParam);
        parentParam = (LinearLayout) findViewById(R.id.parentParam);
        childContainer.setOnClickListener(this);
        evImage = (ImageView) findViewById(R.id.iv_ev_image);
        timerImage = (ImageView) findViewById(R.id.iv_timer_image);
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        // param
        paramViews.put(0, (LinearLayout) findViewById(R.id.param_timer));
        paramViews.put(2, (LinearLayout) findViewById(R.id.param_ev));
        paramViews.put(3, (LinearLayout) findViewById(R.id.param_wb));
        paramViews.put(1, (LinearLayout) findViewById(R.id.param_iso));
        paramViews.put(4, (LinearLayout) findViewById(R.id.param_sharp));
        for (int i = 0; i < paramViews.size(); i++) {
            paramViews.get(i).setOnClickListener(this);
        }
        paramTexts.put(0, (TextView) findViewById(R.id.param_timer_text));
        paramTexts.put(3, (TextView) findViewById(R.id.param_wb_text));
        paramTexts.put(2, (TextView) findViewById(R.id.param_ev_text));
        paramTexts.put(1, (TextView) findViewById(R.id.param_iso_text));
        paramTexts.put(4, (TextView) findViewById(R.id.param_sharp_text));

        // 初始化子布局
        childLayouts.put(0, (LinearLayout) li.inflate(R.layout.camera_child_param_timer, null));
        childLayouts.put(1, (LinearLayout) li.inflate(R.layout.camera_child_param_iso, null));
        childLayouts.put(2, (LinearLayout) li.inflate(R.layout.camera_child_param_ev, null));
        childLayouts.put(3, (LinearLayout) li.inflate(R.layout.camera_child_param_wb, null));
        childLayouts.put(4, (LinearLayout) li.inflate(R.layout.camera_child_param_sharp, null));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < childLayouts.size(); i++) {
            childLayouts.get(i).setLayoutParams(lp);
        }

        // timer子布局
        initTimerChildren(childLayouts.get(0));
        // wb子布局
        initWbChildren(childLayouts.get(3));
        // iso子布局
        initIsoChildren(childLayouts.get(1));
        // sharp子布局
        initSharpChildren(childLayouts.get(4));
        // ev子布局
        evSeekBar = (EvSeekBar) childLayouts.get(2).findViewById(R.id.ev_seekBar);
        // EV has no tappable list. The seekbar's 0-based value becomes a code by adding 3001, so
        // value 4 gives 3005. The code is sent at once and redrawn, and onClick's animating guard
        // does not apply to this path.
        evSeekBar.setResponseOnTouch(new EvSeekBar.ValueSelectListener() {
            @Override
            public void onValueSelected(int selectedValue) {
                evValue = selectedValue + 3001;
                applySetting(evValue);
                refreshTexts();
            }
        });

        // Loads the current settings for the default CaptureMode and decides which tabs are
        // usable. It must come after the seekbar and the option maps are filled, because
        // refreshTexts and updateIsoVisibility use them.
        updateParams();
    }

    /**
     * The four timer options are keyed 0..3 so selectTimerItem can index them by timerValue −
     * 1001. Every option routes its clicks to onClick.
     */
    private void initTimerChildren(LinearLayout view) {
        timerTexts.put(0, (TextView) view.findViewById(R.id.camera_childer_param_timer_close));
        timerTexts.put(1, (TextView) view.findViewById(R.id.camera_childer_param_timer_2s));
        timerTexts.put(2, (TextView) view.findViewById(R.id.camera_childer_param_timer_5s));
        timerTexts.put(3, (TextView) view.findViewById(R.id.camera_childer_param_timer_10s));
        for (int i = 0; i < timerTexts.size(); i++) {
            timerTexts.get(i).setOnClickListener(this);
        }
    }

    /**
     * WB keys follow the codes set in onWbClicked rather than the layout order: auto 0,
     * fluorescence 1, lamp 2, day 3, cloudy 4. For example, day sets 4004, which lands on key 3.
     */
    private void initWbChildren(LinearLayout view) {
        wbTexts.put(0, (TextView) view.findViewById(R.id.camera_childer_param_wb_auto));
        wbTexts.put(3, (TextView) view.findViewById(R.id.camera_childer_param_wb_day));
        wbTexts.put(4, (TextView) view.findViewById(R.id.camera_childer_param_wb_cloudy));
        wbTexts.put(2, (TextView) view.findViewById(R.id.camera_childer_param_wb_lamp));
        wbTexts.put(1, (TextView) view.findViewById(R.id.camera_childer_param_wb_fluorescence));
        for (int i = 0; i < wbTexts.size(); i++) {
            wbTexts.get(i).setOnClickListener(this);
        }
    }

    /**
     * ISO keys 0..7 follow codes 2001..2008 in ascending order: auto first, then 100 up to 6400.
     */
    private void initIsoChildren(LinearLayout view) {
        isoTexts.put(0, (TextView) view.findViewById(R.id.camera_childer_param_iso_auto));
        isoTexts.put(1, (TextView) view.findViewById(R.id.camera_childer_param_iso_100));
        isoTexts.put(2, (TextView) view.findViewById(R.id.camera_childer_param_iso_200));
        isoTexts.put(3, (TextView) view.findViewById(R.id.camera_childer_param_iso_400));
        isoTexts.put(4, (TextView) view.findViewById(R.id.camera_childer_param_iso_800));
        isoTexts.put(5, (TextView) view.findViewById(R.id.camera_childer_param_iso_1600));
        isoTexts.put(6, (TextView) view.findViewById(R.id.camera_childer_param_iso_3200));
        isoTexts.put(7, (TextView) view.findViewById(R.id.camera_childer_param_iso_6400));
        for (int i = 0; i < isoTexts.size(); i++) {
            isoTexts.get(i).setOnClickListener(this);
        }
    }

    /**
     * Sharpness key 0 is high (5001), 1 is medium (5002) and 2 is low (5003).
     */
    private void initSharpChildren(LinearLayout view) {
        sharpTexts.put(0, (TextView) view.findViewById(R.id.camera_childer_param_sharp_high));
        sharpTexts.put(1, (TextView) view.findViewById(R.id.camera_childer_param_sharp_medium));
        sharpTexts.put(2, (TextView) view.findViewById(R.id.camera_childer_param_sharp_low));
        for (int i = 0; i < sharpTexts.size(); i++) {
            sharpTexts.get(i).setOnClickListener(this);
        }
    }


    /**
     * Gives every tab the given flag, with two exceptions. EV also needs canSetShutter: a
     * video-type mode, or an iq_photo_shutter setting of "auto" with case ignored. The timer also
     * needs a mode other than MinusPeopleMode. The shutter setting is read fresh on each call.
     */
    @Override
    public void setEnabled(boolean enabled) {
        boolean canSetShutter = (cameraMode == CameraConstants.CameraMode.RecordMode || cameraMode == CameraConstants.CameraMode.TimelapseMode || SettingsManager.getInstance().getString("iq_photo_shutter").equalsIgnoreCase("auto"));
        boolean canSetDelay = cameraMode != CameraConstants.CameraMode.MinusPeopleMode;
        for (int i = 0; i < paramViews.size(); i++) {
            // Index 2 is EV and index 0 is the timer, per the paramViews keys.
            if (i == 2) {
                // ev
                paramViews.get(i).setEnabled(enabled && canSetShutter);
            } else if (i == 0) {
                //timer
                paramViews.get(i).setEnabled(enabled && canSetDelay);
            } else {
                paramViews.get(i).setEnabled(enabled);
            }
        }
        super.setEnabled(enabled);
    }

    /**
     * Rebuilds all five codes from the settings for the current mode, redraws the labels, then
     * reapplies EV and timer availability. When a tab is still selected, its panel is opened again
     * through setChildParamAnimation, which replays the slide. An EV or timer panel that is no
     * longer allowed is closed instead.
     */
    private void updateParams() {

        int timer = 0;
        String wbStr = "";
        String evStr = "";
        String isoStr = "";
        String sharpStr = "";

        switch (cameraMode) {
            case MinusPeopleMode:
            case BurstMode:
            case CaptureMode:
                wbStr = SettingsManager.getInstance().getString("iq_photo_wb");
                evStr = SettingsManager.getInstance().getString("iq_photo_ev");
                isoStr = SettingsManager.getInstance()
                        .getString("iq_photo_iso");
                sharpStr = SettingsManager.getInstance()
                        .getString("photo_sharpness");
                String timerStr = SettingsManager.getInstance().getString("precise_selftime");
                // precise_selftime carries a trailing "s", e.g. "5s" becomes 5. An empty value
                // falls back to the seconds last saved under PHOTO_PARAM_TIMER.
                timer = TextUtils.isEmpty(timerStr) ? ProfilePrefs.getInstance().getInt("PHOTO_PARAM_TIMER") : Integer.valueOf(timerStr.replace("s", ""));
                break;
            case RecordMode:
            case TimelapseMode:
                wbStr = SettingsManager.getInstance().getString("iq_video_wb");
                evStr = SettingsManager.getInstance().getString("iq_video_ev");
                isoStr = SettingsManager.getInstance()
                        .getString("iq_video_iso");
                sharpStr = SettingsManager.getInstance()
                        .getString("video_sharpness");
                // Video-type modes have no camera-side timer key here; the value comes only from
                // VIDEO_PARAM_TIMER, which applySetting writes.
                timer = ProfilePrefs.getInstance().getInt("VIDEO_PARAM_TIMER");
                break;
        }
        // ISO visibility is set before any panel is reopened below, so the list already shows this
        // mode's options.
        updateIsoVisibility();

        // Seconds become a timer code through SettingOptions. The string settings map by their
        // position in resource arrays and fall back to their default code when no entry matches.
        timerValue = SettingOptions.secondsToTimer(timer);
        wbValue = parseWbValue(wbStr);
        evValue = parseEvValue(evStr);
        isoValue = parseIsoValue(isoStr);
        sharpValue = parseSharpValue(sharpStr);
        refreshTexts();

        // Same rule as in setEnabled. Here the EV tab, its label and its icon are switched
        // directly, whatever the view's own enabled flag is.
        boolean canSetShutter = (cameraMode == CameraConstants.CameraMode.RecordMode || cameraMode == CameraConstants.CameraMode.TimelapseMode || SettingsManager.getInstance().getString("iq_photo_shutter").equalsIgnoreCase("auto"));
        paramViews.get(2).setEnabled(canSetShutter);
        paramTexts.get(2).setEnabled(canSetShutter);
        evImage.setEnabled(canSetShutter);
        // If the EV panel is open but EV is no longer allowed, it slides back to the parent row
        // and childOpen goes false. If the EV tab is selected and allowed, its panel is shown
        // again and childOpen is forced true.
        if (!canSetShutter && childOpen && paramViews.get(2).isSelected()) {
            closeChildPanel();
            childOpen = !childOpen;
        } else if (canSetShutter && paramViews.get(2).isSelected()) {
            setChildParamAnimation(2);
            childOpen = true;
        }
        // In MinusPeopleMode the timer is disabled and its label forced to the off text,
        // overwriting what refreshTexts just wrote. An open timer panel is closed first.
        if (cameraMode == CameraConstants.CameraMode.MinusPeopleMode) {
            if (childOpen && paramViews.get(0).isSelected()) {
                closeChildPanel();
                childOpen = !childOpen;
            }
            timerImage.setEnabled(false);
            paramViews.get(0).setEnabled(false);
            paramTexts.get(0).setEnabled(false);
            paramTexts.get(0).setText(R.string.timer_off_text);
        } else {
            // In any other mode, a selected timer tab reopens its panel, and the timer controls
            // are enabled again.
            if (paramViews.get(0).isSelected()) {
                setChildParamAnimation(0);
                childOpen = true;
            }
            timerImage.setEnabled(true);
            paramViews.get(0).setEnabled(true);
            paramTexts.get(0).setEnabled(true);
        }
    }

    /**
     * Video-type modes hide ISO 100 and 200 and show 1600–6400; photo-type modes do the reverse.
     * Auto, 400 and 800 (keys 0, 3, 4) are never touched, and any other mode leaves visibility as
     * it was.
     */
    private void updateIsoVisibility() {
        if (cameraMode == CameraConstants.CameraMode.RecordMode || cameraMode == CameraConstants.CameraMode.TimelapseMode) {
            isoTexts.get(1).setVisibility(View.GONE);
            isoTexts.get(2).setVisibility(View.GONE);
            isoTexts.get(5).setVisibility(View.VISIBLE);
            isoTexts.get(6).setVisibility(View.VISIBLE);
            isoTexts.get(7).setVisibility(View.VISIBLE);
        } else if (cameraMode == CameraConstants.CameraMode.CaptureMode || cameraMode == CameraConstants.CameraMode.MinusPeopleMode || cameraMode == CameraConstants.CameraMode.BurstMode) {
            isoTexts.get(1).setVisibility(View.VISIBLE);
            isoTexts.get(2).setVisibility(View.VISIBLE);
            isoTexts.get(5).setVisibility(View.GONE);
            isoTexts.get(6).setVisibility(View.GONE);
            isoTexts.get(7).setVisibility(View.GONE);
        }
    }

    /**
     * Only stores the code. Nothing is sent or redrawn until the next refreshTexts or
     * selectTimerItem, and the next updateParams overwrites it from settings.
     */
    public void setParamTimer(int seconds) {
        timerValue = SettingOptions.secondsToTimer(seconds);
    }

    /**
     * Writes each tab's label from its code and moves the EV seekbar. Every path that changes a
     * code ends here, which keeps the seekbar in step with evValue.
     */
    private void refreshTexts() {
        paramTexts.get(0).setText(SettingOptions.getTextResId(timerValue));
        paramTexts.get(1).setText(SettingOptions.getTextResId(isoValue));
        paramTexts.get(3).setText(SettingOptions.getTextResId(wbValue));
        paramTexts.get(2).setText(SettingOptions.getTextResId(evValue));
        paramTexts.get(4).setText(SettingOptions.getTextResId(sharpValue));
        evSeekBar.setProgress(evToProgress(evValue));
    }

    /**
     * Inverse of the seekbar listener: code 3005 gives progress 4, and 3009 gives 8.
     */
    private int evToProgress(int evValue) {
        // 3001 对应进度 0
        return evValue - 3000 - 1;
    }

    /**
     * Looks the setting string up in ev_value_array; position i gives code 3001 + i, so the fifth
     * entry gives 3005. A null, empty or unknown string keeps 3005.
     */
    private int parseEvValue(String evValue) {
        String[] evArray = getResources().getStringArray(R.array.ev_value_array);
        int ev = 3005;
        for (int i = 0; i < evArray.length; i++) {
            if (TextUtils.equals(evValue, evArray[i])) {
                ev = i + 3001;
                break;
            }
        }
        return ev;
    }

    /**
     * Same lookup against wb_value_array: position i gives 4001 + i, and 4001 is kept when nothing
     * matches.
     */
    private int parseWbValue(String wbValue) {
        String[] wbArray = getResources().getStringArray(R.array.wb_value_array);
        int wb = 4001;
        for (int i = 0; i < wbArray.length; i++) {
            if (TextUtils.equals(wbValue, wbArray[i])) {
                wb = i + 4001;
                break;
            }
        }
        return wb;
    }

    /**
     * Position i in iso_value_array gives 2001 + i. The fallback 2001 is the code onIsoClicked
     * uses for auto.
     */
    private int parseIsoValue(String isoValue) {
        String[] isoArray = getResources().getStringArray(R.array.iso_value_array);
        int iso = 2001;

        for (int i = 0; i < isoArray.length; i++) {
            if (TextUtils.equals(isoValue, isoArray[i])) {
                iso = i + 2001;
                break;
            }
        }
        return iso;
    }

    /**
     * Position i in sharp_value_array gives 5001 + i. The fallback 5001 is the code onSharpClicked
     * uses for high.
     */
    private int parseSharpValue(String sharpValue) {
        String[] sharpArray = getResources().getStringArray(R.array.sharp_value_array);
        int sp = 5001;
        for (int i = 0; i < sharpArray.length; i++) {
            if (TextUtils.equals(sharpValue, sharpArray[i])) {
                sp = i + 5001;
                break;
            }
        }
        return sp;
    }

    /**
     * Handles a tab tap in three cases. Moving from an open panel to another tab closes the old
     * panel, opens the new one and flips childOpen to false, so selectParam selects the new tab;
     * the last flip leaves childOpen true. Tapping the open tab closes it: selectParam sees true
     * and clears the tab, and childOpen ends false. With nothing open, the panel opens, the tab is
     * selected and childOpen ends true.
     */
    private void onParamClicked(int pos) {

        if (childOpen && !paramViews.get(pos).isSelected()) {
            // 显示tag不同、当前打开、切换tag
            closeChildPanel();
            setChildParamAnimation(pos);
            childOpen = !childOpen;

        } else if (childOpen) {
            // 显示tag相同、当前打开、关闭
            closeChildPanel();

        } else {
            // 当前关闭、打开
            setChildParamAnimation(pos);
        }
        selectParam(pos);
        childOpen = !childOpen;
    }

    /**
     * Maps the tapped ISO id to its code, marks that option and sends it. The tab label is redrawn
     * afterwards by the refreshTexts call in onClick.
     */
    private void onIsoClicked(int id) {
        switch (id) {
            case R.id.camera_childer_param_iso_auto:
                isoValue = 2001;
                break;
            case R.id.camera_childer_param_iso_100:
                isoValue = 2002;
                break;
            case R.id.camera_childer_param_iso_200:
                isoValue = 2003;
                break;
            case R.id.camera_childer_param_iso_400:
                isoValue = 2004;
                break;
            case R.id.camera_childer_param_iso_800:
                isoValue = 2005;
                break;
            case R.id.camera_childer_param_iso_1600:
                isoValue = 2006;
                break;
            case R.id.camera_childer_param_iso_3200:
                isoValue = 2007;
                break;
            case R.id.camera_childer_param_iso_6400:
                isoValue = 2008;
                break;
        }
        selectIsoItem();
        applySetting(isoValue);
    }

    /**
     * WB codes do not follow layout order: auto 4001, fluorescence 4002, lamp 4003, day 4004,
     * cloudy 4005. selectWbItem and parseWbValue both depend on this numbering.
     */
    private void onWbClicked(int id) {
        switch (id) {
            case R.id.camera_childer_param_wb_auto:
                wbValue = 4001;
                break;
            case R.id.camera_childer_param_wb_day:
                wbValue = 4004;
                break;
            case R.id.camera_childer_param_wb_cloudy:
                wbValue = 4005;
                break;
            case R.id.camera_childer_param_wb_lamp:
                wbValue = 4003;
                break;
            case R.id.camera_childer_param_wb_fluorescence:
                wbValue = 4002;
                break;
        }
        selectWbItem();
        applySetting(wbValue);
    }

    /**
     * Sharpness codes run from high 5001 to low 5003, matching the sharpTexts keys after
     * subtracting 5001.
     */
    private void onSharpClicked(int id) {
        switch (id) {
            case R.id.camera_childer_param_sharp_high:
                sharpValue = 5001;
                break;
            case R.id.camera_childer_param_sharp_medium:
                sharpValue = 5002;
                break;
            case R.id.camera_childer_param_sharp_low:
                sharpValue = 5003;
                break;
        }
        selectSharpItem();
        applySetting(sharpValue);
    }

    /**
     * Timer codes are off 1001, 2s 1002, 5s 1003 and 10s 1004. applySetting turns a code back into
     * seconds through SettingOptions.
     */
    private void onTimerClicked(int id) {
        switch (id) {
            case R.id.camera_childer_param_timer_close:
                timerValue = 1001;
                break;
            case R.id.camera_childer_param_timer_2s:
                timerValue = 1002;
                break;
            case R.id.camera_childer_param_timer_5s:
                timerValue = 1003;
                break;
            case R.id.camera_childer_param_timer_10s:
                timerValue = 1004;
                break;
        }
        selectTimerItem();
        applySetting(timerValue);
    }

    /**
     * Raised for the whole two-stage slide in animateSwitch, about 400 ms, and cleared when the
     * incoming panel finishes. While it is set, onClick drops every tap, including back and option
     * taps.
     */
    protected boolean animating = false;

    /**
     * Routes taps by view id to the back, tab or option handlers, then redraws every tab label so
     * a changed code shows at once. Any other id, such as childContainer's, only causes the
     * redraw.
     */
    @Override
    public void onClick(View v) {
        if (!animating) {
            switch (v.getId()) {
                case R.id.ivBack:
                    onBackClicked();
                    break;
                case R.id.param_timer:
                    onParamClicked(0);
                    break;
                case R.id.param_iso:
                    onParamClicked(1);
                    break;
                case R.id.param_ev:
                    onParamClicked(2);
                    break;
                case R.id.param_wb:
                    onParamClicked(3);
                    break;
                case R.id.param_sharp:
                    onParamClicked(4);
                    break;
                case R.id.camera_childer_param_timer_close:
                case R.id.camera_childer_param_timer_2s:
                case R.id.camera_childer_param_timer_5s:
                case R.id.camera_childer_param_timer_10s:
                    onTimerClicked(v.getId());
                    break;
                case R.id.camera_childer_param_iso_100:
                case R.id.camera_childer_param_iso_200:
                case R.id.camera_childer_param_iso_400:
                case R.id.camera_childer_param_iso_800:
                case R.id.camera_childer_param_iso_1600:
                case R.id.camera_childer_param_iso_3200:
                case R.id.camera_childer_param_iso_6400:
                case R.id.camera_childer_param_iso_auto:
                    onIsoClicked(v.getId());
                    break;
                case R.id.camera_childer_param_wb_auto:
                case R.id.camera_childer_param_wb_day:
                case R.id.camera_childer_param_wb_cloudy:
                case R.id.camera_childer_param_wb_lamp:
                case R.id.camera_childer_param_wb_fluorescence:
                    onWbClicked(v.getId());
                    break;
                case R.id.camera_childer_param_sharp_high:
                case R.id.camera_childer_param_sharp_medium:
                case R.id.camera_childer_param_sharp_low:
                    onSharpClicked(v.getId());
                    break;
            }
            refreshTexts();
        }
    }

    /**
     * Closes an open panel and clears every tab selection. childOpen is forced true so that
     * selectParam(0) clears the timer tab instead of selecting it, and its loop clears the rest;
     * the final flip leaves childOpen false.
     */
    public void onBackClicked() {
        if (childOpen) {
            closeChildPanel();
        }
        childOpen = true;
        selectParam(0);
        childOpen = !childOpen;
    }

    /**
     * Runs on the UI thread after a send error. It shows a toast, reloads the codes from settings
     * so the failed choice is undone, then re-marks the option in the open tab's list. EV is not
     * in the chain because updateParams already resets its seekbar through refreshTexts.
     */
    public void onSettingFailed() {
        ToastUtils.showToast(getContext(), R.string.setting_failed);
        updateParams();
        //恢复之前选中的节点
        if (paramViews.get(0).isSelected()) {
            selectTimerItem();
        } else if (paramViews.get(1).isSelected()) {
            selectIsoItem();
        } else if (paramViews.get(3).isSelected()) {
            selectWbItem();
        } else if (paramViews.get(4).isSelected()) {
            selectSharpItem();
        }
    }

    /**
     * 选中Timer项目
     */
    private void selectTimerItem() {
        for (int i = 0; i < timerTexts.size(); i++) {
            timerTexts.get(i).setSelected(false);
        }
        // All options are cleared first so that only one stays selected. The index is the code −
        // 1001, e.g. 1004 gives 3, the 10s option.
        timerTexts.get(timerValue - 1000 - 1).setSelected(true);
    }

    /**
     * 选中WB项目
     */
    private void selectWbItem() {
        for (int i = 0; i < wbTexts.size(); i++) {
            wbTexts.get(i).setSelected(false);
        }
        // The index is wbValue − 4001, e.g. 4002 gives key 1, fluorescence.
        wbTexts.get(wbValue - 4000 - 1).setSelected(true);
    }

    /**
     * 选中ISO项目
     */
    private void selectIsoItem() {
        for (int i = 0; i < isoTexts.size(); i++) {
            isoTexts.get(i).setSelected(false);
        }
        // The index is isoValue − 2001, e.g. 2005 gives key 4, the 800 option.
        isoTexts.get(isoValue - 2000 - 1).setSelected(true);
    }

    /**
     * 选中Sharp项目
     */
    private void selectSharpItem() {
        for (int i = 0; i < sharpTexts.size(); i++) {
            sharpTexts.get(i).setSelected(false);
        }
        // The index is sharpValue − 5001, e.g. 5003 gives key 2, low.
        sharpTexts.get(sharpValue - 5000 - 1).setSelected(true);
    }

    /**
     * Hides childParam at once, empties the container and adds the tab's cached layout. A view
     * already attached to a parent cannot be added again, so the container must be emptied first.
     * It then marks the current option (EV relies on its seekbar instead) and slides the parent
     * row out and the child panel in.
     */
    private void setChildParamAnimation(int pos) {
        childParam.setVisibility(View.GONE);
        childContainer.removeAllViews();

        switch (pos) {
            case 0:
                childContainer.addView(childLayouts.get(0));
                selectTimerItem();
                break;
            case 1:
                childContainer.addView(childLayouts.get(1));
                selectIsoItem();
                break;
            case 2:
                childContainer.addView(childLayouts.get(2));
                break;
            case 3:
                childContainer.addView(childLayouts.get(3));
                selectWbItem();
                break;
            case 4:
                childContainer.addView(childLayouts.get(4));
                selectSharpItem();
                break;
        }
        animateSwitch(parentParam, childParam);
    }

    /**
     * The child layout is removed before the animation starts, so childParam slides out already
     * empty while parentParam slides back in.
     */
    private void closeChildPanel() {
        childContainer.removeAllViews();
        animateSwitch(childParam, parentParam);
    }

    /**
     * Runs two 200 ms stages. First, hide moves down by its own height (Y from 0 to 1 in
     * self-relative units) and is set GONE. Then show becomes visible and rises from one height
     * below into place. animating is raised at the start and cleared only when the second stage
     * ends.
     */
    private void animateSwitch(final LinearLayout hide, final LinearLayout show) {
        animating = true;

        TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                1);
        a.setDuration(200);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hide.setVisibility(View.GONE);

                TranslateAnimation a1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                        Animation.RELATIVE_TO_SELF, 0);
                a1.setDuration(200);

                a1.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation paramAnimation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation paramAnimation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation paramAnimation) {
                        animating = false;
                    }
                });
                // setAnimation attaches the animation rather than starting it; it plays once show
                // is drawn after being made visible on the next line.
                show.setAnimation(a1);
                show.setVisibility(View.VISIBLE);
            }

        });
        hide.setAnimation(a);
    }

    /**
     * Selects tab pos only when childOpen is false at the time of the call, and clears it
     * otherwise; every other tab is always cleared. Callers set childOpen around the call to
     * choose the outcome.
     */
    private void selectParam(int pos) {
        if (childOpen) {
            paramViews.get(pos).setSelected(false);
        } else {
            paramViews.get(pos).setSelected(true);
        }

        for (int i = 0; i < paramViews.size(); i++) {
            if (i != pos) {
                paramViews.get(i).setSelected(false);
            }
        }

    }

    /**
     * Switches mode without forcing, so passing the current mode does nothing.
     */
    public void setMode(CameraConstants.CameraMode mode) {
        applyMode(mode, false);
    }

    /**
     * 应用Mode,当force为true,不管mode是否改变,此方法都会被执行
     */
    public void applyMode(CameraConstants.CameraMode mode, boolean force) {
        // After the reload, an open list panel has its option marked again, because the mode can
        // change which code is current, e.g. photo versus video ISO.
        if (force || this.cameraMode != mode) {
            this.cameraMode = mode;
            updateParams();
            if (childOpen) {
                if (paramViews.get(3).isSelected()) {
                    selectWbItem();
                } else if (paramViews.get(1).isSelected()) {
                    selectIsoItem();
                } else if (paramViews.get(0).isSelected()) {
                    selectTimerItem();
                } else if (paramViews.get(4).isSelected()) {
                    selectSharpItem();
                }
            }
        }
    }


    /**
     * Reloads all codes for any setting change. It then re-marks the open panel's option only when
     * the changed name is that panel's photo or video key, for WB, ISO and sharpness. The timer is
     * re-marked when updateParams reopens its panel, and EV follows through its seekbar.
     */
    public void onSettingChanged(String name) {
        updateParams();
        //子项已经打开
        if (childOpen) {
            //wb
            if (paramViews.get(3).isSelected() && (name.equals("iq_photo_wb") || name.equals("iq_video_wb"))) {
                selectWbItem();
            } else if (paramViews.get(1).isSelected() && (name.equals("iq_photo_iso") || name.equals("iq_video_iso"))) {
                selectIsoItem();
            }
            //sharp
            else if (paramViews.get(4).isSelected() && (name.equals("photo_sharpness") || name.equals("video_sharpness"))) {
                selectSharpItem();
            }
        }
    }

    /**
     * Sends a code to the camera based on its range. Each range picks a photo or video key from
     * the mode, logs a statistics event and sends the string value, and a reply writes that value
     * into SettingsManager's cache. A code outside every range does nothing.
     */
    private void applySetting(int value) {
        switch (value) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                // Only photo-type modes send the timer, as the seconds string under
                // precise_selftime. Video-type modes keep it in local prefs, which updateParams
                // reads back.
                final int seconds = SettingOptions.timerToSeconds(value);
                StatisticsFacade.onResult(getContext(), "CameraSetting_KeyValue", "Timer_" + seconds);
                if (cameraMode == CameraConstants.CameraMode.CaptureMode || cameraMode == CameraConstants.CameraMode.MinusPeopleMode || cameraMode == CameraConstants.CameraMode.BurstMode) {
                    final String preciseValue = "" + SettingOptions.timerToSeconds(value);
                    SettingsManager.getInstance().sendSetting("precise_selftime", preciseValue, new CameraMessageListener() {
                        @Override
                        public void onError(CameraMessage cameraMessage, JSONObject jsonObject) {
                            // The seconds value is stored in local preferences only on onError;
                            // onReply updates the cached camera setting.
                            ProfilePrefs.getInstance().putInt("PHOTO_PARAM_TIMER", seconds);
                        }

                        @Override
                        public void onReply(CameraMessage cameraMessage, JSONObject jsonObject) {
                            SettingsManager.getInstance().putString("precise_selftime", preciseValue);
                        }
                    });
                } else {
                    ProfilePrefs.getInstance().putInt("VIDEO_PARAM_TIMER", seconds);
                }
                break;
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2007:
            case 2008:
                final String isoSettingName;
                if (cameraMode == CameraConstants.CameraMode.CaptureMode || cameraMode == CameraConstants.CameraMode.MinusPeopleMode || cameraMode == CameraConstants.CameraMode.BurstMode)
                    isoSettingName = "iq_photo_iso";
                else {
                    isoSettingName = "iq_video_iso";
                }
                // ISO, sharpness and WB send the string behind SettingOptions.getKeyResId for the
                // code.
                final String isoNameValue = getResources().getString(SettingOptions.getKeyResId(value));
                StatisticsFacade.onResult(getContext(), "CameraSetting_KeyValue", isoSettingName + "_" + isoNameValue);
                SettingsManager.getInstance().sendSetting(isoSettingName, isoNameValue, new CameraMessageListener() {
                    @Override
                    public void onError(CameraMessage cameraMessage, JSONObject jsonObject) {
                        // The rollback touches views, so it is posted to the UI thread through
                        // activity, which setActivity must have set before any send.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSettingFailed();
                            }
                        });
                    }

                    @Override
                    public void onReply(CameraMessage cameraMessage, JSONObject jsonObject) {
                        SettingsManager.getInstance().putString(isoSettingName, isoNameValue);
                    }
                });
                break;
            case 3001:
            case 3002:
            case 3003:
            case 3004:
            case 3005:
            case 3006:
            case 3007:
            case 3008:
            case 3009:
                final String evSettingName;
                if (cameraMode == CameraConstants.CameraMode.CaptureMode || cameraMode == CameraConstants.CameraMode.MinusPeopleMode || cameraMode == CameraConstants.CameraMode.BurstMode)
                    evSettingName = "iq_photo_ev";
                else {
                    evSettingName = "iq_video_ev";
                }

                // EV sends the string behind getTextResId, the same resource refreshTexts uses for
                // the EV label.
                final String evNameValue = getResources().getString(SettingOptions.getTextResId(value));
                StatisticsFacade.onResult(getContext(), "CameraSetting_KeyValue", evSettingName + "_" + evNameValue);
                SettingsManager.getInstance().sendSetting(evSettingName, evNameValue, new CameraMessageListener() {
                    @Override
                    public void onError(CameraMessage cameraMessage, JSONObject jsonObject) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSettingFailed();
                            }
                        });
                    }

                    @Override
                    public void onReply(CameraMessage cameraMessage, JSONObject jsonObject) {
                        SettingsManager.getInstance().putString(evSettingName, evNameValue);
                    }
                });
                break;
            case 5001:
            case 5002:
            case 5003:
                final String sharpSettingName;
                if (cameraMode == CameraConstants.CameraMode.CaptureMode || cameraMode == CameraConstants.CameraMode.MinusPeopleMode || cameraMode == CameraConstants.CameraMode.BurstMode)
                    sharpSettingName = "photo_sharpness";
                else {
                    sharpSettingName = "video_sharpness";
                }
                final String sharpNameValue = getResources().getString(SettingOptions.getKeyResId(value));
                StatisticsFacade.onResult(getContext(), "CameraSetting_KeyValue", sharpSettingName + "_" + sharpNameValue);
                SettingsManager.getInstance().sendSetting(sharpSettingName, sharpNameValue, new CameraMessageListener() {
                    @Override
                    public void onError(CameraMessage cameraMessage, JSONObject jsonObject) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSettingFailed();
                            }
                        });
                    }

                    @Override
                    public void onReply(CameraMessage cameraMessage, JSONObject jsonObject) {
                        SettingsManager.getInstance().putString(sharpSettingName, sharpNameValue);
                    }
                });
                break;
            case 4001:
            case 4002:
            case 4003:
            case 4004:
            case 4005:
                final String wbSettingName;
                if (cameraMode == CameraConstants.CameraMode.CaptureMode || cameraMode == CameraConstants.CameraMode.MinusPeopleMode || cameraMode == CameraConstants.CameraMode.BurstMode)
                    wbSettingName = "iq_photo_wb";
                else {
                    wbSettingName = "iq_video_wb";
                }
                final String wbNameValue = getResources().getString(SettingOptions.getKeyResId(value));
                StatisticsFacade.onResult(getContext(), "CameraSetting_KeyValue", wbSettingName + "_" + wbNameValue);
                SettingsManager.getInstance().sendSetting(wbSettingName, wbNameValue, new CameraMessageListener() {
                    @Override
                    public void onError(CameraMessage cameraMessage, JSONObject jsonObject) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSettingFailed();
                            }
                        });
                    }

                    @Override
                    public void onReply(CameraMessage cameraMessage, JSONObject jsonObject) {
                        SettingsManager.getInstance().putString(wbSettingName, wbNameValue);
                    }
                });
                break;
            default:
        }
    }

    /**
     * EventBus delivers here on the thread that posts the event. The reload is skipped when the
     * activity is finishing; otherwise the codes and labels are rebuilt on the UI thread.
     */
    @Subscribe
    public void onEvent(SettingsChangedEvent e) {
        if (!BaseActivity.isActivityFinishing(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateParams();
                    refreshTexts();
                }
            });
        }
    }

    /**
     * Stores the activity used for UI-thread posts and registers this view for
     * SettingsChangedEvent. Each call needs a matching unregisterEvents, because EventBus rejects
     * registering the same subscriber twice.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        EventBus.getDefault().register(this);
    }

    /**
     * Ends the EventBus registration made in setActivity; after this, settings changes elsewhere
     * no longer refresh the panel.
     */
    public void unregisterEvents() {
        EventBus.getDefault().unregister(this);
    }
}
