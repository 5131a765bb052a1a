/*
 * Shows a round thumbnail of the newest media item and opens the album on request. Two sources
 * feed it: loadLocalMedia looks up a phone image by path on a background thread, while
 * registerActivity asks SettingsManager for the camera's last file, whose reply arrives in
 * onReply, is parsed into a FileItem by parseJsonItem and is loaded through loadFileThumb. Both
 * routes tag the view with the item's key and hand it to ThumbnailCache, which calls back
 * onThumbLoaded with the bitmap. Failures fall back to the placeholder through setThumbDefault,
 * and openAlbum picks its target from whichever of mediaInfo or fileItem is set.
 */
package com.briralin.camera.ui.camera.controller.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.briralin.camera.R;
import com.briralin.camera.common.cache2.ThumbnailCache;
import com.briralin.camera.common.device.SettingsManager;
import com.briralin.camera.common.device.protocol.CameraMessage;
import com.briralin.camera.common.device.protocol.CameraMessageListener;
import com.briralin.camera.common.module.FileItem;
import com.briralin.camera.common.utils.AsyncExecutors;
import com.briralin.camera.common.utils.MediaInfoUtil;
import com.briralin.camera.common.utils.TimeUtil;
import com.briralin.camera.ui.album.activity.AlbumDetailActivity;
import com.briralin.camera.ui.album.activity.CameraAlbumActivity;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.main.activity.BaseActivity;
import com.briralin.camera.ui.main.widget.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivityThumbView extends CircleImageView implements CameraMessageListener, ThumbnailCache.ThumbLoadListener {

    /**
     * Activity used to post work to the UI thread and to start album screens; each method that
     * receives an activity replaces it.
     */
    private Activity activity;
    private boolean reuseFlag = false;

    public CameraActivityThumbView(Context context) {
        this(context, null);
    }

    public CameraActivityThumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraActivityThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.preview_thumb_pic);
    }

    /**
     * Clearing mediaInfo makes openAlbum prefer the camera file once it arrives; the request is
     * answered through onReply or onError on this listener.
     */
    public void registerActivity(Activity activity, boolean reuseFlag) {
        this.activity = activity;
        this.reuseFlag = reuseFlag;
        mediaInfo = null;
        SettingsManager.getInstance().requestLastFile(this);
    }

    private LocalMediaInfo mediaInfo;

    public void loadLocalMedia(Activity activity, final String path) {
        this.activity = activity;
        AsyncExecutors.executeAsync(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; a null result means no image information was found for
                // the path, and the placeholder is shown instead.
                MediaInfoUtil.FileInfo fileInfo = MediaInfoUtil.getImageInfoByPath(CameraActivityThumbView.this.activity, path);
                if (fileInfo != null) {
                    mediaInfo = toLocalMediaInfo(fileInfo);
                    // The tag and the thumbnail load touch the view, so they are posted back to
                    // the UI thread.
                    CameraActivityThumbView.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTag(R.integer.camera_imageview_key, mediaInfo.getKey());
                            // The thumbnail source is the MediaStore images content URI with the
                            // media id appended.
                            Uri thumbUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaInfo.mediaId));
                            ThumbnailCache.loadThumbnail(mediaInfo.getKey(), thumbUri.toString(), CameraActivityThumbView.this, R.drawable.preview_thumb_pic, false, CameraActivityThumbView.this);
                        }
                    });
                } else {
                    setThumbDefault(CameraActivityThumbView.this.activity);
                }
            }
        });
    }

    private LocalMediaInfo toLocalMediaInfo(MediaInfoUtil.FileInfo fileInfo) {
        LocalMediaInfo localMediaInfo = new LocalMediaInfo();
        localMediaInfo.displayName = fileInfo.displayName;
        localMediaInfo.filePath = fileInfo.path;
        localMediaInfo.mediaType = LocalMediaInfo.typeOfFileName(fileInfo.displayName);
        // dateAdded is treated as seconds and scaled to milliseconds; dateModified then holds the
        // start of that day.
        localMediaInfo.dateAdded = fileInfo.dateAdded * 1000L;
        localMediaInfo.mediaId = fileInfo.id;
        localMediaInfo.dateModified = TimeUtil.getStartOfDay(localMediaInfo.dateAdded);
        localMediaInfo.dimensions[0] = fileInfo.width;
        localMediaInfo.dimensions[1] = fileInfo.height;
        return localMediaInfo;
    }

    private FileItem fileItem;

    /**
     * Builds fileItem from the camera's reply, which must carry the string param (the camera-side
     * path), the long msize and the string mdate. Returns false only when one of those keys is
     * missing or has the wrong type, and true once a thumbnail load has been started.
     */
    private boolean parseJsonItem(JSONObject itemObject) {
        try {
            String path = itemObject.getString("param");
            long size = itemObject.getLong("msize");
            String date = itemObject.getString("mdate");
            String name = path.substring(path.lastIndexOf("/") + 1, path.length());
            // Swaps the camera's local DCIM prefix for the HTTP base URL, so the same relative
            // path can be fetched over the network.
            String httpPath = path.replace("/tmp/fuse_d/DCIM/", SettingsManager.getDcimUrl());
            fileItem = new FileItem();

            // Any path containing .mp4 in either case counts as a video; a file name starting with
            // YITL_ selects the timelapse type.
            if (path.contains(".mp4") || path.contains(".MP4")) {
                fileItem.setUniqueId(httpPath);
                if (name.startsWith("YITL_"))
                    fileItem.setMediaType(FileItem.MediaType.TIMELAPASE_VIDEO);
                else
                    fileItem.setMediaType(FileItem.MediaType.NORMAL_VIDEO);

            } else {
                // Photo names containing _C count as burst shots, whose unique id is httpPath with
                // its last 16 characters cut off.
                if (name.contains("_C")) {
                    fileItem.setUniqueId(httpPath.substring(0, httpPath.length() - 16));
                    fileItem.setMediaType(FileItem.MediaType.BURST_PHOTO);
                } else {
                    fileItem.setUniqueId(httpPath);
                    fileItem.setMediaType(FileItem.MediaType.NORMAL_PHOTO);
                }
            }

            try {
                // Reads fixed positions of a yyyy-MM-dd HH:mm:ss string and packs them as
                // year*10000 + month*100 + day into one yyyymmdd number; a non-numeric field gives
                // 0.
                String day = date.substring(8, 10);
                String month = date.substring(5, 7);
                String year = date.substring(0, 4);
                int dateKey = (Integer.valueOf(year) * 10000) + (Integer.valueOf(month) * 100) + Integer.valueOf(day);
                fileItem.setModifiedTime(dateKey);
            }catch (NumberFormatException ex){
                ex.printStackTrace();
                fileItem.setModifiedTime(0L);
            }

            try {
                // A date that does not match the pattern falls back to the current time rather
                // than failing the whole item.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date dd = sdf.parse(date);
                fileItem.setDate(dd);
            } catch (ParseException e) {
                e.printStackTrace();
                fileItem.setDate(new Date(System.currentTimeMillis()));
            }

            fileItem.setName(name);
            fileItem.setPath(path);
            fileItem.setFileSize(size);
            fileItem.setHttpPath(httpPath);
            // String.replace changes every occurrence, so the alias and thumbnail URLs are the
            // HTTP path with each .mp4 or .MP4 turned into the _thm variants; photos instead get
            // query strings that select the screen and thumb sizes.
            if (path.endsWith(".mp4")) {
                fileItem.setAlias(fileItem.getHttpPath().replace(".mp4", "_thm.mp4"));
                fileItem.setThumbUrl(fileItem.getHttpPath().replace(".mp4", "_thm.THM"));
            } else if (path.endsWith(".MP4")) {
                fileItem.setAlias(fileItem.getHttpPath().replace(".MP4", "_thm.MP4"));
                fileItem.setThumbUrl(fileItem.getHttpPath().replace(".MP4", "_thm.THM"));
            } else {
                fileItem.setAlias(fileItem.getHttpPath() + "?type=screen");
                fileItem.setThumbUrl(fileItem.getHttpPath() + "?type=thumb");
            }

            loadFileThumb();

            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only a change to the item currently shown triggers a fresh request for the camera's last
     * file.
     */
    public void onMediaChanged(String contentUrl) {
        // update content as it changes
        if (fileItem == null || !contentUrl.equals(fileItem.getHttpPath()))
            return;
        registerActivity(activity, false);
    }

    /**
     * Does nothing once the activity is finishing; otherwise, on the UI thread, it restores the
     * placeholder and drops fileItem so openAlbum no longer targets it.
     */
    public void setThumbDefault(Activity activity) {
        if (BaseActivity.isActivityFinishing(activity))
            return;

        this.activity = activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImageResource(R.drawable.preview_thumb_pic);
                setTag(null);
                fileItem = null;
            }
        });
    }

    private void loadFileThumb() {

        if (BaseActivity.isActivityFinishing(activity))
            return;

        if (fileItem == null)
            return;

        // The keyed tag is set at once on the calling thread, while the cache load runs on the UI
        // thread and checks fileItem again because setThumbDefault may have cleared it in between.
        setTag(R.integer.camera_imageview_key, fileItem.getStableId());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fileItem != null) {
                    ThumbnailCache.loadThumbnail(fileItem.getStableId(), fileItem.getThumbUrl(), CameraActivityThumbView.this, R.drawable.preview_thumb_pic, false, CameraActivityThumbView.this);
                }
            }
        });
    }

    /**
     * Chooses the destination in priority order: the local image in mediaInfo, then the camera's
     * fileItem, and with neither, the camera album list; the first two are started for a result.
     */
    public void openAlbum() {
        if (BaseActivity.isActivityFinishing(activity))
            return;

        if (mediaInfo != null) {
            Intent intent = new Intent(activity.getApplicationContext(),
                    AlbumDetailActivity.class);
            intent.putExtra("media_position", 0);
            intent.putExtra("extra_local", mediaInfo);
            intent.putExtra("album_entrance", 1);
            activity.startActivityForResult(intent, 130);
        } else if (fileItem != null) {
            Intent intent = new Intent(activity.getApplicationContext(), AlbumDetailActivity.class);
            intent.putExtra("file_item", fileItem);
            intent.putExtra("album_entrance", 3);
            activity.startActivityForResult(intent, 122);
        } else {
            Intent intent = new Intent(activity.getApplicationContext(), CameraAlbumActivity.class);
            intent.putExtra("display_camera", true);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onReply(CameraMessage cameraMessage, JSONObject paramObject) {
        switch (cameraMessage.getCommand()) {
            // Only this command is handled; a reply that fails to parse shows the placeholder.
            case 268435713:
                if (!parseJsonItem(paramObject)) {
                    setThumbDefault(activity);
                }
                break;
        }
    }

    @Override
    public void onError(CameraMessage cameraMessage, JSONObject paramObject) {
        switch (cameraMessage.getCommand()) {
            // An error for the same command also falls back to the placeholder.
            case 268435713:
                setThumbDefault(activity);
                break;
        }
    }

    @Override
    public void onThumbLoaded(final Bitmap bitmap, long key, String url, final ImageView view) {
        if (BaseActivity.isActivityFinishing(activity))
            return;

        // A null bitmap means the load failed, so the placeholder is restored; a bitmap is applied
        // on the UI thread because it changes the view.
        if (bitmap != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(bitmap);
                }
            });
        } else {
            setThumbDefault(activity);
        }
    }
}
