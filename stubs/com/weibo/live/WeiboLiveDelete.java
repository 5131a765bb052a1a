/*
 * Stand-in for the Weibo live SDK's delete call: removes a live kept by WeiboLiveCreate.
 */
package com.weibo.live;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

public class WeiboLiveDelete {
    private String id;

    /**
     * This stub ignores the token, unlike the Weibo service, which needs a valid access token to
     * delete a live.
     */
    public WeiboLiveDelete(Context context, String appKey, Oauth2AccessToken token) {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void deleteLive(RequestListener listener) {
        JSONObject live = WeiboLiveCreate.find(id, listener);
        if (live == null) return;
        synchronized (WeiboLiveCreate.lives) {
            WeiboLiveCreate.lives.remove(id);
        }
        WeiboLiveCreate.answer(listener, "{\"result\":true}", null);
    }
}
