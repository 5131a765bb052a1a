/*
 * Stand-in for the Weibo SDK's access token (the Weibo SDK is not served): a token string with
 * the time, in ms since the epoch, at which it expires.
 */
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

public class Oauth2AccessToken {
    private final String token;
    private final long expiresTime;

    public Oauth2AccessToken(String token, String expiresTime) {
        this.token = token;
        long time = 0;
        try {
            time = Long.parseLong(expiresTime);
        } catch (NumberFormatException ignored) {
        }
        this.expiresTime = time;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }
}
