package com.briralin.camera.common.community.platform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.briralin.camera.common.community.model.ShareInfo;
import com.briralin.camera.common.community.share.ShareController;
import com.briralin.camera.common.utils.MediaInfoUtil;

import java.io.File;

/**
 * Hands a share to another app: the community link of a ShareInfo, or a local file. The app is
 * named by its package; when it is missing the listener gets 1003 (cannot share).
 */
public abstract class PlatformShare {

    protected Context context;

    protected ShareController.ShareListener listener;

    public PlatformShare(Context context) {
        this.context = context;
    }

    /** Package of the app that receives the share. */
    protected abstract String getPackageName();

    public void setListener(ShareController.ShareListener listener) {
        this.listener = listener;
    }

    public boolean canShare() {
        try {
            context.getPackageManager().getPackageInfo(getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the platform takes the local file itself, so the share tasks skip the community
     * upload and hand the file over.
     */
    public boolean isDirectShareSupported() {
        return false;
    }

    /**
     * Shares the link in shareUrl after the title; without a link, the local file in localPath.
     */
    public void share(ShareInfo info) {
        if (TextUtils.isEmpty(info.getShareUrl()) && !TextUtils.isEmpty(info.getLocalPath())) {
            share(info.getLocalPath(), info.getResourceType() == ShareInfo.ResourceType.VIDEO);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(info.getTitle()) ? "" : info.getTitle() + " ")
                + info.getShareUrl());
        send(intent);
    }

    public void share(String path, boolean isVideo) {
        Uri uri = isVideo ? MediaInfoUtil.getVideoContentUri(context, path)
                : MediaInfoUtil.getImageContentUri(context, path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(isVideo ? "video/mp4" : "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri != null ? uri : Uri.fromFile(new File(path)));
        send(intent);
    }

    protected void send(Intent intent) {
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            notifyError(1003);
        }
    }

    protected void notifyError(int error) {
        if (listener != null) {
            listener.onError(error);
        }
    }
}
