/*
 * Stand-in for the Weibo live SDK's show call: answers with the live kept by WeiboLiveCreate,
 * its "url" being the live's watch page (not its push URL).
 */
package com.weibo.live;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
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
        if (live == null) return;
        try {
            JSONObject info = new JSONObject(live.toString());
            WeiboLiveCreate.answer(listener, info.put("url", live.getString("watch_url")).toString(), null);
        } catch (JSONException ignored) {
        }
    }
}
