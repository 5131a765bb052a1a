package com.briralin.camera.common.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Status bar look of one activity's window: translucent and fullscreen flags, and (Android 4.4,
 * which has no status bar colour) a tint view drawn behind a translucent status bar.
 */
public class StatusBarHelper {

    private final Activity activity;
    private View tintView;

    public StatusBarHelper(Activity activity) {
        this.activity = activity;
    }

    public void setTranslucent(boolean translucent) {
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, translucent);
    }

    public void setFullScreen(boolean fullScreen) {
        setWindowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN, fullScreen);
    }

    /** Adds (or shows again) the tint view at the top of the window's decor view. */
    public void setStatusBarTintEnabled(boolean enabled) {
        if (enabled && tintView == null) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            tintView = new View(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight());
            params.gravity = Gravity.TOP;
            decorView.addView(tintView, params);
        }
        if (tintView != null) {
            tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /** Colours the tint view with a colour resource; needs setStatusBarTintEnabled(true) first. */
    public void setStatusBarTintResource(int colorRes) {
        if (tintView != null) {
            tintView.setBackgroundResource(colorRes);
        }
    }

    private int getStatusBarHeight() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    private void setWindowFlag(int flag, boolean on) {
        Window window = activity.getWindow();
        if (on) {
            window.addFlags(flag);
        } else {
            window.clearFlags(flag);
        }
    }
}
