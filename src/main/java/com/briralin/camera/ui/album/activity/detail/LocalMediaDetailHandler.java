/*
 * Detail handler for media stored on the device, given as a LocalMediaInfo and its position in the
 * album list. load sets the media fields and the render type. delete removes nothing itself; it
 * returns result 1008 with the position and file path and closes the screen. edit opens the video
 * or picture editor for a result, and share hands the local item to the share helper.
 */
package com.briralin.camera.ui.album.activity.detail;

import android.content.Intent;

import com.pd.activity.LocalPicEditActivity;
import com.briralin.camera.common.utils.AppLogger;
import com.briralin.camera.ui.album.model.LocalMediaInfo;
import com.briralin.camera.ui.editor.video.activity.LocalVideoEditActivity;
import com.briralin.camera.ui.editor.video.clip.ClipSizeHelper;
import com.briralin.camera.ui.vrplayer.view.CustomCardboardView;
import com.briralin.camera.main.RegionChecker;

public class LocalMediaDetailHandler extends AlbumDetailHandler {

    private LocalMediaInfo localMedia;
    /**
     * Index in the calling list, returned with the delete result.
     */
    private int position;

    public LocalMediaDetailHandler(LocalMediaInfo mediaInfo, int position) {
        localMedia = mediaInfo;
        this.position = position;
        AppLogger.logDebugWithTag("debug_file", "open:" + localMedia.filePath, new Object[0]);
    }

    @Override
    public void cancelDownload() {

    }

    @Override
    public void delete() {
        Intent result = new Intent();
        result.putExtra("media_position", position);
        result.putExtra("media_file_path", localMedia.filePath);
        // Result code 1008 carries media_position and media_file_path back to the caller, and then
        // the screen finishes.
        activity.setResult(1008, result);
        activity.finish();
    }

    @Override
    public void save() {

    }

    @Override
    public boolean load() {
        boolean loaded = true;
        int width = 0, height = 0;
        if (localMedia != null) {
            // mediaType 0 means video. Only videos set mediaId (from getKey()), so a picture
            // keeps the field default of 0.
            isVideo = localMedia.mediaType == 0;
            mediaPath = localMedia.filePath;
            if (isVideo) {
                mediaId = localMedia.getKey();
            }
            activity.showMediaDate(localMedia.dateAdded);
            if (localMedia != null) {
                if (isVideo) {
                    // dimensions holds the width and then the height; pictures reach loadMedia as
                    // 0 x 0.
                    width = localMedia.dimensions[0];
                    height = localMedia.dimensions[1];
                    // An invalid item renders as VRVideo, a valid one as DualVRVideo.
                    if (localMedia.isInvalid()) {
                        activity.renderType = CustomCardboardView.RenderType.VRVideo;
                    } else {
                        activity.renderType = CustomCardboardView.RenderType.DualVRVideo;
                    }
                } else {
                    activity.renderType = CustomCardboardView.RenderType.VRPicture;
                }
            }
            activity.loadMedia(width, height);
        } else {
            loaded = false;
            activity.finish();
        }
        return loaded;
    }

    @Override
    public void edit() {
        if (isVideo) {
            // The clip size is adjusted on localMedia before it is put into the intent; the video
            // editor uses request code 128.
            ClipSizeHelper.resizeForClip(localMedia);
            Intent intent = new Intent(activity, LocalVideoEditActivity.class);
            intent.putExtra("LocalInfo", localMedia);
            activity.startActivityForResult(intent, 128);
        } else {
            Intent intent = new Intent(activity, LocalPicEditActivity.class);
            // The picture editor gets a fixed 0 for china and 1 or 0 for is_international from
            // RegionChecker, and uses request code 129.
            intent.putExtra("china", 0);
            intent.putExtra("pic_path", mediaPath);
            intent.putExtra("is_international", (RegionChecker.isInternational(activity) ? 1 : 0));
            activity.startActivityForResult(intent, 129);
        }
    }

    @Override
    public void share() {
        controller.shareWithChooser(false, localMedia, null);
    }

    @Override
    public void release() {
        super.releaseShareHelper();
    }

}
