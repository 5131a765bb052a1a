/*
 * Shows one album item full screen, with its top bar, download overlay, orientation handling and
 * the share, save, delete, edit and screenshot actions. onCreate picks one of three
 * AlbumDetailHandler implementations from the "album_entrance" extra and binds it to this
 * activity, and initViews then asks it to load. loadMedia, showMediaDate and the download
 * callbacks are public and never called inside this class, so they are entry points for outside
 * code. loadMedia creates a video or picture BaseDetailFragment whose DetailControl callbacks
 * drive full screen, the orientation lock, the loading cover and the download, delete and edit
 * actions. Share passes camera-network, connectivity, region/login and permission checks before
 * the handler's share() runs.
 */
package com.briralin.camera.ui.album.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.statistic.StatisticsFacade;
import com.briralin.camera.R;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.community.model.CommunityModel;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.permissions.EasyPermissions;
import com.briralin.camera.common.permissions.PermissionRequest;
import com.briralin.camera.common.permissions.PermissionSettingsDialog;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.CommonUtils;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.main.RegionChecker;
import com.briralin.camera.ui.album.activity.detail.AlbumDetailHandler;
import com.briralin.camera.ui.album.activity.detail.CommunityMediaDetailHandler;
import com.briralin.camera.ui.album.activity.detail.FileItemDetailHandler;
import com.briralin.camera.ui.album.activity.detail.LocalMediaDetailHandler;
import com.briralin.camera.ui.album.event.AlbumEventExtra;
import com.briralin.camera.ui.album.fragment.BaseDetailFragment;
import com.briralin.camera.ui.album.fragment.PictureDetailFragment;
import com.briralin.camera.ui.album.fragment.VideoDetailFragment;
import com.briralin.camera.ui.album.model.DetailControl;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.album.model.MediaTypes;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.community.CommunityLoginUtils;
import com.briralin.camera.ui.community.activity.login.LoginActivity;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.vrplayer.view.CustomCardboardView;
import com.briralin.mediaplayer.render.BaseRenderer;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class AlbumDetailActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout actionBar;
    /**
     * Once true, applyBarsVisibility keeps the screenshot button gone even after leaving full
     * screen.
     */
    private boolean shotHidden = false;
    private ImageView shotButton;
    public ImageView shareButton;
    private RelativeLayout blockingCover;

    /**
     * When true, share stays disabled in loadMedia and onLoadingChanged, and the flag is passed to
     * the fragment in setMediaInfo.
     */
    public boolean isLocked = false;
    private RelativeLayout downloadContainer;
    public ProgressBar downloadProgressBar;
    /**
     * Starts at -1 and is never written here; updateDownloadProgress copies whatever value is in
     * it onto the progress bar.
     */
    public int downloadProgress = -1;
    /**
     * While true, onLoadingChanged keeps the blocking cover hidden, because the download container
     * is already up and eats touches.
     */
    public boolean isDownloading = false;
    /**
     * Last loading state reported by the fragment; cancelDownload and onDownloadFinished restore
     * the cover to this value once the download overlay goes away.
     */
    public boolean isBlocking = false;
    /**
     * Read from the "album_entrance" extra, default 1; initViews treats 3 and 2 specially, and the
     * MediaTypes checks choose the handler and the camera-only rules.
     */
    public int albumEntrance;
    /**
     * Null until loadMedia runs, which is why onBackPressed, onConfigurationChanged, the
     * orientation listener and the download callbacks check it.
     */
    public BaseDetailFragment detailFragment;
    /**
     * Passed to the fragment in loadMedia, so it must be set before that call to take effect.
     */
    public CustomCardboardView.RenderType renderType = CustomCardboardView.RenderType.VRPicture;

    private AlbumDetailHandler mediaController;
    private LinearLayout dateInfoLayout;
    private TextView dateText, timeText;

    private OrientationEventListener orientationListener;
    /**
     * Updated only in onConfigurationChanged, so it stays false until the first configuration
     * change reaches this activity.
     */
    private boolean isLandscape = false;
    /**
     * -1 means no lock; otherwise it holds the quadrant (0 or 3) that the device must physically
     * reach before sensor-driven rotation resumes.
     */
    private int lockedOrientation = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyStatusBarStyle = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);
        // A missing extra gives 1, which then goes through the same MediaTypes checks as an
        // explicit value.
        albumEntrance = getIntent().getIntExtra("album_entrance", 1);
        // Each entrance kind reads its own parcelable extra: a LocalMediaInfo with its list
        // position (-1 if absent), a camera FileItem, or a CommunityModel.
        if (MediaTypes.isLocalType(albumEntrance)) {
            LocalMediaInfo info = getIntent().getParcelableExtra("extra_local");
            int position = getIntent().getIntExtra("media_position", -1);
            mediaController = new LocalMediaDetailHandler(info, position);
        } else if (MediaTypes.isCameraType(albumEntrance)) {
            FileItem event = getIntent().getParcelableExtra("file_item");
            mediaController = new FileItemDetailHandler(event);
        } else if (MediaTypes.isCommunityType(albumEntrance)) {
            CommunityModel model = getIntent().getParcelableExtra("extra_model");
            mediaController = new CommunityMediaDetailHandler(model);
        }
        // Binding must come before initViews, because initViews calls mediaController.load().
        mediaController.bind(this);
        initViews();
        // Created here but only listening between onResume and onPause.
        orientationListener = new OrientationChangeListener(this);
    }

    private void initViews() {
        findViewById(R.id.backBtn).setOnClickListener(this);
        TextView albumEntranceView = (TextView) findViewById(R.id.album_entrance);
        shareButton = (ImageView) findViewById(R.id.album_share);
        actionBar = (RelativeLayout) findViewById(R.id.action_bar);
        shotButton = (ImageView) findViewById(R.id.ivShot);
        dateInfoLayout = (LinearLayout) findViewById(R.id.media_date_info);
        dateText = (TextView) findViewById(R.id.media_date);
        timeText = (TextView) findViewById(R.id.media_time);
        downloadContainer = (RelativeLayout) findViewById(R.id.download_progress_container);
        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        blockingCover = (RelativeLayout) findViewById(R.id.rlBlockingCover);
        // Consuming every touch keeps the player underneath from reacting while the cover is shown
        // during loading.
        blockingCover.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // The download overlay swallows touches the same way, so the media can't be used while a
        // download is in progress.
        downloadContainer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        findViewById(R.id.download_cancel).setOnClickListener(this);
        // Entrance 3 shows the album link and never the screenshot button; entrance 2 shows
        // neither share nor screenshot; every other value shows both share and screenshot.
        if (albumEntrance == 3) {
            albumEntranceView.setVisibility(View.VISIBLE);
            albumEntranceView.setOnClickListener(this);
            shotHidden = true;
        } else if (albumEntrance != 2) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(this);
            shotButton.setVisibility(View.VISIBLE);
            shotButton.setOnClickListener(this);
        } else {
            shotHidden = true;
        }
        // When load() reports true, the bars are shown right away without animation, leaving full
        // screen.
        boolean isSet = mediaController.load();
        if (isSet) {
            applyBarsVisibility(false, false);
        }
    }

    public void setShareEnabled(boolean on) {
        shareButton.setEnabled(on);
    }

    /**
     * The media can't be shown here (unsupported resolution): share and screenshot go away.
     */
    public void hideMediaActions() {
        shotHidden = true;
        shotButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
    }

    public void setMediaActionsEnabled(boolean enabled) {
        shareButton.setEnabled(enabled);
        shotButton.setEnabled(enabled);
    }

    private void setupFragmentCallbacks() {
        detailFragment.setCallback(new DetailControl() {
            @Override
            public void onFullScreenChanged(final boolean fullScreen) {
                setFullScreen(fullScreen);
            }

            @Override
            public void onOrientationRequested(int orientation) {
                // Orientation 1 forces portrait and 0 forces landscape; 100 drops the lock. The lock
                // values 0 and 3 are quadrants of OrientationChangeListener. The lock clears when
                // the device physically reaches that quadrant. Render mode 3 never sets a lock.
                if (orientation == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    if (detailFragment.getRenderMode() != 3) {
                        lockedOrientation = 0;
                    }
                } else if (orientation == 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    if (detailFragment.getRenderMode() != 3) {
                        lockedOrientation = 3;
                    }
                } else if (orientation == 100) {
                    lockedOrientation = -1;
                }
            }

            @Override
            public void onLoadingChanged(boolean loadingVisible) {
                isBlocking = loadingVisible;
                setBlockingCoverVisible(loadingVisible && !isDownloading);
                setShareEnabled(!isLocked && !loadingVisible);
            }

            @Override
            public void onDownloadClicked() {
                requestStoragePermission();
            }

            @Override
            public void onDeleteClicked() {
                showDeleteDialog();
            }

            @Override
            public void onEditClicked() {
                editMedia();
            }
        });
    }

    /**
     * Picks the fragment from isVideoMedia, hands it the path, id, entrance and lock state, and
     * commits it into flVRPlayer; width and height are only used for the ratio check.
     */
    public void loadMedia(final int width, final int height) {
        if (mediaController.isVideoMedia()) {
            StatisticsFacade.onEventWithKey(AlbumDetailActivity.this,
                    "MediaDetailEvent", "load", "loadVideo");
            detailFragment = new VideoDetailFragment();
        } else {
            StatisticsFacade.onEventWithKey(AlbumDetailActivity.this,
                    "MediaDetailEvent", "load", "loadPicture");
            detailFragment = new PictureDetailFragment();
        }
        // A locked item starts with share disabled before the fragment reports anything.
        if (isLocked) {
            setShareEnabled(false);
        }
        detailFragment.setMediaInfo(renderType, mediaController.getMediaPath(), mediaController.getMediaId(),
                albumEntrance, isLocked, AlbumDetailActivity.this);
        // commit() only schedules the transaction, so the fragment attaches later; the callback
        // set at the end of this method is stored on the object before that happens.
        getSupportFragmentManager().beginTransaction().replace(R.id.flVRPlayer, detailFragment).commit();

        // The ratio check is skipped for camera items and for any size that is zero or negative,
        // so a 0x0 size never marks media as unsupported.
        if (width > 0 && height > 0 && !MediaTypes.isCameraType(albumEntrance)) {
            detailFragment.mediaWidth = width;
            detailFragment.mediaHeight = height;
            // A rejected size is logged with its dimensions, e.g. 5760x1080 gives
            // "loadVideoFailed_5760*1080", even for pictures; only a video fragment shows the
            // unsupported-resolution notice.
            if (!MediaInfoUtil.acceptAnyRatio(width, height)) {
                StatisticsFacade.onEventWithKey(AlbumDetailActivity.this,
                        "MediaDetailEvent", "load",
                        "loadVideoFailed_" + width + "*" + height);
                if (detailFragment instanceof VideoDetailFragment) {
                    ((VideoDetailFragment) detailFragment).showResolutionUnsupported();
                }
            }
        }
        setupFragmentCallbacks();
    }

    public void hideShotButton() {
        shotHidden = true;
        shotButton.setVisibility(View.GONE);
    }

    /**
     * millis is formatted twice, once by TimeUtil.formatDate, which needs this context, and once
     * by formatTime, filling the date and time labels.
     */
    public void showMediaDate(long millis) {
        dateInfoLayout.setVisibility(View.VISIBLE);
        String dateStr = TimeUtil.formatDate(this, millis);
        String timeStr = TimeUtil.formatTime(millis);
        dateText.setText(dateStr);
        timeText.setText(timeStr);
    }

    /**
     * Overrides the base method so that fragment-driven full-screen changes also animate the
     * action bar and update the screenshot button.
     */
    @Override
    protected void setFullScreen(boolean isFullpScreen) {
        applyBarsVisibility(isFullpScreen, true);
    }

    private void applyBarsVisibility(boolean isFullScreen, boolean anim) {
        // Calls the base implementation directly; calling setFullScreen here would come back to
        // the override above and recurse forever.
        super.setFullScreen(isFullScreen);
        // The null check covers calls that arrive before initViews has looked up the views.
        if (actionBar != null) {
            if (isFullScreen) {
                hideActionBar(true);
            } else {
                showActionBar(anim);
            }
            // Full screen hides the navigation bar in immersive mode; 0 clears those flags again
            // when leaving.
            findViewById(R.id.mainContent).setSystemUiVisibility(isFullScreen ?
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
        }
        if (shotButton != null) {
            // The screenshot button is gone in full screen or once shotHidden is set; it comes
            // back only when both are false.
            shotButton.setVisibility(isFullScreen || shotHidden ? View.GONE : View.VISIBLE);
        }
    }

    private void showActionBar(boolean anim) {
        // Already visible means nothing to do, so repeated calls do not restart the slide.
        if (actionBar.getVisibility() != View.VISIBLE) {
            if (anim) {
                // The bar stays INVISIBLE until onAnimationStart makes it visible, so it does not
                // flash at its final place before sliding in.
                actionBar.setVisibility(View.INVISIBLE);
                // Slides down from one bar height above its slot to its slot; with a 48 px bar the
                // y offset runs from -48 to 0 over 100 ms.
                Animation showAnim = new TranslateAnimation(0, 0, -actionBar.getHeight(), 0);
                // fillAfter keeps the bar at the end position of the slide after the animation
                // ends.
                showAnim.setFillAfter(true);
                showAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        actionBar.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                showAnim.setDuration(100);
                showAnim.setInterpolator(new LinearInterpolator());
                actionBar.startAnimation(showAnim);
            } else {
                actionBar.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void hideActionBar(boolean anim) {
        // Only a visible bar is hidden; clearAnimation first stops a show slide that may still be
        // running.
        if (actionBar.getVisibility() == View.VISIBLE) {
            actionBar.clearAnimation();
            if (anim) {
                Animation hideAnim = new TranslateAnimation(0, 0, 0, -actionBar.getHeight());
                // fillAfter is false because the bar becomes GONE at the end anyway, so it needs
                // no transform afterwards.
                hideAnim.setFillAfter(false);
                hideAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The bar leaves the layout only after the 100 ms slide up has finished.
                        actionBar.setVisibility(View.GONE);
                    }
                });
                hideAnim.setDuration(100);
                hideAnim.setInterpolator(new LinearInterpolator());
                actionBar.startAnimation(hideAnim);
            } else {
                actionBar.setVisibility(View.GONE);
            }
        }
    }

    private void setBlockingCoverVisible(boolean visible) {
        blockingCover.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The "display_camera" extra makes CameraAlbumActivity mark its AlbumFragment embedded; this
     * activity then finishes, so back does not return to it.
     */
    private void openAlbumCamera() {
        Intent intent = new Intent(this, CameraAlbumActivity.class);
        intent.putExtra("display_camera", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.appendToLogFile("debug_album", "AlbumDetailActivity onDestroy");
        // The handler is released after super.onDestroy; it was bound in onCreate and is not used
        // again.
        this.mediaController.release();
    }

    @Override
    public void onBackPressed() {
        // detailFragment is null until loadMedia creates it; back then simply closes. From render
        // mode 3, back switches to mode 1 instead of closing.
        if (detailFragment != null && detailFragment.getRenderMode() == 3) {
            detailFragment.switchRenderMode(1);
        } else {
            finish();
        }
    }

    /**
     * isLandscape follows the configuration the system actually applied, which the orientation
     * listener compares with the physical angle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (detailFragment != null) {
            detailFragment.recenterView();
        }
    }

    class OrientationChangeListener extends OrientationEventListener {
        // quadrant of the device rotation: 0 = 0°, 1 = 90°, 2 = 180°, 3 = 270°
        private int currentOrientation = 0;

        public OrientationChangeListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(final int orientation) {
            // Render mode 3 ignores physical rotation completely, and so never clears a lock.
            if (detailFragment != null && detailFragment.getRenderMode() == 3) return;
            // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device lies
            // flat, so the last quadrant is kept.
            if (orientation == -1) {
                return;
            }
            // Only angles within 10 degrees of 0, 90, 180 or 270 change the quadrant; 45 degrees,
            // for example, keeps the previous value, giving hysteresis between quadrants.
            if (orientation > 350 || orientation < 10) {
                currentOrientation = 0;
            } else if (orientation > 80 && orientation < 100) {
                currentOrientation = 1;
            } else if (orientation > 170 && orientation < 190) {
                currentOrientation = 2;
            } else if (orientation > 260 && orientation < 280) {
                currentOrientation = 3;
            }

            // A lock ends once the device reaches the quadrant it names: after landscape was
            // forced (lock 3), turning to 270 degrees gives quadrant 3, clears the lock, and
            // automatic switching resumes.
            if (lockedOrientation == currentOrientation) {
                lockedOrientation = -1;
            }
            if (lockedOrientation == -1) {
                // Unlocked, rotation is only requested when the physical quadrant and the current
                // configuration disagree, e.g. quadrant 0 while still landscape requests portrait.
                if ((currentOrientation == 0 || currentOrientation == 2) && isLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if ((currentOrientation == 1 || currentOrientation == 3) && !isLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
    }

    /**
     * Share is disabled first so repeat taps can't start a second flow; each branch that ends
     * without sharing turns it back on.
     */
    private void onShareClicked() {
        setShareEnabled(false);
        reportShareEvent();
        // On the camera's network the switch dialog runs first: confirm goes on to the normal
        // connectivity check, a failed switch falls back to mobile data, cancel only re-enables
        // share.
        if (AppConfig.cameraConnected || WifiUtils.isConnectedToCamera(this)) {
            CameraNetworkController.showSwitchDialog(new CameraNetworkController.SwitchDialogListener() {
                @Override
                public void onConfirm() {
                    checkNetworkAndShare();
                }

                @Override
                public void onSwitchFailed() {
                    ToastUtils.showToast(AlbumDetailActivity.this, R.string.network_switch_failed);
                    checkWifiAndShare();
                }

                @Override
                public void onCancel() {
                    setShareEnabled(true);
                }
            }, this, false);
        } else {
            checkNetworkAndShare();
        }
    }

    /**
     * The event key joins source, media kind and network, e.g. a local picture on Wi-Fi logs
     * "startShare_local_pic_wifi" and a community video over the camera logs
     * "startShare_web_video_camera".
     */
    private void reportShareEvent() {
        String network;
        String type;
        if (MediaTypes.isCommunityType(albumEntrance)) {
            type = "web";
        } else {
            type = "local";
        }
        String mediaType;
        mediaType = mediaController.isVideoMedia() ? "video" : "pic";
        if (AppConfig.cameraConnected || WifiUtils.isConnectedToCamera(this)) {
            StatisticsFacade.onEventWithKey(AlbumDetailActivity.this, "ShareEvent",
                    "startShare", "startShare_" + type + "_" + mediaType + "_camera");
        } else {
            if (WifiUtils.isWifiConnected(this)) {
                network = "wifi";
            } else if (WifiUtils.isMobileDataConnected(this)) {
                network = "mobile";
            } else {
                network = "noNetwork";
            }
            StatisticsFacade.onEventWithKey(AlbumDetailActivity.this, "ShareEvent",
                    "startShare", "startShare_" + type + "_" + mediaType + "_" + network);
        }
    }

    /**
     * Also the re-entry point after a successful login (request 134 in onActivityResult).
     */
    private void checkNetworkAndShare() {
        if (!WifiUtils.hasAnyConnection(this)) {
            CommonUtils.showNoNetworkDialog(AlbumDetailActivity.this, false);
            setShareEnabled(true);
        } else {
            checkLoginAndShare();
        }
    }

    private void checkLoginAndShare() {
        // Login is required only outside the international region; the share itself resumes from
        // onActivityResult on request 134.
        if (!RegionChecker.isInternational(AlbumDetailActivity.this) && !CommunityLoginUtils.isLoggedIn()) {
            Intent loginIntent = new Intent(this, com.briralin.camera.ui.community.activity.login.LoginActivity.class);
            loginIntent.putExtra("login_to_share", true);
            startActivityForResult(loginIntent, 134);
            setShareEnabled(true);
        } else {
            // Playback stops before the handler shares, so the media is no longer playing while
            // the share runs.
            detailFragment.stopPlayback();
            mediaController.share();
        }
    }

    /**
     * Reached after a failed network switch; share goes on only if mobile data is connected.
     */
    private void checkWifiAndShare() {
        if (!WifiUtils.isMobileDataConnected(this)) {
            CommonUtils.showNoNetworkDialog(AlbumDetailActivity.this, false);
            setShareEnabled(true);
        } else {
            requestLocationPermission();
        }
    }

    @PermissionRequest(requestCode = 124)
    private void requestLocationPermission() {
        if (EasyPermissions.hasPermissions(this,
                new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})) {
            AppLogger.appendToLogFile("debug_wifi", "startScanAndConn on CameraConnectActivity");
            startWifiConnect();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), 124,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
            // The share continues through this method once the permission is granted; the button
            // is usable again meanwhile.
            setShareEnabled(true);
        }
    }

    /**
     * Reached only from requestLocationPermission once location access is granted; Wi-Fi is turned
     * off before the login check and share.
     */
    private void startWifiConnect() {
        WifiUtils.disableWifi(this);
        checkLoginAndShare();
    }

    /**
     * Runs for the fragment's download action; without storage access it only asks for the
     * permission and saves nothing until the method runs again.
     */
    @PermissionRequest(requestCode = 123)
    private void requestStoragePermission() {
        if (EasyPermissions.hasPermissions(this,
                new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            saveMedia();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage), 123,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // Only a permanent denial opens the settings dialog, and it uses request code 123
        // whichever request (123 or 124) was denied.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new PermissionSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveText(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(123)
                    .build().show();
        }
    }

    private void saveMedia() {
        mediaController.save();
    }

    private void editMedia() {
        mediaController.edit();
    }

    private void showDeleteDialog() {
        // Camera items can be deleted only while the camera is connected; otherwise a
        // connection-failed toast is shown instead of the dialog.
        if (!MediaTypes.isCameraType(albumEntrance) || AppConfig.cameraConnected) {
            Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.delete_ensure));
            bundle.putString("right_button", getString(R.string.prompt_photo_delete_button));
            CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(
                    this, CustomCenterDialogFragment.class.getName(), bundle);
            // Not cancelable, and the cancel and left-button callbacks do nothing, so only the
            // right button triggers anything.
            dialog.setCancelable(false);
            dialog.setCallback(new DimPanelFragment.PanelCallback() {
                @Override
                public void onCancelled(DialogFragment dialog) {
                }

                @Override
                public void onRightClick(DialogFragment dialog) {
                    dialog.dismissAllowingStateLoss();
                    // Playback stops before the handler deletes, for camera and local items alike.
                    detailFragment.stopPlayback();
                    if (MediaTypes.isCameraType(albumEntrance)) {
                        AsyncExecutors.executeAsync(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Waits 500 ms off the UI thread before a camera delete.
                                    // finally still starts the delete if the sleep is
                                    // interrupted.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    mediaController.delete();
                                }
                            }
                        });
                    } else {
                        mediaController.delete();
                    }
                }

                @Override
                public void onLeftClick(DialogFragment dialog) {
                }
            });
            dialog.showIn(this);
        } else {
            ToastUtils.showToast(this, R.string.wifi_connect_failed_desc_default);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                this.onBackPressed();
                break;
            case R.id.album_entrance:
                StatisticsFacade.onResult(this, "MediaDetailEvent", "clickGotoAlbum");
                this.openAlbumCamera();
                break;
            case R.id.album_share:
                onShareClicked();
                break;
            case R.id.ivShot:
                takeScreenshot();
                break;
            case R.id.download_cancel:
                cancelDownload();
                break;
        }
    }

    /**
     * The fragment's renderer saves the current frame to the screenshot path; on success the saved
     * path goes to ScreenShotActivity, otherwise a failure toast is shown.
     */
    private void takeScreenshot() {
        detailFragment.setSaveTarget(FileUtils.getScreenshotPath(), new BaseRenderer.SaveCallback() {
            @Override
            public void onSaved(boolean success, String path) {
                if (success) {
                    Intent shotActivity = new Intent(AlbumDetailActivity.this, ScreenShotActivity.class);
                    shotActivity.putExtra("path", path);
                    startActivity(shotActivity);
                } else {
                    ToastUtils.showToast(AlbumDetailActivity.this, R.string.screen_shot_fail);
                }
            }
        });
    }

    /**
     * The handler cancels the download, then the overlay goes away and the cover returns to the
     * fragment's last loading state.
     */
    private void cancelDownload() {
        mediaController.cancelDownload();
        downloadContainer.setVisibility(View.GONE);
        setBlockingCoverVisible(isBlocking);
        showToastResId(R.string.download_canceled);
    }

    public void onDownloadStarted() {
        // Set on the calling thread before the UI post, so onLoadingChanged already keeps the
        // cover hidden. The posts let these callbacks arrive from any thread.
        isDownloading = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadContainer.setVisibility(View.VISIBLE);
                setBlockingCoverVisible(false);
                if (detailFragment != null) {
                    detailFragment.onDownloadStateChanged(true);
                }
            }
        });
    }

    /**
     * The runnable reads downloadProgress when it runs on the UI thread, so the caller must store
     * the new value in that field before calling.
     */
    public void updateDownloadProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadProgressBar.setProgress(downloadProgress);
            }
        });
    }

    public void onDownloadFinished(final boolean isSuccess) {
        // Cleared on the calling thread before the post, as in onDownloadStarted, so
        // onLoadingChanged may show the cover again right away.
        isDownloading = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadContainer.setVisibility(View.GONE);
                showToastResId(isSuccess ? R.string.download_success : R.string.download_fail);
                // Restores the loading cover that was kept hidden during the download, if the
                // fragment is still loading.
                setBlockingCoverVisible(isBlocking);
                if (detailFragment != null) {
                    detailFragment.onDownloadStateChanged(false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests 128 and 129 close this screen on success; 129 first posts the returned
        // "pic_path" as an AlbumEventExtra on the default EventBus.
        if (requestCode == 128 && resultCode == Activity.RESULT_OK) {
            finish();
        } else if (requestCode == 129 && resultCode == Activity.RESULT_OK) {
            EventBus.getDefault().post(new AlbumEventExtra(data.getStringExtra("pic_path")));
            finish();
        } else if (requestCode == 134 && resultCode == Activity.RESULT_OK) {
            checkNetworkAndShare();
        }
    }
}
