/*
 * Detail handler for media posted to the community service, driven by a CommunityModel given at
 * construction. load reads the type, date, URL and VR tags from the model, registers a download
 * listener on DownloadManager2 and picks the render type before asking the activity to load the
 * media. save chooses its path by network state: a camera connection prompts for a network switch,
 * mobile data asks for confirmation, no connection shows a dialog, and otherwise downloadMedia
 * runs directly. delete calls the community HTTP API and, on success, posts an event, clears the
 * cached share entry in the background and closes the screen. release frees the share helper and
 * clears the DownloadManager2 listener.
 */
package com.briralin.camera.ui.album.activity.detail;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.briralin.camera.R;
import com.briralin.camera.common.cache2.DownloadManager;
import com.briralin.camera.common.cache2.DownloadManager2;
import com.briralin.camera.common.cache2.AlbumDownloadStore;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.data.Payload;
import com.briralin.camera.common.community.model.CommunityModel;
import com.briralin.camera.common.device.AppConfig;
import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.CommonUtils;
import com.briralin.camera.common.utils.TagUtils;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.ui.camera.controller.CameraNetworkController;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.vrplayer.view.CustomCardboardView;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CommunityMediaDetailHandler extends AlbumDetailHandler {

    /**
     * This is the source of every value this handler shows; load treats null as nothing to display
     * and finishes the activity.
     */
    private CommunityModel community;
    /**
     * Set in load; release uses a non-null value as the sign that a listener was registered.
     */
    private CommunityDownloadListener downloadListener;

    public CommunityMediaDetailHandler(CommunityModel community) {
        this.community = community;
    }

    @Override
    public void cancelDownload() {
        // Only videos are removed from DownloadManager2, keyed by the media URL; for pictures this
        // does nothing.
        if (isVideo) {
            DownloadManager2 downloadManager = DownloadManager2.getInstance();
            downloadManager.remove(community.getMediaUrl());
        }
    }

    @Override
    public void delete() {
        // With no connection, only the no-network dialog appears and no request is sent.
        if (!WifiUtils.hasAnyConnection(activity)) {
            CommonUtils.showNoNetworkDialog(activity, false);
        } else {
            CommunityHttpClient httpClient = new CommunityHttpClient();
            httpClient.deleteMedia(community.getMediaId(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Media type 1 is a video, the same test load uses for isVideo; any other
                    // value is logged as a picture.
                    if (community.getMediaType() == 1) {
                        StatisticsFacade.onEventWithKey(activity, "MediaDetailEvent", "delete", "deleteSuccess_Community_Video");
                    } else {
                        StatisticsFacade.onEventWithKey(activity, "MediaDetailEvent", "delete", "deleteSuccess_Community_Picture");
                    }
                    CommunityHttpClient.logSuccess("deleteMediaShare", statusCode, headers, response);
                    // The deleted media id is posted on the default EventBus as a Payload before
                    // the local cache is cleared and the screen finishes.
                    EventBus.getDefault().post(new Payload(community.getMediaId()));
                    deleteLocalCache(community.getMediaId());
                    activity.finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    CommunityHttpClient.logFailure("deleteMediaShare", statusCode, headers, responseString, throwable);
                    // On failure the screen stays open and only a toast is shown.
                    activity.showToastResId(R.string.media_delete_failed);
                }
            });
        }
    }

    @Override
    public void save() {
        // The camera check comes first, so while connected to the camera the switch prompt wins
        // over the mobile-data branch.
        if (AppConfig.cameraConnected || WifiUtils.isConnectedToCamera(activity)) {
            CameraNetworkController.SwitchDialogListener listener = new CameraNetworkController.SwitchDialogListener() {
                @Override
                public void onConfirm() {
                    downloadMedia();
                }
                @Override
                public void onCancel() {
                }
                // If the switch fails, a toast reports it and the download is still attempted;
                // cancel does nothing.
                @Override
                public void onSwitchFailed() {
                    ToastUtils.showToast(activity, R.string.network_switch_failed);
                    downloadMedia();
                }
            };

            CameraNetworkController.showSwitchDialog(listener, activity, false);
        } else if (WifiUtils.isMobileDataConnected(activity.getBaseContext())) {
            Bundle args = new Bundle();
            args.putString("message", activity.getString(R.string.play_video_with_mobile_data));
            args.putString("right_button", activity.getString(R.string.play_video_with_mobile_data_button_right));
            CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(activity, CustomCenterDialogFragment.class.getName(), args);
            dialog.setCancelable(false);
            dialog.setCallback(new DimPanelFragment.PanelCallback() {
                // The cancel and left-button callbacks are empty; only the right button dismisses
                // the dialog and starts downloadMedia.
                @Override
                public void onCancelled(DialogFragment dialog) {
                }

                @Override
                public void onLeftClick(DialogFragment dialog) {
                }

                @Override
                public void onRightClick(DialogFragment dialog) {
                    dialog.dismissAllowingStateLoss();
                    downloadMedia();
                }
            });
            dialog.showIn(activity);
        } else if (!WifiUtils.hasAnyConnection(activity)) {
            CommonUtils.showNoNetworkDialog(activity, false);
        } else {
            // For any other connection, such as ordinary Wi-Fi, the download starts without a
            // prompt.
            downloadMedia();
        }
    }

    @Override
    public boolean load() {
        boolean loaded = true;
        int width = 0, height = 0;
        if (community != null) {
            // isLocked is true when the model's tags include the 3D VR tag; below, it selects
            // TBVRVideo over VRVideo for videos.
            activity.isLocked = TagUtils.containsTb3dVrTag(community.getTags());
            isVideo = community.getMediaType() == 1;
            downloadListener = new CommunityDownloadListener();
            // The listener is registered for every community item, picture or video, and release
            // clears it.
            DownloadManager2.getInstance().setListener(downloadListener);

            if (isVideo) {
                // For videos, mediaId is the URL's hashCode widened to long, so it may be
                // negative. downloadMedia checks the same hash against DownloadManager.
                mediaId = community.getMediaUrl().hashCode();
                if (DownloadManager2.getInstance().contains(community.getMediaUrl())) {
                    // If DownloadManager2 already holds this URL, the activity shows the
                    // downloading state at once.
                    activity.onDownloadStarted();
                }
            }
            mediaPath = community.getMediaUrl();
            activity.showMediaDate(Long.valueOf(community.getCreatedTime()));

            if (community != null) {
                activity.isLocked = TagUtils.containsTb3dVrTag(community.getTags());
                if (isVideo) {
                    // Only videos pass the model's width and height; pictures reach loadMedia as 0
                    // x 0.
                    width = community.getWidth();
                    height = community.getHeight();
                    if (activity.isLocked) {
                        activity.renderType = CustomCardboardView.RenderType.TBVRVideo;
                    } else {
                        activity.renderType = CustomCardboardView.RenderType.VRVideo;
                    }
                } else {
                    activity.renderType = CustomCardboardView.RenderType.VRPicture;
                }
            }
            activity.loadMedia(width, height);
        } else {
            loaded = false;
            // A null model finishes the activity and load returns false.
            activity.finish();
        }
        return loaded;
    }

    @Override
    public void edit() {

    }

    @Override
    public void share() {
        // Passes true with the community model and no local item, where LocalMediaDetailHandler
        // passes false with its local item and no model.
        controller.shareWithChooser(true, null, community);
    }

    @Override
    public void release() {
        // The listener is cleared only if load registered one.
        super.releaseShareHelper();
        if (downloadListener != null) {
            DownloadManager2.getInstance().clearListener();
        }
    }

    /**
     * The work runs on the AsyncExecutors executor, off the calling thread. The media id replaces
     * the ### marker in the VR share URL template to rebuild the URL used as the
     * AlbumDownloadStore key, and the entry is deleted only if it is found with a non-empty share
     * URL.
     */
    private void deleteLocalCache(final String mediaId) {
        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String shareUrl = WebUrls.getVrShareUrl().replace("###", mediaId);
                AlbumDownloadInfo downloadInfo = AlbumDownloadStore.getInstance().findByUrl(shareUrl);
                if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.getShareUrl())) {
                    AlbumDownloadStore.getInstance().deleteById(downloadInfo.getKey());
                }
            }
        });
    }

    private void downloadMedia() {
        // A null or empty URL skips the download without any message.
        if (!TextUtils.isEmpty(community.getMediaUrl())) {
            if (DownloadManager.getInstance().isDownloaded(community.getMediaUrl().hashCode())) {
                // An item already downloaded only shows a toast; nothing is queued.
                ToastUtils.showToast(activity, R.string.already_downloaded);
            } else {
                // The download is queued with the URL, the community media id and the video flag,
                // and then the activity switches to its downloading state.
                DownloadManager2.getInstance().enqueue(community.getMediaUrl(), community.getMediaId(), isVideo);
                activity.onDownloadStarted();
            }
        }
    }

    /**
     * Receives events for every DownloadManager2 download; each method ignores URLs other than
     * this item's.
     */
    class CommunityDownloadListener implements DownloadManager2.DownloadListener {
        @Override
        public void onProgress(final String url, final int progress) {
            if (url.equals(community.getMediaUrl())) {
                // Progress is posted to the UI thread before the progress bar is touched, while
                // the other three events call the activity directly.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.downloadProgressBar.setProgress(progress);
                    }
                });
            }
        }

        @Override
        public void onDownloaded(String url) {
            if (url.equals(community.getMediaUrl())) {
                activity.onDownloadFinished(true);
                // Statistics use the same type-1-is-video rule as delete.
                if (community.getMediaType() == 1) {
                    StatisticsFacade.onEventWithKey(activity, "MediaDetailEvent", "download", "downloadSuccess_Community_Video");
                } else {
                    StatisticsFacade.onEventWithKey(activity, "MediaDetailEvent", "download", "downloadSuccess_Community_Picture");
                }
            }
        }

        @Override
        public void onFailed(String url) {
            if (url.equals(community.getMediaUrl())) {
                activity.onDownloadFinished(false);
            }
        }

        @Override
        public void onRemoved(String url) {
            if (url.equals(community.getMediaUrl())) {
                // A removed download only clears the activity's downloading flag; the progress bar
                // is not reset here.
                activity.isDownloading = false;
            }
        }
    }
}
