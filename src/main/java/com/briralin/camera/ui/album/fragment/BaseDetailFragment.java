package com.briralin.camera.ui.album.fragment;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.album.activity.AlbumDetailActivity;
import com.briralin.camera.ui.album.model.DetailControl;
import com.briralin.camera.ui.album.model.MediaTypes;
import com.briralin.camera.ui.album.widget.AlbumDetailMoreMenuView;
import com.briralin.camera.ui.album.widget.CompassView;
import com.briralin.camera.ui.main.widget.fragment.BaseTrackFragment;
import com.briralin.camera.ui.vrplayer.listener.PositionListener;
import com.briralin.camera.ui.vrplayer.view.CustomCardboardView;
import com.briralin.mediaplayer.render.BaseRenderer;

import java.io.File;

/**
 * Shared detail screen for album media. setMediaInfo must run before the view is created, because
 * initViews reads mediaType and isDownloadDisabled, and setLoadingVisible uses activity.
 */
public abstract class BaseDetailFragment extends BaseTrackFragment implements PositionListener {

    /**
     * Size of the first decoded bitmap. -1 means nothing has been decoded yet.
     */
    public int originalWidth = -1;
    public int originalHeight = -1;
    /**
     * Size of the media as listed (0 while unknown), set by the activity.
     */
    public int mediaWidth;
    public int mediaHeight;
    public ImageView downloadButton;
    public ImageView deleteButton;
    protected LinearLayout bottomBar;
    protected ImageView renderModeButton;
    protected ImageView editButton;
    protected ImageView moreButton;
    protected CustomCardboardView cardboardView;
    protected CompassView compassView;
    protected LinearLayout loadVideoLayout;
    protected CustomCardboardView.RenderType renderType;
    protected int mediaType;
    protected String mediaPath;
    protected long mediaId;
    protected boolean isDownloadDisabled = false;
    protected boolean needsLoad = false;
    protected DetailControl callback;
    protected boolean bottomBarHidden;
    protected AlbumDetailActivity activity;
    protected AlbumDetailMoreMenuView moreMenu;

    /**
     * Initializes view references after inflation.
     * Use {@link R.id} to find views in the resolved layout, access
     * them with {@link View#findViewById(int)}.
     *
     * @param view inflated layout
     */
    protected void initViews(View view) {
        cardboardView = (CustomCardboardView) view.findViewById(R.id.surfaceView);
        cardboardView.setStereoModeEnabled(false);
        compassView = (CompassView) view.findViewById(R.id.original_point);
        loadVideoLayout = (LinearLayout) view.findViewById(R.id.ll_loadVideo);
        bottomBar = (LinearLayout) view.findViewById(R.id.image_bottom_bar);
        downloadButton = (ImageView) view.findViewById(R.id.downloadBtn);
        deleteButton = (ImageView) view.findViewById(R.id.deleteBtn);
        renderModeButton = (ImageView) view.findViewById(R.id.renderModeBtn);
        editButton = (ImageView) view.findViewById(R.id.editBtn);
        moreButton = (ImageView) view.findViewById(R.id.moreBtn);
        moreMenu = (AlbumDetailMoreMenuView) view.findViewById(R.id.moreMenu);
        moreMenu.setMenuChangedListener(new AlbumDetailMoreMenuView.OnMenuChangedListener() {
            @Override
            public void onSensorCheckedChanged(boolean checked) {
                setGyroEnabled(checked);
            }

            @Override
            public void onVRModeCheckedChanged(boolean checked) {
                onVrModeChanged(checked);
            }

            @Override
            public void onIMUModeCheckedChanged(boolean checked) {
                cardboardView.setImuEnabled(checked);
                // Enabling IMU mode needs a file named mediaPath plus ".imu". When that file is
                // missing, the box is unticked again and a toast is shown. A null mediaPath skips
                // the check.
                if (checked && mediaPath != null && !new File(mediaPath + ".imu").exists()) {
                    moreMenu.setIMUModeChecked(false);
                    ToastUtils.showToast(getContext(), R.string.open_imu_fail);
                }
            }
        });
        if (isDownloadDisabled) {
            downloadButton.setEnabled(false);
        }
        // Local media hides download and shows edit. mediaType 4 only hides delete.
        if (MediaTypes.isLocalType(mediaType)) {
            downloadButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
        } else if (mediaType == 4) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the UI and configures the media display rendering.
     */
    public void setupCardboard() {
        cardboardView.setMedia(renderType, activity, mediaPath);
        cardboardView.setViewDirectionListener(this);
    }

    public abstract void stopPlayback();

    public abstract void onDownloadStateChanged(boolean downloading);

    /**
     * Sets the callback notified of the detail controls.
     */
    public void setCallback(DetailControl callback) {
        this.callback = callback;
    }

    /**
     * Shows or hides the compass
     */
    public void setCompassVisible(boolean showing) {
        if (compassView != null) {
            compassView.setVisibility(showing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the loading
     */
    public void setLoadingVisible(final boolean showing) {
        // Posted through the activity, so it can be called from any thread. The callback hears
        // whether loading is shown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadVideoLayout.setVisibility(showing ? View.VISIBLE : View.GONE);
                if (callback != null) {
                    callback.onLoadingChanged(showing);
                }
            }
        });
    }

    /**
     * Disables all control buttons in the bottom bar.
     */
    protected void disableControls() {
        renderModeButton.setEnabled(false);
        editButton.setEnabled(false);
        moreMenu.setEnabled(false);
    }

    /**
     * Gets the current render mode of the player.
     *
     * @return The render mode of the player.
     */
    public int getRenderMode() {
        return cardboardView.getCustomRenderMode();
    }

    /**
     * Changes the render mode of the player.
     *
     * @param mode The render mode of the player.
     */
    public void setRenderMode(int mode) {
        // oldMode is read before the view changes so the VR enter and exit hooks see the
        // transition. Both hooks run before the new mode is applied. Setting the current mode
        // again does nothing.
        int oldMode = getRenderMode();
        if (oldMode != mode) {
            // mode 3 is the VR (cardboard) mode
            if (mode == 3) {
                onVrModeEnter();
            } else if (oldMode == 3) {
                onVrModeExit();
            }

            cardboardView.setCustomRenderMode(mode);
            resetView();

            // Modes 1, 2, 4 and 5 show the compass. VR mode (3) hides it, requests orientation 0 and
            // hides the bottom bar. Other values leave the compass as it was.
            switch (mode) {
                case 1:
                    toggleCompass(true);
                    break;
                case 2:
                    toggleCompass(true);
                    break;
                case 3:
                    if (callback != null) callback.onOrientationRequested(0);
                    setBottomBarHidden(true);
                    toggleCompass(false);
                    break;
                case 4:
                    toggleCompass(true);
                    break;
                case 5:
                    toggleCompass(true);
                    break;
            }
        }
    }

    protected void onVrModeEnter() {

    }

    protected void onVrModeExit() {

    }

    /**
     * Shows or hides the compass.
     *
     * @param showing True to show the compass, false to hide it.
     */
    private void toggleCompass(boolean showing) {
        compassView.setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets the view.
     */

    public void resetView() {
        cardboardView.resetView();
    }

    public void recenterView() {
        cardboardView.recenterView();
    }

    /**
     * 点击屏幕中心点复位视角
     */
    public void onResetVisualAngleClick() {
        StatisticsFacade.onResult(getContext(), "MediaDetailEvent", "clickResetVisualAngle");
        resetView();
    }

    /**
     * Toggles the display state of the controls bar when
     * clicking of display area.
     */
    public void toggleBottomBar() {
        // Taps do not toggle the bar in VR mode (3).
        if (getRenderMode() != 3) {
            if (bottomBarHidden) {
                setBottomBarHidden(false);
            } else {
                setBottomBarHidden(true);
            }
        }
    }

    /**
     * Sets the display state of the controls bar.
     *
     * @param hidden True to slide the controls bar out of view, false to bring it back.
     */

    public void setBottomBarHidden(boolean hidden) {
        // Any open more menu is closed before the bar state changes. bottomBarHidden and the
        // callback are updated even when bottomBar is null.
        hideMoreMenu();
        bottomBarHidden = hidden;
        if (callback != null) callback.onFullScreenChanged(hidden);
        if (bottomBar != null) {
            if (hidden) {
                hideBottomBar(true);
            } else {
                showBottomBarAnimated();
            }
        }
    }


    /**
     * 点击按钮切换渲染模式
     */
    protected void onRenderModeClick() {
        cycleRenderMode();
    }

    /**
     * Switches between the VR mode and the sphere mode.
     */
    protected void onVrModeChanged(boolean enabled) {
        // Acts only when the requested state differs from the current one. Leaving VR always
        // returns to sphere mode (1).
        if (enabled != (getRenderMode() == 3)) {
            if (getRenderMode() == 3) {
                reportRenderMode("RendMode_sphere");
                switchRenderMode(1);
            } else {
                reportRenderMode("RendMode_VR");
                switchRenderMode(3);
            }
        }
    }

    /**
     * 切换显示更多菜单
     */
    protected void toggleMoreMenu() {
        if (moreMenu.getVisibility() == View.VISIBLE) {
            moreMenu.setVisibility(View.GONE);
            moreButton.setSelected(false);
        } else {
            moreMenu.setVisibility(View.VISIBLE);
            moreButton.setSelected(true);
        }
    }

    /**
     * @return True if the controls bar was toggled, false if the more menu was hidden instead.
     */
    protected boolean handleBackPress() {
        // A back press first closes the more menu. Only when no menu was open does it toggle the
        // bar.
        boolean hideMenu = hideMoreMenu();
        if (!hideMenu) {
            toggleBottomBar();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Sets whether to rotate the view by moving the phone.
     */
    protected void setGyroEnabled(boolean enabled) {
        cardboardView.setGyroEnabled(enabled);
    }

    /**
     * Hides the more menu.
     */
    protected boolean hideMoreMenu() {
        // Returns true only if the menu was visible and has now been hidden.
        boolean result = false;
        if (moreMenu.getVisibility() == View.VISIBLE) {
            moreButton.setSelected(false);
            moreMenu.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    /**
     * Switch to given render mode
     *
     * @param mode The render mode for OpenGL
     */
    public void switchRenderMode(int mode) {
        // Skips both the view update and the icon update when the mode is already active.
        if (getRenderMode() != mode) {
            setRenderMode(mode);
            updateRenderModeIcon(mode);
        }
    }

    /**
     * Cycle player through different render modes
     */
    public void cycleRenderMode() {
        // Cycles 1 → 2 → 5 → 4 → 1. Any other mode, including VR (3), goes to 1 without reporting
        // a statistic.
        int mode;
        if (getRenderMode() == 1) {
            mode = 2;
            reportRenderMode("RendMode_planet");
        } else if (getRenderMode() == 2) {
            mode = 5;
            reportRenderMode("RendMode_plane");
        } else if (getRenderMode() == 5) {
            mode = 4;
            reportRenderMode("RendMode_overall");
        } else if (getRenderMode() == 4) {
            mode = 1;
            reportRenderMode("RendMode_sphere");
        } else {
            mode = 1;
        }
        switchRenderMode(mode);
    }

    public void updateRenderModeIcon(int mode) {
        switch (mode) {
            case 1:
                renderModeButton.setImageResource(R.drawable.render_planet);
                break;
            case 2:
                renderModeButton.setImageResource(R.drawable.render_soutside);
                break;
            case 4:
                renderModeButton.setImageResource(R.drawable.render_sphere);
                break;
            case 5:
                renderModeButton.setImageResource(R.drawable.render_overall);
                break;
        }

        // Mode 3 has no icon case and keeps the current icon. Every other mode unticks the VR box
        // so the menu matches the player.
        if (mode != 3) {
            moreMenu.setVRModeChecked(false);
        }
    }

    /**
     * Show the controls bar with built-in animation.
     */
    protected void showBottomBarAnimated() {
        // Runs only when the bar is not already visible. INVISIBLE keeps the bar in layout while
        // the animation starts bottomBar.getHeight() below its place. The bar becomes VISIBLE when
        // the animation starts, and fillAfter holds it at the end position.
        if (bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.INVISIBLE);
            Animation translateAnimation = new TranslateAnimation(0, 0, bottomBar.getHeight(), 0);
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    bottomBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            translateAnimation.setDuration(100);
            translateAnimation.setInterpolator(new LinearInterpolator());
            bottomBar.startAnimation(translateAnimation);
        }
    }

    /**
     * Hide the controls bar with built-in animation.
     *
     * @param animated True if the transition should be animated.
     */
    protected void hideBottomBar(boolean animated) {
        if (bottomBar.getVisibility() == View.VISIBLE) {
            // Cancels a running show animation before hiding.
            bottomBar.clearAnimation();
            if (animated) {
                Animation translateAnimation = new TranslateAnimation(0, 0, 0, bottomBar.getHeight());
                // Without fillAfter the translation is dropped at the end, so GONE is set in
                // onAnimationEnd to keep the bar hidden.
                translateAnimation.setFillAfter(false);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                translateAnimation.setDuration(100);
                translateAnimation.setInterpolator(new LinearInterpolator());
                bottomBar.startAnimation(translateAnimation);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 统计每次切换模式信息
     *
     * @param renderMode String
     */
    protected void reportRenderMode(String renderMode) {
        StatisticsFacade.onEventWithKey(
                getContext(),
                "MediaDetailEvent",
                "renderMode",
                renderMode);
    }

    /**
     * 点击下载按钮
     */
    protected void triggerDownload() {
        hideMoreMenu();
        if (callback != null) callback.onDownloadClicked();
    }

    /**
     * 点击删除按钮
     */
    protected void triggerDelete() {
        hideMoreMenu();
        if (callback != null) callback.onDeleteClicked();
    }

    /**
     * 点击编辑按钮
     */
    protected void triggerEdit() {
        hideMoreMenu();
        if (callback != null) callback.onEditClicked();
    }

    @Override
    public void onDirectionChanged(final long degrees) {
        // Updates are posted to the compass view so setDirection runs on the UI thread, whatever
        // thread reports the direction.
        compassView.post(new Runnable() {
            @Override
            public void run() {
                if (compassView != null) {
                    compassView.setDirection(degrees);
                }
            }
        });
    }

    public void setSaveTarget(String targetPath, BaseRenderer.SaveCallback saveCallback) {
        cardboardView.setSaveTarget(targetPath, saveCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading deferred by a restored fragment runs here once, and only when the page is
        // visible to the user. needsLoad is cleared first so later resumes do not reload.
        if (getUserVisibleHint() && needsLoad) {
            needsLoad = false;
            loadMedia();
        }
    }

    protected abstract void loadMedia();

    public void setMediaInfo(CustomCardboardView.RenderType renderType,
                             String mediaPath,
                             long mediaId,
                             int mediaType,
                             boolean isDownloadDisabled,
                             AlbumDetailActivity activity) {
        this.renderType = renderType;
        this.mediaId = mediaId;
        this.mediaPath = mediaPath;
        this.mediaType = mediaType;
        this.isDownloadDisabled = isDownloadDisabled;
        this.activity = activity;
    }
}
