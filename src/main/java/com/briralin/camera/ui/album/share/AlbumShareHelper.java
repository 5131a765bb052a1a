/*
 * Shares album media to a chosen platform through ShareController, either a community item
 * addressed by URL or a local file. Local media is prepared first: images are downsampled or
 * scaled and re-encoded as JPEG on a background executor, and videos may be transcoded. Then
 * shareOnMainThread builds an Argument and starts the controller on the UI thread. The entry
 * points write the platform, isVideo, localMedia, shareText and privacy, and asynchronous
 * callbacks read them later, so one helper drives one share at a time. Status codes, progress,
 * completion and pauses reach the caller through ShareCallback. The controller's ShareInfo is kept
 * for sharePlatform and deleteRemoteShare.
 */
package com.briralin.camera.ui.album.share;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lib.statistic.StatisticsFacade;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.briralin.camera.R;
import com.briralin.camera.common.community.api.CommunityHttpClient;
import com.briralin.camera.common.community.model.Argument;
import com.briralin.camera.common.community.model.Argument.FileType;
import com.briralin.camera.common.community.model.Argument.Origin;
import com.briralin.camera.common.community.model.CommunityModel;
import com.briralin.camera.common.community.model.LoginManager;
import com.briralin.camera.common.community.model.ShareInfo;
import com.briralin.camera.common.community.share.ShareController;
import com.briralin.camera.common.dao.album.AlbumDownloadInfo;
import com.briralin.camera.common.video.combine.ImageEffects;
import com.briralin.camera.common.cache2.AlbumDownloadStore;
import com.briralin.camera.common.system.module.constants.WebUrls;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.common.utils.CommonUtils;
import com.briralin.camera.common.utils.FileUtils;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.SphericalMetadataWriter;
import com.briralin.camera.common.utils.WifiUtils;
import com.briralin.camera.main.CameraApplication;
import com.briralin.camera.main.RegionChecker;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.community.activity.ShareEditActivity;
import com.briralin.camera.ui.community.fragment.SharePlatformChooseFragment;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;
import com.briralin.camera.ui.main.widget.fragment.ShareCenterDialogFragment;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class AlbumShareHelper {
    private static final String EXTRA_TYPE_IMAGE = "image/*";
    private static final String EXTRA_TYPE_VIDEO = "video/mp4";
    private static final String EXTRA_SUBJECT = "android.intent.extra.TEXT";
    private static final String EXTRA_STREAM = "android.intent.extra.STREAM";
    private static final String TYPE_TEXT = "text/plain";
    /**
     * Portrait images are halved until their width is at most this, and their height at most twice
     * this (MAX_FILE_HEIGHT, 4096).
     */
    private static final int MAX_FILE_LENGTH = 2048;
    private static final int MAX_FILE_HEIGHT = MAX_FILE_LENGTH * 2;
    /**
     * Used as the context for dialogs, strings, intents and region checks, and to post work back
     * to the UI thread.
     */
    private Activity activity;
    /**
     * Null after release(); every callback site checks for null before calling it.
     */
    private ShareCallback listener;
    private Argument.Platform platform;
    private ShareCenterDialogFragment shareDialog;
    /**
     * Created lazily by the first share and reused after that. Only its argument is replaced on
     * later shares, so the listener attached at creation stays in place.
     */
    private ShareController shareTask;
    /**
     * Forwarded to Argument.setPrivacy in shareLocalFile. Chooser-started local shares pass 0.
     */
    private int privacy;
    /**
     * Set in dispatchLocalMedia and read later by shareLocalFile for duration and height, so it
     * must be set before any local file share starts.
     */
    private LocalMediaInfo localMedia;
    private boolean isVideo;
    private ShareInfo shareInfo;
    /**
     * Transcode start time, used to report elapsed seconds in the videoStitch statistic.
     */
    private long startTime;
    /**
     * Set on the background executor when a stored record already had a share URL. It makes
     * deleteRemoteShare skip deletion.
     */
    private boolean recordExists = false;
    /**
     * Reset on every shareLocalMedia call and set only when the mobile-data dialog is confirmed.
     * It decides whether a paused upload resumes on its own.
     */
    private boolean mobileDataConfirmed = false;
    /**
     * Text used as the description and memo of local shares: the media's source URL when present,
     * otherwise a default string.
     */
    private String shareText = "";
    /**
     * Set by shareCommunityWithText. startSystemShare reads it to send plain text instead of a
     * file stream.
     */
    private boolean isWebShare = false;

    public AlbumShareHelper(Activity activity) {
        platform = Argument.Platform.NONE;
        this.activity = activity;
    }

    public void setListener(ShareCallback listener) {
        this.listener = listener;
    }

    public void setPlatform(Argument.Platform platform) {
        this.platform = platform;
    }

    /**
     * Shows the platform chooser and sets isVideo first, because the chooser gets it in its
     * arguments. The rule differs by source: community models count as video when getMediaType()
     * is 1, local media when mediaType is 0.
     */
    public void shareWithChooser(final boolean isUrl, final LocalMediaInfo localMedia, final CommunityModel model) {
        Bundle args = new Bundle();
        if (isUrl) {
            if (model.getMediaType() == 1) {
                isVideo = true;
            } else {
                isVideo = false;
            }
        } else {
            isVideo = localMedia.mediaType == 0;
        }
        args.putBoolean("isMediaVideo", isVideo);
        args.putBoolean("isUrl", isUrl);
        final SharePlatformChooseFragment shareChooserDialog = (SharePlatformChooseFragment) SharePlatformChooseFragment.instantiate(activity, SharePlatformChooseFragment.class.getName(), args);
        shareChooserDialog.setPlatformListener(new SharePlatformChooseFragment.PlatformChooseListener() {
            @Override
            public void onPlatformSelected(Argument.Platform platform) {
                // Stored on the helper so later steps such as Argument.setPlatform and the retry
                // in sharePlatform use the platform the user picked.
                AlbumShareHelper.this.platform = platform;
                ShareController shareController = new ShareController(activity, platform);
                if (shareController.canShare()) {
                    // International builds share at once, with local media always at privacy 0.
                    // Other regions hand the media to ShareEditActivity and let that screen finish
                    // the share.
                    if (RegionChecker.isInternational(activity.getApplicationContext())) {
                        if (isUrl) {
                            shareCommunity(model);
                        } else {
                            shareLocalMedia(localMedia, 0);
                        }
                    } else {
                        Intent intent = new Intent(activity, ShareEditActivity.class);
                        intent.putExtra("is_web", isUrl);
                        intent.putExtra("extra_platform", platform);
                        if (isUrl) {
                            intent.putExtra("extra_community", model);
                        } else {
                            intent.putExtra("extra_local", localMedia);
                        }
                        activity.startActivity(intent);
                    }
                } else {
                    // When canShare() fails, status 1003 is sent. Status 1001 below is still sent,
                    // so the caller gets two statuses in that case.
                    if (listener != null) {
                        listener.onShareStatus(1003);
                    }
                }
                if (listener != null) {
                    listener.onShareStatus(1001);
                }
                // The event value is "shareBy" followed by the platform's string form, for example
                // "shareBy" + WEIBO.
                StatisticsFacade.onEventWithKey(activity.getApplicationContext(), "ShareEvent", "sharePlatform", "shareBy" + platform);
                shareChooserDialog.dismissAllowingStateLoss();
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onShareStatus(1001);
                }
                shareChooserDialog.dismissAllowingStateLoss();
            }
        });
        shareChooserDialog.showIn(activity);
    }

    /**
     * This needs shareInfo, and for non-MORE platforms shareTask, so it only works after a share
     * result has arrived. A non-empty text replaces the title and memo. MORE opens the system
     * chooser.
     */
    public void sharePlatform(Argument.Platform platform, String shareText) {
        if (!TextUtils.isEmpty(shareText)) {
            shareInfo.setTitle(shareText);
            shareInfo.setMemo(shareText);
        }
        if (platform == Argument.Platform.MORE) {
            startSystemShare(shareInfo);
        } else {
            shareTask.share(shareInfo, platform);
        }
    }

    public void deleteRemoteShare() {
        if (shareInfo == null || recordExists || RegionChecker.isInternational(activity)) {
            return;
        }
        // Runs on the background executor and reads shareInfo there, so shareInfo has to stay set
        // until that task runs.
        removeShareRecord();
        // The prefix is the VR share URL template without its last three characters, the part
        // shareCommunityWithText replaces with a media id. For example, with template "P###" and
        // share URL "Pabc", the check passes and vid becomes "abc".
        if (shareInfo.getShareUrl().startsWith(WebUrls.getVrShareUrl().substring(0, WebUrls.getVrShareUrl().length() - 3))) {
			String vid = shareInfo.getShareUrl().substring(WebUrls.getVrShareUrl().length() - 3, shareInfo.getShareUrl().length());
			new CommunityHttpClient().deleteMedia(vid, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					CommunityHttpClient.logSuccess("deleteMediaShare", statusCode, headers, response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					CommunityHttpClient.logFailure("deleteMediaShare", statusCode, headers, responseString, throwable);
				}
			});
		}
    }

    /**
     * Picks the default text from the media type, then delegates. getMediaType() of 1 is treated
     * as video.
     */
    public void shareCommunity(CommunityModel model) {
        if (model.getMediaType() == 1) {
            shareCommunityWithText(model, activity.getString(R.string.share_video_content));
        } else {
            shareCommunityWithText(model, activity.getString(R.string.share_image_content));
        }
    }

    /**
     * Shares a community item by URL: the media id goes into the VR share URL template, and the
     * thumbnail URL travels with it in an Argument marked Origin.URL.
     */
    public void shareCommunityWithText(CommunityModel model, String shareText) {
        isWebShare = true;
        FileType fileType;
        if (model.getMediaType() == 1) {
            fileType = FileType.VIDEO;
            isVideo = true;
        } else {
            fileType = FileType.IMAGE;
            isVideo = false;
        }
        // An empty caller text falls back to the same default strings shareCommunity uses, so the
        // description and memo are never empty here.
        if (TextUtils.isEmpty(shareText)) {
            shareText = isVideo ? activity.getString(R.string.share_video_content) : activity.getString(R.string.share_image_content);
        }
		String shareUrl = WebUrls.getVrShareUrl();
        // Every "###" in the template is replaced with the model's media id.
        shareUrl = shareUrl.replace("###", model.getMediaId());
        Argument argument = new Argument(shareUrl, fileType, model.getThumbnailUrl(), Origin.URL);
        argument.setPlatform(platform);
        argument.setDescription(shareText);
        argument.setMemo(shareText);
        argument.setUploadId(LoginManager.getInstance().getUserId());
        // The listener is attached only when the controller is first built. On reuse only the
        // argument changes, and startShare runs in both cases.
        if (shareTask == null) {
            shareTask = new ShareController(activity, argument);
            shareTask.setListener(new ShareController.ShareListener() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onResult(ShareInfo info) {
                    shareInfo = info;
                    // International builds send the result straight on to the selected platform
                    // with no extra text. Other regions keep shareInfo for a later sharePlatform
                    // call.
                    if (RegionChecker.isInternational(activity.getApplicationContext())) {
                        sharePlatform(platform, "");
                    }
                    if (listener != null) {
                        listener.onShareCompleted();
                    }
                }

                @Override
                public void onError(int error) {
                    if (listener != null) {
                        listener.onShareStatus(error);
                    }
                }

                @Override
                public void onPaused() {

                }
            });
        } else {
            shareTask.setArgument(argument);
        }
        shareTask.startShare();
    }

    /**
     * Entry point for local media, for example after the chooser. A null media is ignored without
     * any callback. On mobile data a non-cancelable dialog asks first, and preparation starts only
     * after the right button is pressed.
     */
    public void shareLocalMedia(final LocalMediaInfo localMedia, final int privacy) {
        if (localMedia != null) {
            this.privacy = privacy;
            mobileDataConfirmed = false;
            if (WifiUtils.isMobileDataConnected(activity)) {
                Bundle data = new Bundle();
                data.putString("message",
                        activity.getString(R.string.play_video_with_mobile_data));
                data.putString("right_button",
                        activity.getString(R.string.play_video_with_mobile_data_button_right));
                CustomCenterDialogFragment dataConfirmDialog = (CustomCenterDialogFragment) CustomCenterDialogFragment
                        .instantiate(activity, CustomCenterDialogFragment.class.getName(), data);
                dataConfirmDialog.setCancelable(false);
                dataConfirmDialog.setCallback(new DimPanelFragment.PanelCallback() {
                    @Override
                    public void onCancelled(DialogFragment dialog) {

                    }

                    @Override
                    public void onLeftClick(DialogFragment dialog) {
                        // Declining sends status 1001, the same code the chooser uses on cancel.
                        if (listener != null) {
                            listener.onShareStatus(1001);
                        }
                    }

                    @Override
                    public void onRightClick(DialogFragment dialog) {
                        dialog.dismissAllowingStateLoss();
                        // Set before dispatch so any later onPaused from the upload resumes on its
                        // own instead of reporting a pause.
                        mobileDataConfirmed = true;
                        dispatchLocalMedia(localMedia);
                    }
                });
                dataConfirmDialog.showIn(activity);
            } else {
                dispatchLocalMedia(localMedia);
            }
        }
    }

    /**
     * Picks the preparation path. Images: invalid media goes to downsampleImage, otherwise
     * scaleImage. Videos: valid media is always transcoded. Invalid video is transcoded only
     * outside international builds when wider than 1920, otherwise it is shared as-is. For
     * example, an invalid 3840-wide video in a non-international build is transcoded, and a
     * 1920-wide one is shared directly.
     */
    private void dispatchLocalMedia(LocalMediaInfo localMedia) {
        isVideo = localMedia.mediaType == 0;
        this.localMedia = localMedia;
        // A non-empty sourceUrl becomes the share text, so the description carries the link
        // instead of the default caption.
        if (!TextUtils.isEmpty(localMedia.sourceUrl)) {
            shareText = localMedia.sourceUrl;
        } else {
            shareText = isVideo ? activity.getString(R.string.share_video_content) : activity
                    .getString(R.string.share_image_content);
        }
        if (!isVideo) {
            if (localMedia.isInvalid()) {
                downsampleImage(Integer.MIN_VALUE, Integer.MIN_VALUE, localMedia.filePath);
            } else {
                scaleImage(localMedia.filePath);
            }
        } else if (localMedia.isInvalid()) {
            if (RegionChecker.isInternational(activity.getApplicationContext())) {
                shareOnMainThread(localMedia.filePath);
            } else if (localMedia.dimensions[0] > 1920) {
                transcodeVideo(localMedia);
            } else {
                shareOnMainThread(localMedia.filePath);
            }
        } else {
            transcodeVideo(localMedia);
        }
    }

    /**
     * Decodes bounds only, then doubles inSampleSize until the decoded width is at most 4096. For
     * example, width 10000 gives 10000, 5000, 2500, so the sample size is 4. With WEIBO as the
     * platform no downsampling happens.
     */
    private void downsampleImage(final int maxWidth, final int maxHeight, final String path) {
        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int inSampleSize = 1;
                // If the bounds decode fails, outWidth stays at its default and the loop does not
                // run. Integer division keeps the test on whole pixels.
                while (platform != Argument.Platform.WEIBO && options.outWidth / inSampleSize > 4096) {
                    inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                decodeWithRetry(options, path);
            }
        });
    }

    /**
     * Decodes at the given sample size and saves the result. Each OutOfMemoryError doubles
     * inSampleSize and tries again, so each retry decodes a bitmap about a quarter the size.
     */
    private void decodeWithRetry(BitmapFactory.Options options, String path) {
        Bitmap downsampledBitmap;
        try {
            downsampledBitmap = BitmapFactory.decodeFile(path, options);
            saveAsJpeg(downsampledBitmap, path);
        } catch (OutOfMemoryError e) {
            options.inSampleSize = options.inSampleSize * 2;
            decodeWithRetry(options, path);
        }
    }

    /**
     * Computes a power-of-two sample size, decodes, and saves as JPEG. Only portrait images are
     * held to 2048 wide by 4096 high, so a 3000x6000 image gives samples 2, or 1500x3000.
     * Landscape images skip that loop.
     */
    private void scaleImage(final String path) {
        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int samples = 1;
                int orgWidth = options.outWidth;
                int orgHeight = options.outHeight;
                if (orgWidth < orgHeight) {
                    while (platform != Argument.Platform.WEIBO && (orgWidth / samples > MAX_FILE_LENGTH || orgHeight / samples > MAX_FILE_HEIGHT)) {
                        samples *= 2;
                    }
                }
                // A positive GlDebug.maxSize caps both sides on top of that. For example, maxSize
                // 4096 with an 8000x4000 image halves once to 4000x2000.
                if (com.briralin.mediaplayer.common.GlDebug.maxSize > 0 && (options.outWidth / samples > com.briralin.mediaplayer.common.GlDebug.maxSize || options.outHeight / samples > com.briralin.mediaplayer.common.GlDebug.maxSize)) {
                    while (orgHeight / samples > com.briralin.mediaplayer.common.GlDebug.maxSize || orgWidth / samples > com.briralin.mediaplayer.common.GlDebug.maxSize) {
                        samples *= 2;
                    }
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = samples;
                Bitmap originBitmap = BitmapFactory.decodeFile(path, options);
                Bitmap dstImage = originBitmap;
                // Only portrait bitmaps are passed through ImageEffects.rotateBitmap, with their
                // width as the second argument. Other bitmaps are saved as decoded.
                if (originBitmap != null && originBitmap.getWidth() < originBitmap.getHeight()) {
                    dstImage = ImageEffects.rotateBitmap(originBitmap, originBitmap.getWidth());
                }
                saveAsJpeg(dstImage, path);
            }
        });
    }

    /**
     * Writes the bitmap as a JPEG at quality 98 to FileUtils.buildOutputPath of the source. The
     * bitmap is recycled in finally, so the caller must not use it after this. The file is then
     * scanned into the media store, and sharing starts only if its image info can be read back.
     */
    private void saveAsJpeg(Bitmap dstImage, String path) {
        if (dstImage != null) {
            path = FileUtils.buildOutputPath(path);
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(path);
                dstImage.compress(Bitmap.CompressFormat.JPEG, 98, os);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                dstImage.recycle();
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
			MediaInfoUtil.applyPanoramaMetadataFromFile(path);
            final String outputPath = path;
            MediaInfoUtil.scanMediaFile(outputPath, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String uri, Uri path) {
                    // The share starts only if the scanned file can be found as an image.
                    // Otherwise nothing is shared and no status reaches the listener.
                    if (MediaInfoUtil.getImageInfoByPath(CameraApplication.getInstance(), uri) != null) {
                        shareOnMainThread(outputPath);
                    }
                }
            });
        } else {
            // A null bitmap, meaning the decode failed, falls back to sharing the original file
            // after panorama metadata is applied to it.
            MediaInfoUtil.applyPanoramaMetadataFromFile(localMedia.filePath);
            shareOnMainThread(localMedia.filePath);
        }
    }

    /**
     * Web shares and non-international shares send plain text: the title, a space, then the share
     * URL, with a missing part left empty. International local shares send the file as a content
     * URI looked up from the local path.
     */
    private void startSystemShare(ShareInfo shareInfo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (isWebShare || !RegionChecker.isInternational(activity)) {
            intent.setType(TYPE_TEXT);
            intent.putExtra(Intent.EXTRA_TEXT,
                    (TextUtils.isEmpty(shareInfo.getTitle()) ? "" : shareInfo.getTitle()) + " "
                            + (TextUtils.isEmpty(shareInfo.getShareUrl()) ? "" : shareInfo
                            .getShareUrl()));
        } else {
            if (isVideo) {
                intent.setType(EXTRA_TYPE_VIDEO);
                intent.putExtra(EXTRA_SUBJECT, activity.getString(R.string.share_video_content));
                intent.putExtra(EXTRA_STREAM, MediaInfoUtil.getVideoContentUri(activity, shareInfo.getLocalPath()));
            } else {
                intent.setType(EXTRA_TYPE_IMAGE);
                intent.putExtra(EXTRA_SUBJECT, activity.getString(R.string.share_image_content));
                intent.putExtra(EXTRA_STREAM, MediaInfoUtil.getImageContentUri(activity, shareInfo.getLocalPath()));
            }
        }
        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.share_to));
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(chooser);
    }

    /**
     * Shows the progress dialog, then transcodes into an output path built from the source,
     * passing -1, -1, 1920, 960 and whether the media is valid. Callbacks may arrive off the UI
     * thread, so dialog updates and the final share are posted to it.
     */
    private void transcodeVideo(final LocalMediaInfo localMedia) {
        showShareDialog(localMedia);
        final String input = localMedia.filePath;
        String output = FileUtils.buildOutputPath(localMedia.filePath);
        startTime = System.currentTimeMillis();
        ImageEffects.transcode(input, output, -1, -1, 1920, 960, !localMedia.isInvalid(), new com.yi.libshare.ShareConfig.ShareCallback() {
            @Override
            public void onStatus(String id, final int status) {
                if (RegionChecker.isInternational(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shareDialog.setProgress(status);
                        }
                    });
                } else {
                    if (listener != null) {
                        // Outside international builds, transcode progress fills the first 70% of
                        // the caller's bar, for example status 50 becomes 35. shareLocalFile maps
                        // the upload into 70–100.
                        listener.onShareProgress(status * 7 / 10);
                    }
                }
            }

            @Override
            public void onCancelled(String src) {
                if (shareDialog != null) {
                    shareDialog.dismissAllowingStateLoss();
                }
                // Removes the file at the path the callback reports, before sending status 1001.
                File file = new File(src);
                if (file.exists()) {
                    file.delete();
                }
                if (listener != null) {
                    listener.onShareStatus(1001);
                }
            }

            @Override
            public void onFailed(String id, String data) {
				// A failure deletes the file at the reported path and sends status 1007 instead of
				// 1001.
				AppLogger.appendToLogFile("transformvideo", "transformFailed");
                if (shareDialog != null) {
                    shareDialog.dismissAllowingStateLoss();
                }
                File file = new File(data);
                if (file.exists()) {
                    file.delete();
                }
                if (listener != null) {
                    listener.onShareStatus(1007);
                }
            }

            @Override
            public void onCompleted(String id, final String msg) {
                if (!localMedia.isInvalid()) {
                    // The value is duration, elapsed seconds and source dimensions, for example
                    // "30_12_3840*1920". It is logged only for valid media.
                    StatisticsFacade.onEventWithKey(activity.getApplicationContext(), "ShareEvent",
                            "videoStitch", localMedia.duration + "_" + ((System.currentTimeMillis() - startTime) / 1000) + "_" + localMedia.dimensions[0] + "*" + localMedia.dimensions[1]);
                }
                MediaInfoUtil.scanMediaFile(msg, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        AppLogger.logDebugWithTag("debug_scan_file", "scan complete, path: " + scannedPath + " uri: " + uri);
                        // Posted to the UI thread because waitThenShare starts an AsyncTask, which
                        // must be started from the main thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitThenShare(msg);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Adds spherical metadata to the transcoded file, waits one second on a background thread,
     * then shares from onPostExecute on the UI thread. An IOException from the metadata step is
     * only logged, and the share still goes ahead.
     */
    private void waitThenShare(final String path) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SphericalMetadataWriter.addSphericalMetadata(path);
                    Thread.sleep(1000);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                shareOnMainThread(path);
            }
        }.execute();
    }

    /**
     * Only international builds show this dialog, and only when none is already attached, so
     * repeated transcodes don't stack dialogs. Elsewhere progress goes through the listener.
     */
    private void showShareDialog(final LocalMediaInfo localMedia) {
        if (RegionChecker.isInternational(activity.getApplicationContext()) && (shareDialog == null || !shareDialog.isAdded())) {
            shareDialog = (ShareCenterDialogFragment) ShareCenterDialogFragment.instantiate(activity, ShareCenterDialogFragment.class.getName());
            shareDialog.setProgress(0);
            shareDialog.setCancelable(false);
            shareDialog.setLocalMedia(localMedia);
            shareDialog.setOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel stops the transform for this media's source path and any running
                    // controller, then sends status 1001.
                    ImageEffects.cancelTransform(localMedia.filePath);
                    if (shareTask != null) {
                        shareTask.cancel();
                    }
                    if (listener != null) {
                        listener.onShareStatus(1001);
                    }
                    shareDialog.dismissAllowingStateLoss();
                }
            });
            shareDialog.showIn(activity);
        }
    }

    /**
     * Checks the current thread because callers arrive from the executor, from MediaScanner
     * callbacks and from the UI thread. Sharing always starts on the UI thread.
     */
    private void shareOnMainThread(final String path) {
        if (CommonUtils.isMainThread()) {
            shareLocalFile(path);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareLocalFile(path);
                }
            });
        }
    }

    /**
     * Builds an Origin.LOCALPATH Argument, with the path as both source and thumbnail, from the
     * fields set in dispatchLocalMedia. localMedia must be set first, since its dimensions and,
     * for video, its duration are read.
     */
    private void shareLocalFile(String path) {
        FileType fileType = FileType.IMAGE;
        if (isVideo) {
            fileType = FileType.VIDEO;
        }
        Argument argument = new Argument(path, fileType, path, Origin.LOCALPATH);
        argument.setPlatform(platform);
        argument.setUploadId(LoginManager.getInstance().getUserId());
        if (fileType == FileType.VIDEO) {
            argument.setDuration(localMedia.duration);
        }
        argument.setDescription(shareText);
        argument.setMemo(shareText);
        argument.setPrivacy(privacy);
        // Only the height, dimensions[1], is passed to the argument.
        argument.setHeight(localMedia.dimensions[1]);

        if (shareTask == null) {
            shareTask = new ShareController(activity, argument);
            shareTask.setListener(new ShareController.ShareListener() {
                @Override
                public void onProgress(int progress) {
                    if (listener != null) {
                        // For videos that are valid or wider than 1920, the 0–70 range went to
                        // transcoding, so upload progress is mapped into 70–100. For example, 50
                        // becomes 85. Other media reports upload progress unchanged.
                        if (isVideo && (!localMedia.isInvalid() || localMedia.dimensions[0] > 1920)) {
                            listener.onShareProgress(progress * 3 / 10 + 70);
                        } else {
                            listener.onShareProgress(progress);
                        }
                    }
                }

                @Override
                public void onResult(ShareInfo info) {
					AppLogger.appendToLogFile("debug_share", "sharePath:" + info.getLocalPath() + " platform:"
							+ platform);
					shareInfo = info;
                    // International builds post at once. Other regions store the share URL against
                    // the local path so a later deleteRemoteShare can find and remove it.
                    if (RegionChecker.isInternational(activity.getApplicationContext())) {
                        sharePlatform(platform, "");
                    } else {
                        saveShareRecord(info);
                    }
                    if (shareDialog != null) {
                        shareDialog.dismissAllowingStateLoss();
                    }
                    if (listener != null) {
                        listener.onShareCompleted();
                    }
                }

                @Override
                public void onError(int error) {
                    if (shareDialog != null) {
                        shareDialog.dismissAllowingStateLoss();
                    }
                    if (listener != null) {
                        listener.onShareStatus(error);
                    }
                }

                @Override
                public void onPaused() {
                    // After the mobile-data prompt was confirmed, a pause calls resumeShare.
                    // Otherwise the caller is told the share paused.
                    if (mobileDataConfirmed) {
                        resumeShare();
                    } else if (listener != null) {
                        listener.onSharePaused();
                    }
                }
            });
        } else {
            shareTask.setArgument(argument);
        }
        shareTask.startShare();
    }

    /**
     * Runs on the background executor. If a record for the local path already has a share URL,
     * nothing is written and recordExists is set. Otherwise a new record keyed by the path's
     * hashCode is created, or the existing one gets the URL, and then it is saved.
     */
    private void saveShareRecord(final ShareInfo info) {
        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AlbumDownloadInfo temp = AlbumDownloadStore.getInstance().findByLocalPath(info.getLocalPath());
                if (temp != null && !TextUtils.isEmpty(temp.getShareUrl())) {
                    recordExists = true;
                    return;
                }
                if (temp == null) {
                    temp = new AlbumDownloadInfo(Long.valueOf(info.getLocalPath().hashCode()),
                            info.getLocalPath(), info.getLocalPath(), info.getShareUrl(),
                            AlbumDownloadStore.STATE_IDLE);
                } else {
                    temp.setShareUrl(info.getShareUrl());
                }
                AlbumDownloadStore.getInstance().saveOrUpdate(temp);
            }
        });
    }

    /**
     * Deletes the stored record for the shared path only when it holds a share URL. Records
     * without one are left alone.
     */
    private void removeShareRecord() {
        AsyncExecutors.asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AlbumDownloadInfo temp = AlbumDownloadStore.getInstance().findByLocalPath(shareInfo.getLocalPath());
                if (temp == null || TextUtils.isEmpty(temp.getShareUrl())) {
                    return;
                }
                AlbumDownloadStore.getInstance().deleteById(temp.getKey());
            }
        });
    }

    /**
     * Detaches the controller's events and drops it, so the next share builds a new controller
     * with a fresh listener.
     */
    public void cancelShareTask() {
        if (shareTask != null) {
            shareTask.unregisterEvents();
            shareTask = null;
        }
    }

    /**
     * Like cancelShareTask, but also drops the caller's listener, so callbacks still in flight
     * report nothing.
     */
    public void release() {
        if (shareTask != null) {
            shareTask.unregisterEvents();
            shareTask = null;
        }
        listener = null;
    }

    /**
     * Needs an existing controller, so it is only valid after a share has started and before
     * cancelShareTask or release.
     */
    public void resumeShare() {
        shareTask.resumeShare();
    }

    public void dismissShareDialog() {
        if (shareDialog != null) {
            shareDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Outcomes of a share as reported to the caller. Statuses are numeric codes, 1001 being the
     * one sent on cancel and decline, and progress is on the 0–100 scale described in
     * shareLocalFile.
     */
    public interface ShareCallback {

        void onShareStatus(int status);

        void onShareProgress(int progress);

        void onShareCompleted();

        void onSharePaused();
    }
}
