/*
 * Lets the user add a description to one photo or video and share it to a chosen platform, either
 * a local media file or an already published community item. initData reads the intent extras once
 * and sets up the thumbnail, the optional privacy list and an AlbumShareHelper whose callbacks
 * report back to this activity. The title bar's right action runs checkAndShare, which may detour
 * through login activities whose results re-enter it, and then doShare. Progress, failure, a pause
 * on mobile data and completion come back through ShareCallback. A Marker event on the EventBus
 * shows the success overlay.
 */
package com.briralin.camera.ui.community.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.web.WeiboPageUtils;
import com.priberex.common.imageloader.ImageLoader;
import com.briralin.camera.R;
import com.briralin.camera.common.cache2.ThumbnailCache;
import com.briralin.camera.common.community.data.Marker;
import com.briralin.camera.common.community.errors.ShareErrorMessages;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.community.model.CommunityModel;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.ProfilePrefs;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.common.video.combine.ImageEffects;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.album.share.AlbumShareHelper;
import com.briralin.camera.ui.album.widget.AlbumProgressView;
import com.briralin.camera.ui.community.CommunityLoginUtils;
import com.briralin.camera.ui.community.activity.login.LoginActivity;
import com.briralin.camera.ui.community.activity.login.WeiboLoginActivity;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.lib.statistic.StatisticsFacade;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ShareEditActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ThumbnailCache.ThumbLoadListener, AlbumShareHelper.ShareCallback {

    private TextView progressText;

    private ShareEditActivity.PrivacyAdapter privacyAdapter;

    private ListView privacyList;

    private TextView privacyText;

    private EditText descEdit;

    private ImageView thumbnail;

    private AlbumProgressView progressView;
    private FrameLayout successLayout;

    /**
     * Labels for the privacy rows, read from a string array; PrivacyAdapter's row count and labels
     * come straight from this list.
     */
    private ArrayList<String> privacyOptions;

    private CommunityModel communityModel;

    private LocalMediaInfo localMedia;

    /**
     * Chosen once from the "is_web" extra; true means communityModel is the source, false means
     * localMedia is.
     */
    private boolean isWebShare;

    private AlbumShareHelper shareManager;

    /**
     * Set in doShare and cleared in onShareStatus; while it is true, Back asks for confirmation
     * instead of leaving.
     */
    private boolean isSharing = false;

    private CustomTitleBar titleBar;

    /**
     * Last progress value accepted by onShareProgress; doShare resets it to 0 so a retry can count
     * up again from the start.
     */
    private int progress = 0;

    private Argument.Platform platform;

    /**
     * Index into privacyOptions passed to shareLocalMedia; 0 means the first row is checked until
     * the user taps another.
     */
    private int selectedPrivacy = 0;

    //分享页的逗留时间
    private long startTime = -1;

    /**
     * Feeds the hint text, the placeholder drawable and the pic/video part of the statistics tag.
     */
    private boolean isVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_edit);
        initViews();
        initData();
    }

    private void initViews() {
        progressText = (TextView)findViewById(R.id.tvProgress);
        privacyText = (TextView) findViewById(R.id.tvPrivacy);
        privacyList = (ListView) findViewById(R.id.lvPrivacy);
        descEdit = (EditText) findViewById(R.id.edtDes);
        thumbnail = (ImageView) findViewById(R.id.ivShareThumbnail);
        progressView = (AlbumProgressView) findViewById(R.id.shareProgress);
        successLayout = (FrameLayout) findViewById(R.id.flSuccess);
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);

        findViewById(R.id.left_button).setOnClickListener(this);
        findViewById(R.id.right_button).setOnClickListener(this);

        // Returning true consumes every touch on the success overlay, so views beneath it get no
        // input once it is shown.
        successLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                onBackPressed();
            }

            @Override
            public void onMiddleClick() {
                // do nothing
            }

            @Override
            public void onRightClick() {
                checkAndShare();
            }
        });

    }



    /**
     * Posted with runOnUiThread, so it can be called from any thread; when called on the UI thread
     * it runs at once. If the user is not logged in, LoginActivity is started with request code
     * 134; onActivityResult calls this method again on RESULT_OK, so the checks repeat until they
     * pass or the user gives up.
     */
    private void checkAndShare() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!CommunityLoginUtils.isLoggedIn()) {
                    Intent intent = new Intent(ShareEditActivity.this, LoginActivity.class);
                    intent.putExtra("login_to_share", true);
                    startActivityForResult(intent, 134);
                } else {
                    //本地的微博分享多加了分辨率校验
                    if (!isWebShare && platform == Argument.Platform.WEIBO &&
                            localMedia.mediaType == 1) {
                        // The dialog shows only when both sides are under 4096: a 3000 x 5000
                        // image passes because its height reaches 4096, while 3000 x 4000 is
                        // stopped. This check covers local media of type 1 only, which initData
                        // handles as a picture.
                        if (localMedia.dimensions[0] < 4096 && localMedia.dimensions[1] < 4096) {
                            //弹出分辨率过低的提示对话框
                            showLowResolutionDialog();
                            return;
                        } else {
                            // The stored Weibo token, uid and expiry (compared in milliseconds
                            // with currentTimeMillis) decide whether WeiboLoginActivity must run
                            // first; its result, request code 118, comes back to onActivityResult.
                            String weiboToken = ProfilePrefs.getInstance().getString("WEIBO_TOKEN");
                            String uId = ProfilePrefs.getInstance().getString("weibo_uid");
                            long tokenExpireTime = ProfilePrefs.getInstance().getLong("WEIBO_TOKEN_EXPIRE_TIME");
                            //微博授权无效时跳转到微博登录页面
                            if (TextUtils.isEmpty(weiboToken) || tokenExpireTime <= System.currentTimeMillis() ||
                                    TextUtils.isEmpty(uId)) {
                                Intent intent = new Intent(ShareEditActivity.this, WeiboLoginActivity.class);
                                intent.putExtra("GOTO_WEIBO_LOGIN", true);
                                startActivityForResult(intent, 118);
                                return;
                            }
                        }
                    }

                    doShare();
                }
            }
        });
    }

    /**
     * Locks the description field and the share action so the text cannot change while an upload
     * runs, then starts one of two helper calls; the outcome arrives later through the
     * ShareCallback methods.
     */
    private void doShare() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                descEdit.setEnabled(false);
                hideKeyboard();
                isSharing = true;
                titleBar.setRightTextEnable(false);
                titleBar.getRightText().setTextColor(getResources().getColor(R.color.primary_hint_color));
                progress = 0;
                progressView.setProgress(0);
                progressText.setText("0%");
                progressView.setState(1);
                progressView.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                //分享
                if (isWebShare) {
                    shareManager.shareCommunityWithText(communityModel,descEdit.getText().toString());
                } else {
                    // The local path hands the typed description over inside localMedia.sourceUrl,
                    // together with the chosen privacy index.
                    localMedia.sourceUrl = descEdit.getText().toString();
                    shareManager.shareLocalMedia(localMedia,selectedPrivacy);
                }
            }
        });
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(descEdit.getWindowToken(), 0); // 隐藏键盘
    }

    /**
     * Must run after initViews, since it writes to the views found there. Registration comes first
     * so that onDestroy's unregister also holds when a missing extra makes this method finish
     * early.
     */
    private void initData() {

        EventBus.getDefault().register(this);
        privacyOptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.share_weibo_privacy)));

        isWebShare = getIntent().getBooleanExtra("is_web", false);

        platform = (Argument.Platform)getIntent().getSerializableExtra("extra_platform");
        shareManager = new AlbumShareHelper(this);
        shareManager.setListener(this);
        shareManager.setPlatform(platform);

        startTime = System.currentTimeMillis();
        progressView.setState(0);

        if (isWebShare) {
            communityModel = (CommunityModel)getIntent().getParcelableExtra("extra_community");
            if (communityModel == null) {
                finish();
                return;
            }
            // Odd media types are treated as video for community items: type 3 gives a video, type
            // 2 a picture.
            isVideo = communityModel.getMediaType() % 2 == 1;
            descEdit.setHint(isVideo ? R.string.share_video_content : R.string.share_image_content);
            ImageLoader.display(getApplicationContext(),communityModel.getThumbnailUrl(),thumbnail,isVideo ? R.drawable.album_list_big_video : R.drawable.album_list_big_photo);
        } else {
            localMedia = getIntent().getParcelableExtra("extra_local");
            if (localMedia == null) {
                finish();
                return;
            }
            titleBar.setMiddleTitle(TimeUtil.formatDate(localMedia.dateAdded));
            isVideo = localMedia.mediaType == 0;
            // The media key is kept as a tag so onThumbLoaded can check that a bitmap arriving
            // later still belongs to this view.
            thumbnail.setTag(R.integer.camera_imageview_key, localMedia.getKey());
            if (isVideo) {
                descEdit.setHint(R.string.share_video_content);
                Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(localMedia.mediaId));
                String url = uri.toString();
                ThumbnailCache.loadThumbnail(localMedia.getKey(), url, thumbnail, R.drawable.album_list_big_video, true, this);
            } else {
                descEdit.setHint(R.string.share_image_content);
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(localMedia.mediaId));
                String url = uri.toString();
                ThumbnailCache.loadThumbnail(localMedia.getKey(), url, thumbnail, R.drawable.album_list_big_photo, true, this);

                // The privacy choice is offered only for local pictures going to Weibo; otherwise
                // privacyAdapter stays null and selectedPrivacy stays 0.
                if (platform == Argument.Platform.WEIBO) {
                    privacyList.setVisibility(View.VISIBLE);
                    privacyText.setVisibility(View.VISIBLE);
                    privacyAdapter = new PrivacyAdapter();
                    privacyList.setAdapter(privacyAdapter);
                    privacyList.setOnItemClickListener(this);
                }
            }
        }
    }

    /**
     * Runs on the UI thread after onShareCompleted: it passes the platform and description to the
     * helper's sharePlatform, logs finishShare with the full tag and closes the activity.
     */
    private void reportShareSuccess() {
        AppLogger.logDebugWithTag("debug_share", "self share success");
        shareManager.sharePlatform(platform, descEdit.getText().toString());
        //lib
        StatisticsFacade.onEventWithKey(this, "ShareEvent", "finishShare", buildStatsTag("finishShare"));
        finish();
    }

    @Override
    public void onShareCompleted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                reportShareSuccess();
            }
        });
    }

    /**
     * Failure path: isSharing is cleared at once on the calling thread, and the UI work is posted.
     * Codes 1007, 1008 and 1010 also log a specific shareFail label; 1003 logs nothing extra.
     * Every code still re-enables editing, shows the message from ShareErrorMessages and counts
     * shareFailCount.
     */
    @Override
    public void onShareStatus(final int errorCode) {
        AppLogger.appendToLogFile("debug_share", "errorCode = " + errorCode);
        isSharing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (errorCode == 1007) {
                    StatisticsFacade.onEventWithKey(ShareEditActivity.this, "ShareEvent", "shareFail",
                            "VideoStitchFailCount");
                } else if (errorCode == 1003) {

                } else if (errorCode == 1008) {
                    StatisticsFacade.onEventWithKey(ShareEditActivity.this, "ShareEvent", "shareFail",
                            "VideoUploadFail");
                } else if (errorCode == 1010) {
                    StatisticsFacade.onEventWithKey(ShareEditActivity.this, "ShareEvent", "shareFail",
                            "PicUploadFail");
                }

                descEdit.setEnabled(true);
                titleBar.setRightTextEnable(true);
                titleBar.getRightText().setTextColor(getResources().getColor(R.color.white_80_percent));
                progressText.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                showToast(ShareErrorMessages.getErrorMessage(getApplicationContext(), errorCode));

                StatisticsFacade.onEventWithKey(ShareEditActivity.this, "ShareEvent", "shareFail",
                        "shareFailCount");
            }
        });

    }

    /**
     * Shown when the helper pauses an upload on mobile data. Because the dialog cannot be
     * cancelled, the user must pick one button: the left one asks the helper to dismiss its share
     * dialog, and the right one resumes the upload. Each choice is logged.
     */
    @Override
    public void onSharePaused() {

        final Bundle args = new Bundle();
        args.putString("message",
                getString(R.string.play_video_with_mobile_data));
        args.putString("right_button",
                getString(R.string.play_video_with_mobile_data_button_right));

        final CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment
                .instantiate(this, CustomCenterDialogFragment.class.getName(),
                        args);

        dialog.setCancelable(false);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onLeftClick(DialogFragment dimPanel) {
                dimPanel.dismissAllowingStateLoss();
                shareManager.dismissShareDialog();

                StatisticsFacade.onResult(ShareEditActivity.this, "ShareEvent", "mobileDataReject");
            }

            @Override
            public void onRightClick(DialogFragment dimPanel) {
                dimPanel.dismissAllowingStateLoss();
                shareManager.resumeShare();

                StatisticsFacade.onResult(ShareEditActivity.this, "ShareEvent", "mobileDataContinue");
            }

            @Override
            public void onCancelled(DialogFragment dimPanel) {
            }
        });

        dialog.showIn(this);

    }

    /**
     * Values below the last accepted one or above 100 are dropped, so the bar never moves
     * backwards: 40 followed by 30 leaves 40 on screen. The posted runnable reads the field when
     * it runs, so it shows the newest value even if several updates arrive before it.
     */
    @Override
    public void onShareProgress(int progress) {
        if (progress < this.progress || progress > 100)
            return;

        this.progress = progress;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(ShareEditActivity.this.progress);
                progressText.setText(ShareEditActivity.this.progress + "%") ;
            }
        });
    }

    /**
     * During a share, Back only opens the confirmation dialog; otherwise it runs the normal back
     * handling and then exitActivity.
     */
    @Override
    public void onBackPressed() {

        if (isSharing) {
            showExitConfirmDialog();
        } else {
            super.onBackPressed();
            exitActivity();
        }
    }

    /**
     * Reached from Back when idle, or from the confirm dialog during a share. In the second case
     * isSharing is still true, so the remote delete and the cancelShare statistic are skipped.
     */
    private void exitActivity() {
        AppLogger.logDebugWithTag("debug_share", "exit shareEditActivity on back pressed");
        if (!isWebShare) {
            // Local shares stop a transcode of localMedia.fileName still running on every exit
            // that passes through here.
            ImageEffects.cancelTransform(localMedia.filePath);
        }

        if (!isSharing) {
            shareManager.deleteRemoteShare();
            StatisticsFacade.onEventWithKey(ShareEditActivity.this, "ShareEvent", "cancelShare", buildStatsTag("cancelShare"));
        }

        finish();
    }

    /**
     * Asks before leaving a running share; only the right button leaves, through exitActivity, and
     * the left one just closes the dialog.
     */
    private void showExitConfirmDialog() {
        final Bundle args = new Bundle();
        args.putString("message",
                getString(R.string.exit_while_sharing_ensure));

        final CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment
                .instantiate(this, CustomCenterDialogFragment.class.getName(),
                        args);

        dialog.setCancelable(false);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onLeftClick(DialogFragment dimPanel) {
                dimPanel.dismissAllowingStateLoss();
            }

            @Override
            public void onRightClick(DialogFragment dimPanel) {
                dimPanel.dismissAllowingStateLoss();
                exitActivity();
            }

            @Override
            public void onCancelled(DialogFragment dimPanel) {
            }
        });

        dialog.showIn(this);
    }

    /**
     * 当本地图片分辨率过低时候，弹出的对话框
     */
    private void showLowResolutionDialog() {
        final Bundle args = new Bundle();
        args.putString("message",
                getString(R.string.weibo_pic_share_low_resolution_mes));
        final CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment
                .instantiate(this, CustomCenterDialogFragment.class.getName(),
                        args);

        dialog.setCancelable(false);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onLeftClick(DialogFragment dimPanel) {
                dimPanel.dismissAllowingStateLoss();
            }

            @Override
            public void onRightClick(DialogFragment dimPanel) {
                dimPanel.dismissAllowingStateLoss();
                // Continuing from this dialog calls doShare directly, so the Weibo token check in
                // checkAndShare is not run on this path.
                doShare();
            }

            @Override
            public void onCancelled(DialogFragment dimPanel) {
            }
        });

        dialog.showIn(this);
    }

    //构建统计标签
    private String buildStatsTag(String target) {
        // Concatenates four parts, for example a local picture on Wi-Fi gives
        // cancelShare_local_pic_ followed by the platform's string form and _wifi; a null platform
        // appears as "null".
        return target + "_" +
                (isWebShare ? "web_" : "local_") +
                (isVideo ? "video_" : "pic_") +
                platform + ((WifiUtils.isMobileDataConnected(this) ? "_mobile" : "_wifi"));
    }

    /**
     * Records how long the screen was open, in milliseconds cast to int, only when startTime was
     * set and the clock moved forward. It then releases the helper and drops the EventBus
     * registration made in initData.
     */
    @Override
    protected void onDestroy() {
        AppLogger.logDebugWithTag("debug_share", "destroy shareEditActivity");
        super.onDestroy();

        long endTime = System.currentTimeMillis();
        if (startTime != -1 && endTime > startTime) {
            StatisticsFacade.onResultWithValue(this, "ShareEditResidenceTime", (int)(endTime - startTime));
        }
        shareManager.release();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Used only by the local path. A null bitmap or view is ignored, and a view whose tag no
     * longer matches the key is skipped so a late result cannot overwrite a newer thumbnail;
     * setImageBitmap is posted to the UI thread.
     */
    @Override
    public void onThumbLoaded(final Bitmap bitmap, final long key, String path, final ImageView view) {
        if (bitmap == null || view == null)
            return;

        if (view.getTag(R.integer.camera_imageview_key).equals(key)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Any Marker posted on the EventBus ends the progress display and shows the success overlay,
     * which from then on blocks touches on the screen behind it.
     */
    @Subscribe
    public void onEvent(Marker marker) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText("100%");
                progressText.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 118 is the Weibo login: only result code 1003 retries the share, and any other
        // result shows a login failure toast. Request 134 retries only on RESULT_OK.
        if (requestCode == 118) {
            if (resultCode == 1003) {
                checkAndShare();
                return;
            } else {
                showToastResId(R.string.account_login_fail);
                return;
            }
        } else if (requestCode == 134 && resultCode == RESULT_OK) {
            checkAndShare();
        }
    }

    /**
     * Only registered when the privacy list is set up, so privacyAdapter is non-null here; the
     * refresh moves the checked radio icon.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPrivacy = position;
        privacyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                // The left button opens the Weibo user page for the stored uid and then closes
                // this screen; the right button just closes it.
                String uId =ProfilePrefs.getInstance().getString("weibo_uid");
                WeiboPageUtils.getInstance(ShareEditActivity.this,WbSdk.getAuthInfo()).startUserMainPage(uId,false);
                finish();
                break;
            case R.id.right_button:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Lists privacyOptions and recycles rows with the view-holder pattern: the holder is stored as
     * the tag of a newly inflated row and read back from a reused one.
     */
    private class PrivacyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return privacyOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return privacyOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PrivacyViewHolder holder;
            if (convertView == null) {
                holder = new PrivacyViewHolder();
                convertView = View.inflate(ShareEditActivity.this, R.layout.privacy_item_layout, null);
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.tvName);
                holder.rightIcon = (ImageView) convertView.findViewById(R.id.ivRight);
                holder.divider = convertView
                        .findViewById(R.id.setting_item_divider);
                convertView.setTag(holder);
            } else {
                holder = (PrivacyViewHolder) convertView.getTag();
            }

            holder.nameText.setText(privacyOptions.get(position));

            // Every row is reset on each bind, because a recycled row may still show the icon of
            // its previous position.
            if (position == selectedPrivacy) {
                holder.rightIcon.setImageResource(R.drawable.radio_chk);
            } else {
                holder.rightIcon.setImageResource(R.drawable.radio_nor);
            }

            // The divider is hidden only under the last row; with three options, row 2 has none.
            if (position == getCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        public class PrivacyViewHolder {
            public TextView nameText;
            public ImageView rightIcon;
            public View divider;
        }
    }
}
