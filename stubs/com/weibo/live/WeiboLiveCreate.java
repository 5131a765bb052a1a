/*
 * Stand-in for the Weibo live SDK's create call (the Weibo live service can't be had here): it
 * creates a live in this process's WeiboLiveCreate.lives with a push URL, a room and a watch page,
 * and answers the listener with {"id","room_id","url"} ("url": the push URL) on the main thread.
 */
package com.weibo.live;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboLiveCreate {
    /** The lives created so far, by id: each holds its fields as a JSON object. */
    static final Map<String, JSONObject> lives = new LinkedHashMap<>();
    private static int nextId = 1;

    private final Oauth2AccessToken token;
    private final JSONObject fields = new JSONObject();

    public WeiboLiveCreate(Context context, String appKey, Oauth2AccessToken token) {
        this.token = token;
    }

    public void setAc(Activity activity) {
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public void setSummary(String summary) {
        put("summary", summary);
    }

    public void setWidth(String width) {
        put("width", width);
    }

    public void setHeight(String height) {
        put("height", height);
    }

    public void setPublished(String published) {
        put("published", published);
    }

    public void setImage(String image) {
        put("image", image);
    }

    public void setPanoLive(String panoLive) {
        put("pano_live", panoLive);
    }

    public void createLive(final RequestListener listener) {
        if (token == null || !token.isSessionValid()) {
            answer(listener, null, new WeiboException("invalid access token"));
            return;
        }
        String id;
        synchronized (lives) {
            id = String.valueOf(nextId++);
            put("id", id);
            put("room_id", "room" + id);
            put("url", "rtmp://127.0.0.1/weibo/" + id);
            put("watch_url", "http://127.0.0.1/weibo/room" + id);
            put("status", "live");
            lives.put(id, fields);
        }
        answer(listener, fields.toString(), null);
    }

    private void put(String key, String value) {
        try {
            fields.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    static void answer(final RequestListener listener, final String result, final WeiboException error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onWeiboException(error);
                } else {
                    listener.onComplete(result);
                }
            }
        });
    }

    /** Looks a live up, or answers the listener that it is unknown. */
    static JSONObject find(String id, RequestListener listener) {
        synchronized (lives) {
            JSONObject live = lives.get(id);
            if (live == null) {
                answer(listener, null, new WeiboException("no live " + id));
            }
            return live;
        }
    }
}
