/*
 * Stand-in for the Weibo live SDK's update call: changes the summary of a live kept by
 * WeiboLiveCreate and, with stop "1", ends it.
 */
package com.weibo.live;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboLiveUpdate {
    private String id;
    private String summary;
    private String stop;

    public WeiboLiveUpdate(Context context, String appKey, Oauth2AccessToken token) {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    public void UpdateLive(RequestListener listener) {
        JSONObject live = WeiboLiveCreate.find(id, listener);
        if (live == null) return;
        try {
            if (summary != null && !summary.isEmpty()) live.put("summary", summary);
            if ("1".equals(stop)) live.put("status", "ended");
        } catch (JSONException ignored) {
        }
        WeiboLiveCreate.answer(listener, live.toString(), null);
    }
}
