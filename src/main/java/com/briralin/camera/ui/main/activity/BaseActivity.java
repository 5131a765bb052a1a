/*
 * Provides the shared base screen for the app: it sets up the status bar and action bar, tracks
 * whether it is in the foreground, and offers progress, retry and message dialogs plus web page
 * opening. onCreate clears full screen and builds the status bar helper. It then either shows an
 * up button or hides the action bar and tints the status bar, and optionally darkens the status
 * bar icons. It registers a LiveController listener that onDestroy removes again. That listener
 * turns camera command results into calls on a single LiveStateListener or a low power dialog.
 * useActionBar and applyStatusBarStyle are read only in onCreate, so subclasses must set them
 * before super.onCreate runs.
 */
package com.briralin.camera.ui.main.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.utils.StatusBarHelper;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.live.module.LiveController;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.main.widget.fragment.ProgressDialogFragment;
import com.briralin.camera.ui.setting.activity.SnsWebViewActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class BaseActivity extends FragmentActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * When false, onCreate hides the action bar and colors the status bar with
     * R.color.primary_item_bg instead.
     */
    protected boolean useActionBar = true;

    protected StatusBarHelper statusBarHelper;

    /**
     * True between onResume and onPause; isActivityResumed reads it.
     */
    private boolean resumed = false;

    /**
     * At most one progress dialog is tracked; showProgress dismisses the previous one first.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Set true only when the MIUI, Flyme or API 23+ path runs; stays false on the 4.4–5.x fallback
     * or when setDarkStatusBarIcons never runs.
     */
    public boolean darkStatusBar = false;
    protected boolean applyStatusBarStyle = false;
    private LiveStateListener liveStateListener;

    /**
     * Kept so a visible message dialog can be dismissed before a new one replaces it.
     */
    CustomCenterDialogFragment messageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(false);

        statusBarHelper = new StatusBarHelper(this);

        // getActionBar returns null when the theme has no action bar; then only the status bar
        // color below applies.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (useActionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);

            } else {
                actionBar.hide();
            }
        }
        if (!useActionBar) {
            setStatusBarColorRes(this, R.color.primary_item_bg);
        }

        // Runs after the color step, so on API 19–22 without MIUI or Flyme support it clears the
        // translucent flag that setStatusBarColorRes just set.
        if (applyStatusBarStyle) {
            setDarkStatusBarIcons();
        }

        // Must be balanced by removeListener in onDestroy, or the controller keeps a reference to
        // the destroyed activity.
        LiveController.getInstance().addListener(liveModuleListener);
    }

    /**
     * 设置透明状态栏，android4.4版本以上才支持，更低版本无效果
     *
     * @param activity
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setTransparentStatusBar(Activity activity) {

        // android 5.0 以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucent status must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added for
            // setStatusBarColor to take effect; the layout flags let content draw under the status
            // bar.
            Window window = activity.getWindow();
            // 清除原有 flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 透明状态栏
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            // android 4.4 以上
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 设置状态栏颜色的第二种方法，直接调用
     *
     * @param activity
     */
    public void setStatusBarColorRes(Activity activity, int color) {

        // android 5.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // color is a resource id, not an ARGB value; getColor resolves it.
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(color));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // android 4.4
            setTransparentStatusBar(activity); // 先设置透明,
            // A fresh helper tied to the given activity, separate from the statusBarHelper field;
            // it draws the tint behind the now translucent status bar.
            StatusBarHelper helper = new StatusBarHelper(activity);
            // 再设置 tintManager
            helper.setStatusBarTintEnabled(true);
            helper.setStatusBarTintResource(color);
        }
    }

    /**
     * 尽量把状态栏图标设为深色：先尝试 MIUI 与 Flyme 的窗口私有属性，
     * 都不可用时在 Android 6.0 以上使用 SYSTEM_UI_FLAG_LIGHT_STATUS_BAR，
     * 4.4 以上则清除透明状态栏标志
     */
    private void setDarkStatusBarIcons() {

        // Short-circuit: the Flyme attempt runs only if the MIUI attempt returns false.
        if (setMiuiDarkStatusBar() || setFlymeDarkStatusBar()) {
            darkStatusBar = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            darkStatusBar = true;
            // Replaces the whole system UI visibility with these two flags, dropping any others
            // set earlier.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(false);
        }
    }

    /**
     * Returns true only if every reflective step succeeds; on devices without the MIUI class,
     * Class.forName throws and the catch returns false.
     */
    private boolean setMiuiDarkStatusBar() {
        Window window = getWindow();
        if (null == window) {
            return false;
        }
        Class<?> clazz = window.getClass();
        try {
            int flag = 0;
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the object passed to getInt is not used to read it.
            flag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE);
            // Passing flag as both value and mask sets only the dark mode bit and leaves the other
            // extra flags as they were.
            extraFlagField.invoke(window, flag, flag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads two hidden fields of WindowManager.LayoutParams; any missing field or access failure
     * lands in the empty catch and the method returns false.
     */
    private boolean setFlymeDarkStatusBar() {
        Window window = getWindow();
        if (null == window) {
            return false;
        }
        try {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            Field flagDarkStatusBarBitField = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            flagDarkStatusBarBitField.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = flagDarkStatusBarBitField.getInt(null);
            int value = meizuFlags.getInt(layoutParams);

            // OR keeps the existing meizuFlags bits, for example value 0b0100 with bit 0b0001
            // becomes 0b0101.
            meizuFlags.setInt(layoutParams, value | bit);

            // Changes to the attributes object take effect only once they are set back on the
            // window.
            window.setAttributes(layoutParams);
            return true;
        } catch (Exception e) {

        }
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Paired with StatisticsFacade.onPause so each foreground stretch is recorded.
        StatisticsFacade.onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        StatisticsFacade.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LiveController.getInstance().removeListener(liveModuleListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions with this activity as the only element of the
        // receiver array.
        EasyPermissions.onRequestPermissionsResult(getApplicationContext(), requestCode, permissions, grantResults,
                new Object[]{this});
    }

    /**
     * Activity.isResumed() is final from API 35 on, so the app's own flag has its own name.
     */
    public boolean isActivityResumed() {
        return resumed;
    }

    /**
     * 此方法只针对一般的通用布局，视频等全屏时需自行写全屏方法
     */
    protected void setFullScreen(boolean full) {
        // Only FLAG_FULLSCREEN is set or cleared; other window flags stay as they are.
        if (full) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 设置或清除窗口的透明状态栏标志，只针对4.4以上版本
     */
    @TargetApi(19)
    protected void setTranslucentStatus(boolean state) {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (state) {
            // Sets just the translucent status bit in the flags.
            winParams.flags |= bits;
        } else {
            // Clears just that bit; every other window flag is kept.
            winParams.flags &= ~bits;
        }
        // The edited attributes apply only after being set back on the window.
        window.setAttributes(winParams);
    }

    public void showToast(String msg) {
        ToastUtils.showToast(this, msg);
    }

    public void showToastResId(int resId) {
        ToastUtils.showToast(this, resId);
    }

    /**************************************************************************************************
     * 基础权限处理
     **************************************************************************************************/


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 某些权限被允许
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // 某些权限被拒绝

    }

    public interface LiveStateListener {

        void onStateChanged(boolean isLiving);
    }

    public void showProgress(String msg){
        // Dismissing first avoids leaving an earlier dialog on screen with no reference to close
        // it.
        dismissProgress();
        progressDialog = new ProgressDialogFragment();
        // Not cancelable, so back or an outside tap cannot close it; only dismissProgress can.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        progressDialog.showIn(this);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            // The state-loss variant avoids an exception when this runs after onSaveInstanceState;
            // the null reset makes repeat calls no-ops.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    public boolean isProgressShowing() {
        // Needs both a tracked dialog and a visible fragment; a dialog that is tracked but not yet
        // on screen reports false.
        return progressDialog != null && progressDialog.isVisible();
    }

    /**
     * A null activity counts as finishing, so callers can skip UI work with one check.
     */
    public static boolean isActivityFinishing(Activity activity) {
        if (activity == null) {
            return true;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return true;
        }
        return false;
    }

    public interface ConfirmCallback{
        void onConfirm();
        void onCancel();
    }


    public void showRetryDialog(final String message, final ConfirmCallback callback) {
        // Posted to the UI thread so callers on worker threads can show the dialog.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Bundle arguments = new Bundle();
                arguments.putString("message", message);
                // The right button is labelled with the retry string; the keys are read by
                // CustomCenterDialogFragment.
                arguments.putString("right_button", getString(R.string.preview_retry));
                arguments.putBoolean("black_style", true);
                CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment
                        .instantiate(BaseActivity.this, CustomCenterDialogFragment.class.getName(), arguments);
                // Not cancelable, which leaves the empty onCancelled below with nothing to handle.
                dialog.setCancelable(false);
                dialog.setCallback(new DimPanelFragment.PanelCallback() {

                    @Override
                    public void onRightClick(DialogFragment dialog) {
                        // Each button dismisses the dialog before the callback runs; a null
                        // callback just closes it.
                        dialog.dismissAllowingStateLoss();
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }

                    @Override
                    public void onLeftClick(DialogFragment dialog) {
                        dialog.dismissAllowingStateLoss();
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }

                    @Override
                    public void onCancelled(DialogFragment dialog) {

                    }

                });
                dialog.showIn(BaseActivity.this);
            }
        });
    }


    public void setLiveStateListener(LiveStateListener listener) {
        this.liveStateListener = listener;
    }

    /**
     * Created with the instance, so it exists before onCreate registers it.
     */
    private LiveController.LiveControllerListener liveModuleListener = new LiveController.LiveControllerListener() {

        @Override
        public void onLiveStateChanged(boolean isMagicLiving, boolean cameraIsLiving) {
            // Only the one listener set through setLiveStateListener is notified; a null listener
            // means the event is dropped.
            if (liveStateListener != null) {
                liveStateListener.onStateChanged(cameraIsLiving);
            }

        }

        @Override
        public void onCommandResult(int cmd_code_main, int cmd_code_sub, String data) {
            // 根据相机返回的命令结果更新直播状态或提示低电量
            if (cmd_code_sub == 102) {
                if (liveStateListener != null) {
                    liveStateListener.onStateChanged(false);
                }
            } else {
                switch (cmd_code_main) {
                    case 4:
                    case 5:
                        // Main codes 4 and 5 share this branch: with sub code 14 they report that
                        // live has stopped.
                        if (cmd_code_sub == 14 && liveStateListener != null) {
                            liveStateListener.onStateChanged(false);
                        }
                        break;
                    case 7:
                        if (cmd_code_sub == 0 && liveStateListener != null) {
                            liveStateListener.onStateChanged(true);
                        }
                        break;
                    case 12:
                        // Main code 12 with sub code 0 shows the low power notice in the dark
                        // style.
                        if (cmd_code_sub == 0) {
                            showMessageDialog(getString(R.string.live_notification_low_power), false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };


    public void showMessageDialog(String message ,boolean blackStyle){
        // Closes the earlier dialog only if it is still visible; the field is then overwritten
        // either way.
        if(messageDialog != null && messageDialog.isVisible()){
            messageDialog.dismissAllowingStateLoss();
        }
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        arguments.putString("right_button", getString(R.string.live_close_from_camera_got));
        // Single button mode; its tap arrives as onMiddleClick, which dismisses the dialog.
        arguments.putBoolean("one_button", true);
        arguments.putBoolean("black_style", blackStyle);
        messageDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(
                this,CustomCenterDialogFragment.class.getName(), arguments);
        // Not cancelable, so the button is the only way to close it; onCancelled has nothing to
        // handle.
        messageDialog.setCancelable(false);
        messageDialog.setActionListener(new DimPanelFragment.ActionListener() {

            @Override
            public void onMiddleClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onCancelled(DialogFragment dialog) {

            }
        });
        messageDialog.showIn(BaseActivity.this);
    }

    public void openWebPage(final String url, final String title) {
        // While on the camera's network, known from the flag or the Wi-Fi check, a network switch
        // dialog comes first. Confirm and cancel both open the page; a failed switch opens
        // nothing.
        if (AppConfig.cameraConnected || WifiUtils.isConnectedToCamera(BaseActivity.this)) {
            CameraNetworkController.showSwitchDialog(new CameraNetworkController.SwitchDialogListener() {

                @Override
                public void onConfirm() {
                    startWebViewActivity(url, title);
                }

                @Override
                public void onCancel() {
                    startWebViewActivity(url, title);
                }

                @Override
                public void onSwitchFailed() {

                }
            }, BaseActivity.this,false);
        } else {
            // Not on the camera network, so the page opens at once.
            startWebViewActivity(url, title);
        }
    }

    private void startWebViewActivity(String url, String title) {
        // The page address and title travel to SnsWebViewActivity as the "url" and "title" extras.
        Intent intent = new Intent(BaseActivity.this, SnsWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
