/*
 * Stand-in for the Weibo live SDK's show call: answers with the live kept by WeiboLiveCreate,
 * whose "url" is its watch link.
 */
package com.weibo.live;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

public class WeiboLiveGetInfo {
    private String id;

    public WeiboLiveGetInfo(Context context, String appKey, Oauth2AccessToken token) {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDetail(String detail) {
    }

    public void getInfoLive(RequestListener listener) {
        JSONObject live = WeiboLiveCreate.find(id, listener);
        if (live != null) {
            WeiboLiveCreate.answer(listener, live.toString(), null);
        }
    }
}
