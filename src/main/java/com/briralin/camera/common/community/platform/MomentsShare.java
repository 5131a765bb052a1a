package com.briralin.camera.common.community.platform;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * Shares to WeChat Moments: the same messages as WechatShare, to the timeline scene.
 */
public class MomentsShare extends WechatShare {

    public MomentsShare(Context context) {
        super(context);
    }

    @Override
    protected int getScene() {
        return SendMessageToWX.Req.WXSceneTimeline;
    }
}
