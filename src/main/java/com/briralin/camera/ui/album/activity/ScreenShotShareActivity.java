/*
 * Presents the image or video at the "media_path" extra with a grid of share targets and sends it
 * to the chosen one. onItemClick turns a grid position into a platform. shareToPlatform offers a
 * network switch when the app reports a camera connection, and sharePlatform sends to the system
 * chooser or to a platform-specific PlatformShare object. Outside the international region sharing
 * needs a login: the platform waits in pendingPlatform and onActivityResult retries it when
 * LoginActivity returns OK under request code 134. Each completed hand-off finishes the activity.
 */
package com.briralin.camera.ui.album.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briralin.camera.R;
import com.briralin.camera.common.cache2.ThumbnailCache;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.community.platform.FacebookShare;
import com.briralin.camera.common.community.platform.MomentsShare;
import com.briralin.camera.common.community.platform.PlatformShare;
import com.briralin.camera.common.community.platform.QqShare;
import com.briralin.camera.common.community.platform.WechatShare;
import com.briralin.camera.common.community.platform.WeiboShare;
import com.briralin.camera.common.community.errors.ShareErrorMessages;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.main.RegionChecker;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.community.CommunityLoginUtils;
import com.briralin.camera.ui.community.activity.login.LoginActivity;
import com.briralin.camera.ui.community.widget.CustomGridView;
import com.briralin.camera.ui.main.StoragePaths;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CustomTitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares an image, or a rendered video under StoragePaths.videoEditDir, to a platform. Grid
 * positions map to platforms by index, so the lists built in populateDomesticPlatforms and
 * populateOverseasPlatforms must keep the same order as the switches in onItemClick.
 */
public class ScreenShotShareActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public CustomGridView platformGrid;
    private ScreenShotShareActivity.PlatformAdapter adapter;

    /**
     * Filled in onCreate before the adapter and layout exist; the adapter reads it directly by
     * position, so a later change would need notifyDataSetChanged.
     */
    private List<ScreenShotShareActivity.PlatformItem> platformItems = new ArrayList<>();
    /**
     * Set by initPlatformShare; left unchanged for platforms that method has no case for.
     */
    PlatformShare platformShare;
    /**
     * The platform waiting on login, read back when LoginActivity returns.
     */
    Argument.Platform pendingPlatform;
    private String mediaPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!RegionChecker.isInternational(this)) {
            populateDomesticPlatforms();
        } else {
            populateOverseasPlatforms();
        }

        adapter = new PlatformAdapter();
        setContentView(R.layout.activity_screen_shot_share);
        initTitleBar();
        ImageView imageView = (ImageView)findViewById(R.id.ivImage);
        mediaPath = getIntent().getStringExtra("media_path");
        // Paths under the video edit directory count as videos: their thumbnail loads through
        // ThumbnailCache keyed by the path's hashCode, and the same value is tagged onto the view.
        // Other paths are shown as an image file.
        if(mediaPath.contains(StoragePaths.videoEditDir)) {
            imageView.setTag(R.integer.camera_imageview_key,(long)mediaPath.hashCode());
            ThumbnailCache.loadThumbnail(mediaPath.hashCode(), mediaPath, imageView,
                        R.drawable.album_list_big_video, true, new ThumbnailCache.ThumbLoadListener() {
                    @Override
                    public void onThumbLoaded(final Bitmap bitmap, long fileInfoHashcode, String originPath, final android.widget.ImageView imageView) {
                        // The bitmap is applied only when the callback's hash still matches this
                        // screen's path, and the view is set on the UI thread.
                        if (bitmap != null && imageView != null && ScreenShotShareActivity.this.mediaPath.hashCode() == fileInfoHashcode) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                });

        } else {
            imageView.setImageURI(Uri.fromFile(new File(mediaPath)));
        }
        platformGrid = (CustomGridView) findViewById(R.id.gridSharePlatformList);
        platformGrid.setAdapter(adapter);
        platformGrid.setOnItemClickListener(this);
    }

    private void initTitleBar() {
        CustomTitleBar titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleClickListener(new CustomTitleBar.CustomTitleBarClickListener() {
            @Override
            public void onLeftClick() {
                ScreenShotShareActivity.this.finish();
            }

            @Override
            public void onRightClick() {
            }

            @Override
            public void onMiddleClick() {

            }
        });
    }

    private static class ViewHolder {
        public TextView nameView;
        public ImageView icon;
    }

    private class PlatformAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            AppLogger.logDebugWithTag("ScreenShotShareActivity", "Platform list size:" + platformItems.size());
            return platformItems.size();
        }

        @Override
        public Object getItem(int position) {
            return platformItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; positions, not ids, identify platforms.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScreenShotShareActivity.ViewHolder viewHolder;
            // Rows are inflated once and reused; the ViewHolder kept in the tag saves repeated
            // findViewById calls.
            if (convertView == null) {
                viewHolder = new ScreenShotShareActivity.ViewHolder();
                convertView = LayoutInflater.from(ScreenShotShareActivity.this).inflate(R.layout.item_grid_platform, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.imgPlatformIcon);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvPlatformName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ScreenShotShareActivity.ViewHolder) convertView.getTag();
            }
            viewHolder.icon.setImageResource(platformItems.get(position).iconRes);
            viewHolder.nameView.setText(platformItems.get(position).labelRes);
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // MORE is the fallback for any position no case matches. Example: in the domestic list
        // position 3 gives QQ; in the international list position 1 gives MORE.
        Argument.Platform platform = Argument.Platform.MORE;
        // The region is read again here and must agree with the list chosen in onCreate for
        // positions to line up.
        if(!RegionChecker.isInternational(this)) {
            switch (i) {
                case 0:
                    platform = Argument.Platform.WECHAT;
                    break;
                case 1:
                    platform = Argument.Platform.MOMENTS;
                    break;
                case 2:
                    platform = Argument.Platform.WEIBO;
                    break;
                case 3:
                    platform = Argument.Platform.QQ;
                    break;
                case 4:
                    platform = Argument.Platform.FACEBOOK;
                    break;
                case 5:
                    platform = Argument.Platform.MORE;
                    break;
            }
        } else {
            switch (i) {
                case 0:
                    platform = Argument.Platform.FACEBOOK;
                    break;
                case 1:
                    platform = Argument.Platform.MORE;
                    break;
            }
        }
        shareToPlatform(platform);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 134 is the login request from sharePlatform; only RESULT_OK retries, using the
            // stored platform.
            case 134:
                if (resultCode == RESULT_OK) {
                    shareToPlatform(pendingPlatform);
                }
                break;
        }
    }

    private void shareToPlatform(final Argument.Platform platform) {
        // With no camera link the share goes ahead. Otherwise the switch dialog decides: confirm
        // shares, a failed switch shows a toast and still shares, and cancel does nothing.
        if(!AppConfig.cameraConnected && !WifiUtils.isConnectedToCamera(getApplicationContext())) {
            sharePlatform(platform);
        } else {
            CameraNetworkController.showSwitchDialog(new CameraNetworkController.SwitchDialogListener() {
                public void onConfirm() {
                    sharePlatform(platform);
                }

                public void onSwitchFailed() {
                    ToastUtils.showToast(getApplicationContext(), R.string.network_switch_failed);
                    sharePlatform(platform);
                }

                public void onCancel() {

                }
            }, this, false);
        }
    }

    private void sharePlatform(Argument.Platform platform) {
        // International users share without logging in; elsewhere a login must come first.
        if(RegionChecker.isInternational(getApplicationContext()) || CommunityLoginUtils.isLoggedIn()) {
            if (platform == Argument.Platform.MORE) {
                shareWithChooser();
            } else {
                initPlatformShare(platform);

                if(platformShare != null) {
                    if (platformShare.canShare()) {
                        // The second argument marks videos by the same directory test used for the
                        // thumbnail. When the platform cannot share, the message for error code
                        // 1003 shows and the screen stays open.
                        platformShare.share(mediaPath, mediaPath.contains(StoragePaths.videoEditDir));
                        finish();
                    } else {
                        ToastUtils.showToast(this, ShareErrorMessages.getErrorMessage(this, 1003));
                    }
                }
            }
        } else {
            this.pendingPlatform = platform;
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("login_to_share", true);
            startActivityForResult(intent, 134);
        }
    }

    private void shareWithChooser() {
        // A rendered video (from the filter screen) goes out as a video, everything else as an
        // image.
        boolean isVideo = mediaPath.contains(StoragePaths.videoEditDir);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(isVideo ? "video/*" : "image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_image_content));
        shareIntent.putExtra(Intent.EXTRA_STREAM, isVideo ? MediaInfoUtil.getVideoContentUri(this, mediaPath)
                : MediaInfoUtil.getImageContentUri(this, mediaPath));

        Intent shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_to));
        // NEW_TASK and CLEAR_TOP are set on the chooser before it starts; this screen then
        // finishes.
        shareChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(shareChooser);
        finish();
    }

    /**
     * Facebook gets the activity itself as context; the rest get the application context. MORE has
     * no case because sharePlatform routes it to the chooser.
     */
    public void initPlatformShare(Argument.Platform platform) {
        switch (platform) {
            case QQ:
                platformShare = new QqShare(getApplicationContext());
                break;
            case WECHAT:
                platformShare = new WechatShare(getApplicationContext());
                break;
            case MOMENTS:
                platformShare = new MomentsShare(getApplicationContext());
                break;
            case WEIBO:
                platformShare = new WeiboShare(getApplicationContext());
                break;
            case FACEBOOK:
                platformShare = new FacebookShare(this);
                break;

        }
    }

    private class PlatformItem {
        public int labelRes;
        public int iconRes;

        public PlatformItem(int labelRes, int iconRes) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * Six entries in the order onItemClick's domestic switch expects, positions 0 to 5.
     */
    private void populateDomesticPlatforms() {
        platformItems.clear();
        platformItems.add(new ScreenShotShareActivity.PlatformItem(R.string.wechat, R.drawable.icon_wechat_share));
        platformItems.add(new ScreenShotShareActivity.PlatformItem(R.string.wechatmoments, R.drawable.icon_moment_share));
        platformItems.add(new ScreenShotShareActivity.PlatformItem(R.string.sinaweibo, R.drawable.icon_sina_share));
        platformItems.add(new ScreenShotShareActivity.PlatformItem(R.string.qq, R.drawable.icon_qq_icon));
        platformItems.add(new ScreenShotShareActivity.PlatformItem(R.string.facebook, R.drawable.icon_facebook_share));
        platformItems.add(new ScreenShotShareActivity.PlatformItem(R.string.more, R.drawable.icon_more_share));
    }

    /**
     * Two entries: position 0 is Facebook and position 1 is the chooser.
     */
    private void populateOverseasPlatforms() {
        platformItems.clear();
        platformItems.add(new ScreenShotShareActivity.PlatformItem(R.string.facebook, R.drawable.icon_facebook_share));
        platformItems.add(new ScreenShotShareActivity.PlatformItem(R.string.more, R.drawable.icon_more_share));
    }
}
