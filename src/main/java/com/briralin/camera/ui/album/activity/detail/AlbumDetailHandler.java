/*
 * Shared base for the album detail screen's media handlers. bind attaches the hosting activity and
 * creates a share helper that reports back to this object as its callback. Each subclass fills the
 * media fields in load, which the activity reads through the three getters, and implements the
 * delete, save, download, share, edit and release actions. The share callbacks re-enable sharing
 * and close the progress indicator on the UI thread, while a paused share asks the user whether to
 * continue. bind must run before load, share or release, because those use activity and
 * controller.
 */
package com.briralin.camera.ui.album.activity.detail;

import android.app.DialogFragment;
import android.os.Bundle;

import com.briralin.camera.R;
import com.briralin.camera.common.community.errors.ShareErrorMessages;
import com.briralin.camera.common.utils.ToastUtils;
import com.briralin.camera.ui.album.activity.AlbumDetailActivity;
import com.briralin.camera.ui.album.share.AlbumShareHelper;
import com.briralin.camera.ui.main.widget.fragment.CustomCenterDialogFragment;
import com.briralin.camera.ui.main.widget.fragment.DimPanelFragment;

/**
 * Base for the per-source detail handlers. Each subclass fills mediaPath, isVideo and mediaId in
 * load() and gets the share helper's callbacks through this class.
 */
public abstract class AlbumDetailHandler implements AlbumShareHelper.ShareCallback {

    /**
     * Host screen set by bind; the callbacks and most actions reach the screen through it.
     */
    protected AlbumDetailActivity activity;
    protected String mediaPath;
    protected boolean isVideo;
    protected long mediaId;
    protected AlbumShareHelper controller;

    public void bind(AlbumDetailActivity activity) {
        this.activity = activity;
        controller = new AlbumShareHelper(activity);
        controller.setListener(this);
    }

    public void setShareEnabled(boolean enabled) {
        activity.setShareEnabled(enabled);
    }

    @Override
    public void onShareCompleted() {
        // UI changes are posted to the UI thread, so they are applied there whatever thread the
        // helper calls from. Sharing is re-enabled before the progress indicator is dismissed.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setShareEnabled(true);
                activity.dismissProgress();
            }
        });
    }

    @Override
    public void onShareStatus(final int status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setShareEnabled(true);
                // ShareErrorMessages turns the numeric status into the text shown in the toast.
                ToastUtils.showToast(activity, ShareErrorMessages.getErrorMessage(activity, status));

                activity.dismissProgress();
            }
        });
    }

    @Override
    public void onSharePaused() {
        // Unlike the other callbacks, this one builds the dialog on the calling thread. It reuses
        // the mobile-data prompt texts, and setCancelable(false) means back or an outside touch
        // cannot cancel it.
        Bundle args = new Bundle();
        args.putString("message", activity.getString(R.string.play_video_with_mobile_data));
        args.putString("right_button", activity.getString(R.string.play_video_with_mobile_data_button_right));
        CustomCenterDialogFragment dialog = (CustomCenterDialogFragment) CustomCenterDialogFragment.instantiate(activity, CustomCenterDialogFragment.class.getName(), args);
        dialog.setCancelable(false);
        dialog.setCallback(new DimPanelFragment.PanelCallback() {
            @Override
            public void onCancelled(DialogFragment dialog) {
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {
                // The left button stops the share: sharing is re-enabled and the helper's share
                // dialog is closed. The right button resumes the paused share and leaves sharing
                // disabled.
                dialog.dismissAllowingStateLoss();
                setShareEnabled(true);
                controller.dismissShareDialog();
            }

            @Override
            public void onRightClick(DialogFragment dialog) {
                dialog.dismissAllowingStateLoss();
                controller.resumeShare();
            }
        });
        dialog.showIn(activity);
    }

    @Override
    public void onShareProgress(int progress) {

    }

    /**
     * Each subclass's release calls this, so the helper created in bind is released.
     */
    protected void releaseShareHelper() {
        controller.release();
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public boolean isVideoMedia() {
        return isVideo;
    }

    public long getMediaId() {
        return mediaId;
    }

    public abstract boolean load();

    public abstract void delete();

    public abstract void save();

    public abstract void cancelDownload();

    public abstract void share();

    public abstract void edit();

    public abstract void release();
}
