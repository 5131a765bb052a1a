/*
 * Sends WeChat shares through the open SDK client created and registered in the constructor. A
 * ShareInfo with a link becomes a web-page message with title, description and an optional cover
 * thumbnail. Without a link it falls back to PlatformShare.share, which dispatches to this class's
 * share(path, isVideo): photos become image messages, and videos go to the WeChat app by intent.
 * Both SDK messages pass through send, which takes the scene from getScene so MomentsShare can
 * target the timeline instead.
 */
package com.briralin.camera.common.community.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.briralin.camera.common.community.model.ShareInfo;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares to a WeChat chat through the WeChat open SDK: links as web pages, photos as images.
 * Videos, which the SDK only takes as links, go to the WeChat app by intent.
 */
public class WechatShare extends PlatformShare {

    private static final String APP_ID = "WECHAT_APP_ID_PLACEHOLDER";

    /**
     * Target for the longer thumbnail side, used to pick the decode sample size.
     */
    private static final int THUMB_SIZE = 150;

    protected IWXAPI api;

    public WechatShare(Context context) {
        super(context);
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
    }

    protected int getScene() {
        return SendMessageToWX.Req.WXSceneSession;
    }

    @Override
    protected String getPackageName() {
        return "com.tencent.mm";
    }

    @Override
    public boolean canShare() {
        // Asks the SDK rather than the package manager whether WeChat is installed.
        return api.isWXAppInstalled();
    }

    @Override
    public void share(ShareInfo info) {
        if (TextUtils.isEmpty(info.getShareUrl())) {
            super.share(info);
            return;
        }
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(info.getShareUrl()));
        message.title = info.getTitle();
        message.description = info.getDescription();
        if (!TextUtils.isEmpty(info.getCoverUrl())) {
            setThumb(message, info.getCoverUrl());
        }
        send(message, "webpage");
    }

    @Override
    public void share(String path, boolean isVideo) {
        if (isVideo) {
            super.share(path, true);
            return;
        }
        WXImageObject image = new WXImageObject();
        image.setImagePath(path);
        WXMediaMessage message = new WXMediaMessage(image);
        setThumb(message, path);
        send(message, "img");
    }

    private void setThumb(WXMediaMessage message, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Example: a 4000x3000 photo gives 4000 / 150 = 26; the decoder rounds that down to 16,
        // giving about 250x187. An unreadable file leaves outWidth at -1, so the size becomes 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMB_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap thumb = BitmapFactory.decodeFile(path, options);
        // When decoding fails the message is sent without a thumbnail.
        if (thumb != null) {
            message.setThumbImage(thumb);
        }
    }

    private void send(WXMediaMessage message, String type) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is the message type followed by the current time in milliseconds.
        req.transaction = type + System.currentTimeMillis();
        req.message = message;
        req.scene = getScene();
        // A rejected request is reported to the listener as 1003, the same code as a missing app.
        if (!api.sendReq(req)) {
            notifyError(1003);
        }
    }
}
