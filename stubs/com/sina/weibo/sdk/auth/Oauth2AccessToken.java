/*
 * Stand-in for the Weibo SDK's access token (the Weibo SDK is not served): a token string with
 * the user id it was issued to and the time, in ms since the epoch, at which it expires.
 */
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

public class Oauth2AccessToken {
    private final String token;
    private final String uid;
    private final long expiresTime;

    public Oauth2AccessToken(String token, String expiresTime) {
        this.token = token;
        this.uid = "";
        long time = 0;
        try {
            time = Long.parseLong(expiresTime);
        } catch (NumberFormatException ignored) {
        }
        this.expiresTime = time;
    }

    public Oauth2AccessToken(String token, String uid, long expiresTime) {
        this.token = token;
        this.uid = uid;
        this.expiresTime = expiresTime;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "uid: " + uid + ", access_token: " + token + ", expires_in: " + expiresTime;
    }
}
