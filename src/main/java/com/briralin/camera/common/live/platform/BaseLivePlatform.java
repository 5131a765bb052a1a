/*
 * Defines the shared contract for live-streaming platforms. Each subclass logs in, creates a live
 * session and reports results through LiveCallback. The base class supplies do-nothing stop, info
 * and delete defaults, an immediate status report and a user-defined bitrate table. Its static
 * helpers keep the last live id, watch URL and Weibo room id in ProfilePrefs.
 */
package com.briralin.camera.common.live.platform;

import android.app.Activity;

import com.briralin.camera.R;
import com.briralin.camera.common.utils.ProfilePrefs;

public abstract class BaseLivePlatform {
    /**
     * The numeric values match the privacy int passed to createLive; the Facebook and YouTube
     * subclasses compare against value() to pick their own privacy strings.
     */
    public enum PrivacyType {
        Public(0), FriendsOrWeiboPrivate(1), Private(2);

        int value;

        PrivacyType(int val) {
            this.value = val;
        }

        public int value() {
            return this.value;
        }
    }

    public interface LiveCallback {
        void onStatus(int status);

        void onLoginResult(boolean isSuccess, String errMsg);

        void onLiveCreated(boolean isSuccess, String url);

        void onLiveInfo(boolean isSuccess, String url);
    }

    public abstract void login(Activity activity, LiveCallback callback);

    public abstract void createLive(Activity activity, LiveCallback callback, String title, String content, int privacy);

    /**
     * Reports status 0 straight away; YouTube overrides this to poll its stream before reporting.
     */
    public void reportStatus(LiveCallback callback) {
        if (callback != null) {
            callback.onStatus(0);
        }
    }

    public void stopLive() {
        // stop live for specific platform
    }

    public void getLiveInfo(String liveId, LiveCallback callback) {
        // get live info for specific platform
    }

    public void deleteLive(String liveId) {
        // delete live for specific platform
    }

    public abstract int getBitrateRes(int type);

    /**
     * Maps bitrate type 0, 1 or 2 to a resource array; any other type, such as 3, yields -1.
     */
    protected int getUserDefineBitrateRes(int type) {
        int bitrateRes = -1;

        switch (type) {
            case 0:
                bitrateRes = R.array.live_bitrate_user_define_15k;
                break;
            case 1:
                bitrateRes = R.array.live_bitrate_user_define_25k;
                break;
            case 2:
                bitrateRes = R.array.live_bitrate_user_define_38k;
                break;
        }

        return bitrateRes;
    }

    public abstract int getPrivacyRes();

    /**
     * Both times are epoch milliseconds, and a time equal to now already counts as expired.
     */
    public static boolean isExpired(long expireTime) {
        long curTime = System.currentTimeMillis();

        if (expireTime <= curTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The Facebook, Weibo and YouTube stopLive implementations read the id back under this same
     * key.
     */
    public static void saveLastLiveId(String liveId) {
        ProfilePrefs.getInstance().putString("live_last_id", liveId);
    }

    public static void saveLastWatchUrl(String url) {
        ProfilePrefs.getInstance().putString("live_last_watch_url", url);
    }

    public static void saveWeiboRoomId(String id) {
        ProfilePrefs.getInstance().putString("live_weibo_roomid", id);
    }
}
